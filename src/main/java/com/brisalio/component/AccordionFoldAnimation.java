/*
 * Animates a run of views as an accordion fold: the first views shrink or grow into trapezoids,
 * alternating which edge is inset, while each view also slides by the height of the fold views
 * above it. applyToViews builds and starts one AnimationSet per view. A shared AccordionListener
 * reports each view's start and end, then the end of all of them once its map of running
 * animations is empty.
 */
package com.brisalio.component;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;
import java.util.Iterator;

/**
 * One fold animation per view; xOffsetFull is how far each end of the inset edge moves in at the
 * fully folded end.
 */
public class AccordionFoldAnimation extends Animation {
	private int xOffsetFull;
	private boolean stretchTop;
	private int widthFull;
	private int heightFull;
	private float[] srcPoly;
	private boolean expanding;

	/**
	 * Builds the source rectangle from the given size on each call; the animation instead reuses
	 * the one cached in initialize.
	 */
	public static void matrixAccordion(Matrix m, float pct, int xOffsetFull, boolean stretchTop, int widthFull, int heightFull) {
		matrixAccordion(m, pct, xOffsetFull, stretchTop, widthFull, heightFull, new float[]{0,0,0,heightFull,widthFull,heightFull,widthFull,0});
	}
	
	/**
	 * Maps the view's corners onto a trapezoid pct of the full height, inset on top when
	 * stretchTop is set and on the bottom otherwise. For example, width 200, height 100,
	 * xOffsetFull 20 and pct 0.5 give height 50 and inset 10, so the inset edge spans 10 to 190;
	 * at pct 1 the mapping is the identity.
	 */
	private static void matrixAccordion(Matrix m, float pct, int xOffsetFull, boolean stretchTop, int widthFull, int heightFull, float[] srcPoly) {
		float height = heightFull*pct;
		float xOffset = xOffsetFull*(1-pct);
		float[] dstPoly = stretchTop ? 
				new float[]{xOffset,0,0,height,widthFull,height,widthFull-xOffset,0}	:
				new float[]{0,0,xOffset,height,widthFull-xOffset,height,widthFull,0};
		boolean success = m.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);
		// If setPolyToPoly cannot solve the mapping, the view is scaled to nothing instead of
		// keeping whatever the matrix held.
		if (!success)
			m.setScale(0/*x*/, 0/*y*/);
	}

	private AccordionFoldAnimation(int xOffsetFull, boolean stretchTop, boolean expanding) {
		this.xOffsetFull = xOffsetFull;
		this.stretchTop = stretchTop;
		this.expanding = expanding;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		heightFull = height;
		widthFull = width;
		srcPoly = new float[]{0,0,0,heightFull,widthFull,heightFull,widthFull,0};
		super.initialize(width, height, parentWidth, parentHeight);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Expanding runs the fold from flat (0) to full height (1); collapsing runs the same path
		// backwards.
		float pct = expanding ?
				interpolatedTime :
				1-interpolatedTime;
		matrixAccordion(t.getMatrix(), pct, this.xOffsetFull, this.stretchTop, this.widthFull, this.heightFull, srcPoly);
	}

	/* reports the start and end of each view's animation to the delegate, and the end of all of them */
	private static class AccordionListener implements AnimationListener {
		private Delegate delegate;
		private boolean expanding;

		/**
		 * Only animations still running stay in this map; its emptying is what signals the end of
		 * the whole fold.
		 */
		private HashMap<Animation, ViewHolder> animation_to_view;
		public AccordionListener(Delegate delegate, boolean expanding) {
			this.delegate = delegate;
			this.expanding = expanding;
			this.animation_to_view = new HashMap<Animation,ViewHolder>();
		}
		public void addAnimationToView(Animation animation, View view, Delegate.AccordionAnimationState state) {
			animation.setAnimationListener(this);
			ViewHolder viewholder = new ViewHolder();
			viewholder.view = view;
			viewholder.state = state;
			this.animation_to_view.put(animation, viewholder);
			view.startAnimation(animation);
		}
		private static class ViewHolder {
			public View view;
			public Delegate.AccordionAnimationState state;
		}
		@Override
		public void onAnimationStart(Animation animation) {
			ViewHolder viewholder = this.animation_to_view.get(animation);
			
			if (this.delegate != null)
				this.delegate.onAccordionStartedForView(viewholder.view, viewholder.state, expanding);
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			ViewHolder viewholder = this.animation_to_view.get(animation);
			
			if (this.delegate != null)
				this.delegate.onAccordionFinishedForView(viewholder.view, viewholder.state, expanding);
			this.animation_to_view.remove(animation);
			
			// If applyToViews got no views, no animation ever ends, so onAccordionFinished is
			// never called.
			if (this.animation_to_view.size()==0 && this.delegate != null)
				this.delegate.onAccordionFinished(expanding);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Walks a ViewGroup's children from indexStart, reading the child count live.
	 */
	public static class ViewGroupIterator implements Iterator<View> {
		private ViewGroup viewgroup;
		private int iview;
		
		public ViewGroupIterator(ViewGroup viewgroup, int indexStart) {
			this.viewgroup=viewgroup;
			this.iview=indexStart-1; /* next() will pre-increment iview so this must be pre=indexStart-1 */
		}
		@Override
		public boolean hasNext() {
			return iview+1<this.viewgroup.getChildCount();
		}
		@Override
		public View next() {
			this.iview++;
			return this.viewgroup.getChildAt(this.iview);
		}
		@Override
		public void remove() {
			// Removing the current child shifts later children down one slot, so stepping back
			// makes next() return the child that took its place.
			this.viewgroup.removeViewAt(this.iview);
			this.iview--; /* index is now invalidated; pre-decrement */
		}

        public static Iterable<View> iterable(final ViewGroup group, final int indexStart) {
            return new Iterable<View>() {
                @Override
                public Iterator<View> iterator() {
                    return new ViewGroupIterator(group, indexStart);
                }
            };
        }
	}

	/**
	 * Views before countAccordionViews fold; each view slides by y, the summed measured height of
	 * the earlier fold views. With fold views of heights 40 and 60, the third view moves from -100
	 * to 0 when expanding and from 0 to -100 when collapsing.
	 */
	public static void applyToViews(long durationMillis, int xOffset, boolean expanding, Iterable<View> views, int countAccordionViews, Delegate delegate) {
		boolean stretchTop = false; /* init */
		int y=0;
		AccordionListener listener = new AccordionListener(delegate, expanding);

		int iview=0; /* in forward order */
        for (View view : views) {
			AnimationSet animation = new AnimationSet(true);
			boolean isAccordionned = iview<countAccordionViews;
			if (isAccordionned) {
				AccordionFoldAnimation animationFold = new AccordionFoldAnimation(xOffset, stretchTop, expanding);
				animation.addAnimation(animationFold);
			}

			if (expanding)
				animation.addAnimation(new TranslateAnimation(0,0,-y,0));
			else
				animation.addAnimation(new TranslateAnimation(0,0,0,-y));
			// Keeps each view at its start pose before the animation runs and at its end pose
			// afterwards, so collapsed views stay folded away.
			animation.setFillBefore(true);
			animation.setFillAfter(true);

			animation.setDuration(durationMillis);
			// The first fold view, with stretchTop false, is reported as ACCORDION_TOP and the
			// next as ACCORDION_BOTTOM; views past the fold count are ACCORDION_MOVING.
			Delegate.AccordionAnimationState state = isAccordionned ? (stretchTop ? Delegate.AccordionAnimationState.ACCORDION_BOTTOM : Delegate.AccordionAnimationState.ACCORDION_TOP) : Delegate.AccordionAnimationState.ACCORDION_MOVING;
			listener.addAnimationToView(animation, view, state);

			if (isAccordionned) {
				stretchTop=!stretchTop;
				// Width is held to the laid-out width when known, so y grows by the height the
				// view has at that width; height itself is UNSPECIFIED.
				int widthSpec = view.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY) : 0;
				view.measure(widthSpec, 0);
				y += view.getMeasuredHeight();
			}
            iview++;
		}
	}

    /**
     * Animates the group's children from indexStart onward.
     */
    public static void applyToViews(long durationMillis, int xOffset, boolean expanding, ViewGroup viewGroup, int indexStart, int countAccordionViews, Delegate delegate) {
        applyToViews(durationMillis, xOffset, expanding, ViewGroupIterator.iterable(viewGroup, indexStart), countAccordionViews, delegate);
    }

	public interface Delegate {
	    public enum AccordionAnimationState {
	        ACCORDION_TOP,
	        ACCORDION_BOTTOM,
	        ACCORDION_MOVING
	    }

	    public void onAccordionStartedForView(View view, AccordionAnimationState state, boolean expanding);
	    public void onAccordionFinishedForView(View view, AccordionAnimationState state, boolean expanding);
	    public void onAccordionFinished(boolean expanding);
	}
}
