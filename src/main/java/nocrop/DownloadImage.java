/*
 * Fetches the first address passed to execute on a background thread and decodes it into a Bitmap.
 * Back on the main thread it stores the result and tells the single registered listener, which
 * then reads the picture through getBitmap.
 */
package nocrop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes a picture from an http(s) address in the background.
 */
public class DownloadImage extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "nocroptag";

    private OnPostExecuteListener listener;
    private Bitmap bitmap;

    public interface OnPostExecuteListener {
        void onFinishJob();
    }

    public void setOnPostExecuteListener(OnPostExecuteListener listener) {
        this.listener = listener;
    }

    /**
     * The downloaded picture, or null when the download or the decoding failed.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is read, and the stream closes on every path. decodeStream gives null for
        // bytes that are not an image, so a non-image response also ends as a null bitmap.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.i(TAG, "Download failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The bitmap is stored before the listener runs, so getBitmap inside onFinishJob already
        // sees the result.
        bitmap = result;
        if (listener != null) {
            listener.onFinishJob();
        }
    }
}
