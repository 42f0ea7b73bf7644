/*
 * Covers the exhibition's map screen end to end and three pieces of its data logic. The first test
 * opens the map from the exhibition poster, clicks the first pin, then the popup's title, and
 * expects the item's text. The others build bare model objects: a pin's location string parsed
 * into map fractions, a pin colour taken from its matching filter or else a default, and a year's
 * check for whether any of its pins match a filter.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import com.brisalio.Phone;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.widget.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimelineMapTest
{
	@Test
	public void aPinOpensItsPopupAndThePopupItsItem() throws Exception
	{
		// a phone's player reads the length of the local file; Robolectric's needs it given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.screen(), phone.waitFor("Where they worked", 5000));
		assertTrue(phone.tap("Where they worked"));
		assertTrue(phone.screen(), phone.waitFor("WHERE THEY WORKED", 5000));
		// Gives the map time to place its pins, so the annotation layout has a child to click.
		phone.settle(2000);
		MapView map = (MapView) phone.activity().findViewById(R.id.map);
		// Pins are clicked directly on the annotation layout, since they carry no text for a tap
		// by label.
		map.getAnnotationLayout().getChildAt(0).performClick();
		assertTrue(phone.screen(), phone.waitFor("Studio", 5000));
		assertTrue(phone.tap("Studio"));
		assertTrue(phone.screen(), phone.waitFor("The first studio.", 5000));
	}

	@Test
	public void aPinSitsAtItsFractionOfTheMapAndABadLocationOffIt()
	{
		TimelineMap.Annotation pin = new TimelineMap.Annotation();
		pin.location = "0.5,0.25";
		// The location is "x,y" as fractions of the map, so "0.5,0.25" lands half way across and a
		// quarter of the way down.
		assertEquals(new PointF(0.5f, 0.25f), pin.getLocation());
		pin.location = "0.5";
		// A string without both parts gives (-1000, -1000), a point far outside the map, rather
		// than an error.
		assertEquals(new PointF(-1000, -1000), pin.getLocation());
	}

	@Test
	public void aPinTakesItsFilterColourOrElseTheScreenColour()
	{
		TimelineMap.Filter painting = new TimelineMap.Filter();
		painting.filter = "painting";
		painting.color = "cc3333";
		TimelineMap map = new TimelineMap();
		map.filters = Arrays.asList(painting);
		// The six-digit hex colour has no alpha, so it comes back fully opaque as 0xffcc3333.
		assertEquals(0xffcc3333, TimelineMapController.colorForAnnotation("painting", map, Color.BLUE));
		// A filter name with no entry in the map's filter list falls back to the colour passed in.
		assertEquals(Color.BLUE, TimelineMapController.colorForAnnotation("drawing", map, Color.BLUE));
	}

	@Test
	public void aFilterKeepsOnlyTheYearsWithAMatchingPin()
	{
		TimelineMap.Annotation pin = new TimelineMap.Annotation();
		pin.filter = "painting";
		pin.filters = Arrays.asList("sculpture", "drawing");
		TimelineMap.Year year = new TimelineMap.Year();
		year.annotations = Arrays.asList(pin);
		// A null filter means no filter, so any year with a pin matches.
		assertTrue(year.anyAnnotationsMatchingFilter(null));
		assertTrue(year.anyAnnotationsMatchingFilter("drawing"));
		// The pin's filters list takes precedence over its single filter field, so "painting"
		// finds no match here.
		assertFalse(year.anyAnnotationsMatchingFilter("painting"));
	}
}
