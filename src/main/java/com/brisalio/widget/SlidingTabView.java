package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisalio.util.Animations;

import java.util.ArrayList;

/**
 * Used to create an element resembling a tab control, but where you
 * explicitly control the layout of the tabs but the view takes care of
 * sliding the child views around when one is tapped or swiped. The first
 * child must be a ViewGroup holding the items. Any further children are
 * used as "selected" indicators: they are centered horizontally on the
 * selected item and placed at the top or the bottom of this view,
 * depending on their vertical gravity.
 *
 * You can also register a Delegate to get callbacks when certain elements
 * are selected.
 */
public class SlidingTabView extends PanSwipeView {
	/** Get notifications of when the selected item changes. */
	public interface Delegate {
		/** Called when an item is deselected. */
		public void onItemDeselected(View view, int index);

		/** Called when an item is selected. */
		public void onItemSelected(View view, int index);
	}

	private Delegate delegate = null;

	private Runnable animationRunnable = null;

	/** The current index that is selected. Initialize to N/A. */
	int indexSelected = -1;

	public SlidingTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipToPadding(false); // allow the container to scroll past padding
	}

	public SlidingTabView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabView(Context context) {
		this(context, null, 0);
	}

	/** Add a delegate. Set to null to remove. Note: there can be only one. */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sets the current selected tab. This works by postponing a layout
	 * and capturing the position of the tabs. Then it shuffles all of the
	 * views when layout finishes to give the illusion of a move. In
	 * reality, views never move.
	 */
	public void selectItem(int index) {
		// Do not select out of bounds!
		ViewGroup container = itemContainer();
		// An out-of-range index, including -1 from a tap or swipe that found nothing, is ignored.
		// The delegate is not called and the selection is unchanged.
		if (container == null || index < 0 || index >= container.getChildCount()) {
			return;
		}

		// get old and new items
		final View itemOld = itemForIndex(indexSelected);
		final View itemNew = itemForIndex(index);
		
		// call delegate when the selection changes
		if (delegate != null && itemOld != null) {
			// The old item is deselected before the new one is selected. There is no deselect when
			// nothing was selected yet (index -1).
			delegate.onItemDeselected(itemOld, indexSelected);
		}
		if (delegate != null && itemNew != null) {
			delegate.onItemSelected(itemNew, index);
		}
		indexSelected = index;
		
		// Capture the old offsets of the items
		final ArrayList<Integer> oldXs = new ArrayList<Integer>(getChildCount());
		for (int i = 0; i < getChildCount(); i++) {
			oldXs.add(getChildAt(i).getLeft());
		}
		
		// run animation after the next layout if we already are laid out
		requestLayout();
		if (getWidth() != 0) {
			// Set up the slide only when this view has already been laid out; the first selection
			// before any layout just places the views without animating.
			animationRunnable = new Runnable() {
				public void run() {
					// capture the new offsets and slide us to the new
					// position. We do this after everything is laid out
					for (int i = 0; i < getChildCount(); i++) {
						View child = getChildAt(i);
						// Start each child at its old position and slide it to the new one. An
						// item that moved from 100 to 34 starts 66 to the right of where it ends.
						Animations.slideFrom(oldXs.get(i) - child.getLeft(), 0).start(child);
					}
				}
			};
		}
	}

	private ViewGroup itemContainer() {
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			return (ViewGroup) getChildAt(0);
		}
		else {
			return null;
		}
	}

	/** Take in X, return index of view at given position. */
	private int itemIndexForX(int x) {
		ViewGroup container = itemContainer();
		if (container == null) {
			return -1;
		}
		
		// find the first and last items we can possible touch
		int iFirst = firstVisibleIndexInDirection(0, +1);
		int iLast = firstVisibleIndexInDirection(container.getChildCount() - 1, -1);
		
		// find the current item based on X
		x = x + -container.getLeft();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			// The first and last visible items have no outer bound, so a tap beyond either end
			// selects that end item. If items overlap, the lowest index wins.
			if ((i == iFirst || x >= child.getLeft()) &&
				(i == iLast || x <= child.getRight())) {
				return i;
			}
		}

		return -1;
	}

	/** Gets an item by index, or null if that's out of bounds. */
	private View itemForIndex(int index) {
		ViewGroup container = itemContainer();
		return container == null || index < 0 || container.getChildCount() <= index ? null : container.getChildAt(index);
	}
	
	private boolean indexValid(int index) {
		ViewGroup container = itemContainer();
		return container != null && index >= 0 && index < container.getChildCount();
	}

	/** Takes an index and clamps it so that it is in the item array. */
	private int clampIndex(int index) {
		// get min and max
		int length = 0;
		ViewGroup container = itemContainer();
		if (container != null) {
			length = container.getChildCount();
		}
		
		// clamp to range
		if (index >= length) {
			index = length - 1;
		}
		if (index < 0) {
			index = 0;
		}
		return index;
	}

	/** Drag the control as the user pans around. */
	@Override protected void onDrag(float dxTotal, float dxPrev) {
		// do nothing - never actually drag
	}

	/** On drag end, select the next or previous item. */
	@Override protected void onDragEnd(int swipe) {
		if (swipe != 0) {
			// Step one item in the swipe's direction and skip items that are GONE. If none remain,
			// -1 makes selectItem do nothing.
			selectItem(firstVisibleIndexInDirection(indexSelected + swipe, swipe));
		}
	}

	/** Find first index, going in a direction, whose item isn't gone. */
	protected int firstVisibleIndexInDirection(int indexStart, int direction) {
		// find the step for this direction
		int signum = Integer.signum(direction);
		
		// loop until we find a value
		int indexNew;
		for (indexNew = indexStart; indexValid(indexNew); indexNew += signum) {
			View item = itemForIndex(indexNew);
			if (item.getVisibility() != View.GONE) {
				return indexNew;
			}
			// A zero direction checks only the start index.
			if (signum == 0) {
				break;
			}
		}
		
		// no visible item in that direction
		return -1;
	}

	/** On tap, activate the proper child view. */
	@Override
	protected void onTap(int x) {
		selectItem(itemIndexForX(x));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// make sure index state is valid
		int indexValid = clampIndex(indexSelected);
		// This catches the initial -1 and a selection past the end after items were removed.
		// Clamping -1 gives 0, which then searches forward; an index past the end gives the last
		// item, which searches backward.
		if (indexValid != indexSelected) {
			selectItem(firstVisibleIndexInDirection(indexValid, indexValid == 0 ? +1 : -1));
		}
		
		// do normal layout
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Measure the child with an infinite width spec. */
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();

		int childHeightMeasureSpec = getChildMeasureSpec(
			parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
		// The width is unspecified so the container can be wider than this view and slide within
		// it.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	/** Measure the child with an infinite width spec. */
	@Override protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		
		final int childHeightMeasureSpec = getChildMeasureSpec(
			parentHeightMeasureSpec,
			getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
		final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	/** Place the item container so the selected item lines up with the indicators. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		ViewGroup container = itemContainer();
		View item = itemForIndex(indexSelected);
		View firstItem = itemForIndex(0);
		if (firstItem == null || item == null) {
			return;
		}
		
		// lay out the main container at origin and all below it
		container.layout(0, getPaddingTop(),
			container.getMeasuredWidth(), getHeight() - getPaddingBottom());
		
		// find the first and last item. We'll assume that these will always
		// be visible
		final View lastItem = container.getChildAt(container.getChildCount() - 1);
		final float contentWidth = container.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
		final float viewportWidth = getWidth();
		
		// the "x" value for each of these is relative to the origin of the
		// container
		final float offsetContentLeft = getPaddingLeft() + (firstItem.getLeft()) + firstItem.getMeasuredWidth() / 2f;
		final float offsetContentRight = getPaddingRight() + (container.getMeasuredWidth() - lastItem.getRight()) + lastItem.getMeasuredWidth() / 2f;
		
		// If the content is narrower than the viewport, center
		// the content.
		float offsetViewportLeft = offsetContentLeft;
		float offsetViewportRight = offsetContentRight;
		float innerContentWidth = contentWidth - offsetContentLeft - offsetContentRight;
		if (contentWidth < viewportWidth) {
			// Adding half the slack to both sides keeps the inner widths equal, so the content is
			// centred without being stretched.
			float doffset = (viewportWidth - contentWidth) / 2;
			offsetViewportLeft += doffset;
			offsetViewportRight += doffset;
		}

		// figure out the inner viewport width
		float innerViewportWidth = viewportWidth - offsetViewportLeft - offsetViewportRight;
		
		// calculate the offset of our indicator
		float xNubInnerContent = item.getLeft() - offsetContentLeft + item.getMeasuredWidth() / 2f;
		// Map the selected item's centre proportionally: the first item's centre goes to
		// offsetViewportLeft and the last item's centre to viewportWidth - offsetViewportRight.
		// For example, with a container of 400, 100-wide items, no padding and a 200 viewport,
		// selecting the item at 100 gives a ratio of 1/3. The indicator lands at 83.3 and the
		// container at -66.
		float pctRight = innerContentWidth == 0 ? 0 : xNubInnerContent / innerContentWidth;
		float xNubInnerViewport = pctRight * innerViewportWidth;
		float xNubViewport = xNubInnerViewport + offsetViewportLeft;
		float xNubContent = xNubInnerContent + offsetContentLeft;
		
		// place the container in relation to the item
		int xContentViewport = (int)(xNubViewport - xNubContent);
		container.layout(xContentViewport, getPaddingTop(),
			container.getMeasuredWidth() + xContentViewport,
			getHeight() - getPaddingBottom());
		
		// layout indicators independently of scroll position
		int h = bottom - top;
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Indicators must use FrameLayout.LayoutParams. Only TOP gravity places an indicator
			// at the top; anything else places it at the bottom.
			boolean nubOnTop = (((FrameLayout.LayoutParams) child.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
			int x = (int) (xNubViewport - child.getMeasuredWidth() / 2);
			child.layout(x,
				nubOnTop ? 0 : h - child.getMeasuredHeight(),
				x + child.getMeasuredWidth(),
				nubOnTop ? child.getMeasuredHeight() : h);
		}

		// run animation if applicable
		if (animationRunnable != null) {
			// Run this only after the final positions are set, then clear it so later layouts do
			// not replay the slide.
			animationRunnable.run();
			animationRunnable = null;
		}
	}
}
