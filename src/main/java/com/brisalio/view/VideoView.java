/*
 * Extends the platform VideoView so that the prepared MediaPlayer is remembered and handed to an
 * OnDestroyedListener when the view is detached from its window, and so that completion is
 * reported together with the clip's duration in seconds.
 */
package com.brisalio.view;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A VideoView that reports completion with the duration in seconds, and tells when it goes away.
 */
public class VideoView extends android.widget.VideoView
{
	public interface VideoOnCompletionListener
	{
		public void onComplete(MediaPlayer mp, float duration);
	}

	public interface OnDestroyedListener
	{
		public void onDestroyed(MediaPlayer mp);
	}

	private MediaPlayer mediaPlayer;
	private OnDestroyedListener onDestroyedListener;

	public VideoView(Context context)
	{
		super(context);
	}

	/**
	 * Keeps the prepared player, to hand it to the destroyed listener.
	 */
	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l)
	{
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Set only through this override. If no prepared listener is ever installed, or
				// the video has not been prepared, the destroyed listener receives null.
				mediaPlayer = mp;
				if (l != null)
					l.onPrepared(mp);
			}
		});
	}

	public void setOnCompletionListener(final VideoOnCompletionListener l)
	{
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// getDuration is in milliseconds, so 12500 ms is reported as 12.5 seconds.
				l.onComplete(mp, mp.getDuration() / 1000f);
			}
		});
	}

	public void setOnDestroyedListener(OnDestroyedListener l)
	{
		onDestroyedListener = l;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The listener runs before the superclass handles detaching from the window.
		if (onDestroyedListener != null)
			onDestroyedListener.onDestroyed(mediaPlayer);
		super.onDetachedFromWindow();
	}
}
