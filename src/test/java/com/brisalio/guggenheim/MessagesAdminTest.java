package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.guggenheim.db.GuggenheimDatastore;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessagesAdminTest
{
	@Test
	public void sessionLengthAndFakeDateRestartTheSession() throws Exception
	{
		File content = ContentCopy.make();
		MessageTestSupport.write(content, "devices.json", "{\"*\": \"dev_flag=test_messages\"}");
		Phone.serve(content);
		Phone phone = Phone.home();
		MessageTestSupport.finishCoachmark(phone);
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("SETTINGS"));
		assertTrue(phone.waitFor("MESSAGES", 3000));
		assertTrue(phone.tap("MESSAGES"));
		// the default feed: the welcome message waits a minute into the session, the gallery one for its beacon
		String panel = phone.screen();
		assertTrue(panel, panel.contains("Session duration\n0 min") && panel.contains("Queued count\n2"));
		assertTrue(panel, panel.contains("Last fetch\n" + new DateTime().toString("yyyy-MM-dd")));

		// a reset with nothing set leaves the session as it is
		DateTime session = GuggenheimDatastore.get().userConfig().messageSessionStartTime(null);
		assertTrue(phone.tap("Reset messages"));
		assertEquals(session, GuggenheimDatastore.get().userConfig().messageSessionStartTime(null));

		// a session that has run a minute already: the welcome message is due now
		assertTrue(phone.tap("Session duration"));
		for (View v : phone.views())
			if (v instanceof NumberPicker)
				((NumberPicker) v).setValue(1);
		assertTrue(phone.tap("OK"));
		assertTrue(phone.screen(), phone.screen().contains("1 min"));
		assertEquals(2, MessageTestSupport.fireDueAlarms(phone));
		assertTrue(phone.screen(), phone.waitFor("Take the rotunda tour: keypad 101.", 3000));

		// a fake date before the messages' times: the session restarts with nothing due
		assertTrue(phone.tap("System time"));
		for (View v : phone.views())
			if (v instanceof DatePicker)
				((DatePicker) v).updateDate(2019, 5, 1);
			else if (v instanceof TimePicker) {
				((TimePicker) v).setCurrentHour(10);
				((TimePicker) v).setCurrentMinute(0);
			}
		assertTrue(phone.tap("OK"));
		assertTrue(phone.screen(), phone.screen().contains("2019-06-01 10:0"));
		assertEquals(0, MessageTestSupport.fireDueAlarms(phone));
		assertEquals(1, MessageInbox.get().getMessages().size());

		assertTrue(phone.tap("Reset messages"));
		assertTrue(phone.screen(), phone.screen().contains("0 min"));
		assertFalse(phone.screen().contains("2019-06-01"));
	}
}
