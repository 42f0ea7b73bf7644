package com.brisalio.guggenheim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest
{
	@Test
	public void menuShowsTaggedItemOnTaggedDeviceAndReplacesContent() throws Exception
	{
		File content = ContentCopy.make();
		// every device gets the tag "staff", which the menu's "Staff notes" item asks for
		Files.write(new File(content, "devices.json").toPath(), "{\"*\": \"staff\"}".getBytes());
		Phone.serve(content);
		Phone phone = Phone.homePastCoachmark();

		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.waitFor("STAFF NOTES", 3000));
		String menu = phone.screen();
		assertTrue(menu, menu.indexOf("PAST EXHIBITIONS") < menu.indexOf("MAP"));
		// the messages item carries the new-message badge, minor items a smaller text
		assertTrue(menu, menu.contains("1 new >"));
		assertTrue(size("PAST EXHIBITIONS", phone) < size("MAP", phone));

		assertTrue(phone.tap("PAST EXHIBITIONS"));
		assertTrue(phone.waitFor("ARCHIVE", 3000));
		assertTrue(ShadowLog.getLogsForTag("TristanLogger").stream().anyMatch(l -> l.msg.startsWith("SideMenu_Activated")));
		assertFalse(phone.screen().contains("STAFF NOTES"));

		assertTrue(phone.tap("toolbar_button_menu"));
		// a text-size restart replays the open menu before the first layout: the front still dims
		// in a slide's time (frames come only as time passes, as on a phone)
		ShadowChoreographer.setPaused(true);
		((HomeActivity) phone.activity()).toggleFontSize(null);
		phone.settle(1000);
		assertTrue(phone.activity().findViewById(R.id.dim_view).getAnimation().getDuration() < 1000);
	}

	private static float size(String text, Phone phone)
	{
		for (View v : phone.views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				return ((TextView) v).getTextSize();
		throw new AssertionError(text);
	}
}
