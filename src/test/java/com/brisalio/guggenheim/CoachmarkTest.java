package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.GuggenheimDatastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoachmarkTest
{
	@Test
	public void pagesSaveTheChoicesAndShowOnce() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// a phone with Bluetooth LE, switched off: the coachmark has its Bluetooth page
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.waitFor("Welcome to the guide.", 3000));

		phone.tap("btn_next");
		assertTrue(phone.waitFor("Bluetooth not allowed", 2000));
		phone.activity().findViewById(R.id.btn_bluetooth).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

		phone.tap("btn_next");
		assertTrue(phone.tap("Español"));
		phone.tap("btn_next");
		boolean messages = MessageInbox.get().isEnabled();
		assertTrue(phone.tap("Enable messages"));
		assertEquals(!messages, MessageInbox.get().isEnabled());
		// large fonts restart the screen: the coachmark comes back with the language picked
		HomeActivity before = (HomeActivity) phone.activity();
		assertTrue(phone.tap("Enable large fonts"));
		phone.settle(1000);
		HomeActivity home = (HomeActivity) phone.activity();
		assertTrue(home != before && home.isLargeFontSize());

		phone.tap("btn_next");
		// Bluetooth LE reported missing on the last page: the pages stay those the popup showed
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		phone.settle(500);
		assertTrue(phone.tap("Done"));
		assertFalse(home.isUriWithSchemeOnPopupStack("setup-coachmark"));
		NearMeController.Prefs config = GuggenheimDatastore.get().userConfig();
		assertTrue(config.coachmarksShown(false));
		assertEquals("es", config.defaultLanguage(""));

		// back on the carousel it doesn't open again
		phone.tap("toolbar_button_exhibition");
		phone.settle(500);
		assertTrue(home.getPopupUriStack().isEmpty());
	}
}
