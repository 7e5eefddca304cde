/*
 * Robolectric tests that drive NoCropActivity through its views, menu, dialogs and intents, then
 * check the painted canvas bitmap, toasts, logs and saved files. Helpers build a one-colour 640 x
 * 320 JPEG and pick or share it into a fresh activity. Loading and drawing run on background
 * threads, so tests poll with waitUntil and sleep before reading the canvas, idling the main
 * looper so that posted work runs. Colours are compared per channel with a tolerance because the
 * photo passes through JPEG, and saves land in the shared Pictures folder that saved lists.
 */
package nocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.mountainreacher.nocropstories.R;

import com.sun.net.httpserver.HttpServer;

import externalservices.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoCropActivityTest {
    /**
     * Each channel differs, so a preset or a lighting step moves at least one channel and blue can
     * be watched rising or falling.
     */
    static final int PHOTO = Color.rgb(100, 150, 200);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 640 x 320 JPEG of one colour. */
    static File photo(File folder) throws IOException {
        // Twice as wide as tall, so in a 9:16 frame it leaves bands above and below for the frame
        // to fill.
        Bitmap bitmap = Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        File file = new File(folder, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossy compression lets decoded pixels drift a few units, which is why colours are
            // compared with a tolerance of 10.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        // Up to 200 tries 50 ms apart, about 10 seconds, idling the main looper each time so that
        // results posted from background threads run; the final assert fails on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The painted canvas, once updatePicture's repaint has had its time. */
    private static Bitmap canvas(Activity activity) {
        sleep(120);
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagecanvas)).getDrawable();
        // Null before any picture is shown, which lets the empty cases assert null.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static int centre(Activity activity) {
        Bitmap bitmap = canvas(activity);
        // For a wide photo in a tall frame the centre falls inside the photo band, so it samples
        // the photo, not the frame.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 10);
        assertEquals(Color.green(expected), Color.green(actual), 10);
        assertEquals(Color.blue(expected), Color.blue(actual), 10);
    }

    private static NoCropActivity start() {
        // setup takes the activity through create, start and resume and makes it visible; idling
        // then runs whatever was posted on start.
        NoCropActivity activity = Robolectric.buildActivity(NoCropActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void pick(NoCropActivity activity, Uri uri) {
        activity.findViewById(R.id.load).performClick();
        // The load button must start a pick, and its result is delivered as if the gallery had
        // returned uri.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Started, with the photo picked and painted. */
    private NoCropActivity loaded() throws IOException {
        NoCropActivity activity = start();
        pick(activity, Uri.fromFile(photo(folder.getRoot())));
        // saveLayout turning visible is the sign that a picture is in place; the canvas call then
        // lets the first repaint land.
        waitUntil(() -> activity.findViewById(R.id.saveLayout).getVisibility() == View.VISIBLE);
        canvas(activity);
        return activity;
    }

    private static void drag(NoCropActivity activity, int seekBarId, int progress) {
        SeekBar seekBar = activity.findViewById(seekBarId);
        seekBar.setProgress(progress);
        // onProgressChanged is called directly with fromUser true, as the activity would receive
        // it from a finger drag.
        activity.onProgressChanged(seekBar, progress, true);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsTheMainScreen() {
        NoCropActivity activity = start();
        assertTrue(activity.getApplication() instanceof AnalyticsApplication);
        assertTrue(visible(activity, R.id.loadImageLabel));
        assertNotNull(activity.findViewById(R.id.saveText));
        assertNotNull(activity.findViewById(R.id.bottomLayout));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Found by the appcompat id because the support action bar is a Toolbar with that id, and
        // its menu holds the inflated items.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        Menu menu = bar.getMenu();
        assertNotNull(menu.findItem(R.id.action_save));
        assertNull(menu.findItem(R.id.action_remove_ads));
    }

    @Test
    public void pickLoadsThePictureIntoTheStoryFrame() throws IOException {
        NoCropActivity activity = start();
        // The canvas and the menu send the pick too; a cancelled pick changes nothing.
        click(activity, R.id.imagecanvas);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(activity).clickMenuItem(R.id.action_open);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(visible(activity, R.id.loadImageLabel));
        assertNull(canvas(activity));

        pick(activity, Uri.fromFile(photo(folder.getRoot())));
        waitUntil(() -> visible(activity, R.id.saveLayout));
        Bitmap bitmap = canvas(activity);
        // 640 x 320 at the canvas size, in a 9:16 frame.
        ImageView image = activity.findViewById(R.id.imagecanvas);
        // The frame width is the longer canvas side, and the height is that width / 0.5625,
        // truncated; an 800 side gives 800 x 1422.
        assertEquals(Math.max(image.getWidth(), image.getHeight()), bitmap.getWidth());
        assertEquals((int) (bitmap.getWidth() / 0.5625), bitmap.getHeight());
        assertColor(PHOTO, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // The corner lies in the frame band above the photo, so it differs from the centre.
        assertNotEquals(bitmap.getPixel(5, 5), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        // Neutral sliders sit at 50.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.redScroller)).getProgress());
        assertEquals("50", text(activity, R.id.saturationHint));
        assertFalse(visible(activity, R.id.loadImageLabel));
    }

    @Test
    public void pickOfAMissingPictureShowsTheFailure() {
        NoCropActivity activity = start();
        pick(activity, Uri.fromFile(new File(folder.getRoot(), "gone.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast joins the message and the failure's own text with ": ", so only its start is
        // fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.fail_load_image) + ": "));
        assertNull(canvas(activity));
    }

    @Test
    public void pickTurnsAPictureByItsExifOrientation() throws IOException {
        File file = photo(folder.getRoot());
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Orientation 6 makes the 640 x 320 photo upright as 320 x 640.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        NoCropActivity activity = start();
        pick(activity, Uri.fromFile(file));
        waitUntil(() -> visible(activity, R.id.saveLayout));
        ImageView image = activity.findViewById(R.id.imagecanvas);
        // Upright, the photo imports at S/2 x S for a longer canvas side S, and the frame keeps
        // the photo's width, so the painted width is S/2 within rounding.
        assertEquals(Math.max(image.getWidth(), image.getHeight()) / 2, canvas(activity).getWidth(), 1);
    }

    private static NoCropActivity share(Uri stream) {
        // A share intent carrying the picture as EXTRA_STREAM, given to the activity when it is
        // built, as another app would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        if (stream != null) {
            send.putExtra(Intent.EXTRA_STREAM, stream);
        }
        NoCropActivity activity = Robolectric.buildActivity(NoCropActivity.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sharedPictureIsPaintedAfterStart() throws IOException {
        NoCropActivity activity = share(Uri.fromFile(photo(folder.getRoot())));
        // The empty-state label is hidden at once, before the picture is painted.
        assertFalse(visible(activity, R.id.loadImageLabel));
        waitUntil(() -> canvas(activity) != null);
        assertColor(PHOTO, centre(activity));

        // Clearing the log means the check below sees only this second share.
        ShadowLog.clear();
        NoCropActivity empty = share(null);
        assertTrue(visible(empty, R.id.loadImageLabel));
        // Without a stream the activity stays empty and is expected to log exactly "Uri was null"
        // under its tag.
        assertTrue(ShadowLog.getLogsForTag("nocroptag").stream().anyMatch(log -> log.msg.equals("Uri was null")));
    }

    @Test
    public void sharedAddressIsDownloaded() throws IOException {
        byte[] jpeg = Files.readAllBytes(photo(folder.getRoot()).toPath());
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.jpg", exchange -> {
            // The length is declared up front, so the client receives the whole JPEG before the
            // exchange closes.
            exchange.sendResponseHeaders(200, jpeg.length);
            exchange.getResponseBody().write(jpeg);
            exchange.close();
        });
        server.start();
        try {
            NoCropActivity activity = share(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg"));
            waitUntil(() -> canvas(activity) != null);
            assertColor(PHOTO, centre(activity));
        } finally {
            // The server stops even when an assertion fails, which frees the port and its thread.
            server.stop(0);
        }
    }

    @Test
    public void frameButtonSwitchesToAColourFrame() throws IOException {
        NoCropActivity activity = loaded();
        click(activity, R.id.frame);
        // The first frame tap switches to the colour frame and opens its colour row.
        assertTrue(visible(activity, R.id.bgcolorLayout));
        click(activity, R.id.bg_green);
        // (5, 5) lies in the frame band, where the colour chosen by bg_green is expected.
        assertColor(Color.rgb(51, 204, 126), canvas(activity).getPixel(5, 5));
        assertFalse(visible(activity, R.id.bgcolorLayout));
        // The next tap on the colour frame reopens the colours; the one after goes back to blur.
        click(activity, R.id.frame);
        assertTrue(visible(activity, R.id.bgcolorLayout));
        click(activity, R.id.frame);
        assertNotEquals(canvas(activity).getPixel(5, 5), Color.rgb(51, 204, 126));
        assertFalse(visible(activity, R.id.bgcolorLayout));
    }

    @Test
    public void recolorCyclesThePresets() throws IOException {
        NoCropActivity activity = loaded();
        int plain = centre(activity);
        click(activity, R.id.recolor);
        assertEquals(53, ((SeekBar) activity.findViewById(R.id.redScroller)).getProgress());
        assertEquals("30", text(activity, R.id.saturationHint));
        assertNotEquals(plain, centre(activity));
        View title = activity.findViewById(R.id.animatedTitle);
        // Idling for one second runs the 600 ms title turn to its end at 360 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(360f, title.getRotation(), 0.01);
        ShadowToast.reset();
        // Four more taps make five in all and bring the cycle back to neutral: the toast says no
        // filter and the centre equals the plain colour.
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.recolor);
        }
        assertEquals(string(R.string.no_color_filter), ShadowToast.getTextOfLatestToast());
        assertEquals(plain, centre(activity));
    }

    @Test
    public void colourSlidersRecolourThePicture() throws IOException {
        NoCropActivity activity = loaded();
        int plain = centre(activity);
        // The params button opens the colour sliders.
        click(activity, R.id.params);
        assertTrue(visible(activity, R.id.colorsAdjust));
        // Red at 100, twice the neutral 50, must change the centre pixel.
        drag(activity, R.id.redScroller, 100);
        assertEquals("100", text(activity, R.id.redHint));
        assertNotEquals(plain, centre(activity));
    }

    @Test
    public void lightingButtonsChangeThePicture() throws IOException {
        NoCropActivity activity = loaded();
        int plain = centre(activity);
        click(activity, R.id.lighting);
        assertTrue(visible(activity, R.id.contrastLayout));
        assertTrue(visible(activity, R.id.brightnessLayout));
        click(activity, R.id.moreContrast);
        int contrasted = centre(activity);
        // The first contrast step is 1.25 by ModifiedTest, enough to lift a blue near 200 by more
        // than 20.
        assertTrue(Color.blue(contrasted) > Color.blue(plain) + 20);
        click(activity, R.id.lessContrast);
        click(activity, R.id.lessBrightness);
        assertTrue(Color.blue(centre(activity)) < Color.blue(plain) - 10);
    }

    @Test
    public void shadeSliderDarkensTheBand() throws IOException {
        NoCropActivity activity = loaded();
        // Pixel (5, 5) lies in the band above the photo, where the shade acts.
        int band = canvas(activity).getPixel(5, 5);
        // Progress 0 must darken the band and 100 lighten it, compared with its shade at load.
        drag(activity, R.id.shadeScroller, 0);
        assertTrue(Color.blue(canvas(activity).getPixel(5, 5)) < Color.blue(band));
        drag(activity, R.id.shadeScroller, 100);
        assertTrue(Color.blue(canvas(activity).getPixel(5, 5)) > Color.blue(band));
    }

    private static void touchCanvas(Activity activity, int action) {
        // One finger at (50, 50), sent to the canvas view itself so the canvas's own touch
        // handling receives it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 50, 50, 0);
        activity.findViewById(R.id.imagecanvas).dispatchTouchEvent(event);
    }

    @Test
    public void touchShowsThePhotoWithoutEffects() throws IOException {
        NoCropActivity activity = loaded();
        int plain = centre(activity);
        click(activity, R.id.moreContrast);
        int contrasted = centre(activity);
        touchCanvas(activity, MotionEvent.ACTION_DOWN);
        // While a finger is down the centre equals the plain photo; lifting it restores the
        // contrasted colour.
        assertEquals(plain, centre(activity));
        touchCanvas(activity, MotionEvent.ACTION_UP);
        assertEquals(contrasted, centre(activity));
    }

    private static MotionEvent twoFingers(float angle) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 stays at (100, 100) and pointer 1 sits 100 pixels away at the given angle
            // in radians: 0.1 rad is about 5.7 degrees and 0.5 rad about 28.6.
            coords[i].x = 100 + i * 100 * (float) Math.cos(angle);
            coords[i].y = 100 + i * 100 * (float) Math.sin(angle);
        }
        // ACTION_MOVE with two pointers, dispatched to the activity rather than to the canvas.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerTurnHidesTheShadeSlider() throws IOException {
        NoCropActivity activity = loaded();
        assertTrue(visible(activity, R.id.shadeScroller));
        activity.dispatchTouchEvent(twoFingers(0));
        activity.dispatchTouchEvent(twoFingers(0.1f));
        // A turn of about 5.7 degrees leaves the slider shown and 28.6 degrees hides it, so the
        // rotation sensibility set by the activity lies between the two.
        assertTrue(visible(activity, R.id.shadeScroller));
        activity.dispatchTouchEvent(twoFingers(0.5f));
        assertFalse(visible(activity, R.id.shadeScroller));
    }

    private static Dialog writeLabel(NoCropActivity activity, String label) {
        click(activity, R.id.addText);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The add-text button must open an InsertTextPopup and show it.
        assertTrue(popup instanceof InsertTextPopup && popup.isShowing());
        ((EditText) popup.findViewById(R.id.inputText)).setText(label);
        return popup;
    }

    @Test
    public void textPopupDrawsAndRemovesTheLabel() throws IOException {
        NoCropActivity activity = loaded();
        Bitmap plain = canvas(activity);
        writeLabel(activity, "Hello").findViewById(R.id.okInsertText).performClick();
        // sameAs compares pixels, so any drawn label makes the bitmaps differ.
        assertFalse(plain.sameAs(canvas(activity)));
        writeLabel(activity, "").findViewById(R.id.okInsertText).performClick();
        // An empty label removes the text and brings back exactly the earlier pixels.
        assertTrue(plain.sameAs(canvas(activity)));
    }

    @Test
    public void textSizeStepsStayBetween6And40() throws IOException {
        Dialog popup = writeLabel(loaded(), "Hello");
        // Twenty taps more than cover the range, so the size has to stop at 40 going up and at 6
        // going down.
        for (int i = 0; i < 20; i++) {
            popup.findViewById(R.id.increaseSize).performClick();
        }
        assertEquals("40", ((EditText) popup.findViewById(R.id.textSize)).getText().toString());
        for (int i = 0; i < 20; i++) {
            popup.findViewById(R.id.decreaseSize).performClick();
        }
        assertEquals("6", ((EditText) popup.findViewById(R.id.textSize)).getText().toString());
    }

    private static File[] saved() {
        // The same folder that EditorHelper.saveImage writes into.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NoCropStories");
        File[] files = folder.listFiles();
        // listFiles gives null while the folder does not exist yet.
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveWritesTheFullSizePicture() throws IOException {
        NoCropActivity activity = loaded();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The file is already there right after the menu click, so the menu save finishes before
        // returning.
        assertEquals(1, saved().length);
        File file = saved()[0];
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap picture = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        // Export is at full size: 640 wide and 640 / 0.5625 = 1137.8, truncated to 1137, high,
        // although the screen showed a smaller copy.
        assertEquals(640, picture.getWidth());
        assertEquals((int) (640 / 0.5625), picture.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // Saved: back finishes without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveErrorsAreReported() throws IOException {
        NoCropActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // With no picture, save only shows a toast.
        assertEquals(string(R.string.no_image_to_save), ShadowToast.getTextOfLatestToast());

        activity = loaded();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named NoCropStories takes the folder's place, so mkdirs fails and saveImage
        // throws; the activity is expected to respond by asking for the storage permission again.
        assertTrue(new File(pictures, "NoCropStories").createNewFile());
        Object asked = shadowOf(activity).getLastRequestedPermission();
        // The saveText view starts a save too.
        click(activity, R.id.saveText);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageFormatPngSavesAPng() throws IOException {
        NoCropActivity activity = loaded();
        shadowOf(activity).clickMenuItem(R.id.action_image_format);
        // In the format dialog the negative button picks PNG.
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(activity, R.id.saveImage);
        assertTrue(saved()[0].getName().endsWith(".png"));
    }

    @Test
    public void resetBringsTheNeutralPresetBack() throws IOException {
        NoCropActivity activity = loaded();
        int plain = centre(activity);
        click(activity, R.id.recolor);
        click(activity, R.id.moreContrast);
        // Reset must undo the preset and the lighting step together.
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        assertEquals(string(R.string.reset), ShadowToast.getTextOfLatestToast());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.redScroller)).getProgress());
        assertEquals(plain, centre(activity));
    }

    @Test
    public void menuLinksSendTheirIntents() {
        NoCropActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=co.mountainreacher.nocropstories"));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(Uri.parse(string(R.string.f_web_page)), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        // Feedback goes through a chooser, and the mail intent is its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nAndroid version: " + Build.VERSION.RELEASE + "\n"));
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Rate app goes through onOptionsItemSelected with the real menu item, which must report
        // it as handled.
        assertTrue(activity.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_rate_app)));
        assertEquals("market://details?id=co.mountainreacher.nocropstories",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so these items are expected to catch it and show a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertEquals(string(R.string.no_email_clients_installed), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        assertEquals(string(R.string.no_store_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithAnUnsavedPictureAsks() throws IOException {
        NoCropActivity activity = loaded();
        activity.onBackPressed();
        // The negative answer keeps the activity open; the positive one lets it finish.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        NoCropActivity empty = start();
        // With no picture, back finishes without a dialog.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }
}
