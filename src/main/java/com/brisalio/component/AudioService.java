/*
 * Turns play, pause and stop intents into calls on whichever controller AudioController.get()
 * returns, and follows that controller's events to stop itself once playback ends. It registers as
 * a listener on creation and, on destruction, pauses playback and unregisters.
 */
package com.brisalio.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Handles play, pause and stop actions for the AudioController in the background and
 * stops itself when playback stops.
 */
public class AudioService extends Service implements AudioController.AudioPlayerListener {

	public static final String ACTION_PLAY = "com.brisalio.component.AudioService.ACTION_PLAY";
	public static final String ACTION_PAUSE = "com.brisalio.component.AudioService.ACTION_PAUSE";
	public static final String ACTION_STOP = "com.brisalio.component.AudioService.ACTION_STOP";
	
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// An intent without an action matches no branch and the service keeps running.
    	if(ACTION_PLAY.equals(intent.getAction())) {
    		AudioController.get().startPlayer();
    	}
    	else if(ACTION_PAUSE.equals(intent.getAction())) {
    		AudioController.get().pause();
    	}
    	else if(ACTION_STOP.equals(intent.getAction())) {
    		AudioController.get().stop();
    	}
    	
        // If the process is killed, the system does not recreate the service until a new intent
        // arrives.
        return START_NOT_STICKY;
    }
    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        AudioController.get().addListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		AudioController.get().pause();
		// startPlayer moves this listener onto the controller that last started, which is the one
		// get() returns here.
		AudioController.get().removeListener(this);
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brisalio.component.AudioController.AudioPlayerListener#onAudioEvent(com.brisalio.component.AudioController.Event)
	 */
	@Override
	public void onAudioEvent(AudioController.Event event) {
		// STARTED, PAUSED and LOADED leave the service running.
		if (event == AudioController.Event.UNLOADED || event == AudioController.Event.FINISHED || event == AudioController.Event.STOPPED) {
			stopSelf();
		}
	}
}
