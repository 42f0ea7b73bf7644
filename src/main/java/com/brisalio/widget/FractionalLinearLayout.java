/*
 * Measures like a LinearLayout, but first scales any at-most width or height limit from the parent
 * by a fraction.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FractionalLinearLayout extends LinearLayout {
	/**
	 * The default of 1 turns an at-most limit into an exact size of the full limit.
	 */
	private float widthPct = 1;
	private float heightPct = 1;

	public FractionalLinearLayout(Context context) {
		this(context, null);
	}
	
	public FractionalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without attributes, both fractions stay 1.
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FractionalLinearLayout);
			widthPct = array.getFloat(R.styleable.FractionalLinearLayout_widthPct, 1);
			heightPct = array.getFloat(R.styleable.FractionalLinearLayout_heightPct, 1);
			array.recycle();
		}
	}
	
	/**
	 * The setters don't request layout; a new fraction applies on the next measure.
	 */
	public void setWidthPct(float value) {
		this.widthPct = value;
	}

	public void setHeightPct(float value) {
		this.heightPct = value;
	}

	// A positive fraction forces an exact size; a negative one keeps it as an upper bound.
	private static int fixupSpec(int spec, float pct) {
		// Only at-most specs change; exact and unspecified specs pass through. For example,
		// at-most 1000 with 0.5 gives exactly 500, with -0.5 gives at-most 500, and with 0 gives
		// at-most 0.
		if (MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST) {
			int size = (int) (MeasureSpec.getSize(spec) * pct);
			if (pct > 0)
				spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			else
				spec = MeasureSpec.makeMeasureSpec(-size, MeasureSpec.AT_MOST);
		}
		
		return spec;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(fixupSpec(widthMeasureSpec, widthPct), fixupSpec(heightMeasureSpec, heightPct));
	}
}
