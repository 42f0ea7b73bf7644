package com.brisalio.component;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * AudioController manages an audio player and the UI for that player. Each inline player has its own;
 * get() returns the one that last started playing (or a shared idle one before any has).
 *
 * Individual views register themselves with the AudioController as AudioPlayerListeners to receive
 * event and position updates, instead of each view managing its own MediaPlayer and state.
 */
public class AudioController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, Runnable
{
	/**
	 * Singleton instance.
	 */
	private static AudioController instance;
	
	/**
	 * The current MediaPlayer.
	 */
	private MediaPlayer m_player = null;
	private Thread m_thread;
	private boolean m_isPlaying = false;
	private boolean m_isLoaded = false;
	private String m_trackName = null;
	private Bitmap m_trackArt = null;
	
	/**
	 * This enum describes media player events that are published by the audio controller.
	 */
	public enum Event
	{
		STARTED, PAUSED, STOPPED, FINISHED, LOADED, UNLOADED
	}

	/**
	 * This interface must be implemented by objects to receive updates regarding the audio player. 
	 */
	public interface AudioPlayerListener
	{
		void onAudioEvent(Event event);
	}
	
	/**
	 * This interface must be implemented by objects to receive position updates regarding the audio player. 
	 */
	public interface AudioPlayerPositionListener extends AudioPlayerListener
	{
		void onAudioPositionUpdate(int position, int duration);
	}

	/**
	 * The listeners for this AudioController;
	 */
	private LinkedList<AudioPlayerListener> listeners = new LinkedList<AudioPlayerListener>();
	
	/**
	 * Returns the AudioController instance, creating it on first use.
	 */
	public static AudioController get()
	{
		// Lazily created on the first call; once a player starts, it is the one that last started.
		if (instance == null)
		{
			instance = new AudioController();
		}
		
		return instance;
	}
	
	/**
	 * Whole minutes are not rolled into hours: 125000 ms gives "2:05" and 3725000 ms gives
	 * "62:05".
	 */
	public static String msToString(int ms)
	{
		int seconds = ms / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
	
	/**
	 * Adds a AudioPlayerListener to this AudioController.
	 */
	public void addListener(AudioPlayerListener listener)
	{
		listeners.add(listener);
	}
	
	/**
	 * Removes a AudioPlayerListener from this AudioController.
	 */
	public void removeListener(AudioPlayerListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Returns the track length in milliseconds, or 0 if the file cannot be opened or has no
	 * duration metadata (parseInt of a null value throws and is caught).
	 */
	public static int getLength(File file)
	{
	   	int length = 0;
    	MediaMetadataRetriever md = new MediaMetadataRetriever();
    	FileInputStream fis = null;
    	try
    	{
    		fis = new FileInputStream(file);
    		md.setDataSource(fis.getFD());
    		String durationMetadata = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    		length = Integer.parseInt(durationMetadata);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e) { }
			}	
    		try
    		{
    			md.release();
    		}
    		catch (Exception e) { }
    	}	
		
		return length;
	}
	
	public boolean loadPlayer(File file)
	{
		return loadPlayer(file, null, null);
	}
	
