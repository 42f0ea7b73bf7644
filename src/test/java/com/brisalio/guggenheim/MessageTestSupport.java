package com.brisalio.guggenheim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.brisalio.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** For the push, alert, message and settings tests: the content files, the coachmark, and the alarms that fall due. */
class MessageTestSupport
{
	static void write(File dir, String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Goes through the first-run coachmark to its Done, which starts the messages session. */
	static void finishCoachmark(Phone phone)
	{
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		for (int i = 0; i < 8 && !phone.tap("Done"); i++)
			phone.tap("btn_next");
	}

	/** Delivers, as the phone's alarm service would, every alarm whose time has come. */
	static int fireDueAlarms(Phone phone)
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		int fired = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms()))
			if (a.getTriggerAtMs() <= System.currentTimeMillis()) {
				alarms.fireAlarm(a);
				fired++;
			}
		phone.settle(300);
		return fired;
	}
}
