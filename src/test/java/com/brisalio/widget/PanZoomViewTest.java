/*
 * Runs PanZoomView with a delegate offering 1000x500 content, measuring and laying the view out at
 * 200x100 by hand since it sits in no window. The tests check that zoomToContentPoint clamps its
 * scale to the delegate's bounds, centres the given content point and reports through onPanZoom.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanZoomViewTest
{
    private PanZoomView view;
    /**
     * Set by the delegate's onPanZoom, so a test can see which view reported the change.
     */
    private PanZoomView panZoomed;

    @Before
    public void setUp()
    {
        view = new PanZoomView(RuntimeEnvironment.getApplication());
        final View content = new View(RuntimeEnvironment.getApplication());
        // 1000x500 content in a 200x100 view: min zoom 0.2 (whole content), max zoom 1.
        view.setDelegate(new PanZoomDelegate() {
            public View getView() { return content; }
            // Fitting the whole content gives 200/1000 = 100/500 = 0.2 on both axes.
            public PointF getScreenSizeForMinZoom(float w, float h) { return PanZoomView.screenSizeForZoomMinCentered(this, w, h); }
            public PointF getScreenSizeForMaxZoom(float w, float h) { return getContentSize(); }
            public PointF getContentSize() { return new PointF(1000, 500); }
            public PointF getAnnotationSize() { return getContentSize(); }
            public void onPanZoom(PanZoomView v) { panZoomed = v; }
            public boolean hasChanged() { return false; }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
    }

    @Test
    public void zoomIsClampedToItsBounds()
    {
        view.zoomToContentPoint(5f, 500, 250);
        assertEquals(1f, view.zoomScale(), 1e-6);
        view.zoomToContentPoint(0.01f, 500, 250);
        assertEquals(0.2f, view.zoomScale(), 1e-6);
    }

    @Test
    public void zoomToContentPointCentresThePoint()
    {
        panZoomed = null;
        view.zoomToContentPoint(1f, 600, 300);
        // At zoom 1 the view spans 200x100 content units, so centring (600, 300) puts the scroll
        // point at 600 - 100 = 500 and 300 - 50 = 250.
        assertEquals(500, view.scrollPointContentX());
        assertEquals(250, view.scrollPointContentY());
        assertSame(view, panZoomed);
    }
}
