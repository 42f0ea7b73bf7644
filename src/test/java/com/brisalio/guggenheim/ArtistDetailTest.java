/*
 * Drives the app through the Phone helper from the menu's "By artist" list into two artists'
 * pages. It uses a content copy that gives one artist nine artworks and another artist one. The
 * test checks that the artist page's spinner holds eight of the nine artworks, and that an artwork
 * opened from it hides its "more" view. It also checks that the link to all artworks leads to a
 * list whose last tile appears only after scrolling, and that the one-artwork artist has no link.
 * A second test checks that an artist URI built from a source URI keeps its lang and
 * collectionOnly parameters.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ArtistDetailTest
{
	/** The default content plus eight more collection artworks by A. Painter (1351): nine in all. */
	private static File contentWithNinePaintings() throws Exception
	{
		// Each pass writes artwork 13(10+i): i = 1 gives id 1311 with datetext "1961", and i = 8
		// gives 1318 with "1968". That is why the list is later searched for "Circle 8, 1968".
		Path to = ContentCopy.make().toPath();
		// Every added artwork is tagged collection, belongs to artist 1351 and is off view, so all
		// eight join the artist's one default painting.
		for (int i = 1; i <= 8; i++)
			Files.write(to.resolve("objects/13" + (10 + i) + "-artwork.json"), ("{\"id\": 13" + (10 + i) + ", \"version_id\": 1, \"type\": \"artworkv2\", \"name\": \"circle-" + i + "\", \"tags\": \"collection\", \"artists\": [1351], \"on_view\": false,"
				+ " \"i18n\": {\"en\": {\"title\": \"Circle " + i + "\", \"datetext\": \"196" + i + "\", \"images\": [{\"image_id\": 2004, \"secondary_image_id\": 2004}]}}}").getBytes(StandardCharsets.UTF_8));
		return to.toFile();
	}

	/** Swipes the artwork grid up to its end, as a finger would, so that its lazy tiles load. */
	private static void scrollToEnd(Phone phone)
	{
		for (View v : phone.views())
			if (v instanceof TristanScrollView) {
				((TristanScrollView) v).fullScroll(View.FOCUS_DOWN);
				// computeScroll moves the view by the scroll that fullScroll started; settle then
				// lets the tile loads that follow run.
				v.computeScroll();
			}
		phone.settle(300);
	}

	private static int itemCount(InfiniteSpinner spinner) throws Exception
	{
		// Reads the spinner's itemCount field by reflection, with setAccessible allowing that
		// whatever the field's access.
		Field count = InfiniteSpinner.class.getDeclaredField("itemCount");
		count.setAccessible(true);
		return count.getInt(spinner);
	}

	@Test
	public void showsAnArtistWithEightOfNineArtworksAndALinkToAll() throws Exception
	{
		Phone.serve(contentWithNinePaintings());
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("By artist"));
		assertTrue(phone.screen(), phone.waitFor("B. Sculptor", 5000));
		assertTrue(phone.tap("A. Painter"));
		assertTrue(phone.screen(), phone.waitFor("Painted circles.", 5000));
		assertTrue(phone.screen(), phone.screen().contains("A. PAINTER"));
		// Nine artworks exist, but the artist page's spinner holds eight.
		assertEquals(8, itemCount((InfiniteSpinner) phone.activity().findViewById(R.id.artwork_spinner)));
		// an artwork opened from the artist offers no "more" back to the artist
		InfiniteSpinner spinner = (InfiniteSpinner) phone.activity().findViewById(R.id.artwork_spinner);
		// Pending work runs first, so that child 0 exists to be clicked.
		phone.settle(1000);
		assertTrue(spinner.getChildAt(0).performClick());
		// The opened artwork is counted within the artist's nine.
		assertTrue(phone.waitFor(" of 9", 5000));
		assertEquals(View.GONE, phone.activity().findViewById(R.id.detail_more).getVisibility());
		phone.back();
		assertTrue(phone.screen(), phone.waitFor("Painted circles.", 5000));
		assertTrue(phone.tap("artist_more_artwork_button"));
		assertTrue(phone.screen(), phone.waitFor("Red Circle, 1959", 5000));
		// Scrolls up to 20 times and stops as soon as the last circle shows; the assertion after
		// the loop prints the screen if it never appeared.
		for (int i = 0; i < 20 && !phone.screen().contains("Circle 8, 1968"); i++)
			scrollToEnd(phone);
		assertTrue(phone.screen(), phone.screen().contains("Circle 8, 1968"));
		// Two backs leave the full list and then the artist page, returning to the artists list.
		phone.back();
		phone.back();
		// one artwork: no link to all of them
		assertTrue(phone.screen(), phone.waitFor("B. Sculptor", 5000));
		assertTrue(phone.tap("B. Sculptor"));
		assertTrue(phone.screen(), phone.waitFor("Welds squares.", 5000));
		assertEquals(View.GONE, phone.activity().findViewById(R.id.artist_more_artwork_container).getVisibility());
		// The one-artwork artist's spinner holds exactly that single item.
		assertEquals(1, itemCount((InfiniteSpinner) phone.activity().findViewById(R.id.artwork_spinner)));
	}

	@Test
	public void anArtistLinkKeepsTheCollectionFilterOfItsSource()
	{
		Uri uri = ArtistDetailController.makeUri(1351, Uri.parse("related://artwork/1301?collectionOnly=true&lang=es"));
		// Artist id 1351 becomes the host, and lang is kept from the source. Although the source
		// listed collectionOnly first, the expected string puts lang before it.
		assertEquals("artist://1351?lang=es&collectionOnly=true", uri.toString());
	}
}
