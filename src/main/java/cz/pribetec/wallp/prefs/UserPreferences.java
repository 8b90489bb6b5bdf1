package cz.pribetec.wallp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *
 * Class binding {@link SharedPreferences} to concrete values that needs to be known.
 * If there is any manipulation with preferences related data with preference that should be in concrete type it should
 * be added to this class.
 */
public class UserPreferences {

	private static final String DELAY_KEY = "prefs_key_delay";
	private static final String PIC_SIZING_KEY = "prefs_key_pic_sizing";
	private static final String PIC_ORDER_KEY = "prefs_key_pic_order";
	private static final String SHOW_TITLE_KEY = "show_title_key";
	private static final String SHOW_SETTINGS_KEY = "show_settings_key";

	private long delayInterval;
	private PrefPicSizing prefPicSizing;
	private PrefPictureOrder prefPicOrder;
	private boolean showTitle;
	private boolean showSettingsOnDblTap;

	/**
	 * Reads every value once, so later preference changes are not seen until a new instance is
	 * built.
	 */
	public UserPreferences(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		delayInterval = getPictureDelayPref(sharedPref);
		// A missing key passes null, so the parser's default applies.
		prefPicSizing = PrefPicSizing.parsePrefPicSizing(sharedPref.getString(PIC_SIZING_KEY, null));
		prefPicOrder = PrefPictureOrder.parsePictureOrder(sharedPref.getString(PIC_ORDER_KEY, null));
		showTitle = sharedPref.getBoolean(SHOW_TITLE_KEY, false);
		showSettingsOnDblTap = sharedPref.getBoolean(SHOW_SETTINGS_KEY, false);
	}

	public long getDelayInterval() {
		return delayInterval;
	}

	public PrefPicSizing getPrefPicSizing() {
		return prefPicSizing;
	}

	public PrefPictureOrder getPrefPicOrder() {
		return prefPicOrder;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public boolean showSettingOnDblTap() {
		return showSettingsOnDblTap;
	}

	/**
	 * Parses delay preference
	 *
	 * @param sharedPref to parse delay from
	 * @return delay in millis, 30000 if missing or not a number
	 */
	private long getPictureDelayPref(SharedPreferences sharedPref) {
		// The delay is stored as text, so it is read as a string and parsed here.
		String delayStr = sharedPref.getString(DELAY_KEY, null);
		if (delayStr != null) {
			try {
				// Any parseable long is returned unchanged, including zero or negative values.
				return Long.parseLong(delayStr);
			} catch (NumberFormatException e) {
				// fall back to default delay
			}
		}
		return 30000;

	}


}
