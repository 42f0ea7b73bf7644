/*
 * Full-screen activity that plays the video whose URI comes in as the launching intent's data, and
 * reports how far playback got back to the caller. onCreate builds a frame holding a VideoView
 * with media controls and a loading overlay; the overlay is removed and playback starts once the
 * player reports it is prepared. On natural completion or on back press, createJsFinishEvent ends
 * an optional timed analytics event and sets RESULT_OK with a JavaScript call string giving the
 * elapsed time and duration in seconds. The videoFinished flag keeps the back handler from
 * overwriting the result already set on completion.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;
import com.brisalio.view.VideoView;

import java.util.Locale;

/**
 * Displays a video given a URL.
 * 
 */

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener
{
	/**
	 * Names of intent extras: the first is read from the launching intent, and the second is
	 * written into the result intent.
	 */
	public static final String FLURRY_EVENT_TO_END = "flurry_event";
	public static final String JS_EVENT = "js_event";
	
	private VideoView m_videoView;
	private View loadingView;
	private FrameLayout frame;
	private Uri m_videoUri;
	/**
	 * Set only in the completion listener; onBackPressed checks it so the completion result is not
	 * replaced.
	 */
	private boolean videoFinished = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		frame = new FrameLayout(this);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT,
                Gravity.CENTER);
		m_videoView = new VideoView(this);
		m_videoView.setMediaController(new MediaController(this));
		m_videoView.setOnErrorListener(this);
		frame.addView(m_videoView, fp);
		setContentView(frame);
		
		// Added after the video view so it draws on top, until onPrepared removes it.
		loadingView = View.inflate(this, R.layout.video_loading_layout, null);
        frame.addView(loadingView);
        
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				frame.removeView(loadingView);
				
				m_videoView.start();
			}
		});
		
		m_videoView.setOnCompletionListener(new VideoView.VideoOnCompletionListener()
		{

			@Override
			public void onComplete(MediaPlayer mp, float duration)
			{
				videoFinished = true;
				Debug.print("[VideoPlayerActivity] playback completed for " + m_videoUri);
				
				// On completion the elapsed time equals the full duration, so the same value is
				// passed for both.
				createJsFinishEvent(duration, duration);
				finish();
			}
		});
		
		m_videoView.setOnDestroyedListener(new VideoView.OnDestroyedListener()
		{

			@Override
			public void onDestroyed(MediaPlayer mp)
			{
				if (!videoFinished)
				{
				}
			}
		});
		
		// With no data URI the method returns early, leaving the loading overlay showing and
		// nothing to play.
		m_videoUri = intent.getData();
		if (m_videoUri == null) 
		{
			///No VideoURI specified to play
			return;
		}
		try
		{
			 final String scheme = m_videoUri.getScheme();
	            // setVideoURI is only called for a URI that has a scheme.
	            if (scheme != null) 
	            {
	            	m_videoView.setVideoURI(m_videoUri);
	            }
			m_videoView.start();
			m_videoView.requestFocus();
			m_videoView.setKeepScreenOn(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		if (!videoFinished)
		{
			// Positions come in milliseconds and are converted to seconds; for example, 12500 ms
			// becomes 12.5.
			createJsFinishEvent((float)m_videoView.getCurrentPosition() / 1000f, (float)m_videoView.getDuration() / 1000f);
		}
		
		super.onBackPressed();
	}
	
	private void createJsFinishEvent(float time, float duration)
	{
		// end the timed analytics event, if any, and return the finish event to the caller
		String flurryEvent = getIntent().getStringExtra(FLURRY_EVENT_TO_END);
		if (flurryEvent != null)
			TristanLogger.endTimedEvent(flurryEvent);
		
		Intent returnIntent = new Intent();
		
		// Locale.US keeps '.' as the decimal separator, so the numbers stay valid script literals;
		// %f prints six decimals, for example 12.500000.
		String jsEvent = String.format(Locale.US, "__video_listener_internal({ 'event' : 'finish', 'time' : %f, 'duration' : %f})", time, duration);
		
		returnIntent.putExtra(JS_EVENT, jsEvent);
		
		// The result only reaches the caller if this activity was started for a result.
		setResult(RESULT_OK, returnIntent);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Debug.print("[VideoPlayerActivity] playback failed for " + m_videoUri);
		
		// Returning false reports the error as not handled here; the error is only logged.
		return false;
	}
}
