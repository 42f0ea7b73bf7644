/*
 * Exercises the main toolbar's checked state and message badge, and the back header that
 * BackHeaderController builds from a back URI. The headers are built directly on the home activity
 * from makeUri or hand-written URIs, and their views are inspected for the title, the
 * neighbour-stop buttons and the tour buttons. A second test checks how makeUri fills the color
 * parameter.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HeaderBarTest
{
	@Test
	public void toolbarAndBackHeader() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		HomeActivity home = (HomeActivity) phone.activity();

		// toolbar: the current screen's button is checked, the badge counts the new message
		assertTrue(((Checkable) home.findViewById(R.id.toolbar_button_exhibition)).isChecked());
		// The stub content holds one new message, so the badge container is visible and reads "1".
		assertEquals(View.VISIBLE, home.findViewById(R.id.new_message_count_container).getVisibility());
		assertEquals("1", ((TextView) home.findViewById(R.id.new_message_count)).getText().toString());
		// the menu slides in without taking the selection
		phone.tap("toolbar_button_menu");
		// Opening the menu leaves the menu button unchecked, so the exhibition button's selection
		// is not taken over.
		assertFalse(((Checkable) home.findViewById(R.id.toolbar_button_menu)).isChecked());
		phone.tap("PAST EXHIBITIONS");
		assertTrue(phone.waitFor("ARCHIVE", 3000));
		// Past exhibitions is not the exhibition screen, so that button loses its check until it
		// is tapped again.
		assertFalse(((Checkable) home.findViewById(R.id.toolbar_button_exhibition)).isChecked());
		phone.tap("toolbar_button_exhibition");
		assertTrue(phone.waitFor("exhibition_poster_image", 3000));
		assertTrue(((Checkable) home.findViewById(R.id.toolbar_button_exhibition)).isChecked());

		// back header of a stop in a list: "2 of 3" with both neighbours
		View stop = new BackHeaderController(home, BackHeaderController.makeUri(Uri.EMPTY, 0, Uri.parse("stop://1202?tourId=1101"))).getView();
		assertEquals("2 of 3", ((TextView) stop.findViewById(R.id.title)).getText().toString());
		assertTrue(stop.findViewById(R.id.stop_prev).hasOnClickListeners() && stop.findViewById(R.id.stop_next).hasOnClickListeners());
		stop = new BackHeaderController(home, BackHeaderController.makeUri(Uri.EMPTY, 0, Uri.parse("stop://1203?tourId=1101"))).getView();
		// Stop 1203 is the last one, so the next button gets no listener.
		assertFalse(stop.findViewById(R.id.stop_next).hasOnClickListeners());
		// a list that names no known tour falls back to the plain header
		stop = new BackHeaderController(home, Uri.parse("back://?title=Tour&list=" + Uri.encode("stop://1202?tourId=9"))).getView();
		assertEquals("TOUR", ((TextView) stop.findViewById(R.id.title)).getText().toString());

		// a tour's header: keypad, near me and the tour list as selected
		View tour = new BackHeaderController(home, Uri.parse("back://?title=Tour&keypad=true&tourlist=selected&nearme=1101")).getView();
		assertEquals(View.VISIBLE, tour.findViewById(R.id.toolbar_button_keypad).getVisibility());
		assertTrue(tour.findViewById(R.id.toolbar_button_tour_list).isSelected());
		assertTrue(tour.findViewById(R.id.toolbar_button_nearme).hasOnClickListeners());
		// without those parameters the buttons are gone
		View plain = new BackHeaderController(home, Uri.parse("back://?title=Tour")).getView();
		for (int id : new int[] { R.id.toolbar_button_keypad, R.id.toolbar_button_keypad_edge, R.id.toolbar_button_nearme, R.id.toolbar_button_tour_list })
			assertEquals(View.GONE, plain.findViewById(id).getVisibility());
	}

	@Test
	public void backHeaderUriColourOverridesOnlyWhenSet()
	{
		Uri base = Uri.parse("tour://1101?color=255");
		// An override of 0 keeps the base URI's color=255, while -1 replaces it. Here 0 means
		// unset, and -1 is a real value.
		assertEquals("255", BackHeaderController.makeUri(base, 0, "Tour").getQueryParameter("color"));
		assertEquals("-1", BackHeaderController.makeUri(base, -1, "Tour").getQueryParameter("color"));
	}
}
