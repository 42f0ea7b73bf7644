/*
 * Extends Gallery so that horizontal drags pan the selected ZoomableImageView until that image
 * reaches its left or right edge, and only then page the gallery. Each touch first refreshes the
 * border flags from the selected view. The event then passes through a GestureDetector whose
 * onScroll reports whether the image keeps the drag. Captured events go to the selected view, the
 * rest to Gallery. Flings can be replaced by a fixed velocity, and confirmed single taps go to an
 * optional listener.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Gallery;

@Deprecated
public class ZoomableImageGallery extends Gallery implements GestureDetector.OnDoubleTapListener 
{
    private GestureDetector m_gestureDetector;
    /**
     * Both border flags are refreshed at the start of each onTouchEvent and read by onScroll
     * during the same event.
     */
    private boolean m_imageOnLeftBorder;
    private boolean m_imageOnRightBorder;
    private boolean m_useConstantFlingVelocity = false;
    private float m_flingVelocity;
    private ZoomableImageGalleryListener m_listener;

    public static interface ZoomableImageGalleryListener
    {
        void onSingleTap();
    }


    public ZoomableImageGallery(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        m_gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            public boolean onSingleTapUp(MotionEvent e) 
            {
                return false;
            }

            public void onShowPress(MotionEvent e) 
            {
            }

            // distanceX is the previous x minus the current x, so it is negative when the finger
            // moves right.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
            {
                // Scrolling past the image's border is left to the gallery
                if( (distanceX < 0 && m_imageOnLeftBorder) || (distanceX > 0 && m_imageOnRightBorder) )
                    return false;
                else
                    return true;
            }

            public void onLongPress(MotionEvent e) 
            {
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
            {
                return false;
            }

            // Returning false here means a DOWN event is never captured and always reaches
            // Gallery.
            public boolean onDown(MotionEvent e) 
            {
                return false;
            }
        });
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
    {
        if(m_useConstantFlingVelocity)
        {
            // Any horizontal fling faster than 200 in either direction becomes the fixed velocity:
            // with m_flingVelocity 800, velocityX -1500 flings at -800, while 150 produces no
            // fling.
            if(velocityX > 200)
                return super.onFling(null, null, m_flingVelocity, 0);
            else if(velocityX < -200)
                return super.onFling(null, null, -m_flingVelocity, 0);
            else
                return false;
        }
        else
        {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public boolean onTouchEvent(MotionEvent event) 
    {        
    		// The flags must be read before the detector runs, because onScroll decides capture
    		// from them.
    		ZoomableImageView selectedView = (ZoomableImageView)getSelectedView();
    		m_imageOnLeftBorder = selectedView.isOnLeftBorder();		
    		m_imageOnRightBorder = selectedView.isOnRightBorder();
        boolean captured = m_gestureDetector.onTouchEvent(event);
        boolean onTouch;
        if( captured )
        {
            selectedView.onTouchEvent(event);
            onTouch = true;
        }
        else
        {
            onTouch = super.onTouchEvent(event);
        }
        
        return onTouch;
			}

    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Feeds each event through this view's own touch handling while returning false, so the
        // event still continues to the child.
        onTouchEvent(ev);
        return false;
    }

    public void setConstantFlingVelocity(float velocity)
    {
        // Once called, constant-velocity flings stay on for this gallery.
        m_useConstantFlingVelocity = true;
        m_flingVelocity = velocity;
    }

    public void setListener(ZoomableImageGalleryListener listener)
    {
        m_listener = listener;
    }

    public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Returns false after notifying the listener, so the tap is not reported as consumed.
        if(m_listener!=null)
            m_listener.onSingleTap();

        return false;
    }
}
