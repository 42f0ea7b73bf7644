/*
 * Draws a drawable rotated about a chosen pivot point, inside a square view large enough to hold
 * the drawable at any angle. The pivot comes from XML dimensions or from setCenter. getViewSize
 * turns the drawable's intrinsic size and the pivot into the square's side. onMeasure and
 * setRotation both use that side, so the pivot always lands at the view's center.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {
    /**
     * Pivot in the drawable's own pixel coordinates; it defaults to the drawable's top-left
     * corner.
     */
    PointF centerPoint = new PointF(0f, 0f);

    public RotatedImageView(Context context) {
        super(context);
        init();
    }

    public RotatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXml(context, attrs);
    }

    public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromXml(context, attrs);
    }

    protected void initFromXml(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatedImageView);

        float x = a.getDimension(R.styleable.RotatedImageView_rotate_point_x, 0f);
        float y = a.getDimension(R.styleable.RotatedImageView_rotate_point_y, 0f);

        a.recycle();

        centerPoint.set(x, y);

        init();
    }

    protected void init() {
        // The image matrix built in setRotation only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setCenter(PointF centerPoint) {
        this.centerPoint.set(centerPoint);
    }

    public PointF getViewCenterPoint() {
        int size = getViewSize();
        float f = size / 2f;
        return new PointF(f, f);
    }

    /**
     * The view itself is never rotated; only the image matrix changes. Rotating about the pivot
     * and then shifting by half the side minus the pivot moves the pivot to the square's center.
     */
    public void setRotation(float degrees) {
        Matrix m = new Matrix();
        m.setRotate(degrees, centerPoint.x, centerPoint.y);

        int size = getViewSize();
        float f = size / 2f;
        m.postTranslate(f - centerPoint.x, f - centerPoint.y);

        setImageMatrix(m);
    }

    public int getViewSize() {
        Drawable d = getDrawable();
        int w = d == null ? 0 : d.getIntrinsicWidth();
        int h = d == null ? 0 : d.getIntrinsicHeight();

        // These are the farthest drawable edges from the pivot on each axis, and the corner at
        // that distance sweeps the largest circle. Example: a 100x50 drawable with pivot (0,0)
        // gives 100 and 50, a radius of about 111.8, and a side of ceil(223.6), which is 224.
        float xdiffMax = Math.max(Math.abs(w - centerPoint.x), Math.abs(centerPoint.x));
        float ydiffMax = Math.max(Math.abs(h - centerPoint.y), Math.abs(centerPoint.y));

        double radiusMax = Math.sqrt((xdiffMax * xdiffMax) + (ydiffMax * ydiffMax));
        return (int) Math.ceil(radiusMax * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getViewSize();
        setMeasuredDimension(size,  size);
    }
}
