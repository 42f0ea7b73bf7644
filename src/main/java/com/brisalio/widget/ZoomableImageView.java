/*
 * Keeps one matrix that maps image pixels to view pixels: fit resets it to the fit-inside scale
 * whenever the size or drawable changes, and the drag and pinch listeners then add translations
 * and scales to it. After every change apply shifts it so the image stays centred or edge-to-edge,
 * then hands the matrix to the view. Zoom stays between fitScale and MAX_ZOOM times it, and the
 * border checks read the same mapped rectangle.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image shown whole, which can be pinch-zoomed up to MAX_ZOOM times that and dragged while
 * zoomed. The border checks tell ZoomableImageGallery when a drag should page instead.
 */
public class ZoomableImageView extends ImageView
{
    private static final float MAX_ZOOM = 3.0f;
    private final Matrix matrix = new Matrix();
    private float fitScale = 1.0f;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context)
    {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Scroll distances run opposite to the finger's movement, hence the negation;
                // apply may undo part of the move at an edge.
                matrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float[] v = new float[9];
                matrix.getValues(v);
                // Clamps the new scale, then applies only the ratio needed to reach it: at
                // fitScale 0.5 and a current scale of 1.4, a factor of 1.2 would give 1.68,
                // clamped to 1.5, so f is about 1.07, taken about the focus point.
                float scale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, v[Matrix.MSCALE_X] * detector.getScaleFactor()));
                float f = scale / v[Matrix.MSCALE_X];
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // Called by the ImageView constructor before the matrix exists.
        if (matrix != null)
            fit();
    }

    private void fit()
    {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(fitScale, fitScale);
        apply();
    }

    /**
     * Centres an image smaller than the view and keeps a larger one from leaving a gap at an edge.
     */
    private void apply()
    {
        RectF r = imageRect();
        // Example for a 1000-wide view: an image 1500 wide with its left edge at 100 moves by
        // -100; one with its right edge at 900 moves by 100; one 600 wide moves so its left edge
        // lands at 200.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private RectF imageRect()
    {
        Drawable d = getDrawable();
        RectF r = d != null ? new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()) : new RectF();
        matrix.mapRect(r);
        return r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean isOnLeftBorder()
    {
        // The one-pixel slack absorbs float rounding, since apply leaves the left edge at 0 when a
        // wider image reaches the border; the check is also true for a centred image narrower than
        // the view.
        return imageRect().left >= -1;
    }

    public boolean isOnRightBorder()
    {
        return imageRect().right <= getWidth() + 1;
    }
}
