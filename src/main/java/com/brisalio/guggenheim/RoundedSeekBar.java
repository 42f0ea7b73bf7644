/*
 * Seek bar whose public "rounded" values are half of its internal progress, which it keeps even.
 * It listens to itself, snaps odd positions to the nearest even one and forwards halved values to
 * the listener given to setOnRoundedSeekBarChangeListener.
 */
package com.brisalio.guggenheim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class RoundedSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener
{
	private OnSeekBarChangeListener listener;

	public RoundedSeekBar(Context context) {
		this(context, null);
	}

	public RoundedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Callers must use setOnRoundedSeekBarChangeListener; replacing this listener would stop
		// the snapping.
		setOnSeekBarChangeListener(this);
	}

	public void setOnRoundedSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		this.listener = listener;
	}

	public synchronized int getRoundedProgress() {
		// E.g. internal 7 gives round(3.5) = 4, and setRoundedMax(10) stores 20.
		return Math.round(getProgress() / 2f);
	}

	public synchronized void setRoundedProgress(int progress) {
		setProgress(progress * 2);
	}

	public synchronized int getSecondaryRoundedProgress() {
		return Math.round(getSecondaryProgress() / 2f);
	}

	public synchronized void setSecondaryRoundedProgress(int progress) {
		setSecondaryProgress(progress * 2);
	}

	public synchronized int getRoundedMax() {
		return Math.round(getMax() / 2f);
	}

	public synchronized void setRoundedMax(int max) {
		setMax(max * 2);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// True only for odd progress: 7 snaps to 8 and reports 4, but only when a user drag caused
		// it.
		if (progress / 2 != Math.round(progress / 2f)) {
			seekBar.setProgress(Math.round(progress / 2f) * 2);

			if (fromUser && listener != null) {
				listener.onProgressChanged(seekBar, Math.round(progress / 2f), true);
			}
		} else {
			if (listener != null) {
				listener.onProgressChanged(seekBar, progress / 2, fromUser);
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onStartTrackingTouch(seekBar);
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onStopTrackingTouch(seekBar);
		}
	}
}
