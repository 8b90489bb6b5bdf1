package cz.pribetec.touch.gogh_free;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every id in the committed R classes names, in the package aapt built, the resource it is for. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void committedIdsMatchThePackagedResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, cz.pribetec.touchofimpress.R.class }) {
			for (Class<?> type : r.getClasses()) {
				for (Field f : type.getFields()) {
					assertEquals("cz.pribetec.touch.gogh_free:" + type.getSimpleName() + "/" + f.getName(),
							res.getResourceName(f.getInt(null)));
				}
			}
		}
	}
}
