/*
 * Drives the app on a simulated phone from the menu's type list to a sculpture's essay, records
 * the text sizes of the result tile and the essay, then taps the font-size button. It checks that
 * the screen is rebuilt as a new activity with a font scale of 1.25 and text grown by that factor,
 * and that going back shows the earlier list at the same large scale. The helper reads a text
 * view's size from whichever activity is current at the time of the call.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TextSizeTest
{
	/**
	 * Looks the view up in the current activity, so a call made after the font change measures the
	 * rebuilt screen rather than the old one.
	 */
	private static float textSize(Phone phone, int id)
	{
		return ((TextView) phone.activity().findViewById(id)).getTextSize();
	}

	@Test
	public void theFontButtonRestartsTheScreensAtTheLargeSize() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("By type"));
		assertTrue(phone.screen(), phone.waitFor("Sculpture", 5000));
		assertTrue(phone.tap("Sculpture"));
		assertTrue(phone.screen(), phone.waitFor("Square, 1992", 5000));
		float tile = textSize(phone, R.id.search_result_item_text);
		assertTrue(phone.tap("search_result_item_text"));
		assertTrue(phone.screen(), phone.waitFor("A steel square.", 5000));
		float essay = textSize(phone, R.id.detail_text);
		// Kept so the test can prove that the font change replaces this activity instead of
		// resizing it in place.
		Activity small = phone.activity();
		// no location on the map: two buttons, with their words
		assertTrue(phone.tap("Font size"));
		assertTrue(phone.screen(), phone.waitFor("A steel square.", 5000));
		// A different instance means the activity was restarted to apply the new configuration.
		assertNotSame(small, phone.activity());
		assertTrue(((HomeActivity) phone.activity()).isLargeFontSize());
		assertEquals(1.25f, phone.activity().getResources().getConfiguration().fontScale, 0.001f);
		// The tolerance of half a pixel absorbs rounding; for example, 40 px before the change
		// must become about 50 px after it.
		assertEquals(essay * 1.25f, textSize(phone, R.id.detail_text), 0.5f);
		// the list below, made at the small size, comes back at the large one
		phone.back();
		assertTrue(phone.screen(), phone.waitFor("Square, 1992", 5000));
		// The list was built at the small size before the change, so a grown tile shows it was
		// rebuilt on return.
		assertEquals(tile * 1.25f, textSize(phone, R.id.search_result_item_text), 0.5f);
	}
}
