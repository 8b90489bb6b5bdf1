/*
 * Draws one bitmap that scrolls with the home-screen offsets, which run from 0 to 1 and are scaled
 * by how far the bitmap overhangs the used area. onOffsetsChanged computes the position and posts
 * a single redraw. drawPicture paints at that stored position, first recomputing the overhang
 * whenever a new surface or an ended transition has cleared knownBitmap. In preview the offsets
 * are forced to the middle.
 */
package cz.pribetec.wallp.pic.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

public class OffsedMovePainter extends AbstractWallPainter 
{
	private boolean knownBitmap = false;
	private float xOffset = 0;
	private float yOffset = 0;
	/**
	 * Pixels by which the bitmap overhangs the used area in x and y; zero until calcMovemetParams
	 * runs.
	 */
	private int[] distances = new int[2];
	/**
	 * A position change is ignored unless x or y shifts by more than this many pixels.
	 */
	private static final int MIN_POS_CHANGE  = 1; 
	
	/**
	 * Pixel x position of bitmap
	 */
	private float posX = 0;
	
	/**
	 * Pixel y position of bitmap
	 */
	private float posY = 0;
	
	private Runnable redraw = new Runnable()
	{
		public void run() 
		{
			draw(); 
		}
	};
	
	public OffsedMovePainter(Context context, UserPreferences usrPrefs,
			SurfaceHolder holder) 
    {
		super(context, usrPrefs, holder);
	}

	@Override
	protected void drawPicture(Canvas canvas) 
	{
		if (bitmap != null)
		{
			if(!knownBitmap) 
			{
				calcMovemetParams();
				knownBitmap = true;
			}
			paint.setAlpha(255);
			canvas.drawBitmap(bitmap, posX, posY, paint);
		} else {
			canvas.drawText("App inicialization sorry for inconveniences.", 10, 10, paint);
		}
	}

	private void calcMovemetParams() {
		//distance is how mane pixels can be scrolled while keeping picture on screnn
		distances[0] = bitmap.getWidth() - usedWidth;
		distances[1] = bitmap.getHeight() - usedHeight;
		// Resetting to 0 lets the threshold check accept the stored offsets again, e.g. a 400 px
		// overhang at offset 0.5 gives posX -200.
		posX = 0;
		posY = 0;
		calcOffsetBasedPos(xOffset, yOffset);
	}

	@Override
	protected void startTransition() {
		handler.removeCallbacks(redraw);
	}
	
	/**
	 * The next drawPicture recalculates distances for the bitmap that arrived with the transition.
	 */
	@Override
	protected void endTransition() {
		//allowe as to recalculate picked bitmap
		knownBitmap = false;
	}
	
	@Override
	protected float getCurrentPosX() {
		return posX;
	}
	
	@Override
	protected float getCurrentPosY() {
		return posY;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) 
	{
		super.onVisibilityChanged(visible);
		if(!visible)
			handler.removeCallbacks(redraw);
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
			float yStep, int xPixels, int yPixels) 
    {
		//center the picture in preview
		if(isPreview) {
			// 0.5 centers the bitmap: with a 400 px overhang posX becomes -200.
			xOffset = yOffset = 0.5f;
		}
		// Distances must be known before the centered position is computed, or it would be scaled
		// by a stale or zero overhang.
		if(isPreview && !knownBitmap && bitmap != null) {
			calcMovemetParams();
			knownBitmap = true;
		}
		calcOffsetBasedPos(xOffset, yOffset);
		// Removing any pending redraw before posting keeps at most one queued during a burst of
		// offset events.
		handler.removeCallbacks(redraw);
		handler.post(redraw);
	}
	
	private void calcOffsetBasedPos(float xOffset, float yOffset) {
		float newPosX = -xOffset * distances[0];
		float newPosY = -yOffset * distances[1];
		//only change posittion when position changed enought
		if(Math.abs(posX - newPosX) > MIN_POS_CHANGE ||
				Math.abs(posY - newPosY)  > MIN_POS_CHANGE) {
			posX = newPosX;
			posY = newPosY;
			// Offsets are stored only when the position actually moves, so calcMovemetParams and
			// getNewBitmapPosX reuse the last applied pair.
			this.xOffset = xOffset;
			this.yOffset = yOffset;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(redraw);
	}

	/**
	 * Places an incoming bitmap at the same relative scroll as the current one, using the incoming
	 * bitmap's own overhang.
	 */
	@Override
	protected float getNewBitmapPosX(Bitmap bitmap) {
		//use always current offset also 
		return (bitmap != null) ? -xOffset * (bitmap.getWidth() - usedWidth) : 0;
	}
	
	@Override
	protected float getNewBitmapPosY(Bitmap bitmap) {
		//use always current offset also 
		return (bitmap != null) ? -yOffset * (bitmap.getHeight() - usedHeight) : 0;
	}
	
	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
		//recalculate size
		knownBitmap = false;
	}
	
	
}
