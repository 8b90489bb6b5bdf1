package cz.pribetec.wallp.pic.select;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cz.pribetec.touch.gogh_free.R;
import cz.pribetec.wallp.pic.res.LoadPrevPicAsyncTask;
import cz.pribetec.wallp.pic.res.PictureResources;
import cz.pribetec.wallp.prefs.PictureSpecificPrefs;

/**
 * Lists pictures for selection. Positions 0 to picCount-1 are this version's pictures; in the free
 * version position picCount is the divider, followed by the full-version thumbnails.
 */
public class PicSelectListAdapter extends BaseAdapter {

	/**
	 * Alpha value for non-shown picture
	 */
	private static int ALPHA_UNSELECTED = 150;
	
	/**
	 * Height of the left view of the selection - image preview. <br>
	 * This height will be multiply with display-density to get size in px
	 */
	private static int HEIGHT_DP = 80;
	
	private PictureResources mPictureResources;
	
	private boolean freeVersion;
	
	private LayoutInflater inflater;
	
	private Context context;
	
	private PictureSpecificPrefs[] picSpecPrefs;
	
	/**
	 * Size of the picture preview <br>
	 * It is square here (height = width)
	 * Size is cout according to device pixel density
	 */
	private int picPrewSize;
	
	private CheckBox[] checkBoxes;
	
	/**
	 * Adapter for listing pictures
	 * @param pictureResources
	 * @param inflater
	 * @param density - device display density
	 * @param freeVersion - true for free version
	 * @param context
	 */
	PicSelectListAdapter(PictureResources pictureResources, LayoutInflater inflater, float density, 
			boolean freeVersion, Context context) {
		if (pictureResources == null || inflater == null){
			throw new NullPointerException();
		}
		mPictureResources = pictureResources;
		picSpecPrefs = mPictureResources.getPicSpecificPrefs();
		
		this.inflater = inflater;
		
		// Preview is a square in px, e.g. 80 dp at density 1.5 gives 120 px.
		picPrewSize = Math.round(HEIGHT_DP * density);
		
		this.freeVersion = freeVersion;
		
		this.context = context;
		
		// Sized by picture count only; thumbnail and divider positions never get a slot here.
		checkBoxes = new CheckBox[pictureResources.getPicCount()];
	}
	
	@Override
	public int getCount() {
		int toRet =  mPictureResources.getPicCount();
		// Free version adds the thumbnails and one divider, e.g. 5 pictures and 3 thumbnails give
		// 5 + 3 + 1 = 9 items.
		if (freeVersion) {
			toRet += mPictureResources.getNumOfThumbinails();
			toRet++; // +1 for divider (free-full version)
		}
		return toRet;
	}

	@Override
	public Object getItem(int position) {
		// not used
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View toRet;
		
		
		// Reached only in the free version, because otherwise the count ends at picCount - 1.
		if (position == mPictureResources.getPicCount()) {
			// view for divider for full(free)/premium version
			toRet = getFreeFullDivider(parent);
		} else {
			boolean thumb = false;
			int thumbIndex = -1;
			
			// thumbnails for full version pictures as advertisement
			// only in free version
			if (position >= mPictureResources.getPicCount() && freeVersion) {
				thumb = true;
				// Minus 1 skips the divider, so position picCount + 1 is thumbnail 0.
				thumbIndex = position - mPictureResources.getPicCount() - 1;
			}
			
			// A new view is inflated on every call and convertView is not reused, so each call
			// also starts its own preview load.
			ViewGroup group = (ViewGroup) inflater.inflate(R.layout.pic_select_fragment, parent, false);
			toRet = group;
			final ImageView imgV = (ImageView) group.findViewById(R.id.picPreview);
			
			TextView titleView = (TextView) group.findViewById(R.id.selPicTitle);
			if (thumb) {
				titleView.setText(mPictureResources.getFullVerThumbTitle(thumbIndex));
			} else {
				titleView.setText(mPictureResources.getPictureTitle(position));
			}
			
			final CheckBox checkBox = (CheckBox) group.findViewById(R.id.checkBox_select);
			
			if (!thumb) {
				checkBoxes[position] = checkBox;
			}
			
			// Unchecked pictures and all thumbnails are drawn dimmed with ALPHA_UNSELECTED.
			if(!thumb && picSpecPrefs[position].isShow()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
				imgV.setAlpha(ALPHA_UNSELECTED);
			}
			if(thumb) {
				checkBox.setEnabled(false);
				checkBox.setVisibility(View.INVISIBLE);
			}
			
			if (!thumb) {
				// Set after the initial setChecked, so restoring the saved state does not write
				// back to the prefs.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						picSpecPrefs[position].setShow(isChecked);
						if (isChecked) {
							imgV.setAlpha(255);
						} else {
							imgV.setAlpha(ALPHA_UNSELECTED);
						}
					}
				});
			}
			
			imgV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the preview toggles the check box and so runs its listener.
					checkBox.performClick();
				}
			});
			
			if (thumb) {
				// Thumbnail of a full version picture
				LoadPrevPicAsyncTask loadBitmapTask= 
						new LoadPrevPicAsyncTask(imgV, mPictureResources, picPrewSize, picPrewSize, true);
				loadBitmapTask.execute(thumbIndex);
			} else {
				// picture available in this version
				LoadPrevPicAsyncTask loadBitmapTask= 
						new LoadPrevPicAsyncTask(imgV, mPictureResources, picPrewSize, picPrewSize, false);
				loadBitmapTask.execute(position);
			}
			
		}
		
		return toRet;
	}

	

	/**
	 * Get ready divider view, clicking it opens the full version market link
	 * @param parent
	 * @return
	 */
	private View getFreeFullDivider(ViewGroup parent) {
		final View v = inflater.inflate(R.layout.full_ver_pics_divider, parent, false);
		// The divider opens this market link with ACTION_VIEW.
		final String uri = context.getString(R.string.full_version_market_link);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("aaa", "onClick()");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				PicSelectListAdapter.this.context.startActivity(intent);
			}
		});
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Counts only this version's pictures; the divider and thumbnails are ignored.
		if (mPictureResources.getPicCount() > 0){
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Changes prefs only. Check boxes already on screen must be set by the caller.
	 */
	public void chooseAllPictures() {
		if (picSpecPrefs != null) {
			for (int i = 0; i < picSpecPrefs.length; i++) {
				picSpecPrefs[i].setShow(true);
			}
		}
	}
	
	public void chooseNonelPictures() {
		if (picSpecPrefs != null) {
			for (int i = 0; i < picSpecPrefs.length; i++) {
				picSpecPrefs[i].setShow(false);
			}
		}
	}
}
