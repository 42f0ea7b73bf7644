package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.guggenheim.R;
import com.brisalio.widget.TristanTextView;

/**
 * A LinearLayout for containing the views in the Timeline tab.  Custom layout for measuring and 'hiding' these views that don't fit.
 */
public class TimelineItemLinearLayout extends LinearLayout {

	/**
	 * Constructor.
	 * @param context The context.
	 */
	public TimelineItemLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Constructor.
	 * @param context The context.
	 * @param attrs The attributes.
	 */
	public TimelineItemLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflated children must get this LayoutParams type, because setChildHidden and the measure
	 * passes cast to it.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Generates the default linear layout parameters.
	 * @return The linear layout parameters.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
	    LinearLayout.LayoutParams p = super.generateDefaultLayoutParams();

	    if( p != null ) {
	    	return new LayoutParams(p);
	    } else {
	    	return null;
	    }
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof LinearLayout.LayoutParams)
			return new LayoutParams((LinearLayout.LayoutParams) p);
		return new LayoutParams(p);
	}

	/**
	 * Rejecting other params types makes the framework convert them through generateLayoutParams
	 * before a child is added.
	 */
	@Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

	/**
	 * Measures these child views.
	 * @param widthMeasureSpec The width measure spec.
	 * @param heightMeasureSpec The height measure spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Truncation needs a bounded width and height; with either unbounded, the children are
		// laid out normally and nothing is hidden.
		if( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ) {
			// fall back to default measurement
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    	int sizePicMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
    	// A truncated caption is re-measured with this spec: the same content width, but only as
    	// an upper limit.
    	int sizeContentMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(sizePicMeasureSpec), MeasureSpec.AT_MOST);

    	// These hold the last visible caption seen in the first pass, and the overflow pass
    	// truncates against them.
    	StaticLayout textLimiter = null;
    	CharSequence originalText = null;

    	int topMargin = 0;
    	for( int i = 0; i < getChildCount(); i++ ) {
    		// Every child is first un-hidden, so views cut on an earlier measure get a fresh
    		// chance, including the "more" view.
    		View child = getChildAt(i);

    		// reset final layout params
    		setChildHidden(child, false);
    		LayoutParams lp = (LayoutParams)child.getLayoutParams();
    		if( lp.marginCarried ) {
    			lp.topMargin = lp.ownTopMargin;
    			lp.marginCarried = false;
    		}

    		// A gone year title still leaves its font's top-to-ascent gap, which is passed on as
    		// the top margin of the next visible view.
    		if( child.getId() == R.id.year_title && child.getVisibility() == View.GONE ) {
    			// record the gap between the font's top and ascent to offset the next visible view
    			Paint.FontMetricsInt metrics = ((TextView)child).getPaint().getFontMetricsInt();
    			topMargin = Math.abs(metrics.top - metrics.ascent);
    		}

    		// normal case: just lay out the view unmolested
    		if( child.getVisibility() == View.GONE ) {
    			continue;
    		} else {
    			if( child.getId() == R.id.caption ) {
    				TristanTextView text = (TristanTextView)child;

    				// remember the original text so it can be truncated afresh on every measure
    				originalText = (CharSequence)text.getTag();
    				if( originalText == null ) {
    					originalText = text.getText();
        				text.setTag(originalText);
    				} else if( !TextUtils.equals(originalText, text.getText()) ) {
    					text.setText(originalText);
    				}

    				// calculate layout with no height restriction
    				textLimiter = text.getTextLayout(originalText, MeasureSpec.getSize(sizePicMeasureSpec) - text.getPaddingLeft() - text.getPaddingRight());

    				// type specific sizing for text-based content
    				child.measure(sizePicMeasureSpec, MeasureSpec.makeMeasureSpec(textLimiter.getHeight() + text.getPaddingTop() + text.getPaddingBottom() + textLimiter.getBottomPadding() + -textLimiter.getTopPadding(), MeasureSpec.EXACTLY));
    			} else {
    				// normal treatment
    				child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(sizePicMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.AT_MOST));
    			}
    		}

    		// The carried margin goes to the first child that has height. For example, a 6px title
    		// gap followed by a TextView whose own gap is 4px leaves a 2px margin.
    		if( topMargin > 0 && child.getMeasuredHeight() > 0 ) {
    			// remove the width from ascent measured above from this view's top margin
    			if( child instanceof TextView ) {
        			Paint.FontMetricsInt metrics = ((TextView)child).getPaint().getFontMetricsInt();
    				topMargin = Math.max(0, topMargin - Math.abs(metrics.top - metrics.ascent));
    			}

    			LayoutParams p = (LayoutParams)child.getLayoutParams();
    			if( !p.marginCarried ) {
    				p.ownTopMargin = p.topMargin;
    				p.marginCarried = true;
    			}
    			p.topMargin = topMargin;
    			// The carried margin is applied once and then cleared.
    			topMargin = 0;
    		}
    	}

    	// reserve room for the "more" indicator
    	int heightMax = heightAvailable - findViewById(R.id.more).getMeasuredHeight();

    	// The first pass un-hides and measures "more", so its height is reserved even when nothing
    	// is cut. The layout must contain a view with that id.
    	int heightTaken = 0;

    	// overflow pass: if we fall out of our height restriction, at least one must be chopped (hide those remaining)
    	boolean hiddenPresent = false;
    	for( int i = 0; i < getChildCount(); i++ ) {
    		View child = getChildAt(i);
    		if( child.getVisibility() == View.VISIBLE ) {
    			int vMargin = ((LayoutParams)child.getLayoutParams()).topMargin + ((LayoutParams)child.getLayoutParams()).bottomMargin;
    			int deltaY = vMargin + child.getMeasuredHeight();
    			// "More" is always counted, even past the budget, so it is never hidden here.
    			if( heightTaken + deltaY <= heightMax || child.getId() == R.id.more ) {
    				heightTaken += deltaY;
    			} else if( child.getId() == R.id.caption && originalText != null ) {
    				// The caption is truncated only if the first pass found a visible one; any
    				// other overflowing view is hidden outright.
    				TristanTextView text = (TristanTextView)child;

    				// crude heuristic: truncate after the last line that fits, plus ellipses


    				// the height we're OK with at 100% line spacing
    				int target100 = heightMax - heightTaken - (child.getPaddingBottom() + child.getPaddingTop() + vMargin + textLimiter.getBottomPadding() + -textLimiter.getTopPadding());

    				// start at the last line we can to maximize page usage
    				int lineTopIndex = 0;
    				for( int line = textLimiter.getLineCount() - 2; line >= 0; line-- ) {
    					// see if layout will end on this line (record text up to this line and whether it fits the layout)
    					lineTopIndex = textLimiter.getLineBottom(line);
    					if( lineTopIndex <= target100 ) {
    						// recalculate the layout to be sure it fits
    						CharSequence truncated = originalText.subSequence(0, textLimiter.getLineEnd(line)) + "...";
    						StaticLayout truncatedLayout = text.getTextLayout(truncated, textLimiter.getWidth());
    						if( truncatedLayout.getHeight() <= target100 ) {
        						text.setText(truncated);
        						break;
    						}
    					} else {
    						// A line that does not fit leaves zero, so a caption with no fitting
    						// line collapses to zero height.
    						lineTopIndex = 0;
    					}
    				}

    				// if some text fits, add the padding and margins back
    				if( lineTopIndex > 0 ) {
    					// For example, a 120px text cut with 8px padding top and bottom and a 4px
    					// margin becomes 140px.
    					lineTopIndex = lineTopIndex + (child.getPaddingBottom() + child.getPaddingTop() + vMargin + textLimiter.getBottomPadding() + -textLimiter.getTopPadding());
    				}

    				// discard chopped text and re-measure with the new restriction
    				deltaY = lineTopIndex;

    				// At a height of 0 the caption stays VISIBLE but takes no space, and is still
    				// reported as cut.
    				child.measure(sizeContentMeasureSpec, MeasureSpec.makeMeasureSpec(deltaY, MeasureSpec.EXACTLY));

    				heightTaken += deltaY;

    				hiddenPresent = true;
    			} else {
    				// A hidden view becomes GONE through its params flag, so the next measure can
    				// restore it.
    				setChildHidden(child, true);
    				hiddenPresent = true;
    			}
    		}
    	}

    	// show the "more content below" indicator only if something was cut
    	setChildHidden(findViewById(R.id.more), !hiddenPresent);

        // The layout always takes the full size offered, however little content it holds.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

	/**
	 * Sets a child as hidden or not, updating the layout parameters as needed.
	 * @param child The child view.
	 * @param hidden Whether the child should be hidden.
	 */
	private void setChildHidden(View child, boolean hidden) {
		// The child's params must be this class's LayoutParams, which the generate and check
		// overrides ensure.
		LayoutParams p = (LayoutParams)child.getLayoutParams();
		// Nothing is touched unless the flag changes, because setLayoutParams requests another
		// layout.
		if( p.hidden != hidden ) {
			p.hidden = hidden;
			child.setVisibility(hidden ? View.GONE : View.VISIBLE);
			child.setLayoutParams(p);
		}
	}

	/**
	 * Layout parameters that record whether this layout has 'hidden' a view.
	 */
    public static class LayoutParams extends LinearLayout.LayoutParams {
    	/**
    	 * True if the view is hidden; false otherwise (default).
    	 */
    	public boolean hidden = false;

    	/**
    	 * True while topMargin holds a margin carried from a gone year title.
    	 */
    	boolean marginCarried = false;

    	/**
    	 * The view's own top margin, kept while a carried margin replaces it.
    	 */
    	int ownTopMargin = 0;

        /**
         * Constructor.
         * @param c The context.
         * @param attrs The attributes.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * Constructor.
         * @param p The layout parameters.
         */
        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        /**
         * Constructor.
         * @param source The layout parameters.
         */
        public LayoutParams(LinearLayout.LayoutParams source) {
            // The cast picks the margin-copying constructor; gravity and weight are then copied by
            // hand, since that constructor does not carry them.
            super((MarginLayoutParams)source);

            gravity = source.gravity;
            weight = source.weight;
        }
    }
}
