/*
 * Walks the settings screen on the stub content, on a phone with Bluetooth LE that is switched
 * off, opening one section after another on the same activity. It checks that a malformed
 * sectionsOpen value falls back to the default section, and that language and message choices
 * reach the datastore and inbox. It also checks that the Bluetooth row asks Android to enable the
 * adapter, that a downloaded guide can be deleted, and that switching to large font recreates the
 * activity with its open sections.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Checkable;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.network.DownloadSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest
{
	@Test
	public void settingsChangeLanguageMessagesFontBluetoothAndDownloads() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// a phone with Bluetooth LE, switched off
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		// Back dismisses the first-run coachmark, so later taps reach the home screen.
		phone.back();
		HomeActivity home = (HomeActivity) phone.activity();
		// sections kept in the address must be five: a shorter list opens the default one only
		home.goToUri(Uri.parse("internal://settings/?nav=replace&sectionsOpen=01"));
		phone.settle(500);
		// With sectionsOpen=01 ignored, only the language section is open: its English row shows
		// and the font section's rows do not.
		assertTrue(phone.screen(), phone.screen().contains("English") && !phone.screen().contains("Regular font"));

		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("SETTINGS"));
		assertTrue(phone.screen(), phone.waitFor("PREFERRED AUDIO LANGUAGE", 3000));
		assertTrue(phone.tap("Español"));
		assertEquals("es", GuggenheimDatastore.get().userConfig().defaultLanguage(""));

		assertTrue(phone.tap("MESSAGES"));
		assertTrue(phone.tap("Enable messages"));
		assertFalse(MessageInbox.get().isEnabled());
		assertFalse(((Checkable) phone.activity().findViewById(R.id.messages_enabled_checkbox)).isChecked());
		// the admin rows are for devices flagged test_messages
		assertFalse(phone.screen().contains("Session duration"));

		phone.tap("BLUETOOTH AND LOCATION");
		phone.activity().findViewById(R.id.bluetooth_disabled).performClick();
		// The shadow application records started activities instead of launching them, so the
		// enable request can be read back.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

		// the downloads, in delete mode: the downloaded English guide is offered for deletion
		assertTrue(phone.tap("ADD OR REMOVE DOWNLOADS"));
		assertTrue(phone.screen(), phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.screen(), phone.waitFor("Delete this download?", 2000));
		assertTrue(phone.tap("OK"));
		// Deletion completes asynchronously: this polls for up to 20 × 100 ms, 2 s, for the set to
		// leave COMPLETE.
		for (int i = 0; i < 20 && GuggenheimDatastore.getTourDownloader().getDownloadSet(1101, "en").getDownloadState() == DownloadSet.Status.COMPLETE; i++)
			phone.settle(100);
		assertNotSame(DownloadSet.Status.COMPLETE, GuggenheimDatastore.getTourDownloader().getDownloadSet(1101, "en").getDownloadState());

		// a large font restarts the screen with the open sections kept
		assertTrue(phone.tap("FONT SIZE"));
		assertTrue(phone.tap("Large font"));
		phone.settle(1000);
		assertNotSame(home, phone.activity());
		// Enable messages is still visible after the restart, so the messages section opened
		// earlier stays open.
		assertTrue(phone.screen(), phone.waitFor("Enable messages", 3000));
		assertTrue(((HomeActivity) phone.activity()).isLargeFontSize());
	}
}
