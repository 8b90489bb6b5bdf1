/*
 * Contract for wallpaper painters: surface, visibility, scroll-offset, touch and destroy events
 * are forwarded to them, preferences and preview mode are set on them, and they report the width
 * and height they paint.
 */
package cz.pribetec.wallp.pic.draw;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

public interface WallPainter
{
	public void setUsrPrefs(UserPreferences usrPrefs);
	public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h);
	public void onDestroy();
	public void onVisibilityChanged(boolean visible);
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset);
	public void onTouchEvent(MotionEvent event);
	public void setPreview(boolean isPreview);
	public int getUsedWidth();
	public int getUsedHeight();
}
