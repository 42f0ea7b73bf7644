package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Default annotation policy. Subclasses override per section and annotation index; the default
 * scale is fixed at 1.0.
 */
public class AnnotationConfig {
    /** The minimum scaling factor for annotations. */
    public float minAnnotationScale(int iSection, int iAnnotation) { return maxAnnotationScale(iSection, iAnnotation); }

    /** The maximum scaling factor for annotations. */
    public float maxAnnotationScale(int iSection, int iAnnotation) { return 1.0f; }

    /** Returns the annotation width in pixels.  By default, this is the measured width of the provided view. */
    public int annotationWidth(int iSection, int iAnnotation, View view) {
        return view.getMeasuredWidth();
    }

    /** Returns the annotation height in pixels.  By default, this is the measured height of the provided view. */
    public int annotationHeight(int iSection, int iAnnotation, View view) {
        return view.getMeasuredHeight();
    }

    /** Returns the center point for the annotation, relative to the annotation itself.
     * For example, for a rectangular annotation, the center point returned should be w/2,h/2. */
    public PointF annotationCenterPoint(int iSection, int iAnnotation, View view) {
        // Built from the overridable width and height. The float cast keeps odd sizes exact: width
        // 41 gives 20.5.
        return new PointF((float) annotationWidth(iSection, iAnnotation, view) / 2,
            (float)annotationHeight(iSection, iAnnotation, view) / 2);
    }

    public static class AnnotationPlacement {
        public final int width;
        public final int height;
        public final float xCenter;
        public final float yCenter;

        public AnnotationPlacement(int width, int height, float xCenter, float yCenter ) {
            this.width = width;
            this.height = height;
            this.xCenter = xCenter;
            this.yCenter = yCenter;
        }
    }

    /**
     * @return The placement of this annotation
     */
    public AnnotationPlacement annotationPlacement(int iSection, int iAnnotation, View view) {
        // Composed only from the overridable methods, so overriding those changes the placement
        // too.
        PointF centerPoint = annotationCenterPoint(iSection, iAnnotation, view);
        return new AnnotationPlacement(
                annotationWidth(iSection, iAnnotation, view),
                annotationHeight(iSection, iAnnotation, view),
                centerPoint.x,
                centerPoint.y);
    }

    /**
     * Allows the annotation callbacks to reposition an annotation that has moved off-screen.
     *
     * The default placement here is the annotation's original placement, with the provided dx/dy offsets applied.
     *
     * @param dxAdjust The dx required to move the annotation so that it remains on screen.
     * @param dyAdjust The dy required to move the annotation so that it remains on screen.
     *
     * @return The actual placement for the annotation.
     */
    public AnnotationPlacement annotationUpdateOffscreenPlacement(int iSection, int iAnnotation, View view, AnnotationPlacement annotationPlacement, int dxAdjust, int dyAdjust) {
        // Returns a new placement with size kept and only the center moved. The input object is
        // left unchanged.
        return new AnnotationPlacement(annotationPlacement.width, annotationPlacement.height, annotationPlacement.xCenter + dxAdjust, annotationPlacement.yCenter + dyAdjust);
    }

    /** Return the view on which we should set any OnClickListeners.  Returns the same view by default. */
    public View annotationViewForClickListener(int iSection, int iAnnotation, View view) {
        return view;
    }
}
