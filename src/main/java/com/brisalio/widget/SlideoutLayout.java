/*
 * Runs slide animations that retract this layout toward its gravity edge or bring it back, using
 * sizes that are only known after layout. Work that needs real dimensions is added with
 * queueOnLayout, and onLayout runs it in insertion order on the next layout pass. setRetractSize
 * records the target size wOrig/hOrig, triggerRetract slides toward that size, and triggerExpand
 * slides back. The expanded and laidOut flags decide whether the size is read now or deferred, and
 * dx/dy turn a size difference into a signed shift based on gravity.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * A FrameLayout that allows for queueing up slide out and slide in animations.
 */
public class SlideoutLayout extends FrameLayout {
    private boolean expanded = false;
    private boolean laidOut = false;
    private int gravity;
    private long duration = 200;
    private int wOrig, hOrig;
    /**
     * Runnables waiting for the next onLayout; the list is cleared after each pass, so each
     * runnable runs once.
     */
    private ArrayList<Runnable> onLayoutQueue = new ArrayList<Runnable>();

    public SlideoutLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlideoutLayout);

        // Without the attribute the gravity is TOP, which has no horizontal bits, so the deferred
        // retract size sets only the height to 0.
        setGravity(a.getInt(R.styleable.SlideoutLayout_android_gravity,
                Gravity.TOP));
        a.recycle();
    }

    public SlideoutLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideoutLayout(Context context) {
        this(context, null, 0);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Requests a relayout, and effects the given {@link Runnable} on the next
     * layout pass.
     */
    public void queueOnLayout(Runnable r) {
        onLayoutQueue.add(r);
        requestLayout();
    }

    /**
     * Establishes the expanded (orig) size
     */
    public void setRetractSize(int w, int h) {
        wOrig = w;
        hOrig = h;
        // Setting laidOut here makes later no-argument setRetractSize calls read the current size
        // directly instead of deferring.
        expanded = true;
        laidOut = true;
    }

    /**
     * Tries to establish the expanded size. If not possible at the moment
     * because the view hasn't been laid out yet, will queue up a request to
     * do so.
     *
     * @return {@code true} if the size could be established, or
     * {@code false} if not.
     */
    public boolean setRetractSize() {
        if (laidOut) {
            setRetractSize(getWidth(), getHeight());
            return true;
        } else {
            // On the first layout, onLayout runs this before setting laidOut, so the guard only
            // skips when setRetractSize(w, h) was called in the meantime. An axis anchored by
            // gravity gets a target size of 0, letting the layout slide fully off that edge.
            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    if (!laidOut) {
                        setRetractSize(anchoredHoriz() ? 0 : getWidth(), anchoredVert() ? 0 : getHeight());
                    }
                }
            });
            return false;
        }
    }

    /**
     * Trigger in an expand animation.
     */
    public void triggerExpand() {
        boolean animateToOrig = false;
        if (!expanded) {
            // A false return means the size recording was queued. The animate runnable below is
            // queued after it, so wOrig and hOrig are set before animate reads them.
            animateToOrig = !setRetractSize();
        }

        if (animateToOrig) {
            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    animate(wOrig, hOrig, true, null);
                }
            });
        } else {
            // The size is captured now, but dx and dy are evaluated at layout time. The slide
            // therefore starts from the difference between this size and the new one, and an
            // unchanged size gives a zero offset.
            final int wPrev = getWidth();
            final int hPrev = getHeight();

            queueOnLayout(new Runnable() {
                @Override
                public void run() {
                    animate(wPrev, hPrev, true, null);
                }
            });
        }
    }

    /**
     * Trigger in a retract animation.
     */
    public void triggerRetract(final Runnable r) {
        triggerResize(wOrig, hOrig, false, r, new Runnable() {
            public void run() {
                // This is cleared only on the layout after the animation finishes, so a
                // triggerExpand during the slide still sees expanded as true.
                expanded = false;
            }
        });
    }

    /**
     * Trigger in an animation to the given size, with the expand/retract flag
     */
    public void triggerResize(final int w, final int h, final boolean expand, final Runnable postRunnable) {
        triggerResize(w, h, expand, postRunnable, null);
    }

    /**
     * Trigger in an animation to the given size, with the expand/retract flag
     */
    public void triggerResize(final int w, final int h, final boolean expand, final Runnable postRunnable, final Runnable postLayoutRunnable) {
        Runnable postAnim = null;
        // With neither callback there is nothing to run afterwards, so animate gets null and does
        // not request fillAfter.
        if (postRunnable != null || postLayoutRunnable != null) {
            postAnim = new Runnable() {
                @Override
                public void run() {
                    if (postRunnable != null) {
                        postRunnable.run();
                    }

                    queueOnLayout(new Runnable() {
                        @Override
                        public void run() {
                            // Detaches the finished animation once the following layout has
                            // happened.
                            setAnimation(null);

                            if (postLayoutRunnable != null) {
                                postLayoutRunnable.run();
                            }
                        }
                    });
                }
            };
        }

        animate(w, h, expand, postAnim);
    }

    protected void animate(int w, int h, boolean expand, final Runnable postRunnable) {
        final Animations.AnimationBuilder builder;
        if (expand) {
            builder = Animations.slideFrom(duration, dx(w), dy(h));
        } else {
            builder = Animations.slideTo(duration, dx(w), dy(h));
        }

        if (postRunnable != null) {
            builder.fillAfter().afterwards(new Animations.AnimationEvent() {
                @Override
                public void fired(Animation animation,
                                  @Nullable View animatedView) {
                    // Posting defers the callback to the view's message queue instead of running
                    // it inside the animation event.
                    SlideoutLayout.this.post(postRunnable);
                }
            });
        }

        builder.start(this);
    }

    protected int dx(int w) {
        // Left gravity keeps the raw difference, and any other horizontal gravity flips it.
        // Example: a width of 300 shrinking to 0 gives -300 when anchored left and 300 when
        // anchored right.
        int sign = anchoredLeft() ? 1 : -1;
        return (w - getWidth()) * sign;
    }

    protected int dy(int h) {
        int sign = anchoredTop() ? 1 : -1;
        return (h - getHeight()) * sign;
    }

    protected boolean anchoredHoriz() {
        // Centered or unset horizontal gravity counts as not anchored, so the deferred retract
        // size keeps the full width.
        int horizGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        return horizGravity == Gravity.LEFT || horizGravity == Gravity.RIGHT;
    }

    protected boolean anchoredVert() {
        int vertGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return vertGravity == Gravity.TOP || vertGravity == Gravity.BOTTOM;
    }

    protected boolean anchoredLeft() {
        return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    protected boolean anchoredTop() {
        return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (Runnable r : onLayoutQueue) {
            r.run();
        }

        onLayoutQueue.clear();

        // This is set after the queue runs so that first-pass runnables still see false.
        laidOut = true;
    }
}
