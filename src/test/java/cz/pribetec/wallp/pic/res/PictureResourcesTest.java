/*
 * Checks PictureResources against a saved picture selection file written here, the way the
 * selection screen saves it. It covers a file shorter than the asset list, a file that hides every
 * picture, and how titles are looked up.
 */
package cz.pribetec.wallp.pic.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import cz.pribetec.wallp.prefs.PictureSpecificPrefs;

import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules that the wallpaper and the picture selection rest on; assets/pic holds blue, green, red. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureResourcesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes one PictureSpecificPrefs per flag, in asset order, to picspec.obj, the file
	 * PictureResources reads when it is constructed.
	 */
	private void save(boolean... show) throws Exception {
		PictureSpecificPrefs[] prefs = new PictureSpecificPrefs[show.length];
		for (int i = 0; i < show.length; i++) {
			prefs[i] = new PictureSpecificPrefs(show[i]);
		}
		ObjectOutputStream os = new ObjectOutputStream(app.openFileOutput("picspec.obj", Context.MODE_PRIVATE));
		os.writeObject(prefs);
		os.close();
	}

	/**
	 * Advances the sequence by one picture and returns that picture's title.
	 */
	private String next(PictureResources res) {
		res.getNextPicture(300, 500);
		return res.getLastPictuteTitle();
	}

	@Test
	public void shorterSavedSettingsShowTheNewPicturesAndSequenceWraps() throws Exception {
		// Only blue has a saved entry, and it is hidden.
		save(false);
		PictureResources res = new PictureResources(app);
		// Green and red have no saved entry and are shown; after red the sequence wraps back to
		// green, skipping hidden blue.
		assertEquals(Arrays.asList("Green", "Red", "Green"), Arrays.asList(next(res), next(res), next(res)));
	}

	@Test
	public void everyPictureHiddenGivesNoPicture() throws Exception {
		save(false, false, false);
		PictureResources res = new PictureResources(app);
		// Every picture getter returns null when nothing is ticked, and so does the title.
		assertNull(res.getNextPicture(300, 500));
		assertNull(res.getRandomPicture(300, 500));
		assertNull(res.getLastPicture(300, 500));
		assertNull(res.getLastPictuteTitle());
	}

	@Test
	public void titleComesFromTitleFileWithOrWithoutExtension() throws Exception {
		PictureResources res = new PictureResources(app);
		// getPicTitle is private and is called through reflection; a bare "blue" is looked up the
		// same way as "blue.png".
		assertEquals("Blue", ReflectionHelpers.callInstanceMethod(res, "getPicTitle",
				ClassParameter.from(String.class, "blue")));
		assertNull(ReflectionHelpers.callInstanceMethod(res, "getPicTitle",
				ClassParameter.from(String.class, "nosuch.png")));
	}
}
