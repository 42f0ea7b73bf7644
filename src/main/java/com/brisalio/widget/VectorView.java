/*
 * Shows a VectorImage inside a FrameLayout, drawing it through an offscreen bitmap whose transform
 * follows pan and zoom reported through the PanZoomDelegate callbacks. loadMap reads the image
 * from a file and requests layout. onLayout then allocates a view-sized buffer and sizes the image
 * to the view times the zoom multiplier from the delegate. onPanZoom stores the zoom scale and
 * pixel scroll offsets and invalidates. onDraw paints the background, draws only the paths
 * overlapping the visible area into the buffer and copies the buffer to the screen.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VectorView extends FrameLayout implements PanZoomDelegate 
{
    private VectorViewDelegate m_delegate;
    /**
     * Set by loadMap so the next onLayout rebuilds the buffer even when the bounds did not change;
     * cleared there.
     */
    private boolean m_changed;
    private Bitmap m_buffer;
    private Canvas m_bufferCanvas;
    private VectorImage m_vectorImage;
    private float m_scrollX;
    private float m_scrollY;
    private float m_zoomScale=1.0f;
    /**
     * Used until a delegate supplies its own; the image is sized at the view size times this
     * value.
     */
    private float m_zoomMultiplier=5.0f;
    private ContentChangeListener m_contentChangeListener;

    public VectorView(Context context) {
        super(context);
        initView(context);
    }

    public VectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setDelegate(VectorViewDelegate delegate)
    {
        // Read once here; a new multiplier takes effect only when onLayout next rebuilds the
        // buffer.
        m_delegate=delegate;
        m_zoomMultiplier=delegate.getZoomMultiplier();
    }

    private void initView(Context context)
    {
        // ViewGroups skip onDraw by default, so without this the buffer would never be copied to
        // the screen.
        setWillNotDraw(false);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if(changed || this.hasChanged())
        {
            m_changed=false;
            if(m_vectorImage!=null)
            {
                // The old bitmap is recycled before a new one is made, releasing its pixel memory
                // right away.
                if(m_buffer!=null)
                {
                    m_buffer.recycle();
                    m_buffer=null;
                    m_bufferCanvas=null;
                }

                // A zero-sized layout leaves the buffer null, and onDraw then draws nothing.
                if((right-left)>0 && (bottom-top)>0)
                {
                    m_buffer=Bitmap.createBitmap(right-left,bottom-top,Bitmap.Config.ARGB_4444);
                    m_bufferCanvas=new Canvas(m_buffer);

                    // With a 400 by 300 view and multiplier 5, the image is fitted into 2000 by
                    // 1500.
                    m_vectorImage.setDimensions((right-left) * m_zoomMultiplier, (bottom-top) * m_zoomMultiplier);
                    if(m_contentChangeListener!=null)
                        m_contentChangeListener.onContentChanged();
                }
            }
        }
    }

    public void setContentChangeListener(ContentChangeListener listener)
    {
        m_contentChangeListener=listener;
    }

    public void loadMap(File map) throws IOException
    {
        // The stream is closed in finally even when parsing throws; the image and the changed flag
        // are only updated after a successful parse.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(map)));
        try
        {
            m_vectorImage=new VectorImage(dis);
        }
        finally
        {
            dis.close();
        }
        m_changed=true;
        requestLayout();
    }

    protected void onDraw(Canvas canvas)
    {
        if(m_vectorImage!=null && m_buffer!=null && m_buffer.getWidth()!=0 && m_buffer.getHeight()!=0 && m_zoomScale!=0.0f && !Float.isInfinite(m_zoomScale))
        {
            // Resets the previous frame's transform so the background is drawn in plain buffer
            // pixels.
            m_bufferCanvas.setMatrix(null);
            Drawable background = getBackground();
            if(background==null)
            {
                m_bufferCanvas.drawColor(Color.WHITE);
            }
            else
            {
                // A background that is not opaque would otherwise blend over the previous frame,
                // so the buffer is cleared first.
                if(background.getOpacity() != PixelFormat.OPAQUE)
                    m_bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                background.draw(m_bufferCanvas);
            }

            float dx=m_scrollX;
            float dy=m_scrollY;

            // Points are normalized, so scaling by image size times zoom turns them into buffer
            // pixels.
            float sx=m_vectorImage.getWidth() * m_zoomScale;
            float sy=m_vectorImage.getHeight() * m_zoomScale;

            Matrix m = new Matrix();
            m.setScale(sx, sy);
            m.postTranslate(dx, dy);
            m_bufferCanvas.setMatrix(m);

            RectF vectorClippingRect = new RectF();
            // Maps the buffer back into normalized coordinates: with sx 2000, dx -500 and a
            // 400-pixel-wide buffer, the region runs from 0.25 to 0.45.
            vectorClippingRect.left = Math.max(-dx, 0) / sx;
            vectorClippingRect.top = Math.max(-dy, 0) / sy;
            vectorClippingRect.right = vectorClippingRect.left + m_buffer.getWidth() / sx;
            vectorClippingRect.bottom = vectorClippingRect.top + m_buffer.getHeight() / sy;

            m_vectorImage.draw(m_bufferCanvas, vectorClippingRect);
            canvas.drawBitmap(m_buffer, new Matrix(), new Paint());
        }
    }

    public View getView()
    {
        return this;
    }

    public PointF getScreenSizeForMinZoom(float viewW, float viewH)
    {
        return PanZoomView.screenSizeForZoomMinCentered(this, viewW, viewH);
    }

    /**
     * The maximum-zoom size is the fill size from PanZoomView.screenSizeForZoomMinFill times the
     * zoom multiplier.
     */
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH)
    {
        PointF minSize = PanZoomView.screenSizeForZoomMinFill(this, viewW, viewH);
        return new PointF(minSize.x * m_zoomMultiplier, minSize.y * m_zoomMultiplier);
    }

    public PointF getContentSize()
    {
        // Reports 0 by 0 until a map has loaded.
        return m_vectorImage != null ? new PointF(m_vectorImage.getWidth(),m_vectorImage.getHeight()) : new PointF(0,0);
    }

    public PointF getAnnotationSize()
    {
        return getContentSize();
    }

    public void onPanZoom(PanZoomView panZoomView)
    {
        m_zoomScale=panZoomView.zoomScale();
        // Content-space scroll times zoom gives pixels, negated because the content moves opposite
        // to the scroll.
        m_scrollX=-panZoomView.scrollPointContentX() * m_zoomScale;
        m_scrollY=-panZoomView.scrollPointContentY() * m_zoomScale;
        invalidate();
    }

    public boolean hasChanged()
    {
        return m_changed;
    }

    public static interface VectorViewDelegate
    {
        public float getZoomMultiplier();
        public int getInitialPadding();
        public int getDynamicPadding();
    }

    public static interface ContentChangeListener
    {
        void onContentChanged();
    }
}
