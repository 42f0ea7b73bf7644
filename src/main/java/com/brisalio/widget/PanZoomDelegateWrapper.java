/*
 * Forwards every PanZoomDelegate call unchanged to a wrapped delegate, so a subclass can override
 * only the methods it needs to change and inherit the rest.
 */
package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

public class PanZoomDelegateWrapper implements PanZoomDelegate
{
    /**
     * Protected so subclasses can reach the wrapped instance; it is never checked for null, so
     * every method throws NullPointerException if the wrapper was built with null.
     */
    protected PanZoomDelegate delegate;

    public PanZoomDelegateWrapper(PanZoomDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public View getView()
    {
        return delegate.getView();
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewW, float viewH)
    {
        return delegate.getScreenSizeForMinZoom(viewW, viewH);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH)
    {
        return delegate.getScreenSizeForMaxZoom(viewW, viewH);
    }

    @Override
    public PointF getContentSize()
    {
        return delegate.getContentSize();
    }

    @Override
    public PointF getAnnotationSize()
    {
        return delegate.getAnnotationSize();
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView)
    {
        delegate.onPanZoom(panZoomView);
    }

    @Override
    public boolean hasChanged()
    {
        return delegate.hasChanged();
    }
}
