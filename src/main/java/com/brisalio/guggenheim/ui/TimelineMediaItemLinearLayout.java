package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that centers two views horizontally and the child view overall.
 */
public class TimelineMediaItemLinearLayout extends LinearLayout {

	/**
	 * Constructor.
	 * @param context The context.
	 * @param attrs The attributes.
	 */
	public TimelineMediaItemLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lays out this view and its children.
	 * @param changed Whether any children have changed.
	 * @param l The left position.
	 * @param t The top position.
	 * @param r The right position.
	 * @param b The bottom position.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// center text horizontally
		View text = getChildAt(0);
		// The child positions are relative to this view, so r - l is its own width. The layout
		// expects the label at index 0 and the item at index 1.
		int x1 = (r - l - text.getMeasuredWidth())/2;
		text.layout(x1, 0, x1 + text.getMeasuredWidth(), text.getMeasuredHeight());

		// center item
		View item = getChildAt(1);
		int x2 = (r - l - item.getMeasuredWidth())/2;
		int y2 = (b - t - item.getMeasuredHeight())/2;
		// For example, a 400px-tall view with a 300px item centers the item at 50. With an 80px
		// label, the item is pushed down to 80.
		y2 = y2 < text.getMeasuredHeight() ? text.getMeasuredHeight() : y2; // don't let the item overlap the label
		item.layout(x2, y2, x2 + item.getMeasuredWidth(), y2 + item.getMeasuredHeight());
	}
}
