/*
 * Shows the active message from MessageController as a bar that slides down from above and can be
 * swiped back up. Showing and hiding are queued as AnimationTask entries in a deque instead of
 * being run at once. runAnimationTasks pops entries from the head while their trigger matches the
 * event that just happened or is ANYTIME, and stops at the first entry that must wait. A finished
 * slide sends ANIMATION_END and each onLayout sends LAYOUT, so hiding the old bar, filling new
 * content, measuring it and sliding it in happen strictly in that order. The view is a
 * MessageController delegate only while its window is visible.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.FileCache;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.PanSwipeView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;

public class MessageNotificationView extends PanSwipeView implements MessageController.Delegate {
    /**
     * Vertical offset now applied through a translate animation: 0 is fully shown and -getHeight()
     * is fully above. Each slide starts from this value when its task runs, and the value is
     * updated when the slide ends.
     */
    protected float dyCurrent = 0f;

    public MessageNotificationView(Context context) {
        super(context);

        init();
    }

    public MessageNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_notification_view, this);
    }

    /**
     * Pending steps in the order they must run; only the head can fire. wasVisible ensures
     * registration happens once per visible period rather than on every visibility callback.
     */
    ArrayDeque<AnimationTask> animationTasks = new ArrayDeque<AnimationTask>();
    boolean wasVisible = false;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Pending tasks and any held animation from an earlier visible period are dropped before
        // the current notification is shown without animation and the view subscribes for later
        // changes.
        if(visibility == View.VISIBLE && !wasVisible) {
            wasVisible = true;
            animationTasks.clear();
            clearAnimation();

            displayMessage(MessageController.get().getActiveNotification(), false);

            MessageController.get().addDelegate(this);
        } else if(visibility != View.VISIBLE && wasVisible) {
            // Unsubscribing here stops message callbacks from reaching the view while its window
            // is not visible.
            MessageController.get().removeDelegate(this);
            wasVisible = false;
        }

        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void displayMessage(final MessageManager.MessageContent content, boolean animate) {
        int duration = 500;
        // A null content or a content with a null message hides the bar.
        boolean hide = (content == null || content.message == null);

        // A bar that is not GONE first slides up, even when one message replaces another, and
        // becomes GONE only after that slide ends. Without animation the duration is 0 but the
        // order is the same.
        if(getVisibility() != View.GONE) {
            queueAnimateToDy(-getHeight(), animate? duration: 0, new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            });
        }

        // Showing takes three ordered steps: make the bar visible, fill it and request layout;
        // wait for the next layout so getHeight reflects the new content and start the offset at
        // minus that height; then slide to 0. With a bar already showing, the queue is slide-up,
        // ANIMATION_END gone, show, LAYOUT offset, slide-down. The slide-up runs now, and the rest
        // waits for the slide-up to end and then for the layout.
        if(!hide) {
            animationTasks.add(new AnimationTask(TaskTrigger.ANYTIME, new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.VISIBLE);
                    updateMessageContent(MessageNotificationView.this, content);
                    requestLayout();
                }
            }));

            animationTasks.add(new AnimationTask(TaskTrigger.LAYOUT, new Runnable() {
                @Override
                public void run() {
                    dyCurrent = -getHeight();
                }
            }));

            queueAnimateToDy(0, !animate? 0: duration, null);
        }

        // Starts the queue; only leading ANYTIME tasks can run at this point.
        runAnimationTasks(TaskTrigger.ANYTIME);
    }

    @Override
    protected void onDrag(float dxTotal, float dxPrev) {
        // Drags are ignored while any task is pending, so a drag cannot fight a queued slide.
        if (animationTasks.isEmpty()) {
            // Only negative values move the bar; anything else puts it back at 0 and drops the
            // held translation.
            if (dxTotal < 0) {
                dyCurrent = dxTotal;

                // A translation with no duration set and with fillAfter holds the bar at the
                // dragged offset.
                TranslateAnimation ta = new TranslateAnimation(
                        0, 0f,
                        dxTotal, dxTotal
                );
                ta.setFillAfter(true);
                startAnimation(ta);
            } else {
                dyCurrent = 0;
                clearAnimation();
            }
        }
    }

    /**
     * The translation is built when the task runs, not when it is queued, so it starts from
     * whatever dyCurrent is at that moment. afterRunnable is queued behind it as an ANIMATION_END
     * task, so it runs only once this slide finishes.
     */
    protected void queueAnimateToDy(final int dy, final int duration, final Runnable afterRunnable) {
        Runnable animateRunnable = new Runnable() {
            @Override
            public void run() {
                final TranslateAnimation ta = new TranslateAnimation(
                        0, 0f,
                        dyCurrent, dy
                );
                ta.setDuration(duration);
                ta.setFillAfter(true);
                ta.setAnimationListener(new AnimationListenerBase(null) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);

                        // dyCurrent is updated, the held animation cleared and ANIMATION_END tasks
                        // run in a runnable posted to the view, after the animation callback has
                        // returned.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                dyCurrent = dy;
                                clearAnimation();

                                runAnimationTasks(TaskTrigger.ANIMATION_END);
                            }
                        });
                    }
                });

                startAnimation(ta);
            }
        };

        animationTasks.add(new AnimationTask(TaskTrigger.ANYTIME, animateRunnable));

        if(afterRunnable != null) {
            animationTasks.add(new AnimationTask(TaskTrigger.ANIMATION_END, afterRunnable));
        }
    }

    /**
     * After the first match, lastTrigger becomes ANYTIME, so only ANYTIME tasks keep running. For
     * example, with the queue [ANIMATION_END, ANYTIME, LAYOUT, ANYTIME] and ANIMATION_END as
     * input, the first two tasks run and the LAYOUT task waits for the next onLayout.
     */
    protected void runAnimationTasks(TaskTrigger lastTrigger) {
        // Execute any tasks that meet the latest trigger.
        while(!animationTasks.isEmpty()) {
            TaskTrigger thisTrigger = animationTasks.peek().trigger;
            if(thisTrigger == lastTrigger || thisTrigger == TaskTrigger.ANYTIME) {
                AnimationTask atask = animationTasks.pop();

                atask.run();

                // I'm now popping all subsequent ANYTIME tasks since they'll gladly execute until the next trigger.
                lastTrigger = TaskTrigger.ANYTIME;
            } else {
                break;
            }
        }
    }

    @Override
    protected void onDragEnd(int swipe) {
        if(animationTasks.isEmpty()) {
            // A positive swipe hides the bar; anything else snaps it back. Duration is 500 ms
            // times the square of the fraction of the height left to travel. For a height of 200
            // and dyCurrent of -50, hiding travels 150 (0.75, so 281 ms) and snapping back travels
            // 50 (0.25, so 31 ms).
            boolean hide = swipe > 0;

            float dyToTravel = hide? getHeight() + dyCurrent: -dyCurrent;
            float pct = dyToTravel / getHeight();
            int duration = (int)(500 * (pct * pct));

            if(hide) {
                // After the bar slides fully up, it becomes GONE and the controller is told the
                // notification was dismissed.
                queueAnimateToDy(-getHeight(), duration, new Runnable() {
                    @Override
                    public void run() {
                        // Fully hide to prevent accidental taps.
                        setVisibility(View.GONE);
                        MessageController.get().dismissNotification();
                    }
                });
            } else {
                queueAnimateToDy(0, duration, null);
            }

            // The queued slide is started from a posted runnable, not inside this drag callback.
            post(new Runnable() {
                @Override
                public void run() {
                    runAnimationTasks(TaskTrigger.ANYTIME);
                }
            });
        }
    }

    /**
     * Pairs one step with the trigger that lets it run when it reaches the head of the queue.
     */
    protected static class AnimationTask implements Runnable {
        public final TaskTrigger trigger;
        protected final Runnable runnable;

        public AnimationTask(TaskTrigger trigger, Runnable runnable) {
            this.trigger = trigger;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }

    protected enum TaskTrigger {
        /**
         * LAYOUT is sent by onLayout, ANIMATION_END by the end of a queued slide, and ANYTIME
         * tasks run as soon as they reach the head.
         */
        LAYOUT,
        ANIMATION_END,
        ANYTIME;
    }

    @Override
    protected boolean isHorizontal() {
        // Returning false makes the swipe handling vertical, which matches the vertical offsets
        // used in the drag callbacks.
        return false;
    }

    @Override
    protected void onTap(int viewX) {
        // We only support listening for click events.
        performClick();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // LAYOUT tasks run only after the superclass has laid out the children, so getHeight is
        // already final when they read it.
        super.onLayout(changed, l, t, r, b);

        runAnimationTasks(TaskTrigger.LAYOUT);
    }

    // Fills the notification's label, preview text and thumbnail from the message content.
    public static void updateMessageContent(View rootView, MessageManager.MessageContent content) {
        ((TextView)rootView.findViewById(R.id.category_label)).setText(content.message.content.category);
        ((TextView)rootView.findViewById(R.id.message_preview)).setText(GuggenheimDatastore.html(content.getText()));

        FileImageView thumbImage = (FileImageView)rootView.findViewById(R.id.message_thumbnail);
        if(!TextUtils.isEmpty(content.message.content.image_url)) {
            String thumbUrl = content.message.content.image_url;
            if(thumbUrl.startsWith("internal://")) {
                ImageDownloadTask.loadImage(thumbImage, Datastore.get_file(thumbUrl.replaceFirst("internal://", "")));
                thumbImage.setVisibility(View.VISIBLE);
            } else {
                // Download the image.
                try {
                    URL url = new URL(content.message.content.image_url);

                    FileCache fileCache = FileCache.get(Autour.getAndroidApplication());
                    thumbImage.setFileFuture(fileCache.retrieveFile(url));
                    thumbImage.setVisibility(View.VISIBLE);
                } catch (MalformedURLException ignored) {
                    thumbImage.setVisibility(View.GONE);
                }
            }
        } else {
            thumbImage.setVisibility(View.GONE);
        }
    }
}
