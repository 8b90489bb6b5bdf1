/*
 * Shows a timed series of pictures as a live wallpaper on a SurfaceHolder, fading from one picture
 * to the next and optionally adding a free-version sticker and a title toast. A single Runnable on
 * a Handler drives each change: it loads and scales a new picture, wraps it in an AlphaTransition,
 * repaints every TRANSITION_REPAINT_INTERVAL until the fade is done, then waits the user's delay
 * interval. Subclasses draw the picture and supply the position and transition hooks.
 * onSurfaceChanged must run before pictures are loaded, because loading and scaling use usedWidth
 * and usedHeight. Gesture callbacks arrive through onTouchEvent, and a double tap can open the
 * preferences screen.
 */
package cz.pribetec.wallp.pic.draw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.draw.transition.AlphaTransition;
import cz.pribetec.wallp.pic.res.PictureResources;
import cz.pribetec.wallp.pic.utils.BitmapUtils;
import cz.pribetec.wallp.prefs.PrefPicSizing;
import cz.pribetec.wallp.prefs.PrefPictureOrder;
import cz.pribetec.wallp.prefs.Preferences;
import cz.pribetec.wallp.prefs.UserPreferences;

import java.io.IOException;

abstract class AbstractWallPainter implements WallPainter, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {
	private static final String LOG_TAG = "AbstractWallPainter";

	/**
	 * Chance that the sticker is shown after a finished change: Math.random() below 0.9, so about
	 * nine changes in ten.
	 */
	protected static final float FREE_VERSION_LABEL_FRQ = 0.9f;
	/**
	 * Sticker side as a fraction of the larger screen side, e.g. 1920 * 0.15 = 288 px, capped at
	 * 300 in onSurfaceChanged.
	 */
	protected static final float FREE_VERSION_STICKER_SIZE = 0.15f;
	/**
	 * Largest gap between screen and bitmap aspect ratios that still allows a plain stretch, e.g.
	 * 1080/1920 = 0.5625 against 600/1000 = 0.6 gives 0.0375, which is below 0.1.
	 */
	private static final float MAX_ALLOWED_DISTORTION = 0.1f;

	private Context context;
	private GestureDetector mGestureDetector;

	/**
	 * elapsedRealtime of the last change; onVisibilityChanged compares it with the delay interval
	 * to decide whether a change is overdue.
	 */
	protected long lastPictureChangetime;

	protected static final long TRANSITION_REPAINT_INTERVAL = 50;
	protected static final long ANIMATION_REPAINT_INTERVAL = 37;

	protected Handler handler = new Handler();
	protected Paint paint = new Paint();
	protected TextPaint fpsTextPaint = null;
	protected Bitmap bitmap = null;
	protected boolean isPreview = false;
	protected boolean freeVersion = false;
	private boolean showLabel = false;
	private float freeX, freeY;
	private float stickerSize;
	private Bitmap freeVersionSticker = null;
	private Toast toast = null;
	private boolean titleShown = false;
	/**
	 * Stay -1 until onSurfaceChanged gives the real surface size.
	 */
	protected int usedWidth = -1, usedHeight = -1;

	private PictureResources picRes;

	protected SurfaceHolder holder;

	/* Active preferences. This object must be set in Constructor and it cannot be null. */
	protected UserPreferences usrPrefs;
	private AlphaTransition transition = null;
	/**
	 * Works in three states: no transition starts a change, a finished transition ends it, and
	 * anything else repaints one fade frame. Each branch removes pending copies before posting, so
	 * at most one callback stays queued.
	 */
	private Runnable transitToNewRandomPic = new Runnable() {
		public void run() {
			if (transition == null) {
				draw();// Draw old picture on canvas to apply on screen in next call
				if (bitmap != null) {
					bitmap.recycle();
				}
				bitmap = null;
				getNewPicture();
				lastPictureChangetime = SystemClock.elapsedRealtime();
				titleShown = false;
				// Built after getNewPicture so the position hooks see the new bitmap;
				// startTransition then runs so the subclass can reset its own state before the
				// first fade frame.
				transition = new AlphaTransition(paint, bitmap, getNewBitmapPosX(bitmap), getNewBitmapPosY(bitmap));
				startTransition();
				draw();
				handler.removeCallbacks(transitToNewRandomPic);
				handler.postDelayed(this, TRANSITION_REPAINT_INTERVAL);
			} else if (transition.isDone()) {
				transition = null;
				paint.setAlpha(255);
				endTransition();
				if (freeVersion) { // Show free version label.
					// A new random choice and position are made on each finished change, so the
					// sticker moves between pictures.
					showLabel = Math.random() < FREE_VERSION_LABEL_FRQ;
					if (showLabel) { // Find new random position on screen.
						initFreeLabel();
					}
				}
				draw();
				if (usrPrefs.isShowTitle()) {
					showTitle();
				}
				handler.removeCallbacks(transitToNewRandomPic);
				// The next change waits the full user interval, not the 50 ms fade rate.
				handler.postDelayed(this, usrPrefs.getDelayInterval());
			} else {
				draw();
				handler.removeCallbacks(transitToNewRandomPic);
				handler.postDelayed(this, TRANSITION_REPAINT_INTERVAL);
			}
		}

	};