	public boolean loadPlayer(File file, String trackName, Bitmap trackArt)
	{
		boolean isLoaded = false;
		// Called before taking the lock because unloadPlayer joins the updater thread, and that
		// thread needs this monitor to see m_isLoaded turn false and exit.
		unloadPlayer();

		synchronized(this)
		{
			FileInputStream fis = null;
			
			try
			{
				m_player = new MediaPlayer();
				fis = new FileInputStream(file);
				m_player.setDataSource(fis.getFD());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (m_player != null)
				{
					m_player.release();
					m_player = null;
				}
				return isLoaded;
			}
			finally
			{
				if (fis != null)
				{
					try {
						fis.close();
					} catch (IOException e) { }
				}
			}
			
			// Listeners are attached before prepare() so any prepared or completion callback for
			// this player reaches this controller.
			configureLoadedPlayer();
			
			try
			{
				m_player.prepare();
				m_trackName = trackName;
				m_trackArt = trackArt;
				isLoaded = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return isLoaded;
	}
	
	protected void configureLoadedPlayer()
	{
		if (m_player != null)
		{
			m_player.setOnPreparedListener(this);
			m_player.setOnCompletionListener(this);
			m_isLoaded = true;
		}
	}
	
	public void unloadPlayer()
	{
		MediaPlayer playerOld = null;
		Thread threadOld = null;
		
		// The fields are swapped out under the lock, but the join and release happen after it is
		// dropped; joining while holding the monitor would block run() forever.
		synchronized (this)
		{
			// UNLOADED is only fired when a player was actually loaded; repeated calls are no-ops.
			if (!m_isLoaded)
			{
				return;
			}
			m_isLoaded = false;
			m_isPlaying = false;
			
			playerOld = m_player;
			threadOld = m_thread;
			m_player = null;
			m_thread = null;
			m_trackName = null;
			m_trackArt = null;
		}
		
		if (threadOld != null)
		{
			try {
				threadOld.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Listeners are detached before release so no callback from the old player reaches this
		// controller after it is gone.
		playerOld.setOnPreparedListener(null);
		playerOld.setOnCompletionListener(null);
		playerOld.release();
		
		fireEvent(Event.UNLOADED);
	}
	
	public synchronized void startPlayer()
	{
		if (m_player != null && !m_isPlaying)
		{
			// The notification, media button, calls and audio focus act on the player that plays,
			// so the background handler's and the audio service's listeners move to it.
			for (AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(get().listeners))
			{
				if (listener instanceof BackgroundMediaHandler || listener instanceof AudioService)
				{
					get().removeListener(listener);
					addListener(listener);
				}
			}
			instance = this;
			m_isPlaying = true;
			m_player.start();
			fireEvent(Event.STARTED);
			this.notifyAll();
		}
	}
	
	public synchronized int getCurrentPosition()
	{
		return (m_player != null) ? m_player.getCurrentPosition() : 0;
	}
	
	public synchronized int getDuration()
	{
		return (m_player != null) ? m_player.getDuration() : 0;
	}
	
	public synchronized String getTrackName()
	{
		return m_trackName;
	}
	
	public synchronized Bitmap getTrackArt()
	{
		return m_trackArt;
	}
	
	public synchronized boolean isPlaying()
	{
		return m_isPlaying;
	}
	
	public synchronized boolean isLoaded()
	{
		return m_isLoaded;
	}
	
	public synchronized void seekTo(int msec)
	{
		if (m_player != null)
		{
			m_player.seekTo(msec);
			fireProgress();
		}
	}
	
	public synchronized void pause()
	{
		if (m_player != null)	
		{
			if (m_isPlaying)
			{
				m_isPlaying = false;
				m_player.pause();
				fireEvent(Event.PAUSED);
				this.notifyAll();
			}
		}
	}
	
	public synchronized void stop()
	{
		if (m_player != null)
		{
			if (m_isPlaying)
			{
				m_isPlaying = false;
				m_player.stop();
				try {
					// After stop() a MediaPlayer must be prepared again before it can start, so
					// this keeps the loaded track playable.
					m_player.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fireEvent(Event.STOPPED);
				this.notifyAll();
			}
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		//TODO don't create new threads all the time.
		synchronized (this)
		{
			if (m_thread == null)
			{
				m_thread = new Thread(this, "SeekBarUpdater");
				m_thread.start();
			}
		}
		fireEvent(Event.LOADED);
	}
		
	/**
	 * Called when the track has finished.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
    	// Clears the playing flag and rewinds to 0 so the next startPlayer replays the track from
    	// the start; FINISHED is fired after the rewind.
    	resetPlayer();
    	fireEvent(Event.FINISHED);
	}
	
	/**
	 * Notifies all of the AudioPlayerListeners.
	 */
	private synchronized void fireEvent(Event event)
	{
		// clone the listeners to avoid a concurrent modification exception
		for (AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners))
		{
			listener.onAudioEvent(event);
		}
	}
	
	/**
	 * Notifies all of the AudioPlayerListeners of a position update.
	 */
	private synchronized void fireProgress()
	{
		for (AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners))
		{
			if (listener instanceof AudioPlayerPositionListener)
			{
				((AudioPlayerPositionListener)listener).onAudioPositionUpdate(getCurrentPosition(), getDuration());
			}
		}
	}
	
	/**
	 * Resets the player with the current data source.
	 */
	private synchronized void resetPlayer()
	{
    	m_isPlaying = false;
    	seekTo(0);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only drags by the user seek; progress set by code is ignored, so position updates pushed
		// to the bar do not loop back into seeks. Example: duration 200000, max 100, progress 25
		// seeks to 50000.
		if (fromUser)
		{
			int posNew = getDuration() * progress / seekBar.getMax();
			seekTo(posNew);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void run()
	{
		// Runs until the player is unloaded, pushing a position update every 250 ms (four per
		// second) to position listeners.
		while (true)
		{
			synchronized (this)
			{
				if (!m_isLoaded)
				{
					break;
				}
				fireProgress();
			}
			
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
