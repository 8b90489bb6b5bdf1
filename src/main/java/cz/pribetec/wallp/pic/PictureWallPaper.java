package cz.pribetec.wallp.pic;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import cz.pribetec.wallp.prefs.UserPreferences;

/**
 * The live wallpaper service. Its engine hands every callback on to a {@link PictureDrawUtility},
 * which picks the painter for the sizing setting.
 */
public class PictureWallPaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new PictureEngine();
	}

	class PictureEngine extends Engine {

		private PictureDrawUtility drawUtility;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			drawUtility = new PictureDrawUtility(PictureWallPaper.this, surfaceHolder,
					new UserPreferences(PictureWallPaper.this));
			drawUtility.setIsPreview(isPreview());
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawUtility.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			drawUtility.onSurfaceDestroyed(holder);
		}

		/**
		 * UserPreferences reads its values once, so a fresh one brings settings changed while
		 * the wallpaper was hidden; a painter swapped in for a new sizing is told of the preview.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			drawUtility.onVisibilityChanged(visible, new UserPreferences(PictureWallPaper.this));
			drawUtility.setIsPreview(isPreview());
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			drawUtility.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
					yPixelOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			drawUtility.onTouchEvent(event);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			drawUtility.onDestroy();
		}
	}
}
