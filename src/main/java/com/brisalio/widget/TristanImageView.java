/*
 * Extends ImageView with three behaviours: placing the image by gravity, sizing the view to a
 * stretched, aspect-preserving image, and dimming while pressed. The requested scale type is kept
 * in actualScaleType and reported by getScaleType. updateScaleType turns a non-centre gravity into
 * an explicit image matrix, switching the superclass to MATRIX, and runs again on every gravity
 * change, scale-type change and layout so the matrix matches the final size. onMeasure uses the
 * static size helpers, which fill a reused Point, to compute a size from the drawable's intrinsic
 * dimensions and the max width and height mirrored in fields here.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

/** Extends the ImageView class to allow for additional styling. */
public class TristanImageView extends ImageView {

    /** The scale type requested for this view; the superclass may be
     *  given MATRIX instead to honour the gravity. */
    private ScaleType actualScaleType;

    /** The gravity of the image inside its bounds. */
    private int gravity;

    /** The percentage to stretch the image horizontally. */
    private float stretchHorizontalPct = 0;
    /** The percentage to stretch the image vertically. */
    private float stretchVerticalPct = 0;

    /** dimOnTouch property */
    private boolean dimOnTouch;

    /** Reused buffer for the stretched size computed in onMeasure(). */
    private final Point size = new Point();

    /**
     * Mirror of the limits passed to ImageView's setMaxWidth and setMaxHeight, read back by
     * onMeasure and the getMaximum getters; Integer.MAX_VALUE means no limit.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    /** Creates a new TristanImageView */
    public TristanImageView(Context context) {
        // With no attributes to read, only the defaults are set: centred gravity and whatever
        // scale type the superclass already holds.
        super(context);
        gravity = Gravity.CENTER;
        actualScaleType = super.getScaleType();
    }

    /** Creates a new TristanImageView */
    public TristanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gravity = Gravity.CENTER;

