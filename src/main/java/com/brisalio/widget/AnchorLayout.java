/*
 * Positions each visible child by matching a compass point on the child with a point on an anchor
 * host, which is either another view found by ID or this layout's padded bounds. onMeasure
 * measures every child, works out its rectangle, caches it per child and grows its own size to
 * cover the content. onLayout then places children at those cached rectangles. When a child's
 * anchor was not yet placed during the measure pass, onLayout measures again at the fixed size and
 * lays out a second time, so an anchor can come after the child that uses it.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.StringUtils;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ViewGroup used for laying out views by anchoring them to other views or the AnchorLayout itself. Your
 * layout params can specify a view ID to use as a basis on which to anchor, as well as how to anchor both the child view and the
 * anchor host in order to calculate its placement.
 */
public class AnchorLayout extends ViewGroup {

	/**
	 * An anchor host ID of 0 means the child anchors to this layout itself. Anchor points left
	 * null are treated as NW by onMeasure.
	 */
	public static class LayoutParams extends MarginLayoutParams {
		private int alignAnchorHost;
		private Anchor alignAnchorWithPoint, alignAnchorToPoint;

		/**
		 * Creates a new {@code LayoutParams} object with the specified dimensions and no anchor host. By default, child
		 * views will be displayed at the top-left corner of the AnchorLayout.
		 */
		public LayoutParams(int w, int h) {
			super(w, h);
			this.alignAnchorHost = 0;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			this.alignAnchorHost = 0;
			// The attribute's integer value is used as an index into Anchor.values(), so the XML
			// enum values must follow Anchor's declaration order.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AnchorLayout_Layout);
			final int N = a.getIndexCount();
			for(int i = 0; i < N; i++) {
				int attr = a.getIndex(i);
				if(attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorTo)
					this.alignAnchorHost = a.getResourceId(attr, 0);
				else if(attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorWithPoint)
					this.alignAnchorWithPoint = Anchor.values()[a.getInt(attr, Anchor.CENTER.ordinal())];
				else if(attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorToPoint)
					this.alignAnchorToPoint = Anchor.values()[a.getInt(attr, Anchor.CENTER.ordinal())];
			}
			a.recycle();
		}

		/**
		 * Params copied from a generic source keep host 0 and null points, so that child lands at
		 * the top-left padding corner.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}

		public int getAlignAnchorHost() {
			return alignAnchorHost;
		}

		public void setAlignAnchorHost(int alignAnchorHost) {
			this.alignAnchorHost = alignAnchorHost;
		}

		public Anchor getAlignAnchorWithPoint() {
			return alignAnchorWithPoint;
		}

		public void setAlignAnchorWithPoint(Anchor alignAnchorWithPoint) {
			this.alignAnchorWithPoint = alignAnchorWithPoint;
		}

		public Anchor getAlignAnchorToPoint() {
			return alignAnchorToPoint;
		}

		public void setAlignAnchorToPoint(Anchor alignAnchorToPoint) {
			this.alignAnchorToPoint = alignAnchorToPoint;
		}
	}

	/**
	 * Rectangles are cached per child and reused as anchor locations for later children, including
	 * rectangles left from an earlier measure. Weak keys let removed children be collected.
	 */
	private final Map<View, Rect> layoutRectByChild = new WeakHashMap<>();
	/**
	 * Holds the children placed so far in the current pass. It is cleared at the end of onMeasure,
	 * which keeps the assertion at the start of the next measure true.
	 */
	private final List<View> measuredViews = Lists.newLinkedList();
	private final Rect contentRect = new Rect();

	/**
	 * Scratch rectangle for an anchor that has no cached rectangle. It is overwritten for each
	 * such child.
	 */
	private Rect tmpRect = new Rect();
	/**
	 * Set during measure when some child's anchor had not been placed yet in that pass. It is read
	 * by onLayout.
	 */
	private boolean relayout;

	public AnchorLayout(Context context) {
		this(context, null);
	}

