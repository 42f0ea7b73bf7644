/*
 * Checks the exhibition popup. An unknown exhibition id pushes nothing. The poster opens a popup
 * whose text, logo, inline audio and links are checked, and each link must push a screen with the
 * expected content URI. Two more tests call helpers directly: one merges tour language codes into
 * a language list, and one inserts rebuilt views after an anchor in a vertical list. The
 * assertOpens helper assumes that back returns to the very activity that was showing before the
 * tap.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.ui.CommonVerticalList;
import com.brisalio.guggenheim.ui.LanguagePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionPopupTest
{
	@Test
	public void posterOpensPopupWithDateAudioToursAndLinks() throws Exception
	{
		// The host's part: the phone's media player knows the length of any audio file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		HomeActivity home = (HomeActivity) phone.activity();
		// a link to an exhibition the content doesn't hold opens nothing
		home.goToUri(Uri.parse("exhibition://9999?nav=popup"));
		phone.settle(300);
		// The check is by scheme, so any exhibition popup left on the stack would fail it, not
		// just one for id 9999.
		assertFalse(home.isUriWithSchemeOnPopupStack("exhibition"));

		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Until March", 3000));
		String screen = phone.screen();
		for (String shown : new String[] {"Circles and squares from two painters.", "AUDIO", "SELECT TOUR", "[English]", "Rotunda tour",
				"View all artworks in Shapes", "Shapes in Motion videos", "How the circle came about", "Where they worked"})
			assertTrue(shown, screen.contains(shown));
		ImageView logo = (ImageView) home.findViewById(R.id.exhibition_popup_logo);
		// The logo arrives asynchronously, so this polls up to 30 times at 100 ms each and stops
		// as soon as a drawable is set.
		for (int i = 0; i < 30 && logo.getDrawable() == null; i++)
			phone.settle(100);
		assertNotNull(logo.getDrawable());
		// inline audio: the exhibition's audio is loaded and plays
		assertTrue(phone.screen().contains("1:00"));
		assertTrue(phone.tap("play_pause_btn"));
		// The play button's checked state tracks playback, and the second tap toggles it back
		// before the link checks.
		assertTrue(((Checkable) home.findViewById(R.id.play_pause_btn)).isChecked());
		phone.tap("play_pause_btn");

		assertOpens(phone, "More information", "internal://pages/info.html");
		assertOpens(phone, "View all artworks in Shapes", "artworklist://exhibition/501");
		assertOpens(phone, "Shapes in Motion videos", "videos://exhibition/1001");
		assertOpens(phone, "How the circle came about", "story://STORY/1401");
		assertOpens(phone, "Timeline", "timeline://1501");
		assertOpens(phone, "Where they worked", "timelinemap://1601");
	}

	/** Taps a link of the popup, checks the screen it pushes and comes back. */
	private static void assertOpens(Phone phone, String link, String target)
	{
		// Kept so the final assertion can prove that back returned to this same activity.
		HomeActivity popup = (HomeActivity) phone.activity();
		assertTrue(link, phone.tap(link));
		phone.settle(500);
		Uri shown = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertEquals(target, shown.getScheme() + "://" + shown.getAuthority() + shown.getPath());
		phone.back();
		assertEquals(popup, phone.activity());
	}

	@Test
	public void tourLanguagesAreTheUnionOfKnownCodes()
	{
		// The input sets are {es, en} and {es, xx}. The unknown "xx" is dropped and the duplicate
		// "es" counts once. The expected result is EN before ES, even though "es" comes first in
		// the input.
		assertEquals(Arrays.asList(LanguageManager.Language.EN, LanguageManager.Language.ES),
				LanguagePopup.languagesFromItemLanguages(Arrays.asList(new HashSet<>(Arrays.asList("es", "en")), new HashSet<>(Arrays.asList("es", "xx")))));
	}

	@Test
	public void rebuiltTourButtonsKeepTheirPlaceAfterTheHeader()
	{
		LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
		CommonVerticalList vert = new CommonVerticalList(null, layout);
		View header = new View(layout.getContext()), later = new View(layout.getContext()), a = new View(layout.getContext()), b = new View(layout.getContext());
		vert.addView(header, 0, 0);
		vert.addView(later, 0, 0);
		// Before this call, header is at 0 and later is at 1. Views added after the anchor go in
		// order behind it: a lands at 1, b at 2 (after a, not before it), and later moves to 3.
		vert.setInsertionPointAfter(header);
		vert.addView(a, 0, 0);
		vert.addView(b, 0, 0);
		assertEquals(1, layout.indexOfChild(a));
		assertEquals(2, layout.indexOfChild(b));
		assertEquals(3, layout.indexOfChild(later));
		// an anchor that is gone puts the next views at the end
		vert.setInsertionPointAfter(new View(layout.getContext()));
		View c = new View(layout.getContext());
		vert.addView(c, 0, 0);
		assertEquals(c, layout.getChildAt(4));
	}
}
