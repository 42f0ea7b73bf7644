package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Test
	public void popupSlideReplacePushBackAndRecreate() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		HomeActivity home = (HomeActivity) phone.activity();
		// popup: the first-run coachmark; back closes it and stays on the carousel
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		assertTrue(home.isUriWithSchemeOnPopupStack("setup-coachmark"));
		// a popup over it opens once, however often its link is followed
		home.goToUri(Uri.parse("exhibition://1001?nav=popup"));
		assertTrue(phone.waitFor("Until March", 3000));
		home.goToUri(Uri.parse("exhibition://1001?nav=popup"));
		phone.settle(500);
		assertEquals(2, home.getPopupUriStack().size());
		phone.back();
		assertTrue(phone.waitFor("Welcome to the guide.", 3000));
		// without Bluetooth LE (as here) the coachmark skips its Bluetooth page
		phone.tap("btn_next");
		assertTrue(phone.waitFor("Español", 2000));
		assertFalse(phone.screen().contains("Permissions"));
		// large fonts restart the activity: content and popup come back, the coachmark only once
		phone.tap("btn_next");
		assertTrue(phone.tap("Enable large fonts"));
		assertNotSame(home, phone.activity());
		home = (HomeActivity) phone.activity();
		assertTrue(phone.waitFor("Enable large fonts", 3000));
		assertEquals(1, home.getPopupUriStack().size());
		assertTrue(home.getPopupUriStack().get(0).toString().contains("selectedCoachmark=2"));
		phone.back();
		assertFalse(home.isUriWithSchemeOnPopupStack("setup-coachmark"));
		assertFalse(phone.screen().contains("Welcome"));
		assertTrue(phone.screen().contains("exhibition_poster_image"));
		// slide: the menu; replace from it brings the front back with the new content
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.waitFor("PAST EXHIBITIONS", 3000));
		assertFalse(phone.screen().contains("STAFF NOTES"));
		assertEquals(Uri.parse("menu://?nav=slide_left"), home.getSlideUri());
		assertTrue(phone.tap("PAST EXHIBITIONS"));
		assertTrue(phone.waitFor("ARCHIVE", 3000));
		assertFalse(phone.screen().contains("exhibition_poster_image"));
		// back from a side panel slides the front in again, it doesn't leave the activity
		phone.tap("toolbar_button_menu");
		phone.back();
		assertFalse(home.isFinishing());
		assertTrue(phone.screen().contains("ARCHIVE"));
		// recreate: the content comes back from the saved state
		recreate(phone);
		assertNotSame(home, phone.activity());
		assertTrue(phone.waitFor("ARCHIVE", 3000));
		home = (HomeActivity) phone.activity();
		// the menu was closed, so it doesn't slide open again
		assertNull(home.getSlideUri());
		// push: a URI without nav opens a new activity that knows its ancestors; back returns
		home.goToUri(Uri.parse("exhibitions://current"));
		phone.settle(500);
		HomeActivity pushed = (HomeActivity) phone.activity();
		assertNotSame(home, pushed);
		assertTrue(pushed.isUriWithSchemeOnContentStack("exhibitions"));
		assertTrue(phone.waitFor("exhibition_poster_image", 3000));
		phone.back();
		assertTrue(pushed.isFinishing());
		assertTrue(phone.waitFor("ARCHIVE", 3000));
	}

	@Test
	public void linkedUrisKeepLanguageAndColour()
	{
		Uri base = Uri.parse("tour://1101?lang=es&color=-16777216&nav=replace");
		assertEquals(Uri.parse("stop://1201?lang=es&color=-16777216"), HomeActivity.buildFromUri(base, "stop://", 1201));
		// colour 0 and no language leave both out
		assertEquals(Uri.parse("stop://1201"), HomeActivity.buildUri(0, null, "stop://", 1201));
	}

	/** Recreates the top activity as Android does on a configuration change (Phone has no such command). */
	@SuppressWarnings("unchecked")
	static void recreate(Phone phone) throws Exception
	{
		Field f = Phone.class.getDeclaredField("stack");
		f.setAccessible(true);
		((Deque<ActivityController<? extends Activity>>) f.get(phone)).peek().recreate();
		phone.settle(500);
	}
}
