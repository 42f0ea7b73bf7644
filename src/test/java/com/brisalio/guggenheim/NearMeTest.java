package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Model;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.guggenheim.db.BeaconRelationship;
import com.brisalio.guggenheim.ui.ItemCard;
import com.brisalio.widget.IrregularGridView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearMeTest
{
	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

	/** What the library does with a scan: each ranging region's notifiers get the beacons inside it. */
	private static void range(Beacon... beacons)
	{
		BeaconManager library = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		for (Region region : library.getRangedRegions())
			for (RangeNotifier notifier : library.getRangingNotifiers())
				notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
	}

	private static Beacon beacon(int major, int minor)
	{
		return new Beacon.Builder().setId1(UUID).setId2("" + major).setId3("" + minor).setRssi(-60).setTxPower(-59).build();
	}

	@Test
	public void rangedBeaconsShowCardsThatOpenTheOverlayOrTheItem() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// a beacon record with no major or minor, and nothing to show, stands for all beacons of its uuid
		File content = ContentCopy.make();
		Files.write(new File(content, "objects/1903-beacon.json").toPath(), ("{\"id\": 1903, \"version_id\": 1, \"type\": \"beacon\", \"name\": \"hall\", \"tags\": \"\", \"uuid\": \"" + UUID + "\", \"refs\": []}").getBytes("UTF-8"));
		Phone.serve(content);
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.waitFor("NEAR ME", 3000));
		assertTrue(phone.tap("NEAR ME"));
		// Robolectric's phone has no Bluetooth LE
		assertTrue(phone.screen(), phone.waitFor(app.getString(R.string.NEARME_UNSUPPORTED_TITLE), 3000));
		// the message and its buttons get the height they need at this screen size
		for (int id : new int[] {R.id.nearme_info_center, R.id.nearme_reset})
			assertTrue(phone.activity().findViewById(id).getHeight() > 0);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertTrue(phone.screen(), phone.waitFor(app.getString(R.string.NEARME_BLUETOOTH_TITLE), 3000));
		assertTrue(phone.activity().findViewById(R.id.nearme_button_center).getHeight() > 0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		phone.settle(500);
		assertFalse(phone.screen(), phone.screen().contains(app.getString(R.string.NEARME_UNSUPPORTED_TITLE)));
		assertTrue(phone.screen().contains(app.getString(R.string.NEAR_ME)));

		// beacon 1902 ("gallery": stop 1201, artwork 1301) hides 1901 ("entrance") by config/beacon_relationships.json
		range(beacon(1, 1), beacon(1, 2));
		phone.settle(1500);
		IrregularGridView grid = (IrregularGridView) phone.activity().findViewById(R.id.stops_grid);
		List<View> cards = grid.getGridViews();
		assertEquals(phone.screen(), 2, cards.size());
		assertTrue(phone.screen().contains("[2]"));

		// the stop has two languages: its card opens the overlay
		assertTrue(phone.tap("image"));
		assertTrue(phone.screen(), phone.waitFor("English", 2000));
		assertTrue(phone.screen().contains("Look"));
		assertTrue(phone.tap("close_button"));

		// the artwork card (cards carry no text, so tapped as the view itself) opens the artwork
		for (View card : cards)
			if (((ItemCard) card.getTag()).getBaseModel().uid == 1301)
				card.performClick();
		phone.settle(1000);
		Uri shown = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertEquals("artwork://1301", shown.getScheme() + "://" + shown.getHost());
	}

	@Test
	public void aSentinelInRangeHidesTheBeaconsItDenies() throws Exception
	{
		AutourBeacon entrance = Model.objectmapper.readValue(new File("stubs/server/content/objects/1901-beacon.json"), AutourBeacon.class);
		AutourBeacon gallery = Model.objectmapper.readValue(new File("stubs/server/content/objects/1902-beacon.json"), AutourBeacon.class);
		// a stray null entry in the config is skipped
		String config = new String(Files.readAllBytes(new File("stubs/server/content/files/config/beacon_relationships.json").toPath()), "UTF-8");
		List<BeaconRelationship> rules = Model.objectmapper.readValue(config.replaceFirst("\\[", "[null, "), new TypeReference<List<BeaconRelationship>>() {});
		BeaconRelationship.applyRelationships(rules, Arrays.asList(entrance, gallery));
		assertTrue(entrance.isHidden());
		assertFalse(gallery.isHidden());
		// once the gallery is out of range the entrance shows again
		BeaconRelationship.applyRelationships(rules, Arrays.asList(entrance));
		assertFalse(entrance.isHidden());
	}
}
