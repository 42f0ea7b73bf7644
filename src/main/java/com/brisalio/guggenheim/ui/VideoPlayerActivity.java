/*
 * Full-screen player for one video file. The launching Intent's data Uri carries the file id as
 * its host, which is resolved to a stream address and played in a VideoView with a media
 * controller. A loading overlay covers the video until the player is prepared. Playback is logged
 * once: at completion, after which the activity finishes, or when the user backs out early.
 */
package com.brisalio.guggenheim.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.R;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.guggenheim.BaseDetailWithToolbarController;
import com.brisalio.util.Debug;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener {
    private FrameLayout frame;
    private Uri m_videoUri;
    private View loadingView;
    private VideoView m_videoView;
    /**
     * Set on completion so onBackPressed does not log a second event.
     */
    private boolean videoFinished = false;
    private long videoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        frame = new FrameLayout(this);
        FrameLayout.LayoutParams videoLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        m_videoView = new VideoView(this);
        m_videoView.setMediaController(new MediaController(this));
        m_videoView.setOnErrorListener(this);
        frame.addView(m_videoView, videoLayout);

        setContentView(frame);

        loadingView = View.inflate(this, R.layout.video_loading_layout, null);
        frame.addView(loadingView);

        // The overlay stays until this fires, so a stream that never prepares leaves it showing.
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                frame.removeView(loadingView);
                m_videoView.start();
            }
        });

        m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoFinished = true;
                Debug.print("[VideoPlayerActivity] playback completed for " + m_videoUri);
                // Logs the full duration as the watched time, marking a complete view.
                logVideoEvent(mp.getDuration(), mp.getDuration());
                finish();
            }
        });

        try {
            // For example, a data Uri whose host is "42" plays file 42. A missing Uri or a
            // non-numeric host throws; the exception is printed below and the loading overlay
            // stays on screen.
            videoId = Long.parseLong(intent.getData().getHost());
            FileVersion fileVersion = Datastore.get_file(videoId);
            if (fileVersion != null) {
                m_videoUri = Uri.parse(Hosts.address_for_video_stream(fileVersion));
                String scheme = m_videoUri.getScheme();

                // Without a scheme no source is set, so the start call below has nothing to play.
                if (scheme != null) {
                    m_videoView.setVideoURI(m_videoUri);
                    }

                m_videoView.start();
                m_videoView.requestFocus();
                m_videoView.setKeepScreenOn(true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (!videoFinished) {
            // Early exit: logs the current position against the full duration.
            logVideoEvent(m_videoView.getCurrentPosition(), m_videoView.getDuration());
        }
        super.onBackPressed();
    }

    private void logVideoEvent(final long runtime, final long videoLength) {
        BaseDetailWithToolbarController.logVideoEvent(videoId, runtime, videoLength);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Debug.print("[VideoPlayerActivity] playback failed for " + m_videoUri);
        // Returning false leaves the error to VideoView's default handling.
        return false;
    }
}
