/*
 * Serves as PanZoomView content by drawing its drawable through an image matrix. The drawable's
 * intrinsic size is the content, its fit-inside size the minimum screen size, and that times
 * zoomFactor the maximum. Setting a drawable raises a changed flag, which the host reads before
 * its children lay out and which this view's layout then clears, so the host recomputes its zoom
 * range once.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Supplier;
import com.brisalio.guggenheim.R;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.GraphicsUtil;

import java.io.File;

/**
 * An image as PanZoomView content: the image's pixels are the content, shown whole at the minimum
 * zoom and up to zoomFactor times that size at the maximum.
 */
public class PanZoomableImageView extends ImageView implements PanZoomDelegate {
    private float zoomFactor = 1.0f;
    private boolean m_changed;

    public PanZoomableImageView(Context context) {
        super(context);
        // The MATRIX scale type makes the view draw with the matrix set in onPanZoom instead of
        // fitting the image itself.
        setScaleType(ScaleType.MATRIX);
    }

    public PanZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanZoomableImageView);
        zoomFactor = a.getFloat(R.styleable.PanZoomableImageView_zoomFactor, zoomFactor);
        a.recycle();
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    /**
     * Decodes the file at once, scaled like downloaded images.
     */
    public void setFile(Supplier<File> file) {
        setImageBitmap(GraphicsUtil.getScaledBitmap(getContext(), file.get(), ImageDownloadTask.largestSafeScale()));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // hasChanged reports this until the next layout clears it.
        m_changed = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        m_changed = false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewW, float viewH) {
        return PanZoomView.screenSizeForZoomMinCentered(this, viewW, viewH);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH) {
        PointF minSize = getScreenSizeForMinZoom(viewW, viewH);
        // Example: a fit-inside size of 400x300 with zoomFactor 2.5 gives 1000x750, so
        // PanZoomView's maxZoom is 2.5 times its minZoom.
        return new PointF(minSize.x * zoomFactor, minSize.y * zoomFactor);
    }

    @Override
    public PointF getContentSize() {
        Drawable d = getDrawable();
        return d != null ? new PointF(d.getIntrinsicWidth(), d.getIntrinsicHeight()) : new PointF(0, 0);
    }

    @Override
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    @Override
    public boolean hasChanged() {
        return m_changed;
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        float zoom = panZoomView.zoomScale();
        Matrix m = new Matrix();
        m.setScale(zoom, zoom);
        // Scale first, then shift by the scroll point in screen pixels: scroll (100, 40) at zoom 2
        // moves the image by (-200, -80), putting content point (100, 40) at the view's top left.
        // Scroll values are rounded to whole content pixels before scaling.
        m.postTranslate(-panZoomView.scrollPointContentX() * zoom, -panZoomView.scrollPointContentY() * zoom);
        setImageMatrix(m);
    }
}
