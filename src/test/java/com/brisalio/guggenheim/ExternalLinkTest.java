/*
 * Checks that web, mail and phone links start an outside ACTION_VIEW activity carrying the link's
 * URI, and that the device tag "links=false" stops them. Started activities are read from
 * Robolectric's application shadow one at a time, so each goToUri is followed by exactly one
 * started() read.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkTest
{
	@Test
	public void webMailAndPhoneLinksLeaveTheAppUnlessLinksAreOff() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("What's On"));
		assertTrue(phone.waitFor("Morning tour of the rotunda", 10000));
		// the override sends this event straight to the museum's web page
		Intent view = WhatsOnTest.tapForIntent(phone, "Morning tour of the rotunda\n10:30—11:30 am");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.museum.example/events/morning-tour"), view.getData());
		// The referrer extra is expected to hold the activity's own EXTRA_REFERRER_URL constant.
		assertEquals(HomeActivity.EXTRA_REFERRER_URL, view.getStringExtra(Intent.EXTRA_REFERRER));
		// the app's own nav option stays inside; mail and phone links leave the app too
		HomeActivity home = (HomeActivity) phone.activity();
		home.goToUri(Uri.parse("http://www.museum.example/visit?nav=popup"));
		// The started URI no longer has the nav=popup parameter, so the app's own option does not
		// leak into the outside link.
		assertEquals(Uri.parse("http://www.museum.example/visit"), started().getData());
		home.goToUri(Uri.parse("mailto:info@museum.example"));
		assertEquals(Uri.parse("mailto:info@museum.example"), started().getData());
		home.goToUri(Uri.parse("tel:+15550100"));
		assertEquals(Uri.parse("tel:+15550100"), started().getData());
		// with the device tag links=false (as a later device answer may bring) a link does nothing
		Device device = Datastore.get_active_device();
		device.tags = "links=false";
		// Storing the edited device makes its tags the ones the link checks read.
		Datastore.set_active_device(device);
		assertNull(WhatsOnTest.tapForIntent(phone, "Morning tour of the rotunda\n10:30—11:30 am"));
		home.goToUri(Uri.parse("tel:+15550100"));
		// Null means no activity was started since the last read.
		assertNull(started());
		assertTrue(phone.settle(300).screen().contains("Morning tour of the rotunda"));
	}

	private static Intent started()
	{
		// getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
		// next one, or null once none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
