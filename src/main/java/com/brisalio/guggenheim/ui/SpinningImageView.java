package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * An ImageView that animates a rotation/spinning.
 */
public class SpinningImageView extends ImageView {
	private RotateAnimation animation = null;

    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
	public SpinningImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Constructor.
     * @param context The context.
     */

	public SpinningImageView(Context context) {
		super(context);
	}

	/**
	 * A fresh animation is built on every attach, but updateAnimation starts it only if the view
	 * is visible.
	 */
	@Override
	protected void onAttachedToWindow() {
		// endless rotation about the view's center
		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// One full turn per second; the linear interpolator keeps the speed even across repeats,
		// with no easing at each loop.
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());

		updateAnimation();

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping the animation on detach stops later setVisibility calls from restarting it
		// while the view is off-window.
		clearAnimation();
		animation = null;

		super.onDetachedFromWindow();
	}

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // This may run before attach, for example during inflation, when the animation is still
        // null, so it only clears.
        updateAnimation();
    }

    /**
     * Starts/stops the spinner animation as required.
     */
    protected void updateAnimation() {
        if( getVisibility() == VISIBLE && animation != null ) {
            startAnimation(animation);
        } else {
            clearAnimation();
        }
    }
}
