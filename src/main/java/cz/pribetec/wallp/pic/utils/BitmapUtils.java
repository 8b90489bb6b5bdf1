package cz.pribetec.wallp.pic.utils;

import android.graphics.Bitmap;

/**
 * Util class for bitmaps <br>
 * <b>DO NOT CREATE INSTANCE</b>
 *
 */
public class BitmapUtils {
	
	/**
	 * Example: 400x300 to 200x200 scales to 266x200, then keeps the top-left 200x200.
	 */
	public static Bitmap scaleAndCrop(Bitmap src, int wantedW, int wantedH) {
		Bitmap scaledFit = scaleToFitWidhOrHeight(src, wantedW, wantedH);
		Bitmap scaledAndCropped = Bitmap.createBitmap(scaledFit, 0, 0, wantedW, wantedH);
		return scaledAndCropped;
	}
	
	/**
	 * Scale bitmap so that one side matches the wanted size <br>
	 * and the other side is at least as big as wanted
	 * @param src
	 * @param wantedW
	 * @param wantedH
	 * @return
	 */
	public static Bitmap scaleToFitWidhOrHeight(Bitmap src, int wantedW, int wantedH) {
		float xScale = (float) wantedW / src.getWidth();
		float yScale = (float) wantedH / src.getHeight();
		float scale;
		Bitmap scaledBigger;
		// The larger scale is used so neither side ends up smaller than wanted, which the crop
		// needs.
		if (xScale < yScale) {
			scale = yScale;
			scaledBigger = Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scale), wantedH, true);
		} else {
			scale = xScale;
			scaledBigger = Bitmap.createScaledBitmap(src, wantedW, (int) (src.getHeight() * scale), true);
		}
		return scaledBigger;
	}
}
