/*
 * Checks that a site asking for a newer minimum app version leads to the deprecation message, and
 * that pressing Back then quits the app.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest
{
	@Test
	public void siteAskingForANewerAppShowsDeprecatedAndQuits() throws Exception
	{
		File dir = ContentCopy.make();
		// the app is 1.0 (manifest versionName)
		ContentCopy.edit(dir, "site.json", "\"min_version\": null", "\"min_version\": \"1.1\"");
		// quit[0] is the flag read after Back and a two-second settle to see that the app quit.
		boolean[] quit = ContentCopy.watchQuit();
		Phone.serve(dir);
		Phone phone = Phone.start();
		assertTrue(phone.screen(), phone.waitFor("this version of the app is deprecated", 20000));
		phone.back();
		phone.settle(2000);
		assertTrue(quit[0]);
	}
}