        init(attrs);
    }

    /** Creates a new TristanImageView */
    public TristanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gravity = Gravity.CENTER;

        init(attrs);
    }

    /**
     * Reads the custom attributes after the superclass constructor has run. setGravity here calls
     * updateScaleType, so actualScaleType must be filled in first.
     */
    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TristanImageView);
        int count = typedArray.getIndexCount();

        // actualScaleType has no field initializer, so a value stored by the overridden
        // setScaleType while the superclass constructor ran survives; the superclass's current
        // type is copied only when none was stored.
        if (actualScaleType == null)
            // Copy the initial scale type
            actualScaleType = super.getScaleType();

        // Gravity starts at centre so a missing android:gravity attribute leaves the default; a
        // matching attribute in the loop overrides it.
        setGravity(Gravity.CENTER);

        for (int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);

            // Only attributes actually present are visited. When both stretch attributes are
            // given, the later one with a positive value wins, because each setter clears the
            // other.
            if (index == R.styleable.TristanImageView_aspectPreservingStretchHorizontalPct)
                // aspectPreserveHorizontalPct
                setStretchHorizontalPct(typedArray.getFloat(index, 0));
            else if (index == R.styleable.TristanImageView_aspectPreservingStretchVerticalPct)
                // aspectPreserveVerticalPct
                setStretchVerticalPct(typedArray.getFloat(index, 0));
            else if (index == R.styleable.TristanImageView_dimOnTouch)
                // dimOnTouch
                setDimOnTouch(typedArray.getBoolean(index, false));
            else if (index == R.styleable.TristanImageView_android_gravity)
                setGravity(typedArray.getInt(index, Gravity.CENTER));

        }

        typedArray.recycle();

        // Field initializers run after the superclass constructor, so any max size stored through
        // setMaxHeight or setMaxWidth while it ran was reset to Integer.MAX_VALUE; reading
        // android:maxHeight and android:maxWidth again restores the mirrored fields.
        typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        if (typedArray.hasValue(0))
            setMaxHeight(typedArray.getDimensionPixelSize(0, Integer.MAX_VALUE));
        typedArray.recycle();

        typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth});
        if (typedArray.hasValue(0))
            setMaxWidth(typedArray.getDimensionPixelSize(0, Integer.MAX_VALUE));
        typedArray.recycle();
    }

    /**
     * Overridden so the limit is also kept in maxWidth, which onMeasure reads.
     */
    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidth = maxWidth;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        this.maxHeight = maxHeight;
    }

    /**
     * Returns the mirrored limit, Integer.MAX_VALUE when none was set.
     */
    public int getMaximumWidth() {
        return maxWidth;
    }

    public int getMaximumHeight() {
        return maxHeight;
    }

    /**
     * Stores the gravity and reapplies the scale type, which may switch between a built-in type
     * and a gravity matrix.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        updateScaleType();
    }

    public int getGravity() { return gravity; }

    /**
     * Reports the requested type, not MATRIX, even while the superclass is drawing through a
     * gravity matrix.
     */
    @Override
    public ScaleType getScaleType() {
        return this.actualScaleType;
    }

    /**
     * Every scale-type change goes through updateScaleType so gravity keeps being honoured.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        this.actualScaleType = scaleType;
        updateScaleType();
    }

    /**
     * Hands the superclass either MATRIX with a computed matrix, or the requested type when
     * getMatrix returns null; calling the superclass setter directly keeps actualScaleType from
     * being replaced by MATRIX.
     */
    private void updateScaleType() {
        // Nothing to apply until a requested type has been stored.
        if (this.actualScaleType == null)
            return;

        Matrix matrix = getMatrix(actualScaleType, gravity);
        if (matrix != null) {
            super.setScaleType(ScaleType.MATRIX);
            this.setImageMatrix(matrix);
        } else {
            super.setScaleType(actualScaleType);
        }
    }

    /**
     * Builds a matrix that scales the drawable as the scale type would and then moves it toward
     * the gravity side. Returns null, leaving the built-in type in charge, for centred gravity, no
     * drawable, or any type other than CENTER, CENTER_INSIDE, CENTER_CROP and FIT_CENTER. Before
     * the first layout the view size is 0; the call in onLayout recomputes it.
     */
    private Matrix getMatrix(ScaleType scaleType, int gravity) {

        // Gravity.CENTER is left to the built-in scale types.

        if (gravity == Gravity.CENTER)
            return null;

        Matrix matrix = null;

        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;

        // Original size
        float viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        float viewHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();

        // Scaled size
        float scaledImageWidth;
        float scaledImageHeight;

        // CENTER_INSIDE scales only when the image is larger than the content area, otherwise it
        // is handled like CENTER below. Example: content 200x100, image 50x50, FIT_CENTER:
        // widthPct 4, heightPct 2, scale 2 (CENTER_CROP would take 4), scaled size 100x100.
        if (scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.FIT_CENTER || (scaleType == ScaleType.CENTER_INSIDE && (imageWidth > viewWidth || imageHeight > viewHeight))) {
            float widthPct = viewWidth / imageWidth;
            float heightPct = viewHeight / imageHeight;

            float scale;
            if (scaleType == ScaleType.CENTER_CROP)
                scale = Math.max(widthPct, heightPct);
            else
                scale = Math.min(widthPct, heightPct);

            scaledImageWidth = imageWidth * scale;
            scaledImageHeight = imageHeight * scale;

            matrix = new Matrix();
            matrix.setScale(scale, scale);
        }
        else {
            if (scaleType != ScaleType.CENTER && scaleType != ScaleType.CENTER_INSIDE)
                return null;

            scaledImageWidth = imageWidth;
            scaledImageHeight = imageHeight;

            matrix = new Matrix();
        }

        // The leftover space, negative when the scaled image overflows. Continuing the example:
        // deltaX 100, deltaY 0.
        float deltaX = viewWidth - scaledImageWidth;
        float deltaY = viewHeight - scaledImageHeight;

        int h = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        // CENTER_HORIZONTAL halves the offset (50 in the example) and LEFT drops it (0); any other
        // horizontal value, including none, keeps the full offset (100), placing the image against
        // the right edge. The vertical axis follows the same rule with TOP and the bottom edge.
        if (h == Gravity.CENTER_HORIZONTAL)
            deltaX /= 2;
        else if (h == Gravity.LEFT)
            deltaX = 0;

        if (v == Gravity.CENTER_VERTICAL)
            deltaY /= 2;
        else if (v == Gravity.TOP)
            deltaY = 0;

        matrix.postTranslate(deltaX, deltaY);
        return matrix;
    }

    /**
     * Enables dimming the image with a color filter while the view is pressed
     */
    public void setDimOnTouch(boolean enable) {
        // Only read by setPressed; the current filter is left as it is.
        dimOnTouch = enable;
    }

    /** Sets the percentage to stretch the contents horizontally,
     * clearing any stretchVerticalPct property in the process.
     */
    public void setStretchHorizontalPct(float percent) {
        // Only a positive value clears the other direction, so after either setter at most one of
        // the two stretch fields is positive.
        if (percent > 0)
            stretchVerticalPct = 0;
        stretchHorizontalPct = percent;
    }

    /** Sets the percentage to stretch the contents vertically,
     * clearing any stretchHorizontalPct property in the process.
     */
    public void setStretchVerticalPct(float percent) {
        if (percent > 0)
            stretchHorizontalPct = 0;
        stretchVerticalPct = percent;
    }

    /**
     * Scales drawableSize by the ratio sizeOther/drawableSizeOther, truncating to int; returns 0
     * if any input is 0. Example: a 200x100 drawable given width 400 gets height 100*(400/200) =
     * 200.
     */
    private static int getAspectPreservingSize(double sizeOther,
                                               int drawableSize,
                                               double drawableSizeOther) {
        int result = 0;
        if (sizeOther != 0 && drawableSize != 0 && drawableSizeOther != 0.0)
            result = (int) (drawableSize * (sizeOther / drawableSizeOther));
        return result;
    }

    /**
     * Picks the size limit for one axis: an explicit positive layout-params size wins
     * (MATCH_PARENT and WRAP_CONTENT are negative), otherwise the measure-spec size capped by max,
     * or max alone when the spec is UNSPECIFIED. A measureSpec of 0 decodes as UNSPECIFIED, so max
     * comes back.
     */
    private static int maxSize(int max, int measureSpec, int lpSize) {
        int result;
        if (lpSize > 0)
            result = lpSize;
        else if (View.MeasureSpec.getMode(measureSpec) != View.MeasureSpec.UNSPECIFIED)
            result = Math.min(max, View.MeasureSpec.getSize(measureSpec));
        else
            result = max;
        return result;
    }

    /**
     * Multiplies the stretched axis's max by pct (1 keeps it as is) and derives the other axis
     * from the drawable's aspect ratio, ignoring the other max. Example: width 200, height 100,
     * maxWidth 600, pct 0.5, horizontal: width 300, height 150.
     */
    private static void getStretchedSizeUnconstrained(Point size,
                                                      int width,
                                                      int height,
                                                      int maxWidth,
                                                      int maxHeight,
                                                      float pct,
                                                      boolean stretchHorizontal) {

        if (stretchHorizontal) {
            int newMaxWidth = (int) (((float) maxWidth) * pct);
            int otherSize = getAspectPreservingSize(newMaxWidth, height, width);
            size.set(newMaxWidth, otherSize);
        }
        else {
            int newMaxHeight = (int) (((float) maxHeight) * pct);
            int otherSize = getAspectPreservingSize(newMaxHeight, width, height);
            size.set(otherSize, newMaxHeight);
        }
    }

    /**
     * Get the size of an image that fits inside rectangles of the given widths,
     * retaining the original aspect ratio.
     */
    public static void getSizeThatFitsWidth(Point reuse,int width, int height, int maxWidth) {
        // Passes pct 1 and a 0 height limit that this path never reads, so the width becomes
        // maxWidth exactly.
        getStretchedSizeUnconstrained(reuse, width, height, maxWidth, 0, 1f, true);
    }

    /**
     * Get the size of an image that fits inside rectangles of the given heights,
     * retaining the original aspect ratio.
     */
    public static void getSizeThatFitsHeight(Point reuse,int width, int height, int maxHeight) {
        getStretchedSizeUnconstrained(reuse, width, height, 0, maxHeight, 1f, false);
    }

    /**
     * Fits the width first and refits by height if the result is too tall. Example: 200x100 into
     * 400x100: the width fit gives 400x200, 200 > 100, so the height fit gives 200x100.
     */
    public static void getSizeThatFits(Point reuse,
                                       int width,
                                       int height,
                                       int maxWidth,
                                       int maxHeight) {
        getStretchedSize(reuse, width, height, maxWidth, maxHeight, 1f, true);
    }

    /**
     * Returns the smallest aspect-preserving size that covers both targets, Integer.MAX_VALUE
     * marking an unconstrained axis. Example: 200x100 to fill 300x300: filling the width gives
     * 300x150, 150 < 300, so filling the height gives 600x300.
     */
    public static void getSizeThatFills(Point reuse,
                                        int width,
                                        int height,
                                        int stretchWidth,
                                        int stretchHeight) {
        reuse.set(0, 0);

        // Integer.MAX_VALUE means no constraint in that dimension.
        if (stretchWidth == Integer.MAX_VALUE)
            if (stretchHeight == Integer.MAX_VALUE) {
                // Neither axis is constrained, so the intrinsic size is returned.
                reuse.set(width, height);
                return;
            }
            else {
                // Stretch to fill stretchHeight.
                getStretchedSizeUnconstrained
                        (reuse, width, height, 0, stretchHeight, 1f, false);
            }
        else {
            // Stretch to fill stretchWidth.
            getStretchedSizeUnconstrained
                    (reuse, width, height, stretchWidth, 0, 1f, true);

            if (reuse.y < stretchHeight)
                if (stretchHeight != Integer.MAX_VALUE)
                    // Still too short: stretch to fill stretchHeight instead.
                    getStretchedSizeUnconstrained
                            (reuse, width, height, 0, stretchHeight, 1f, false);
        }
    }

    /**
     * Allocates a new Point on every call; the overload taking a Point fills a reused one.
     */
    @Deprecated
    public static Point getStretchedSize(int width,
                                         int height,
                                         int unconstrainedMaxWidth,
                                         int unconstrainedMaxHeight,
                                         float stretchFactor,
                                         boolean stretchHorizontal) {
        Point result = new Point();
        getStretchedSize(result, width, height, unconstrainedMaxWidth, unconstrainedMaxHeight,
                         stretchFactor, stretchHorizontal);
        return result;
    }

    /**
     * Stretches along the chosen axis by stretchFactor, then, if the derived other axis exceeds
     * its max, refits to that max at factor 1 so the result fits both maxes.
     */
    public static void getStretchedSize(Point reuse,
                                        int width,
                                        int height,
                                        int unconstrainedMaxWidth,
                                        int unconstrainedMaxHeight,
                                        float stretchFactor,
                                        boolean stretchHorizontal) {
        // First, find the stretch factor needed for the unconstrained size.
        getStretchedSizeUnconstrained(reuse, width, height, unconstrainedMaxWidth,
                                      unconstrainedMaxHeight, stretchFactor, stretchHorizontal);

        // Now shrink the stretched size to fit the constraints, as needed.
        if (stretchHorizontal && reuse.y > unconstrainedMaxHeight)
            getStretchedSizeUnconstrained
                    (reuse, width, height, unconstrainedMaxWidth, unconstrainedMaxHeight, 1f, false);
        else if (!stretchHorizontal && reuse.x > unconstrainedMaxWidth)
            getStretchedSizeUnconstrained
                    (reuse, width, height, unconstrainedMaxWidth, unconstrainedMaxHeight, 1f, true);
    }

    /**
     * Sizes the view from the drawable when a stretch percentage is positive, the horizontal one
     * taking precedence; a missing drawable, a non-positive intrinsic size or a zero result falls
     * back to ImageView's measuring.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean didStretch = false;
        float pct = 0;

        if (stretchHorizontalPct > 0)
            pct = stretchHorizontalPct;
        else if (stretchVerticalPct > 0)
            pct = stretchVerticalPct;

        // First, see if we're using stretched scaling.
        if (pct > 0) {
            // Find the drawable and get the intrinsic size.
            Drawable drawable = getDrawable();
            if (drawable != null && drawable.getIntrinsicWidth() > 0 &&
                drawable.getIntrinsicHeight() > 0) {
                // Explicit layout sizes take precedence over the measure specs.
                final int paddingWidth = getPaddingLeft() + getPaddingRight();
                final int paddingHeight = getPaddingTop() + getPaddingBottom();
                // The limits include padding, so padding is subtracted before stretching and added
                // back afterwards. Example: width spec EXACTLY 500, height AT_MOST 1000, padding
                // 10 on every side, drawable 200x100, stretchHorizontalPct 1: content limits
                // 480x980, stretched 480x240, measured 500x260.
                int maxWidth = maxSize(this.maxWidth, widthMeasureSpec,
                                       getLayoutParams().width);
                int maxHeight = maxSize(this.maxHeight, heightMeasureSpec,
                                        getLayoutParams().height);

                // Get the final stretch size, now with constraints.
                getStretchedSize
                        (size, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                         maxWidth - paddingWidth, maxHeight - paddingHeight, pct,
                         stretchHorizontalPct > 0);

                // Set the measured width and height manually.
                if (size.x > 0 && size.y > 0) {
                    // Spec 0 is UNSPECIFIED, so the stretched size plus padding is used unless the
                    // layout params give an explicit size.
                    int measuredWidth = maxSize(size.x + paddingWidth, 0,
                                                getLayoutParams().width);
                    int measuredHeight = maxSize(size.y + paddingHeight, 0,
                                                 getLayoutParams().height);
                    setMeasuredDimension(measuredWidth, measuredHeight);
                    didStretch = true;
                }
            }
        }

        // If we couldn't compute a stretch, let ImageView's measurements take place.
        if (!didStretch)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The view size and drawable may only be final after layout, so the gravity matrix is
     * recomputed each time.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateScaleType();
    }

    /**
     * While pressed, 0x33000000, a partly transparent black, is applied as a color filter, and on
     * release color 0 is applied; with dimOnTouch off the filter is left alone.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (dimOnTouch) {
            if (pressed)
                this.setColorFilter(0x33000000);
            else
                this.setColorFilter(0);
        }

        super.setPressed(pressed);
    }

}
