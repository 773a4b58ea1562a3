/*
 * Inflates every layout resource found by reflection over R.layout, each with no parent view, and
 * fails on the first layout that does not inflate.
 */
package jp.co.telteno.kakooyo.res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telteno.kakooyo.R;

/**
 * Every layout the code inflates, inflated with its own view classes.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {
	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LayoutInflater inflater = LayoutInflater.from(context);
		Field[] layouts = R.layout.class.getFields();
		for (Field field : layouts) {
			// The field name is the assertion message, so a failure names the layout; the field's
			// static int value is the resource id.
			assertNotNull(field.getName(), inflater.inflate(field.getInt(null), null));
		}
		// An empty or short field list would let the loop pass while inflating little or nothing,
		// so the count is held to a lower bound as well.
		assertTrue(layouts.length >= 93);
	}

}
