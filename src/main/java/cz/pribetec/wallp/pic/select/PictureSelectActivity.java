/*
 * Shows a grid where the user picks which pictures to show, and writes the choice back when the
 * screen pauses. PictureResources loads the pictures and their per-picture prefs, and
 * PicSelectListAdapter binds them to checkbox rows. The select-all and select-none buttons change
 * both the visible checkboxes and the adapter's prefs.
 */
package cz.pribetec.wallp.pic.select;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.res.PictureResources;

import java.io.IOException;

public class PictureSelectActivity extends Activity {
	private static final String LOG_TAG = "PictureSelectActivity";
	
	PicSelectListAdapter picListAdapter = null;
	PictureResources picRes = null;
	GridView picList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_select);
		picList = (GridView) findViewById(R.id.PicList);
		// Only the PictureResources constructor here can throw IOException, so on failure picRes
		// and picListAdapter both stay null and the grid stays empty.
		try {
			picRes = new PictureResources(getApplicationContext());
			picListAdapter = new PicSelectListAdapter(picRes, getLayoutInflater(), 
					getResources().getDisplayMetrics().density,
					getApplicationContext().getResources().getBoolean(R.bool.free_version),
					this);
			picList.setAdapter(picListAdapter);
		} catch (IOException e) {
			Log.w(LOG_TAG, "No pictures will be added to list: IOException:" + e.getMessage());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//Save setting
		if (picRes != null) {
			// Saving comes before clearing the preview cache, so the selection is kept even though
			// the bitmaps are dropped.
			picRes.savePictureSpecificSettings();
			picRes.clearPreviewBitmapsCache();
		}
	}
	
	// BUTTON callbacks
	
	// select-all
	public void selectAll(View view) {
		// getChildCount covers only rows that are laid out now; rows off screen are rebuilt from
		// the prefs in getView.
		int size = picList.getChildCount();
		for (int i = 0; i < size; i++) {
			ViewGroup gridChild = (ViewGroup) picList.getChildAt(i);
			CheckBox checkBox = (CheckBox) gridChild.findViewById(R.id.checkBox_select);
			if (checkBox != null) // the divider has none
				checkBox.setChecked(true);
		}
		// This sets the prefs of every picture, including those whose rows are not shown.
		if (picListAdapter != null) {
			picListAdapter.chooseAllPictures();
		}
	}
	
	public void selectNone(View view) {
		int size = picList.getChildCount();
		for (int i = 0; i < size; i++) {
			ViewGroup gridChild = (ViewGroup) picList.getChildAt(i);
			CheckBox checkBox = (CheckBox) gridChild.findViewById(R.id.checkBox_select);
			if (checkBox != null) // the divider has none
				checkBox.setChecked(false);
		}
		if (picListAdapter != null) {
			picListAdapter.chooseNonelPictures();
		}
	}
	
	//divider click
	public void onDividerClick(View view) {
		Log.d(LOG_TAG, "onDividerClick()");
	}
}
