package com.brisalio.component;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Bridges our audio handling code to enable it to respond to various user interactions. The responsibilities 
 * of this class include:
 * <ol>
 * <li>updating the lockscreen controls on ICS devices before Lollipop</li>
 * <li>updating a notification to access the controls</li>
 * <li>monitoring the state of telephony for incoming calls on all devices</li>
 * </ol>
 *
 */
public class BackgroundMediaHandler implements AudioManager.OnAudioFocusChangeListener, AudioController.AudioPlayerListener {
  
  /**
   * Supply to enable no background controls.  
   */
  public static final int HANDLER_NONE = 0x0;
  /**
   * Supply to the Activity responsible for audio to show notification.  
   */
  public static final int HANDLER_NOTIFICATION_CONTROLS = 0x1;
  /**
   * Supply to the Activity responsible for audio to show lock screen controls.
   */
  public static final int HANDLER_LOCKSCREEN_CONTROLS = 0x2;
  
	// the handlers supplied by the current activity
  int handlers;
  // the application context
  Context context;
  // a simple reference to the application name
  String appName;
  
  RemoteControlClient rcc;
  AudioBroadcastReceiver receiver;
  MediaSession session;
  
  PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // Only a ringing call pauses; the call ending does not resume playback.
      if (state == TelephonyManager.CALL_STATE_RINGING) {
        AudioController.get().pause();
      }
    }
  };
  
  private static BackgroundMediaHandler instance;
  
  private enum AudioState {
  	STOPPED, PLAYING, PAUSED
  }
  
  /**
   * Prepares the MediaHandler for use in your app. This method will create or recreate the
   * singleton background media handler instance used by this class.
   * 
   * @see BackgroundMediaHandler#HANDLER_NONE
   * @see BackgroundMediaHandler#HANDLER_NOTIFICATION_CONTROLS
   * @see BackgroundMediaHandler#HANDLER_LOCKSCREEN_CONTROLS
   * @param context The current Activity context
   * @param type The features to enable.
   * @param name The application name shown in the controls.
   */
  public static void init(Context context, int type, String name) {
    cleanup();
    
    // The application context is kept so the handler holds no reference to the Activity passed in.
    instance = new BackgroundMediaHandler(context.getApplicationContext(), type, name);
    instance.init();
  }
  
  /**
   * Destroys the audio notifications, Media Button listeners, and cleans up listeners.
   */
  public static void cleanup() {
  	if(instance != null) {
  		instance.cleanup(true);
  	}
  }
  
  /**
   * Helper method to notify the current MediaHandler that the workflow has entered
   * the background/paused state.
   */
  public static void onPause() {
    if(instance != null) {
      instance.startBackgroundHandlers();
    }
  }
  
  /**
   * Helper method to notify the current MediaHandler that the workflow has entered
   * the foreground/resumed state.
   */
  public static void onResume() {
    if(instance != null) {
      // Resuming removes the background controls but keeps the audio and phone listeners; only
      // cleanup(true) removes those.
      instance.cleanup(false);
    }
  }
  
	private BackgroundMediaHandler(Context context, int type, String name) {
    this.context = context;
    
    // disable lock screen media controls if it is unsupported
    // on this device.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      type = type & ~HANDLER_LOCKSCREEN_CONTROLS;
    }
    // on Lollipop and later, replace lockscreen controls with notification controls,
    // which carry the media session shown on the lockscreen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (type & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
      // Example: type 0x2 on API 21 or later becomes 0x1, since the media session attached to the
      // notification drives the lockscreen there.
      type = type | HANDLER_NOTIFICATION_CONTROLS;
      type = type & ~HANDLER_LOCKSCREEN_CONTROLS;
    }
    
    handlers = type;
    appName = name;
  }
  
  public void init() {
    AudioController.get().addListener(this);
    
    // always initialize the phone state listener because we always need to handle interruptions.
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }
  
	protected void startBackgroundHandlers() {
	  boolean isPlaying = AudioController.get().isPlaying();
    
	  // Background controls are only shown when something is playing when the app goes to the
	  // background.
	  if (!isPlaying) {
	    return;
	  }
	  
    // create the notification media controls
		if((handlers & HANDLER_NOTIFICATION_CONTROLS) != 0) {
      updateNotification();
    }
		
	  // create the lockscreen media control UI (ICS+)
    if((handlers & HANDLER_LOCKSCREEN_CONTROLS) != 0) {
      updateLockscreen();
    }
	}
	
	protected void updateNotification() {
		Intent intent = new Intent(AudioService.ACTION_STOP, null, context, AudioService.class);
    // Both PendingIntents use request code 1 but carry different actions, so they stay distinct;
    // with flags 0 an existing matching one is reused.
    PendingIntent stopIntent = PendingIntent.getService(context, 1, intent, 0);
		Notification notification;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// release the previous session before replacing it
			if (session != null) {
				// Each refresh builds a new session, so the old one is released first.
				session.release();
			}
			session = new MediaSession(context, appName);
			session.setCallback(new MediaSession.Callback() {
        @Override
        public void onPlay() {
        	AudioController.get().startPlayer();
        }
        @Override
        public void onPause() {
        	AudioController.get().pause();
        }
				// A stop from the session only pauses, keeping the track loaded and its position.
				@Override
				public void onStop() {
					AudioController.get().pause();
				}
        @Override
        public void onSeekTo(long pos) {
        	AudioController.get().seekTo((int)pos);
        }
			});
			
	    boolean isPlaying = AudioController.get().isPlaying();
	    setMediaSessionState((isPlaying) ? AudioState.PLAYING : AudioState.PAUSED);
	    session.setMetadata(new MediaMetadata.Builder()
		    .putString(MediaMetadata.METADATA_KEY_TITLE, AudioController.get().getTrackName())
		    .putString(MediaMetadata.METADATA_KEY_ALBUM, appName)
		    .putLong(MediaMetadata.METADATA_KEY_DURATION, AudioController.get().getDuration())
		    .putBitmap(MediaMetadata.METADATA_KEY_ART, AudioController.get().getTrackArt())
	      .build());
	    session.setActive(true);
	    
	    Notification.MediaStyle style = new Notification.MediaStyle();
	    style.setMediaSession(session.getSessionToken());
	    // only display the play/pause button within the notification.
	    style.setShowActionsInCompactView(0);
	    
	    Intent playPauseIntent = new Intent((isPlaying) ? AudioService.ACTION_PAUSE : AudioService.ACTION_PLAY, null, context, AudioService.class);
	    PendingIntent buttonIntent = PendingIntent.getService(context, 1, playPauseIntent, 0);
	    
			Notification.Builder builder = new Notification.Builder(context)
        .setContentTitle(appName)
        .setContentText(AudioController.get().getTrackName())
        .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
        .setLargeIcon(AudioController.get().getTrackArt())
        .setAutoCancel(true)
        .setDeleteIntent(stopIntent)
        .setStyle(style);
			if (isPlaying) {
				builder.addAction(android.R.drawable.ic_media_pause, "", buttonIntent);
			}
			else {
				builder.addAction(android.R.drawable.ic_media_play, "", buttonIntent);
			}
			notification = builder.build();
		}
		else {
			// Before Lollipop the content tap, swipe-away and the only button all send the stop
			// action.
			notification = new NotificationCompat.Builder(context)
	      .setContentTitle(appName) // title for the notification
        .setContentText(AudioController.get().getTrackName())
        .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
        .setAutoCancel(true)
        .setContentIntent(stopIntent)
        .setDeleteIntent(stopIntent)
        .addAction(android.R.drawable.ic_media_pause, "", stopIntent)
        .build();
		}
		
    // post the notification
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	  // The same tag and id are used by cleanup to cancel this notification.
	  nm.notify(getClass().getName(), 0, notification);
	}
	
	private void updateLockscreen() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      receiver = new AudioBroadcastReceiver();
      context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
      final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      am.registerMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
      
      PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, AudioBroadcastReceiver.class), 0);
      
      rcc = new RemoteControlClient(mediaPendingIntent);
      // Starts as playing because this method is only reached while audio is playing.
      rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
      rcc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_STOP
  				|RemoteControlClient.FLAG_KEY_MEDIA_PLAY
  				|RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
      rcc.editMetadata(true)
      .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, AudioController.get().getTrackName())
      .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, appName)
      .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, AudioController.get().getDuration())
      .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AudioController.get().getTrackArt())
      .apply();
      am.registerRemoteControlClient(rcc);
    }
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void cleanup(boolean global) {
	  // remove the notification media UI
    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(getClass().getName(), 0);
  
    if(rcc != null) {
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	am.unregisterMediaButtonEventReceiver(new ComponentName(context, AudioBroadcastReceiver.class));
    	am.unregisterRemoteControlClient(rcc);
    	rcc = null;
    }
    if(session != null) {
    	session.release();
    	session = null;
    }

    if(receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
    if (global) {
      AudioController.get().pause();
      AudioController.get().removeListener(this);
      
      TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
  }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
  public void onAudioEvent(AudioController.Event event) {
	  final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    AudioState state = null;
    // LOADED has no case and leaves state null, so it changes nothing below.
    switch (event) {
      case STARTED:
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        state = AudioState.PLAYING;
        break;

      case PAUSED:
        state = AudioState.PAUSED;
        break;
        
      case STOPPED:
      case UNLOADED:
      case FINISHED:
        state = AudioState.STOPPED;
        break;
    }
    
    if(rcc != null && state != null) {
    	switch (state) {
				case PLAYING:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					break;
				case PAUSED:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
					break;
				case STOPPED:
					rcc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
					break;
			}
    }
   	if (state == AudioState.STOPPED) {
   		// cleanup(false) releases the session, so for a stop the notification is not re-posted
   		// below.
   		cleanup(false);
      am.abandonAudioFocus(this);
    }
   	
    // For play and pause the notification is rebuilt so its button swaps between pause and play.
    if (session != null && state != null) {
    	setMediaSessionState(state);
    	updateNotification();
    }
  }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setMediaSessionState(AudioState audioState) {
		int playbackState = PlaybackState.STATE_STOPPED;
    if (audioState == AudioState.PLAYING) {
    	playbackState = PlaybackState.STATE_PLAYING;
    } else if (audioState == AudioState.PAUSED) {
    	playbackState = PlaybackState.STATE_PAUSED;
    } 
    // The position is taken at build time with speed 1 so the session can extrapolate progress.
    // Requires session to be non-null.
    PlaybackState state = new PlaybackState.Builder()
    	.setActions(PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
    	.setState(playbackState, AudioController.get().getCurrentPosition(), 1)
      .build();
    session.setPlaybackState(state);
	}
	
	@Override
  public void onAudioFocusChange(int focusChange) {
    // Any loss of focus, including transient and duckable loss, pauses; regaining focus does not
    // resume.
    if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
      AudioController.get().pause();
    }
  }
}
