/*
 * A black bar that shows the title, elapsed and total time, and progress of the audio OmniAudio
 * reports as active. Its close button stops playback, and tapping the bar sends HomeActivity to
 * the audio's popupUri. While attached, it listens to OmniAudio for play and stop and to the
 * active AudioController for position updates. updateMetadata moves the controller listener and
 * sets visibility.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisalio.component.AudioController;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.OmniAudio;
import com.brisalio.guggenheim.R;
import com.brisalio.util.ViewUtils;

public class OmniAudioView extends LinearLayout implements AudioController.AudioPlayerPositionListener, OmniAudio.Listener {
    /**
     * Controller whose listener list holds this view; null when nothing is playing, which keeps
     * the bar GONE.
     */
    protected AudioController controller = null;
    /**
     * Forces the bar to stay GONE while audio plays, without dropping the controller subscription.
     */
    protected boolean alwaysHide = false;

    public OmniAudioView(Context context) {
        super(context);
        init();
    }

    public OmniAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setBackgroundColor(getResources().getColor(R.color.black));
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.omni_audio_view, this);

        findViewById(R.id.audio_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OmniAudio.get().stop();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OmniAudio.Metadata metadata = OmniAudio.get().getActiveAudio();
                if(metadata != null) {
                    ((HomeActivity)getContext()).goToUri(metadata.popupUri);
                }
            }
        });

        // The bar starts GONE until updateMetadata finds a controller.
        setVisibility(View.GONE);
    }

    public boolean isAlwaysHidden() {
        return alwaysHide;
    }

    public void setAlwaysHide(boolean hide) {
        this.alwaysHide = hide;
        // Visibility is recomputed from both the flag and whether a controller is present.
        setVisibility(controller == null || hide? View.GONE: View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        // Picks up audio that is already playing before subscribing for later changes.
        updateMetadata(OmniAudio.get().getActiveAudio());
        OmniAudio.get().addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        OmniAudio.get().removeListener(this);
        // Passing null also removes the view from the old controller's listeners.
        updateMetadata(null);
        super.onDetachedFromWindow();
    }

    protected void updateMetadata(OmniAudio.Metadata metadata) {
        AudioController newController = null;
        if(metadata != null) {
            newController = metadata.controller;
        }

        // Nothing happens when the controller is unchanged, so repeated play callbacks for the
        // same controller neither re-register nor reset the title. The old controller's listener
        // is removed before the field is replaced.
        if(this.controller != newController) {
            if(this.controller != null) {
                controller.removeListener(this);
            }

            this.controller = newController;

            setVisibility(controller == null || alwaysHide? View.GONE: View.VISIBLE);

            if(controller != null) {
                controller.addListener(this);
                ((TextView)findViewById(R.id.audio_title)).setText(controller.getTrackName());
                updateTime();
            }
        }
    }

    protected void updateTime() {
        if(controller != null) {
            // Time text and progress are read from the controller at call time, not from callback
            // arguments; the progress bar uses the duration in milliseconds as its maximum.
            String time = AudioController.msToString(controller.getCurrentPosition()) + " | " +
                        AudioController.msToString(controller.getDuration());
            ((TextView)findViewById(R.id.audio_time)).setText(time);

            ProgressBar progressBar =(ProgressBar)findViewById(R.id.audio_progress);
            progressBar.setMax(controller.getDuration());
            progressBar.setProgress(controller.getCurrentPosition());
        }
    }

    @Override
    public void onAudioPlaying(OmniAudio.Metadata metadata) {
        updateMetadata(metadata);
    }

    @Override
    public void onAudioStopped(OmniAudio.Metadata metadata) {
        updateMetadata(null);
    }

    @Override
    public void onAudioPositionUpdate(int msCurrent, int msTotal) {
        // The update is posted to the view instead of being done inside the position callback.
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                updateTime();
            }
        });
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {

    }
}
