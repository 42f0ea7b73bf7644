package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Intercepts drag events along one axis to make its content pannable/swipeable.
 * 
 */
public abstract class PanSwipeView extends FrameLayout implements GestureDetector.OnGestureListener {
	
	/**
	 * True when child touches are let through; then drags need the touch slop and taps are not
	 * reported.
	 */
	protected boolean isIntercepting;

	/**
	 * Re-usable gesture detector used for pan/swipe gestures.
	 */
	protected GestureDetector dragDetector = new GestureDetector(getContext(), this);
	
	protected void onTouchGestureBegin() {
		// to override
	}
	
	/**
	 * Returns whether child touch events should be blocked in favor of
	 * parent events.
	 * @return True to block child touch events.
	 */
	protected boolean shouldBlockChildTouchEvents(int coord) {
		// derived classes can implement this to bail out early in some cases.
		return true;
	}
	
	/**
	 * Returns whether this view should attempt pan/swipe.
	 * @return True if the view should swipe.
	 */
	protected boolean shouldScroll() {
		return true;
	}
	
	/**
	 * Returns whether this view supports horizontal drag.
	 * @return True if it should, false for a vertical drag.
	 */
	protected boolean isHorizontal() {
		return true;
	}
	
	/**
	 * Gets how far to drag in a cardinal direction before activating a drag.
	 */
	protected int getDistanceToActivateDrag() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		return vc.getScaledTouchSlop();
	}
	
	/**
	 * Gets how fast a user must swipe to activate a continuation of the flip.
	 */
	protected int getVelocityToActivateSwipe() {
		return getResources().getDimensionPixelSize(R.dimen.spinner_fling_velocity_activate);
	}

	// -------------------------------------------------------------------------
	// region Constructors
	public PanSwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PanSwipeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PanSwipeView(Context context) {
		this(context, null, 0);
	}
	
	// endregion Constructors

	// -------------------------------------------------------------------------
	// region Helpers

	/**
	 * Gets the coordinate for this listener.
	 */
	protected int coordFromEvent(MotionEvent event) {
		return (int) (isHorizontal() ? event.getX() : event.getY());
	}
	
	/**
	 * Get the distance between two events.
	 */
	protected float distance(MotionEvent e1, MotionEvent e2, boolean horizontal) {
		// Raw screen coordinates, so the distance is not skewed as this view's content moves under
		// the finger.
		float coord1 = horizontal ? e1.getRawX() : e1.getRawY();
		float coord2 = horizontal ? e2.getRawX() : e2.getRawY();
		return coord2 - coord1;
	}

	// endregion Helpers

	// -------------------------------------------------------------------------
	// region Public Members

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || !shouldScroll())
			return false;
		
		// Always send to children
		getParent().requestDisallowInterceptTouchEvent(true);
		
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			onTouchGestureBegin();
		
		// Intercept outright when child touch events are blocked; otherwise let the detector decide.
		isIntercepting = !shouldBlockChildTouchEvents(coordFromEvent(ev));
		// When children are blocked, every event is stolen at once; otherwise the detector's
		// answer decides.
		return !isIntercepting || dragDetector.onTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || !shouldScroll())
			return false;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			onTouchGestureBegin();
		
		// Events that reach this view are its own gesture, so no slop is needed and taps are
		// reported.
		isIntercepting = false;
		
		// Let the detector take the event; will filter to the below callbacks
		if (!dragDetector.onTouchEvent(event)) {
			// An up or cancel the detector did not consume, such as one with no fling, still ends
			// the drag with direction 0.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				onDragFinished();
			}
		}

		// Say that we've handled the event; we're not going to do anything with it,
		// but so that we get touch events sent to us when intercepting.
		return true;
	}
	// endregion Public Members

	// -------------------------------------------------------------------------
	// region OnGestureListener callbacks

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets the down pass to children when interception is up to the detector.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// If we're not dragging, do a tap.
		if (!isIntercepting) {
			onTap(coordFromEvent(e));
			return true;
			}
		
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float dxTotal = distance(e1, e2, isHorizontal());

		// While intercepting, only drag once the movement along the axis passes the drag threshold.
		boolean shouldInterceptTouch = !isIntercepting || Math.abs(dxTotal) >= getDistanceToActivateDrag();

		if (shouldInterceptTouch) {
			getParent().requestDisallowInterceptTouchEvent(true);
			onDrag(dxTotal, distanceX);
		} 
		else {
			// Below the slop, the parent is kept out only while cross-axis movement is also below
			// the slop; a clear cross-axis move lets the parent take over.
			getParent().requestDisallowInterceptTouchEvent(Math.abs(distance(e1, e2, !isHorizontal())) < getDistanceToActivateDrag());
		}

		return shouldInterceptTouch;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Nothing
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		getParent().requestDisallowInterceptTouchEvent(false);

		// A fling while child touches are allowed is left unhandled.
		if (isIntercepting)
			return false;

		float velocityDirection = isHorizontal() ? velocityX : velocityY;
		// The direction is the opposite sign of the velocity: velocityX 1200 above the threshold
		// gives onDragEnd(-1), and -1200 gives +1.
		if (Math.abs(velocityDirection) > getVelocityToActivateSwipe())
			onDragEnd(-Integer.signum((int) velocityDirection));
		else
			onDragEnd(0);
		
		return true;
	}

	private void onDragFinished() {
		getParent().requestDisallowInterceptTouchEvent(false);
		onDragEnd(0);
	}
	
	protected abstract void onDrag(float totalDistance, float dxDelta);
	protected abstract void onDragEnd(int direction);
	protected abstract void onTap(int coord);

	// endregion OnGestureListener callbacks
}
