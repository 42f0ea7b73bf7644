/*
 * Extends the pan-and-zoom view with an annotation layer: each constructor creates the
 * AnnotationLayout, setDelegate attaches it as a child the first time, and every pan/zoom and
 * layout pass is passed on to it so annotations follow the content.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends PanZoomView
{
    private AnnotationLayout annotationLayout;

    public MapView(Context context)
    {
        super(context);
        init(context);
    }

    public MapView(Context context, boolean coverScreen)
    {
        super(context, coverScreen);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs in each constructor after the superclass constructor, so annotationLayout exists before
     * setDelegate, onPanZoom or onLayout use it.
     */
    protected void init(Context context)
    {
        this.annotationLayout = new AnnotationLayout(context);

    }

    public AnnotationLayout getAnnotationLayout()
    {
        return annotationLayout;
    }

    @Override
    public void setDelegate(PanZoomDelegate delegate)
    {
        super.setDelegate(delegate);

        // Add the annotation layout once, after the delegate has been set.
        if (annotationLayout.getParent() == null)
            addView(annotationLayout);
    }

    @Override
    protected void onPanZoom()
    {
        super.onPanZoom();

        annotationLayout.onPanZoom(this); // forward messages to annotation
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Reloads annotation data before the base layout runs, when the bounds changed or the base
        // class reports a new delegate.
        if (changed || isDelegateChanged())
        {
            annotationLayout.reloadData();
        }

        super.onLayout(changed, left, top, right, bottom);

        // Size the annotation layout to fill this view.
        annotationLayout.layout(0, 0, right - left, bottom - top);
    }
}
