/*
 * A ScrollView that passes each scroll computation to weakly held listeners, applies content
 * insets as padding, and can keep a region in view across one layout pass. A caller arms anchoring
 * with anchorNextLayout or anchorScroll. Before layout, onLayout takes the caller's constraint, or
 * else uses findViewAtY to build one from the child under the current scrollY. After layout it
 * maps the constrained view's rect into this view's coordinates and scrolls to the Y that the
 * constraint returns. The constraint and duration fields are shared state, and they are reset once
 * a constraint has been applied.
 */
package com.brisalio.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ScrollView} that notifies {@link OnScrollListener}s when its scroll
 * position changes.
 */
public class TristanScrollView extends ScrollView implements
		IContentInsetListener, ScrollHost
{
	/**
	 * A parent implementing this supplies its children's rects to rectForChild, before or after
	 * layout as preLayout selects; returning null means the child has no rect in that phase.
	 */
	public interface IAnimatedView
	{
		Rect getChildRectForAutoscroll(View child, boolean preLayout);
	}
	/**
	 * constrainScroll gets the viewport in content coordinates (top equals scrollY) and the view's
	 * post-layout rect, or null if it could not be mapped; onLayout raises a negative result to 0.
	 */
	public interface IScrollConstraint
	{
		View getConstrainedView();
		/** Return the Y location the viewport should move to */
		int constrainScroll(Rect scrollArea, Rect rectView);
	}
	
	/**
	 * Weak references keep registration from holding a listener reachable; cleared entries are
	 * pruned in computeScroll.
	 */
	private List<WeakReference<OnScrollListener>> listeners = Lists.newLinkedList();
	protected IScrollConstraint constraint = null;
	/**
	 * A value of -1 means no anchoring is pending; 0 or more makes onLayout anchor, and the value
	 * is used as the animation duration.
	 */
	protected int anchorScrollDuration = -1;
	
	public TristanScrollView(Context context)
	{
		super(context);
		setVerticalFadingEdgeEnabled(false);
	}

	public TristanScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setVerticalFadingEdgeEnabled(false);
	}

	public TristanScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Notifies the live listeners and drops those that have been collected.
	 */
	@Override
	public void computeScroll()
	{
		// The superclass call runs first, so listeners read the scroll position it has just
		// advanced.
		super.computeScroll();

		Iterator<WeakReference<OnScrollListener>> witer = listeners.iterator();
		while (witer.hasNext())
		{
			WeakReference<OnScrollListener> weakListener = witer.next();
			OnScrollListener listener = weakListener.get();
			if (listener == null)
			{
				witer.remove();
			}
			else
			{
				listener.onScroll(this);
			}
		}
	}

	@Override
	public void addOnScrollListener(OnScrollListener listener)
	{
		listeners.add(new WeakReference<OnScrollListener>(listener));
	}

	@Override
	public void removeOnScrollListener(OnScrollListener listener)
	{
		Iterator<WeakReference<OnScrollListener>> witer = listeners.iterator();
		while (witer.hasNext())
		{
			WeakReference<OnScrollListener> weakListener = witer.next();
			// Matches by identity and keeps iterating, so a listener added twice has both entries
			// removed.
			if (weakListener.get() == listener)
			{
				witer.remove();
			}
		}
	}

	/**
	 * Applies the changed insets as padding.
	 */
	@Override
	public void onContentInsetsChanged(TranslucentHeaderLayout parent,
			Rect oldInsets, Rect newInsets)
	{
		TranslucentHeaderLayout.updatePadding(this, oldInsets, newInsets);
		// layout children in entire scrollview
		setClipToPadding(false);
	}
	
	/**
	 * Automatically scroll on the next layout, so that we show approximately the same region
	 * (used for programmatic layout of child content).
	 */
	public void anchorNextLayout()
	{
		anchorNextLayout(200);
	}
	
	/**
	 * Automatically scroll on the next layout, so that we show approximately the same region
	 * (used for programmatic layout of child content).
	 * @param millis - 0 for instant; -1 for no autoscroll; > 0 animated
	 */
	public void anchorNextLayout(int millis)
	{
		anchorScrollDuration = millis;
	}
	
	/**
	 * With an explicit constraint set, onLayout skips the findViewAtY search.
	 */
	public void anchorNextLayout(int millis, IScrollConstraint constraint)
	{
		this.constraint = constraint;
		this.anchorScrollDuration = millis;
	}
	
	/**
	 * Anchors the nearest TristanScrollView ancestor of the constrained view; if there is none,
	 * nothing happens.
	 */
	public static void anchorScroll(int millis, IScrollConstraint constraint)
	{
		TristanScrollView scroll = null;
		ViewParent parent = constraint.getConstrainedView().getParent();
		while(parent != null)
		{
			if(parent instanceof TristanScrollView)
			{
				scroll = (TristanScrollView)parent;
				break;
			}
			parent = parent.getParent();
		}
		if(scroll != null)
		{
			scroll.anchorNextLayout(millis, constraint);
		}
	}
	
	public static IScrollConstraint ensureVisibleConstraint(final View constrainedView, final int paddingTop, final int paddingBottom)
	{
		return new IScrollConstraint()
		{
			@Override
			public View getConstrainedView()
			{
				return constrainedView;
			}

			@Override
			public int constrainScroll(Rect scrollArea, Rect rectView)
			{
				// Example: the viewport spans 100..500 and both paddings are 10. A view spanning
				// 450..560 ends below 490, so yNew = 560+10-400 = 170; its top 450 is not above
				// 180, so 170 is returned. For a view taller than the viewport, the top check runs
				// last and wins.
				int yNew = scrollArea.top;
				if(rectView != null)
				{
					if(rectView.bottom > (scrollArea.bottom - paddingBottom))
					{
						// too low
						yNew = rectView.bottom + paddingBottom - scrollArea.height();
					}
					if(rectView.top < (yNew + paddingTop))
					{
						// too high
						yNew = rectView.top - paddingTop;
					}
				}
				return yNew;
			}
		};
	}
	
	/**
	 * Returns the descendant to anchor, with offsets relative to y in parent coordinates. A view
	 * that contains y and survives layout is preferred, otherwise the nearest one outside; returns
	 * null if no child has a nonzero height.
	 */
	protected ViewDy findViewAtY(ViewGroup parent, int y)
	{
		ArrayList<ViewDy> views = new ArrayList<ViewDy>();
		for(int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);

			ViewDy vdy = null;
			Rect rect = rectForChild(child, true);
			if(rect != null && rect.height() > 0)
			{
				// Only the vertical range is tested: top is inclusive and bottom is exclusive.
				if(rect.contains(rect.left, y))
				{
					ViewDy.Proximity proximity = ViewDy.Proximity.DISAPPEARING;
					// A child that has a pre-layout rect but no post-layout rect is leaving. This
					// can only happen under an IAnimatedView parent, because otherwise both calls
					// return the same non-null rect.
					if(rectForChild(child, false) != null)
					{
						proximity = ViewDy.Proximity.INSIDE;
					}
					if((child instanceof ViewGroup) && (proximity != ViewDy.Proximity.DISAPPEARING))
					{
						// y is translated into the child's coordinates; a null result adds nothing
						// for this child.
						vdy = findViewAtY((ViewGroup)child, y - rect.top);
					}
					else
					{
						vdy = new ViewDy(child, rect, y, proximity);						
					}
				}
				else
				{
					vdy = new ViewDy(child, rect, y, ViewDy.Proximity.OUTSIDE);
				}
				if(vdy != null)
				{
					views.add(vdy);
				}
			}
		}

		// sort so that we find out which view is compromising with us;
		Collections.sort(views);
		// After sorting, INSIDE entries come first, then DISAPPEARING, then OUTSIDE, each group
		// ordered by distance.
		ViewDy makingWay = null;
		for(ViewDy v : views)
		{
			if(v.proximity == ViewDy.Proximity.INSIDE)
			{
				return v;
			}
			if(v.proximity == ViewDy.Proximity.DISAPPEARING)
			{
				makingWay = v;
				continue;
			}
			// makingWay ends as the last DISAPPEARING entry in sorted order; its offsets are
			// subtracted from the nearest outside view. If only disappearing views exist, the
			// result is null.
			if(makingWay != null)
			{
				v.dyTop -= makingWay.dyTop;
				v.dyBottom -= makingWay.dyBottom;
			}
			return v;
		}
		return null;
	}
	
	/**
	 * Records y's offset from a view's top and bottom; as a constraint, it keeps the same offset
	 * from whichever edge was nearer.
	 */
	protected static class ViewDy implements IScrollConstraint, Comparable<ViewDy>
	{
		public enum Proximity { INSIDE, DISAPPEARING, OUTSIDE }
		public View view;
		public int dyTop;
		public int dyBottom;
		public Proximity proximity;
		public ViewDy(View view, Rect viewRect, int y, Proximity proximity)
		{
			this.view = view;
			this.proximity = proximity;
			// Example: y=300 and a rect spanning 250..400 give dyTop 50 and dyBottom -100, so
			// fromTop is true and distance is 50. If the view moves to 270..420, constrainScroll
			// returns 320.
			this.dyTop = y - viewRect.top;
			this.dyBottom = y - viewRect.bottom;
		}
		public boolean fromTop()
		{
			return Math.abs(dyTop) <= Math.abs(dyBottom);
		}
		public int distance()
		{
			return Math.min(Math.abs(dyTop), Math.abs(dyBottom));
		}
		@Override
		public int compareTo(ViewDy o)
		{
			int cmp = proximity.ordinal() - o.proximity.ordinal();
			if(cmp == 0) cmp = distance() - o.distance();
			return cmp;
		}
		@Override
		public String toString()
		{
			return "ViewDy [view=" + view + ", dyTop=" + dyTop + ", dyBot=" + dyBottom + ", proximity=" + proximity
					+ "]";
		}
		@Override
		public View getConstrainedView()
		{
			return view;
		}
		@Override
		public int constrainScroll(Rect scrollArea, Rect viewAfter)
		{
			return viewAfter == null ? scrollArea.top : fromTop() ? viewAfter.top + dyTop : viewAfter.bottom + dyBottom;
		}
	}

	/**
	 * Returns a rect in the parent's coordinates, or null when the child is GONE or an
	 * IAnimatedView parent returns null.
	 */
	protected static Rect rectForChild(View child, boolean preLayout)
	{
		Rect rect = null;
		if(child.getParent() instanceof IAnimatedView)
		{
			rect = ((IAnimatedView)child.getParent()).getChildRectForAutoscroll(child, preLayout);
		}
		else
		{
			if(child.getVisibility() != View.GONE)
			{
				rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			}
		}
		return rect;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// This runs before super.onLayout, so the chosen view and its offsets come from pre-layout
		// positions.
		if(anchorScrollDuration >= 0 && constraint == null)
		{
			constraint = findViewAtY(this, getScrollY());
		}
		
		super.onLayout(changed, l, t, r, b);

		if(constraint != null)
		{
			View view = constraint.getConstrainedView();
			Rect rect = rectForChild(view, false);
			if(rect != null)
			{
				ViewParent parent = view.getParent();
				// Adds each ancestor's offset up to this view. A null or non-View parent, or an
				// ancestor with no rect, sets rect to null, so the constraint receives null.
				while(parent != TristanScrollView.this)
				{
					boolean valid = (parent != null) && (parent instanceof View);
					if(valid)
					{
						Rect rectParent = rectForChild((View)parent, false);
						if(rectParent != null)
						{
							rect = new Rect(
								rect.left + rectParent.left,
								rect.top + rectParent.top,
								rect.right + rectParent.left,
								rect.bottom + rectParent.top);
						}
						else
						{
							valid = false;
						}
					}
					if(valid)
					{
						parent = parent.getParent();
					}
					else
					{
						rect = null;
						break;
					}
				}
				Rect scrollArea = new Rect(0, getScrollY(), getWidth(), getScrollY() + getHeight());
				int yNew = constraint.constrainScroll(scrollArea, rect);
				if(yNew < 0)
				{
					yNew = 0;
				}
				// Animating scrollY needs API 14. Older platforms use smoothScrollTo, which ignores
				// anchorScrollDuration.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					ObjectAnimator scroller = ObjectAnimator.ofInt(this, "scrollY", yNew);
					scroller.setDuration(anchorScrollDuration);
					scroller.start();
				}
				else
				{
					smoothScrollTo(getScrollX(), yNew);
				}
			}
			// Clearing these prevents later layouts from scrolling again.
			constraint = null;
			anchorScrollDuration = -1;
		}
	}
}
