package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.widget.InfiniteSpinner;

/**
 * A wrapper for an InfiniteSpinner that exposes the spinner's center point accounting for 'tilt' (positioning of a centered item to the left side of the screen).
 */
public class TimelineContentSpinner extends InfiniteSpinner {

	public TimelineContentSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineContentSpinner(Context context) {
		super(context);
	}

	@Override
	public int getCenterX() {
		int leftParam = super.getCenterX();

		// 'lean' a little if the center item is the first item
		if( tagItemSelected != null && tagItemSelected.index == 0 && indexMiddle >= 0 && indexMiddle < itemViews.size() ) {
			// full offset when xOffset is 0, shrinking to none as the item scrolls by half its width
			View center = itemViews.get(indexMiddle);
			// The lean is capped at 8% of the spinner width. For example, a 1000px spinner gives
			// maxDelta 80. With a 500px center item, the divisor is (500-80)/2 = 210, so an
			// xOffset of -105 gives ratio 0.5 and a 40px lean, and a positive xOffset gives the
			// full 80px.
			float maxDelta = 0.08f*getMeasuredWidth();
			float deltaRatio = 1 - Math.min(1, Math.max(0, -xOffset/((center.getMeasuredWidth() - maxDelta)/2f)));
			int delta = (int)(maxDelta*deltaRatio);

			leftParam -= delta;
		}

		return leftParam;
	}

}
