package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import java.io.File;
import java.util.List;

/**
 * A FrameLayout that doesn't have a set height until it measures the images it is associated with; it can then resize to fit the tallest image in the slideshow.
 */
public class SlideshowSizer extends FrameLayout {
    /**
     * Stays null until setImageIDs is called; no image measuring happens while it is null.
     */
    protected List<Long> imageIDs = null;
    /**
     * -1 means not yet computed. Once positive, the height is reused on every later measure, and
     * setImageIDs does not reset it.
     */
    protected int calculatedHeight = -1;

    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
    public SlideshowSizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The context.
     */
    public SlideshowSizer(Context context) {
        super(context);
    }

    /**
     * Sets the image IDs.
     * @param ids The list of IDs.
     */
    public void setImageIDs(List<Long> ids) {
        // copy list
        this.imageIDs = ImmutableList.copyOf(ids);
    }

    /**
     * Gets the inner vertical padding for this slideshow view.
     * @return The padding, in pixels.
     */
    protected int getInnerPaddingVertical() {
        return Platform.pxFromDp(40, getContext());
    }

    /**
     * Gets the inner horizontal padding for this slideshow view.
     * @return The padding, in pixels.
     */
    protected int getInnerPaddingHorizontal() {
        return Platform.pxFromDp(60, getContext());
    }

    /**
     * Measures this view.
     * @param widthMeasureSpec The measure spec for the width.
     * @param heightMeasureSpec The measure spec for the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean heightConstrained = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        // no height calculated yet?  if so, calculate the slideshow height.
        if( calculatedHeight < 0 && imageIDs != null && widthMeasureSpec != 0 && !heightConstrained ) {
            // A width spec of 0 is UNSPECIFIED with size 0, which gives no width to scale images
            // against.
            int measuredHeight = 0;
            // Images are scaled to the width left after 60dp of horizontal inner padding.
            int usableWidth = MeasureSpec.getSize(widthMeasureSpec) - getInnerPaddingHorizontal();

            for( long id : imageIDs ) {
                File mediaFile = Datastore.getFile(id);

                if( mediaFile != null && mediaFile.exists() ) {
                    // record image aspect ratio
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no pixel memory is allocated, and the
                    // dimensions are not scaled for density.
                    options.inJustDecodeBounds = true;
                    options.inScaled = false;

                    BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);

                    double aspectRatio = (double) options.outHeight / options.outWidth;
                    // The tallest scaled image wins. For example, an 800x600 image at a usable
                    // width of 600 has a ratio of 0.75 and needs 450px.
                    measuredHeight = Math.max(measuredHeight, (int) (usableWidth * aspectRatio));
                } else {
                    // fall back to a fixed height for missing images
                    measuredHeight = Math.max(measuredHeight, Platform.pxFromDp(300, getContext()));
                }
            }

            // include inner padding
            if( measuredHeight > 0 ) {
                // The 40dp vertical padding is added once to the tallest image's height, not once
                // per image.
                measuredHeight += getInnerPaddingVertical();
            }

            // don't save an unmeasurable result
            if( measuredHeight > 0 ) {
                calculatedHeight = measuredHeight;
            }
        }

        // Exact heights from the parent always pass through untouched.
        if( calculatedHeight > 0 && !heightConstrained ) {
            // replace unspecified height with the value we calculated
            int heightTarget = calculatedHeight;
            // EXACTLY makes the FrameLayout take this height whatever its children measure.
            int heightMode = MeasureSpec.EXACTLY;

            // should we treat this as a budget?
            if( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ) {
                // For example, a calculated 900px under an AT_MOST budget of 700px becomes EXACTLY
                // 700px.
                if( calculatedHeight > MeasureSpec.getSize(heightMeasureSpec) ) {
                    // not enough space. fill what we have
                    heightTarget = MeasureSpec.getSize(heightMeasureSpec);
                }
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightTarget, heightMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
