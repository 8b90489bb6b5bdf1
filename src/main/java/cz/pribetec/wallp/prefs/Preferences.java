package cz.pribetec.wallp.prefs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cz.pribetec.touch.gogh_free.R;

/**
 * Settings screen of the wallpaper. The values are stored in the default shared preferences,
 * where {@link UserPreferences} reads them; the links open their intents from R.xml.prefs.
 */
public class Preferences extends PreferenceActivity {

	private static final String ABOUT_KEY = "about_key";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		findPreference(ABOUT_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(Preferences.this)
						.setTitle(R.string.about_dialog_tile)
						.setView(getLayoutInflater().inflate(R.layout.about_layout, null))
						.setPositiveButton(android.R.string.ok, null)
						.show();
				return true;
			}
		});
	}
}
