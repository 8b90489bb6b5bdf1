/*
 * Plays a two-phase transition lasting 7.5 s. For the first 3.2 s it washes the canvas with dark
 * grey of growing opacity without drawing the new bitmap. For the next 4.3 s it fills solid grey
 * and draws the bitmap over it with rising Paint alpha. Timing starts on the first draw with a
 * usable bitmap, and isDone needs both a started clock and more than the total time elapsed.
 */
package cz.pribetec.wallp.pic.draw.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

public class FadeOutFadeInTransition {

	long startTime;

	boolean started = false;

	private float newXTransition = 0f;

	private float newYTransition = 0f;

	private Bitmap newBitmap;

	private Paint paint;

	private static final long FADE_OUT_TIME = 3200;

	private static final long FADE_IN_TIME = 4300;

	/**
	 * The total is 7500 ms, after which the bitmap is drawn fully opaque with no grey behind it.
	 */
	private static final long TRANSITION_TIME = FADE_OUT_TIME + FADE_IN_TIME;

	private static final float RATE_OUT = 255f / FADE_OUT_TIME;

	private static final float RATE_IN = 255f / FADE_IN_TIME;

	public FadeOutFadeInTransition(Paint paint, Bitmap newBitmap,
			float newXTransition, float newYTransition) {
		super();
		this.paint = paint;
		this.newBitmap = newBitmap;
		this.newXTransition = newXTransition;
		this.newYTransition = newYTransition;
	}

	public void draw(Canvas canvas) {
		if (newBitmap != null && !newBitmap.isRecycled()) {
			float myTime = 0;
			if (!started) {
				myTime = 0;
				startTime = SystemClock.elapsedRealtime();
				started = true;
			} else {
				myTime = SystemClock.elapsedRealtime() - startTime;
			}
			if (myTime >= TRANSITION_TIME) {
				paint.setAlpha(255);
				canvas.drawBitmap(newBitmap, newXTransition, newYTransition,
						paint);
			} else {
				if (myTime < FADE_OUT_TIME) {
					// Grey opacity grows by about 0.08 per ms. At 1600 ms it is (int)(255 / 3200 *
					// 1600) = 127, blended over whatever the canvas already holds.
					int alpha = (int) (RATE_OUT * myTime);
					int color = Color.argb(alpha, 50, 50, 50);
					canvas.drawColor(color);
				} else {
					// Time is rebased to the start of the fade-in. At 5350 ms elapsed, myTime
					// becomes 2150 and the bitmap alpha is (int)(255 / 4300 * 2150) = 127.
					myTime -= FADE_OUT_TIME;
					// The opaque grey covers the earlier frame, so only the fading bitmap shows on
					// it.
					canvas.drawColor(Color.argb(255, 50, 50, 50));
					paint.setAlpha((int) (RATE_IN * myTime));
					canvas.drawBitmap(newBitmap, newXTransition, newYTransition,
							paint);
				}
			}
		}
	}

	public boolean isDone() {
		if (started
				&& (SystemClock.elapsedRealtime() - startTime) > TRANSITION_TIME) {
			return true;
		}
		return false;
	}
}
