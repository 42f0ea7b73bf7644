/*
 * Checks end to end that a device tagged for staging is shown the Admin bundle choice, and that
 * picking Staging and accepting the download ends in HomeActivity with snapshot 101 active.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdminBundleTest
{
	@Test
	public void stagingDeviceChoosesTheStagingSnapshot() throws Exception
	{
		File dir = ContentCopy.make();
		// These device tags are what bring up the Admin dialog, whose rows read Head, Staging,
		// Production in that order.
		ContentCopy.deviceTags(dir, "staging,head");
		Phone.serve(dir);
		Phone phone = Phone.start();
		assertTrue(phone.screen(), phone.waitFor("Admin", 20000));
		assertTrue(phone.screen().contains("Head\nStaging\nProduction"));
		assertTrue(phone.tap("Staging"));
		assertTrue(phone.screen(), phone.waitFor("Download now?", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("HomeActivity", 30000));
		// The datastore's active snapshot after the restart proves the Staging pick, not the
		// production default, was downloaded.
		assertEquals(101, Datastore.get_active_snapshot().uid);
	}
}
