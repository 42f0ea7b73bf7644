/*
 * Walks from the exhibition poster to its full artwork list and into two of its artworks. The test
 * checks that More opens a related slide for artwork 1302, and that an artwork opened from this
 * list shows its long essay. It also checks that the caption goes from gone to visible on a tap,
 * and that the third toolbar button opens a map URI for artwork 1301. Before the walk, the media
 * info provider makes every source report 5000 ms of audio with no preparation delay.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ArtworkDetailTest
{
	/** Taps the artwork tile whose text ends with the given title line. */
	private static boolean tapTile(Phone phone, String title)
	{
		// Matches the first TextView whose text ends with the title and clicks its grandparent,
		// which is the tile. It returns false when no text matches.
		for (View v : phone.views())
			if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(title)) {
				((View) v.getParent().getParent()).performClick();
				phone.settle(300);
				return true;
			}
		return false;
	}

	@Test
	public void opensAnExhibitionsArtworkWithItsEssayCaptionMoreAndMap() throws Exception
	{
		// the phone's player knows how long the exhibition's audio is
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.screen(), phone.waitFor("View all artworks in Shapes", 5000));
		assertTrue(phone.tap("View all artworks in Shapes"));
		assertTrue(phone.screen(), phone.waitFor("Square, 1992", 5000));
		assertTrue(tapTile(phone, "Square, 1992"));
		assertTrue(phone.screen(), phone.waitFor("A steel square.", 5000));
		assertTrue(phone.tap("More"));
		// The slide URI doubles as the failure message; 1302 is the id of the square opened above.
		assertTrue(String.valueOf(((HomeActivity) phone.activity()).getSlideUri()), ((HomeActivity) phone.activity()).getSlideUri().toString().startsWith("related://artwork/1302?"));
		// Two backs leave the related slide and then the artwork, returning to the list.
		phone.back();
		phone.back();
		assertTrue(phone.screen(), phone.waitFor("SHAPES ARTWORKS", 5000));
		assertTrue(tapTile(phone, "Red Circle, 1959"));
		// the exhibition's list asks for the long essay
		assertTrue(phone.screen(), phone.waitFor("The long essay: one red circle", 5000));
		View caption = phone.activity().findViewById(R.id.detail_caption_container);
		assertEquals(View.GONE, caption.getVisibility());
		assertTrue(phone.tap("Caption"));
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertTrue(phone.screen(), phone.screen().contains("Oil on canvas, 100 x 100 cm. 59.1"));
		// font, share and location: the artwork's location is on the map
		ViewGroup toolbar = (ViewGroup) phone.activity().findViewById(R.id.detail_toolbar);
		// The three toolbar children are font, share and location, so index 2 is the location
		// button.
		assertEquals(3, toolbar.getChildCount());
		toolbar.getChildAt(2).performClick();
		phone.settle(1000);
		// The map is read from the intent of the activity that is current after the click.
		Uri map = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertTrue(String.valueOf(map), map.toString().startsWith("map://artwork/1301?"));
	}
}
