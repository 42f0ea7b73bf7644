package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brisalio.Phone;
import com.brisalio.widget.MapView;
import com.brisalio.widget.VectorImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class MuseumMapTest
{
	@Test
	public void mapShowsAnnotationsTheirPopupsAndAnArtworkOnTheMap() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_map"));
		assertTrue(phone.waitFor("Entrance", 3000));
		MapView map = mapView(phone);
		// the whole map opens centred at 1.3x; a finger drag pans it
		assertEquals(1.3f, map.zoomScale(), 0.01f);
		int x = map.scrollPointContentX();
		drag(map, 200, 300, 100);
		assertTrue(map.scrollPointContentX() > x);
		// an exhibition's annotation: its title, dates, button and the artworks at its location
		assertTrue(phone.tap("Rotunda"));
		assertTrue(phone.waitFor("SHAPES IN MOTION", 3000));
		assertTrue(phone.screen().contains("Until March"));
		assertTrue(phone.screen().contains("Enter the exhibition"));
		assertTrue(phone.screen().contains("ARTWORK"));
		phone.back();
		// an annotation with an href offers more information
		assertTrue(phone.tap("Entrance"));
		assertTrue(phone.waitFor("ENTRANCE", 3000));
		assertTrue(phone.screen().contains("More information"));
		phone.back();
		// "show on map" (the artwork page's button) from an artwork of the rotunda: its one annotation, with the artwork's image, zoomed in
		phone.tap("Rotunda");
		assertTrue(phone.tap("search_result_item_image"));
		assertTrue(phone.waitFor("Red Circle", 3000));
		((HomeActivity) phone.activity()).goToUri(Uri.parse("map://artwork/1301"));
		assertTrue(phone.waitFor("Rotunda", 3000));
		assertFalse(phone.screen().contains("Entrance"));
		map = mapView(phone);
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_annotation_image).getVisibility());
		assertEquals(map.maxZoomScale(), map.zoomScale(), 0.01f);
		// a stop with no location on the map: the whole map instead
		((HomeActivity) phone.activity()).goToUri(Uri.parse("map://stop/1203?nav=replace"));
		assertTrue(phone.waitFor("Entrance", 3000));
		assertTrue(phone.screen().contains("Rotunda"));
	}

	@Test
	public void vectorMapReadsTheContentFileAndRejectsAnotherVersion() throws Exception
	{
		VectorImage image = new VectorImage(new DataInputStream(new FileInputStream("stubs/server/content/files/assets/map/guggenheim.bsvg")));
		// the file's aspect is 1.5: fitted into 200 x 400 it is 200 wide and 133 high
		image.setDimensions(200, 400);
		assertEquals(133.3f, image.getHeight(), 0.1f);
		try {
			new VectorImage(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 2, 0, 0, 0, 1 })));
			throw new AssertionError("version 2 read");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static void drag(View v, int x, int y, int dx)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - dx * i / 5f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - dx, y, 0));
	}

	private static MapView mapView(Phone phone)
	{
		for (View v : phone.views())
			if (v instanceof MapView)
				return (MapView) v;
		throw new AssertionError("no map shown");
	}
}
