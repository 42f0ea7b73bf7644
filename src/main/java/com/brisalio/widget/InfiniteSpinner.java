/*
 * Shows a horizontal strip of item views supplied by a Delegate. The selected item is centered at
 * getCenterX() plus xOffset, and views are filled to the left and right until the width is
 * covered. Each view is keyed by an ItemTag (index, repetition), so when Config allows repetition
 * the same index can appear many times and the strip has no ends. itemViews holds these views in
 * left-to-right order with consecutive tags. Drags from the PanSwipeView base change xOffset and
 * move the selection to the item under the center, while taps, selectIndex and auto-centering drag
 * ends slide xOffset back to zero; AccessHelper exposes every item index as one virtual
 * accessibility node.
 */
package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.brisalio.util.Accessibility;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InfiniteSpinner extends PanSwipeView {
    /**
     * Supplies the item count and views. getSpinnerItemView is called each time a tag needs a
     * view, so with repetition the same index can be asked for again while an earlier view for it
     * is still shown.
     */
    public interface Delegate {
        View getSpinnerItemView(InfiniteSpinner spinner,int index);
        int getSpinnerItemCount(InfiniteSpinner spinner);

        // Notification functions for views being made selected/deselected.
        void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view);
        void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view);
    }

    /**
     * Optional; when unset, virtual item nodes get an empty description. getSpinnerLabelXOfYString
     * must return a format string that accepts two integers: the 1-based position and the item
     * count.
     */
    public interface SpinnerAccessibilityDelegate {
        CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index);
        String getSpinnerLabelXOfYString(InfiniteSpinner spinner);
    }

    /**
     * Policy hooks that are called again on every layout, measure and gesture rather than cached,
     * so a subclass may return values that change over time.
     */
    public static class Config {
        /**
         * Number of off-screen views kept on each side beyond those needed to cover the width;
         * ensureViewsToSelectItem reads it when adding views and cleanupViews reads it when
         * removing them.
         */
        public int extraViewsToPreload(InfiniteSpinner spinner) { return 0; }

        /**
         * Width used for spacing items: measured width plus horizontal margins, so margins become
         * the gap between neighbours.
         */
        public int getItemWidth(InfiniteSpinner spinner, int index, View view) {
            return view.getMeasuredWidth()+ViewUtils.viewop(view).getMarginWidth();
        }

        /**
         * Treats the available content width as EXACTLY, subtracts the margins and applies the
         * child's layout width, so WRAP_CONTENT becomes AT_MOST and MATCH_PARENT becomes EXACTLY.
         */
        public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int widthAvailable, int index, View view) {
            return ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(widthAvailable, MeasureSpec.EXACTLY),
                    ViewUtils.viewop(view).getMarginWidth(), view.getLayoutParams().width);
        }

        /**
         * Index selected at the first layout when there is no selection; layout replaces
         * out-of-range values with 0.
         */
        public int initiallySelectedItem(InfiniteSpinner spinner) { return 0; }

        /**
         * When false, only touches inside the selected item reach children (see
         * shouldBlockChildTouchEvents).
         */
        public boolean shouldAllowTouchesOnAllItems(InfiniteSpinner spinner) { return false; }
        /**
         * When false, only tags with repetition 0 get views, so the strip stops at the first and
         * last item.
         */
        public boolean shouldRepeatItems(InfiniteSpinner spinner) { return true; }
        public boolean shouldScroll(InfiniteSpinner spinner) { return true; }
        /**
         * When false, drag ends leave xOffset where the drag put it instead of animating back to
         * zero.
         */
        public boolean shouldAutoCenterOnSelectedItem(InfiniteSpinner spinner) { return true; }
        /**
         * Takes precedence over initiallySelectedItem; see ensureViewsAndLayoutChildren for the
         * recentering it can trigger.
         */
        public boolean shouldInitiallySelectMiddleItem(InfiniteSpinner spinner) { return false; }
    }

    /**
     * Position in the unbounded sequence of repeated items. The linear position is repetition *
     * itemCount + index, and add keeps index within 0..itemCount-1.
     */
    public static class ItemTag implements Comparable<ItemTag> {
        public int index;
        public int repetition;

        public ItemTag(int index, int repetition) {
            super();
            this.index = index;
            this.repetition = repetition;
        }

        /**
         * Moves d steps along the linear sequence. Example with itemCount 5: [1,0] plus -3 gives
         * (1-3)%5 = -2 and repetition 0 + (-2)/5 = 0. The negative remainder then turns this into
         * [3,-1], which is linear position -2. With itemCount 0 the same instance is returned
         * unchanged.
         */
        public ItemTag add(int d, int itemCount) {
            ItemTag tagNew = this;

            if (itemCount != 0) {
                int indexNew = (index + d) % itemCount;
                int repetitionNew = repetition + (index + d) / itemCount;
                // Integer division truncates toward zero, so a negative remainder needs one more
                // step back in repetition.
                if (indexNew < 0)
                    repetitionNew--;
                if (indexNew < 0)
                    indexNew += itemCount;
                tagNew = new ItemTag(indexNew, repetitionNew);
            }

            return tagNew;
        }

        /**
         * Signed number of steps from this tag to the given one. For itemCount 5, [3,-1] to [1,0]
         * is 1*5 + (1-3) = 3. Callers use it as a position offset within itemViews.
         */
        public int distanceTo(ItemTag tag, int itemCount) {
            return (tag.repetition - repetition) * itemCount + (tag.index - index);
        }

        /**
         * Consistent with equals, which compares both fields.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + index;
            result = prime * result + repetition;
            return result;
        }

        /**
         * Equal only when compareTo reports 0, meaning the same index and repetition; the class
         * check keeps subclasses apart.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ItemTag other = (ItemTag)obj;
            return compareTo(other) == 0;
        }

        /**
         * Orders by repetition, then by index. This matches linear position while indices stay
         * within 0..itemCount-1.
         */
        @Override
        public int compareTo(ItemTag tag) {
            if (repetition == tag.repetition)
                return index - tag.index;
            else
                return repetition - tag.repetition;
        }

        @Override
        public String toString() {
            return "[" + index + "," + repetition + "]";
        }
    }

    /**
     * Never null after setDelegate, which substitutes an EmptyDelegate.
     */
    protected Delegate delegate = new EmptyDelegate();
    /**
     * The default Config gives repeating, scrolling, auto-centering behaviour starting at item 0.
     */
    protected Config config = new Config();

    /**
     * Reports zero items, so layout and measuring skip all item work until a real delegate
     * arrives.
     */
    private class EmptyDelegate implements Delegate {
        @Override
        public int getSpinnerItemCount(InfiniteSpinner spinner) { return 0; }

        @Override
        public View getSpinnerItemView(InfiniteSpinner spinner, int index) { return new View(getContext()); }

        @Override
        public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {}

        @Override
        public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {}
    }

    /**
     * Horizontal distance in pixels from getCenterX() to the center of the selected item. Drag
     * steps subtract from it, selection changes add the distance between the old and new items,
     * and animateToZeroOffset brings it back to 0.
     */
    protected int xOffset;
    /**
     * Cached from the delegate by reloadData and invalidateItemCount; all tag arithmetic uses this
     * value, not a fresh delegate call.
     */
    protected int itemCount;
    /**
     * Null until the first layout picks an initial item, and again after reloadData.
     */
    protected ItemTag tagItemSelected;
    /**
     * Child item views in left-to-right order. Tags are consecutive, so a view's position equals
     * its tag distance from the first view's tag (see itemViewIndexForTag).
     */
    protected final List<View> itemViews = new ArrayList<View>();
    /**
     * Set by changeSelection and cleared when a gesture begins; tells onDragEnd whether the drag
     * already moved the selection.
     */
    private boolean selectionHasChanged = false;
    /**
     * Resource ids read from XML. When nonzero, onMeasure forces the spinner's size to the
     * intrinsic size of that drawable.
     */
    private int idDrawableWidth = 0;
    private int idDrawableHeight = 0;
    /**
     * Indicator drawn at the horizontal center, at the top or bottom edge depending on arrowOnTop;
     * its bounds are set during layout.
     */
    protected Drawable drawableArrow = null;
    /**
     * Shifts the point the selected item centers on away from the middle of the view.
     */
    private int centerXOffset = 0;
    protected boolean arrowOnTop = true;
    /**
     * Position in itemViews of the selected view as of the last layout, or -1 with no items.
     */
    protected int indexMiddle;
    private AccessHelper accessHelper;
    protected SpinnerAccessibilityDelegate accessibilityDelegate;

    protected static final long K_ANIMATION_DURATION = 200;
    /**
     * True from the start of a settle animation until the first item animation ends; while set,
     * layout does not run cleanupViews.
     */
    protected boolean animating = false;

    /**
     * Programmatic constructor with no XML attributes, so all XML-driven fields keep their
     * defaults.
     */
    public InfiniteSpinner(Context context) {
        super(context);
        init();
    }

    public InfiniteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXML(attrs);
    }

    public InfiniteSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromXML(attrs);
    }

    /**
     * Reads only the attributes actually present (getIndexCount/getIndex), so absent ones leave
     * the field defaults untouched. The TypedArray is recycled before init runs.
     */
    private void initFromXML(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.InfiniteSpinner);
        for (int i=0, cnt=array.getIndexCount(); i<cnt; ++i) {
            int idAttr = array.getIndex(i);
            if (idAttr == R.styleable.InfiniteSpinner_forceWidthToDrawable) {
                this.idDrawableWidth = array.getResourceId(idAttr, 0);
            } else if (idAttr == R.styleable.InfiniteSpinner_forceHeightToDrawable) {
                this.idDrawableHeight = array.getResourceId(idAttr, 0);
            } else if (idAttr == R.styleable.InfiniteSpinner_arrowDrawable) {
                int idDrawableArrow = array.getResourceId(idAttr, 0);
                // A resource id of 0 means none was given, leaving no arrow.
                if (idDrawableArrow > 0) {
                    this.drawableArrow = getContext().getResources().getDrawable(idDrawableArrow);
                } else {
                    this.drawableArrow = null;
                }
            } else if (idAttr == R.styleable.InfiniteSpinner_arrowOnTop) {
                this.arrowOnTop = array.getBoolean(idAttr, true);
            } else if (idAttr == R.styleable.InfiniteSpinner_centerXOffset) {
                this.centerXOffset = array.getDimensionPixelOffset(idAttr, 0);
            }
        }
        array.recycle();

        init();
    }

    /**
     * Installs AccessHelper as the accessibility delegate; every constructor reaches this exactly
     * once.
     */
    protected void init() {
        accessHelper = new AccessHelper(this);
        ViewCompat.setAccessibilityDelegate(this, accessHelper);
    }

    /**
     * A null delegate is replaced so that later calls need no null checks. All views are dropped
     * and rebuilt by the following layout.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate != null ? delegate : new EmptyDelegate();
        reloadData();
    }

    public void setSpinnerAccessibilityDelegate(SpinnerAccessibilityDelegate delegate) {
        this.accessibilityDelegate = delegate;
    }

    /**
     * Only stores the config. Existing views and offsets are not rebuilt until the next layout.
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Discards every view and the selection, so the next onLayout picks the initial item again and
     * asks the delegate for fresh views.
     */
    public void reloadData() {
        if (delegate != null)
            itemCount = delegate.getSpinnerItemCount(this);
        else
            itemCount = 0;

        tagItemSelected = null;
        itemViews.clear();
        removeAllViews();
        requestLayout();
    }

    /**
     * Adjusts to a changed count without rebuilding views that are still valid. The selection
     * moves to the last item before itemCount is updated, so selectIndex still runs with the old
     * count. After that, views whose index no longer exists are removed.
     */
    public void invalidateItemCount() {
        int itemCountNew = delegate.getSpinnerItemCount(this);
        if (tagItemSelected != null && tagItemSelected.index >= itemCountNew) {
            selectIndex(itemCountNew-1);
        }
        this.itemCount = itemCountNew;
        // Removing through the iterator keeps itemViews and the child list in step during the
        // scan.
        for (Iterator<View> i = itemViews.iterator(); i.hasNext(); ) {
            View view = i.next();
            ItemTag tag = getTag(view);
            if (tag.index >= itemCount) {
                removeView(view);
                i.remove();
            }
        }
    }

    /**
     * Selects an item index and animates to it. With repetition, the nearer copy is chosen: for
     * itemCount 5, selected index 4 and target 1, backward is -3 and forward is 2, so it moves
     * forward 2 to [1, repetition+1]; ties go forward. Without repetition, or before any
     * selection, the tag is [index,0].
     */
    public void selectIndex(int index) {
        ItemTag tagNew;
        if (config.shouldRepeatItems(this) && tagItemSelected != null) {
            int ditemForward, ditemBackward;
            if (index >= tagItemSelected.index) {
                ditemForward = index - tagItemSelected.index;
                ditemBackward = ditemForward - itemCount;
            }
            else {
                ditemBackward = index - tagItemSelected.index;
                ditemForward = ditemBackward + itemCount;
            }
            if (Math.abs(ditemForward) <= Math.abs(ditemBackward))
                tagNew = tagItemSelected.add(ditemForward, itemCount);
            else
                tagNew = tagItemSelected.add(ditemBackward, itemCount);
        }
        else {
            tagNew = new ItemTag(index, 0);
        }

        // The target view must exist before changeSelection runs, because changeSelection looks it
        // up in itemViews.
        ensureView(tagNew, false);
        changeSelection(tagNew);
        animateToZeroOffset(true);
    }

    /**
     * Before the first layout this returns the configured initial item without checking it. That
     * can differ from what layout later picks, in middle-item mode or when the value is out of
     * range.
     */
    public int getSelectedIndex() {
        return tagItemSelected != null ? tagItemSelected.index : config.initiallySelectedItem(this);
    }

    /**
     * Slides items from their current place to the rest position. Views are first laid out at
     * their final spots with xOffset 0, then each gets a TranslateAnimation that starts dx pixels
     * away, so nothing jumps on screen. easeIn picks AccelerateDecelerate for taps, selectIndex
     * and plain releases; drag ends with a swipe use Decelerate.
     */
    protected void animateToZeroOffset(boolean easeIn) {
        if (xOffset != 0) {
            // Set before any layout below so that cleanupViews is skipped while items are drawn
            // displaced.
            animating = true;

            // Cleanup runs here on the pre-animation positions; then the views needed around the
            // final, zero-offset position are added.
            cleanupViews();
            ensureViewsToSelectItem(tagItemSelected, 0);

            // dx is captured before zeroing because the animation's start offset must equal the
            // jump that layout is about to make.
            final int dx = xOffset;
            xOffset = 0;
            ensureViewsAndLayoutChildren();

            BaseInterpolator interpolator = easeIn ? new AccelerateDecelerateInterpolator() : new DecelerateInterpolator();
            for (final View itemView : itemViews) {
                TranslateAnimation animation = new TranslateAnimation(dx, 0, 0, 0);
                animation.setInterpolator(interpolator);
                animation.setDuration(K_ANIMATION_DURATION);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Every item has its own listener; only the first to finish clears the
                        // flag and requests a layout, which then runs the deferred cleanup.
                        if (animating) {
                            animating = false;
                            requestLayout();
                        }

                        // Reset the translation once the slide has finished.
                        itemView.setTranslationX(0);
                    }
                });

                itemView.startAnimation(animation);
            }
        }
    }

    /**
     * Switches the selection to tagNew, whose view must already be in itemViews. Layout anchors
     * the new selection at getCenterX() + xOffset, so adding the center-to-center distance to
     * xOffset keeps every view where it was. Example: old item 100 wide and next item to its right
     * 60 wide give a distance of 50 + 30 = 80. Null or unchanged tags are ignored.
     */
    private void changeSelection(ItemTag tagNew) {
        if (tagNew == null || tagNew.equals(tagItemSelected))
            return;

        selectionHasChanged = true;
        View selectedNew = itemViews.get(itemViewIndexForTag(tagNew));
        delegate.onSpinnerItemSelected(this, tagNew.index, selectedNew);
        // Accessibility focus follows the selection; the focus request only succeeds while touch
        // exploration is on.
        if (accessHelper != null) {
            accessHelper.invalidateRoot();
            accessHelper.requestAccessibilityFocus(tagNew.index);
        }

        // Apply the current increment to the xOffset, then change the selected view.
        int dx = 0;
        if (tagItemSelected != null) {
            dx = distance(tagItemSelected, 0, tagNew, 0);
            int location = itemViewIndexForTag(tagItemSelected);
            // A negative location means the old view is no longer in itemViews, so no deselect
            // notification is sent.
            if (location >= 0) {
                View selectedOld = itemViews.get(location);
                delegate.onSpinnerItemDeselected(this, tagItemSelected.index, selectedOld);
            }
        }

        tagItemSelected = tagNew;
        xOffset += dx;
    }

    protected int getWidthOfItem(View item) {
        ItemTag tag = getTag(item);
        return config.getItemWidth(this, tag.index, item);
    }

    /**
     * Only margin-aware params are accepted, because item widths and child measurement both
     * include margins.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof ViewGroup.MarginLayoutParams;
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Reads the ItemTag stored by addViewWithTag. A null view gives a null tag, so callers can
     * pass itemViewAtX results straight to changeSelection.
     */
    protected static ItemTag getTag(View item) {
        return item == null ? null : (ItemTag)item.getTag(R.id.spinner_item_tag);
    }

    /**
     * Creates, tags, adds and measures the view for a tag. Returns null when repetition is off and
     * the tag lies outside repetition 0, which is what stops addItemToLeft and addItemToRight at
     * the ends. Measuring with the spinner's last measured size makes getWidthOfItem valid before
     * the next layout.
     */
    protected View addViewWithTag(ItemTag tag) {
        if (config.shouldRepeatItems(this) || tag.repetition == 0) {
            View view = delegate.getSpinnerItemView(this, tag.index);
            Accessibility.hideViewAndChildren(view);
            addView(view);
            view.setTag(R.id.spinner_item_tag, tag);

            ViewOperator viewop = ViewUtils.viewop(view);
            // A spec of 0 is UNSPECIFIED with size 0, used when the spinner wraps its height so
            // that the child chooses its own height.
            int childHeightMeasureSpec = 0;
            if(getLayoutParams().height!= LayoutParams.WRAP_CONTENT)
                childHeightMeasureSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY), getPaddingTop() + getPaddingBottom()+viewop.getMarginHeight(), view.getLayoutParams().height);
            int maxContentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int widthMeasureSpec = config.getViewWidthMeasureSpec(this, maxContentWidth, tag.index, view);
            view.measure(widthMeasureSpec, childHeightMeasureSpec);

            return view;
        }

        return null;
    }

    /**
     * Pixel distance between the centers of two tags' views. It walks itemViews from one position
     * to the other, adding full widths for views in between and half widths for the two ends,
     * signed by direction. Example: a 100-wide view to a 60-wide view two places right, with an
     * 80-wide view between, gives 50 + 80 + 30 = 160. Equal tags give 0, and the walk stops at the
     * ends of itemViews.
     */
    private int distance(ItemTag tagFrom, int offsetFrom, ItemTag tagTo, int offsetTo) {
        int dx = offsetTo - offsetFrom;
        int indexFrom = itemViewIndexForTag(tagFrom);
        int indexTo = indexFrom + tagFrom.distanceTo(tagTo, itemCount);
        int di = Integer.signum(indexTo-indexFrom);

        for (int index = indexFrom; index != indexTo+di; index += di) {
            if (index < 0 || index >= itemViews.size())
                break;

            int w = getWidthOfItem(itemViews.get(index));
            if (index == indexFrom || index == indexTo)
                w /= 2;

            dx += w * di;
        }

        return dx;
    }

    /**
     * Position of a tag within itemViews, computed from the first view's tag because tags are
     * consecutive. Returns -1 with no items, no views, or a tag past the end; a tag left of the
     * first view yields a negative distance instead.
     */
    private int itemViewIndexForTag(ItemTag tag) {
        if (itemCount == 0)
            return -1;
        if (itemViews.size() == 0) {
            return -1;
        }

        ItemTag tagFirst = getTag(itemViews.get(0));
        int index = tagFirst.distanceTo(tag, itemCount);
        if (index >= itemViews.size())
            index = -1;
        return index;
    }

    /**
     * Makes sure a view for tagEnsure exists and measures the strip around it. Existing views are
     * split by tag order into left, center and right widths, with iviewMiddle counting the views
     * to the left. If the tag has no view, consecutive tags are appended or prepended from the
     * nearest end until it is reached, or it is added alone when the list is empty. markAsSelected
     * sends onSpinnerItemSelected only for such a newly created view, using tagItemSelected's
     * index.
     */
    protected Widths ensureView(ItemTag tagEnsure, boolean markAsSelected) {
        Widths widths = new Widths();
        if (itemCount == 0)
            return widths;

        for (View itemView : itemViews) {
            ItemTag tag = getTag(itemView);
            int cmp = tag.compareTo(tagEnsure);
            if (cmp < 0) {
                widths.wLeft += getWidthOfItem(itemView);
                widths.iviewMiddle++;
            } else if (cmp > 0) {
                widths.wRight += getWidthOfItem(itemView);
            } else {
                assert widths.viewMiddle == null;
                widths.wCenter = getWidthOfItem(itemView);
                widths.viewMiddle = itemView;
            }
        }

        if (widths.viewMiddle == null) {
            // A positive left width means some existing views come before the target, so the
            // target lies past the last view.
            if (widths.wLeft > 0) {
                ItemTag tagNext;
                for (ItemTag tagPrev = getTag(itemViews.get(itemViews.size()-1));
                    tagPrev.compareTo(tagEnsure) < 0;
                    tagPrev = tagNext) {

                    tagNext = tagPrev.add(1, itemCount);
                    widths.viewMiddle = addViewWithTag(tagNext);
                    itemViews.add(widths.viewMiddle);
                }
                // The last view appended is the target.
                widths.iviewMiddle = itemViews.size()-1;
            } else if (widths.wRight > 0) {
                ItemTag tagNext;
                for (ItemTag tagPrev = getTag(itemViews.get(0));
                     tagPrev.compareTo(tagEnsure) > 0;
                     tagPrev = tagNext) {
                    tagNext = tagPrev.add(-1, itemCount);
                    widths.viewMiddle = addViewWithTag(tagNext);
                    itemViews.add(0, widths.viewMiddle);
                }
                widths.iviewMiddle = 0;
            } else {
                // With an empty list, the target becomes the only view.
                widths.viewMiddle = addViewWithTag(tagEnsure);
                itemViews.add(widths.viewMiddle);
                widths.iviewMiddle = 0;
            }

            // wLeft and wRight still hold only the widths of views that existed before this call.
            widths.wCenter = getWidthOfItem(widths.viewMiddle);
            if (markAsSelected)
                delegate.onSpinnerItemSelected(this, tagItemSelected.index, widths.viewMiddle);
        }

        return widths;
    }

    /**
     * Builds enough views around the selected tag to cover the view width when that item is
     * centered at getCenterX() + xOffset. It then tops up each side to Config's preload count and
     * returns the selected view's position, or -1 with no items. When repetition is off, adding
     * stops early at the ends.
     */
    protected int ensureViewsToSelectItem(ItemTag tagSelected, int xOffset){
        if (itemCount == 0)
            return -1;
        Widths widths = ensureView(tagSelected, true);
        int centerX = getCenterX() + xOffset;
        int wLeftDesired = centerX - widths.wCenter / 2;
        int wRightDesired = getWidth() - centerX - widths.wCenter / 2;
        while (widths.wLeft < wLeftDesired && addItemToLeft(widths)) {}
        while (widths.wRight < wRightDesired && addItemToRight(widths)) {}

        // Count how many views we've gone past the leftmost/rightmost subview.
        int extraLeft = 0;
        int width = 0;
        View view;
        int iview = widths.iviewMiddle - 1;
        // Walks left from the selected view adding widths. Once the sum reaches the needed width,
        // that view and every view further left are surplus. Example: needed 150 with three
        // 100-wide views to the left gives sums 100 and 200, so only the outermost view counts and
        // extraLeft is 1.
        while (iview >= 0) {
            view = itemViews.get(iview);
            if (width >= wLeftDesired) {
                extraLeft = iview + 1;
                break;
            }
            width += getWidthOfItem(view);
            iview--;
        }

        int extraRight = 0;
        width = 0;
        iview = widths.iviewMiddle + 1;
        while (iview < itemViews.size()) {
            view = itemViews.get(iview);
            if (width >= wRightDesired) {
                extraRight = itemViews.size() - iview;
                break;
            }
            width += getWidthOfItem(view);
            iview++;
        }

        // Add more
        int extrasTotal = config.extraViewsToPreload(this);
        // Only the shortfall against the preload count is added. With the default of 0 both counts
        // are zero or negative and nothing is added.
        int countLeft = extrasTotal - extraLeft;
        while (countLeft > 0 && addItemToLeft(widths)) {countLeft--;}
        int countRight = extrasTotal - extraRight;
        while (countRight > 0 && addItemToRight(widths)) {countRight--;}

        return widths.iviewMiddle;
    }

    /**
     * Appends the next tag after the last view and requires a non-empty list. Returns false when
     * addViewWithTag declines, which ends the fill loops.
     */
    protected boolean addItemToRight(Widths widths) {
        final View view = addViewWithTag(getTag(itemViews.get(itemViews.size()-1)).add(1, itemCount));
        if (view == null)
            return false;

        widths.wRight += getWidthOfItem(view);
        itemViews.add(view);
        return true;
    }

    /**
     * Prepends the previous tag before the first view. iviewMiddle is bumped because every
     * existing view shifts one position right.
     */
    protected boolean addItemToLeft(Widths widths) {
        final View view = addViewWithTag(getTag(itemViews.get(0)).add(-1, itemCount));
        if (view == null)
            return false;

        widths.wLeft += getWidthOfItem(view);
        itemViews.add(0, view);
        widths.iviewMiddle++;
        return true;
    }

    /**
     * Drops views that lie entirely outside the spinner, keeping extraViewsToPreload of them on
     * each side, based on positions from the last layout. The right side is trimmed first so the
     * left indices found in the scan still apply. Example with preload 1: views 0..2 fully left
     * give 2 - 1 = 1, so positions 0 and 1 go and 2 stays; a first fully-right view at 7 removes 8
     * onward.
     */
    protected void cleanupViews() {
        int iitemMaxToRemoveLeft = -1;
        int iitemMaxToRemoveRight = -1;
        for (int i = 0; i < itemViews.size(); ++i) {
            View view = itemViews.get(i);
            // The item's extent is measured around the view's center using getWidthOfItem, so
            // margins count as part of the item.
            int centerX = view.getLeft() + view.getWidth()/2;
            int itemLeft = centerX - getWidthOfItem(view)/2;
            int itemRight = centerX + getWidthOfItem(view)/2;
            if (itemRight < 0)
                iitemMaxToRemoveLeft = i;
            if (itemLeft > getRight()) {
                iitemMaxToRemoveRight = i;
                break;
            }
        }

        if (iitemMaxToRemoveRight >= 0) {
            iitemMaxToRemoveRight += config.extraViewsToPreload(this);
            while (itemViews.size() > iitemMaxToRemoveRight) {
                View view = itemViews.get(iitemMaxToRemoveRight);
                itemViews.remove(iitemMaxToRemoveRight);
                removeView(view);
            }
        }

        iitemMaxToRemoveLeft -= config.extraViewsToPreload(this);
        if (iitemMaxToRemoveLeft >= 0) {
            for (int i = 0; i <= iitemMaxToRemoveLeft; ++i) {
                View view = itemViews.get(0);
                itemViews.remove(0);
                removeView(view);
            }
        }
    }

    public int getCenterXOffset() {
        return centerXOffset;
    }

    /**
     * Does not request a layout; the new center takes effect at the next layout.
     */
    public void setCenterXOffset(int centerXOffset) {
        this.centerXOffset = centerXOffset;
    }

    /**
     * Horizontal anchor for both the selected item and the arrow.
     */
    public int getCenterX() {
        return getWidth()/2 + centerXOffset;
    }

    public int getCenterY() {
        return getHeight()/2;
    }

    /**
     * Framework layout keeps the sizes children already have; the drag and animation paths call
     * the remeasuring variant.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureViewsAndLayoutChildren(false);
    }

    protected void ensureViewsAndLayoutChildren() {
        ensureViewsAndLayoutChildren(true);
    }

    /**
     * With remeasure set, the child is measured EXACTLY to the given box before layout.
     */
    protected void relayout(View view, int l, int t, int r, int b, boolean remeasure) {
        if (remeasure) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
        }
        view.layout(l, t, r, b);
    }

    /**
     * Places a view centered on (itemX, itemY) at its measured size, with the odd pixel going
     * right or down. For example, width 5 at x 100 spans 98..103, so the width stays exact.
     */
    protected void relayout(View view, int itemX, int itemY, boolean remeasure) {
        final int w = view.getMeasuredWidth();
        final int h = view.getMeasuredHeight();
        final int l = itemX - w/2;
        final int r = itemX + w/2 + w%2;
        final int t = itemY - h/2;
        final int b = itemY + h/2 + h%2;
        relayout(view, l, t, r, b, remeasure);
    }

    /**
     * Main layout pass. It picks an initial selection if none exists, fills views around it and
     * optionally recenters. It then places the selected view at getCenterX() + xOffset and each
     * neighbour outward by half widths, positions the arrow and trims off-screen views.
     */
    protected void ensureViewsAndLayoutChildren(boolean remeasure) {
        boolean recenterXOffsetAfterLayout = false;
        if (tagItemSelected == null) {
            xOffset = 0;
            // Picks the middle of the item list: 5 items give index 2 and 4 items give index 1.
            // When the spinner does not both scroll and auto-center, the whole run of views is
            // centered instead of the selected item.
            if (config.shouldInitiallySelectMiddleItem(this)) {
                tagItemSelected = new ItemTag((itemCount-1)/2, 0);
                recenterXOffsetAfterLayout = !(config.shouldAutoCenterOnSelectedItem(this) && config.shouldScroll(this));
            } else {
                int initialItem = config.initiallySelectedItem(this);
                // Checked against a fresh delegate count rather than the cached itemCount.
                if (initialItem < 0 || initialItem >= delegate.getSpinnerItemCount(this))
                    initialItem = 0;
                tagItemSelected = new ItemTag(initialItem, 0);
            }
        }

        indexMiddle = ensureViewsToSelectItem(tagItemSelected, xOffset);

        // Sets xOffset so that the midpoint of all views sits at the center. Example: widths 100
        // and 60 with the first selected put the selected center at 50 of a 160-wide run, so
        // xOffset = 50 - 80 = -30.
        if (recenterXOffsetAfterLayout) {
            int xCenterInVisibleItems = 0;
            int visibleItemsWidth = 0;
            for (int index = 0; index < itemViews.size(); index++) {
                int viewWidth = getWidthOfItem(itemViews.get(index));
                visibleItemsWidth += viewWidth;

                if (index < indexMiddle) {
                    xCenterInVisibleItems = visibleItemsWidth;
                } else if (index == indexMiddle) {
                    xCenterInVisibleItems += viewWidth / 2;
                }
            }

            xOffset = xCenterInVisibleItems - visibleItemsWidth / 2;
        }

        // Relayout everything.
        int itemY = getCenterY();
        if (indexMiddle >= 0) {
            View view = itemViews.get(indexMiddle);
            int itemX = getCenterX() + xOffset;

            relayout(view, itemX, itemY, remeasure);

            // Each step moves by half of the previous view's width plus half of the next, so
            // neighbours touch edge to edge, margins included.
            for (int index = indexMiddle-1; index >= 0; --index) {
                itemX -= getWidthOfItem(view)/2;
                view = itemViews.get(index);
                itemX -= getWidthOfItem(view)/2;
                relayout(view, itemX, itemY, remeasure);
            }

            // Resets to the selected view and its center before walking right.
            view = itemViews.get(indexMiddle);
            itemX = getCenterX() + xOffset;
            for (int index = indexMiddle+1; index < itemViews.size(); ++index) {
                itemX += getWidthOfItem(view)/2;
                view = itemViews.get(index);
                itemX += getWidthOfItem(view)/2;
                relayout(view, itemX, itemY, remeasure);
            }
        }

        // Position the arrow.
        if (drawableArrow != null) {
            // The arrow stays at the fixed center whatever xOffset is, so it marks where the
            // selected item settles.
            final int wArrow = drawableArrow.getIntrinsicWidth();
            final int hArrow = drawableArrow.getIntrinsicHeight();
            final int xArrow = getCenterX() - wArrow/2;
            final int yArrow = arrowOnTop ? 0 : getHeight()-hArrow;
            drawableArrow.setBounds(xArrow, yArrow, xArrow + wArrow, yArrow + hArrow);
        }

        // During a settle animation, views sit at their final positions but are drawn displaced,
        // so trimming now could remove views still on screen. The animation's end triggers the
        // cleanup through a new layout.
        if (!animating) {
            cleanupViews();
        }
    }
    /**
     * Forced drawable sizes override the parent's specs. Children are measured with Config's width
     * spec and the spinner's height spec, and the spinner takes the tallest child plus margins and
     * padding unless the spec fixes its height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawableOverride = null;
        if (idDrawableWidth != 0) {
            drawableOverride = getResources().getDrawable(idDrawableWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(drawableOverride.getIntrinsicWidth(), MeasureSpec.EXACTLY);
        }
        // Height uses its own drawable when its id differs from the width id; otherwise the width
        // drawable, or none, is reused. If only the width id is set, the height is not forced.
        if (idDrawableHeight != idDrawableWidth) {
            drawableOverride = idDrawableHeight == 0 ? null : getResources().getDrawable(idDrawableHeight);
        }
        if (drawableOverride != null) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(drawableOverride.getIntrinsicHeight(), MeasureSpec.EXACTLY);
        }

        final int wNew = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int hChildren = 0;
        int maxChildWidth = wNew - getPaddingLeft() - getPaddingRight();
        for (View view : itemViews) {
            int childHeightMarginPadding = ViewUtils.viewop(view).getMarginHeight();
            int childWidthMeasureSpec = config.getViewWidthMeasureSpec(this, maxChildWidth, getTag(view).index, view);
            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()+childHeightMarginPadding, view.getLayoutParams().height);
            view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            hChildren = Math.max(hChildren, view.getMeasuredHeight() + childHeightMarginPadding);
        }

        // The second pass stretches MATCH_PARENT children to the tallest sibling, which matters
        // when the spinner's own height wraps its content.
        for (View view : itemViews) {
            if(view.getLayoutParams().height==LayoutParams.MATCH_PARENT)
            {
                int childWidthMeasureSpec = config.getViewWidthMeasureSpec(this, maxChildWidth, getTag(view).index, view);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(hChildren-ViewUtils.viewop(view).getMarginHeight(), MeasureSpec.EXACTLY);
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
        int hNew = resolveSize(getPaddingTop() + hChildren + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(wNew, hNew);
    }

    /**
     * Draws only the arrow. View drawing runs onDraw before the children, so item views paint over
     * the arrow.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(drawableArrow!=null)
            drawableArrow.draw(canvas);
    }

    /**
     * Finds the view covering x, with the left edge exclusive and the right edge inclusive,
     * searching from the rightmost view. Returns null over a gap or past the ends.
     */
    private View itemViewAtX(int x) {
        for (View view : Lists.reverse(itemViews)) {
            if (x > view.getLeft() && x <= view.getRight())
                return view;
        }

        return null;
    }

    @Override
    protected boolean shouldScroll() {
        return config.shouldScroll(this);
    }

    @Override
    protected void onTouchGestureBegin() {
        super.onTouchGestureBegin();
        selectionHasChanged = false;
    }

    @Override
    protected void onDrag(float dxTotal, float dxPrev) {
        int centerXNew = getCenterX() + (int)dxPrev;
        changeSelection(getTag(itemViewAtX(centerXNew)));

        xOffset -= dxPrev;
        ensureViewsAndLayoutChildren();
    }

    @Override
    protected void onDragEnd(int swipe) {
        if (config.shouldAutoCenterOnSelectedItem(this)) {
            if (swipe != 0 && !selectionHasChanged) {
                ItemTag tagNew = tagItemSelected.add(swipe, itemCount);
                if (config.shouldRepeatItems(this) || tagNew.repetition == 0) {
                    ensureView(tagNew, false);
                    changeSelection(tagNew);
                }
            }

            animateToZeroOffset(swipe == 0);
        }
    }

    @Override
    protected void onTap(int x) {
        View viewTapped = itemViewAtX(x);

        changeSelection(getTag(viewTapped));

        animateToZeroOffset(true);
    }

    @Override
    protected boolean shouldBlockChildTouchEvents(int x) {
        if (config.shouldAllowTouchesOnAllItems(this))
            return false;

        int indexMiddle = itemViewIndexForTag(tagItemSelected);
        if (indexMiddle >= 0) {
            View viewMiddle = itemViews.get(indexMiddle);
            if (x >= viewMiddle.getLeft() && x <= viewMiddle.getRight()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if (accessHelper != null && accessHelper.dispatchHoverEvent(event))
            return true;

        return super.dispatchHoverEvent(event);
    }

    /**
     * Accumulator filled by ensureView and updated by addItemToLeft/Right. It holds the total
     * widths left and right of the selected view, that view's own width, its position in itemViews
     * and the view itself.
     */
    public static class Widths {
        public int wLeft=0;
        public int wRight=0;
        public int wCenter=0;
        public int iviewMiddle=0;
        public View viewMiddle=null;
    }

    //---------------------------------------------------------------------------
    // AccessHelper implementation.
    //---------------------------------------------------------------------------
    private class AccessHelper extends AccessibilityDelegateCompat {
        private View view;
        /**
         * Integer.MIN_VALUE means no virtual child is focused; clearAccessibilityFocus writes -1
         * instead.
         */
        private int focusedVirtualViewId = Integer.MIN_VALUE;
        /**
         * Integer.MIN_VALUE means nothing is hovered.
         */
        private int hoveredVirtualViewId = Integer.MIN_VALUE;
        private AccessNodeProvider nodeProvider;
        private AccessibilityManager manager;
        /**
         * Scratch objects reused for each child node's bounds.
         */
        private final Rect mTempScreenRect = new Rect();
        private final Rect mTempParentRect = new Rect();
        private final Rect mTempVisibleRect = new Rect();
        private final int[] mTempGlobalRect = new int[2];

        /**
         * The system service is not fetched in edit mode, which leaves manager null.
         */
        public AccessHelper(View view) {
            this.view = view;
            if(!view.isInEditMode()) {
                manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            }
        }
        /**
         * Created lazily on first request and reused afterwards.
         */
        @Override
        public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
            if (nodeProvider == null)
                nodeProvider = new AccessNodeProvider();

            return nodeProvider;
        }

        /**
         * AUTO counts as important, along with YES.
         */
        private boolean isImportantForAccessibility() {
            int important = ViewCompat.getImportantForAccessibility(InfiniteSpinner.this);
            return important == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO || important == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES;
        }

        /**
         * During touch exploration, entering or moving over the spinner reports hover on the
         * selected item, whatever the pointer's position; exiting clears the hover.
         */
        public boolean dispatchHoverEvent(MotionEvent event) {
            if (!manager.isEnabled() || !AccessibilityManagerCompat.isTouchExplorationEnabled(manager))
                return false;

            if (!isImportantForAccessibility()) {
                return false;
            }

            boolean handled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    // fall through
                case MotionEvent.ACTION_HOVER_MOVE:
                    updateHoveredVirtualView(tagItemSelected.index);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    updateHoveredVirtualView(Integer.MIN_VALUE);
                    break;
            }
            return handled;
        }

        /**
         * Does nothing when the id is unchanged, so repeated moves send no events.
         */
        private void updateHoveredVirtualView(int virtualViewId) {
            if (hoveredVirtualViewId == virtualViewId) {
                return;
            }
            final int previousVirtualViewId = hoveredVirtualViewId;
            hoveredVirtualViewId = virtualViewId;

            // Send ENTER for the new view before EXIT for the previous one.
            if (virtualViewId != Integer.MIN_VALUE) {
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }

            if (previousVirtualViewId != Integer.MIN_VALUE) {
                sendEventForVirtualView(previousVirtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            }
        }

        /**
         * Tells accessibility services the host's content changed, for example after a new
         * selection, and redraws.
         */
        public void invalidateRoot() {
            sendEventForVirtualView(-1,
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            view.invalidate();
        }

        /**
         * An id of -1 means the host view; any other id is an item index.
         */
        private AccessibilityEvent createEvent(int virtualViewId, int eventType) {
            switch (virtualViewId) {
                case -1:
                    return createEventForHost(eventType);
                default:
                    return createEventForChild(virtualViewId, eventType);
            }
        }

        private AccessibilityEvent createEventForHost(int eventType) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            ViewCompat.onInitializeAccessibilityEvent(view, event);
            return event;
        }

        /**
         * The event's source is the host plus the virtual id, and its text is the same description
         * the node uses.
         */
        private AccessibilityEvent createEventForChild(int virtualViewId, int eventType) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            event.setEnabled(true);
            event.setClassName(view.getClass().getName());
            event.setContentDescription(getDescription(virtualViewId));
            event.setPackageName(view.getContext().getPackageName());
            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setSource(view, virtualViewId);
            return event;
        }

        /**
         * Returns false without sending when accessibility is off, the spinner is not important
         * for it, or the spinner has no parent.
         */
        public boolean sendEventForVirtualView(int virtualViewId, int eventType) {
            if (!manager.isEnabled() || !isImportantForAccessibility()) {
                return false;
            }
            // Check for clients.
            final ViewParent parent = view.getParent();
            if (parent == null) {
                return false;
            }
            final AccessibilityEvent event = createEvent(virtualViewId, eventType);
            return ViewParentCompat.requestSendAccessibilityEvent(parent, view, event);
        }

        private AccessibilityNodeInfoCompat createNode(int virtualViewId) {
            switch (virtualViewId) {
                case -1:
                    return createNodeForHost();
                default:
                    return createNodeForChild(virtualViewId);
            }
        }
        /**
         * Adds one virtual child per item index from the delegate, so repeated copies of an item
         * appear only once.
         */
        private AccessibilityNodeInfoCompat createNodeForHost() {
            AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(view);
            ViewCompat.onInitializeAccessibilityNodeInfo(view, node);
            final int itemCount = delegate.getSpinnerItemCount(InfiniteSpinner.this);
            for(int index = 0; index<itemCount ; index++) {
                node.addChild(view, index);
            }
            return node;
        }

        /**
         * Reports an item's bounds centered in the spinner, using the size of the first view with
         * that index, or the whole spinner when no view has it. The view's actual position is not
         * used.
         */
        private void rectForIndex(int index, Rect rect) {
            final int w = InfiniteSpinner.this.getWidth(), h = InfiniteSpinner.this.getHeight();
            int wChild = w, hChild = h;
            for (View child : itemViews) {
                int childIndex = ((ItemTag) child.getTag(R.id.spinner_item_tag)).index;
                if (index != childIndex)
                    continue;
                wChild = child.getWidth();
                hChild = child.getHeight();
                break;
            }

            rect.left = (w - wChild)/2;
            rect.top = (h - hChild)/2;
            rect.right = rect.left + wChild;
            rect.bottom = rect.top + hChild;
        }
        /**
         * Builds the node for an item index: description, click and focus actions, bounds in
         * parent from rectForIndex, and screen bounds made by offsetting those by the spinner's
         * screen location. Returns null when the spinner is not important for accessibility.
         */
        private AccessibilityNodeInfoCompat createNodeForChild(int id) {
            if (!isImportantForAccessibility()) {
                return null;
            }
            AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
            CharSequence cs = getDescription(id);
            node.setContentDescription(cs);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            rectForIndex(id, mTempVisibleRect);
            node.setBoundsInParent(mTempVisibleRect);

            node.setEnabled(true);
            node.setClassName(view.getClass().getName());
            node.setPackageName(view.getContext().getPackageName());
            node.setSource(view, id);
            node.setParent(view);

            // Offers the action that reverses the current focus state.
            if (focusedVirtualViewId == id) {
                node.setAccessibilityFocused(true);
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            } else {
                node.setAccessibilityFocused(false);
                node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
            }
            node.setVisibleToUser(true);

            node.getBoundsInParent(mTempParentRect);

            view.getLocationOnScreen(mTempGlobalRect);
            final int offsetX = mTempGlobalRect[0];
            final int offsetY = mTempGlobalRect[1];
            mTempScreenRect.set(mTempParentRect);
            mTempScreenRect.offset(offsetX, offsetY);
            node.setBoundsInScreen(mTempScreenRect);
            return node;
        }

        /**
         * Fills the label pattern with the 1-based position and the count, so id 2 of 5 gives 3
         * and 5. The item's own description goes first, followed by a period and space. The result
         * is empty when no SpinnerAccessibilityDelegate is set.
         */
        private CharSequence getDescription(int id) {
            CharSequence cs = "";
            if (accessibilityDelegate != null) {
                cs = String.format(
                        Locale.US,
                        accessibilityDelegate.getSpinnerLabelXOfYString(InfiniteSpinner.this),
                        id + 1,
                        delegate.getSpinnerItemCount(InfiniteSpinner.this)
                );
                CharSequence cs2 = accessibilityDelegate.getSpinnerItemContentDescription(InfiniteSpinner.this, id);
                if (cs2 != null && cs2.length() != 0) {
                    cs = cs2 + ". " + cs;
                }
            }
            return cs;
        }
        private boolean performAction(int virtualViewId, int action, Bundle arguments) {
            switch (virtualViewId) {
                case -1:
                    return performActionForHost(action, arguments);
                default:
                    return performActionForChild(virtualViewId, action, arguments);
            }
        }
        private boolean performActionForHost(int action, Bundle arguments) {
            return ViewCompat.performAccessibilityAction(view, action, arguments);
        }
        /**
         * Focusing an item also selects it, which animates the spinner; selection happens only
         * when the focus request succeeds. Actions other than the two focus ones return false.
         */
        private boolean performActionForChild(int virtualViewId, int action, Bundle arguments) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
                    if (requestAccessibilityFocus(virtualViewId)) {
                        selectIndex(virtualViewId);
                        return true;
                    }
                    return false;
                case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                    return clearAccessibilityFocus(virtualViewId);
            }
            return false;
        }

        /**
         * Fails unless touch exploration is on, the spinner is important for accessibility and the
         * target is not already focused. On success it redraws and announces the focus.
         */
        public boolean requestAccessibilityFocus(int virtualViewId) {
            if (!manager.isEnabled() || !AccessibilityManagerCompat.isTouchExplorationEnabled(manager)) {
                return false;
            }
            if (!isImportantForAccessibility()) {
                return false;
            }
            if (!isAccessibilityFocused(virtualViewId)) {
                focusedVirtualViewId = virtualViewId;
                view.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            }

            return false;
        }

        /**
         * Clears only when this id currently holds focus.
         */
        private boolean clearAccessibilityFocus(int virtualViewId) {
            if (isAccessibilityFocused(virtualViewId)) {
                focusedVirtualViewId = -1;
                view.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
            return false;
        }

        private boolean isAccessibilityFocused(int virtualViewId) {
            return focusedVirtualViewId == virtualViewId;
        }

        /**
         * Forwards the framework's node requests and actions to the enclosing helper.
         */
        private class AccessNodeProvider extends AccessibilityNodeProviderCompat {
            @Override
            public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
                return AccessHelper.this.createNode(virtualViewId);
            }

            @Override
            public boolean performAction(int virtualViewId, int action, Bundle arguments) {
                return AccessHelper.this.performAction(virtualViewId, action, arguments);
            }
        }
    }

}
