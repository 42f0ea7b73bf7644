/*
 * Drives the home screen through Robolectric to check that both the current-exhibition carousel
 * and the past-exhibitions archive open an exhibition popup. The test seeds a stale carousel index
 * and a media length, serves the stub content, checks the pagination dots, taps the poster, backs
 * out, and then opens a card from the menu's archive grid. After each step it reads the activity's
 * popup URI stack.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.brisalio.Phone;
import com.brisalio.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionBrowseTest
{
	@Test
	public void carouselAndPastGridOpenTheExhibitionPopup() throws Exception
	{
		// a stored carousel index from a longer list than today's falls back to the first poster
		Preferences.create(ExhibitionListController.Pref.class, RuntimeEnvironment.getApplication()).setSelectedIndex(7);
		// the popup plays the exhibition's audio inline; Robolectric's player needs its length told
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		HomeActivity home = (HomeActivity) phone.activity();
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.pagination);
		// One dot means the stub content holds a single current exhibition, so the stored index 7
		// is out of range and the checked dot at position 0 shows the fallback.
		assertEquals(1, dots.getChildCount());
		assertTrue(((Checkable) dots.getChildAt(0)).isChecked());

		assertTrue(phone.tap("exhibition_poster_image"));
		// Only the prefix is compared, so the rect parameter's value is never checked.
		assertTrue(home.getPopupUriStack().toString(), home.getPopupUriStack().get(0).toString().startsWith("exhibition://1001?nav=popup&rect="));
		phone.back();
		assertTrue(home.getPopupUriStack().isEmpty());

		phone.tap("toolbar_button_menu");
		phone.tap("PAST EXHIBITIONS");
		assertTrue(phone.waitFor("ARCHIVE", 3000));
		phone.settle(500);
		int cards = 0;
		// The post-increment counts every card but clicks only the first, and the assertion below
		// then requires exactly one card.
		for (View v : phone.views())
			if (v instanceof ExhibitionCardView && cards++ == 0)
				v.performClick();
		assertEquals(1, cards);
		phone.settle(300);
		assertTrue(home.getPopupUriStack().toString(), home.getPopupUriStack().get(0).toString().startsWith("exhibition://1002?nav=popup&past=true"));
	}
}
