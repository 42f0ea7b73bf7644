/*
 * Checks that a device tagged to force the language prompt shows Choose language, and that picking
 * Español and accepting the download leads to Spanish content and a Spanish active snapshot.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Datastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LanguageChoiceTest
{
	@Test
	public void forcedPromptChoosingSpanishDownloadsAndShowsSpanish() throws Exception
	{
		File dir = ContentCopy.make();
		// This device tag is what brings up the Choose language dialog on start.
		ContentCopy.deviceTags(dir, "force_language_selection");
		Phone.serve(dir);
		Phone phone = Phone.start();
		assertTrue(phone.screen(), phone.waitFor("Choose language", 20000));
		assertTrue(phone.tap("Español"));
		assertTrue(phone.screen(), phone.waitFor("Download now?", 20000));
		assertTrue(phone.tap("Yes"));
		assertTrue(phone.screen(), phone.waitFor("La cafetería cierra temprano hoy.", 30000));
		// The text check alone could pass on a screen showing other content; the snapshot's
		// language confirms the Spanish bundle was the one activated.
		assertEquals("es", Datastore.get_active_snapshot().language);
	}
}