	/**
	 * Throws on null preferences; if picture resources cannot be opened, picRes is left null and
	 * only a warning is logged.
	 */
	protected AbstractWallPainter(final Context context, UserPreferences usrPrefs, SurfaceHolder holder) {
		if (usrPrefs == null) {
			throw new NullPointerException();
		}
		this.context = context;
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);

		freeVersion = context.getResources().getBoolean(R.bool.free_version);

		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setOnDoubleTapListener(this);

		this.holder = holder;
		this.usrPrefs = usrPrefs;
		try {
			picRes = new PictureResources(context);
		} catch (IOException e) {
			picRes = null;
			Log.w(LOG_TAG, "Picture resources == null");
		}
		lastPictureChangetime = SystemClock.elapsedRealtime();
	}

	public void onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {
		if (usrPrefs.showSettingOnDblTap()) {
			Intent intent = new Intent(context, Preferences.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public void setUsrPrefs(UserPreferences usrPrefs) {
		if (usrPrefs != null) {
			this.usrPrefs = usrPrefs;
		}
	}

	/**
	 * Locks the canvas, lets the transition draw while a fade runs, and otherwise draws the
	 * picture plus the sticker. Exceptions are logged and the canvas is posted in finally only
	 * when locking succeeded.
	 */
	public void draw() {
		Canvas c = null;
		try {
			c = holder.lockCanvas();
			if (c != null) {
				if (transition != null) {
					transition.draw(c);
				} else {
					drawPicture(c);
					if (freeVersion && showLabel) {
						drawFreeVersionLabel(c);
					}
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed to lock canvas. Exception:" + e.getMessage());
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	/** Draw current picture on supplied canvas. */
	protected abstract void drawPicture(Canvas canvas);

	private void initFreeLabel() {
		// Keeps the sticker one stickerSize away from the left and top edges, e.g. width 1080 and
		// size 288 give x in [288, 792).
		freeX = (float) (Math.random() * (usedWidth - 2 * stickerSize)) + stickerSize;
		freeY = (float) (Math.random() * (usedHeight - 2 * stickerSize)) + stickerSize;
	}

	private void drawFreeVersionLabel(Canvas c) {
		if (freeVersionSticker != null) {
			c.drawBitmap(freeVersionSticker, freeX, freeY, paint);
		}
	}

	/** Must be called before transition starts. */
	protected abstract float getNewBitmapPosX(Bitmap bitmap);

	/** Must be called before transition starts. */
	protected abstract float getNewBitmapPosY(Bitmap bitmap);

	/** Current X position of the displayed bitmap. */
	protected abstract float getCurrentPosX();

	/** Current Y position of the displayed bitmap. */
	protected abstract float getCurrentPosY();

	/** Called before transition starts. */
	protected abstract void startTransition();

	/** Called on this wall painter after transition ends. */
	protected abstract void endTransition();

	protected void getNewPicture() {
		if (usrPrefs.getPrefPicOrder() == PrefPictureOrder.RANDOM) {
			bitmap = picRes.getRandomPicture(usedWidth, usedHeight);
		} else {
			bitmap = picRes.getNextPicture(usedWidth, usedHeight);
		}
		scalePicture();
	}

	protected void getLastPicture() {
		bitmap = picRes.getLastPicture(usedWidth, usedHeight);
		scalePicture();
	}

	private void scalePicture() {
		if (bitmap != null) {
			int bW = bitmap.getWidth();
			int bH = bitmap.getHeight();
			float pictureRatio = (float) usedWidth / usedHeight;
			// Near-equal aspect ratios are stretched to the exact surface size without visible
			// distortion.
			if (Math.abs(pictureRatio - (float) bW / bH) < MAX_ALLOWED_DISTORTION) { // Picture aspect ratio is same as device screen
																	// aspect -> scale without distortion.
				bitmap = Bitmap.createScaledBitmap(bitmap, usedWidth, usedHeight, true);
			} else {
				// Modes that shift the picture keep its ratio and fit one side; crop fills and
				// trims; any other mode stretches.
				switch (usrPrefs.getPrefPicSizing()) {
				case crop:
					bitmap = BitmapUtils.scaleAndCrop(bitmap, usedWidth, usedHeight);
					break;
				case moveOnTouch:
				case offsetBased:
				case moving:
					bitmap = BitmapUtils.scaleToFitWidhOrHeight(bitmap, usedWidth, usedHeight);
					break;
				default:
					bitmap = Bitmap.createScaledBitmap(bitmap, usedWidth, usedHeight, true);
					break;
				}
			}
			// Builds the bitmap's drawing data now, not on the first frame.
			bitmap.prepareToDraw();
		}
	}

	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder != null) {
			this.holder = holder;
		}

		usedHeight = height;
		usedWidth = width;

		if (freeVersion) {
			// Uses the larger side so the sticker size does not change with orientation.
			stickerSize = (usedHeight > usedWidth ? usedHeight : usedWidth) * FREE_VERSION_STICKER_SIZE;
			if (stickerSize > 300) {
				stickerSize = 300;
			}
			freeVersionSticker = picRes.getFreeVersionSticker((int) stickerSize);
			initFreeLabel();
		}
		// Reloads the current picture so it is scaled to the new surface size.
		getLastPicture();
	}

	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			picRes.refreshPerPictureSettings();
			// If the delay has passed while hidden, a new change starts at once; otherwise the
			// current picture is redrawn and a change is scheduled.
			if (usrPrefs != null && SystemClock.elapsedRealtime() - lastPictureChangetime >= usrPrefs.getDelayInterval()) {
				transitToNewRandomPic.run();
			} else {
				draw();
				if (usrPrefs != null && usrPrefs.isShowTitle() && !titleShown) {
					showTitle();
				}
				// Waits a full interval from now, not only the time left since the last change.
				handler.postDelayed(transitToNewRandomPic, usrPrefs.getDelayInterval());
			}
		} else {
			// An unfinished fade is ended while hidden, as a finished one is: full opacity is restored
			// and the painter places the new picture. When visible again, the wallpaper either
			// starts a new change or draws the plain picture.
			if (transition != null) {
				transition = null;
				paint.setAlpha(255);
				endTransition();
			}
			// Stops the cycle while hidden; it is restarted by the visible branch.
			handler.removeCallbacks(transitToNewRandomPic);
		}
	}

	/** {@inheritDoc} */
	public int getUsedWidth() {
		return usedWidth;
	}

	/** {@inheritDoc} */
	public int getUsedHeight() {
		return usedHeight;
	}

	/**
	 * Stops pending changes, frees the bitmap and drops the holder, so draw must not be called
	 * afterwards.
	 */
	public void onDestroy() {
		handler.removeCallbacks(transitToNewRandomPic);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		holder = null;
	}

	protected boolean isInTransition() {
		return transition != null;
	}

	private void showTitle() {
		String title = picRes.getLastPictuteTitle();
		if (title == null) {
			return;
		}
		TextView text;
		// The toast is built once and reused, and later calls only swap the text.
		if (toast == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.title_toast_layout, null);

			text = (TextView) layout.findViewById(R.id.titleToastText);

			toast = new Toast(context);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
		} else {
			text = (TextView) toast.getView().findViewById(R.id.titleToastText);
		}
		text.setText(title);
		toast.show();
		// Keeps onVisibilityChanged from showing the same title again; the change Runnable clears
		// it for each new picture.
		titleShown = true;
	}

	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}
}
