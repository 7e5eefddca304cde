/*
 * Static helpers that transform Android bitmaps for Modified, with no state shared between calls.
 * Most return a new bitmap, or the input itself when no work is needed, so callers must keep the
 * return value. The blur instead rewrites the pixels of the bitmap it is given, which therefore
 * has to be mutable, for instance a copy made by clone.
 */
package nocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

/**
 * Bitmap operations used by Modified.
 */
public class ImageUtility {

    /**
     * Scales the bitmap down, ratio kept, so that its longer side is at most size. A smaller
     * bitmap is returned as it is, and null stays null.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= size) {
            return bitmap;
        }
        // Example: 4000 x 3000 at size 1000 gives scale 0.25 and 1000 x 750. Each side is kept at
        // least 1 pixel, so a 10000 x 1 strip stays 1 high, and filtering is on for the downscale.
        float scale = (float) size / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Turns the bitmap upright for the EXIF orientations 6, 3 and 8; any other is left as it is.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        // Mirrored orientations, like normal or undefined ones, fall to the default case and come
        // back unchanged.
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap applies the matrix to the whole source and sizes the result to fit, so 90
        // and 270 swap the sides: 640 x 320 becomes 320 x 640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A new bitmap whose colour channels are scaled by contrast, with brightness added (-255 to
     * 255).
     */
    public static Bitmap changeBitmapContrastBrightness(Bitmap bitmap, float contrast, float brightness) {
        // Each of R, G and B becomes contrast times itself plus brightness, alpha is kept, and
        // results clamp to 0 to 255. With contrast 1.25 and brightness -15, a blue of 200 becomes
        // 235 and a red of 100 becomes 110.
        ColorMatrix matrix = new ColorMatrix(new float[] {
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0
        });
        // Always ARGB_8888 whatever the source config, so the result keeps alpha and is a mutable
        // bitmap to draw into.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * A mutable copy of the bitmap.
     */
    public static Bitmap clone(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Blurs the mutable bitmap in place: a box blur of the given radius, across then down.
     */
    public static void createBlurredImage(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two full-size int buffers cost 8 bytes per pixel on top of the bitmap, about 8 MB for
        // 1000 x 1000.
        int[] pixels = new int[width * height];
        int[] across = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass runs along rows (step 1, next row width away) from pixels into across.
        // The second runs down columns (step width, next column 1 away) from across back into
        // pixels, so the result ends in pixels. Rows then columns give a square box of side 2 *
        // radius + 1.
        boxBlur(pixels, across, width, height, 1, width, radius);
        boxBlur(across, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Averages each pixel with its neighbours up to radius away along lines of the given length,
     * step apart within a line and lineStep apart from one line to the next.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                // The window is clipped at the edges rather than padded, so edge pixels average
                // fewer neighbours: with radius 2, i = 0 averages indices 0 to 2, three values.
                int first = Math.max(0, i - radius);
                int last = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = first; k <= last; k++) {
                    // start + k * step is the k-th pixel of the current line in either pass.
                    int color = in[start + k * step];
                    // >>> keeps alpha unsigned; >> on an opaque pixel would add a negative value.
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                }
                int count = last - first + 1;
                // Each sum is divided by the number of pixels actually in the window, truncating,
                // and the four channels are packed back into one ARGB int.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
