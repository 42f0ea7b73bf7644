/*
 * Tests the tour language choice. The screen test picks Spanish in the exhibition popup, checks
 * the tour title, the saved default language and a language-change log entry, then changes the
 * saved preference directly and expects the selector to follow only to a language it offers. The
 * unit test checks the fallback for an unknown code and the subtext for a language with missing
 * stops.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.db.LanguageManager.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TourLanguageTest
{
	@Test
	public void popupSwitchesTheTourLanguageAndFollowsTheSavedPreference() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		// Back dismisses the welcome screen so the exhibition poster can be tapped.
		phone.back();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));

		assertTrue(phone.tap("English"));
		assertTrue(phone.tap("Español"));
		assertTrue(phone.screen(), phone.waitFor("Recorrido de la rotonda", 2000));
		assertFalse(phone.screen().contains("Rotunda tour"));
		// The choice is saved as the user's default language.
		assertEquals("es", GuggenheimDatastore.get().userConfig().defaultLanguage(""));
		assertTrue(ShadowLog.getLogsForTag("TristanLogger").stream().anyMatch(l -> l.msg.startsWith("Language_Changed")));

		// the preference changed elsewhere: the language selector follows it, but not to a language the popup doesn't offer
		GuggenheimDatastore.get().userConfig().setDefaultLanguage("de");
		phone.settle(300);
		// German isn't offered, so the selector stays on Spanish.
		assertTrue(phone.screen().contains("[Español]"));
		GuggenheimDatastore.get().userConfig().setDefaultLanguage("en");
		assertTrue(phone.screen(), phone.waitFor("[English]", 2000));
	}

	@Test
	public void anUnknownCodeIsEnglishAndALanguageSomeStopsLackSaysSo()
	{
		assertEquals(Language.EN, Language.of("xx"));
		// The predicate returns true for Spanish only, so Spanish gets the subtext and English
		// none.
		LanguageManager manager = new LanguageManager(RuntimeEnvironment.getApplication(), "es", language -> language == Language.ES);
		assertEquals("Some stops in English", manager.getSubtextFor(Language.ES));
		assertNull(manager.getSubtextFor(Language.EN));
	}
}
