package cz.pribetec.wallp.pic.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.PictureWallPaper;

/**
 * Set wall paper to this application <br>
 * On API 16 and newer this wallpaper is preselected in the live wallpaper picker, 
 * on older API the live wallpaper chooser is opened with a hint toast
 *
 */
public class SetWallPaperActivity extends Activity {
	
	
	/**
	 * The newer constants are used only under the SDK 16 check below.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;
		// From API 16 the picker can be given this wallpaper's component so it is preselected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// on recent Android (4.1) use intent for Live wallpaper picker
			intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			ComponentName componnent = new ComponentName(getApplicationContext(), PictureWallPaper.class);
		    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componnent);
		}
		else {
			// Older versions only offer the general chooser, so a toast tells the user what to
			// pick.
			intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			String title = getResources().getString(R.string.set_wallpaper_hint);
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.title_toast_layout, null);
			TextView text = (TextView) layout.findViewById(R.id.titleToastText);
			Toast toast = new Toast(getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);

			text.setText(title);
			toast.show();
			toast.show();
		}
	    startActivity(intent);
	    // The activity has no UI of its own and closes once the picker is started.
	    finish();
	}
}
