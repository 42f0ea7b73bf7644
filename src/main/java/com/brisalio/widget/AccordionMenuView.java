package com.brisalio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.brisalio.component.AccordionFoldAnimation;

import java.util.Arrays;
import java.util.Collection;

/** A menu widget that has expanding and collapsing submenus. The submenus use
 * an AccordionFoldAnimation when expanding/collapsing.
 * <p>When adding views, you can add them to the end of the 
 * root menu the same way as you would any other ViewGroup: {@link #addView}. Otherwise, new views should be added through
 * {@link #addChildrenAtIndexPath}. Attaching submenus of a menu item is done through {@link #expandChildrenAtIndexPath}.
 * <p>Right now, only vertical menus are supported.
 */
public class AccordionMenuView extends LinearLayout {
    /** Indicates the length of time in milliseconds for the accordion menu animations. */
    public static long K_ACCORDION_DURATION = 500;

    /**
     * Like the other constructor, this one sets a vertical orientation. onLayout stacks
     * children vertically either way.
     */
    public AccordionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // For the time being we have to stick with vertical orientation.
        setOrientation(LinearLayout.VERTICAL);
    }

    public AccordionMenuView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**IndexPath logically specifies a path of indices of a tree structure that mirrors
     * the AccordionMenuView. Each element in the path represents an index into some
     * submenu/item of the AccordionMenuView.
     *
     */
    public static class IndexPath implements Comparable<IndexPath> {
        final private int [] path;
        /**
         * Constructs an indexpath given a sequence of ints.
         */
        public IndexPath(int... path) {
            // Make a copy to ensure immutability
            this.path = path.clone();
        }
        /**
         * The path must have at least one index. On an empty path, copyOf is given a length of -1
         * and throws.
         */
        public IndexPath removeLastIndex() {
            return new IndexPath(Arrays.copyOf(path, path.length-1));
        }
        public IndexPath addIndex(int index) {
            int [] path_new = Arrays.copyOf(path, path.length+1);
            path_new[path.length] = index;
            return new IndexPath(path_new);
        }
        public IndexPath replaceLastIndex(int index) {
            int [] path_new = path.clone();
            path_new[path.length-1] = index;
            return new IndexPath(path_new);
        }
        public int index(int position) {
            return path[position];
        }
        public int lastIndex() {
            return path[path.length-1];
        }
        /** Indicates the number of indices in this index path. An index path
         * with length 1 points to a top-level item of the AccordionMenuView,
         * an index path with length N points to the Nth-level submenu of the
         * AccordionMenuView.
         */
        public int length() {
            return path.length;
        }

        /** Compares two IndexPaths for relative positions in an AccordionMenuView. Values
         * less than zero indicate the first IndexPath corresponds to a view before the second.
         */
        @Override
        public int compareTo(IndexPath another) {
            // Order is lexicographic, and a prefix sorts before any longer path: [1] < [1 0] < [1
            // 0 5] < [1 1] < [2]. Each parent therefore comes before all of its descendants, which
            // is the order the children are kept in.
            for (int k=0; k<path.length; ++k) {
                if (k >= another.path.length) return 1;
                int cmp = path[k]-another.path[k];
                if (cmp != 0) return cmp;
            }
            return path.length - another.path.length;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int k=0; k<path.length; ++k) {
                if (k>0) sb.append(" ");
                sb.append(path[k]);
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /** LayoutParams defines extra metadata for menu item views.*/
    public static class LayoutParams extends LinearLayout.LayoutParams {
        /** Indicates whether this view will be laid out with zero height.*/
        protected boolean layoutWithZeroHeight = false;

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }
        public LayoutParams(ViewGroup.MarginLayoutParams lp) {
            super(lp);
        }
        public LayoutParams(boolean layoutWithZeroHeight) {
            super(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.layoutWithZeroHeight = layoutWithZeroHeight;
        }
    }

    /** Helper function for adding a single child view to the menu. Shorthand for
     * {@code addChildrenAtIndexPath(Arrays.asList(child), indexPath.lastIndex(), indexPath.removeLastIndex())}
     * @param child The view to add
     * @param indexPath The index where to place the child in the accordion view.
     */
    public void addChildWithIndexPath(View child, IndexPath indexPath) {
        addChildrenAtIndexPath(Arrays.asList(child), indexPath.lastIndex(), indexPath.removeLastIndex());
    }

    /** Adds a list of child views to the accordion menu.
     * @param children A list of views to add as children to the view at parentIndex.
     * @param indexStart The indexStart of where to start inserting children below the view parentIndex.
     * @param parentIndex The indexPath of the parent to the views to add.
     */
    public void addChildrenAtIndexPath(Iterable<View>children, int indexStart, IndexPath parentIndex) {
        // This is the slot where [parent 0] exists or would be inserted, which is right after the
        // parent's own view.
        int iview = iviewForIndexPath(parentIndex.addIndex(0));
        addChildrentAtIndexPath(children, indexStart, parentIndex, iview);
    }

    /** Identifies whether this <i>inner</i> node currently has child views in the menu.*/
    public boolean doesIndexPathHaveChildren(IndexPath parentIndexPath) {
        // In this ordering, a parent's first child, if any, is the next view after it. Every child
        // view must carry an IndexPath tag, or the cast and compare fail.
        int iview = 1 + iviewForIndexPath(parentIndexPath);
        if (iview < getChildCount()) {
            View childViewPlusOne = getChildAt(iview);
            IndexPath childIndexPathPlusOne = (IndexPath)childViewPlusOne.getTag(R.id.menu_index_path);
            return childIndexPathPlusOne.removeLastIndex().compareTo(parentIndexPath) == 0;
        }
        return false;
    }

    /**
     * Counts the number of subviews from fromIndexPath up to, but not including, toIndexPath.
     */
    public int visibleChildrenCount(IndexPath fromIndexPath, IndexPath toIndexPath) {
        int begin = iviewForIndexPath(fromIndexPath);
        int end = iviewForIndexPath(toIndexPath);
        return end - begin;
    }

    /** Returns the IndexPath of the current menu item, or null if it's not a menu item.*/
    public IndexPath indexPathFromMenuItem(View item) {
        return (IndexPath)item.getTag(R.id.menu_index_path);
    }

    /** Returns the View of the given IndexPath, or null if none.*/
    public View viewForIndexPath(IndexPath indexPath) {
        int iview = iviewForIndexPath(indexPath);
        if (iview < getChildCount()) {
            View child = getChildAt(iview);
            // iviewForIndexPath may return only an insertion point, so an exact match is checked
            // before the view is returned.
            if (indexPathFromMenuItem(child).compareTo(indexPath) == 0) {
                return child;
            }
        }
        return null;
    }

    public void expandChildrenAtIndexPath(Collection<View> children, IndexPath parentIndex, AccordionFoldAnimation.Delegate delegate) {
        expandChildrenAtIndexPath(children, parentIndex, delegate, true);
    }

    /** Expands submenu items of the given parentIndex.
     * @param children A collection of views to insert into this accordion menu.
     *                 These views are automatically hooked up into the appropriate
     *                 IndexPath corresponding to their position in the given
     *                 iterable.
     * @param parentIndex The location where to insert the list of views.
     * @param delegate Called for whatever extra handling is needed for processing the results from
     *                 this animation.
     * @param animated True if this transition will animate, false otherwise.
     */
    public void expandChildrenAtIndexPath(Collection<View> children, IndexPath parentIndex, final AccordionFoldAnimation.Delegate delegate, boolean animated) {
        // Hide the menu items
        ScaleAnimation hide = new ScaleAnimation(1,1,0,0);
        hide.setDuration(0);
        hide.setFillEnabled(true);
        hide.setFillAfter(true);
        for (View view : children) {
            view.startAnimation(hide);
            view.setLayoutParams(new LayoutParams(true));
        }
        // This is computed before insertion, so it is the position the first new child will
        // occupy, which applyToViews animates from.
        int iview = iviewForIndexPath(parentIndex.addIndex(0));
        addChildrenAtIndexPath(children, 0, parentIndex);
        AccordionFoldAnimation.applyToViews(animated ? K_ACCORDION_DURATION : 0, 20, true, this, iview, children.size(),
            new AccordionFoldAnimation.Delegate() {
            @Override
            public void onAccordionStartedForView(View view, AccordionFoldAnimation.Delegate.AccordionAnimationState state, boolean up) {
                if (delegate != null)
                    delegate.onAccordionStartedForView(view, state, up);
                AccordionMenuView.this.requestLayout();
            }
            @Override
            public void onAccordionFinishedForView(View view, AccordionFoldAnimation.Delegate.AccordionAnimationState state, boolean up) {
                LayoutParams params = (LayoutParams)view.getLayoutParams();
                // Once unfolded, the view advances the layout again and takes up its full height.
                params.layoutWithZeroHeight = false;
                if (delegate != null)
                    delegate.onAccordionFinishedForView(view, state, up);
                AccordionMenuView.this.requestLayout();
            }
            @Override
            public void onAccordionFinished(boolean up) {
                if (delegate != null)
                    delegate.onAccordionFinished(up);
                AccordionMenuView.this.requestLayout();
            }
        });
    }

    /**
     * Performs a collapse animation. After calling this function you
     * only have to worry about supporting stuff yourself: things above
     * or below the given indexPath, as well as any child expanded portion
     * under the views you are collapsing, etc.
     */
    public int collapseChildrenUnderIndexPath(IndexPath indexPath, AccordionFoldAnimation.Delegate delegate) {
        return collapseChildrenUnderIndexPath(indexPath, delegate, true);
    }

    /**
     * Counts the number of children under a node and removes them.
     *
     * @param indexPath The indexPath of the subtree that will be retracted.
     * @param delegate Callback for observing animation progress.
     * @param animated Animates the transition if true.
     * @return The number of views being retracted.
     */
    public int collapseChildrenUnderIndexPath(IndexPath indexPath, AccordionFoldAnimation.Delegate delegate, boolean animated) {
        // From index_path to successor index_path, how many guys are there?
        IndexPath next_indexpath = indexPath.replaceLastIndex(indexPath.lastIndex()+1);
        // The views from indexPath up to its next sibling are the node itself plus every visible
        // descendant, at any depth. For example, [2] at view 3 and [3] at view 7 give 7 - 3 - 1 =
        // 3.
        int count = visibleChildrenCount(indexPath, next_indexpath) - 1;

        // [.. 0] resolves to the slot just after the parent even if no such child is shown, so the
        // run starts at the parent's first descendant.
        collapseChildrenAtIndexPath(indexPath.addIndex(0), count, delegate, animated);
        return count;
    }

    /** Identical to {@link #collapseChildrenAtIndexPath(IndexPath, int, com.brisalio.component.AccordionFoldAnimation.Delegate, boolean)},
     * with the exception that animations are on by default.
     */
    public void collapseChildrenAtIndexPath(IndexPath indexPath, final int count, AccordionFoldAnimation.Delegate delegate) {
        collapseChildrenAtIndexPath(indexPath, count, delegate, true);
    }

    /** Shrinks out a run of consecutive views, starting with the view at
     * indexPath, and removes them once the animation has finished.
     * @param indexPath The index path of the first view to shrink out.
     * @param count The number of subviews to delete.
     * @param delegate The delegate that allows handling the dimensional
     *                 transform of the views being manipulated.
     * @param animated Animates the views retracting if true.
     */
    public void collapseChildrenAtIndexPath(IndexPath indexPath, final int count, final AccordionFoldAnimation.Delegate delegate, boolean animated) {
        final int iview = iviewForIndexPath(indexPath);
        Log.d("count-bug", "collapseChildren: indexPath=" + indexPath + ", count=" + count + ", iview=" + iview + ", animated=" + animated + ", children=" + getChildCount());

        AccordionFoldAnimation.applyToViews(animated ? K_ACCORDION_DURATION : 0, 20, false, this, iview, count, new AccordionFoldAnimation.Delegate() {
            @Override
            public void onAccordionStartedForView(View view, AccordionFoldAnimation.Delegate.AccordionAnimationState state, boolean up) {
                if (delegate != null)
                    delegate.onAccordionStartedForView(view, state, up);
                AccordionMenuView.this.requestLayout();
            }

            @Override
            public void onAccordionFinishedForView(View view, AccordionFoldAnimation.Delegate.AccordionAnimationState state, boolean up) {
                if (delegate != null)
                    delegate.onAccordionFinishedForView(view, state, up);
            }

            @Override
            public void onAccordionFinished(boolean up) {
                if (delegate != null)
                    delegate.onAccordionFinished(up);
                Log.d("count-bug", "onAccordionFinished: count=" + count + ", iview=" + iview + ", children=" + getChildCount());
                // Now that the animation is done, actually remove those children.
                for (int k = 0; k < count; ++k) {
                    // Each removal shifts the later views down, so the same index is removed count
                    // times.
                    removeViewAt(iview);
                }
                // Clear the sticky animations left on the views that follow.
                for (int k = iview; k < getChildCount(); ++k) {
                    getChildAt(k).setAnimation(null);
                }
                AccordionMenuView.this.requestLayout();
            }
        });
    }

    /** Default implementation for how to insert a list of views into this accordion menu. Override
     * this to support logical organizations other than the tree-like setup of accordion menus.
     */
    protected void addChildrentAtIndexPath(Iterable<View>children, int indexStart, IndexPath parentIndexPath, int iview) {
        // New children take consecutive indices from indexStart. Siblings that are already present
        // are not renumbered, so overlapping indices break the sorted order.
        int child_index = indexStart;
        for (View child : children) {
            IndexPath child_indexPath = parentIndexPath.addIndex(child_index);
            child.setTag(R.id.menu_index_path, child_indexPath);
            addView(child, iview);
            child_index++;
            iview++;
        }
    }

    /** Returns the index of the view of the given indexPath within this menu, or
     * where this indexPath would be expected to fit based on its neighbors. You
     * can flag between these two meanings by looking at the indexPath of the view
     * at that returned position and comparing for equality with indexPath.
     *
     * @param indexPath The index in this accordion menu to look up.
     */
    protected int iviewForIndexPath(IndexPath indexPath) {
        // Binary search
        int min = 0, lim = getChildCount();
        int mid;
        while (lim > min) {
            mid = min + (lim-min)/2;
            View maybe_view = getChildAt(mid);
            IndexPath maybe_indexPath = (IndexPath)maybe_view.getTag(R.id.menu_index_path);
            int cmp = indexPath.compareTo(maybe_indexPath);
            if (cmp == 0) {
                return mid;
            } else if (cmp < 0) {
                lim = mid;
            } else {
                min = mid+1;
            }
        }
        return min;
    }

    /** Verifies invariant that means IndexPaths for children added to this AccordionMenuView
     * are monotonically increasing.
     */
    protected void assertChildIndexPath(View view, int iview) {
        IndexPath indexPath = (IndexPath)view.getTag(R.id.menu_index_path);
        // Java assert statements run only when assertions are enabled. Otherwise this check has no
        // effect.
        assert indexPath != null;
        // Assert that it's between the children on either side.
        if (iview < getChildCount()) {
            assert indexPath.compareTo((IndexPath)getChildAt(iview).getTag(R.id.menu_index_path)) < 0;
        }
        if (iview > 0) {
            assert indexPath.compareTo((IndexPath)getChildAt(iview-1).getTag(R.id.menu_index_path)) > 0;
        }
    }

    /** Overridden to use menu LayoutParams and check index path order.*/
    @Override
    public void addView(View view) { addView(view, getChildCount()); }

    /** Overridden to use menu LayoutParams and check index path order.*/
    @Override
    public void addView(View view, int index) { addView(view, index, view.getLayoutParams() instanceof LayoutParams ? view.getLayoutParams() : new LayoutParams(false)); }

    /** Overridden to use menu LayoutParams and check index path order.*/
    @Override
    public void addView(View view, ViewGroup.LayoutParams params) { addView(view, getChildCount(), params); }

    /** Overridden to use menu LayoutParams and check index path order.*/
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        // Foreign params are wrapped, so the cast to LayoutParams in onLayout and in the expand
        // callback always succeeds.
        if (!(params instanceof LayoutParams)) {
            params = new LayoutParams(params);
        }
        // The view must already carry its IndexPath tag, because the ordering check and later
        // lookups read it.
        assertChildIndexPath(view, index);
        super.addView(view, index, params);
    }

    /** Overridden to use menu LayoutParams and check index path order.*/
    @Override
    public void addView(View view, int width, int height) {
        LayoutParams lp = new LayoutParams(false);
        lp.width = width;
        lp.height = height;
        addView(view, getChildCount(), lp);
    }

    /** Stacks the views vertically, placing each horizontally according to its gravity.*/
    @Override
    @SuppressLint("RtlHardcoded")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Assume (for now) that the parent scroller will clear the background and that we don't
        // have to worry about that.
        int y = 0;
        int width = r-l;
        for (int iview=0; iview<getChildCount(); ++iview) {
            View view = getChildAt(iview);
            LayoutParams params = (LayoutParams)view.getLayoutParams();
            int hgravity = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (hgravity < 0) hgravity = Gravity.LEFT;
            int w = view.getMeasuredWidth();
            int view_height = view.getMeasuredHeight();
            int top = y + params.topMargin;
            int left;
            switch (hgravity) {
                case Gravity.CENTER_HORIZONTAL:
                    // For example, a width of 300 and a view of 100 give 100, and then the margins
                    // shift it.
                    left = (width - w)/2 + params.leftMargin - params.rightMargin;
                    break;
                case Gravity.RIGHT:
                    left = width - w - params.rightMargin;
                    break;
                default:
                    left = params.leftMargin;
            }
            // The right edge is left plus the measured width, so a view keeps its measured
            // width.
            view.layout(left, top, left+w, top+view_height);
            // A zero-height view is still laid out at its measured height, but y does not advance.
            // The next view is placed over it.
            if (!params.layoutWithZeroHeight) {
                y = top + view_height + params.bottomMargin; // TODO: the margin collapsing rules for vertical LinearLayouts are slightly more complicated
            }
        }
    }
}
