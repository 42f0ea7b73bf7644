package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

/**
 * Extends the EditText class to allow for the selection of a custom typeface.
 */
public class TristanEditText extends EditText {

    /**
     * Indicates whether or not all text in the EditText draws in caps
     */
    private boolean isAllCaps = false;

    /**
     * Creates a new TristanEditText
     */
    public TristanEditText(Context context) {
        super(context);
    }

    /**
     * Creates a new TristanEditText
     */
    public TristanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromXml(context, attrs);
    }

    /**
     * Creates a new TristanEditText
     */
    public TristanEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFromXml(context, attrs);
    }

    /**
     * Loads properties for the control defined in the <code>attrs</code> parameter.
     */
    private void initFromXml(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TristanEditText);

        //font
        String typeface_filename = typedArray.getString(R.styleable.TristanEditText_typeface_filename);
        if (typeface_filename != null) {
            Typeface font = AssetTypeface.getTypeface(context, typeface_filename);
            if (font != null)
                setTypeface(font);
        }

        //all caps
        isAllCaps = typedArray.getBoolean(R.styleable.TristanEditText_text_all_caps, false);
        if (isAllCaps)
            setText(getText());

        typedArray.recycle();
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

}
