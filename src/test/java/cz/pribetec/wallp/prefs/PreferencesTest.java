/*
 * Opens the settings screen through Robolectric and works it through its list rows, tapping rows
 * and dialog entries by position. Tests then check which activities were started, the about
 * dialog's texts, and what a new UserPreferences reads back, including its fallbacks for missing
 * or unknown values.
 */
package cz.pribetec.wallp.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.select.PictureSelectActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen as Android starts it, used through its list rows as a person would. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Preferences activity;
	/**
	 * Every preference, categories included, in the order the screen's list view shows them.
	 */
	private final List<Preference> rows = new ArrayList<Preference>();

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(Preferences.class).setup().get();
		collect(activity.getPreferenceScreen());
	}

	/**
	 * Depth-first, each group is added before its children, which gives the list view's row
	 * positions.
	 */
	private void collect(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			rows.add(p);
			if (p instanceof PreferenceGroup) {
				collect((PreferenceGroup) p);
			}
		}
	}

	/** Taps the row with this title, as the list view reports a tap. */
	private void tap(int titleRes) {
		String title = app.getString(titleRes);
		for (int i = 0; i < rows.size(); i++) {
			if (title.contentEquals(rows.get(i).getTitle())) {
				ListView list = activity.getListView();
				// Clicks the row at position i of the list view, so the screen's own click
				// handling runs as for a real tap.
				list.performItemClick(null, i, i);
				// Runs what the click posted, such as opening a dialog or starting an activity.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps a list setting's row, then the entry at this position in its dialog. */
	private void choose(int titleRes, int entry) {
		tap(titleRes);
		// The list setting's tap opened a dialog of entries; clicking one stores its value and
		// closes it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenShowsItsEntries() {
		List<String> titles = new ArrayList<String>();
		for (Preference p : rows) {
			titles.add(p.getTitle().toString());
		}
		// Category titles are rows too, so they appear in this list at their places.
		int[] expected = { R.string.prefs_category_pictures, R.string.prefs_pic_delay, R.string.prefs_pic_sizing,
				R.string.prefs_pic_order, R.string.sel_pic_pref_title, R.string.prefs_category_other,
				R.string.show_title_pref_title, R.string.show_settings_pref_title,
				R.string.other_wallappers_link_title, R.string.ful_version_link_title, R.string.about_pref_title };
		List<String> expectedTitles = new ArrayList<String>();
		for (int res : expected) {
			expectedTitles.add(app.getString(res));
		}
		assertEquals(expectedTitles, titles);
	}

	@Test
	public void chosenValuesAreReadBackByUserPreferences() {
		// Entry 0 of the delay list stores 10000 ms; entry 3 of sizing stores crop; entry 1 of
		// order stores sequence.
		choose(R.string.prefs_pic_delay, 0);
		choose(R.string.prefs_pic_sizing, 3);
		choose(R.string.prefs_pic_order, 1);
		// Both check boxes start unticked, so one tap on each stores true.
		tap(R.string.show_title_pref_title);
		tap(R.string.show_settings_pref_title);

		// Created after all the changes, since UserPreferences reads its values once, when
		// constructed.
		UserPreferences prefs = new UserPreferences(app);
		assertEquals(10000, prefs.getDelayInterval());
		assertEquals(PrefPicSizing.crop, prefs.getPrefPicSizing());
		assertEquals(PrefPictureOrder.SEQUENCE, prefs.getPrefPicOrder());
		assertTrue(prefs.isShowTitle());
		assertTrue(prefs.showSettingOnDblTap());
	}

	@Test
	public void entriesOpenSelectionLinksAndAbout() {
		tap(R.string.sel_pic_pref_title);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PictureSelectActivity.class.getName(), intent.getComponent().getClassName());

		tap(R.string.ful_version_link_title);
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(app.getString(R.string.full_version_market_link), intent.getDataString());

		// Checks only the market scheme of the link, not its full address.
		tap(R.string.other_wallappers_link_title);
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("market://"));

		tap(R.string.about_pref_title);
		// The about row uses the click listener that Preferences sets, which shows a dialog with
		// the about layout.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		View view = shadowOf(about).getView();
		assertEquals(app.getString(R.string.about_dialog_credit_content),
				((TextView) view.findViewById(R.id.about_text_credit)).getText().toString());
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		assertTrue(texts.containsAll(Arrays.asList(app.getString(R.string.about_dialog_content),
				app.getString(R.string.about_dialog_credit))));
	}

	/**
	 * Collects the texts of every TextView under view, searching depth-first through every nested
	 * group.
	 */
	private void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void userPreferencesFallBackWhenUnsetOrUnknown() {
		// Clearing the store makes every key missing, so each getter has to fall back to its
		// default.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		UserPreferences prefs = new UserPreferences(app);
		assertEquals(30000, prefs.getDelayInterval());
		assertEquals(PrefPicSizing.moving, prefs.getPrefPicSizing());
		assertEquals(PrefPictureOrder.RANDOM, prefs.getPrefPicOrder());
		assertFalse(prefs.isShowTitle());
		assertFalse(prefs.showSettingOnDblTap());

		// Values that match no entry, including "Crop" and "SEQUENCE" which differ from the stored
		// "crop" and "sequence" only in case, fall back to the same defaults.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_key_delay", "1 minute")
				.putString("prefs_key_pic_sizing", "Crop").putString("prefs_key_pic_order", "SEQUENCE").commit();
		prefs = new UserPreferences(app);
		assertEquals(30000, prefs.getDelayInterval());
		assertEquals(PrefPicSizing.moving, prefs.getPrefPicSizing());
		assertEquals(PrefPictureOrder.RANDOM, prefs.getPrefPicOrder());
	}
}
