/*
 * Drives the wallpaper engine as the system would, then checks the result by reading pixels of the
 * bitmap it painted into. Each test first writes shared preferences or the picture selection file,
 * because the engine reads them when it is created or made visible again. Next, start builds an
 * engine and replays onCreate, onSurfaceChanged and onVisibilityChanged. Time then moves only when
 * idle advances the paused main looper, so picture delays and fades run at once and land at exact
 * moments. The helpers read pixels and send touches through the same bitmap and engine.
 */
package cz.pribetec.wallp.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.draw.transition.AlphaTransition;
import cz.pribetec.wallp.pic.res.PictureResources;
import cz.pribetec.wallp.pic.utils.BitmapUtils;
import cz.pribetec.wallp.pic.utils.SetWallPaperActivity;
import cz.pribetec.wallp.prefs.Preferences;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives PictureWallPaper's engine as the system does, with a surface whose canvas is a bitmap.
 * Pictures are told apart by their background colour at the surface's top-left corner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureWallPaperTest {
	/**
	 * Surface size passed to onSurfaceChanged; the screen bitmap has the same size, so every
	 * engine coordinate maps to one pixel.
	 */
	private static final int W = 300, H = 500;
	/**
	 * Background colours of the blue, green and red asset pictures, which shown() matches at the
	 * top-left pixel.
	 */
	private static final int BLUE = Color.rgb(0, 0, 160), GREEN = Color.rgb(0, 120, 0),
			RED = Color.rgb(160, 0, 0), WHITE = Color.WHITE;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every lockCanvas wraps this one bitmap, so each frame the engine posts overwrites what
	 * earlier frames left.
	 */
	private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	/**
	 * Counts unlockCanvasAndPost calls, so a test can prove that no frame was posted while the
	 * engine was hidden.
	 */
	private int posts;
	/**
	 * A dynamic proxy stands in for the surface: lockCanvas returns a canvas over screen,
	 * unlockCanvasAndPost counts a post, and every other call does nothing and returns null.
	 */
	private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
				if (method.getName().equals("lockCanvas")) {
					return new Canvas(screen);
				}
				if (method.getName().equals("unlockCanvasAndPost")) {
					posts++;
				}
				return null;
			});

	/**
	 * Writes one key into the default shared preferences, where UserPreferences reads it; a
	 * Boolean is stored as a boolean and any other value is cast to String.
	 */
	private void set(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		// commit writes synchronously, so an engine created on the next line already reads the new
		// value.
		e.commit();
	}

	/** Ticks only the named picture in the picture selection, as PictureSelectActivity saves it. */
	private void only(String name) throws Exception {
		// Index i of the asset listing must match index i of getPicSpecificPrefs, since the name
		// decides which entry gets ticked.
		PictureResources res = new PictureResources(app);
		List<String> names = Arrays.asList(app.getAssets().list("pic"));
		for (int i = 0; i < names.size(); i++) {
			// Matches the full file name, so "green" ticks only green.png and unticks every other
			// picture.
			res.getPicSpecificPrefs()[i].setShow(names.get(i).equals(name + ".png"));
		}
		res.savePictureSpecificSettings();
	}

	/**
	 * Each call creates a fresh engine, so settings written since the last call take effect.
	 */
	private WallpaperService.Engine start(boolean preview) throws Exception {
		WallpaperService.Engine engine = Robolectric.setupService(PictureWallPaper.class).onCreateEngine();
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance builds the engine wrapper without running its constructor, so that
		// isPreview() has an object to read mIsPreview from.
		Object wrapper = ((sun.misc.Unsafe) f.get(null)).allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		// This has to happen before onCreate, which passes isPreview() to the draw utility.
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		engine.onVisibilityChanged(true);
		// Runs the draw posted when the engine became visible, so the first picture is on screen
		// when start returns.
		idle(0);
		return engine;
	}

	/**
	 * Moves the main looper's clock forward by ms and runs everything due by then; idle(0) runs
	 * only what is already due.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int at(int x, int y) {
		// Drops the alpha byte, so pixels compare with rgb() values whatever their opacity.
		return screen.getPixel(x, y) & 0xFFFFFF;
	}

	private static int rgb(int color) {
		return color & 0xFFFFFF;
	}

	/** Name of the picture shown, from its background colour. */
	private String shown() {
		// During a fade the pixel blends two backgrounds and matches none of them, so this returns
		// null.
		int c = at(1, 1);
		return c == rgb(BLUE) ? "blue" : c == rgb(GREEN) ? "green" : c == rgb(RED) ? "red" : null;
	}

	private void touch(WallpaperService.Engine engine, long down, long time, int action, float x) {
		// A single-pointer event at the vertical middle of the surface; only x changes between
		// calls.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, H / 2, 0);
		engine.onTouchEvent(event);
		// Recycled once the engine returns, so the engine must not keep the event.
		event.recycle();
	}

	/**
	 * Two tap pairs 100 ms apart at the centre, with times taken from the uptime clock that the
	 * looper shadow advances.
	 */
	private void doubleTap(WallpaperService.Engine engine) {
		long t = SystemClock.uptimeMillis();
		touch(engine, t, t, MotionEvent.ACTION_DOWN, W / 2);
		touch(engine, t, t + 50, MotionEvent.ACTION_UP, W / 2);
		touch(engine, t + 100, t + 100, MotionEvent.ACTION_DOWN, W / 2);
		touch(engine, t + 100, t + 150, MotionEvent.ACTION_UP, W / 2);
		idle(0);
	}

	@Test
	public void launcherOpensLiveWallpaperPickerWithThisWallpaper() {
		// The launcher activity only forwards: it asks the system picker for this service and
		// finishes at once.
		SetWallPaperActivity activity = Robolectric.buildActivity(SetWallPaperActivity.class).setup().get();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(app, PictureWallPaper.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void defaultSettingsShowPictureFadeInNextAfterDelayAndStopWhenHidden() throws Exception {
		// The default delay is 30 000 ms, so 29 000 ms in the first picture is still showing, and
		// at 29 000 + 1 100 = 30 100 ms a fade is running.
		WallpaperService.Engine engine = start(false);
		String first = shown();
		assertTrue(first != null);
		idle(29_000);
		assertEquals(first, shown());
		idle(1_100); // half way through the fade
		assertNull(shown());
		// At 30 300 ms the fade has ended and a different, fully drawn picture is showing.
		idle(200);
		assertNotEquals(first, shown());
		assertTrue(shown() != null);

		engine.onVisibilityChanged(false);
		int postsWhenHidden = posts;
		// Two minutes would span several 30 s delays, so an unchanged count shows that hiding
		// stopped the timer.
		idle(120_000);
		assertEquals(postsWhenHidden, posts);
	}

	@Test
	public void distortStretchesAndCropFillsCut() throws Exception {
		only("green"); // 900x400, white rectangle in its middle half
		set("prefs_key_pic_sizing", "distort");
		// Distort stretches the whole picture onto 300x500: its white middle half lies at x 75 to
		// 225 and y 125 to 375, so x 290 and y 100 fall on green.
		start(false);
		assertEquals(rgb(WHITE), at(W / 2, H / 2));
		assertEquals(rgb(GREEN), at(W - 10, H / 2));
		assertEquals(rgb(GREEN), at(W / 2, H / 5));

		set("prefs_key_pic_sizing", "crop");
		// A new engine is needed because the sizing setting is read when the engine is created.
		start(false);
		assertEquals(rgb(GREEN), at(W / 2, H / 2));
		assertEquals(rgb(WHITE), at(W - 10, H / 2));
	}

	@Test
	public void movingPansThePictureUnderTheSpeedCap() throws Exception {
		only("green"); // scaled to 1125x500: 825 px to pan, white from x 281
		set("prefs_key_delay", "3600000");
		// A one-hour delay keeps a fade from starting while the picture pans.
		start(false);
		// Screen x 184 shows picture x 184 before panning starts, which is green because white
		// begins at 281.
		assertEquals(rgb(GREEN), at(184, H / 2));
		idle(2_000 + 10_000); // at 0.01 px/ms the picture has moved 100 px
		// After about 100 px of travel, screen x 184 shows picture x about 284, which is white,
		// while x 178 shows about 278, still green.
		assertEquals(rgb(GREEN), at(178, H / 2));
		assertEquals(rgb(WHITE), at(184, H / 2));
	}

	@Test
	public void offsetBasedFollowsOffsetsAndCentresInPreview() throws Exception {
		only("green");
		set("prefs_key_pic_sizing", "offsetBased");
		// Offset-based sizing draws the 900x400 picture unscaled, and the white middle half spans
		// x 225 to 675.
		WallpaperService.Engine engine = start(false);
		engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		idle(0);
		// At offset 0 the view covers picture x 0 to 300: x 5 is green and x 290 is picture x 290,
		// white.
		assertEquals(rgb(GREEN), at(5, H / 2));
		assertEquals(rgb(WHITE), at(W - 10, H / 2));
		engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		idle(0);
		// At offset 1 the view covers picture x 600 to 900, so x 5 shows 605, white, and x 290
		// shows 890, green.
		assertEquals(rgb(WHITE), at(5, H / 2));
		assertEquals(rgb(GREEN), at(W - 10, H / 2));

		// In preview the offsets are ignored and the view stays on picture x 300 to 600, which is
		// all white.
		engine = start(true);
		engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		idle(0);
		assertEquals(rgb(WHITE), at(5, H / 2));
		assertEquals(rgb(WHITE), at(W - 10, H / 2));
	}

	@Test
	public void moveOnTouchDragsAfterDoubleTapWithinEdgesAndStopsOnNextDoubleTap() throws Exception {
		only("green");
		set("prefs_key_pic_sizing", "moveOnTouch");
		WallpaperService.Engine engine = start(false);
		// arrowX is 91: scaled to 1125x500 and centred, the view shows picture x 412 to 712, all
		// inside the white from 281 to 843.
		int arrowX = W / 2 - 59; // left arrow, drawn while the picture can still move left
		assertEquals(rgb(WHITE), at(arrowX, H / 2)); // centred: white middle of the picture
		doubleTap(engine);
		assertNotEquals(rgb(WHITE), at(arrowX, H / 2));

		long t = SystemClock.uptimeMillis() + 1_000;
		touch(engine, t, t, MotionEvent.ACTION_DOWN, 10);
		// A 2 000 px drag to the right is more than the 412 px of room, so the picture stops at
		// offset 0 and screen x equals picture x.
		touch(engine, t, t + 50, MotionEvent.ACTION_MOVE, 10 + 2_000);
		touch(engine, t, t + 100, MotionEvent.ACTION_UP, 10 + 2_000);
		idle(0);
		// stopped at the picture's left edge: its white rectangle starts at x 281
		assertEquals(rgb(GREEN), at(278, H / 2));
		assertEquals(rgb(WHITE), at(284, H / 2));
		assertEquals(rgb(GREEN), at(5, H / 2));
		assertNotEquals(rgb(GREEN), at(arrowX, H / 2)); // it can still move left
		assertEquals(rgb(GREEN), at(W / 2 + 59, H / 2)); // but not right: no right arrow

		// The second double tap ends dragging, so the 280 px drag to the left after it does not
		// move the picture.
		doubleTap(engine);
		t = SystemClock.uptimeMillis() + 1_000;
		touch(engine, t, t, MotionEvent.ACTION_DOWN, 290);
		touch(engine, t, t + 50, MotionEvent.ACTION_MOVE, 10);
		touch(engine, t, t + 100, MotionEvent.ACTION_UP, 10);
		idle(0);
		assertEquals(rgb(WHITE), at(284, H / 2));
		assertEquals(rgb(GREEN), at(W / 2 + 59, H / 2)); // no arrows once stopped
	}

	@Test
	public void fadeCutShortByHidingEndsOpaqueAndCentredWhenVisibleAgain() throws Exception {
		only("green");
		set("prefs_key_pic_sizing", "moveOnTouch");
		WallpaperService.Engine engine = start(false);
		doubleTap(engine);
		long t = SystemClock.uptimeMillis() + 1_000;
		touch(engine, t, t, MotionEvent.ACTION_DOWN, 10);
		touch(engine, t, t + 50, MotionEvent.ACTION_MOVE, 10 + 2_000);
		touch(engine, t, t + 100, MotionEvent.ACTION_UP, 10 + 2_000);
		// Only green is ticked, so the fade that begins at 30 000 ms goes from green to green
		// again.
		idle(30_100); // dragged to the left edge, then half way through the fade to the next picture
		engine.onVisibilityChanged(false);
		// Black makes a leftover or half-faded frame show at x 5, where a whole centred frame has
		// white.
		screen.eraseColor(Color.BLACK);
		engine.onVisibilityChanged(true);
		idle(0);
		assertEquals(rgb(WHITE), at(5, H / 2)); // opaque and centred, as after a whole fade
	}

	@Test
	public void sequenceShowsPicturesInOrderAndWraps() throws Exception {
		set("prefs_key_pic_order", "sequence");
		// The assets list blue, green, red, and sequence order follows that list.
		start(false);
		List<String> order = Arrays.asList("blue", "green", "red");
		String last = shown();
		// Four steps through three pictures pass the end of the list at least once, which checks
		// that the order wraps.
		for (int i = 0; i < 4; i++) {
			// 30 300 ms is one default delay plus the time for the fade to end.
			idle(30_300);
			String next = shown();
			assertEquals(order.get((order.indexOf(last) + 1) % 3), next);
			last = next;
		}
	}

	@Test
	public void randomNeverShowsTheSamePictureTwiceRunning() throws Exception {
		start(false);
		String last = shown();
		for (int i = 0; i < 10; i++) {
			idle(30_300);
			assertNotEquals(last, shown());
			last = shown();
		}
	}

	@Test
	public void delaySettingSetsTheTimeBetweenPictures() throws Exception {
		set("prefs_key_delay", "10000");
		start(false);
		String first = shown();
		// At 9 500 ms the 10 000 ms delay has not passed; at 10 300 ms the new picture has faded
		// in.
		idle(9_500);
		assertEquals(first, shown());
		idle(800);
		assertNotEquals(first, shown());
	}

	@Test
	public void titleOfEachPictureShowsInToast() throws Exception {
		set("show_title_key", true);
		// The title toast of each new picture replaces the last one, so getLatestToast always
		// gives the current picture's toast.
		start(false);
		for (int i = 0; i < 2; i++) {
			TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.titleToastText);
			String name = shown();
			// The title is the picture's name with a capital first letter, for example "blue"
			// becomes "Blue".
			assertEquals(Character.toUpperCase(name.charAt(0)) + name.substring(1), text.getText().toString());
			idle(30_300);
		}
	}

	@Test
	public void doubleTapOpensSettingsOnlyWhenSet() throws Exception {
		WallpaperService.Engine engine = start(false);
		doubleTap(engine);
		assertNull(shadowOf(app).getNextStartedActivity());

		set("show_settings_key", true);
		// The setting is read when the engine is created, so it takes a new engine to start the
		// activity on a double tap.
		engine = start(false);
		doubleTap(engine);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// The activity is started from a service context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void freeEditionDrawsStickerOnThePicture() throws Exception {
		set("prefs_key_delay", "10000");
		start(false);
		boolean sticker = false;
		// With a 10 000 ms delay each step shows a new picture, and up to 20 pictures are checked
		// for the sticker.
		for (int i = 0; i < 20 && !sticker; i++) { // the sticker comes with 9 of 10 pictures
			idle(10_300);
			// A grid of every fourth pixel is sampled, so a sticker that is four or more pixels
			// wide is always hit.
			for (int x = 0; x < W && !sticker; x += 4) {
				for (int y = 0; y < H && !sticker; y += 4) {
					sticker = at(x, y) == 0xFF00FF;
				}
			}
		}
		assertTrue(sticker);
	}

	@Test
	public void settingsChangedWhileHiddenApplyWhenVisible() throws Exception {
		only("green");
		set("prefs_key_pic_sizing", "distort");
		// Preview mode, so that the later offset check tests whether the swapped-in painter still
		// has the preview flag.
		WallpaperService.Engine engine = start(true);
		assertEquals(rgb(WHITE), at(W / 2, H / 2));
		engine.onVisibilityChanged(false);
		set("prefs_key_pic_sizing", "offsetBased");
		engine.onVisibilityChanged(true);
		idle(0);
		// Unscaled, screen x 150 shows picture x 150, left of the white that starts at 225.
		assertEquals(rgb(GREEN), at(W / 2, H / 2)); // unscaled: left end of the picture
		engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		idle(0);
		assertEquals(rgb(WHITE), at(5, H / 2)); // still centred in the preview
	}

	@Test
	public void picturesUntickedInSelectionAreLeftOutOnceVisibleAgain() throws Exception {
		set("prefs_key_delay", "10000");
		WallpaperService.Engine engine = start(false);
		// Hidden first, so the changed selection is picked up only when the engine is made visible
		// again.
		engine.onVisibilityChanged(false);
		only("red");
		engine.onVisibilityChanged(true);
		for (int i = 0; i < 3; i++) {
			// Each 10 300 ms step passes a change of picture, and red is the only one left to
			// show.
			idle(10_300);
			assertEquals("red", shown());
		}
	}

	@Test
	public void fadeEndsOpaqueJustAfterItsTime() {
		Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		picture.eraseColor(WHITE);
		Paint paint = new Paint();
		// The transition is built on a plain white bitmap, so paint's alpha is read directly and
		// nothing else affects the pixel.
		AlphaTransition fade = new AlphaTransition(paint, picture, 0, 0);
		Canvas canvas = new Canvas(screen);
		fade.draw(canvas);
		assertFalse(fade.isDone());
		idle(100);
		fade.draw(canvas);
		// At 100 ms the alpha has reached 127, about half of 255.
		assertEquals(127, paint.getAlpha());
		idle(100);
		fade.draw(canvas);
		assertEquals(255, paint.getAlpha());
		assertEquals(rgb(WHITE), at(5, 5));
		// At 200 ms the picture is already fully opaque, but the fade only reports done once time
		// has moved past it.
		assertFalse(fade.isDone());
		idle(1);
		assertTrue(fade.isDone());
	}

	@Test
	public void bitmapUtilsFitCoversAndCropCuts() {
		Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// Scales by the larger of the two ratios, so the result covers the target: 400x300 into
		// 200x200 uses max(0.5, 0.667) and gives 266x200.
		Bitmap fit = BitmapUtils.scaleToFitWidhOrHeight(src, 200, 200);
		assertEquals(266, fit.getWidth());
		assertEquals(200, fit.getHeight());
		fit = BitmapUtils.scaleToFitWidhOrHeight(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 200, 200);
		assertEquals(200, fit.getWidth());
		assertEquals(266, fit.getHeight());
		// scaleAndCrop returns exactly the requested size whatever the source's aspect ratio.
		Bitmap crop = BitmapUtils.scaleAndCrop(src, 200, 100);
		assertEquals(200, crop.getWidth());
		assertEquals(100, crop.getHeight());
	}
}
