package com.brisalio.component;

import android.app.Activity;
import android.view.animation.Animation;

/**
 * Blocks touches on the activity while the animation runs, if the activity supports it. A null
 * activity, or one that does not implement ITouchBlockingActivity, blocks nothing. Subclasses
 * overriding a method call super.
 */
public class AnimationListenerBase implements Animation.AnimationListener {

	public interface ITouchBlockingActivity {
		boolean isBlockingTouchEvents();
		void setBlockTouchEvents(boolean block);
	}

	private final ITouchBlockingActivity activity;

	public AnimationListenerBase(Activity activity) {
		this.activity = activity instanceof ITouchBlockingActivity ? (ITouchBlockingActivity) activity : null;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (activity != null)
			activity.setBlockTouchEvents(true);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (activity != null)
			activity.setBlockTouchEvents(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
