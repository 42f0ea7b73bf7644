/*
 * Extends RelativeLayout with three hooks: forcing the measured width or height to a drawable's
 * intrinsic size (or letting a Measurer rewrite the measure specs), moving children so their
 * centre sits on an anchor point of a host view, and forwarding layout and child drawable-state
 * events to listeners. Children carry the nested LayoutParams, which the overridden param
 * factories supply and onLayout relies on when it casts them. onLayout runs the normal relative
 * layout first, then moves the align-centre children, then calls the post-layout listener.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TristanRelativeLayout extends RelativeLayout {

    /**
     * Resource ids of the drawables from forceWidthToDrawable and forceHeightToDrawable; 0 means
     * the axis is not forced.
     */
    private int id_drawable_width = 0;
    private int id_drawable_height = 0;
    /**
     * When set, it replaces drawable forcing entirely in onMeasure.
     */
    private Measurer measurer = null;
    private IOnPostLayoutListener layoutListener = null;

    public TristanRelativeLayout(Context context) {
        super(context);
    }

    public TristanRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TristanRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Only attributes present in XML are visited, so an absent one leaves its id at 0.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TristanRelativeLayout);
        int count = typedArray.getIndexCount();
        for(int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.TristanRelativeLayout_forceWidthToDrawable)
                id_drawable_width = typedArray.getResourceId(index, 0);
            else if (index == R.styleable.TristanRelativeLayout_forceHeightToDrawable)
                id_drawable_height = typedArray.getResourceId(index, 0);
        }
        typedArray.recycle();
    }

    /**
     * onLayout casts every child's params to the nested LayoutParams; these three overrides give
     * children added here that type, converting other params and keeping margins when they have
     * them.
     */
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
        if (p instanceof ViewGroup.MarginLayoutParams)
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    /**
     * Called once at the end of every onLayout.
     */
    public interface IOnPostLayoutListener {
        public void onPostLayout(TristanRelativeLayout parent);
    }

    /**
     * The base class passes the specs through unchanged; a subclass can override
     * calculateMeasurements to store different specs, which onMeasure reads back through the
     * getters right after the call.
     */
    public static class Measurer {
        protected int widthMeasureSpec, heightMeasureSpec;
        public void calculateMeasurements(int widthMeasureSpec, int heightMeasureSpec) {
            this.widthMeasureSpec = widthMeasureSpec;
            this.heightMeasureSpec = heightMeasureSpec;
        }
        public int getWidthMeasureSpec() { return widthMeasureSpec; }
        public int getHeightMeasureSpec() { return heightMeasureSpec; }
    }

    public void setMeasurer(Measurer measurer) {
        this.measurer = measurer;
    }

    public void setOnPostLayoutListener(IOnPostLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measurer != null) {
            measurer.calculateMeasurements(widthMeasureSpec, heightMeasureSpec);
            widthMeasureSpec = measurer.getWidthMeasureSpec();
            heightMeasureSpec = measurer.getHeightMeasureSpec();
        }
        else {
            // d carries over to the height step: when both ids are equal the width drawable is
            // reused, so one drawable forces both axes, or neither when both are 0. Example: width
            // id set, height id 0: d becomes null and only the width is forced.
            Drawable d = null;
            if (id_drawable_width != 0) {
                d = getResources().getDrawable(id_drawable_width);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(d.getIntrinsicWidth(), MeasureSpec.EXACTLY);
            }
            if (id_drawable_height != id_drawable_width) {
                if (id_drawable_height == 0)
                    d = null;
                else
                    d = getResources().getDrawable(id_drawable_height);
            }
            if (d != null)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(d.getIntrinsicHeight(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Example with the CENTER anchor: a host at left 100, top 50, size 200x80 gives the point
     * (200, 90); a 40x20 child is laid out at left 180, top 80, then shifted by leftMargin minus
     * rightMargin and topMargin minus bottomMargin.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // alignCenter is applied to every child, whether or not the bounds changed.

        int k = getChildCount();
        for (int i = 0; i < k; i++) {
            View child = getChildAt(i);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            int alignCenter = layoutParams.alignCenterHost;
            if (alignCenter != 0) {
                View hostView = findViewById(alignCenter);
                int childWidth = child.getWidth();
                int childHeight = child.getHeight();
                int hostAnchorLeft = hostView.getLeft();
                int hostAnchorTop = hostView.getTop();
                int hostAnchorWidth = hostView.getWidth();
                int hostAnchorHeight = hostView.getHeight();

                // No XML attribute sets alignIncludePadding; only setAlignIncludePadding does.
                // When on, the anchor box shrinks to the host's content area.
                if (layoutParams.alignIncludePadding) {
                    hostAnchorLeft += hostView.getPaddingLeft();
                    hostAnchorTop += hostView.getPaddingTop();
                    hostAnchorWidth -= hostView.getPaddingLeft() + hostView.getPaddingRight();
                    hostAnchorHeight -= hostView.getPaddingTop() + hostView.getPaddingBottom();
                }

                // The anchor picks the top edge, the bottom edge or the vertical midpoint; the
                // next block does the same with the left edge, right edge or horizontal midpoint.
                if (layoutParams.alignCenterHostAnchor.anchorsToNorth())
                    hostAnchorTop += 0; // perfect!
                else if (layoutParams.alignCenterHostAnchor.anchorsToSouth())
                    hostAnchorTop += hostAnchorHeight;
                else
                    hostAnchorTop += hostAnchorHeight / 2;

                if (layoutParams.alignCenterHostAnchor.anchorsToWest())
                    hostAnchorLeft += 0; // perfect!
                else if (layoutParams.alignCenterHostAnchor.anchorsToEast())
                    hostAnchorLeft += hostAnchorWidth;
                else
                    hostAnchorLeft += hostAnchorWidth / 2;

                // Take on the host's (possibly padding-reduced) size.
                if (layoutParams.alignCenterResize) {
                    childWidth = hostAnchorWidth;
                    childHeight = hostAnchorHeight;
                }

                // Half the child's size is subtracted so its centre lands on the anchor point;
                // opposing margins cancel, so equal left and right margins leave it centred.
                int childLeft = hostAnchorLeft - childWidth / 2 + (layoutParams.leftMargin - layoutParams.rightMargin);
                int childTop = hostAnchorTop - childHeight / 2  + (layoutParams.topMargin - layoutParams.bottomMargin);
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }

        // Runs after the align-centre pass, so the listener sees the final child positions.
        if (layoutListener != null)
            layoutListener.onPostLayout(this);
    }

    /**
     * The defaults leave a child untouched by the align-centre pass: host 0, CENTER anchor, no
     * padding inset, no resize.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {

        private int alignCenterHost = 0;
        private Anchor alignCenterHostAnchor = Anchor.CENTER;
        private boolean alignIncludePadding = false;
        private boolean alignCenterResize = false;

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TristanRelativeLayout_Layout);
            int count = typedArray.getIndexCount();
            for(int i = 0; i < count; i++) {
                int index = typedArray.getIndex(i);
                if (index == R.styleable.TristanRelativeLayout_Layout_layout_alignCenter)
                    alignCenterHost = typedArray.getResourceId(index, 0);
                else if (index == R.styleable.TristanRelativeLayout_Layout_layout_alignCenterPoint) {
                    // Anchor.valueOf throws IllegalArgumentException if the upper-cased string
                    // names no constant.
                    String alignCenterHostAnchorString = typedArray.getString(index);
                    if (alignCenterHostAnchorString == null)
                        alignCenterHostAnchor = Anchor.CENTER;
                    else
                        alignCenterHostAnchor = Anchor.valueOf(alignCenterHostAnchorString.toUpperCase());
                }
                else if (index == R.styleable.TristanRelativeLayout_Layout_layout_alignCenterSize)
                    alignCenterResize = typedArray.getBoolean(index, false);
            }
            typedArray.recycle();
        }

        /**
         * These copy constructors keep only the superclass fields; the align-centre settings start
         * at their defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public int getAlignCenterHost() { return alignCenterHost; }

        public void setAlignCenterHost(int alignCenterHost) { this.alignCenterHost = alignCenterHost; }

        public Anchor getAlignCenterHostAnchor() { return alignCenterHostAnchor; }

        public void setAlignCenterHostAnchor(Anchor alignCenterHostAnchor) { this.alignCenterHostAnchor = alignCenterHostAnchor; }

        public boolean isAlignIncludePadding() { return alignIncludePadding; }

        public void setAlignIncludePadding(boolean alignIncludePadding) { this.alignIncludePadding = alignIncludePadding; }

        public boolean isAlignCenterResize() { return alignCenterResize; }

        public void setAlignCenterResize(boolean alignCenterResize) { this.alignCenterResize = alignCenterResize; }

    }

    public interface ChildStateChangeListener {
        public void onChildStateChange(View child);
    }

    private ChildStateChangeListener childStateChangeListener = null;

    public void setOnChildStateChangeListener(ChildStateChangeListener listener) {
        childStateChangeListener = listener;
    }

    /**
     * The superclass handling runs first, then the listener is told which child changed; with no
     * listener nothing more happens.
     */
    @Override
    public void childDrawableStateChanged(View child) {
        super.childDrawableStateChanged(child);
        if (childStateChangeListener != null)
            childStateChangeListener.onChildStateChange(child);
    }

}
