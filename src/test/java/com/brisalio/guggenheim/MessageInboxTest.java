/*
 * Checks the messages inbox on the stub content. A link to an unknown message opens an empty popup
 * and marks nothing. Opening the listed message marks it read and hides its unread circle, and the
 * message's link then pushes its page.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessageInboxTest
{
	@Test
	public void listOpensAMessageThatIsMarkedReadAndFollowsItsLink() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		phone.back();
		// no session runs before the coachmark's Done or a first beacon, so nothing is queued
		assertEquals(0, MessageManager.get().adminNumMessagesQueued());
		HomeActivity home = (HomeActivity) phone.activity();

		// a link to a message the inbox doesn't hold opens an empty popup and marks nothing
		home.goToUri(Uri.parse("messages://9999?nav=popup"));
		phone.settle(300);
		// The one new message is still unread after the popup for the unknown id.
		assertEquals(1, MessageInbox.get().getNewMessageCount());
		home.goBack();
		phone.settle(300);

		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("MESSAGES"));
		assertTrue(phone.screen(), phone.waitFor("Welcome to the museum.", 3000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.read_circle).getVisibility());

		assertTrue(phone.tap("Welcome to the museum."));
		assertTrue(phone.screen(), phone.waitFor("Visitor information", 3000));
		assertEquals(0, MessageInbox.get().getNewMessageCount());
		// INVISIBLE rather than GONE, so the row keeps its layout once read.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.read_circle).getVisibility());

		assertTrue(phone.tap("Visitor information"));
		phone.settle(500);
		Uri shown = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		// Comparing scheme, authority and path ignores any query on the pushed URI.
		assertEquals("internal://pages/info.html", shown.getScheme() + "://" + shown.getAuthority() + shown.getPath());
	}
}
