package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.brisalio.guggenheim.R;
import com.brisalio.widget.CheckableImageView;

/**
 * A {@link CheckableImageView} that adds a teal tint when checked/pressed.
 */
public class TintedCheckableImageView extends CheckableImageView {
    /**
     * Constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
    public TintedCheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The context.
     */
    public TintedCheckableImageView(Context context) {
        super(context);
    }

    /**
     * Creates the state for the drawable.
     * Adds a tint to the image view when checked and/or pressed.
     * @param extraSpace The extra space.
     * @return The drawable state.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] states = super.onCreateDrawableState(extraSpace);
        boolean overlay = false;
        // Either the checked or the pressed state triggers the tint.
        for (int state : states) {
            if (state == android.R.attr.state_checked ||
                    state == android.R.attr.state_pressed) {
                overlay = true;
            }
        }
        if( overlay ) {
            // Because the filter is set while the drawable state is built, the tint follows every
            // state change. MULTIPLY darkens the image toward teal, so white becomes teal.
            setColorFilter(getResources().getColor(R.color.teal), PorterDuff.Mode.MULTIPLY);    // overlay with teal
        } else {
            setColorFilter(null);
        }

        // The states are returned unchanged; the tint is only a side effect.
        return states;
    }
}
