/*
 * Loads a photo from a content URI, a local path or an http download, shrinks it to fit a memory
 * budget, and renders it onto a tall frame whose height is the photo width divided by 0.5625, with
 * a blurred band, a coloured band or no border. The constructor and the export path both retry
 * with 100%, 90% and so on down to 20% of the given memory until a bitmap comes back.
 * calculateBorders must run after every new original so that the sizes, offsets and blur
 * rectangles match it. The editing methods only change fields; drawImage(Context) reads them all
 * to rebuild toShow, and isDrawing blocks a second render while one is running.
 */
package nocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public class Modified {
	/**
	 * Width over height of the output frame: a 1080-wide photo gives a 1080 / 0.5625 = 1920-tall
	 * frame.
	 */
	private final double STORY_RATIO = 0.5625;
	private final int MIN_SIZE = 600;	

	private static final String TAG = "nocroptag";
	/**
	 * changeFrame takes frameType modulo this count, so it cycles only between types 0 and 1.
	 */
	private static final int NUMBER_OF_FRAMES = 2;
	public static final int FRAME_BLURRED_CLASSIC = 0;
	public static final int FRAME_COLOR = 1;
	public static final int FRAME_BLURRED_FILL = 98;
	public static final int FRAME_EMPTY = 99;
	/**
	 * recolor(int[]) passes columns 0 to 3 to recolor(R,G,B,percent), applies column 4 as contrast
	 * steps and multiplies column 5 by 15 for brightness.
	 */
	private static final int[][] EFFECTS = {
			//R,G,B,Saturation,contrast,brightness
			{50,50,50,50,0,0}, {53,50,45,30,0,0}, {50,50,50,3,1,-1}, {48,50,49,65,-1,1}, {51,49,45,46,0,0}
	};
	/**
	 * changeBackgroundColor sets the paint from columns 0 to 3 and stores column 4 in
	 * bgcolorIndex.
	 */
	public  static final int[][] BG_COLORS = {
			// A,R,G,B,index
			{255, 0, 	0, 	0, 0},
			{255, 255, 	255,255, 1},
			{255, 255, 	216, 248, 2},
			{255, 51, 	204,126, 3},
			{255, 16, 	228, 255, 4},
			{255, 247, 	51, 51, 5},
			{255, 255,	153, 51, 6} 
	};	
	/**
	 * updateShade maps a 0..1 fraction onto MIN_SHADE plus this gap, so 0.5 gives 160.
	 */
	private static final float SHADE_GAP = 120; //from 100 to 220
	/**
	 * Same mapping for the darkener alpha: 0.5 gives 150 + 52.5, truncated to 202.
	 */
	private static final float DRK_GAP = 105; //from 150 to 255
	private static final int MIN_DRK = 150;
	private static final int MAX_DRK = 255;
	private static final int MIN_SHADE = 100;
	private static final int MAX_SHADE = 220;
	/**
	 * In both retry loops, an Error at 20% or below is rethrown; above that, the loop tries again
	 * with less memory.
	 */
	private static final int MIN_SAVE_PERCENT = 20;

	private int bgcolorIndex;
	/**
	 * 0 is the neutral preset, 1 to EFFECTS.length-1 are presets, and EFFECTS.length marks custom
	 * values set through recolor(R,G,B,percent).
	 */
	private int colorFilter;
	/**
	 * 0 fills the bands with a solid colour, 1 copies a blurred image into the bands, and 2 draws
	 * a scaled copy behind the photo.
	 */
	private int blurredType;
	private int frameType;
	/**
	 * Used as the alpha of the paint colour (value << 24); drag and updateShade keep it within
	 * 100..220.
	 */
	private int blurredShade;
	private int blurredRadius;
	/**
	 * Base values captured when a new drag starts; the drag offset is added to them, not to the
	 * running value.
	 */
	private int lastBlurredShade;
	private int lastDarkener;
	/**
	 * w and h are the size of original, cropWidth and cropHeight the frame size, and startX and
	 * startY where the photo sits in the frame.
	 */
	private int w, h;
	private int cropWidth, cropHeight;
	private int startX, startY;
	/**
	 * maxSize comes from getBestSize and is the import size used for export; angle is in degrees.
	 */
	private int maxSize, angle;	

	private boolean isLoaded;
	private boolean isProcessed;
	private boolean hasFrame, isDrawing;
	private boolean hasErrors;
	private boolean drawWithEffects;

	/**
	 * region1 and region2 are source strips of the blurred copy, and region3 is the bottom band
	 * they fill; region1 doubles as the top-band destination.
	 */
	private Rect region1, region2, region3;
	private Rect blurSrc, blurDst;

	private PredefinedPaint paint;

	private String photoPath;
	private Uri photoUri;
	private Bitmap original, toShow;
	private Point dragPoint;
	private int labelColorIndex, textLabelSize;
	private String textLabel;
	private PredefinedPaint textPaint;

	private float contrast;
	private float brightness;

	public Modified(String photoPath, Uri uri, long availableMemory, int step, Context context) throws Exception {
		paint = new PredefinedPaint(context);

		textPaint = new PredefinedPaint(context);
		textPaint.setColor(Color.WHITE);

		dragPoint = new Point();
		
		this.photoPath = photoPath;
		photoUri = uri;

		blurredType = 1;
		hasFrame = true;
		blurredShade = 170;
		lastBlurredShade = blurredShade;
		blurredRadius = 16;

		drawWithEffects = true;

		contrast = 1;
		brightness = 0;
		// The first preset is 50,50,50,50, which recolor(R,G,B,percent) treats as neutral, so
		// colorFilter starts at 0.
		recolor(EFFECTS[0]);
		Random rand = new Random();
		changeBackgroundColor(BG_COLORS[rand.nextInt(25432) % BG_COLORS.length]);

		// Retry the import with a shrinking share of the available memory
		for (int i = 100; i > 10; i -= 10) {
			// Attempts use 100, 90, …, 20 percent; on success i is set to 0 so the decrement ends
			// the loop.
			int percent = i;
			try {
				getBestSize((long) (availableMemory * (percent / 100.0)), false);
				importImage(context, step);
				if (original != null) {
					Log.i(TAG, "Image imported at " + percent + "% size");
					i = 0;
				} else {
					Log.i(TAG, percent + "% fail");
					System.gc();
				} 
			} catch (Exception e) {
				hasErrors = true;
				Log.i(TAG, "Exception: " + e.getMessage());
				throw e;
			} catch (Error bitmapError) {
				hasErrors = true;
				Log.i(TAG, "Error: " + bitmapError.getMessage());
				if (percent <= MIN_SAVE_PERCENT) {
					throw bitmapError;
				}
				System.gc();
			}
		}
	}

	/**
	 * Fills original from one of three sources and, once it is set, runs calculateBorders; a null
	 * local result becomes an OutOfMemoryError so the caller's Error branch retries with less
	 * memory.
	 */
	private void importImage(Context context, final int importSize) throws Exception, Error {
		if (photoPath == null) {
			hasErrors = true;
			throw new Exception("Image path not found.");
		} else if (photoPath.contains("http")) {
			// For http paths, original, the borders and isLoaded are set inside the listener
			// callback when the download finishes, not before this method returns.
			DownloadImage image = new DownloadImage();
			image.setOnPostExecuteListener(new DownloadImage.OnPostExecuteListener() {

				@Override
				public void onFinishJob() {
					Log.i(TAG, "finish download");
					try {
						original = ImageUtility.resizeBitmap(image.getBitmap(), importSize);
						if (original == null) {
							hasErrors = true;
							return;
						}
						calculateBorders();
					} catch (Exception e) {
						hasErrors = true;
						return;
					}
					Log.i(TAG, "finish resize");
					isLoaded = true;
					Log.i(TAG, "finish loaded");
				}
			});
			image.execute(photoPath);
		} else {
			// A content URI is tried first; if that yields null, the image is decoded from the
			// file path instead.
			if (photoUri != null) {
				original = ImageUtility.resizeBitmap(MediaStore.Images.Media
						.getBitmap(context.getContentResolver(), photoUri), importSize);
				if (original == null) {
					original = ImageUtility.resizeBitmap(BitmapFactory.decodeFile(photoPath), importSize);
				}
			} else {
				original = ImageUtility.resizeBitmap(BitmapFactory.decodeFile(photoPath), importSize);
			}
			if (original == null) {
				hasErrors = true;
				isLoaded = false;
				throw new OutOfMemoryError("Could not resize image");
			}
			else {
				isLoaded = true;
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(photoPath);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// If the EXIF data cannot be read, orientation 0 is passed on to fixOrientation.
				int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
				Log.i(TAG, "orientation: " + orientation);
				original = ImageUtility.fixOrientation(original, orientation);
				calculateBorders();
			}
		}
	}

	/**
	 * Example: 136,000,000 gives sqrt(1,000,000) = 1000 and maxSize 1000, while 40,000,000 gives
	 * sqrt(294,117) ≈ 542, rounded to 500, which is below 600 and throws, counting as a failed
	 * attempt.
	 */
	private void getBestSize(long availableMemory, boolean saveMode) throws OutOfMemoryError {
		// Side length rounded down to a multiple of 100
		maxSize = (int) Math.sqrt(availableMemory / 136) / 100 * 100;
		if (maxSize < MIN_SIZE) {
			Log.i(TAG, "Mermoria insuficiente!!!");
			throw new OutOfMemoryError();
		}else {
			Log.i(TAG, "Picture size will be: " + maxSize);
		}
	}
	/**
	 * Re-imports at maxSize and renders that bitmap; the finally block puts back the preview
	 * bitmap and recomputes borders, even on failure, so later preview renders use matching sizes.
	 */
	private Bitmap getImageToExport(Context context) throws Exception, Error {	
		Bitmap toProcess = original;
		Bitmap toExport;
		try {
			importImage(context, maxSize);
			toExport = drawImage(original, context);
		} finally {
			original = toProcess;
			isDrawing = false;
			calculateBorders();
		}
		return toExport;
	}

	public boolean imageCouldNotBeProcessed() {
		return hasErrors;
	}
	public boolean isLoaded() {
		return isLoaded;
	}
	public boolean isProcessed() {
		return isProcessed;
	}
	public Bitmap getImage() {
		return toShow;
	}

	/**
	 * Restores only effects, contrast, brightness and shade; frame type, background, angle and
	 * text stay as they are.
	 */
	public void reset() {
		drawWithEffects = true;
		contrast = 1;
		brightness = 0;
		blurredShade = 170;
		blurredRadius = 16;
		lastBlurredShade = blurredShade;
		recolor(EFFECTS[0]);
		paint.calculateColorMatrix();
	}
	
	/**
	 * Renders the photo with effects into a w×h bitmap, then places it on the frame bitmap along
	 * with the band content and the label, and returns the frame.
	 */
	private Bitmap drawImage(Bitmap original, Context context) throws OutOfMemoryError {
		isDrawing = true;
		Bitmap photo = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
		photo.prepareToDraw();
		Canvas canvas = new Canvas(photo);
		paint.reset();

		if (drawWithEffects) {

			if (colorFilter > 0) {
				paint.setColorFilter();
			}
		
			canvas.drawBitmap(ImageUtility.changeBitmapContrastBrightness(original, contrast, brightness), 0, 0, paint);
			paint.setColorFilter(null);

		} else {
			paint.setColorFilter(null);
			canvas.drawBitmap(original, 0, 0, paint);
		}
		Bitmap frame;
		
		if (hasFrame) {
			// The frame is built on a new canvas; rotation about its centre applies to both the
			// background and the photo.
			frame = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.RGB_565);
			frame.prepareToDraw();
			canvas = new Canvas(frame);
			
			if(blurredType == 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setColor();
				canvas.drawRect(0, 0, cropWidth, cropHeight, paint);

			}

			Matrix m = new Matrix();			
			m.setRotate(angle, cropWidth / 2, cropHeight / 2);
			canvas.setMatrix(m);

			if (blurredType == 2 && blurDst != null) {
				paint.setColorFilter();
				// Shade as alpha over black: 170 gives 0xAA000000, so the copy is drawn partly
				// transparent.
				paint.setColor(blurredShade << 24);
				Bitmap tmp;
				try {
					tmp = ImageUtility.clone(ImageUtility.changeBitmapContrastBrightness(original, contrast, brightness));
				} catch (OutOfMemoryError e) {
					Log.i(TAG, "drawImage: OutOfMemoryError");
					throw e;
				}
				canvas.drawBitmap(tmp, blurSrc, blurDst, paint);
			}
			
			canvas.drawBitmap(photo, startX, startY, null);
		} else {
			// Without a frame, the result is just the photo rotated by angle.
			Matrix m = new Matrix();
			m.postRotate(angle);
			frame = Bitmap.createBitmap(photo , 0, 0, photo.getWidth(), photo.getHeight(), m, true);
		}

		if (blurredType == 1 && region3 != null) {
			paint.setColorFilter();
			paint.setColor(blurredShade << 24);
			Bitmap tmp;
			try {
				tmp = ImageUtility.clone(ImageUtility.changeBitmapContrastBrightness(original, contrast, brightness));
			} catch (OutOfMemoryError e) {
				Log.i(TAG, "drawImage: OutOfMemoryError");
				throw e;
			}
			// region1 copies the top strip of the blurred copy into the top band unchanged, and
			// region2, the bottom strip of the photo, is stretched into region3, the bottom band.
			ImageUtility.createBlurredImage(context, tmp, blurredRadius);
			canvas.drawBitmap(tmp, region1, region1, paint);
			canvas.drawBitmap(tmp, region2, region3, paint);
		}
		
		if(textLabel != null) {
			textPaint.drawText(canvas, textLabel, original.getWidth(), original.getHeight());
		}

		isProcessed = true;
		isDrawing = false;
		return frame;
	}
	
	/**
	 * Returns false without rendering while another render is in progress; finally clears
	 * isDrawing even when an OutOfMemoryError escapes.
	 */
	public boolean drawImage(Context c) {
		if (!isDrawing) {
			 try {
				 toShow = drawImage(original, c);
			 } finally {
				 isDrawing = false;
			 }
			 return true;
		}
		return false;
	}

	public void changeFrame() {
		frameType++;
		frameType = frameType % NUMBER_OF_FRAMES;
		switch (frameType) {
		case FRAME_BLURRED_CLASSIC:
			blurredType = 1;
			hasFrame = true;
			break;
		case FRAME_COLOR:
			blurredType = 0;
			hasFrame = true;
			break;			
		case FRAME_BLURRED_FILL:
			blurredType = 2;
			hasFrame = true;
			break;
		case FRAME_EMPTY:
			blurredType = 0;
			hasFrame = false;
			break;
		}
		// Borders are recomputed because the blur rectangles depend on blurredType.
		calculateBorders();
	}

	public int[] getScales() {
		// A custom filter (index EFFECTS.length) has no preset: null.
		return colorFilter < EFFECTS.length ? EFFECTS[colorFilter] : null;
	}

	/**
	 * Advances through the presets with wrap-around: 4 goes to 0, and a custom filter (5) goes to
	 * 6 % 5 = 1.
	 */
	public int[] recolor() {
		colorFilter++;
		colorFilter = colorFilter % EFFECTS.length;
		recolor(EFFECTS[colorFilter]);
		return EFFECTS[colorFilter];
	}

	public void changeBackgroundColor(int[] background) {
		bgcolorIndex = background[4];
		paint.setArgbColor(background[0], background[1], background[2], background[3]);
		lastDarkener = paint.a;
	}

	public float[] recolor(int[] values) {
		contrast = 1;
		// The contrast preset is a count of steps from 1, e.g. 1 gives 1.25 and -1 gives 0.875.
		for(int i = 0; i < Math.abs(values[4]); i++) {
			setContrast(values[4] > 0);
		}
		// Brightness steps are 15 units, so -1 gives -15.
		brightness = (values[5] * 15);
		return recolor(values[0], values[1], values[2], values[3]);
	}

	/**
	 * Channel weights are divided by the largest one: {53,50,45,30} gives 1, 0.943, 0.849 with
	 * scale 30/50 = 0.6; when all channels are 0 the weights stay 1.
	 */
	public float[] recolor(int R, int G, int B, int percent) {
		if (R == 50 && G == 50 && B == 50 && percent == 50) {
			colorFilter = 0;
		} else if (colorFilter == 0){
			colorFilter = EFFECTS.length;
		}
		if (colorFilter > 0) {
			float scale  = ((float) percent) / 50;
			float max = Math.max(Math.max(R, G), B);
			float newR = 1, newG = 1, newB = 1;
			if (max > 0) {
				newR = R / max;
				newG = G / max;
				newB = B / max;
			} 
			paint.setScale(newR, newG, newB, scale);
		} else {
			paint.setScale(1, 1, 1, 1);
		}
		paint.calculateColorMatrix();
		return paint.getScale();
	}

	public boolean setDrawWithEffects(boolean drawWithEffects) {
		if (this.drawWithEffects == drawWithEffects) {
			return false;
		}
		this.drawWithEffects = drawWithEffects;
		return true;
	}

	/**
	 * Java's % keeps the sign, so -90 stays -90, while 270 + 90 becomes 0.
	 */
	public void rotate(int value) throws OutOfMemoryError {
		angle += value;
		angle = angle % 360;
	}

	/**
	 * The step size grows with distance from 1: 0.125 below 1, 0.25 up to 2.5 and 0.5 up to 6.
	 * Starting from 1, the value stays between 0.25 and 6.
	 */
	public void setContrast(boolean increase) {
		if (increase) {
			if (contrast < 1) {
				contrast += 0.125;
			} else if (contrast < 2.5) {
				contrast += .25;
			} else if (contrast < 6) {
				contrast += .5;
			}
		} else {
			if (contrast > 2.5) {
				contrast -= .5;
			} else if (contrast > 1) {
				contrast -= .25;
			} else if (contrast > 0.25){
				contrast -= 0.125;
			}
		}
		Log.i(TAG, "Contrast: " + contrast);
	}

	/**
	 * Starting from 0 in steps of 15, the limits are reached at 225 and -225, because 210 still
	 * passes the < 220 check.
	 */
	public void setBrightness(boolean increase) {
		if (increase) {
			if (brightness < 220) { 
				brightness += 15;
			}
		} else {
			if (brightness > -220) {
				brightness -= 15;
			}
		}
		Log.i(TAG, "Brightness: " + brightness);
	}

	public boolean hasFrame() {
		return hasFrame;
	}

	public int getAngle() {
		return angle;
	}

	/**
	 * Uses the same percentage retry as the constructor; returns null if every attempt yields null
	 * without an Error.
	 */
	public Bitmap getImageToExport(long availableMemory, Context c) throws Exception, Error {
		Bitmap toExport = null;
		boolean isAPreviousSavedImage = true;
		for (int i = 100; i > 10; i -= 10) {
			int percent = i;
			try {
				getBestSize((long) (availableMemory * (percent / 100.0)), isAPreviousSavedImage);
				toExport = getImageToExport(c);
				if (toExport != null) {
					Log.i(TAG, "Image saved at " + percent + "% size");
					i = 0;
				} else {
					Log.i(TAG, percent + "% fail");
					System.gc();
				} 
			} catch (Exception e) {
				Log.i(TAG, "Image could not be processed due to run time Exception");
				throw e;
			} catch (Error memoryError) {
				Log.i(TAG, "Image could not be processed due to run time Error");
				if (percent <= MIN_SAVE_PERCENT) {
					throw memoryError;
				}
				System.gc();
			}
		}
		return toExport;
	}

	/**
	 * A changed finger x marks a new drag and saves the base value; every 5 px of movement shifts
	 * the value by 1. Example: a 100 px drag right adds 20, clamped to the range. Returns true
	 * when the value changed, so the caller knows to redraw.
	 */
	public boolean onDragEvent(Point fingerPos, Point currentPoint, int screenW, int screenH) {
		// Blurred frames adjust blurredShade; a colour band with a frame adjusts the paint alpha
		// instead.
		if(blurredType != FRAME_BLURRED_CLASSIC) {
			if (fingerPos.x != dragPoint.x) {
				dragPoint = fingerPos;
				lastBlurredShade = blurredShade;
			}
			int moveX = (currentPoint.x - fingerPos.x)/5;
			Log.i(TAG, "moveX = " + currentPoint.x + " - " + fingerPos.x + " = " + moveX);
			int last = blurredShade;
			blurredShade = lastBlurredShade + moveX;
			if (blurredShade < MIN_SHADE) {
				blurredShade = MIN_SHADE;
			} else if(blurredShade > MAX_SHADE) {
				blurredShade = MAX_SHADE;
			}
			return last != blurredShade;

		} else if (hasFrame){
			if (fingerPos.x != dragPoint.x) {
				dragPoint = fingerPos;
				lastDarkener = paint.a;
			}
			int moveX = (currentPoint.x - fingerPos.x)/5;
			int last = paint.a;			
			paint.a = lastDarkener + moveX;
			if (paint.a < MIN_DRK) {
				paint.a = MIN_DRK;
			}
			else if(paint.a > MAX_DRK) {
				paint.a = MAX_DRK;
			} 
			return last != paint.a;
		}
		return false;
	}

	/**
	 * percent is a 0..1 fraction; as with dragging, the frame type decides which value is written.
	 */
	public boolean updateShade(float percent) {
		if(blurredType != FRAME_BLURRED_CLASSIC) {
			int last = blurredShade;
			blurredShade = (int)(SHADE_GAP * percent + MIN_SHADE);
			return last != blurredShade;
		}
		else if (hasFrame){
			int last = paint.a;
			paint.a = (int)(DRK_GAP * percent + MIN_DRK);
			return last != paint.a;
		}
		return false;
	}

	public float getShadePercent() {
		if(blurredType != FRAME_BLURRED_CLASSIC) {
			return (blurredShade - MIN_SHADE) / SHADE_GAP;
		} else if (hasFrame){
			return (paint.a - MIN_DRK)/DRK_GAP;
		}
		// Returned when there is no frame and blurredType is 0, so neither value is adjustable.
		return 50;
	}

	public void changeText(String text, int textSize, Paint.Align align, int color, int labelColorIndex) {
		textLabelSize = textSize;
		this.labelColorIndex = labelColorIndex;
		// An empty string removes the label; the size and colour index are still stored.
		if (text.length() == 0) {
			textLabel = null;
		}else {
			textLabel = text;
			textPaint.setVerticalAlign(align);
			textPaint.setTextSize(textSize);
			textPaint.setColor(color);
		}
	}

	/**
	 * Example: a 1000×800 original gives cropHeight 1777 and startY (1777-800)/2 = 488, with
	 * region1 (0,0,1000,488), region2 (0,312,1000,800) and region3 (0,1288,1000,1777). startX is
	 * always 0, and without a frame startY is 0.
	 */
	private void calculateBorders() {
		w = original.getWidth();
		h = original.getHeight();
		cropWidth = w;
		cropHeight = (int) (cropWidth/STORY_RATIO);
		Log.i(TAG, "original size: (" + w + "," + h + ")");
		Log.i(TAG, "crop size: (" + cropWidth + "," + cropHeight + ")");
		startX = 0;
		startY = hasFrame ? (cropHeight - h)/2 : 0;
		if (blurredType == 1) {
			blurSrc = null;
			blurDst = null;
			// The regions are rebuilt only when the frame leaves a band beside the photo; otherwise
			// they keep their previous values.
			if(startX > 0 || startY > 0) {
				region1 = new Rect(0,0,startX > 0 ? startX : w, startY > 0 ? startY : h);
				region2 = new Rect(startX > 0 ? w - startX : 0, startY > 0 ? h - startY : 0, w, h);
				region3 = new Rect(startX > 0 ? startX + w : 0, startY > 0 ? startY + h : 0, cropWidth, cropHeight);
			}		
		} else {
			region1 = null;
			region2 = null;
			region3 = null;
			if (blurredType == 2){
				// Since startX is 0, the second branch applies whenever startY > 0. For 1000×800:
				// newWidth = 1000*1777/800 = 2221, borders 610 and 488, giving blurDst
				// (-610,-488,2831,2265).
				if (startX  > startY){
					int newWidth = cropWidth;
					int newHeight = h * newWidth / w;
					int leftBorder = (newWidth - w) / 2;
					int topBorder = (newHeight - h) / 2;
					blurSrc = new Rect(0, 0, w, h);
					blurDst = new Rect(-leftBorder, -topBorder, newWidth + leftBorder, newHeight + topBorder);
				} else if(startY > startX) {
					int newHeight = cropHeight;
					int newWidth = w * newHeight / h;	
					int leftBorder = (newWidth - w) / 2;
					int topBorder = (newHeight - h) / 2;
					blurSrc = new Rect(0, 0, w, h);
					blurDst = new Rect(-leftBorder, -topBorder, newWidth + leftBorder, newHeight + topBorder);
				}
			} 
		}
	}

	public int getColorFilterIndex() {
		return colorFilter;
	}

	public int getFrameTypeIndex() {
		return frameType;
	}

	public int getBackgroundColorIndex() {
		return bgcolorIndex;
	}

	public String getTextLabel() {
		return textLabel;
	}

	public int getLabelColorIndex() {
		return labelColorIndex;
	}

	public int getLabelSize() {
		return textLabelSize;
	}

	public float getContrast() {
		return contrast;
	}

	public float getBrightness() {
		return brightness;
	}

	/**
	 * Example: a shade of 170 gives (70/120)*100, truncated to 58.
	 */
	public int getBlurredShadePercent() {
		return (int)(((blurredShade - MIN_SHADE) / SHADE_GAP) * 100);
	}
}
