package com.brisalio.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Pans and pinch-zooms the content of a PanZoomDelegate. The delegate's view fills this view and
 * draws itself from the scroll point and zoom passed to its onPanZoom. Zoom is screen pixels per
 * content pixel, between the delegate's min and max screen sizes.
 */
public class PanZoomView extends FrameLayout
{
    public interface OnRecalcListener
    {
        void onRecalc(PanZoomView view);
    }

    private PanZoomDelegate delegate;
    private boolean delegateChanged;
    private boolean coverScreen;
    private OnRecalcListener onRecalcListener;
    private float zoom = 1.0f, minZoom = 1.0f, maxZoom = 1.0f;
    private float scrollX, scrollY; // content point at the top left of the view
    private boolean dragging;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PanZoomView(Context context)
    {
        this(context, false);
    }

    /**
     * @param coverScreen when true the content is never zoomed out below filling the view.
     */
    public PanZoomView(Context context, boolean coverScreen)
    {
        super(context);
        this.coverScreen = coverScreen;
        init(context);
    }

    public PanZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                dragging = true;
                panTo(scrollX + distanceX / zoom, scrollY + distanceY / zoom);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                dragging = true;
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setDelegate(PanZoomDelegate delegate)
    {
        if (this.delegate != null)
            removeView(this.delegate.getView());
        this.delegate = delegate;
        delegateChanged = true;
        // Below any other child, such as MapView's annotation layout.
        if (delegate != null)
            addView(delegate.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestLayout();
    }

    public void setOnRecalcListener(OnRecalcListener listener)
    {
        onRecalcListener = listener;
    }

    protected void onPanZoom()
    {
        if (delegate != null)
            delegate.onPanZoom(this);
    }

    protected boolean isDelegateChanged()
    {
        return delegateChanged || (delegate != null && delegate.hasChanged());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Read before the children lay out, because that clears the delegate's changed flag; the
        // zoom range is computed after, when the content size is known.
        boolean recalc = changed || isDelegateChanged();
        super.onLayout(changed, left, top, right, bottom);
        if (recalc)
            recalc();
    }

    /**
     * Computes the zoom range for the current view size, then lets the listener pick the start
     * position; without one the content is shown whole at the minimum zoom.
     */
    private void recalc()
    {
        delegateChanged = false;
        PointF content = delegate != null ? delegate.getContentSize() : null;
        if (content == null || content.x <= 0 || content.y <= 0 || getWidth() == 0 || getHeight() == 0)
            return;
        minZoom = delegate.getScreenSizeForMinZoom(getWidth(), getHeight()).x / content.x;
        if (coverScreen)
            minZoom = Math.max(minZoom, screenSizeForZoomMinFill(delegate, getWidth(), getHeight()).x / content.x);
        maxZoom = Math.max(minZoom, delegate.getScreenSizeForMaxZoom(getWidth(), getHeight()).x / content.x);
        if (onRecalcListener != null)
            onRecalcListener.onRecalc(this);
        else
            zoomToContentPoint(minZoom, (int) (content.x / 2), (int) (content.y / 2));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Children (annotation pins) keep taps; a drag or pinch is taken over from them.
        handleTouch(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        handleTouch(ev);
        return true;
    }

    private void handleTouch(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            dragging = false;
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
    }

    public void zoomToContentPoint(float zoom, int x, int y)
    {
        this.zoom = clampZoom(zoom);
        panTo(x - getWidth() / (2 * this.zoom), y - getHeight() / (2 * this.zoom));
    }

    /**
     * Zooms keeping the content point under the view point (focusX, focusY) in place.
     */
    private void zoomAround(float newZoom, float focusX, float focusY)
    {
        newZoom = clampZoom(newZoom);
        float x = scrollX + focusX / zoom;
        float y = scrollY + focusY / zoom;
        zoom = newZoom;
        panTo(x - focusX / newZoom, y - focusY / newZoom);
    }

    private float clampZoom(float z)
    {
        return Math.max(minZoom, Math.min(maxZoom, z));
    }

    /**
     * Keeps the content on screen: content narrower than the view is centred, wider content may
     * not scroll past its edges.
     */
    private void panTo(float x, float y)
    {
        scrollX = clampScroll(x, contentWidth(), getWidth() / zoom);
        scrollY = clampScroll(y, contentHeight(), getHeight() / zoom);
        onPanZoom();
    }

    private static float clampScroll(float pos, float content, float visible)
    {
        if (content <= visible)
            return (content - visible) / 2;
        return Math.max(0, Math.min(content - visible, pos));
    }

    public float zoomScale()
    {
        return zoom;
    }

    public float maxZoomScale()
    {
        return maxZoom;
    }

    /**
     * Where the zoom lies between min (0) and max (1).
     */
    public float pctScale()
    {
        return maxZoom > minZoom ? (zoom - minZoom) / (maxZoom - minZoom) : 1.0f;
    }

    public int contentWidth()
    {
        return delegate != null ? (int) delegate.getContentSize().x : 0;
    }

    public int contentHeight()
    {
        return delegate != null ? (int) delegate.getContentSize().y : 0;
    }

    public int annotationWidth()
    {
        return delegate != null ? (int) delegate.getAnnotationSize().x : 0;
    }

    public int annotationHeight()
    {
        return delegate != null ? (int) delegate.getAnnotationSize().y : 0;
    }

    public int scrollPointContentX()
    {
        return Math.round(scrollX);
    }

    public int scrollPointContentY()
    {
        return Math.round(scrollY);
    }

    /**
     * Screen size of the content scaled to cover the whole view.
     */
    public static PointF screenSizeForZoomMinFill(PanZoomDelegate delegate, float viewW, float viewH)
    {
        PointF content = delegate.getContentSize();
        float scale = Math.max(viewW / content.x, viewH / content.y);
        return new PointF(content.x * scale, content.y * scale);
    }

    /**
     * Screen size of the content scaled to fit whole inside the view.
     */
    public static PointF screenSizeForZoomMinCentered(PanZoomDelegate delegate, float viewW, float viewH)
    {
        PointF content = delegate.getContentSize();
        float scale = Math.min(viewW / content.x, viewH / content.y);
        return new PointF(content.x * scale, content.y * scale);
    }
}
