package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that caps its height at 3/5 of the root view height.
 */
public class ScreenBoundScrollView extends ScrollView {
    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
    public ScreenBoundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The context.
     */
    public ScreenBoundScrollView(Context context) {
        super(context);
    }

    /**
     * Measures this view.
     * @param widthMeasureSpec The width measure spec.
     * @param heightMeasureSpec The height measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A parent-imposed exact height is left alone; only AT_MOST and UNSPECIFIED heights get
        // capped.
        if( MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ) {
            // This reads the root view's last measured height; for example, a 1000px root gives a
            // 600px cap.
            int newHeightLimit = 3 * getRootView().getMeasuredHeight() / 5; // 3/5 maximum screen coverage

            // apply existing restriction, if applicable
            if( MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ) {
                // An UNSPECIFIED size carries no limit, so only an AT_MOST size is combined with
                // the cap.
                newHeightLimit = Math.min(newHeightLimit, MeasureSpec.getSize(heightMeasureSpec));
            }

            // apply new restriction to measurement spec
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightLimit, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	/**
	 * Handles touch events.
	 * Stops the parent from intercepting touch events while this view is being touched.
	 * @param event The touch event.
	 */
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
	    // Only events the ScrollView itself consumed change the parent's interception; unconsumed
	    // events return false and leave it as it was.
	    if (super.onTouchEvent(event))
	    {

	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	           // Disallow parent to intercept touch events.
	           getParent().requestDisallowInterceptTouchEvent(true);
	           break;

	        // Releasing on ACTION_UP hands touch interception back to the parent once the finger
	        // lifts.
	        case MotionEvent.ACTION_UP:
	           // Allow parent to intercept touch events.
	           getParent().requestDisallowInterceptTouchEvent(false);
	           break;
	        }

	        return true;
	    }

	    return false;
    }

}
