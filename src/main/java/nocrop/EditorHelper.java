/*
 * Holds the current Modified picture and the Uri and path it came from, and routes every edit from
 * the screen through it. A pick or share first stores its source with handleOpensFromGallery.
 * startModifiedImage then builds a Modified, and a watcher thread waits for it to load, draws it
 * and passes it to the listener. Each edit checks hasLoadedImage, changes Modified and calls
 * drawImage, so its boolean tells the caller whether there is something new to show. saveImage
 * exports at full size and marks the picture saved, and the next import clears that mark.
 */
package nocrop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import co.mountainreacher.nocropstories.R;

import externalservices.AdService;
import externalservices.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.OnActionResultListener;

/**
 * Sits between the screen and Modified: loads and saves the picture, and applies each edit,
 * drawing it again. The edits act only on a loaded picture and return whether it was drawn.
 */
public class EditorHelper {
    private static final String TAG = "nocroptag";
    private static final String FOLDER = "NoCropStories";
    // The colour buttons, in the order of the rows of Modified.BG_COLORS.
    private static final int[] BG_BUTTONS = {R.id.bg_black, R.id.bg_white, R.id.bg_pink, R.id.bg_green,
            R.id.bg_blue, R.id.bg_scarlet, R.id.bg_orange};

    private final Activity activity;
    private final AnalyticsApplication analytics;
    /**
     * Replaced by every startModifiedImage and null until the first one, which is why each edit
     * checks hasLoadedImage before touching it.
     */
    private Modified modified;
    /**
     * Set together with imagePath by handleOpensFromGallery and read only by the next
     * startModifiedImage.
     */
    private Uri imageUri;
    /**
     * Null when the source gave no usable path; Modified receives it unchanged along with the Uri.
     */
    private String imagePath;
    /**
     * True only after a saveImage whose write completed, and reset to false by each new import.
     */
    private boolean savedImage;
    /**
     * JPEG unless setSavingFormat picks another; the file name ends in .png only for PNG and in
     * .jpg for every other format.
     */
    private Bitmap.CompressFormat savingFormat = Bitmap.CompressFormat.JPEG;

