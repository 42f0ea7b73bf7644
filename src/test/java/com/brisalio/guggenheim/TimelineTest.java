/*
 * Tests the exhibition timeline screen and the timeline model. The screen test opens the timeline,
 * touches a year in the year spinner to move the item spinner, applies a filter that hides items
 * and years, and opens an item's detail through its more button. The model tests check how an
 * item's filter list is chosen, how a basic item becomes one image page, and when an introduction
 * item is offered. The helpers find a shown text view by its exact text and send a synthetic tap
 * to a spinner.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.Media;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.widget.InfiniteSpinner;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest
{
	@Test
	public void picksAYearFiltersAndOpensAnItem() throws Exception
	{
		// a phone's player reads the length of the local file; Robolectric's needs it given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.screen(), phone.waitFor("Timeline", 5000));
		assertTrue(phone.tap("Timeline"));
		assertTrue(phone.screen(), phone.waitFor("Forty years of shapes.", 5000));
		InfiniteSpinner items = (InfiniteSpinner) phone.activity().findViewById(R.id.content_spinner);
		// a finger on the year 1992 brings its first item: introduction, Red Circle, Sketchbook
		touch(phone, shown(phone, "1992"));
		// Index 2 is the third item, Sketchbook, the first one in 1992.
		assertEquals(2, items.getSelectedIndex());
		assertTrue(phone.tap("View all"));
		assertTrue(phone.tap("painting"));
		// With the painting filter the introduction stays at 0 and Red Circle moves to index 1.
		assertEquals(1, items.getSelectedIndex());
		// The filter also drops years whose items don't match, so 1992 disappears from the year
		// spinner.
		assertFalse(phone.screen().contains("1992"));
		((View) shown(phone, "Red Circle").getParent()).findViewById(R.id.more).performClick();
		assertTrue(phone.screen(), phone.waitFor("Painted.", 5000));
	}

	@Test
	public void anItemsFilterListWinsAndAnEmptyFilterMatchesNothing()
	{
		Timeline.Item item = new Timeline.Item();
		item.filter = "";
		// An empty filter string gives an empty list, not a list holding one empty name.
		assertTrue(item.getFilters().isEmpty());
		item.filter = "painting";
		assertEquals(Arrays.asList("painting"), item.getFilters());
		item.filters = Arrays.asList("sculpture");
		// Once the list is set, the single filter field is ignored.
		assertEquals(Arrays.asList("sculpture"), item.getFilters());
	}

	@Test
	public void aBasicItemOpensAsOneImagePageAndAnUnknownTypeAsNone()
	{
		Timeline timeline = new Timeline();
		timeline.name = "shapes";
		Timeline.Item item = new Timeline.Item();
		item.type = "basic";
		item.title = "Red Circle";
		item.image_id = 2004;
		List<Media> pages = item.toMediaList("en", timeline);
		assertEquals(1, pages.size());
		assertEquals("image", pages.get(0).kind);
		// The page name is the item title, then "__#Timeline__", then the timeline's name.
		assertEquals("Red Circle__#Timeline__shapes", pages.get(0).name);
		assertEquals(2004, pages.get(0).i18n.get("en").images.get(0).image_id);
		item.type = "quote";
		// A type other than basic yields no pages at all.
		assertTrue(item.toMediaList("en", timeline).isEmpty());
	}

	@Test
	public void theIntroductionIsOfferedOnlyWithTextOrAThumbnail()
	{
		Timeline timeline = new Timeline();
		timeline.i18n = ImmutableMap.of("en", new Timeline.ByLanguage());
		// A language entry with neither text nor a thumbnail gives no introduction item.
		assertNull(timeline.introToItem("en"));
		timeline.thumbnail_id = 2005;
		// Spanish falls back to English
		assertEquals(2005, timeline.introToItem("es").image_id);
	}

	/**
	 * Returns the first text view whose whole text equals the given string, failing with a dump of
	 * the screen so a missed match shows what was there.
	 */
	static TextView shown(Phone phone, String text)
	{
		for (View v : phone.views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				return (TextView) v;
		throw new AssertionError(text + " not shown:\n" + phone.screen());
	}

	/** A finger down and up on a spinner item (spinners take taps themselves, not their items). */
	static void touch(Phone phone, View item)
	{
		View spinner = (View) item.getParent();
		// The item's left and top are relative to the spinner, so its centre is already in the
		// spinner's own coordinates, as the touch events need.
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event follows 50 ms after the down event at the same point, which reads as a tap,
		// and the settle lets the spinner react before the caller checks.
		spinner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		phone.settle(500);
	}
}
