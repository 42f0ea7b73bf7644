/*
 * Wraps a VideoView with a play/pause button, a seek bar and a fading controls panel, and reports
 * load and playback changes to one Listener. A single java.util.Timer is created on demand and
 * torn down on detach. It drives a 100 ms task that posts UI updates mirroring the player's
 * position, buffer level and playing state. It also runs a one-shot task that hides the controls
 * three seconds after they were last shown. Playback goes through play, pause and stop, which keep
 * the started flag in step and fire events only when the player actually changes state; play also
 * claims VIDEO access from ExclusiveManager, passing a callback that pauses this view.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.brisalio.util.Animations;
import com.brisalio.util.ExclusiveManager;
import com.brisalio.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TristanVideoView extends FrameLayout {
    private final VideoView videoView;
    private final ImageButton playPauseBtn;
    private final SeekBar seekBar;
    private final View controls;

    /**
     * Created on demand by obtainTimer and cancelled and cleared on detach, because a cancelled
     * java.util.Timer cannot schedule new tasks; the next obtainTimer call builds a fresh one.
     */
    private Timer timer;

    /**
     * The repeating refresh task, replaced on every attach so that only one refresh runs at a
     * time.
     */
    private TimerTask seekBarTask;
    /**
     * The pending auto-hide task; each showControls call cancels it and may schedule a new one.
     */
    private TimerTask controlsTask;

    /**
     * Set in onPrepared and reset by load; until it is true the refresh task reads nothing from
     * the player and only mirrors started onto the button.
     */
    private boolean prepared;
    /**
     * The requested playback state, so the button can show play or pause before the media is
     * ready.
     */
    private boolean started;
    /**
     * True while the user drags the seek bar, so the periodic refresh does not move the thumb out
     * from under the finger.
     */
    private boolean seeking;

    /**
     * The callback handed to ExclusiveManager by the most recent play call that started playback;
     * it pauses this view.
     */
    private Runnable exclusiveInterrupt;

    private Listener listener;

    public TristanVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.video_view_layout, this);

        videoView = (VideoView) findViewById(R.id.video_view);
        playPauseBtn = (ImageButton) findViewById(R.id.play_pause_btn);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        controls = findViewById(R.id.controls);

        // Consumes every touch on the video surface, including each move event, so any touch shows
        // the controls and restarts the three-second auto-hide.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showControls();
                return true;
            }
        });
        playPauseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                }
                else {
                    play();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
                // Keeps the controls visible with no auto-hide for the whole drag;
                // onStopTrackingTouch re-arms the timeout.
                showControls(false);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because progress set by the refresh task also arrives here
                // with fromUser false.
                if (fromUser) {
                    long duration = videoView.getDuration();
                    // Progress is read as thousandths of the duration: progress 250 with a 40000
                    // ms duration seeks to 10000 ms, and the multiplication is done in long.
                    long position = (progress * duration) / 1000;

                    videoView.seekTo((int) position);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                showControls();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;

                if (listener != null) {
                    listener.onVideoEvent(TristanVideoView.this, Event.LOADED);
                }
            }
        });

        // Reads optional drawables from the XML attributes; a missing attribute yields null and is
        // passed on unchanged, and the array is recycled once read.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TristanVideoView);

        setPlayPauseDrawable(ta.getDrawable(R.styleable.TristanVideoView_play_pause_drawable));
        setSeekBarDrawable(ta.getDrawable(R.styleable.TristanVideoView_seek_bar_drawable));
        setSeekThumbDrawable(ta.getDrawable(R.styleable.TristanVideoView_seek_thumb_drawable));
        ta.recycle();
    }

    private Timer obtainTimer() {
        if (timer == null) {
            timer = new Timer("VideoViewWrapperTimer");
        }
        return timer;
    }

    public TristanVideoView(Context context) {
        this(context, null);
    }

    public TristanVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public enum Event {
        LOADING,
        LOADED,
        STARTED,
        PAUSED,
        STOPPED
    };

    public interface Listener {
        void onVideoEvent(TristanVideoView view, Event event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A reattach replaces any earlier refresh task so two do not run side by side.
        if (seekBarTask != null) {
            seekBarTask.cancel();
        }
        obtainTimer().scheduleAtFixedRate(seekBarTask = new TimerTask() {
            @Override
            public void run() {
                // Checked on the timer thread to skip posting, and again on the UI thread because
                // a drag can begin between the two.
                if (!seeking) {
                    ViewUtils.postOrCleanup(TristanVideoView.this, new Runnable() {
                        @Override
                        public void run() {
                            if (!seeking) {
                                if (!prepared) {
                                    playPauseBtn.setSelected(started);
                                }
                                else {
                                    int duration = videoView.getDuration();
                                    int position = videoView.getCurrentPosition();

                                    // Guards the division: with position 15000 ms and duration
                                    // 60000 ms the progress is 1000 * 15000 / 60000 = 250.
                                    if (duration == 0) {
                                        seekBar.setProgress(0);
                                    }
                                    else {
                                        seekBar.setProgress((int) ((1000l * position) / duration));
                                    }

                                    // The 0 to 100 buffer percentage is scaled by 10 to match the
                                    // 0 to 1000 progress scale.
                                    seekBar.setSecondaryProgress(videoView.getBufferPercentage() * 10);

                                    playPauseBtn.setSelected(isPlaying());
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Playback is stopped when the view leaves the window, before the refresh task and the
        // timer are cancelled.
        stop();

        if (seekBarTask != null) {
            seekBarTask.cancel();
            seekBarTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public TristanVideoView setPlayPauseDrawable(Drawable playPauseDrawable) {
        playPauseBtn.setImageDrawable(playPauseDrawable);

        return this;
    }

    public TristanVideoView setSeekBarDrawable(Drawable seekBarDrawable) {
        seekBar.setProgressDrawable(seekBarDrawable);

        return this;
    }

    public TristanVideoView setSeekThumbDrawable(Drawable seekThumbDrawable) {
        seekBar.setThumb(seekThumbDrawable);

        return this;
    }

    /**
     * Clearing prepared stops the refresh task from reading position and duration until onPrepared
     * fires for the new source.
     */
    public TristanVideoView load(Uri uri) {
        playPauseBtn.setVisibility(VISIBLE);

        prepared = false;

        videoView.setVideoURI(uri);

        if (listener != null) {
            listener.onVideoEvent(this, Event.LOADING);
        }

        return this;
    }

    public TristanVideoView play() {
        if (!isPlaying()) {
            ExclusiveManager.get().beginExclusiveAccess(ExclusiveManager.Access.VIDEO,
                    exclusiveInterrupt = new Runnable() {
                        @Override
                        public void run() {
                            pause();
                        }
                    });

            videoView.start();

            if (listener != null) {
                listener.onVideoEvent(this, Event.STARTED);
            }
        }
        // Set even when already playing, so repeated calls leave the state unchanged and fire no
        // second STARTED event.
        started = true;

        return this;
    }

    public TristanVideoView pause() {
        if (isPlaying()) {
            videoView.pause();

            if (listener != null) {
                listener.onVideoEvent(this, Event.PAUSED);
            }
        }

        // Cleared even when the player was not playing, so the button shows play before
        // preparation completes.
        started = false;

        return this;
    }

    public TristanVideoView stop() {
        // stopPlayback and the STOPPED event happen only while playing; a paused player just has
        // started cleared.
        if (isPlaying()) {
            videoView.stopPlayback();

            if (listener != null) {
                listener.onVideoEvent(this, Event.STOPPED);
            }
        }

        started = false;

        return this;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public TristanVideoView showControls() {
        return showControls(true);
    }

    public TristanVideoView showControls(boolean autohide) {
        // Fades in when the panel is hidden or still animating, for example mid fade-out, but
        // leaves a settled visible panel alone.
        if (controls.getVisibility() != VISIBLE || controls.getAnimation() != null) {
            controls.clearAnimation();
            Animations.fadeIn().start(controls);
        }

        // Cancels the previous hide so that only the latest call decides when the controls
        // disappear.
        if (controlsTask != null) {
            controlsTask.cancel();
        }

        if (autohide) {
            obtainTimer().schedule(controlsTask = new TimerTask() {
                @Override
                public void run() {
                    // Posts to the UI thread because TimerTask.run executes on the timer's
                    // background thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();
                        }
                    });
                }
            }, 3000);
        }

        return this;
    }

    public TristanVideoView hideControls() {
        controls.clearAnimation();
        Animations.fadeOut().start(controls);

        // Cancels and clears a pending hide so it cannot fire again after the panel is already
        // fading out.
        if (controlsTask != null) {
            controlsTask.cancel();
            controlsTask = null;
        }

        return this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