	public AnchorLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnchorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		assert measuredViews.isEmpty();
		// The starting size is the padding or the suggested minimum, whichever is larger. It grows
		// as children are placed.
		int maxWidth = Math.max(getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		int maxHeight = Math.max(getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		int myWidth = resolveSize(maxWidth, widthMeasureSpec),
			myHeight = resolveSize(maxHeight, heightMeasureSpec);

		// a second pass is only made when the content extends past the top or left edge
		for(int i = 0; i < 2; i++) {
			ViewUtils.printIfDebugTag(this, "[pass %d] started with measurement: %dx%d", i, myWidth, myHeight);
			contentRect.setEmpty();
			relayout = false;

			for(int ii = 0; ii < getChildCount(); ii++) {
				View child = getChildAt(ii);
				if(child.getVisibility() == View.GONE)
					continue;
				LayoutParams prm = (LayoutParams) child.getLayoutParams();
				// Under an UNSPECIFIED parent spec, the child gets the layout's size so far in
				// UNSPECIFIED mode. Otherwise it gets the parent's spec unchanged.
				int itemWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
					MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.UNSPECIFIED) : widthMeasureSpec;
				int itemHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ?
					MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.UNSPECIFIED) : heightMeasureSpec;
				// if the child is trying to match parent, we use the AT_MOST measure spec based on parent
				if(MeasureSpec.getMode(itemWidthSpec) == MeasureSpec.UNSPECIFIED && prm.width == ViewGroup.LayoutParams.MATCH_PARENT)
					itemWidthSpec = MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST);
				if(MeasureSpec.getMode(itemHeightSpec) == MeasureSpec.UNSPECIFIED && prm.height == ViewGroup.LayoutParams.MATCH_PARENT)
					itemHeightSpec = MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST);
				measureChildWithMargins(child, itemWidthSpec, 0, itemHeightSpec, 0);
				int itemWidth = child.getMeasuredWidth(), itemHeight = child.getMeasuredHeight();
				Rect cLoc = layoutRectByChild.get(child);
				if(cLoc == null)
					layoutRectByChild.put(child, cLoc = new Rect());

				// find the anchoring view, using root view to search from if the parent isn't immediate parent
				ViewOperator anchor = ViewUtils.viewop(this, prm.alignAnchorHost);
				if(!anchor.found() && prm.alignAnchorHost != 0)
					anchor = ViewUtils.viewop(getRootView(), prm.alignAnchorHost);
				// A host found outside this layout is never added to measuredViews, so anchoring
				// to it always triggers the extra round in onLayout.
				if(anchor.found() && anchor.get().getVisibility() != View.GONE && !measuredViews.contains(anchor.get()))
					relayout = true;

				// if the anchoring view was found and has cached layout rect, use it
				Rect anchorLoc = null;
				if(anchor.found()) {
					anchorLoc = layoutRectByChild.get(anchor.get());
					if(anchorLoc == null)
						anchor.rectInView(this, anchorLoc = tmpRect);
				}
				// These values are only read in the branches where anchorLoc is null, so in
				// practice they equal the layout's current size.
				int usedWidth = anchorLoc != null ? anchorLoc.width() + anchor.getMarginRight() : myWidth;
				int usedHeight = anchorLoc != null ? anchorLoc.height() + anchor.getMarginBottom() : myHeight;

				// calculate where we are going to draw the anchor from in the anchor view (north-west when unset)
				Anchor toPoint = ObjectUtils.ifNotNullElse(prm.alignAnchorToPoint, Anchor.NW);
				// Example: a south point with no anchor, a height of 200 and bottom padding of 10
				// gives anchorHostY 190. With an anchor, that anchor's own margin pushes the point
				// outward.
				int anchorHostY = toPoint.anchorsToNorth() ? (anchorLoc != null ?
					anchorLoc.top - anchor.getMarginTop() :
					getPaddingTop()) :
					toPoint.anchorsToSouth() ? (anchorLoc != null ?
						anchorLoc.bottom + anchor.getMarginBottom() :
						usedHeight - getPaddingBottom()) :
						(anchorLoc != null ? anchorLoc.centerY() : usedHeight / 2);
				int anchorHostX = toPoint.anchorsToWest() ? (anchorLoc != null ?
					anchorLoc.left - anchor.getMarginLeft() :
					getPaddingLeft()) :
					toPoint.anchorsToEast() ? (anchorLoc != null ?
						anchorLoc.right + anchor.getMarginRight() :
						usedWidth - getPaddingRight()) :
						(anchorLoc != null ? anchorLoc.centerX() : usedWidth / 2);

