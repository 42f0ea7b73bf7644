/*
 * Checks in-app alert selection against the last seen alert id. It uses a copy of the content,
 * served locally, so alerts.json can be rewritten or deleted between calls to popAlert. After each
 * change the test checks whether the alert activity appears and what getLastAlertID holds.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InAppAlertTest
{
	@Test
	public void aSeenAlertDoesNotShowAgainAndOnlyTheNextUnseenOneDoes() throws Exception
	{
		File content = ContentCopy.make();
		Phone.serve(content);
		Phone phone = Phone.home();
		// The initial content's alerts leave id 1 recorded as seen once the home screen is up.
		assertEquals(1, InAppAlerts.getLastAlertID());

		// With the content unchanged there is no unseen alert, so the phone stays on the home
		// activity.
		InAppAlerts.popAlert();
		phone.settle(1500);
		assertTrue(phone.activity() instanceof HomeActivity);

		// 0 and 1 are seen; of 2 and 3 only 2 shows now, 3 at the next call
		MessageTestSupport.write(content, "alerts.json", "{\"data\": [" + alert(0, "Old news.") + ", " + alert(1, "The cafe closes early today.") + ", "
				+ alert(2, "The garden is open late.") + ", " + alert(3, "The shop has a sale.") + "]}");
		InAppAlerts.popAlert();
		assertTrue(phone.waitFor("The garden is open late.", 5000));
		assertTrue(phone.activity() instanceof InAppAlertActivity);
		phone.tap("Close");
		// Closing alert 2 records it as the last one seen, and alert 3 is left for a later call.
		assertEquals(2, InAppAlerts.getLastAlertID());

		// the alerts server failing shows nothing and keeps the last one seen
		assertTrue(new File(content, "alerts.json").delete());
		InAppAlerts.popAlert();
		phone.settle(1500);
		assertFalse(phone.activity() instanceof InAppAlertActivity);
		assertEquals(2, InAppAlerts.getLastAlertID());

		// an alert whose expiry date has passed is skipped for the next unseen one
		MessageTestSupport.write(content, "alerts.json", "{\"data\": [" + alert(3, "The shop had a sale last year.").replace("4102444800000", "946684800000") + ", "
				+ alert(4, "The shop has a sale.") + "]}");
		InAppAlerts.popAlert();
		assertTrue(phone.waitFor("The shop has a sale.", 5000));
		assertFalse(phone.screen().contains("last year"));
		phone.tap("Close");
		assertEquals(4, InAppAlerts.getLastAlertID());
	}

	private static String alert(int id, String text)
	{
		// Each alert gets the same expiry value and English text with an empty href.
		return "{\"id\": " + id + ", \"date_expires\": 4102444800000, \"i18n\": {\"en\": {\"text\": \"" + text + "\", \"href\": \"\"}}}";
	}
}
