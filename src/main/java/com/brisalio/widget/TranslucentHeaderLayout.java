/*
 * Lays out its first child as the content and every later child as an overlay, and turns the
 * overlays' measured sizes into per-side content insets. Each measure pass adds the insets
 * received from an enclosing layout, keeps or recomputes each side according to the update flags,
 * and pushes old and new insets out through notifyContentInsetsChanged. Receivers either handle
 * the change themselves or have their padding shifted by the difference, so insets stack when
 * layouts are nested.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TranslucentHeaderLayout extends FrameLayout
	implements IContentInsetListener {

	/**
	 * Extra receiver of inset changes; when it is null and child 0 is not a listener, child 0's
	 * padding is adjusted instead.
	 */
	private IContentInsetListener listener;
	/**
	 * Last published insets, already including parentContentInsets; serves as the old value on the
	 * next change.
	 */
	private Rect contentInsets = new Rect();
	/**
	 * Insets last received from an enclosing layout, added again on each measure.
	 */
	private Rect parentContentInsets = new Rect();
	
	/**
	 * When set, that side is recomputed on every measure.
	 */
	private boolean updateInsetsTop = false;
	private boolean updateInsetsBottom = false;
	private boolean updateInsetsLeft = false;
	private boolean updateInsetsRight = false;
	/**
	 * Pending one-shot recomputation per side, cleared after each measure; starting true makes the
	 * first measure compute all four sides.
	 */
	private boolean oneshotInsetsTop = true;
	private boolean oneshotInsetsBottom = true;
	private boolean oneshotInsetsLeft = true;
	private boolean oneshotInsetsRight = true;
	
	public TranslucentHeaderLayout(Context context) {
		super(context);
	}

	public TranslucentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslucentHeaderLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setContentInsetListener(IContentInsetListener listener) {
    	this.listener = listener;
    }
    
    public void setUpdateInsets(boolean left, boolean top, boolean right, boolean bottom) {
    	updateInsetsLeft = left;
    	updateInsetsTop = top;
    	updateInsetsRight = right;
    	updateInsetsBottom = bottom;    	
    }
    
    /**
     * ORs requests in, so a pending side stays pending until the next measure consumes it.
     */
    public void oneshotInsetUpdate(boolean left, boolean top, boolean right, boolean bottom) {
    	oneshotInsetsLeft |= left;
    	oneshotInsetsTop |= top;
    	oneshotInsetsRight |= right;
    	oneshotInsetsBottom |= bottom;    	
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        Rect contentInsets = new Rect();

        // Starts at 1 because child 0 is the content; each side takes its largest overlay.
        // Example: a FILL_PARENT-wide header 48 px tall with gravity TOP sets top to 48 and adds
        // nothing horizontally.
        for (int i = 1; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                // A child with no horizontal gravity counts as left; centered children add nothing
                // on that axis.
                if (lp.width != ViewGroup.LayoutParams.FILL_PARENT) {
                	int gravityHoriz = lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                	if (gravityHoriz == Gravity.LEFT || gravityHoriz == Gravity.NO_GRAVITY)
                		contentInsets.left = Math.max(contentInsets.left, child.getMeasuredWidth());
                	else if (gravityHoriz == Gravity.RIGHT)
                		contentInsets.right = Math.max(contentInsets.right, child.getMeasuredWidth());
                }
                if (lp.height != ViewGroup.LayoutParams.FILL_PARENT) {
                	int gravityVert = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                	if (gravityVert == Gravity.TOP || gravityVert == Gravity.NO_GRAVITY)
                		contentInsets.top = Math.max(contentInsets.top, child.getMeasuredHeight());
                	else if (gravityVert == Gravity.BOTTOM)
                		contentInsets.bottom = Math.max(contentInsets.bottom, child.getMeasuredHeight());
                }
            }
        }
        
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			
			// Example: top 48 from a header plus a parent top of 24 gives 72.
			contentInsets.left += parentContentInsets.left;
			contentInsets.top += parentContentInsets.top;
			contentInsets.right += parentContentInsets.right;
			contentInsets.bottom += parentContentInsets.bottom;
			
			// A side with neither flag set keeps the previously published value and discards the
			// fresh measurement.
			if (!updateInsetsLeft && !oneshotInsetsLeft)
				contentInsets.left = this.contentInsets.left;
	    	if (!updateInsetsTop && !oneshotInsetsTop)
				contentInsets.top = this.contentInsets.top;
	    	if (!updateInsetsRight && !oneshotInsetsRight)
				contentInsets.right = this.contentInsets.right;
	    	if (!updateInsetsBottom && !oneshotInsetsBottom)
				contentInsets.bottom = this.contentInsets.bottom;
	    	
	    	oneshotInsetsBottom = false;
	    	oneshotInsetsRight = false;
	    	oneshotInsetsTop = false;
	    	oneshotInsetsLeft = false;
			
	    	if (this.contentInsets == null)
	    		this.contentInsets = new Rect();
	    	
			// Runs before the content child is measured, so padding shifted here already counts in
			// this pass; it runs on every measure, even with equal insets.
			notifyContentInsetsChanged(this.contentInsets, contentInsets);
			this.contentInsets = contentInsets;
			
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// Only the content child sets the size; overlays do not enlarge the layout.
			maxWidth = child.getMeasuredWidth();
			maxHeight = child.getMeasuredHeight();
		}
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Account for foreground padding too
        Rect padding = new Rect();
        Drawable d = getForeground();
        if (d != null && d.getPadding(padding)) {
        	maxWidth += padding.left + padding.right;
        	maxHeight += padding.top + padding.bottom;
        }

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        if (d != null) {
        	maxHeight = Math.max(maxHeight, d.getMinimumHeight());
        	maxWidth = Math.max(maxWidth, d.getMinimumWidth());
        }

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));		
	}
	
	protected void notifyContentInsetsChanged(Rect contentInsetsOld, Rect contentInsetsNew) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			if (child instanceof IContentInsetListener)
				((IContentInsetListener)child).onContentInsetsChanged(this, contentInsetsOld, contentInsetsNew);
			if (listener != null)
				listener.onContentInsetsChanged(this, contentInsetsOld, contentInsetsNew);
			
	    	// Shifts child 0's padding only when nobody else received the change.
	    	if (listener == null && !(child instanceof IContentInsetListener)) {
				updatePadding(child, contentInsetsOld, contentInsetsNew);
	    	}
		}
	}
	
	public static void updatePadding(View v, Rect contentInsetsOld, Rect contentInsetsNew) {
    	// Shifts each side by the inset difference, keeping the view's own padding. Example: top
    	// padding 60 with old top 48 and new 72 becomes 84.
    	v.setPadding(v.getPaddingLeft() - contentInsetsOld.left + contentInsetsNew.left, 
    				 v.getPaddingTop() - contentInsetsOld.top + contentInsetsNew.top, 
    				 v.getPaddingRight() - contentInsetsOld.right + contentInsetsNew.right, 
    				 v.getPaddingBottom() - contentInsetsOld.bottom + contentInsetsNew.bottom);
	}
	
	/**
	 * Forwards to each direct child of parent, shifting padding for children that are not
	 * listeners.
	 */
	public static IContentInsetListener updateChildrenListener(final ViewGroup parent) {
		return new IContentInsetListener() {
			@Override
			public void onContentInsetsChanged(TranslucentHeaderLayout layout, 
					Rect old, Rect newInsets) {
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
					if (v instanceof IContentInsetListener)
						((IContentInsetListener)v).onContentInsetsChanged(layout, old, newInsets);
					else
						updatePadding(v, old, newInsets);
				}
			}
		};
	}
	
	public void setInitialPadding(View v) {
		// Treats the old insets as empty, so padding grows by the full current insets; calling it
		// twice adds them twice.
		updatePadding(v, new Rect(), contentInsets);
	}
	
	@Override
	public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect old, Rect newInsets) {
		// Applies the enclosing layout's delta to this layout's insets. Example: our top 48 with
		// the parent's top going from 0 to 24 becomes 72.
		Rect c = new Rect(contentInsets.left - old.left + newInsets.left,
						  contentInsets.top - old.top + newInsets.top,
						  contentInsets.right - old.right + newInsets.right,
						  contentInsets.bottom - old.bottom + newInsets.bottom);		
		notifyContentInsetsChanged(contentInsets, c);
		contentInsets = c;
		parentContentInsets = newInsets;
	}
	
}
