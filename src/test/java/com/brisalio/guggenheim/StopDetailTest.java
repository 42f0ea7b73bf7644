package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StopDetailTest
{
	/** The host's part: the device decodes every audio file as one minute long. */
	static void oneMinuteMedia()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Starts the app on the default content as a user does: download Yes, alert Close. */
	static Phone startApp(File content)
	{
		try {
			Phone.serve(content);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return Phone.home();
	}

	/** Opens a stop the way the tour list and keypad do, through the app's own navigation. */
	static void goTo(Phone phone, String uri, String shown)
	{
		((HomeActivity) phone.activity()).goToUri(Uri.parse(uri));
		assertTrue(phone.screen(), phone.waitFor(shown, 10000));
	}

	static <V extends View> V find(Phone phone, int id)
	{
		for (View v : phone.views())
			if (v.getId() == id)
				return (V) v;
		return null;
	}

	/** Taps the stop toolbar's button number index (buttons carry their index as tag; with 3 or more they show no text). */
	static void tapToolbar(Phone phone, int index)
	{
		ViewGroup toolbar = find(phone, R.id.detail_toolbar);
		toolbar.getChildAt(index).performClick();
		phone.settle(300);
	}

	/** A finger drag across a view from one x to another at mid height. */
	static void drag(Phone phone, View v, float fromX, float toX)
	{
		SystemClock.sleep(1000); // a new gesture, not the second tap of a double tap
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
		phone.settle(1000);
	}

	@Test
	public void showsAStopItsSectionsCaptionTranscriptMapAndMore() throws Exception
	{
		oneMinuteMedia();
		Phone phone = startApp(new File("stubs/server/content"));

		// main section: the artwork image, "1 of 3" in the tour, a caption and More; color=000 counts as none
		goTo(phone, "stop://1201?lang=en&tourId=1101&color=000", "1 of 3");
		assertTrue(phone.screen().contains("Look"));
		assertTrue(find(phone, R.id.detail_zoomable_image) != null);
		assertEquals(0xFFCC3333, ((ColorDrawable) find(phone, R.id.detail_more).getBackground()).getColor());
		assertTrue(phone.tap("Caption"));
		assertTrue(phone.screen().contains("59.1"));
		assertTrue(((Checkable) find(phone, R.id.detail_caption_button)).isChecked());

		// font, share, show on map: the last opens the map at the stop
		Activity stop = phone.activity();
		assertEquals(3, ((ViewGroup) find(phone, R.id.detail_toolbar)).getChildCount());
		tapToolbar(phone, 2);
		assertTrue(phone.waitFor("HomeActivity", 5000));
		assertTrue(phone.activity() != stop);
		assertTrue(phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI).toString().startsWith("map://stop/1201"));
		phone.back();
		phone.settle(1000);
		assertTrue(phone.activity() == stop);

		assertTrue(phone.tap("More"));
		assertTrue(((HomeActivity) stop).getSlideUri().toString().startsWith("related://stop/1201"));
		phone.back();

		// audio section with a transcript: font, transcript, share
		goTo(phone, "stop://1201/1?lang=en&tourId=1101", "1:00");
		View transcript = phone.activity().findViewById(R.id.detail_audio_transcript_container);
		assertEquals(View.GONE, transcript.getVisibility());
		tapToolbar(phone, 1);
		assertEquals(View.VISIBLE, transcript.getVisibility());
		assertTrue(phone.screen().contains("Transcript: the painter speaks about the circle."));
		tapToolbar(phone, 1);
		assertEquals(View.GONE, transcript.getVisibility());

		// two images make a slideshow whose caption follows the page
		goTo(phone, "stop://1203/1?lang=en&tourId=1101", "Look around");
		ViewGroup dots = find(phone, R.id.detail_slideshow_pagination);
		assertEquals(2, dots.getChildCount());
		assertEquals("The rotunda", ((TextView) phone.activity().findViewById(R.id.detail_text_caption)).getText().toString());
		View spinner = find(phone, R.id.detail_image_spinner);
		drag(phone, spinner, spinner.getWidth() * 0.8f, spinner.getWidth() * 0.1f);
		assertEquals("The ramp", ((TextView) phone.activity().findViewById(R.id.detail_text_caption)).getText().toString());
		assertTrue(((Checkable) dots.getChildAt(1)).isChecked());

		// a video section shows its poster with a play button and its text1
		goTo(phone, "stop://1203/2?lang=en&tourId=1101", "The ramp in one second.");
		assertTrue(find(phone, R.id.video_play) != null);
		assertNull(find(phone, R.id.detail_more));

		// a link built with no language (HomeActivity.buildUri leaves lang out) reads the stop in English
		goTo(phone, "stop://1201?tourId=1101", "1 of 3");
		assertTrue(phone.screen().contains("Look"));
	}

	@Test
	public void sectionUrisKeepTourAndTitleAndAGivenTourWins()
	{
		Uri from = Uri.parse("stop://1201?lang=en&color=5&tourId=1101&headerTitle=Hi&nav=replace");
		Uri section = StopDetailController.makeUri(1201, 2, from);
		assertEquals("stop://1201/2?lang=en&color=5&tourId=1101&headerTitle=Hi", section.toString());
		assertEquals("7", StopDetailController.makeUri(1202, 7L, from).getQueryParameter("tourId"));
		assertFalse(section.toString().contains("nav="));
	}
}
