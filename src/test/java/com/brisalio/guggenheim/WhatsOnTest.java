/*
 * Drives the What's On screens through a Robolectric phone against a served content directory, and
 * checks the logic behind them in isolation. The main test goes through the menu, today's list, an
 * event's detail with its calendar and web intents, the exhibitions and shops tabs, the day cache
 * and an unknown event. The other tests check the redirect handling of HTTP, time-range formatting
 * and special-hours matching. tapForIntent is the shared helper: it taps a row or button and
 * returns the intent that the tap started, so the test can inspect the intent instead of following
 * it.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Model;
import com.brisalio.guggenheim.db.WhatsOnEvent;
import com.brisalio.guggenheim.db.WhatsOnShop;
import com.brisalio.util.HTTP;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class WhatsOnTest
{
	@Test
	public void todaysEventsExhibitionsAndShopsWithDetailAndCalendar() throws Exception
	{
		// The app is served from this directory, and the day-cache step below edits a file inside
		// it.
		File content = ContentCopy.make();
		Phone.serve(content);
		// the phone has a calendar app
		Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
		// Registering an activity for the calendar insert intent makes the package manager resolve
		// that intent, as a phone with a calendar app would. Without it, a lookup for the intent
		// finds nothing.
		ResolveInfo calendar = new ResolveInfo();
		calendar.activityInfo = new android.content.pm.ActivityInfo();
		calendar.activityInfo.packageName = "calendar";
		calendar.activityInfo.name = "Edit";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, calendar);
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("What's On"));
		// today's events from the feed, one retitled by the override file
		assertTrue(phone.waitFor("Morning tour of the rotunda\n10:30—11:30 am", 10000));
		assertTrue(phone.screen().contains("Family workshop\n2 pm"));
		assertFalse(phone.screen().contains("Opening night"));
		// the detail: today's time with "add to calendar", and "more" leading to the event's page
		assertTrue(phone.tap("Family workshop\n2 pm"));
		assertTrue(phone.waitFor("Paint your own circle.", 3000));
		// tapForIntent takes the intent out of the application shadow's queue, so the later More
		// information tap gets its own intent and not this one.
		Intent event = tapForIntent(phone, "Add to calendar");
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
		assertEquals("Family workshop", event.getStringExtra(CalendarContract.Events.TITLE));
		// withTime(14, 0, 0, 0) gives today at 2 pm local time with zero seconds and millis, the
		// exact instant the extra must hold. The end check below adds 15 × 60 × 1000 = 900000 ms
		// to it.
		long begin = new DateTime().withTime(14, 0, 0, 0).getMillis();
		assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// no end time: a quarter of an hour
		assertEquals(begin + 15 * 60 * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// Only the data URI of the web intent is checked, not its action.
		assertEquals(Uri.parse("https://www.museum.example/events/family-workshop"), tapForIntent(phone, "More information").getData());
		phone.back();
		// exhibitions carry the override's time, shops their hours
		assertTrue(phone.tap("Exhibitions"));
		assertTrue(phone.waitFor("Shapes in Motion\nUntil March", 5000));
		assertTrue(phone.tap("Shops"));
		assertTrue(phone.waitFor("Cafe", 5000));
		// a shop's detail reads the override's content (the row is its title and today's hours)
		assertTrue(phone.tap("Cafe\n" + phone.screen().split("Cafe\n")[1].split("\n")[0]));
		// Passing the screen as the assertion message shows what was visible if the wait fails.
		assertTrue(phone.screen(), phone.waitFor("Coffee and cake by the rotunda.", 3000));
		phone.back();
		// cached for the day: a changed feed is not fetched again today
		Path events = content.toPath().resolve("whatson/events.json");
		// Rewrites the feed file in place, renaming the workshop; if the app fetched the feed
		// again, Today would show Family day.
		Files.write(events, new String(Files.readAllBytes(events), "UTF-8").replace("Family workshop", "Family day").getBytes("UTF-8"));
		assertTrue(phone.tap("Today"));
		// settle(1000) gives any new fetch time to land before the screen is read.
		assertTrue(phone.settle(1000).screen().contains("Family workshop"));
		// an event the feed doesn't know: the detail keeps waiting
		((HomeActivity) phone.activity()).goToUri(Uri.parse("whatsonpopup://event/999?nav=popup"));
		phone.settle(2000);
		assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.whats_on_spinner).getVisibility());
	}

	@Test
	public void aFeedThatRedirectsToHttpsAndBackGivesTheRedirect() throws Exception
	{
		// HttpURLConnection follows neither hop, as each changes protocol: HTTP follows them itself
		ContentServer https = ContentServer.start(new File("stubs/server/content"), -1, 0, new File("target/net"));
		// Port 0 lets the system pick a free port; the handler reads it back from getAddress to
		// build its own URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request, on any path, gets a 302 to the referer service on the HTTPS stub, with
		// this server's feed URL URL-encoded as the uri parameter.
		http.createContext("/", ex -> {
			String self = "http://127.0.0.1:" + http.getAddress().getPort() + "/feed";
			ex.getResponseHeaders().set("Location", "https://referer-service.example:" + https.httpsPort() + "/referer/?uri=" + URLEncoder.encode(self, "UTF-8"));
			// A response length of -1 tells HttpServer the response has no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		http.start();
		try {
			// The expected code is the 302 this handler sends, not a final 200.
			assertEquals(302, HTTP.to("http://127.0.0.1:%d/feed", http.getAddress().getPort()).get().getCode());
		} finally {
			http.stop(0);
			https.stop();
		}
	}

	@Test
	public void timesPrintAmPmOnceUnlessTheRangeCrossesNoon()
	{
		DateTime ten = new DateTime(2026, 3, 2, 10, 0);
		// A range inside one half of the day prints am or pm once, at its end, and a whole hour
		// drops its :00, as the 10 shows.
		assertEquals("10—11:30 am", WhatsOnEvent.formatTimeRange(ten, ten.withTime(11, 30, 0, 0)));
		// 11 to 13 crosses noon, so each end carries its own suffix.
		assertEquals("11 am—1 pm", WhatsOnEvent.formatTimeRange(ten.withHourOfDay(11), ten.withHourOfDay(13)));
		// A null end prints the start alone.
		assertEquals("10 am", WhatsOnEvent.formatTimeRange(ten, null));
	}

	@Test
	public void specialHoursApplyOnlyOnTheirDateAndPlace() throws Exception
	{
		// One posted day, on which the cafe location is closed all day.
		WhatsOnShop.SpecialHours special = Model.objectmapper.readValue("{\"posts\": [{\"date\": \"Monday, March 02, 2026\", \"location_info\": [{\"location\": \"cafe\", \"closed_all_day\": true}]}]}", WhatsOnShop.SpecialHours.class);
		WhatsOnShop cafe = Model.objectmapper.readValue("{\"location_type\": \"cafe\"}", WhatsOnShop.class);
		WhatsOnShop shop = Model.objectmapper.readValue("{\"location_type\": \"shop\"}", WhatsOnShop.class);
		DateTime monday = new DateTime(2026, 3, 2, 12, 0);
		// A match needs both the location type and the posted date.
		assertNotNull(special.getSpecialDay(cafe, monday));
		assertNull(special.getSpecialDay(shop, monday));
		// Seven days later is the same weekday, so a null here shows that the match is on the date
		// and not on the weekday.
		assertNull(special.getSpecialDay(cafe, monday.plusDays(7)));
	}

	/** Taps like Phone.tap, but hands back the intent the tap started (Phone.settle drops one with no component). */
	static Intent tapForIntent(Phone phone, String text)
	{
		// Each TextView whose text equals the label exactly is tried in turn. From each one, the
		// walk climbs its ancestors, starting with the view itself.
		for (View v : phone.views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
					// A list row is clicked through its AdapterView, so the list's item-click
					// listener runs with the row's position and id, as a real tap on the row
					// would.
					if (c.getParent() instanceof AdapterView) {
						AdapterView<?> list = (AdapterView<?>) c.getParent();
						int at = list.getPositionForView(c);
						list.performItemClick(c, at, list.getItemIdAtPosition(at));
						return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					}
					// Otherwise the nearest clickable ancestor takes the click. The first match of
					// either kind ends the search.
					if (c.isClickable()) {
						c.performClick();
						return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					}
				}
		// Reached only when no view with the matching text has a list or a clickable view above
		// it.
		throw new AssertionError("nothing to tap: " + text);
	}
}
