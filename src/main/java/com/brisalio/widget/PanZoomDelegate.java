package com.brisalio.widget;

import android.graphics.PointF;
import android.view.View;

/**
 * Supplies content sizes and zoom limits to a PanZoomView and receives its pan/zoom callback.
 */
public interface PanZoomDelegate
{
    View getView();

    /**
     * Gets the size of the screen for the minimum zoom.
     *
     * @param viewW Width of the view containing the content.
     * @param viewH Height of the view containing the content.
     */
    PointF getScreenSizeForMinZoom(float viewW, float viewH);

    /**
     * Gets the size of the screen for the maximum zoom.
     *
     * @param viewW Width of the view containing the content.
     * @param viewH Height of the view containing the content.
     */
    PointF getScreenSizeForMaxZoom(float viewW, float viewH);

    PointF getContentSize();

    PointF getAnnotationSize();

    void onPanZoom(PanZoomView panZoomView);

    boolean hasChanged();
}
