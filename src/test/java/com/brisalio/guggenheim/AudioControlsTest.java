/*
 * Tests AudioController players built on ShadowMediaPlayer, and OmniAudio's registry of
 * controllers keyed by URI together with its active audio. It also covers AudioService following
 * the playing track, AudioBroadcastReceiver's media-button filtering, InlineAudioPlayer before
 * loading, BackgroundMediaHandler's notification and call pausing, and the analytics bucket
 * helpers. Most tests build players with loaded, which sets the duration that the shadow player
 * reports and then loads an empty temporary file. OmniAudio.get and AudioController.get are static
 * accessors whose state carries across calls. startedAction reads the application's queue of
 * started services.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.brisalio.Phone;
import com.brisalio.component.AudioBroadcastReceiver;
import com.brisalio.component.AudioController;
import com.brisalio.component.AudioService;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.guggenheim.ui.InlineAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioControlsTest
{
	/**
	 * The Robolectric application, used as the receiver's context and as the source of system
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the media info provider so that any source reports ms of duration, then loads an
	 * empty temporary file; only its path matters to the shadow player. The file is deleted when
	 * the JVM exits, and loadPlayer must report success.
	 */
	private static AudioController loaded(int ms) throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
		File f = File.createTempFile("track", ".mp3");
		f.deleteOnExit();
		AudioController c = new AudioController();
		assertTrue(c.loadPlayer(f, "Track", null));
		return c;
	}

	private String startedAction()
	{
		// Consumes the next started-service intent, or gives null once the queue is empty.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getAction();
	}

	@Test
	public void startingAnotherPlayerPausesTheFirstAndTheAppWideControlsFollowIt() throws Exception
	{
		AudioController a = loaded(60000), b = loaded(60000);
		OmniAudio.get().addController(a, Uri.parse("stop://1?nav=popup"));
		OmniAudio.get().addController(b, Uri.parse("stop://2?nav=popup"));
		a.startPlayer();
		assertSame(a, OmniAudio.get().getActiveAudio().controller);
		// Starting b must pause a, and both the active audio and AudioController.get must move to
		// b.
		b.startPlayer();
		assertFalse(a.isPlaying());
		assertSame(b, OmniAudio.get().getActiveAudio().controller);
		assertSame(b, AudioController.get());
		b.pause();
	}

	@Test
	public void theAudioServiceFollowsThePlayerStartedAfterItAndStopsWhenThatOneEnds() throws Exception
	{
		AudioController a = loaded(60000), b = loaded(1000);
		OmniAudio.get().addController(a, Uri.parse("stop://4?nav=popup"));
		OmniAudio.get().addController(b, Uri.parse("stop://5?nav=popup"));
		a.startPlayer();
		// the notification's play starts the service for the playing track
		AudioService service = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_PLAY)).create().startCommand(0, 1).get();
		// The service was started while a played; b, started after it, is the player it must now
		// follow.
		b.startPlayer();
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Two seconds outlast b's 1000 ms track but not a's 60000 ms. b ends, and the service
		// stops itself, showing it tracked b rather than a.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(b.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aPopupClosedWhileItsAudioPlaysKeepsItUntilPaused() throws Exception
	{
		Uri popup = Uri.parse("stop://3/1?nav=popup");
		AudioController a = loaded(60000);
		// The first add for a URI returns the controller passed in. Any later add for the same URI
		// returns that first controller, not the new one.
		assertSame(a, OmniAudio.get().addController(a, popup));
		// a second screen of the same popup URI gets the same controller
		assertSame(a, OmniAudio.get().addController(new AudioController(), popup));
		a.startPlayer();
		// Removed as many times as it was added, a still plays, because its audio is kept while
		// playing.
		OmniAudio.get().removeController(a);
		OmniAudio.get().removeController(a);
		assertTrue(a.isPlaying());
		a.pause();
		// Only after pausing and idling is a unloaded and the active audio cleared.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isLoaded());
		assertNull(OmniAudio.get().getActiveAudio());
	}

	@Test
	public void aStopLeftForTheTourListNoLongerFollowsTheAudioOfTheNext()
	{
		// The first back leaves the welcome page. On the tour, Listen opens a stop, and two taps
		// on play_pause_btn start and then pause its audio.
		Phone phone = StopDetailTest.startApp(new File("stubs/server/content"));
		assertTrue(phone.waitFor("Welcome to the guide.", 5000));
		phone.back();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.tap("Listen"));
		assertTrue(phone.tap("play_pause_btn"));
		assertTrue(phone.tap("play_pause_btn"));
		// Back returns to the tour list; the next Listen opens another stop.
		phone.back();
		assertTrue(phone.tap("Listen"));
		assertTrue(phone.tap("play_pause_btn"));
		// The screen dump marks a checked button "on": one tap on the new stop must leave its
		// button on.
		assertTrue(phone.screen(), phone.screen().contains("(play_pause_btn on)"));
	}

	@Test
	public void aTrackThatEndsRewindsAndPlaysAgain() throws Exception
	{
		// A 1000 ms track idled for 2 s has ended.
		AudioController c = loaded(1000);
		c.startPlayer();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(c.isPlaying());
		// At its end the player rewinds to position 0, and a new start plays again from there.
		assertEquals(0, c.getCurrentPosition());
		c.startPlayer();
		assertTrue(c.isPlaying());
		c.pause();
	}

	@Test
	public void theMediaButtonActsOnlyOnAnUncancelledRelease()
	{
		AudioBroadcastReceiver r = new AudioBroadcastReceiver();
		long t = 0;
		// A press, a cancelled release, a release of a non-media key and an intent with no key
		// event must each start no service.
		r.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
		r.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0, 0, 0, 0, KeyEvent.FLAG_CANCELED)));
		r.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		// Has no EXTRA_KEY_EVENT at all and must be ignored like the three before it.
		r.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON));
		assertNull(startedAction());
		// Only an uncancelled release of a media key starts the service, here with ACTION_PAUSE.
		r.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
		assertEquals(AudioService.ACTION_PAUSE, startedAction());
	}

	@Test
	public void theInlinePlayerIgnoresTapsUntilItsTrackIsLoaded()
	{
		InlineAudioPlayer p = new InlineAudioPlayer(app);
		// Before any track is loaded, a tap on play neither plays nor loads anything.
		p.findViewById(R.id.play_pause_btn).performClick();
		assertFalse(p.getController().isPlaying());
		assertFalse(p.getController().isLoaded());
	}

	@Test
	public void backgroundControlsShowOnlyWhilePlayingAndARingingCallPauses() throws Exception
	{
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification checked below is tagged with the handler's class name and has id 0.
		BackgroundMediaHandler.init(app, BackgroundMediaHandler.HANDLER_LOCKSCREEN_CONTROLS, "Guide");
		AudioController c = loaded(60000);
		c.startPlayer();
		c.pause();
		// While paused, onPause posts no notification; once playing again, onPause posts one.
		BackgroundMediaHandler.onPause();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		c.startPlayer();
		BackgroundMediaHandler.onPause();
		assertNotNull(shadowOf(nm).getNotification(BackgroundMediaHandler.class.getName(), 0));
		// Setting a ringing call state through the shadow telephony manager must pause playback.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
		assertFalse(c.isPlaying());
		BackgroundMediaHandler.cleanup();
	}

	@Test
	public void playbackIsLoggedIn10PercentAnd10SecondBuckets()
	{
		// 45 of 100 is 45%, which falls in the "40-50%" bucket.
		assertEquals("40-50%", BaseDetailWithToolbarController.analyticsPlaybackPct(45, 100));
		// 120 of 100 exceeds the length and is reported as "100%".
		assertEquals("100%", BaseDetailWithToolbarController.analyticsPlaybackPct(120, 100));
		// A zero length gives "0-10%".
		assertEquals("0-10%", BaseDetailWithToolbarController.analyticsPlaybackPct(5, 0));
		// The duration is in milliseconds: 23500 ms is 23.5 s, which falls in the 20 to 30 s
		// bucket.
		assertEquals("20-30s", BaseDetailWithToolbarController.analyticsPlaybackDuration(23500));
	}
}
