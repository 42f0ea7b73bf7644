/*
 * Provides a play/pause button and a seek bar that drive the audio controller returned by
 * AudioController.get() and show its state. Loading registers this view as a controller listener
 * and enables the controls. Cleanup removes the listener, disables the controls and, on unload,
 * also unloads the controller. Controller events swap the button image and are passed on as this
 * view's own Event values to an optional listener, while position updates move the seek bar. While
 * the user drags the seek bar, and for two seconds after, a bitmap bubble with the elapsed time is
 * drawn above the thumb.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.AudioController;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.Locale;

public class AudioPlayer extends FrameLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, AudioController.AudioPlayerPositionListener {
	/**
	 * Last file passed to loadPlayer, kept so onAttachedToWindow can reload it after a detach has
	 * unloaded the player.
	 */
	private File file;

	public static enum Event {
		STARTED, PAUSED, STOPPED, FINISHED
	}

	public interface AudioPlayerListener {
		public void onPlayerEvent(Event event);
	}

	public interface AudioPlayerPositionListener extends AudioPlayerListener {
		public void onPlayerUpdate(int currentTimeInMilliseconds,
			int totalTimeInMilliseconds);
	}

	/**
	 * True between configureLoadedPlayer and cleanupPlayer; the click, seek and player control
	 * methods check it before touching the controller.
	 */
	private boolean m_isLoaded;
	private ImageButton m_playPauseButton;
	private Drawable m_playButtonDrawable;
	private Drawable m_pauseButtonDrawable;
	private SeekBar m_seekBar;
	private Drawable m_thumb;
	private Drawable m_progress;

	private Bitmap m_timeBubble;
	private Paint m_paint;
	private int m_timeBubbleYOffset;

	private AudioPlayerListener m_listener;
	private boolean m_isDragging = false;
	/**
	 * Together with m_isDragging, this decides whether dispatchDraw shows the time bubble, which
	 * stays visible for 2000 ms after this time.
	 */
	private long m_stopDragTimestamp;

	/**
	 * Reused buffer for the view's screen position in dispatchDraw, so no array is allocated per
	 * frame.
	 */
	private int[] m_coords = new int[2];

	public AudioPlayer(Context context) {
		super(context);

		m_isLoaded = false;
		m_timeBubble = null;
	}

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_isLoaded = false;
		m_timeBubble = null;
		init(context, attrs);
	}

	/**
	 * Reads the styled attributes, inflates the layout (audio_player_layout by default) into this
	 * view, and wires the button and seek bar to this listener. The bubble bitmap and its text
	 * paint are created only when a timeBubble resource is given; otherwise both stay null and
	 * dispatchDraw skips the bubble. The controls start reset and disabled until a player is
	 * loaded.
	 */
	@SuppressWarnings("deprecation")
	private void init(Context context, AttributeSet attrs) {
		final TypedArray typedAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.AudioPlayer);
		m_playButtonDrawable = typedAttributes
				.getDrawable(R.styleable.AudioPlayer_playButton);
		m_pauseButtonDrawable = typedAttributes
				.getDrawable(R.styleable.AudioPlayer_pauseButton);
		m_thumb = typedAttributes.getDrawable(R.styleable.AudioPlayer_thumb);
		m_progress = typedAttributes
				.getDrawable(R.styleable.AudioPlayer_progress);
		final int layoutResource = typedAttributes.getResourceId(
				R.styleable.AudioPlayer_layout, R.layout.audio_player_layout);
		final int timeBubbleResId = typedAttributes.getResourceId(
				R.styleable.AudioPlayer_timeBubble, 0);
		final int timeBubbleFontSize = typedAttributes
				.getDimensionPixelSize(
						R.styleable.AudioPlayer_timeBubbleFontSize,
						context.getResources().getDimensionPixelSize(
								R.dimen.audio_player_time_bubble_default_font_size));
		final String timeBubbleTypefaceName = typedAttributes
				.getString(R.styleable.AudioPlayer_timeBubbleTypefaceFilename);
		m_timeBubbleYOffset = typedAttributes.getDimensionPixelSize(
				R.styleable.AudioPlayer_timeBubbleYOffset, 0);
		typedAttributes.recycle();

		View.inflate(context, layoutResource, this);
		// Clears the ViewGroup default that skips this view's own drawing.
		setWillNotDraw(false);

		m_playPauseButton = (ImageButton) findViewById(R.id.play_pause_btn);
		m_playPauseButton.setOnClickListener(this);
		m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (m_thumb != null) {
			m_seekBar.setThumb(m_thumb);
		}
		if (m_progress != null) {
			m_seekBar.setProgressDrawable(m_progress);
		}
		m_seekBar.setOnSeekBarChangeListener(this);

		if (timeBubbleResId > 0) {
			Resources res = getResources();
			m_timeBubble = BitmapFactory.decodeResource(res, timeBubbleResId);
			m_paint = new Paint();
			m_paint.setTextAlign(Paint.Align.CENTER);
			m_paint.setTextSize(timeBubbleFontSize);
			m_paint.setColor(Color.BLACK);
			Typeface typeface = AssetTypeface.getTypeface(context,
					timeBubbleTypefaceName);
			if (typeface != null) {
				m_paint.setTypeface(typeface);
			}
		} else {
			m_timeBubble = null;
			m_paint = null;
		}

		resetControls(false);
		enableControls(false);
	}

	public void setListener(AudioPlayerListener listener) {
		m_listener = listener;
	}

    /****************** Public Methods ***********************/

	public boolean loadPlayer(final File file) {
		return loadPlayer(file, null, null);
	}

	/**
	 * Unloads any current player first, so only one registration is active, then asks the
	 * controller to load the file and attaches on success. Returns false if the controller does
	 * not load it.
	 */
	public boolean loadPlayer(final File file, final String name,
			final Bitmap artwork) {
		unloadPlayer();
		this.file = file;

		if (AudioController.get().loadPlayer(file, name, artwork)) {
			return attachPlayer();
		}

		return false;
	}

	protected void configureLoadedPlayer() {
		AudioController.get().addListener(this);
		enableControls(true);
		m_isLoaded = true;
	}

	/**
	 * Sets the button image and selected state from the controller's playing state, and sets the
	 * seek bar to the percent played. With checkPlayer false the controller is not queried and
	 * everything reads as stopped at 0. For example, 30000 ms of 120000 ms gives 25.0, truncated
	 * to progress 25; a zero duration gives 0 instead of dividing by zero.
	 */
	private void resetControls(final boolean checkPlayer) {
		final boolean isPlaying = checkPlayer
				&& AudioController.get().isPlaying();
		final Drawable playPauseDrawable = isPlaying ? m_pauseButtonDrawable
				: m_playButtonDrawable;
		if (playPauseDrawable != null) {
			m_playPauseButton.setImageDrawable(playPauseDrawable);
		}
		m_playPauseButton.setSelected(isPlaying);

		final int duration;
		final int currentPosition;
		if (checkPlayer) {
			duration = AudioController.get().getDuration();
			currentPosition = AudioController.get().getCurrentPosition();
		} else {
			duration = 0;
			currentPosition = 0;
		}
		final float progress = duration > 0 ? (float) currentPosition
				/ (float) duration * 100.0f : 0.0f;
		m_seekBar.setProgress((int) progress);
	}

	/**
	 * Setting the drawable to null and back makes the ImageView apply it again, since passing the
	 * drawable it already holds is skipped.
	 */
	private void enableControls(boolean enable) {
		m_playPauseButton.setEnabled(enable);
		Drawable d = m_playPauseButton.getDrawable();
		m_playPauseButton.setImageDrawable(null);
		m_playPauseButton.setImageDrawable(d);
		m_seekBar.setEnabled(enable);
	}

	public void unloadPlayer() {
		cleanupPlayer(true);
	}

	/**
	 * Registers with the already loaded controller and syncs the UI to its state; the result is
	 * always true.
	 */
	public boolean attachPlayer() {
		configureLoadedPlayer();
		// Update UI based on the state of the AudioController
		resetControls(true);
		return true;
	}

	/**
	 * Stops listening without unloading the controller, so the loaded audio is left as it is.
	 */
	public void detachPlayer() {
		cleanupPlayer(false);
	}

	/**
	 * Only the first call after loading does anything. The synchronized check-and-clear keeps a
	 * second cleanup from removing the listener or unloading twice. Backdating m_stopDragTimestamp
	 * by 2000 ms hides the time bubble at once.
	 */
	private void cleanupPlayer(boolean unloadPlayer) {
		synchronized (AudioPlayer.this) {
			if (!m_isLoaded) {
				return;
			}
			m_isLoaded = false;
			m_stopDragTimestamp = System.currentTimeMillis() - 2000;
			AudioController.get().removeListener(this);
		}
		if (unloadPlayer) {
			AudioController.get().unloadPlayer();
		}
		enableControls(false);
	}

    /****************** Lifecycle Event Handlers ***********************/

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reloads the remembered file after onDetachedFromWindow unloaded it.
		if (this.file != null && !m_isLoaded) {
			this.loadPlayer(this.file);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unloadPlayer();
		// Passes the view to ViewUtils.cleanupPosts, the counterpart of the postOrCleanup used in
		// updateSeekBar.
		ViewUtils.cleanupPosts(this);
	}

    /****************** Control Event Handlers ***********************/

	@Override
	public void onClick(View v) {
		if (!m_isLoaded) {
			return;
		} else if (v == m_playPauseButton) {
			// Toggles on the controller's playing state rather than the button's, so the two
			// cannot disagree.
			if (!AudioController.get().isPlaying()) {
				startPlayer();
			} else {
				pause();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek: the setProgress calls in resetControls and updateSeekBar also
		// arrive here and must not move playback.
		if (!m_isLoaded || !fromUser) {
			return;
		}
		final int duration = AudioController.get().getDuration();
		// Converts percent to milliseconds; progress 25 of 120000 ms seeks to 30000.
		AudioController.get().seekTo(progress * duration / 100);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		m_isDragging = false;
		m_stopDragTimestamp = System.currentTimeMillis();
	}

    /****************** Player Control Methods***********************/

	public synchronized void startPlayer() {
		// Does nothing when already playing. The notifyAll call, as in pause and stop, wakes any
		// thread waiting on this view's monitor.
		if (m_isLoaded && !AudioController.get().isPlaying()) {
			AudioController.get().startPlayer();
			this.notifyAll();
		}
	}

	public synchronized int getCurrentPosition() {
		return m_isLoaded ? AudioController.get().getCurrentPosition() : 0;
	}

	public synchronized void seekTo(final int msec) {
		if (m_isLoaded) {
			AudioController.get().seekTo(msec);
		}
	}

	public synchronized void pause() {
		if (m_isLoaded) {
			AudioController.get().pause();
			this.notifyAll();
		}
	}

	public synchronized void stop() {
		if (m_isLoaded) {
			AudioController.get().stop();
			this.notifyAll();
		}
	}

	/**
	 * Runs on FINISHED: it shows the UI as stopped at 0 without querying the controller, then
	 * rewinds playback to the start.
	 */
	private synchronized void resetPlayer() {
		// Reset player UI
		resetControls(false);
		// Seek to start of the audio
		seekTo(0);
	}

	/**
	 * Reads position and duration under the lock, then posts the UI change with those captured
	 * values through ViewUtils.postOrCleanup. The listener gets raw milliseconds only if it
	 * implements AudioPlayerPositionListener. Unlike resetControls, this rounds the percent: 299
	 * of 1000 ms is 29.9, shown as 30.
	 */
	private synchronized void updateSeekBar() {
		final int currentPosition = m_isLoaded ? AudioController.get()
				.getCurrentPosition() : 0;
		final int total = m_isLoaded ? AudioController.get().getDuration() : 0;
		final int progress;
		if (m_isLoaded && total > 0) {
			final float progf = (float) currentPosition / (float) total * 100.0f;
			progress = Math.round(progf);
		} else {
			progress = 0;
		}

		ViewUtils.postOrCleanup(this, new Runnable() {
			@Override
			public void run() {
				m_seekBar.setProgress(progress);

				if (m_listener instanceof AudioPlayerPositionListener) {
					((AudioPlayerPositionListener) m_listener).onPlayerUpdate(
							currentPosition, total);
				}
			}
		});
	}

	/**
	 * Elapsed time as minutes and zero-padded seconds: 75500 ms gives 75 s, shown as "1:15", and
	 * an unloaded player shows "0:00". Locale.US keeps the digits the same whatever the device
	 * locale.
	 */
	private synchronized String getFormattedTime() {
		final int seconds;
		final int minutes;
		if (m_isLoaded) {
			final int totalSeconds = AudioController.get()
					.getCurrentPosition() / 1000;
			seconds = totalSeconds % 60;
			minutes = totalSeconds / 60;
		} else {
			seconds = 0;
			minutes = 0;
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

    /****************** Drawing Methods ***********************/

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// The bubble is drawn only if it is configured and the player is loaded, and either a drag
		// is under way or the drag ended less than 2000 ms ago.
		if (m_timeBubble == null
				|| !m_isLoaded
				|| (!m_isDragging && System.currentTimeMillis()
						- m_stopDragTimestamp >= 2000)) {
			return;
		}

		// Compute the seekbar progress.
		final int seekbarRemainder = m_seekBar.getWidth()
				- m_seekBar.getPaddingLeft() - m_seekBar.getPaddingRight();
		// Pixel offset of the thumb along the track: a 300 px bar with 10 px padding on each side
		// at progress 50 gives 280 * 0.5 = 140.
		final int seekbarProgressWidth = Math.round(seekbarRemainder
				* (float) m_seekBar.getProgress() / 100.0f);

		// Compute the position for the time bubble:
		// * Horizontally centred near the seekbar thumb
		// * Above the seekbar track, raised by m_timeBubbleYOffset
		final int idealX = getPaddingLeft() + m_playPauseButton.getWidth()
				+ seekbarProgressWidth
				+ (m_thumb != null ? m_thumb.getIntrinsicWidth() / 3 : 0)
				- m_timeBubble.getWidth() / 2;
		// Bottom edge of the bubble: half the seek bar's content height above the view's vertical
		// centre, raised by the configured offset.
		final int idealY = getHeight()
				/ 2
				- (m_seekBar.getHeight() - m_seekBar.getPaddingBottom() - m_seekBar
						.getPaddingTop()) / 2 - m_timeBubbleYOffset;
		getLocationOnScreen(m_coords);

		canvas.drawBitmap(m_timeBubble, idealX, idealY - m_timeBubble.getHeight(),
				null);
		// The text is centred horizontally on the bubble, with its baseline at the bubble's
		// vertical middle.
		canvas.drawText(getFormattedTime(), idealX + m_timeBubble.getWidth() / 2,
				idealY - m_timeBubble.getHeight() / 2, m_paint);

		// The drawn area in screen coordinates, from the view's screen position, so the root view
		// redraws that rectangle on each frame while the bubble shows.
		final int left = m_coords[0] + idealX;
		final int top = m_coords[1] + idealY - m_timeBubble.getHeight();
		final int right = left + m_timeBubble.getWidth();
		final int bottom = top + m_timeBubble.getHeight();

		getRootView().invalidate(left, top, right, bottom);
	}

    /****************** Event Handlers ***********************/

	@Override
	public void onAudioEvent(AudioController.Event type) {
		// Maps controller events to this view's Event values and button images. UNLOADED only
		// cleans up, with no second unload and no listener call, and other events are ignored.
		Event tristanEvent = null;

		switch (type) {
        case FINISHED:
            resetPlayer();
            tristanEvent = Event.FINISHED;
            break;
        case UNLOADED:
            // Passes false because the controller has already unloaded.
            cleanupPlayer(false);
            break;
        case STARTED:
            if (m_pauseButtonDrawable != null) {
                m_playPauseButton.setImageDrawable(m_pauseButtonDrawable);
            }
            m_playPauseButton.setSelected(true);
            tristanEvent = Event.STARTED;
            break;
        case STOPPED:
            if (m_playButtonDrawable != null) {
                m_playPauseButton.setImageDrawable(m_playButtonDrawable);
            }
            m_playPauseButton.setSelected(false);
            tristanEvent = Event.STOPPED;
            break;
        case PAUSED:
            if (m_playButtonDrawable != null) {
                m_playPauseButton.setImageDrawable(m_playButtonDrawable);
            }
            m_playPauseButton.setSelected(false);
            tristanEvent = Event.PAUSED;
            break;
        default:
            break;
		}

		if (m_listener != null && tristanEvent != null) {
			m_listener.onPlayerEvent(tristanEvent);
		}
	}

	/**
	 * The passed values are ignored; updateSeekBar reads position and duration from the controller
	 * again.
	 */
	@Override
	public void onAudioPositionUpdate(int currentTimeInMilliseconds,
			int totalTimeInMilliseconds) {
		// There has been an update in the player's playback position.
		// Update the seek bar.
		updateSeekBar();
	}
}
