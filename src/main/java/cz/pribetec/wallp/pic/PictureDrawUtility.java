package cz.pribetec.wallp.pic;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.pic.draw.MoveOnTouch;
import cz.pribetec.wallp.pic.draw.MovingBitmap;
import cz.pribetec.wallp.pic.draw.OffsedMovePainter;
import cz.pribetec.wallp.pic.draw.RandomPicturePainter;
import cz.pribetec.wallp.pic.draw.WallPainter;
import cz.pribetec.wallp.prefs.UserPreferences;

/**
 * Class for encapsulating drawing algorithms
 * 
 */
public class PictureDrawUtility {

	private SurfaceHolder holder;
	private int lastFormat;
	private Context context;

	private WallPainter currentWallPainter;

	public PictureDrawUtility(Context context, SurfaceHolder surfaceHolder,
			UserPreferences usrPrefs) {
		if (context == null || surfaceHolder == null || usrPrefs == null) {
			throw new NullPointerException();
		}

		this.holder = surfaceHolder;
		this.context = context;
		// This always leaves a painter set, since the default branch builds one for any sizing;
		// the other methods call it without a null check.
		setUsrPrefs(usrPrefs);
	}

	public void onDestroy() {
		currentWallPainter.onDestroy();
		holder = null;
	}

	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Kept so a painter swapped in later by a preference change is given the same format.
		lastFormat = format;
		this.holder = holder;

		currentWallPainter.onSurfaceChanged(holder, format, width, height);
	}

	public void onSurfaceDestroyed(SurfaceHolder holder) {
		// The painter is destroyed but stays current, so later calls still reach it.
		currentWallPainter.onDestroy();
	}

	public void onVisibilityChanged(boolean visible, UserPreferences usrPrefs) {
		// Prefs are applied first, so the visibility change reaches the painter that matches the
		// current sizing.
		setUsrPrefs(usrPrefs);
		currentWallPainter.onVisibilityChanged(visible);
	}

	/**
	 * Keeps the painter when its type already matches the sizing; otherwise the old one is
	 * destroyed before the new one is built on the current holder.
	 */
	private void instatiateCurrentWallPainter(UserPreferences usrPrefs) {

		int lastW = -1; // if we are replacing algorithm based on some
						// preferences, last values are stored and will be
						// applied to new painter, so it does not need to wait
						// for surfaceChange method

		int lastH = -1;

		if (currentWallPainter != null) {
			lastW = currentWallPainter.getUsedWidth();
			lastH = currentWallPainter.getUsedHeight();
		}
		switch (usrPrefs.getPrefPicSizing()) {

		case moveOnTouch:

			if (currentWallPainter != null
					&& currentWallPainter instanceof MoveOnTouch)
				break; // my class is already istantiated, just break and use it
			if (currentWallPainter != null)
				currentWallPainter.onDestroy();
			currentWallPainter = new MoveOnTouch(context, usrPrefs, holder);
			// The size is replayed only when an earlier painter reported a positive width, so the
			// first painter waits for onSurfaceChanged.
			if (lastW > 0)
				currentWallPainter.onSurfaceChanged(holder, lastFormat, lastW,
						lastH); // if last state is saved, notify this painter
								// of it
			break;

		case moving:
			if (currentWallPainter != null
					&& currentWallPainter instanceof MovingBitmap)
				break;
			if (currentWallPainter != null)
				currentWallPainter.onDestroy();
			currentWallPainter = new MovingBitmap(context, usrPrefs, holder);
			if (lastW > 0)
				currentWallPainter.onSurfaceChanged(holder, lastFormat, lastW,
						lastH);
			break;

		case offsetBased:
			if (currentWallPainter != null
					&& currentWallPainter instanceof OffsedMovePainter)
				break;
			if (currentWallPainter != null)
				currentWallPainter.onDestroy();
			currentWallPainter = new OffsedMovePainter(context, usrPrefs,
					holder);
			if (lastW > 0)
				currentWallPainter.onSurfaceChanged(holder, lastFormat, lastW,
						lastH);
			break;
		default: // distort, crop and any other sizing
			if (currentWallPainter != null
					&& currentWallPainter instanceof RandomPicturePainter)
				break;
			if (currentWallPainter != null)
				currentWallPainter.onDestroy();
			currentWallPainter = new RandomPicturePainter(usrPrefs, holder,
					context);
			if (lastW > 0)
				currentWallPainter.onSurfaceChanged(holder, lastFormat, lastW,
						lastH);
			break;
		}
	}

	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset){
		currentWallPainter.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
	}
	
	/**
	 * Sets user preferences, switching the painter if the sizing requires it
	 */
	public void setUsrPrefs(final UserPreferences usrPrefs) {
		// Null prefs leave the painter and its prefs unchanged.
		if (usrPrefs != null) {
			instatiateCurrentWallPainter(usrPrefs);
			if (currentWallPainter != null)
				currentWallPainter.setUsrPrefs(usrPrefs);
		}
	}

	public void setIsPreview(boolean isPreview) {
		if(currentWallPainter != null)
			currentWallPainter.setPreview(isPreview);
	}
	
	/**
	 * Passes an incoming touch event to the current painter
	 */
	public void onTouchEvent(MotionEvent event) {
		currentWallPainter.onTouchEvent(event);

	}

}
