package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Hosts a front view that slides horizontally to reveal a view beneath it on the left or right,
 * driven by the delegate, by drags and flings, or by calls to slideToRevealSide.
 */
public class SlidingViewGroup extends FrameLayout implements GestureDetector.OnGestureListener {
	/**
	 * an enum to represent which side of the front view we see
	 */
	public enum Side {
		FRONT, LEFT, RIGHT

	}

	/** Duration in milliseconds of a full slide. */
	private long K_SLIDE_DURATION = 250;

	/** Duration in milliseconds of the short slide used to finish a gesture or hide the front view. */
	private long K_SMALL_SLIDE_DURATION = 100;

	/**
	 * a Delegate protocol for responding to slide actions
	 */
	public interface Delegate {
		/**
		 * Return true if the slider should try to implement a swipe gesture. Only relevant when we're not
		 * currently in a {@link Side#LEFT} or {@link Side#RIGHT} state.
		 */
		public boolean sliderShouldListenForSwipeGestures(SlidingViewGroup slidingViewGroup, Side side);

		/**
		 * Return a view to be revealed from {@link SlidingViewGroup#slideToRevealSide(Side, Object, boolean)}.
		 * @param slidingViewGroup the slider which has requested the view.
		 * @param side the side to be revealed. {@link Side#FRONT} is possible here.
		 * @param userInfo userInfo passed into slideToRevealSide
		 * @return the view to be revealed.
		 */
		public View sliderViewToReveal(SlidingViewGroup slidingViewGroup, Side side, Object userInfo);

		/**
		 * Called when the slider has finished transitioning to another side
		 */
		public void onSlideComplete(SlidingViewGroup slidingViewGroup, Side sideNowRevealed, boolean hidFrontWithoutRevealingAnotherSide, Object userInfo);

		/**
		 * Return a resource id for an image that will be displayed beside the front view to give it its "lifted" look.
		 * Return 0 if you don't want an image shown.
		 */
		public int sliderResourceIdForFrontShadow(SlidingViewGroup slidingViewGroup, Side side);

	}

	/**
	 * a Delegate protocol for responding to slide position changes. 
	 */
	public interface PositionDelegate extends Delegate {
		/**
		 * Called whenever the front view moves.
		 */
		public void onFrontViewMoved(SlidingViewGroup slidingViewGroup, View frontView, int xNewLeft);
	}

	private GestureDetector gestureDetector;
	private Delegate delegate = null;

	private View frontView = null;
	private ImageView frontViewCache = null;
	private View underView = null;

	private ImageView shadowLeft = null;
	private ImageView shadowRight = null;

	private Side sideShowing = Side.FRONT;
	private Side sideRevealingWithGesture = Side.FRONT;
	private boolean frontHidden = false;
	private boolean childTouchEventsDisabled = false;
	private boolean dontShowEmptySpace = false;
	private int slideMargin = 50;

	private ArrayList<Runnable> onLayoutQueue = new ArrayList<Runnable>();
	/**
	 * Target left edge of the front view, applied on the next onLayout.
	 */
	private int xFront = 0;

	public SlidingViewGroup(Context context) {
		super(context);
		init();
	}

