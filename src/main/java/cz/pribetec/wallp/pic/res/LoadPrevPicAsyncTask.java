/*
 * Loads one preview bitmap from PictureResources off the UI thread and puts it into an ImageView.
 * The thumb flag chooses between picture previews and full-version thumbnails. The view is held
 * weakly so a pending load does not keep it alive. If the view is gone or the bitmap is null, the
 * result is dropped.
 */
package cz.pribetec.wallp.pic.res;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadPrevPicAsyncTask extends
		AsyncTask<Integer, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;

	private PictureResources picRes;

	private int desiredWidth;

	private int maxHeight;

	boolean thumb = false;

	public LoadPrevPicAsyncTask(ImageView imageView,
			PictureResources pictureResources, int desiredWidth, int maxHeight, boolean thumb) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.picRes = pictureResources;
		this.desiredWidth = desiredWidth;
		this.maxHeight = maxHeight;
		this.thumb = thumb;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap b = null;
		// execute must be passed at least one index, and only the first is used.
		int index = params[0].intValue();
		// Locking on the shared PictureResources lets only one load at a time touch its
		// soft-reference caches and its lazy thumbnail listing.
		synchronized (picRes) {
			if (imageViewReference != null) {
				if (thumb) {
					b = picRes.getPreviewBitmapOfFullVerThumb(index,
							desiredWidth, maxHeight);
				} else {
					b = picRes.getPreviewPicByIndex(index,
							desiredWidth, maxHeight);
				}
			}
			return b;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
