/*
 * Fades a bitmap in over 200 ms by raising the alpha of a caller-supplied Paint on each draw call.
 * The clock starts on the first draw with a usable bitmap, not at construction. isDone turns true
 * only once more than 200 ms have passed since then.
 */
package cz.pribetec.wallp.pic.draw.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

public class AlphaTransition {

	long startTime;

	boolean started = false;

	private float newXTransition = 0f;

	private float newYTransition = 0f;

	private Bitmap newBitmap;

	private Paint paint;

	private static final long TRANSITION_TIME = 200;

	/**
	 * This is the alpha gained per millisecond, 1.275, so 100 ms in gives (int) 127.5 = 127.
	 */
	private static final float RATE = 255f / TRANSITION_TIME;

	public AlphaTransition(Paint paint, Bitmap newBitmap, float newXTransition,
			float newYTransition) {
		super();
		this.paint = paint;
		this.newBitmap = newBitmap;
		this.newXTransition = newXTransition;
		this.newYTransition = newYTransition;
	}

	public void draw(Canvas canvas) {
		// While the bitmap is null or recycled nothing is drawn and the clock does not start, so
		// isDone stays false.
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
				// From 200 ms on, alpha is pinned at 255. The caller's Paint keeps whatever alpha
				// was last set after the call returns.
				paint.setAlpha(255);
				canvas.drawBitmap(newBitmap, newXTransition, newYTransition,
						paint);
			} else {
				paint.setAlpha((int) (RATE * myTime));
				canvas.drawBitmap(newBitmap, newXTransition, newYTransition,
						paint);
			}
		}
	}

	public boolean isDone() {
		if (started && (SystemClock.elapsedRealtime() - startTime) > TRANSITION_TIME) {
			return true;
		}
		return false;
	}
}
