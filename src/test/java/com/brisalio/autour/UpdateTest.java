package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.R;
import com.brisalio.util.Platform;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	private static Intent battery(int plugged)
	{
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	@Test
	public void plugInFindsTheNewSnapshotAndRestartsIntoIt() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// the loader's receiver learns the unplugged state when it registers
		app.sendStickyBroadcast(battery(0));
		File dir = ContentCopy.make();
		Phone.serve(dir);
		Phone phone = Phone.home();
		// the current card image, fetched when the carousel showed it
		File oldCard = Platform.getFile("files/2001_1.png");
		assertTrue(oldCard.exists());

		// the server publishes snapshot 102: the archived exhibition is current again, the card image has a new version
		ContentCopy.edit(dir, "site.json", "\"version_id\": 1", "\"version_id\": 2");
		ContentCopy.edit(dir, "site.json", "\"production_id\": 100", "\"production_id\": 102");
		ContentCopy.edit(dir, "objects/1002-exhibition-archived.json", "\"version_id\": 1", "\"version_id\": 2");
		ContentCopy.edit(dir, "objects/1002-exhibition-archived.json", "\"2020-01-31\"", "null");
		ContentCopy.edit(dir, "objects/2001-file.json", "\"version_id\": 1", "\"version_id\": 2");
		// update_on_start_charge is on unless the device record turns it off
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
		assertTrue(phone.screen(), phone.waitFor("An optional download", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("Autour", 10000));
		assertTrue(phone.screen(), phone.waitFor("HomeActivity", 30000));
		assertEquals(102, Datastore.get_active_snapshot().uid);
		assertEquals(2, ((ViewGroup) phone.activity().findViewById(R.id.pagination)).getChildCount());
		assertFalse(oldCard.exists());
	}

	@Test
	public void updatePeriodTagIsMinutesOrAWeeklySlotAndAnUnreadableTagAnHour()
	{
		DateTime monday = LoaderMediator.mkdate(1, 3, 10);
		assertEquals(Duration.standardMinutes(30), LoaderMediator.durationUntilNext("30", monday));
		// days 2 and 6, any hour, minutes 15 and 45: Tuesday 00:15
		assertEquals(new Duration(monday, LoaderMediator.mkdate(2, 0, 15)), LoaderMediator.durationUntilNext("2/6;*;15/45", monday));
		assertEquals(Duration.standardMinutes(60), LoaderMediator.durationUntilNext("every half hour", monday));
	}
}
