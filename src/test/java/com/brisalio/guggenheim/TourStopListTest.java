/*
 * Tests the list of a tour's stops. The screen test opens the tour from the exhibition popup,
 * checks the title row and toolbar buttons of a current tour, taps the title row to stay put,
 * opens a stop and checks its URI, then reopens the tour as past and expects no title row or
 * keypad. The unit test checks how the ID adapter numbers its header and footer rows. The helper
 * searches the view tree for the list backed by the tour adapter.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brisalio.Phone;
import com.brisalio.guggenheim.ui.IdListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TourStopListTest
{
	@Test
	public void tourButtonListsStopsAndATapOpensTheStop() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		// rows are titled by each stop's first section; a current tour has a title row and the keypad and near-me buttons
		assertTrue(phone.waitFor("Listen", 3000));
		HomeActivity tour = (HomeActivity) phone.activity();
		String screen = phone.screen();
		// Each expected label is passed as the failure message, so a failure names the missing
		// one.
		for (String shown : new String[] {"Shapes: Rotunda tour", "Look", "Listen", "Read", "(toolbar_button_keypad)", "(toolbar_button_nearme)"})
			assertTrue(shown, screen.contains(shown));
		// the title row is no stop: a tap on it stays here
		ListView list = list(tour.findViewById(android.R.id.content));
		// Position 0 is the title row, clicked directly because it has no label a tap could pick
		// out.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		phone.settle(300);
		assertEquals(tour, phone.activity());

		assertTrue(phone.tap("Look"));
		phone.settle(500);
		// The stop screen's URI has the stop ID as host and the tour ID as a query parameter.
		Uri stop = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertEquals("stop", stop.getScheme());
		assertEquals("1201", stop.getHost());
		assertEquals("1101", stop.getQueryParameter("tourId"));
		phone.back();

		// a past tour has neither the title row nor the keypad
		tour.goToUri(Uri.parse("tour://1101?lang=en&past=true&nav=replace"));
		assertTrue(phone.waitFor("Listen", 3000));
		assertFalse(phone.screen().contains("Shapes: Rotunda tour"));
		assertFalse(phone.screen().contains("toolbar_button_keypad"));
	}

	/**
	 * Searches depth first and returns the first list with the tour adapter, or null when the
	 * subtree has none.
	 */
	private static ListView list(View v)
	{
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof TourController.TourAdapter)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void headerAndFooterRowsHaveNoStopId()
	{
		final View header = new View(RuntimeEnvironment.getApplication());
		IdListAdapter adapter = new IdListAdapter(Arrays.asList(1201L, 1202L)) {
			@Override protected View getHeaderView() { return header; }
			@Override protected View getFooterView() { return header; }
			@Override public View getItemView(long id, View view, ViewGroup parent) { return view; }
		};
		// Two IDs plus a header and a footer give four rows.
		assertEquals(4, adapter.getCount());
		assertEquals(-1, adapter.getItemId(0));
		assertEquals(1201, adapter.getItemId(1));
		assertEquals(1202, adapter.getItemId(2));
		// The header row's ID is -1 and the footer's -2, so neither can be taken for a stop.
		assertEquals(-2, adapter.getItemId(3));
	}
}
