/*
 * Extends Paint with a color filter built from per-channel scales and a saturation value, an ARGB
 * color kept in public fields, and text whose size follows the canvas. Values are stored with
 * setScale or setArgbColor and applied later: calculateColorMatrix must run before setColorFilter
 * has any effect. setTextSize only records a base size, which prepareToDrawText turns into the
 * real size for a given canvas.
 */
package nocrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Paint class with the color filters defined.
 *
 */
public class PredefinedPaint extends Paint {
    private static final String TAG = "nocroptag";
    public int a;
    public int r;
    public int g;
    public int b;
    public float rScale;
    public float gScale;
    public float bScale;
    public float saturation;
    private Typeface typeface;
    private ColorMatrixColorFilter colorMatrixColorFilter;
    private float defaultTextSize = 20f;
    /**
     * Reuses Paint.Align for vertical placement in drawText: LEFT places text near the top of the
     * image area, RIGHT near its bottom, and any other value near the canvas center.
     */
    private Align verticalAlign;

    public PredefinedPaint(Context context) {
        super();
        setTextAlign(Align.CENTER);
        verticalAlign = Align.RIGHT;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-Bold.otf");
            setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saturation is applied first, then the channel scales multiply the result; alpha keeps scale
     * 1.
     */
    public void calculateColorMatrix() {
        ColorMatrix mix = new ColorMatrix();
        mix.setSaturation(saturation);
        ColorMatrix scal = new ColorMatrix();
        scal.setScale(rScale, gScale, bScale, 1.0f);
        mix.postConcat(scal);
        colorMatrixColorFilter = new ColorMatrixColorFilter(mix);
    }

    public void setColor() {
        // Components are shifted into one int without masking, so each must stay within 0 to 255;
        // for example, 255, 255, 0, 0 packs to opaque red.
        setColor(a << 24 | r << 16 | g << 8 | b);
    }

    public void setColorFilter() {
        if (colorMatrixColorFilter != null) {
            setColorFilter(colorMatrixColorFilter);
        }
    }

    public void setScale(float red, float green, float blue, float saturation) {
        rScale = red;
        gScale = green;
        bScale = blue;
        this.saturation = saturation;
    }

    public void setArgbColor(int alpha, int red, int green, int blue) {
        this.a = alpha;
        this.r = red;
        this.g = green;
        this.b = blue;
    }

    public float[] getScale() {
        float[] scales = new float[4];
        scales[0] = rScale;
        scales[1] = gScale;
        scales[2] = bScale;
        scales[3] = saturation;
        return scales;
    }

    @Override
    public void setTextSize(float textSize) {
        this.defaultTextSize = textSize;
    }

    public void setVerticalAlign(Align align) {
        verticalAlign = align;
    }

    public void prepareToDrawText(Canvas canvas) {
        // Scales the base size by the square root of the canvas area divided by 250. A 500 by 500
        // canvas with base 20 gives 20 × 500 / 250 = 40.
        float realTextSize = (float) (defaultTextSize * (Math.sqrt(canvas.getWidth() * canvas.getHeight()) / 250f));
        super.setTextSize(realTextSize);
    }

    public void drawText(Canvas canvas, String text, int originalWidth, int originalHeight) {
        prepareToDrawText(canvas);
        float verticalPos;
        switch (verticalAlign) {
            case LEFT:
                // (canvas height − originalHeight) / 2 is the margin above the image, in integer
                // division; the baseline sits one text size below it.
                verticalPos = (canvas.getHeight() - originalHeight) / 2 + getTextSize();
                break;
            case RIGHT:
                verticalPos = canvas.getHeight() - (canvas.getHeight() - originalHeight) / 2 - getTextSize() / 4f;
                break;
            default:
                verticalPos = canvas.getHeight() / 2 + getTextSize() / 3f;
                break;
        }
        canvas.drawText(text, canvas.getWidth() / 2, verticalPos, this);
    }
}