	public SlidingViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		gestureDetector = new GestureDetector(getContext(), this);	
	}	

	private ImageView addShadowImage(Side side) {
		int resourceId = delegate.sliderResourceIdForFrontShadow(this, side);
		ImageView iv = null;
		// A resource id of 0 or less means no shadow, and the field stays null.
		if (resourceId > 0 ) {
			iv = new ImageView(getContext());
			iv.setImageResource(resourceId);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(iv, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		return iv;
	}

	/**
	 * Queue a {@link Runnable} for execution on the next call to {@link #onLayout(boolean, int, int, int, int)}, and request a layout.
	 * @param r the runnable to add to the queue.
	 */
	public void queueOnLayout(Runnable r) {
		onLayoutQueue.add(r);
		this.requestLayout();
	}
	
	/**
	 * @return The Side currently being shown.
	 */
	public Side getSideShowing() {
		return sideShowing;
	}

	/**
	 * Sets the delegate for the sliding view group and replaces all that might be visible
	 *    from the previous delegate.
	 */
	public void setDelegate(Delegate delegate) {
		removeAllViews();
		underView = null;
		this.delegate = delegate;

		if (this.delegate != null)  {
			shadowLeft = addShadowImage(Side.LEFT);
			shadowRight = addShadowImage(Side.RIGHT);
			frontView = this.delegate.sliderViewToReveal(this, Side.FRONT, null);
			this.addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (frontViewCache != null) {
				this.addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = Side.FRONT;
			frontHidden = false;
			xFront = 0;
		}
	}

	/**
	 * Sets the delegate for the sliding view group and replaces all that might be visible
	 *    from the previous delegate.
	 * @param parent - the parent view that contains all of the previous delegates views.
	 */
	public void setDelegate(Delegate delegate, ViewGroup parent) {
		removeAllViews();
		parent.removeAllViews();
		underView = null;
		this.delegate = delegate;
		
		if (this.delegate != null) {
			shadowLeft = addShadowImage(Side.LEFT);
			shadowRight = addShadowImage(Side.RIGHT);
			frontView = this.delegate.sliderViewToReveal(this, Side.FRONT, null);
			this.addView(frontView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (frontViewCache != null) {
				this.addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			sideShowing = Side.FRONT;
			sideRevealingWithGesture = Side.FRONT;
			frontHidden = false;
			xFront = 0;
		}
	}

	/**
	 * When enabled, the front view can't be dragged further away from a side that is already shown.
	 */
	public void setDontShowEmptySpace(boolean dontShowBlankSpace) {
		this.dontShowEmptySpace = dontShowBlankSpace;
	}
	
	/**
	 * Use the image cache to improve animation speed -- requires extra memory.
	 */
	public void setFrontCacheEnabled(boolean useCache) {
		// The cache view is attached only while a delegate is set, so it is removed only in that
		// case.
		if (useCache == false && frontViewCache != null) {
			if (delegate != null) {
				this.removeView(frontViewCache);
			}
			frontViewCache = null;
		} else if (useCache == true && frontViewCache == null) {
			frontViewCache = new ImageView(getContext());
			frontViewCache.setVisibility(View.GONE);

			if (delegate != null) {
				this.addView(frontViewCache, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}
	}

	/**
	 * Determines how much of the front view remains visible when a side is fully revealed. If you set
	 * this to zero, the front view will slide off the screen completely.
	 */
	public void setSlideMargin(int margin) {
		slideMargin = margin;
	}
	
	/**
	 * Gets the amount of front view that remains visible when a side is fully revealed.
	 */
	public int getSlideMargin() {
		return slideMargin;
	}

	private void showCachedFront(boolean show) {
		if (frontView == null) {
			return;
		}
		if (frontViewCache == null) {
			return;
		}

		if (show) {
			frontView.buildDrawingCache();
			Bitmap bm = frontView.getDrawingCache();
			frontViewCache.setImageBitmap(bm);
			frontViewCache.setVisibility(View.VISIBLE);
		} else {
			// The bitmap is detached from the ImageView before the drawing cache holding it is
			// released.
			frontViewCache.setImageBitmap(null);
			frontView.destroyDrawingCache();

			frontViewCache.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps {@link #slideToRevealSide(Side, Object, boolean)} with an <code>animated</code> parameter of <code>true</code>.
	 */
	public void slideToRevealSide(Side side, Object userInfo) {
		this.slideToRevealSide(side, userInfo, true);
	}

	/**
	 * Animate from the currently-shown side to the provided Side. Can hide or show the front view 
	 * depending on which side is revealed. The Delegate's {@link Delegate#sliderViewToReveal(SlidingViewGroup, Side, Object)} 
	 * method will be called on the same thread, so we can add a new view under the front view that is revealed 
	 * by the animation.
	 * @param side The side to reveal.
	 * @param userInfo Info to be sent through to the delegate callbacks.
	 * @param animated whether or not to animate. Set to false to show the side immediately.
	 */
	public void slideToRevealSide(Side side, Object userInfo, boolean animated) {
		if (side != Side.FRONT) {
			assert (underView == null);
			setUnderView(delegate.sliderViewToReveal(this, side, userInfo));
		}
		// The snapshot is taken only when leaving FRONT. It stays visible until a slide ends back
		// at FRONT.
		if ((sideShowing == Side.FRONT) && (side != Side.FRONT)) {
			showCachedFront(true);
		}

		long duration = animated ? K_SLIDE_DURATION : 0;
		animateSlide(side, duration, false, userInfo);
	}

	/**
	 * Slide the front view completely off screen, keeping the side currently shown.
	 * @param userInfo Info to be sent through to the delegate callbacks.
	 */
	public void hideFrontCompletely(Object userInfo) {
		assert(sideShowing != Side.FRONT);

		if (frontHidden) {
			// Already hidden, so completion is reported at once without animating.
			delegate.onSlideComplete(this, sideShowing, true, userInfo);
		} else {
			showCachedFront(true);
			animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, true, userInfo);
		}
	}

	protected void setUnderView(View v) {
		if (underView != null) {
			this.removeView(underView);
		}
		underView = v;

		if (v != null) {
			// A newly added view lands on top, so the front, its cached image and the shadows are
			// raised above it again, in that order.
			this.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			if (frontView != null) {
				frontView.bringToFront();
			}
			if (frontViewCache != null) {
				frontViewCache.bringToFront();
			}
			if (shadowLeft != null) {
				shadowLeft.bringToFront();
			}
			if (shadowRight != null) {
				shadowRight.bringToFront();
			}
		}
	}

	/**
	 * Override to adjust the xFrontView when a different side in animated for different 
	 * side values. 
	 * @param side
	 * @return the offset in pixels
	 */
	protected int xFrontDestinationForSide(Side side) {
		// With width 480 and margin 50, LEFT gives 430 and RIGHT gives -430. FRONT gives 0.
		return (side == Side.LEFT ? (getWidth()-slideMargin) : (side == Side.RIGHT ? (-getWidth()+slideMargin) : 0));
	}

	/**
	 * Called at the beginning of every slide animation. The default implementation disables the processing
	 * of future child touch events.
	 */
	protected void beginAnimateSlide() {
		// While true, both touch handlers consume every event, so children and gestures get
		// nothing during a slide.
		childTouchEventsDisabled = true;
	}

	/**
	 * Called at the end of every slide animation.
	 */
	protected void endAnimateSlide() {
		childTouchEventsDisabled = false;
		if (sideShowing == Side.FRONT) {
			setUnderView(null);
		}
	}

	protected void animateSlide(final Side side, final long duration, final boolean hideFront, final Object userInfo) {
		// The animation offset is computed from frontView.getLeft() and getWidth(), which are
		// stale while a layout is pending (for example just after setUnderView or setDelegate), so
		// the slide waits for the next onLayout.
		if (this.isLayoutRequested()) {
			queueOnLayout(new Runnable() {
				public void run() {
					doAnimateSlide(side, duration, hideFront, userInfo);
				}
			});
		} else {
			doAnimateSlide(side, duration, hideFront, userInfo);
		}
	}
	
	protected void doAnimateSlide(final Side side, long duration, final boolean hideFront, final Object userInfo) {
		assert (!hideFront || (sideShowing != Side.FRONT));

		beginAnimateSlide();

		final int xFrontNew;
		if (!hideFront) {
			xFrontNew = xFrontDestinationForSide(side);
		} else {
			// Hiding moves the front a full width off screen, in the direction it already moved
			// for the shown side.
			xFrontNew = (sideShowing == Side.LEFT) ? this.getWidth() : (-this.getWidth());
		}

		// The destination is reported once at the start. onLayout stays silent while the front
		// view has an animation attached.
		if (delegate instanceof PositionDelegate) {
			((PositionDelegate) delegate).onFrontViewMoved(this, frontView, xFrontNew);
		}

		final Runnable onAnimationEnd = new Runnable() {
			public void run() {
				// sideShowing and frontHidden change only when the slide ends. During the
				// animation they still describe the old state.
				sideShowing = side;
				frontHidden = hideFront;

				// Animations are cleared before laying out at xFrontNew, so the fill-after offset
				// is not added on top of the new position. Clearing them also lets onLayout report
				// the position again.
				frontView.setAnimation(null);
				if (frontViewCache != null) {
					frontViewCache.setAnimation(null);
				} if (shadowLeft != null) {
					shadowLeft.setAnimation(null);
				} if (shadowRight != null) {
					shadowRight.setAnimation(null);
				}

				layoutFrontView(xFrontNew);
				endAnimateSlide();
				if (sideShowing == Side.FRONT) {
					showCachedFront(false);
				}
				// Runs after endAnimateSlide, so when returning to FRONT the under view is already
				// removed.
				delegate.onSlideComplete(SlidingViewGroup.this, side, hideFront, userInfo);
			}
		};


		if (duration > 0) {
			TranslateAnimation animation = createFrontTranslateAnimation(xFrontNew, duration);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					// Posted so the end steps run later from the message queue, not inside the
					// animation callback.
					post(onAnimationEnd);
				}

				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
			});
			frontView.startAnimation(animation);
			if (frontViewCache != null) {
				frontViewCache.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
			if (shadowLeft != null) {
				shadowLeft.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
			if (shadowRight != null) {
				shadowRight.startAnimation(createFrontTranslateAnimation(xFrontNew, duration));
			}
		} else {
			// With zero duration, the delegate callback fires before this method returns.
			onAnimationEnd.run();
		}
	}

	private TranslateAnimation createFrontTranslateAnimation(int xFrontNew, long duration) {
		// The offset is relative to the current left edge. For example, with width 480 and margin
		// 50, sliding from 0 to reveal LEFT translates by 430. Fill-after holds the view there
		// until the end runnable lays it out for real.
		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, 
				TranslateAnimation.ABSOLUTE, (xFrontNew - frontView.getLeft()), 
				TranslateAnimation.ABSOLUTE, 0, 
				TranslateAnimation.ABSOLUTE, 0
		);
		animation.setDuration(duration);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		return animation;
	}

	protected int screenXFrontView() {
		int[] location = new int[2];
		frontView.getLocationOnScreen(location);
		return location[0];
	}

	protected boolean isScreenXInFrontView(float x) {
		int xFrontView = screenXFrontView();
		return (x >= xFrontView) && (x <= (xFrontView + frontView.getWidth()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isHandled = true;
		// At FRONT, events are taken from children only once the detector handles them, which
		// happens once a drag passes the threshold. onDown returning false keeps ACTION_DOWN with
		// the children.
		if (!childTouchEventsDisabled) {
			if (sideShowing == Side.FRONT) {
				isHandled = feedGestureDetector(ev);
			} else if ((ev.getAction() != MotionEvent.ACTION_DOWN) || (!isScreenXInFrontView(ev.getRawX())) || (sideShowing == Side.FRONT)) {
				isHandled = super.onInterceptTouchEvent(ev);
			}
		}
		return isHandled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isHandled = true;
		if (!childTouchEventsDisabled) {
			// A down outside the front view returns false, so the rest of that gesture is not
			// delivered here.
			if ((ev.getAction() != MotionEvent.ACTION_DOWN) || (isScreenXInFrontView(ev.getRawX()))) {
				if (!feedGestureDetector(ev)) {
					// A release the detector did not consume settles the drag by position.
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						onDragUp(ev);
					}
				}
			} else {
				isHandled = false;
			}
		}
		return isHandled;
	}

	protected boolean feedGestureDetector(MotionEvent ev) {
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		//tapping while a side is shown slides back to the front
		boolean isHandled = false;
		if (sideShowing != Side.FRONT) {
			slideToRevealSide(Side.FRONT, null);
			isHandled = true;
		}
		return isHandled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		//e1 is down, e2 is the current move
		//moving left makes dxTotal < 0
		float dxTotal = e2.getRawX() - e1.getRawX();

		// A front view showing RIGHT may not move right past 0, and LEFT the reverse. At FRONT,
		// the delegate decides for each direction.
		boolean dontShowLeft = (sideShowing == Side.RIGHT) || ((sideShowing == Side.FRONT) && (delegate.sliderShouldListenForSwipeGestures(this, Side.LEFT) == false));
		boolean dontShowRight = (sideShowing == Side.LEFT) || ((sideShowing == Side.FRONT) && (delegate.sliderShouldListenForSwipeGestures(this, Side.RIGHT) == false));

		boolean doScroll = true;
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT)) {
			// Only the first drag from FRONT must pass drag_distance_activate. Once a side is
			// being revealed, every move is followed.
			if ((Math.abs(dxTotal) <= getResources().getDimensionPixelSize(R.dimen.drag_distance_activate)) ||
					(dontShowLeft && dontShowRight)) {
				doScroll = false;
			}
		}
		if (dontShowEmptySpace && ((sideShowing == Side.RIGHT && dxTotal < 0) || (sideShowing == Side.LEFT && dxTotal > 0))) {
			doScroll = false;
		}

		if (doScroll) {
			// distanceX is the previous x minus the current x, so subtracting it makes the front
			// view follow the finger.
			int xNew = frontView.getLeft() - (int)distanceX;
			if (dontShowLeft && (xNew > 0)) {
				xNew = 0;
			} if (dontShowRight && (xNew < 0)) {
				xNew = 0;
			}

			if (sideShowing == Side.FRONT) {
				//which side are we sliding to reveal?
				Side side = sideRevealingWithGesture;
				if ((xNew < 0) && (dontShowRight == false)) {
					//slide left to reveal right side
					side = Side.RIGHT;
				} else if ((xNew > 0) && (dontShowLeft == false)) {
					//slide right to reveal left side
					side = Side.LEFT;
				}

				// Reversing direction mid-drag swaps the under view for the other side, requested
				// with null userInfo.
				if (side != sideRevealingWithGesture) {
					setUnderView(delegate.sliderViewToReveal(this, side, null));
					sideRevealingWithGesture = side;
				}
			}

			layoutFrontView(xNew);
		}
		return doScroll;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
		boolean recognized = true;
		// A fling before any drag started is left unhandled. Flings slower than
		// fling_velocity_activate settle by position like a release.
		if ((sideShowing == Side.FRONT) && (sideRevealingWithGesture == Side.FRONT)) {
			recognized = false;
		} else if (Math.abs(velocityX) < getResources().getDimensionPixelSize(R.dimen.fling_velocity_activate)) {
			onDragUp(e2);
		} else {
			Side side = (sideShowing == Side.FRONT) ? sideRevealingWithGesture : sideShowing;

			boolean willComplete = false;
			if (side == Side.LEFT) {
				// A fast fling back toward the front's home position closes the side.
				willComplete = (velocityX < 0);
			} else {
				willComplete = (velocityX > 0);
			}
			onDragFinished(willComplete);
		}
		return recognized;
	}

	protected void onDragUp(MotionEvent ev) {
		Side side = (sideShowing == Side.FRONT) ? sideRevealingWithGesture : sideShowing;

		// "Complete" here means returning to FRONT. With width 480 and margin 50, halfway is 215.
		// LEFT closes when the left edge is below 215, and RIGHT when the right edge is beyond
		// 265.
		float halfway = (float)((getWidth()-slideMargin) / 2);
		boolean completeSlide = false;
		if (side == Side.LEFT) {
			//left closes when the front view's left edge is left of halfway
			completeSlide = (frontView.getLeft() < halfway);
		} else if (side == Side.RIGHT) {
			//right closes when the front view's right edge is past halfway plus the margin
			completeSlide = (frontView.getRight() > (halfway+slideMargin));
		}
		onDragFinished(completeSlide);
	}

	protected void onDragFinished(boolean copleteSlide) {
		if (copleteSlide) {
			slideToRevealSide(Side.FRONT, null);
		} else {
			if (sideShowing == Side.FRONT) {
				// A drag from FRONT that does not close commits to the side it was revealing
				// before settling there.
				sideShowing = sideRevealingWithGesture;
			}
			animateSlide(sideShowing, K_SMALL_SLIDE_DURATION, false, null);
		}
		// Every drag ends with no side being revealed by gesture.
		sideRevealingWithGesture = Side.FRONT;
	}

	private void layoutFrontView(int xFrontViewNew) {
		xFront = xFrontViewNew;
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;

		if (frontView != null) {
			// The front view is never placed further than one full width off either edge.
			int x = xFront;
			if (x<-width) 
				x = -width;
			if (x>width) 
				x = width;
			
			if (frontView != null) {
				frontView.layout(x, 0, x+width, height);
			}
			if (frontViewCache != null) {
				frontViewCache.layout(x, 0, x+width, height);
			}
			if (shadowLeft != null) {
				// The shadows sit just outside the front view's left and right edges and move with
				// it.
				shadowLeft.layout(x-shadowLeft.getMeasuredWidth(), 0, x, height);
			}
			if (shadowRight != null) {
				shadowRight.layout(x+width, 0, x+width+shadowRight.getMeasuredWidth(), height);
			}

			if ((frontView != null) && (delegate instanceof PositionDelegate)){
				Animation frontViewAnimation = frontView.getAnimation();
				if (frontViewAnimation == null) {
					((PositionDelegate) delegate).onFrontViewMoved(this, frontView, x);
				}
			}
		}

		if (underView != null) {
			ViewGroup.LayoutParams lp = underView.getLayoutParams();
			// Only explicit positive sizes are used. MATCH_PARENT, WRAP_CONTENT and 0 all fill the
			// group from its top-left corner.
			int w = (lp.width > 0) ? lp.width : width;
			int h = (lp.height > 0) ? lp.height : height;

			underView.layout(0, 0, w, h);
		}

		// Queued slides run after children are positioned. The queue is emptied before they run,
		// so slides they queue wait for the next layout.
		ArrayList<Runnable> queued = new ArrayList<Runnable>(onLayoutQueue);
		onLayoutQueue.clear();
		for (Runnable r : queued) {
			r.run();
		}
	}	
}