				// calculate the top-left coordinates based on the child view's anchor point (north-west when unset)
				Anchor withPoint = ObjectUtils.ifNotNullElse(prm.alignAnchorWithPoint, Anchor.NW);
				// Example: a south withPoint with anchorHostY 190, item height 40 and bottom
				// margin 5 gives a top of 145. Centred points ignore margins.
				int top = withPoint.anchorsToNorth() ?
					anchorHostY + prm.topMargin :
					withPoint.anchorsToSouth() ?
						anchorHostY - itemHeight - prm.bottomMargin :
						anchorHostY - itemHeight / 2;
				int left = withPoint.anchorsToEast() ?
					anchorHostX - itemWidth - prm.rightMargin :
					withPoint.anchorsToWest() ?
						anchorHostX + prm.leftMargin :
						anchorHostX - itemWidth / 2;
				int right = left + itemWidth, bottom = top + itemHeight;
				ViewUtils.updateRect(cLoc, left, top, right, bottom);
				ViewUtils.printIfDebugTag(
					this, "[pass %d] child %s (#%d, %dx%d): anchored %s to %s:%s at %s", i, ViewUtils.getViewName(child), ii, itemWidth, itemHeight, withPoint,
					anchor.found() ? anchor.name() : StringUtils.strf("<parent(%d, %d)>", myWidth, myHeight), toPoint, cLoc);
				// The content bounds include each child's margins. A negative left or top here is
				// what forces the second pass.
				contentRect.union(cLoc.left - prm.leftMargin, cLoc.top - prm.topMargin, cLoc.right + prm.rightMargin,
					cLoc.bottom + prm.bottomMargin);
				measuredViews.add(child);
				// Only the right and bottom extents count toward size; content above or left of
				// the origin adds nothing. Later children anchored to the layout's east, south or
				// centre see the grown size, so child order affects placement.
				maxWidth = Math.max(Math.max(0, contentRect.right) + getPaddingRight(), getSuggestedMinimumWidth());
				maxHeight = Math.max(Math.max(0, contentRect.bottom) + getPaddingBottom(), getSuggestedMinimumHeight());
				myWidth = resolveSize(maxWidth, widthMeasureSpec);
				myHeight = resolveSize(maxHeight, heightMeasureSpec);
			}

			ViewUtils.printIfDebugTag(this, "[pass %d] completed with contentRect: %s, measurement: %dx%d", i, contentRect.toShortString(), myWidth, myHeight);
			// A second pass re-places every child using the size reached in the first pass.
			if(contentRect.left >= 0 && contentRect.top >= 0)
				break;
		}
		measuredViews.clear();
		setMeasuredDimension(myWidth, myHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Rectangles come from the last measure. A child without one is not positioned.
			final Rect cLoc = layoutRectByChild.get(child);
			if(child != null && cLoc != null)
				child.layout(cLoc.left, cLoc.top, cLoc.right, cLoc.bottom);
		}

		// After the first layout, cached rectangles hold this round's positions. Measuring again
		// at the exact current size lets children whose anchors came later pick up those
		// positions. The flag is not rechecked, so this happens at most once per layout.
		if(relayout) {
			forceLayout();
			measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
				getMeasuredHeight(), MeasureSpec.EXACTLY));
			for(int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				final Rect cLoc = layoutRectByChild.get(child);
				if(child != null && cLoc != null)
					child.layout(cLoc.left, cLoc.top, cLoc.right, cLoc.bottom);
			}
		}
	}
}
