/*
 * Runs the message flow on a content copy. Its messages.json holds a session-time message, a
 * beacon message, one whose active times are over, and one without an identifier. The test checks
 * that only the first two are queued, that due alarms deliver the session message as the banner,
 * that ranging a beacon delivers the beacon message, that losing the beacon restores the earlier
 * banner, and that tapping the banner opens the message and marks it read. The range helper stands
 * in for the beacon library by calling the ranging notifiers directly, and fireDueAlarms stands in
 * for the alarm service. A final step checks timed dismissal on MessageController.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.guggenheim.ui.MessageController;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageBannerTest
{
	/**
	 * The active-times entry replaces $ROOM$ with "rotunda", which is why the banner later reads
	 * "Take the rotunda tour.".
	 */
	private static final String ALWAYS = "\"active_times\": [{\"start\": \"2020-01-01 00:00\", \"end\": \"2099-12-31 23:59\", \"replace_fields\": {\"room\": \"rotunda\"}}]";

	@Test
	public void sessionAndBeaconMessagesReachTheInboxAndShowAsTheBanner() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File content = ContentCopy.make();
		// one second into the session; one second at beacon 1902; one whose times are over; one without an identifier
		MessageTestSupport.write(content, "messages.json", "["
				+ "{\"identifier\": \"welcome\", \"hash\": \"w\", \"message_duration\": 30, \"dismissal_rule\": \"timed\", \"required_session_duration\": 1, \"trigger_constraint\": \"session_time\", "
				+ ALWAYS + ", \"beacon_ids\": [], \"trigger_frequency\": \"once\", \"content\": {\"category\": \"Welcome\", \"text\": \"Take the $ROOM$ tour.\", \"link_url\": \"tour://1101\", \"link_text\": \"Start the tour\"}},"
				+ "{\"identifier\": \"gallery\", \"hash\": \"g\", \"dismissal_rule\": \"beacon_lost\", \"required_beacon_duration\": 1, \"trigger_constraint\": \"beacon\", "
				+ ALWAYS + ", \"beacon_ids\": [1902], \"trigger_frequency\": \"per_beacon\", \"content\": {\"category\": \"Nearby\", \"text\": \"You are next to Red Circle.\", \"link_url\": \"artwork://1301\", \"link_text\": \"See the artwork\"}},"
				+ "{\"identifier\": \"over\", \"hash\": \"o\", \"trigger_constraint\": \"none\", \"active_times\": [{\"start\": \"2020-01-01 00:00\", \"end\": \"2020-01-02 00:00\"}], \"trigger_frequency\": \"always\", \"content\": {\"text\": \"Gone.\"}},"
				+ "{\"hash\": \"x\", \"trigger_constraint\": \"none\", " + ALWAYS + ", \"trigger_frequency\": \"always\", \"content\": {\"text\": \"Nobody's.\"}}]");
		Phone.serve(content);
		Phone phone = Phone.home();
		MessageTestSupport.finishCoachmark(phone);
		// Of the four messages, the one whose times are over and the one without an identifier are
		// not queued.
		assertEquals(2, MessageManager.get().adminNumMessagesQueued());

		phone.settle(1200);
		// Settling 1.2 s passes the one-second session requirement, so two alarms are due by then.
		assertEquals(2, MessageTestSupport.fireDueAlarms(phone));
		assertTrue(phone.screen(), phone.waitFor("Take the rotunda tour.", 3000));
		// a "once" message already in the inbox isn't added again
		int inbox = MessageInbox.get().getMessages().size();
		// Re-adding the first inbox message leaves the count unchanged.
		MessageInbox.get().addMessage(MessageInbox.get().getMessages().get(0));
		assertEquals(inbox, MessageInbox.get().getMessages().size());

		// a phone with Bluetooth on ranges beacon 1902 for more than a second
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		phone.settle(300);
		// The first sighting adds nothing because the one-second beacon duration has not passed
		// yet. The sighting 1.2 s later adds the beacon message.
		range(phone, true);
		assertEquals(inbox, MessageInbox.get().getMessages().size());
		phone.settle(1200);
		range(phone, true);
		assertEquals(inbox + 1, MessageInbox.get().getMessages().size());
		assertTrue(phone.screen(), phone.waitFor("You are next to Red Circle.", 3000));

		// unseen for 13 s, the beacon is lost: its message leaves and the one it displaced returns
		phone.settle(13500);
		range(phone, false);
		assertTrue(phone.screen(), phone.waitFor("Take the rotunda tour.", 3000));

		// the banner opens the message, which is then read
		int unread = MessageInbox.get().getNewMessageCount();
		assertTrue(phone.tap("Take the rotunda tour."));
		assertTrue(phone.screen(), phone.waitFor("Start the tour", 3000));
		// Opening the message from the banner lowers the new-message count by one.
		assertEquals(unread - 1, MessageInbox.get().getNewMessageCount());

		// a message shown for one second, replaced at once by one without a time limit, stays
		MessageManager.MessageContent timed = message("timed", 1L), lasting = message("lasting", null);
		// The timed one-second message is replaced at once by one with a null duration. After 2 s
		// of idle main looper, the replacement is still active, so the first message's timer did
		// not dismiss it.
		MessageController.get().setActiveNotification(timed);
		MessageController.get().setActiveNotification(lasting);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertSame(lasting, MessageController.get().getActiveNotification());
	}

	private static MessageManager.MessageContent message(String identifier, Long seconds)
	{
		MessageManager.Message message = new MessageManager.Message();
		message.identifier = identifier;
		message.dismissal_rule = "timed";
		message.message_duration = seconds;
		message.content = new MessageManager.Message.Content();
		message.content.text = identifier;
		// The time window is wide enough to cover the test's run.
		MessageManager.Message.Time always = new MessageManager.Message.Time();
		always.start = "2020-01-01 00:00";
		always.end = "2099-12-31 23:59";
		MessageManager.MessageContent content = new MessageManager.MessageContent(message, always);
		content.sentGAEventForNotification = true;
		return content;
	}

	/** What the library does with a scan that sees beacon 1902 (near) or nothing: each ranging region's notifiers get it. */
	private static void range(Phone phone, boolean near)
	{
		Beacon gallery = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
		BeaconManager library = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		// Every notifier gets the scan once for every ranged region.
		for (Region region : library.getRangedRegions())
			for (RangeNotifier notifier : library.getRangingNotifiers())
				notifier.didRangeBeaconsInRegion(near ? Arrays.asList(gallery) : Collections.<Beacon>emptyList(), region);
		// Lets the work the notifiers posted run before the caller checks the inbox.
		phone.settle(200);
	}
}
