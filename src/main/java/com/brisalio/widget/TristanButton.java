package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

/**
 * Extends the Button class to allow for the selection of a custom typeface.
 */
public class TristanButton extends Button implements Checkable {

    /**
     * Indicates whether or not all text in the button draws in caps
     */
    private boolean isAllCaps = false;

    /**
     * Indicates whether the button is in checked state
     */
    private boolean mChecked = false;

    /**
     * Creates a new TristanButton
     */
    public TristanButton(Context context) {
        super(context);
    }

    /**
     * Creates a new TristanButton
     */
    public TristanButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromXml(context, attrs);
    }

    /**
     * Creates a new TristanButton
     */
    public TristanButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFromXml(context, attrs);
    }

    /**
     * Loads properties for the control defined in the <code>attrs</code> parameter.
     */
    private void initFromXml(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TristanButton);

        //font
        String typeface_filename = typedArray.getString(R.styleable.TristanButton_typeface_filename);
        if (typeface_filename != null) {
            Typeface font = AssetTypeface.getTypeface(context, typeface_filename);
            if (font != null)
                setTypeface(font);
        }

        //all caps
        isAllCaps = typedArray.getBoolean(R.styleable.TristanButton_text_all_caps, false);
        typedArray.recycle();
        if (isAllCaps)
            setText(getText());
    }

    /**
     * Forces uppercase text rendering if necessary
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        try {
            super.setText(isAllCaps ? RichTextUtil.toUppercase(text) : text, type);
        } catch (IndexOutOfBoundsException e) {
            // Retry with the new text after working around a span layout bug.
            super.setText(RichTextUtil.workaroundSpanLayoutBug(isAllCaps ? RichTextUtil.toUppercase(text) : text), type);
        }
    }

    /**
     * Drawable state added while the button is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /**
     * Appends the checked state to the drawable state when asked (see CompoundButton)
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * SDK-compatible {@link CompoundButton#toggle()}
     */
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * SDK-compatible {@link CompoundButton#isChecked()}
     */
    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * SDK-compatible {@link CompoundButton#setChecked(boolean)}
     */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }
}
