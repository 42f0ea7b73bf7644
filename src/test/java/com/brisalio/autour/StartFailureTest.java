/*
 * Checks that when the content server is unreachable, start ends on the Download failed dialog
 * over the Autour launcher screen, and Back then quits the app.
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
public class StartFailureTest
{
	@Test
	public void serverDownShowsTheFailureDialogAndBackQuits() throws Exception
	{
		boolean[] quit = ContentCopy.watchQuit();
		// The server is started and at once stopped, so the app's requests find nothing listening.
		Phone.serve(new File("stubs/server/content")).stop();
		Phone phone = Phone.start();
		assertTrue(phone.screen(), phone.waitFor("Download failed", 20000));
		// The dump begins with the launcher screen's title and a dialog marker, so the failure is
		// shown there and not on a later activity.
		assertTrue(phone.screen().startsWith("== Autour + dialog"));
		phone.back();
		phone.settle(2000);
		assertTrue(quit[0]);
	}
}
