/*
 * Runs a first start against the stub content: accept the download, close the notice, and land on
 * HomeActivity with one carousel card. A second start, with everything cached, opens HomeActivity
 * without any dialog.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.brisalio.Phone;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void downloadsContentAndOpensHomeOnCurrentExhibitions() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.start();
		assertTrue(phone.waitFor("Download now?", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("The cafe closes early today.", 30000));
		// Close dismisses the notice whose text was just awaited, which lets the home screen take
		// over.
		assertTrue(phone.tap("Close"));
		assertTrue(phone.activity() instanceof HomeActivity);
		// one card: the archived exhibition is not in the carousel
		assertEquals(1, ((ViewGroup) phone.activity().findViewById(R.id.pagination)).getChildCount());
		// Connecting to the local HTTP port checks that something still accepts connections there
		// after home opens; the socket is closed at once.
		new Socket("127.0.0.1", Hosts.http_local_port()).close();

		// a second start, with everything cached, goes to the home screen without asking
		Phone again = Phone.start();
		assertTrue(again.screen(), again.waitFor("HomeActivity", 20000));
		assertTrue(again.dialogs().isEmpty());
	}
}
