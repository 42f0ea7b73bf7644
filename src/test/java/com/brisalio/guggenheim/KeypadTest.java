/*
 * Checks keypad stop lookup end to end, and the sort order of StopResult. The end-to-end test
 * reaches the keypad from the tour list of an exhibition popup, types codes, and checks the result
 * summary, the list of tours and the code field. The sort test builds results directly with the
 * result helper.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.Phone;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest
{
	@Test
	public void codeFindsStopAndWrongCodeShakesAndClears() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		// the exhibition popup's audio player asks Robolectric's MediaPlayer for a length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		// the tour list's header carries the keypad button
		assertTrue(phone.waitFor("toolbar_button_keypad", 3000));
		assertTrue(phone.tap("toolbar_button_keypad"));
		TextView code = (TextView) phone.activity().findViewById(R.id.text_code);

		assertTrue(phone.tap("1"));
		assertTrue(phone.tap("0"));
		// After two digits there is no result view yet; the lookup waits for the third digit.
		assertNull(phone.activity().findViewById(R.id.result_text));
		assertTrue(phone.tap("2"));
		phone.settle(1000);
		// the summary is the stop's first section title
		assertEquals("Listen", ((TextView) phone.activity().findViewById(R.id.result_text)).getText().toString());
		ViewGroup guides = (ViewGroup) phone.activity().findViewById(R.id.tour_result_list);
		assertEquals("Rotunda tour", ((TextView) guides.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// The field still shows the full code that was found.
		assertEquals("102", code.getText().toString());

		assertTrue(phone.tap("button_clear"));
		phone.settle(1000);
		assertTrue(phone.tap("button_9"));
		assertTrue(phone.tap("button_9"));
		// The digit buttons are tapped by id here, and the field shows each digit as it is typed.
		assertEquals("99", code.getText().toString());
		// no stop has code 999: the keypad shakes, then clears
		assertTrue(phone.tap("button_9"));
		phone.settle(1000);
		// Once the shake has run its course, the field is empty and no result is shown.
		assertEquals("", code.getText().toString());
		assertNull(phone.activity().findViewById(R.id.result_text));
	}

	private static GuggenheimDatastore.StopResult result(Exhibition exhibition, long tourId)
	{
		Tour tour = new Tour();
		tour.uid = tourId;
		// Only the tour id is set on the tour, the second argument is null, and the exhibition is
		// set on the result afterwards.
		GuggenheimDatastore.StopResult result = new GuggenheimDatastore.StopResult(tour, null);
		result.exhibition = exhibition;
		return result;
	}

	@Test
	public void resultsSortByExhibitionThenByItsTourOrder()
	{
		Exhibition first = new Exhibition(), second = new Exhibition();
		first.uid = 1;
		first.ordinal = 1;
		first.tours = Arrays.asList(12L, 11L);
		second.uid = 2;
		second.ordinal = 2;
		second.tours = Arrays.asList(13L);
		// Trace: first has ordinal 1 and second has ordinal 2. Within first, the tour order is 12
		// then 11, so b (tour 12) comes before a (tour 11). c, under second, follows them, and d,
		// with no exhibition, sorts last. The input d, c, a, b therefore becomes b, a, c, d.
		GuggenheimDatastore.StopResult a = result(first, 11), b = result(first, 12), c = result(second, 13), d = result(null, 10);
		List<GuggenheimDatastore.StopResult> results = new ArrayList<>(Arrays.asList(d, c, a, b));
		Collections.sort(results);
		// the first result gives the keypad its summary and image
		assertEquals(Arrays.asList(b, a, c, d), results);
	}
}
