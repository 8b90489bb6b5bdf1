/*
 * Opens the picture selection screen through Robolectric and checks it as a user would, by reading
 * the grid rows and clicking them. Previews load through an AsyncTask executor that the tests hold
 * paused, so idle() must run it before thumbnails appear. Ticks made here are saved when the
 * activity pauses, and a new PictureResources then shows which pictures the wallpaper would use.
 */
package cz.pribetec.wallp.pic.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.res.PictureResources;
import cz.pribetec.wallp.prefs.PictureSpecificPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The picture selection as Android starts it, on a screen tall enough for the whole grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class PictureSelectActivityTest {
	/**
	 * One entry per grid row: the three picture rows, then null for the divider row, then two
	 * thumbnail rows.
	 */
	private static final String[] TITLES = { "Blue", "Green", "Red", null, "Gold", "Violet" };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaces the AsyncTask executor in open(), so preview loading runs only when idle() calls
	 * runAll.
	 */
	private final PausedExecutorService previewLoader = new PausedExecutorService();
	private ActivityController<PictureSelectActivity> controller;
	private PictureSelectActivity activity;

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(previewLoader);
		controller = Robolectric.buildActivity(PictureSelectActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void idle() {
		// Runs the background loads first, then the main looper, which delivers their results to
		// the rows.
		previewLoader.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// Child views exist only for rows on screen, so the position is made relative to the first
		// visible row.
		return activity.picList.getChildAt(position - activity.picList.getFirstVisiblePosition());
	}

	private CheckBox box(int position) {
		return row(position).findViewById(R.id.checkBox_select);
	}

	private ImageView preview(int position) {
		return row(position).findViewById(R.id.picPreview);
	}

	private void press(int textRes) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds the view by its shown text and clicks the first match.
		activity.getWindow().getDecorView().findViewsWithText(found, app.getString(textRes),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	/** Titles of the pictures that a new PictureResources gives, in sequence and at random. */
	private Set<String> titlesShown() throws Exception {
		PictureResources res = new PictureResources(app);
		Set<String> titles = new HashSet<String>();
		// Alternates sequence and random picks over twelve tries, so it collects the titles that
		// both orders can give.
		for (int i = 0; i < 12; i++) {
			if (i % 2 == 0) {
				res.getNextPicture(300, 500);
			} else {
				res.getRandomPicture(300, 500);
			}
			titles.add(res.getLastPictuteTitle());
		}
		return titles;
	}

	@Test
	public void gridListsPicturesTickedThenDividerAndDimmedThumbnails() {
		assertEquals(TITLES.length, activity.picList.getCount());
		// Having as many children as rows shows that the tall h1000dp screen lays out the whole
		// grid.
		assertEquals(TITLES.length, activity.picList.getChildCount());
		for (int i = 0; i < TITLES.length; i++) {
			if (TITLES[i] == null) {
				assertEquals(R.id.full_ver_picd_divider, row(i).getId());
				continue;
			}
			// Rows after the divider are thumbnails: dimmed to alpha 150, unticked, and with their
			// check box hidden.
			boolean thumb = i > 3;
			assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.selPicTitle)).getText().toString());
			assertNotNull(((BitmapDrawable) preview(i).getDrawable()).getBitmap());
			assertEquals(thumb ? 150 : 255, preview(i).getImageAlpha());
			assertEquals(!thumb, box(i).isChecked());
			assertEquals(thumb ? View.INVISIBLE : View.VISIBLE, box(i).getVisibility());
		}
	}

	@Test
	public void untickedPictureIsDimmedSavedOnLeaveAndLeftOutUntilTickedAgain() throws Exception {
		box(0).performClick();
		assertFalse(box(0).isChecked());
		assertEquals(150, preview(0).getImageAlpha());
		// Pausing saves the selection, so a new PictureResources reads the unticked blue.
		controller.pause();
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Green", "Red")), titlesShown());

		controller.resume();
		// A click on the preview image also toggles its check box and restores full alpha.
		preview(0).performClick();
		assertTrue(box(0).isChecked());
		assertEquals(255, preview(0).getImageAlpha());
		controller.pause();
		assertTrue(titlesShown().contains("Blue"));
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void selectNoneAndAllReachEveryPictureWhileDividerIsOnScreen() {
		// On the short h300dp screen this scrolls so that row 0 is off screen while the divider is
		// still laid out.
		activity.picList.setSelection(TITLES.length - 1);
		idle();
		assertTrue(activity.picList.getFirstVisiblePosition() > 0);
		assertNotNull(activity.findViewById(R.id.full_ver_picd_divider));

		press(R.string.pic_select_none_btn);
		// Select none clears every picture's setting, including rows that have no view on screen.
		for (PictureSpecificPrefs prefs : activity.picRes.getPicSpecificPrefs()) {
			assertFalse(prefs.isShow());
		}
		press(R.string.pic_select_all_btn);
		for (PictureSpecificPrefs prefs : activity.picRes.getPicSpecificPrefs()) {
			assertTrue(prefs.isShow());
		}
		press(R.string.pic_select_none_btn);
		activity.picList.setSelection(0);
		idle();
		// Scrolling back rebinds row 0, and its check box shows the cleared setting.
		assertFalse(box(0).isChecked());
	}

	/** An application whose assets hold no pictures, so PictureResources cannot load. */
	public static class NoPicturesApplication extends Application {
		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}
	}

	@Test
	@Config(application = NoPicturesApplication.class)
	public void selectButtonsLeaveAnEmptyGridWhenNoPicturesLoad() {
		// With no pictures picRes stays null, yet both buttons run and the grid stays empty.
		assertNull(activity.picRes);
		press(R.string.pic_select_all_btn);
		press(R.string.pic_select_none_btn);
		assertEquals(0, activity.picList.getCount());
	}

	@Test
	public void dividerTapOpensFullVersionLink() {
		activity.findViewById(R.id.full_ver_picd_divider).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The divider row opens the full-version link with ACTION_VIEW on the string resource's
		// address.
		assertEquals(app.getString(R.string.full_version_market_link), intent.getDataString());
	}
}
