package cz.pribetec.wallp.pic.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

/**
 * This wall painter enables user to move with images by touching the screen. It has simple interface, which is rendered
 * over image. User can start moving by double tap. When moving is active scrolling is enabled. Image can be moved within
 * limits only (image must fill whole screen). Another double tap disables moving.
 * 
 */
public class MoveOnTouch extends AbstractWallPainter {
	/**
	 * The radial gradient alternates yellow and red bands at the matching stops.
	 */
	private static final int[] INTERFACE_COLORS = { Color.YELLOW, Color.RED, Color.YELLOW, Color.YELLOW, Color.RED };
	private static final float[] INTERFACE_COLOR_POS = { 0, 0.4f, 0.5f, 0.8f, 1 };
	enum Mode {
		STILL, MOVING
	}

	/**
	 * Positions are never positive. Within the movement range they stay in [-distances, 0], which
	 * keeps the screen covered.
	 */
	private float posX = 0, posY = 0; // Current position of the photo's upper-left corner.
	private float oldPosX = 0, oldPosY = 0; // Position of the photo's upper-left corner before movement.
	private boolean knownBitmap = false; // Have movement parameters been already calculated for the bitmap?

	private int[] distances = new int[2]; // Maximal available distances for movement in directions x and y.
	private int overalScrollDistanceX = 0; // Scrolling distance since last double tap in direction x.
	private int overalScrollDistanceY = 0; // Scrolling distance since last double tap in direction y.
	private Path innerInterfacePath = new Path();
	private Path rightInterfacePath = new Path();
	private Path leftInterfacePath = new Path();
	private Path topInterfacePath = new Path();
	private Path bottomInterfacePath = new Path();
	private Paint interfacePaint = new Paint();

	private Runnable redraw = new Runnable() {
		public void run() {
			draw();
		}
	};
	private Mode state = Mode.STILL;

	public MoveOnTouch(Context context, UserPreferences usrPrefs, SurfaceHolder holder) {
		super(context, usrPrefs, holder);
		interfacePaint.setAlpha(180);
		interfacePaint.setAntiAlias(true);
		interfacePaint.setStrokeWidth(2);
		interfacePaint.setStrokeCap(Paint.Cap.ROUND);
		interfacePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		interfacePaint.setPathEffect(new CornerPathEffect(30));
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		super.onSurfaceChanged(holder, format, width, height);
		// The bitmap was rescaled for the new size, so the movement range is recomputed on the
		// next draw.
		knownBitmap = false;
		state = Mode.STILL;
		initInterface();
	}

	private void initInterface() {
		if (usedHeight < 0 || usedWidth < 0) {
			// Surface size is not known yet.
			return;
		}
		// Middle of the screen and circle radius.
		float cx = usedWidth / 2, cy = usedHeight / 2, r = (usedWidth < usedHeight ? usedWidth : usedHeight) / 7;
		interfacePaint.setShader(new RadialGradient(cx, cy, 2 * r, INTERFACE_COLORS, INTERFACE_COLOR_POS,
				Shader.TileMode.REPEAT));
		innerInterfacePath.reset();
		innerInterfacePath.addCircle(cx, cy, r / 3, Path.Direction.CW);

		rightInterfacePath.reset();
		rightInterfacePath.moveTo(cx + r, cy - r);
		// The right arrow is a triangle from (cx+r, cy-r) through (cx+2r, cy) to (cx+r, cy+r).
		rightInterfacePath.rLineTo(r, r);
		rightInterfacePath.rLineTo(-r, r);
		rightInterfacePath.close();
		Matrix m = new Matrix();
		// Each step turns the previous arrow 90 degrees counter-clockwise around the centre: right
		// to top to left to bottom.
		m.setRotate(-90, cx, cy);

		topInterfacePath.reset();
		topInterfacePath.addPath(rightInterfacePath);
		topInterfacePath.transform(m);

		leftInterfacePath.reset();
		leftInterfacePath.addPath(topInterfacePath);
		leftInterfacePath.transform(m);
		bottomInterfacePath.reset();
		bottomInterfacePath.addPath(leftInterfacePath);
		bottomInterfacePath.transform(m);
	}

	@Override
	protected void drawPicture(Canvas c) {
		if (bitmap != null) {
			if (!knownBitmap) {
				calcMovemetParams();
				knownBitmap = true;
			}
			c.drawBitmap(bitmap, posX, posY, paint);
			if (state == Mode.MOVING) {
				drawInterface(c);
			}
		}
	}

	private void drawInterface(Canvas c) {
		c.drawPath(innerInterfacePath, interfacePaint);
		// An arrow appears only while the picture can still move in that direction.
		if (posX < 0) {
			// RIGHT arrow
			c.drawPath(rightInterfacePath, interfacePaint);
		}
		if (posY > -distances[1]) {
			// TOP arrow
			c.drawPath(topInterfacePath, interfacePaint);
		}
		if (posX > -distances[0]) {
			// LEFT arrow
			c.drawPath(leftInterfacePath, interfacePaint);
		}
		if (posY < 0) {
			// BOTTOM arrow
			c.drawPath(bottomInterfacePath, interfacePaint);
		}
	}

	private void calcMovemetParams() {
		// For example, a bitmap 1600 wide on a 1080 screen allows 520 px of movement and starts at
		// posX -260.
		distances[0] = bitmap.getWidth() - usedWidth;
		distances[1] = bitmap.getHeight() - usedHeight;

		// Start in the middle of the picture.
		posX = -0.5f * distances[0];
		posY = -0.5f * distances[1];
	}

	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset) {
	}

	@Override
	protected void startTransition() {
		// A picture change leaves moving mode and cancels any pending redraw.
		handler.removeCallbacks(redraw);
		state = Mode.STILL;
	}

	@Override
	protected void endTransition() {
		// The new picture was faded in at (0, 0). After the fade it is centred again on the next
		// draw.
		knownBitmap = false;
		posX = 0;
		posY = 0;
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
	protected float getNewBitmapPosX(Bitmap b) {
		return 0;
	}

	@Override
	protected float getNewBitmapPosY(Bitmap b) {
		return 0;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (state == Mode.MOVING) {
			// GestureDetector reports the previous minus the current position, so subtracting
			// makes the picture follow the finger. The total is truncated to int.
			overalScrollDistanceX -= distanceX;
			overalScrollDistanceY -= distanceY;
			posX = oldPosX + overalScrollDistanceX;
			posY = oldPosY + overalScrollDistanceY;
			if (posX > 0) {
				posX = 0;
				// The total is rewritten at each edge, so scrolling back moves the picture at once
				// instead of first unwinding the overshoot.
				overalScrollDistanceX = (int) (0 - oldPosX);
			}
			if (posY > 0) {
				posY = 0;
				overalScrollDistanceY = (int) (0 - oldPosY);
			}
			if (posX < -distances[0]) {
				posX = -distances[0];
				overalScrollDistanceX = (int) (-distances[0] - oldPosX);
			}
			if (posY < -distances[1]) {
				posY = -distances[1];
				overalScrollDistanceY = (int) (-distances[1] - oldPosY);
			}
			// The redraw is posted rather than drawn inline, so it runs on the handler's thread.
			handler.post(redraw);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (state == Mode.MOVING) {
			state = Mode.STILL;
		} else {
			state = Mode.MOVING;
			oldPosX = posX;
			oldPosY = posY;
			overalScrollDistanceX = 0;
			overalScrollDistanceY = 0;
		}
		handler.removeCallbacks(redraw);
		handler.post(redraw);
		return true;
	}

}
