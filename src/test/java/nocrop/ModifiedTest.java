/*
 * Robolectric tests that drive Modified directly, without the screen, on the generated 640 x 320
 * photo or a tall picture drawn on the spot. They pin the contrast and brightness steps and
 * limits, the preset cycle, the shade's change reporting and range, the colour frame's geometry,
 * the default frame for a tall photo, and the failure flag after a download from a closed port.
 */
package nocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModifiedTest {
    /**
     * 1 << 30 bytes, 1 GiB, passed as the free memory to every Modified built here.
     */
    private static final long MEMORY = 1L << 30;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The 640 x 320 photo, imported at 320. */
    private Modified modified() throws Exception {
        String path = NoCropActivityTest.photo(folder.getRoot()).getAbsolutePath();
        // A file path with a null Uri, and 320 as the import size, which brings the 640-wide photo
        // down to 320 x 160.
        return new Modified(path, null, MEMORY, 320, context);
    }

    @Test
    public void contrastStepsStayWithinTheirBounds() throws Exception {
        Modified modified = modified();
        // One step up from the neutral 1 gives 1.25, so low steps are 0.25. Twenty more stop at
        // the cap of 6, one step down from there gives 5.5, and thirty steps down stop at the
        // floor of 0.25.
        modified.setContrast(true);
        assertEquals(1.25f, modified.getContrast(), 0);
        for (int i = 0; i < 20; i++) {
            modified.setContrast(true);
        }
        assertEquals(6f, modified.getContrast(), 0);
        modified.setContrast(false);
        assertEquals(5.5f, modified.getContrast(), 0);
        for (int i = 0; i < 30; i++) {
            modified.setContrast(false);
        }
        assertEquals(0.25f, modified.getContrast(), 0);
    }

    @Test
    public void brightnessStaysWithinItsBounds() throws Exception {
        Modified modified = modified();
        // Twenty steps up stop at 225 and forty down stop at -225, so brightness is capped at 225
        // either side of zero.
        for (int i = 0; i < 20; i++) {
            modified.setBrightness(true);
        }
        assertEquals(225f, modified.getBrightness(), 0);
        for (int i = 0; i < 40; i++) {
            modified.setBrightness(false);
        }
        assertEquals(-225f, modified.getBrightness(), 0);
    }

    @Test
    public void presetsSetTheirFilterContrastAndBrightness() throws Exception {
        Modified modified = modified();
        // Each recolor() moves one preset on from neutral, so after three calls the filter index
        // is 3.
        modified.recolor();
        modified.recolor();
        assertEquals(1.25f, modified.getContrast(), 0);
        assertEquals(-15f, modified.getBrightness(), 0);
        modified.recolor();
        assertEquals(0.875f, modified.getContrast(), 0);
        assertEquals(3, modified.getColorFilterIndex());
        // The neutral values reset the filter; others from neutral mark a custom one.
        modified.recolor(50, 50, 50, 50);
        assertEquals(0, modified.getColorFilterIndex());
        modified.recolor(60, 50, 50, 50);
        assertTrue(modified.getColorFilterIndex() > 0);
        // A custom filter has no preset to show.
        assertNull(modified.getScales());
    }

    @Test
    public void shadeMapsToTheSliderAndBack() throws Exception {
        Modified modified = modified();
        // The first change to 0.5 reports true and the same value again reports false, which lets
        // callers skip a redraw.
        assertTrue(modified.updateShade(0.5f));
        // The expression equals 160 only when the fraction read back is 0.5, within 0.01 / 120.
        assertEquals(160, 100 + 120 * modified.getShadePercent(), 0.01);
        assertFalse(modified.updateShade(0.5f));
        modified.changeFrame();
        // After a frame change both ends, 0 and 1, read back unchanged, so the range is not
        // clipped.
        assertTrue(modified.updateShade(0));
        assertEquals(0, modified.getShadePercent(), 0.01);
        modified.updateShade(1);
        assertEquals(1, modified.getShadePercent(), 0.01);
    }

    @Test
    public void framesCycleAroundThePhotoIn9To16() throws Exception {
        Modified modified = modified();
        // Background row 0 is chosen before the frame switch, so the colour frame is black.
        modified.changeBackgroundColor(Modified.BG_COLORS[0]);
        modified.changeFrame();
        assertEquals(Modified.FRAME_COLOR, modified.getFrameTypeIndex());
        modified.drawImage(context);
        Bitmap framed = modified.getImage();
        // 320 x 160 in a 320 x 568 frame, the photo from 204 to 364.
        assertEquals(320, framed.getWidth());
        // 320 / 0.5625 is 568.9, truncated to 568; centring 160 photo rows leaves (568 - 160) / 2
        // = 204 rows above.
        assertEquals(568, framed.getHeight());
        // Row 200 lies 4 rows above the photo, row 206 two rows inside it, and row 366 two rows
        // below it.
        assertEquals(Color.BLACK, framed.getPixel(10, 200));
        // JPEG shifts the colour slightly, hence the tolerance of 10 on blue.
        assertEquals(Color.blue(NoCropActivityTest.PHOTO), Color.blue(framed.getPixel(10, 206)), 10);
        assertEquals(Color.BLACK, framed.getPixel(10, 366));
        modified.changeFrame();
        assertEquals(Modified.FRAME_BLURRED_CLASSIC, modified.getFrameTypeIndex());
    }

    @Test
    public void photoTallerThanTheStoryIsNotCoveredByItsBlurredCopy() throws Exception {
        // Red above blue, 100 x 400: the 100 x 177 frame shows rows 111 to 288.
        Bitmap tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The top half, rows 0 to 199, is red.
        new Canvas(tall).drawRect(0, 0, 100, 200, red);
        File file = folder.newFile("tall.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Import size 400 keeps the picture at 100 x 400, and the frame keeps its width of 100.
        Modified modified = new Modified(file.getAbsolutePath(), null, MEMORY, 400, context);
        assertEquals(Modified.FRAME_BLURRED_CLASSIC, modified.getFrameTypeIndex());
        modified.drawImage(context);
        // Frame row 120 is picture row 111 + 120 = 231, below the red half, so exact blue there
        // means the sharp photo is drawn on top.
        assertEquals(Color.BLUE, modified.getImage().getPixel(50, 120));
    }

    @Test
    public void failedDownloadIsReported() throws IOException {
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves it refusing
        // connections, so the download fails quickly.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Modified modified;
        // The constructor must not throw for a bad address; the download runs after it returns, so
        // failure shows only through imageCouldNotBeProcessed.
        try {
            modified = new Modified("http://127.0.0.1:" + closedPort + "/photo.jpg", null, MEMORY, 320, context);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        NoCropActivityTest.waitUntil(modified::imageCouldNotBeProcessed);
        assertFalse(modified.isLoaded());
    }
}
