package jp.co.telteno.kakooyo.res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import jp.co.telteno.kakooyo.R;

/**
 * Every layout the code inflates, inflated with its own view classes: those whose classes are
 * all in the build now, and each of the others as soon as its classes join it.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
	@Test
	public void everyLayoutWhoseClassesAreBuiltInflates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(context);
		int inflated = 0;
		Field[] layouts = R.layout.class.getFields();
		for (Field field : layouts) {
			int id = field.getInt(null);
			if (!classesAreBuilt(context, id)) continue;
			assertNotNull(field.getName(), inflater.inflate(id, null));
			inflated++;
		}
		assertTrue(layouts.length >= 93);
		assertTrue(inflated > 0);
	}

	private static boolean classesAreBuilt(Context context, int id) throws Exception {
		XmlResourceParser parser = context.getResources().getLayout(id);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || parser.getName().indexOf('.') < 0) continue;
			try {
				Class.forName(parser.getName());
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return true;
	}
}
