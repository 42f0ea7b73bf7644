package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.brisalio.widget.InfiniteSpinner;

/**
 * A version of {@link InfiniteSpinner} that reports drag events to its delegate and tracks whether the current
 * selection comes from the user.
 */
public class ListenableInfiniteSpinner extends InfiniteSpinner {

    public interface Delegate extends InfiniteSpinner.Delegate {
        void onDrag(boolean first, int xOffset);
        void onDragEnd(int location);
    }

    /**
     * True from the first drag callback until drag end, and while a tap is being handled.
     */
    boolean dragging = false;

    public ListenableInfiniteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableInfiniteSpinner(Context context) {
        super(context);
    }

    @Override
    protected void onDrag(float dxTotal, float dxPrev) {
        super.onDrag(dxTotal, dxPrev);
        // first is true only on the first drag callback of a gesture, because dragging is set
        // after the call.
        if (delegate instanceof ListenableInfiniteSpinner.Delegate) {
            ((ListenableInfiniteSpinner.Delegate)delegate).onDrag(!dragging, xOffset);
        }
        dragging = true;
    }

    @Override
    protected void onDragEnd(int swipe) {
        super.onDragEnd(swipe);
        if (delegate instanceof ListenableInfiniteSpinner.Delegate) {
            ((ListenableInfiniteSpinner.Delegate)delegate).onDragEnd(swipe);
        }
        dragging = false;
    }

    @Override
    protected void onTap(int x) {
        // Treat the tap as a user selection while it is handled
        dragging = true;
        super.onTap(x);
        dragging = false;
    }

    /**
     * Lets selection callbacks tell user gestures from programmatic changes.
     */
    public boolean selectedByUser() {
        return dragging;
    }
}