    public EditorHelper(Activity activity, AnalyticsApplication analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /**
     * Keeps the Uri and the picture's path; false when the Uri is null or has no path.
     */
    public boolean handleOpensFromGallery(Uri uri) {
        imageUri = uri;
        // A null Uri leaves both fields null, so a later startModifiedImage has no source to
        // import.
        imagePath = uri == null ? null : getPath(uri);
        return imagePath != null;
    }

    public void handleLoadingImage(Intent data) {
        // data must not be null, because getData is called on it directly; the boolean result of
        // the handler is dropped here.
        handleOpensFromGallery(data.getData());
    }

    /**
     * An http(s) address as it is (Modified downloads it), a file Uri's path, or the DATA column
     * of a content Uri.
     */
    private String getPath(Uri uri) {
        String scheme = uri.getScheme();
        // Web addresses pass through unchanged as the path, so the string handed to Modified is
        // the address itself.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri.toString();
        }
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, such as content, is asked for its DATA column through the content
        // resolver, and the cursor closes whether or not a row is found.
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider lacks the column, and that maps to
                // null instead of an exception.
                return column < 0 ? null : cursor.getString(column);
            }
        }
        return null;
    }

    /**
     * Imports the kept picture at the size of the canvas; Modified's exceptions reach the caller
     * with their message. Once loaded (a download finishes later) it is drawn on a background
     * thread and handed to the listener.
     */
    public void startModifiedImage(Intent intent, int width, int height, final OnActionResultListener listener) {
        try {
            // The import size is the longer canvas side, so a 720 x 1280 canvas imports at 1280.
            // The free heap is measured at this moment and passed along.
            modified = new Modified(imagePath, imageUri, getAvailableMemory(), Math.max(width, height), activity);
        } catch (RuntimeException e) {
            // Unchecked exceptions leave as they are. Checked ones are wrapped with the same
            // message, so callers need not declare them and can still show their text.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        savedImage = false;
        // The final local keeps the watcher tied to this import even if a later call replaces
        // modified while it waits.
        final Modified loading = modified;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A download finishes after the constructor returns, so this polls every 50 ms
                // until Modified reports either loaded or failed. An interrupt ends the thread
                // without drawing.
                while (!loading.isLoaded() && !loading.imageCouldNotBeProcessed()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // A failed load or a failed draw skips the listener. The listener runs on this
                // background thread, not on the main one.
                if (loading.isLoaded() && loading.drawImage(activity) && listener != null) {
                    listener.onActionResult(loading);
                }
            }
        }).start();
    }

    private long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // The heap still obtainable is the maximum the VM may grow to minus what is in use now
        // (total minus free). For example, 256 MB maximum with 100 MB allocated and 40 MB of it
        // free gives 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public boolean hasLoadedImage() {
        return modified != null && modified.isLoaded();
    }

    public boolean hasSavedImage() {
        return savedImage;
    }

    public Modified getModified() {
        return modified;
    }

    public void setSavingFormat(Bitmap.CompressFormat format) {
        savingFormat = format;
    }

    /**
     * Exports the picture at full size into the app's folder under Pictures, where the gallery
     * sees it. False when there is no picture or it cannot be exported; a failed write throws.
     */
    public boolean saveImage(AdService ads) throws IOException {
        if (!hasLoadedImage()) {
            return false;
        }
        Bitmap toExport;
        try {
            // Both exceptions and errors such as OutOfMemoryError from the full-size export are
            // sent to analytics and turn into false, so the save reports failure instead of
            // crashing.
            toExport = modified.getImageToExport(getAvailableMemory(), activity);
        } catch (Exception e) {
            analytics.sendException(e, "saveImage", false);
            return false;
        } catch (Error e) {
            analytics.sendException(new Exception(e), "saveImage", false);
            return false;
        }
        if (toExport == null) {
            return false;
        }
        // A plain file already named NoCropStories in that place is not a directory and makes
        // mkdirs fail, so the IOException reaches the caller.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // A time stamp to the millisecond in a fixed US locale keeps names made of ASCII digits:
        // NoCrop_, then 8 digits, an underscore and 9 digits, then the extension.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File file = new File(folder, "NoCrop_" + name + (savingFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is used; PNG is lossless and ignores the quality value.
            toExport.compress(savingFormat, 100, out);
        }
        Log.i(TAG, "Saved " + file);
        // Scanning the new path lets the gallery list the picture; the scan itself runs
        // asynchronously.
        MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, null, null);
        savedImage = true;
        // The interstitial appears only after the file has been written and scanned.
        ads.showInterstitial();
        return true;
    }

    public boolean changeFrame() {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.changeFrame();
        return modified.drawImage(activity);
    }

    public boolean changeBackgroundColor(int viewId) {
        if (!hasLoadedImage()) {
            return false;
        }
        // The button id is found by its position in BG_BUTTONS, and the same index picks the row
        // of Modified.BG_COLORS; bg_green sits at index 3 and selects BG_COLORS[3]. An unknown id
        // changes nothing and returns false.
        for (int i = 0; i < BG_BUTTONS.length; i++) {
            if (BG_BUTTONS[i] == viewId) {
                modified.changeBackgroundColor(Modified.BG_COLORS[i]);
                return modified.drawImage(activity);
            }
        }
        return false;
    }

    /**
     * Moves on to the next preset and returns its values, or null with no picture.
     */
    public int[] recolor() {
        if (!hasLoadedImage()) {
            return null;
        }
        // The preset's values are returned even when drawing fails, because the result of
        // drawImage is ignored here.
        int[] values = modified.recolor();
        modified.drawImage(activity);
        return values;
    }

    public boolean recolor(int red, int green, int blue, int saturation) {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.recolor(red, green, blue, saturation);
        return modified.drawImage(activity);
    }

    public boolean modifyContrast(boolean more) {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.setContrast(more);
        return modified.drawImage(activity);
    }

    public boolean modifyBrightness(boolean more) {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.setBrightness(more);
        return modified.drawImage(activity);
    }

    /**
     * The shade as the slider's 0 to 100.
     */
    public int getShadePercent() {
        // Modified keeps the shade as a fraction from 0 to 1, so 0.6 becomes 60. The cast
        // truncates, and with no picture the slider reads 0.
        return hasLoadedImage() ? (int) (modified.getShadePercent() * 100) : 0;
    }

    public boolean updateShade(int progress) {
        // The slider's 0 to 100 becomes 0 to 1. The && chain draws only when Modified reports a
        // change, so sending the same value twice returns false the second time without drawing.
        return hasLoadedImage() && modified.updateShade(progress / 100f) && modified.drawImage(activity);
    }

    /**
     * A finger down shows the photo without effects; lifting it brings them back.
     */
    public boolean overviewEdition(boolean touchFinished) {
        // touchFinished false turns effects off and true turns them back on. As with the shade, a
        // draw follows only when Modified reports that the setting changed.
        return hasLoadedImage() && modified.setDrawWithEffects(touchFinished) && modified.drawImage(activity);
    }

    public boolean reset() {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.reset();
        return modified.drawImage(activity);
    }

    public boolean changeText(String text, int size, Paint.Align align, int color, int colorIndex) {
        if (!hasLoadedImage()) {
            return false;
        }
        modified.changeText(text, size, align, color, colorIndex);
        return modified.drawImage(activity);
    }
}
