package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.guggenheim.R;
import com.brisalio.util.Platform;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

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
		// a slow phone: the update completes before the restarted launcher activity starts
		for (View v : phone.views())
			if (v instanceof TextView && "Yes".equals(((TextView) v).getText().toString()))
				v.performClick();
		for (long end = System.currentTimeMillis() + 30000; activeSnapshot() != 102 && System.currentTimeMillis() < end; )
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(phone.screen(), phone.waitFor("Autour", 10000));
		assertTrue(phone.screen(), phone.waitFor("HomeActivity", 30000));
		assertEquals(102, Datastore.get_active_snapshot().uid);
		assertEquals(2, ((ViewGroup) phone.activity().findViewById(R.id.pagination)).getChildCount());
		assertFalse(oldCard.exists());

		// after the restart, the next snapshot is still offered on the charger
		ContentCopy.edit(dir, "site.json", "\"version_id\": 2", "\"version_id\": 3");
		ContentCopy.edit(dir, "site.json", "\"production_id\": 102", "\"production_id\": 103");
		ContentCopy.edit(dir, "objects/2001-file.json", "\"version_id\": 2", "\"version_id\": 3");
		app.sendStickyBroadcast(battery(0));
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC));
		assertTrue(phone.screen(), phone.waitFor("An optional download", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("Autour", 10000));
		assertTrue(phone.screen(), phone.waitFor("HomeActivity", 30000));
		assertEquals(103, Datastore.get_active_snapshot().uid);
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

	/** The active snapshot's id, or -1 while the loader switches snapshots and none reads as active. */
	private static long activeSnapshot()
	{
		Snapshot snapshot = Datastore.get_active_snapshot();
		return snapshot == null ? -1 : snapshot.uid;
	}
}
