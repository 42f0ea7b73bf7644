/*
 * Embeds an audio player: a play/pause toggle, a seek bar, elapsed and total times, and a spinner
 * shown while nothing is loaded. load resolves a stored file id to a local file, downloading it
 * first if needed, and hands it to the AudioController. The controller's events and position
 * updates are forwarded to registered listeners, and each one schedules updateState to redraw the
 * widgets from the controller's state. Starting playback here stops the shared OmniAudio player
 * unless this instance is marked as that player.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.guggenheim.OmniAudio;
import com.brisalio.guggenheim.R;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class InlineAudioPlayer extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioController.AudioPlayerPositionListener {

    protected AudioController controller;
    protected List<AudioController.AudioPlayerListener> listeners;
    /**
     * Download started by the latest load call, or null once the file is local; a finished
     * download only loads the player while it is still this task.
     */
    protected FileDownloadTask task;
    /**
     * When true, a STARTED event does not stop the shared OmniAudio player.
     */
    protected boolean isOmni = false;

    public InlineAudioPlayer(Context context) {
        super(context);
        init();
    }

    public InlineAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.inline_audio_player, this);
        setColor(getContext().getResources().getColor(R.color.teal));
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
        findViewById(R.id.play_pause_btn).setOnClickListener(this);
        listeners = new ArrayList<AudioController.AudioPlayerListener>();
        // The controller must exist before updateState, which reads its loaded, playing and
        // position state.
        setController(new AudioController());
        updateState();
    }

    public void setIsOmni(boolean isOmni) {
        this.isOmni = isOmni;
    }

    public void setPaddingForPopup() {
        View seekbar = findViewById(R.id.seekbar);
        // Shrinks the bar by its bottom padding and then drops that padding, so the visible track
        // keeps its size while the view gets shorter.
        seekbar.getLayoutParams().height -= seekbar.getPaddingBottom();
        seekbar.setPadding(seekbar.getPaddingLeft(), seekbar.getPaddingTop(), seekbar.getPaddingRight(), 0);
        final int textPadding = Platform.pxFromDp(10.0f, getContext());
        findViewById(R.id.time_start).setPadding(textPadding, 0, 0, 0);
        findViewById(R.id.time_end).setPadding(0, 0, textPadding, 0);
    }
    
    public AudioController getController() {
        return this.controller;
    }

    public void setController(AudioController controller) {
        // Replacing a controller unregisters and unloads the old one, so it stops sending events
        // and holding its player; setting the same controller again does nothing.
        if (this.controller != controller) {
            if (this.controller != null) {
                this.controller.removeListener(this);
                this.controller.unloadPlayer();
            }

            this.controller = controller;
            controller.addListener(this);
        }
    }

    public void addListener(AudioController.AudioPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AudioController.AudioPlayerListener listener) {
        listeners.remove(listener);
    }

    protected void setColor(int color) {
        SeekBar seekbar = ((SeekBar) findViewById(R.id.seekbar));

        // Gray background layer plus a colored layer clipped horizontally from the left, so the
        // filled width follows the progress level.
        LayerDrawable d = new LayerDrawable(new Drawable[] {
                new ColorDrawable(getResources().getColor(R.color.menu_gray)),
                new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL)
        });

        // These ids let the SeekBar find which layer is the background and which is the progress.
        d.setId(0, android.R.id.background);
        d.setId(1, android.R.id.progress);

        seekbar.setProgressDrawable(d);
    }

    public void load(long fileId, final String trackName, final Bitmap trackArt, int color) {
        setColor(color);

        // An id that resolves to no file loads nothing and leaves the player in its loading state.
        File file = Datastore.getFile(fileId);
        if (file != null) {
            if (file.exists()) {
                task = null;
                controller.loadPlayer(file, trackName, trackArt);
            } else {
                // The callback is delivered through a main-looper Handler, and the player is
                // loaded with the downloaded file.
                task = new FileDownloadTask(new Handler(Looper.getMainLooper()), fileId) {
                    @Override
                    protected void onFileDownloaded(@Nullable File file) {
                        // A later load replaces task, so a download from an earlier call finishes
                        // without overriding the newer track.
                        if(InlineAudioPlayer.this.task == this) {
                            InlineAudioPlayer.this.controller.loadPlayer(file, trackName, trackArt);
                            InlineAudioPlayer.this.task = null;
                        }
                    }
                };

                task.start();
            }
        }

        updateState();
    }

    protected void updateState() {
        View play_pause_btn = findViewById(R.id.play_pause_btn);
        View loading_spinner = findViewById(R.id.loading_spinner);
        TextView time_start = (TextView) findViewById(R.id.time_start);
        TextView time_end = (TextView) findViewById(R.id.time_end);
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

        // Skips everything if the layout has no play button.
        if (play_pause_btn != null) {
            if (!controller.isLoaded()) {
                ViewUtils.viewop(play_pause_btn).setAlpha(0.3f);
                loading_spinner.setVisibility(View.VISIBLE);
                RotateAnimation rotateAnimation =
                        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                loading_spinner.startAnimation(rotateAnimation);
                time_start.setText("");
                time_end.setText("");
            } else {
                ViewUtils.viewop(play_pause_btn).setAlpha(1.0f);
                loading_spinner.setVisibility(View.GONE);
                loading_spinner.clearAnimation();
                time_start.setText(AudioController.msToString(controller.getCurrentPosition()));
                time_end.setText(AudioController.msToString(controller.getDuration()));
            }

            ((Checkable) findViewById(R.id.play_pause_btn)).setChecked(controller.isPlaying());
            // Fraction of the track played, scaled to the bar: 30000 ms of 120000 ms with max 100
            // gives 25. With a duration of 0 the division yields NaN, which casts to 0.
            seekbar.setProgress((int) ((double) controller.getCurrentPosition() / controller.getDuration() * seekbar.getMax()));
        }
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {
        // Any player other than the omni one stops the shared player when it starts, so two do not
        // play at once.
        if (event == AudioController.Event.STARTED && !isOmni) {
            // stop omni player
            OmniAudio.get().stop();
        }

        for (AudioController.AudioPlayerListener listener : listeners) {
            listener.onAudioEvent(event);
        }

        // Redraws through a posted Runnable instead of inside the controller callback.
        postUpdateState();
    }

    protected void postUpdateState() {
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override public void run() {
                updateState();
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in updateState also triggers this callback with fromUser false, so this
        // check keeps a redraw from seeking. A user drag to 25 of 100 on a 120000 ms track seeks
        // to 30000 ms.
        if (fromUser && controller.isLoaded()) {
            int ms = (int) ((double) controller.getDuration() * progress / seekBar.getMax());
            controller.seekTo(ms);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onAudioPositionUpdate(int position, int duration) {
        // Only listeners that also implement the position interface receive position updates;
        // plain event listeners are skipped.
        for (AudioController.AudioPlayerListener listener : listeners) {
            if (listener instanceof AudioController.AudioPlayerPositionListener)
                ((AudioController.AudioPlayerPositionListener) listener).onAudioPositionUpdate(position, duration);
        }

        postUpdateState();
    }

    @Override
    public void onClick(View v) {
        // Clicks while nothing is loaded are ignored; otherwise the button toggles between pause
        // and play.
        if (controller.isLoaded()) {
            if (controller.isPlaying())
                controller.pause();
            else
                controller.startPlayer();
        }
    }
}
