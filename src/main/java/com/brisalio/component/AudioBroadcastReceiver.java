/*
 * Turns headset media button presses into play or pause commands, sent to AudioService as
 * start-service intents.
 */
package com.brisalio.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Broadcast receiver to detect the media button press on headsets
 * and to forward it to the audio service.
 */
public class AudioBroadcastReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = null;
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.getExtras() != null) {
			KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only an uncanceled key release counts, so each press acts once rather than on both
			// down and up.
			if (event != null && 
					event.getAction() == KeyEvent.ACTION_UP && 
					(event.getFlags() & KeyEvent.FLAG_CANCELED) == 0 ) {
				// Play and pause map directly; play-pause picks the opposite of what
				// AudioController reports as playing now.
				if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) { 
					action = "com.brisalio.component.AudioService.ACTION_PLAY";
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
					action = "com.brisalio.component.AudioService.ACTION_PAUSE";
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					/* flip the player state */
					if (AudioController.get().isPlaying())
						action = "com.brisalio.component.AudioService.ACTION_PAUSE";
					else
						action = "com.brisalio.component.AudioService.ACTION_PLAY";
				}
			}
		}

		// Any other key or event leaves action null and starts nothing.
		if (action != null) {
			context.startService(new Intent(action, null, context, AudioService.class));
		}
	}
}
