package cz.pribetec.wallp.pic.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

/**
 * Renders moving bitmap diagonaly up to opposite side then back
 * after one of dimensions reach edge, movement is changed to fill whole screen
 */
public class MovingBitmap extends AbstractWallPainter
{
	private Paint paint = new Paint();
	
	private static final long START_DELAY = 2000L;
	private static final long MID_DELAY = 2000L;

	/**
	 * Shortest full sweep in milliseconds. It is lengthened only when the faster axis would go
	 * over MAX_VELOCITY.
	 */
	private static final long MIN_MOVE_TIME = 15000L;
	
	/**
	 * Pixels per millisecond, so at most 10 pixels per second on the faster axis.
	 */
	private static final float MAX_VELOCITY = 0.01f;
	
	//distances - how far the bitmap can move in x/y (bitmap size minus used size)
	//velocity- x/y (pixels in milisecond)
	private boolean knownBitmap = false;
	private int[] distances = new int[2];
	private float[] moveVelocity = new float[2];
	private float moveTime;

	//normal->movementUp->midDelay->movementDown
	private MovementPhase phase = MovementPhase.DELAY;
	private long startTime;
	
	enum MovementPhase
	{ DELAY,MOVEMENT_UP,MID_DELAY,MOVEMENT_DOWN }
	
	/**
	 * Pixel x position of bitmap
	 */
	private float posX = 0;
	
	/**
	 * Pixel y position of bitmap
	 */
	private float posY = 0;
	
	private Runnable repaint = new Runnable()
	{
		public void run() 
		{
			draw();
			// Drops any other pending repaint so only one loop runs, even if start() has posted
			// one meanwhile.
			handler.removeCallbacks(this);
			// About 27 frames per second, the interval that start() uses for its first post.
			long delay = ANIMATION_REPAINT_INTERVAL;
			// This runs after the draw. drawPicture switches MOVEMENT_UP to MID_DELAY and
			// MOVEMENT_DOWN to DELAY, and here the loop holds the pause and then picks the next
			// movement.
			switch (phase) {
			case DELAY: //we have to wait 
				delay = START_DELAY;
				phase = MovementPhase.MOVEMENT_UP;
				break;
			case MID_DELAY:
				delay = MID_DELAY;
				phase = MovementPhase.MOVEMENT_DOWN;
				break;
			case MOVEMENT_DOWN:
			case MOVEMENT_UP:
				break;
			}
			handler.postDelayed(this, delay);
		}
	};
	
	
	public MovingBitmap(Context context, UserPreferences usrPrefs,
			SurfaceHolder holder) 
    {
		super(context, usrPrefs, holder);
	}

	public void start()
	{
		// All movement is timed from this moment. Every restart begins again at the unmoved
		// position.
		this.startTime = SystemClock.elapsedRealtime();
		phase = MovementPhase.DELAY;
        posX = 0;
        posY = 0;
        draw();
        handler.postDelayed(repaint, ANIMATION_REPAINT_INTERVAL);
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
			float newX = 0;
			float newY = 0;
			posX = newX;
			posY = newY;
			long curTime = SystemClock.elapsedRealtime();
			float timeDelta = 0;
			switch (phase) {
			case DELAY:
				//no moves yet
				break;
			case MOVEMENT_UP:
				 // Velocities are negative, so the position runs from 0 to about -distance and the
				 // bitmap shifts up and left.
				 timeDelta = curTime - (startTime + START_DELAY);
				newX = moveVelocity[0] * timeDelta; //start on negative
				newY = moveVelocity[1] * timeDelta;
				posX = newX;
				posY = newY;
				if(timeDelta >= moveTime)
					phase = MovementPhase.MID_DELAY;
				break;
			case MID_DELAY:
				newX = -distances[0];
				newY = -distances[1];
				posX = newX;
				posY = newY;
				break;
			case MOVEMENT_DOWN:
				// Counted from the end of the upward move plus the pause. The position then runs
				// back from -distance to 0.
				timeDelta = curTime - (startTime + START_DELAY +
						MID_DELAY + moveTime);
				newX = moveVelocity[0] * (moveTime - timeDelta); //start on negative
				newY = moveVelocity[1] * (moveTime - timeDelta);
				posX = newX;
				posY = newY;
				if(timeDelta >= moveTime) {
					phase = MovementPhase.DELAY;
					// Restarts the cycle clock so the next upward move is timed from now.
					startTime = SystemClock.elapsedRealtime();
				}
				break;
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				canvas.drawBitmap(bitmap, newX, newY, paint);
			}
		}
	}

	private void calcMovemetParams() {
		distances[0] = bitmap.getWidth() - usedWidth;
		distances[1] = bitmap.getHeight() - usedHeight;
		// Example: width 1000 with usedWidth 480 gives distance 520 and -520/15000 ≈ -0.035 px/ms,
		// which is over the cap. x is then set to -0.01, moveTime becomes 52000 ms, and a y
		// distance of 200 gets -200/52000 ≈ -0.0038 px/ms.
		moveVelocity[0] = - ((float)distances[0]) / MIN_MOVE_TIME;
		moveVelocity[1] = - ((float)distances[1]) / MIN_MOVE_TIME;
		//limit max velocity and make other appropirately slower
		//to move over distance
		final int fasterAxis = Math.abs(moveVelocity[0]) > Math.abs(moveVelocity[1]) ? 0 : 1;
		float velocity = (Math.abs(moveVelocity[0]) > Math.abs(moveVelocity[1])) ? 
								Math.abs(moveVelocity[0]) : Math.abs(moveVelocity[1]);
		
		if(velocity > MAX_VELOCITY) {
			if(fasterAxis == 0) { //x moves faster than y
				//setup speed as max velocity
				moveVelocity[0] = 0 - MAX_VELOCITY;
				moveTime = distances[0] / MAX_VELOCITY;
				//y is ok as are all other params to get diagonal movement
				moveVelocity[1] = 0 - distances[1] / moveTime; //change velocity y, not time
			} else {
				moveVelocity[1] = 0 - MAX_VELOCITY;
				moveTime = distances[1] / MAX_VELOCITY;
				moveVelocity[0] = 0 - distances[0] / moveTime;
			}
		} else {
			//everything ok move over same time
			moveTime = MIN_MOVE_TIME;
		}
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) 
	{
		super.onVisibilityChanged(visible);
		if (visible) {
			// During a transition the loop is restarted by endTransition() instead.
			if(!isInTransition())
				start();
		} else {
			handler.removeCallbacks(repaint);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(repaint);
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
		// The used size may have changed, so distances and velocities are recomputed on the next
		// draw.
		knownBitmap = false;
		start();
	}
	
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
			float yStep, int xPixels, int yPixels) {
		//no reaction needed here when using moving bitmap
	}
	
	@Override
	protected void startTransition() {
		handler.removeCallbacks(repaint);	
	}
	
	@Override
	protected void endTransition() {
		knownBitmap = false;
		start();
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
	protected float getNewBitmapPosX(Bitmap bitmap) {
		//use always 0 so it will have same look
		return 0;
	}
	
	@Override
	protected float getNewBitmapPosY(Bitmap bitmap) {
		//use always 0 so it will have same look
		return 0;
	}
}
