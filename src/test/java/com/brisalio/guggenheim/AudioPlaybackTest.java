/*
 * Walks one stop's audio from end to end: playing, seeking by dragging, pausing, and losing audio
 * focus. It then covers the background notification's pause and play actions and the headset
 * button, the mini-player after leaving the stop, and swiping the notification away. Robolectric
 * only queues the services the app starts, so runStartedServices must follow every send or
 * broadcast for its effect to happen. audioNotification finds the notification by
 * BackgroundMediaHandler's class name as tag and id 0.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.Phone;
import com.brisalio.component.AudioBroadcastReceiver;
import com.brisalio.component.AudioController;
import com.brisalio.component.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Android starts the services the app asked for; the host does it here. */
	private void runStartedServices()
	{
		// Drains the queue: each intent gets a fresh AudioService that is created and given one
		// start command.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			Robolectric.buildService(AudioService.class, i).create().startCommand(0, 1);
	}

	private Notification audioNotification()
	{
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Gives null once no notification with that tag is posted, which the later assertions rely
		// on.
		return shadowOf(nm).getNotification("com.brisalio.component.BackgroundMediaHandler", 0);
	}

	private String action(android.app.PendingIntent pi)
	{
		// Reads the action of the intent wrapped in the pending intent.
		return shadowOf(pi).getSavedIntent().getAction();
	}

	/**
	 * Returns the last view with the id in views() order, or null when none has it. It matters
	 * once several screens hold views that share an id.
	 */
	private static View last(Phone phone, int id)
	{
		View found = null;
		for (View v : phone.views())
			if (v.getId() == id)
				found = v;
		return found;
	}

	@Test
	public void playsPausesSeeksThenTheMiniPlayerAndBackgroundControlsReachIt() throws Exception
	{
		StopDetailTest.oneMinuteMedia();
		Phone phone = StopDetailTest.startApp(new File("stubs/server/content"));
		// Waits for "1:00", the one-minute length shown once the stop's track is loaded.
		StopDetailTest.goTo(phone, "stop://1201/1?lang=en&tourId=1101", "1:00");

		Checkable play = StopDetailTest.find(phone, R.id.play_pause_btn);
		assertTrue(phone.tap("play_pause_btn"));
		AudioController player = AudioController.get();
		assertTrue(player.isPlaying() && play.isChecked());

		SeekBar seekbar = StopDetailTest.find(phone, R.id.seekbar);
		// Dragging to 60% of a one-minute track lands near 36 s, well past the 20000 ms asserted.
		StopDetailTest.drag(phone, seekbar, seekbar.getWidth() * 0.3f, seekbar.getWidth() * 0.6f);
		assertTrue(player.getCurrentPosition() > 20000);

		assertTrue(phone.tap("play_pause_btn"));
		assertFalse(player.isPlaying() || play.isChecked());
		assertTrue(phone.tap("play_pause_btn"));
		assertTrue(player.isPlaying());
		// another app takes the audio focus: it pauses, and plays again on a tap
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// The focus change is given time to pause the player and uncheck the button.
		phone.settle(200);
		assertFalse(player.isPlaying() || play.isChecked());
		assertTrue(phone.tap("play_pause_btn"));

		// the app goes to the background: a notification with pause, then play; the headset button flips it
		Activity stop = phone.activity();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
		Notification n = audioNotification();
		// While playing, the notification's first action pauses.
		assertEquals(AudioService.ACTION_PAUSE, action(n.actions[0].actionIntent));
		n.actions[0].actionIntent.send();
		runStartedServices();
		assertFalse(player.isPlaying());
		// After the pause, the notification is posted again with play as its first action.
		n = audioNotification();
		assertEquals(AudioService.ACTION_PLAY, action(n.actions[0].actionIntent));
		n.actions[0].actionIntent.send();
		runStartedServices();
		assertTrue(player.isPlaying());
		// An explicit broadcast to the receiver class. Each play-pause release flips the player
		// once its service intent has been run.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, AudioBroadcastReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		app.sendBroadcast(button);
		phone.settle(200);
		runStartedServices();
		assertFalse(player.isPlaying());
		app.sendBroadcast(button);
		phone.settle(200);
		runStartedServices();
		assertTrue(player.isPlaying());
		// Back in the foreground, the notification is removed.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(stop);
		assertNull(audioNotification());

		// leaving the stop keeps it playing in the mini-player, which reopens it as a popup
		phone.back();
		phone.settle(1000);
		// Leaving the stop must replace its activity, while the mini-player keeps showing its
		// audio.
		assertTrue(phone.activity() != stop);
		assertTrue(phone.screen(), phone.screen().contains("[#omni_audio]") && phone.screen().contains("Listen"));
		assertTrue(phone.tap("omni_audio"));
		phone.settle(1000);
		// The mini-player reopens the stop as a popup that still shows the player playing, and
		// closing that popup does not stop the audio.
		assertTrue(phone.screen(), last(phone, R.id.more_grid) != null);
		assertTrue(((Checkable) last(phone, R.id.play_pause_btn)).isChecked());
		last(phone, R.id.close_button).performClick();
		phone.settle(500);
		assertTrue(player.isPlaying());

		// in the background again, swiping the notification away stops the audio that no screen shows any more
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(phone.activity());
		// The delete intent is the one a swipe sends; with no screen showing the audio, it unloads
		// the player and clears the active audio.
		audioNotification().deleteIntent.send();
		runStartedServices();
		phone.settle(200);
		assertFalse(player.isLoaded());
		assertNull(audioNotification());
		assertNull(OmniAudio.get().getActiveAudio());
	}
}
