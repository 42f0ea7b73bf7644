package com.brisalio.guggenheim;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brisalio.Phone;
import com.brisalio.autour.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
	@Test
	public void infoPageComesFromTheLocalServerAndItsLinksNavigate() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		// the map's entrance links to the information page
		assertTrue(phone.tap("toolbar_button_map"));
		assertTrue(phone.tap("Entrance"));
		assertTrue(phone.tap("More information"));
		// the page comes from the app's local server
		assertTrue(phone.screen(), phone.waitFor("Open daily 10:00 to 17:30.", 3000));
		assertTrue(phone.screen().contains("MORE INFORMATION"));
		// the server runs only while the activity is resumed
		ActivityController<? extends Activity> top = top(phone);
		top.pause();
		phone.settle(300);
		try {
			new Socket("127.0.0.1", Hosts.http_local_port()).close();
			throw new AssertionError("served while paused");
		} catch (ConnectException expected) {
		}
		top.resume();
		// a link in the page goes back into the app's navigation
		assertTrue(phone.tap("Museum map"));
		assertTrue(phone.waitFor("Rotunda", 3000));
		// a page that isn't in the content says so instead
		((HomeActivity) phone.activity()).goToUri(android.net.Uri.parse("internal://pages/nosuch.html?nav=replace"));
		assertTrue(phone.screen(), phone.waitFor("pages/nosuch.html is not implemented", 3000));
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> top(Phone phone) throws Exception
	{
		Field f = Phone.class.getDeclaredField("stack");
		f.setAccessible(true);
		return ((Deque<ActivityController<? extends Activity>>) f.get(phone)).peek();
	}
}
