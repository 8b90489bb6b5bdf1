/*
 * Paints the current bitmap unscaled at the top-left corner, or a line of placeholder text while
 * no bitmap is loaded. Every position query returns 0, transitions need no setup or cleanup, and
 * scroll offsets are ignored, so the picture never moves.
 */
package cz.pribetec.wallp.pic.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

public class RandomPicturePainter extends AbstractWallPainter {
	public RandomPicturePainter(UserPreferences usrPrefs,
			SurfaceHolder holder, Context context) {
		super(context, usrPrefs, holder);
	}

	@Override
	protected void drawPicture(Canvas canvas) 
	{
		if (bitmap != null)
		{
			paint.setAlpha(255);
			canvas.drawBitmap(bitmap, 0, 0, paint);
		} else {
			canvas.drawText("App inicialization sorry for inconveniences.", 10, 10, paint);
		}
	}

	@Override
	protected void startTransition() {
	}


	@Override
	protected void endTransition() {
	}
	
	@Override
	protected float getCurrentPosX() {
		return 0;
	}

	@Override
	protected float getCurrentPosY() {
		return 0;
	}
	
	/**
	 * New bitmaps also start at 0, which matches where drawPicture paints them.
	 */
	@Override
	protected float getNewBitmapPosX(Bitmap bitmap) {
		return 0;
	}
	
	@Override
	protected float getNewBitmapPosY(Bitmap bitmap) {
		return 0;
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
			float yStep, int xPixels, int yPixels) 
    {
		//no need to react here
	}
}
