/*
 * Serves wallpaper pictures from the app's "pic" asset folder, in order or at random, decoded near
 * screen size. It also serves smaller previews, full-version thumbnails and one-line titles.
 * Per-picture show/hide settings are stored as a serialized array in a private file, and they
 * filter the names used for rotation. Previews and the settings array index all pictures, while
 * lastPicIndex indexes only the filtered list. A save writes the file and then a
 * shared-preferences stamp; refreshPerPictureSettings reloads and refilters whenever that stamp
 * differs from the one last loaded.
 */
package cz.pribetec.wallp.pic.res;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import cz.pribetec.wallp.pic.utils.BitmapUtils;
import cz.pribetec.wallp.prefs.PictureSpecificPrefs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PictureResources {

	private static final String FRRE_VERSION_STICKER = "free-ver-sticker.png";

	/**
	 * This shared-preferences key holds a value that changes on each successful save of
	 * per-picture settings, and readers compare it to detect new settings.
	 */
	private static final String PIC_SPEC_TIMESTAMP = "pic_spec_time_key";

	private static final String TAG = "PictureResources";

	private static final String PIC_SPECIFIC_SETTINGS_FILE = "picspec.obj";

	public static final String PIC_DIR = "pic";

	public static final String TITLES_DIR = "title";

	/**
	 * All picture names.
	 */
	private String[] allpicsNames;

	/**
	 * Filtered by user picture names.
	 */
	private String[] picNames;

	/**
	 * Count of all asset pictures, fixed at construction; it sizes the preview cache and the
	 * default settings.
	 */
	private int allPicCount;

	private int lastPicIndex = -1; // no image at first

	private Random random;

	/**
	 * Preview cache indexed like allpicsNames, held softly so the system may free previews under
	 * memory pressure.
	 */
	private SoftReference<Bitmap>[] previewBitmaps;

	private SharedPreferences sharedPref;

	/**
	 * Per-picture settings matched by position to allpicsNames; when read from file they may hold
	 * fewer entries than there are pictures.
	 */
	private PictureSpecificPrefs[] picsPrefs = null;

	/**
	 * The stamp value that went with the last successful load, compared by
	 * refreshPerPictureSettings.
	 */
	private long lastPicPrefsChange = 0;

	private AssetManager assets;

	private Context context;

	public PictureResources(Context context) throws IOException {

		this.context = context;
		assets = context.getAssets();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A null or empty listing of the pic folder ends in the IOException below.
		allpicsNames = assets.list(PIC_DIR);
		if (allpicsNames != null && allpicsNames.length >= 1) {
			allPicCount = allpicsNames.length;
			// The order matters: the cache needs allPicCount, and filtering needs picsPrefs
			// already loaded.
			initPrevPicReferences();
			loadPerPictureSettings();
			excludeUnwantedPictures();
			random = new Random(System.currentTimeMillis());

		} else {
			throw new IOException("No pictures found!");
		}
	}

	/**
	 * Get last loaded picture title.
	 */
	public String getLastPictuteTitle() {
		// Here the index is into the filtered picNames, unlike getPictureTitle, which indexes all
		// pictures.
		if (lastPicIndex >= 0 && lastPicIndex < picNames.length) {
			String filename = picNames[lastPicIndex];
			return getPicTitle(filename);
		} else {
			return null;
		}
	}

	/**
	 * Get picture title.
	 */
	public String getPictureTitle(int index) {
		if (index >= 0 && index < allpicsNames.length) {
			String filename = allpicsNames[index];
			return getPicTitle(filename);
		} else {
			return null;
		}
	}

	/**
	 * Remove suffix and return title.
	 */
	private String getPicTitle(String filename) {
		// Titles live under title/ with the extension swapped for .txt, so sunset.jpg reads
		// title/sunset.txt. A name whose only dot comes first, like .hidden, keeps it and becomes
		// .hidden.txt.
		final int last_dot = filename.lastIndexOf('.');
		if (last_dot > 0) {
			filename = filename.substring(0, last_dot);
		}
		filename += ".txt";
		try {
			InputStream inputStream = assets.open(TITLES_DIR + "/" + filename);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream));
			// Only the first line is the title, and an empty file gives null.
			String s = in.readLine();
			in.close();
			return s;
		} catch (IOException e) {
			Log.w(TAG, "title for file:" + filename + " not loaded:"
					+ e.getMessage());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void initPrevPicReferences() {
		// The empty reference only supplies its runtime class, so the result is a real
		// SoftReference array filled with nulls.
		SoftReference<Bitmap> obj = new SoftReference<Bitmap>(null);
		previewBitmaps = (SoftReference<Bitmap>[]) Array.newInstance(obj
				.getClass(), allPicCount);
	}

	private void excludeUnwantedPictures() {
		List<String> outList = new ArrayList<String>(allPicCount);
		// Names past the end of picsPrefs are always kept: with 10 pictures and 8 stored settings,
		// pictures 8 and 9 show regardless.
		for (int i = 0; i < allpicsNames.length; i++) {
			if (i < picsPrefs.length) {
				PictureSpecificPrefs picPrefs = picsPrefs[i];
				if (picPrefs.isShow()) {
					outList.add(allpicsNames[i]);
				}
			} else {
				outList.add(allpicsNames[i]);
			}
		}
		// If every picture is hidden, picNames is empty and loadBitmap returns null for every
		// index.
		picNames = outList.toArray(new String[] {});
	}

	private void loadPerPictureSettings() {
		FileInputStream fis = null;
		try {
			fis = context
					.openFileInput(PIC_SPECIFIC_SETTINGS_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			picsPrefs = (PictureSpecificPrefs[]) ois.readObject();
			ois.close();
			// The stamp is taken only on success, so after a failure the next refresh sees a
			// difference and tries again.
			lastPicPrefsChange = sharedPref
					.getLong(PIC_SPEC_TIMESTAMP, 0l);
		} catch (Exception e) {
			Log
					.d(TAG,
							"per picture setings load failed -> using default settings :"
									+ e.getMessage());
			closeQuietly(fis);
		}
		// A failed reload keeps any settings already in memory; defaults are built only when none
		// exist yet.
		if (picsPrefs == null) {
			initPerPictureSettings();
		}
	}

	public void refreshPerPictureSettings() {
		long actualTimepsmp = sharedPref.getLong(PIC_SPEC_TIMESTAMP, 0l);
		// Any difference triggers a reload, not only a newer value, since the stamps are compared
		// for equality.
		if (lastPicPrefsChange != actualTimepsmp) {
			loadPerPictureSettings();
			excludeUnwantedPictures();
		}
	}

	private void initPerPictureSettings() {
		picsPrefs = new PictureSpecificPrefs[allPicCount];
		for (int i = 0; i < picsPrefs.length; i++) {
			// By default every picture is shown.
			picsPrefs[i] = new PictureSpecificPrefs(true);
		}
	}

	public void savePictureSpecificSettings() {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(
					PIC_SPECIFIC_SETTINGS_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(picsPrefs);
			os.close();
		} catch (FileNotFoundException e) {
			Log
					.w(TAG,
							"per picture setings save failed !! FileNotFoundException:"
									+ e.getMessage());
			return;
		} catch (IOException e) {
			Log
					.w(TAG,
							"per picture setings save failed !! IOException:"
									+ e.getMessage());
			closeQuietly(fos);
			return;
		}
		// The stamp is written only after the file is saved, so a failed save leaves it unchanged
		// and triggers no reload. elapsedRealtime just supplies a value that differs from the
		// previous one.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(PIC_SPEC_TIMESTAMP, SystemClock
				.elapsedRealtime());
		editor.commit();
	}

	/** Closes a stream left open by a failed load or save. */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more can be released
			}
		}
	}

	public Bitmap getFreeVersionSticker(int size) {
		Bitmap bitmap = null;
		try {
			InputStream inStr = assets.open(FRRE_VERSION_STICKER);
			if (inStr != null) {
				bitmap = BitmapFactory.decodeStream(inStr);
				inStr.close();
			} else {
				Log.w(TAG, "loadBitmap() - input stream == null");
			}
		} catch (IOException e) {
			Log.w(TAG, "loadBitmap() - IOException: " + e.getMessage());
		}
		if (bitmap != null) {
			// The sticker is scaled to fit inside a size by size square.
			bitmap = BitmapUtils.scaleToFitWidhOrHeight(bitmap, size, size);
		}
		return bitmap;
	}

	/**
	 * Load next picture. At the end returns first one.
	 * 
	 * @return next picture
	 */
	public Bitmap getNextPicture(int screenWidth, int screenHeight) {
		// Starting from -1, the first call yields index 0, and after the last filtered picture it
		// wraps back to 0.
		lastPicIndex++;
		if (lastPicIndex >= picNames.length) {
			lastPicIndex = 0;
		}
		return loadBitmap(lastPicIndex, screenWidth, screenHeight);
	}

	/**
	 * Load random picture.
	 * 
	 * @return random picture
	 */
	public Bitmap getRandomPicture(int screenWidth, int screenHeight) {
		return loadBitmap(
				getRandomPicNum(picNames.length, lastPicIndex),
				screenWidth, screenHeight);
	}

	/**
	 * Load random picture.
	 * 
	 * @return random picture
	 */
	public Bitmap getRandomLandscapePicture(int screenWidth, int screenHeight) {
		return loadBitmap(
				getRandomPicNum(picNames.length, lastPicIndex),
				screenWidth, screenHeight);
	}

	/**
	 * Get actual loaded picture. If not loaded yet, load the random one.
	 * 
	 * @return Actual Bitmap
	 */
	public Bitmap getLastPicture(int screenWidth, int screenHeight) {
		// Nothing has been loaded yet, so a random picture is chosen instead of index -1.
		if (lastPicIndex < 0) {
			return getRandomLandscapePicture(screenWidth, screenHeight);
		} else {
			return loadBitmap(lastPicIndex, screenWidth, screenHeight);
		}
	}

	private int getRandomPicNum(int length, int lastNum) {
		int rnd;
		// With zero or one picture there is nothing to avoid, and the result is 0.
		if (length <= 1) {
			rnd = (int) (random.nextFloat() * length);
		} else {
			rnd = lastNum;
			// Draws again until the result differs from the last index; with lastNum -1 the first
			// draw always ends the loop.
			while (rnd == lastNum) {
				rnd = (int) (random.nextFloat() * length);
			}
		}
		return rnd;
	}

	private Bitmap loadBitmap(int index, int screenWidth, int screenHeight) {
		Bitmap bitmap = null;
		if (index >= 0 && index < picNames.length) {
			String fileName = PIC_DIR + "/" + picNames[index];
			bitmap = decodeFile(fileName, screenWidth, screenHeight);
			if (bitmap != null) {
				// lastPicIndex moves only when decoding succeeds, so a failed random pick leaves
				// the previous picture current.
				lastPicIndex = index;
			}
		}
		return bitmap;
	}

	private Bitmap decodeFile(String fileName, int screenWidth,
			int screenHeight) {
		Bitmap bitmap = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is spent before the
			// sample size is known.
			o.inJustDecodeBounds = true;
			InputStream inStr = assets.open(fileName);
			BitmapFactory.decodeStream(inStr, null, o);
			inStr.close();
			float widthScale = ((float) o.outWidth) / screenWidth;
			float heightScale = ((float) o.outHeight) / screenHeight;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The smaller ratio sets the sample size, so the side needing less shrinking decides
			// it. A 2400x1600 picture on an 800x480 screen gives ratios 3 and 3.33 and a sample
			// size of 3. Ratios below 0.5 round to 0, which BitmapFactory treats like 1, a
			// full-size decode.
			if (widthScale < heightScale) {
				o2.inSampleSize = Math.round(widthScale);
			} else {
				o2.inSampleSize = Math.round(heightScale);
			}
			// Each try opens a new stream because the bounds pass, or a failed try, read the last
			// one. Each OutOfMemoryError raises inSampleSize by one. After four failed tries null
			// is returned.
			int retries = 0;
			while (retries < 4) {
				inStr = assets.open(fileName);
				try {
					bitmap = BitmapFactory.decodeStream(inStr, null, o2);
					// The finally block still closes the stream after this return.
					return bitmap;
				} catch (OutOfMemoryError out) {
					Log.w(TAG, "loadBitmap() - OutOfMemoryError: "
							+ out.getMessage());
					o2.inSampleSize++;
				} finally {
					inStr.close();
				}
				retries++;
			}
		} catch (IOException e) {
			Log.w(TAG, "loadBitmap() - IOException: " + e.getMessage());
		}
		return bitmap;
	}

	public Bitmap getPreviewPicByIndex(int index, int desiredWidth,
			int maxHeight) {
		Bitmap b;
		// Previews index all pictures, including ones hidden from rotation.
		if (index >= 0 && index < allPicCount) {

			SoftReference<Bitmap> softRef = previewBitmaps[index];

			// A reference cleared by the system, or a cached null from a failed decode, both lead
			// to a new decode.
			if (softRef == null || softRef.get() == null) {
				String path = PIC_DIR + "/" + allpicsNames[index];
				b = getDesiredWidthPic(path, desiredWidth, maxHeight);
				previewBitmaps[index] = new SoftReference<Bitmap>(b);

			} else {
				b = softRef.get();
			}
		} else {
			b = null;
		}
		return b;
	}

	public void clearPreviewBitmapsCache() {
		// Bitmaps handed out earlier are recycled here and must not be drawn afterwards. Clearing
		// the references makes the next request decode afresh.
		for (int i = 0; i < previewBitmaps.length; i++) {
			SoftReference<Bitmap> softRef = previewBitmaps[i];
			if (softRef != null) {
				Bitmap b = softRef.get();
				if (b != null) {
					b.recycle();
				}
				softRef.clear();
			}
		}

		// The thumbnail cache exists only after the thumbnails have been listed.
		if (thumbsCache != null && thumbsCache.length > 0) {
			for (int i = 0; i < thumbsCache.length; i++) {
				SoftReference<Bitmap> softRef = thumbsCache[i];
				if (softRef != null) {
					Bitmap b = softRef.get();
					if (b != null) {
						b.recycle();
					}
					softRef.clear();
				}
			}
		}
	}

	public int getPicCount() {
		return allPicCount;
	}

	private Bitmap getDesiredWidthPic(String path, int desiredWidth,
			int maxHeight) {
		Bitmap bitmap = null;
		if (desiredWidth > 0 && maxHeight > 0) {
			InputStream inStr = null;
			try {
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				inStr = assets.open(path);
				BitmapFactory.decodeStream(inStr, null, o);
				inStr.close();
				// This is the scale that fits desiredWidth, reduced when the height would then
				// exceed maxHeight.
				float scale = (float) desiredWidth / o.outWidth;
				if (o.outHeight * scale > maxHeight) {
					scale = (float) maxHeight / o.outHeight;
				}
				// The integer sample size shrinks the picture cheaply during decode. For example,
				// a 1600x1200 picture with limits 200 and 100 gives a scale of 1/12 and a sample
				// size of 12.
				int inSampleSize = (int) (1 / scale);
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				if (inSampleSize > 1) {
					o2.inSampleSize = inSampleSize;
				}
				// The bounds pass read the first stream, so the picture is decoded from a new one.
				inStr = assets.open(path);
				Bitmap b = BitmapFactory.decodeStream(inStr, null, o2);
				inStr.close();
				if (b == null) {
					Log.w(TAG, "getPreviewPic - bitmap " + path
							+ " cannot be decoded, inSampleSize: "
							+ inSampleSize);
					return null;
				}
				// The exact scale is recomputed from the decoded size. A 133x100 result gives 1.5
				// by width, but the height would reach 150, over 100, so the scale becomes 1.0 and
				// keeps 133x100.
				scale = (float) desiredWidth / b.getWidth();
				if (b.getHeight() * scale > maxHeight) {
					scale = (float) maxHeight / b.getHeight();
				}
				bitmap = Bitmap.createScaledBitmap(b, (int) (b.getWidth()
						* scale), (int) (b.getHeight() * scale), true);
			} catch (IOException e) {
				Log.w(TAG, "IOException " + e.getMessage());
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "OutOfMemoryError " + e.getMessage());
			}
		} else {
			Log.w(TAG, "Wrong desiredWidth or maxHeight");
		}
		return bitmap;
	}

	public PictureSpecificPrefs[] getPicSpecificPrefs() {
		return picsPrefs;
	}

	private String[] thumbsPicNames = null;

	/**
	 * Soft-reference cache parallel to thumbsPicNames and created together with it.
	 */
	private SoftReference<Bitmap>[] thumbsCache = null;

	public static final String THUMB_PIC_DIR = "thumbs";

	public int getNumOfThumbinails() {
		initThumbsLoading();
		if (thumbsPicNames != null && thumbsPicNames.length != 0) {
			return thumbsPicNames.length;
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	private void initThumbsLoading() {
		// Listing is retried on every call while the names are missing or empty.
		if (thumbsPicNames == null || thumbsPicNames.length == 0) {
			try {
				thumbsPicNames = assets.list(THUMB_PIC_DIR);
				SoftReference<Bitmap> obj = new SoftReference<Bitmap>(null);
				thumbsCache = (SoftReference<Bitmap>[]) Array.newInstance(obj
						.getClass(), thumbsPicNames.length);
			} catch (IOException e) {
				Log.w(TAG, "IOException diring listing of"
						+ " full version thumbinals.");
			}
		}
	}

	public Bitmap getPreviewBitmapOfFullVerThumb(int thumbIndex,
			int desiredWidth, int maxHeight) {
		if (thumbsPicNames == null || thumbsPicNames.length == 0) {
			initThumbsLoading();
		}
		Bitmap b;
		// Thumbnails use their own index space, taken from the thumbs folder.
		if (thumbIndex >= 0 && thumbIndex < thumbsPicNames.length) {

			SoftReference<Bitmap> softRef = thumbsCache[thumbIndex];

			if (softRef == null || softRef.get() == null) {
				String path = THUMB_PIC_DIR + "/" + thumbsPicNames[thumbIndex];
				b = getDesiredWidthPic(path, desiredWidth, maxHeight);
				thumbsCache[thumbIndex] = new SoftReference<Bitmap>(b);
			} else {
				b = softRef.get();
			}
		} else {
			b = null;
		}
		return b;
	}

	/**
	 * Get picture title.
	 */
	public String getFullVerThumbTitle(int index) {
		// This relies on the thumbnails already being listed by getNumOfThumbinails or
		// getPreviewBitmapOfFullVerThumb.
		if (index >= 0 && index < thumbsPicNames.length) {
			String filename = thumbsPicNames[index];
			return getPicTitle(filename);
		} else {
			return null;
		}
	}
}
