/*
 * Lays a sponsor footer over a full-screen view and shows it for a short time. Each call to show
 * makes the footer visible, cancels any pending dismissal and schedules a new one on a fresh Timer
 * after 2000 ms. When that fires, the footer slides out on the UI thread and is then hidden,
 * unless a newer show has started. Any touch runs the pending dismissal at once.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.brisalio.guggenheim.R;
import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/* Wraps the home view with a sponsor footer overlay */
public class HomeView extends FrameLayout {
    /**
     * The latest scheduled dismissal. It is cleared when it runs, and it is compared against to
     * tell whether a newer show has replaced it.
     */
    @Nullable private TimerTask dismissSponsorTask;
    private final View footer;

    public View getFooter() {
        return footer;
    }

    public void show(boolean animate) {

        /* Show the sponsor and then dismiss it (after a keep-alive timeout) */
        footer.clearAnimation();
        footer.setVisibility(View.VISIBLE);
        if (animate) {
            Animations.slideFrom(1000, 0, footer.getHeight()).start(footer);
        }
 
        if (dismissSponsorTask != null) {
            dismissSponsorTask.cancel();
        }
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            // Cancelling the task also stops its Timer thread, since each show creates its own
            // Timer.
            @Override public boolean cancel() {
                timer.cancel();
                return super.cancel();
            }

            @Override public void run() {
                timer.cancel();
                synchronized (HomeView.this) {
                    if (dismissSponsorTask == this) {
                        dismissSponsorTask = null;
                    }
                }
                ViewUtils.postOrCleanup(footer, new Runnable() {
                    @Override public void run() {
                        // Skips the slide-out when the footer is already hidden or is still
                        // animating.
                        if (footer.getVisibility() == View.VISIBLE && footer.getAnimation() == null) {
                            Animations.slideTo(1000, 0, footer.getHeight()).afterwards(new Animations.AnimationEvent() {
                                @Override public void fired(Animation animation, @Nullable View host) {
                                    // A show called during the slide-out sets a new task, so in
                                    // that case the footer stays visible.
                                    if (dismissSponsorTask == null) {
                                        footer.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }).start(footer);
                        }
                    }
                });
            }
        };
        synchronized (this) {
            dismissSponsorTask = task;
        }
        timer.schedule(task, 2000);
    }

    public HomeView(Context context, View sponsoredView) {
        super(context);

        /* First add the sponsored view (which will always take up the entire screen) */
        addView(sponsoredView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /* And then add the Sponsor overlay on the bottom */
        inflate(context, R.layout.view_sponsor, this);
        this.footer = findViewById(R.id.footer);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        /* Dismiss the sponsor footer right away on any touch */
        if (dismissSponsorTask != null) {
            dismissSponsorTask.cancel();
            // Running the task directly after cancelling it starts the slide-out now instead of
            // after the timer. The touch is still passed on and is not consumed.
            dismissSponsorTask.run();
        }
        
        /* Propagate this to superclass */
        return super.onInterceptTouchEvent(ev);
    }
}
