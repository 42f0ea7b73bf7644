/*
 * Animates a LinearLayout's children after each layout by comparing each child's position with the
 * rect stored from the previous pass and starting a translate animation from the old offset.
 * Removal and hiding are deferred: the task sits in the child's LayoutParams while later children
 * slide up over it, and it runs once the slide ends. shouldAnimate arms the next layout and passes
 * the request to the nearest AnimatedLinearLayout or TristanScrollView ancestor. A nested layout
 * reports its total shift through its own LayoutParams so the parent layout moves it and its later
 * siblings.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class AnimatedLinearLayout extends LinearLayout implements TristanScrollView.IAnimatedView {

	/**
	 * Milliseconds used for every translate animation and for the ancestor scroll view's
	 * anchoring, unless getDuration is overridden.
	 */
	public static final int K_DEFAULT_ANIMATION_DURATION = 200;

	public AnimatedLinearLayout(Context context) {
		super(context);
		init();
	}

	public AnimatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void animateRemove(View v) {
		animateRemove(v, removeViewTask);
	}

    public void animateHide(View v) {
        animateRemove(v, hideViewTask);
    }

	private final ViewUtils.WeakRunnable<View> removeViewTask = new ViewUtils.WeakRunnable<View>() {

        @Override
        public void run(@Nonnull View view) {
            removeView(view);
        }
    };

    private static final ViewUtils.WeakRunnable<View> hideViewTask = new ViewUtils.WeakRunnable<View>() {

        @Override
        public void run(@Nonnull View view) {
            view.setVisibility(GONE);
        }
    };

	/**
	 * shouldAnimate must run before the task is stored, because when no animation is pending it
	 * runs and clears every child's onRemove; storing the task first would make this removal
	 * happen at once, with no slide.
	 */
	public void animateRemove(View v, ViewUtils.WeakRunnable<View> task) {
        shouldAnimate();

        LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.onRemove = task;

		requestLayout();
	}

    /**
     * The animation is not started here; the next onLayout merges it with the child's translation
     * into one set and then clears it.
     */
    public void animateChild(View v, Animation animation) {
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.animation = animation;

        shouldAnimate();

        requestLayout();
    }

	protected boolean animate = false;
    public void shouldAnimate() {
        // If we're *not* planning on animating, we need to clear out any active removals so they don't jump later.
        if(!animate) {
            // Pending removals are finished at once and old animations are dropped, so the new
            // pass starts from settled positions.
            for(int ichild = 0; ichild < getChildCount(); ichild++) {
                View child = getChildAt(ichild);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if(lp.onRemove != null) {
                    lp.onRemove.run(child);
                    lp.onRemove = null;
                }
                child.setAnimation(null);
            }
        }

        animate = true;

        ViewParent parent = getParent();
        // An enclosing AnimatedLinearLayout repeats this upward on its own, so the walk stops at
        // the first match of either kind.
        while(parent != null) {
            if(parent instanceof AnimatedLinearLayout) {
                ((AnimatedLinearLayout) parent).shouldAnimate();
                break;
            } else if(parent instanceof TristanScrollView) {
                ((TristanScrollView) parent).anchorNextLayout(getDuration());
                break;
            }
            parent = parent.getParent();
        }
    }

	/**
	 * Each child's rect after the last layout, already shifted by pending removals; onLayout
	 * measures movement against it and replaces the whole map each pass.
	 */
	private HashMap<View, Rect> view_to_location = new HashMap<View,Rect>();
	private int[] drawing_order = null;
	
	protected void init() {
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(super.generateLayoutParams(p));
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

    @Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Identity order is used until onLayout has filled an array large enough for all children.
		if(drawing_order == null || drawing_order.length < childCount) {
			return i;
		}
		return drawing_order[i];
	}

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        boolean result;
        // Clipping from clipX/clipY to the layout's far edge hides the part of an entering or
        // leaving child above or left of that line, so it appears to slide out from under its
        // neighbour.
        if(lp.clipX > 0 || lp.clipY > 0) {
            int restoreTo = canvas.save();
            canvas.clipRect(lp.clipX, lp.clipY, getWidth(), getHeight());
            result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(restoreTo);
        } else {
            result = super.drawChild(canvas, child, drawingTime);
        }
        return result;
    }

    protected int getDuration() { return K_DEFAULT_ANIMATION_DURATION; }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Reset the dx/dy for each view.  Note that we don't actually dispatch any animation for these changes.  Our parents are always
		// animating their children, so we let the animate-change dispatch travel up, and the parent layouts will then animate us.
		for(int ichild = 0; ichild < getChildCount(); ichild++) {
			View child = getChildAt(ichild);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Nested AnimatedLinearLayouts write their shift into these during super.onLayout
			// below, so stale values must be cleared first.
			lp.dyTo = 0;
			lp.dxTo = 0;
			
			// Clips are kept while an animation is still running, so a re-layout does not expose a
			// half-hidden child.
			if(child.getAnimation() == null || child.getAnimation().hasEnded()) {
				lp.clipY = 0;
				lp.clipX = 0;
			}
		}
	
		super.onLayout(changed, l, t, r, b);

		// If we've had a change from above, go ahead and animate.
		boolean shouldAnimate = animate;
		// A nested layout's shift also forces animation, so that siblings follow it.
		if(!shouldAnimate) {
			for(int ichild = 0; ichild < getChildCount(); ichild++) {
				View v = getChildAt(ichild);
				if(v.getVisibility() != GONE) {
					LayoutParams lp = (LayoutParams) v.getLayoutParams();
					if(lp.dxTo != 0 || lp.dyTo != 0) {
						shouldAnimate = true;
						break;
					}
				}
			}
		}
		
		HashMap<View, Rect> view_to_new_location = new HashMap<View, Rect>();

		// Create the new drawing order if it's not the right size.
		if(drawing_order == null || drawing_order.length < getChildCount()) {
			drawing_order = new int[getChildCount()];			
		}
		
		// Views that were already laid out are drawn in front; new and gone views go to the back.
		int iorderBack = 0;
		int iorderFront = getChildCount() - 1;

		// dx/dy to next item.
		int xEntry = 0;
		int yEntry = 0;
		// Running offset for later children, built from removals in progress and nested shifts.
		int dxTo = 0;
		int dyTo = 0;

		for(int ichild = 0; ichild < getChildCount(); ichild++) {
			View v = getChildAt(ichild);
			LayoutParams lp = (LayoutParams) v.getLayoutParams();

			if(v.getVisibility() == GONE) {
				drawing_order[iorderBack++] = ichild;
				// If we're removing an item, we need to go ahead and dispatch the removal.
				if(lp.onRemove != null) {
					lp.onRemove.run(v);
					lp.onRemove = null;
				}
			} else {
				
				if(shouldAnimate) {
					int dx = 0, dy = 0;
					Rect rect = view_to_location.get(v);
					if(rect != null) {
						// Start offset is the old position minus the new one: an old top of 120
						// and a new top of 80 give dy 40, so the child slides up 40 pixels.
						dx = rect.left - v.getLeft();
						dy = rect.top - v.getTop();
						
						// This relies on views existing in the underlying list - we build up rects after we lay out all the children.
						xEntry = rect.right;
						yEntry = rect.bottom;

						drawing_order[iorderFront--] = ichild;
					} else {
						if(getOrientation() == VERTICAL) {
							dx = 0;
						} else {
							dx = xEntry - v.getRight();
						}
						
						if(getOrientation() == VERTICAL) {
							// The new child's bottom starts on the previous child's old bottom:
							// with yEntry 100 and a new child laid out from 100 to 150, dy is -50,
							// and clipY 100 hides it until it moves down.
							dy = yEntry - v.getBottom();
						} else {
							dy = 0;
						}

						// It was missing in the past, so we're coming in.
						lp.clipX = getOrientation() == VERTICAL ? 0 : xEntry + dxTo;
						lp.clipY = getOrientation() == VERTICAL ? yEntry + dyTo : 0;

						drawing_order[iorderBack++] = ichild;
					}
					
					if(lp.onRemove != null) {
						// A child being removed stays laid out, slides back by its own size plus
						// margins and is clipped at its own top, while every later child moves up
						// by the same amount; height 40 with margins 5 and 5 changes dyTo by -50.
						lp.clipX = getOrientation() == VERTICAL ? 0 : v.getLeft() - lp.leftMargin + dxTo;
						lp.clipY = getOrientation() == VERTICAL ? v.getTop() - lp.topMargin + dyTo : 0;

						int w = getOrientation() == VERTICAL ? 0 : v.getWidth() + lp.leftMargin + lp.rightMargin;
						int h = getOrientation() == VERTICAL ? v.getHeight() + lp.topMargin + lp.bottomMargin: 0;
						
						dxTo -= w;
						dyTo -= h;
					}
					
					if(dx != 0 || dy != 0 || dxTo != 0 || dyTo != 0 || lp.animation != null || lp.onRemove != null) {
						// Translate the animation using the starting location.
						Animation animation = new TranslateAnimation(dx, dxTo, dy, dyTo);
                        animation.setDuration(getDuration());

                        if(lp.animation != null) {

                            // AnimationSet(false) lets each animation keep its own interpolator;
                            // the requested animation is used up here.
                            AnimationSet animationSet = new AnimationSet(false);
                            animationSet.addAnimation(animation);
                            animationSet.addAnimation(lp.animation);
                            animationSet.setDuration(getDuration());

                            animation = animationSet;

                            lp.animation = null;
                        }

						Animations.AnimationBuilder builder = Animations.serial(animation);
						if(lp.onRemove != null) {
							builder.afterwards(new Animations.AnimationEvent() {
                                @Override
								public void fired(Animation animation, final View child) {
                                    // The task runs only if it is still the one attached when the
                                    // slide finished, so a task that was replaced, or already run
                                    // by a flush, does not run twice.
                                    if(lp.onRemove != null) {
                                        final ViewUtils.WeakRunnable<View> onRemove = lp.onRemove;
                                        ViewUtils.postOrCleanup(child, new Runnable() {
                                            @Override
                                            public void run() {
                                                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                                                if (lp.onRemove == onRemove) {
                                                    onRemove.run(child);
                                                }
                                                lp.onRemove = null;
                                            }
                                        });
                                    }
								}
							});
						}
						builder.start(v);
					}
				} else {
					drawing_order[iorderBack++] = ichild;
				}
				
				// Children being removed are left out; all others are stored at their target
				// position after this pass's shift.
				if(lp.onRemove == null) {
					view_to_new_location.put(
							v,
							new Rect(
								v.getLeft() + dxTo,
								v.getTop() + dyTo,
								v.getRight() + dxTo,
								v.getBottom() + dyTo
								)
							);
				}
				
				// Afterwards dxTo/dyTo include this child's nested shift, while lp keeps the
				// offset applied to the child itself: with a running dyTo of -50 and lp.dyTo 20,
				// dyTo becomes -30 and lp.dyTo becomes -50.
				dxTo += lp.dxTo;
				dyTo += lp.dyTo;
				
				lp.dxTo = dxTo - lp.dxTo;
				lp.dyTo = dyTo - lp.dyTo;
			}
		}
		
		// A net shift is written into the LayoutParams of each ancestor whose own parent is an
		// AnimatedLinearLayout, so that parent moves it together with its later siblings.
		if(dxTo != 0 || dyTo != 0) {
			View parent = this;
			while(true) {
				if(parent == null) {
					break; // no parent
				}
				
				ViewParent atparent = parent.getParent(); // check if parent->atparent
				if(!(atparent instanceof View)) { // if there is no atparent or atparent isn't a view
					break;
				}
				
				if(parent.getParent() instanceof AnimatedLinearLayout) {
					LayoutParams lp =  (LayoutParams) parent.getLayoutParams();
					lp.dxTo = dxTo;
					lp.dyTo = dyTo;
					
					parent.setLayoutParams(lp);
				}
				
				parent = (View) parent.getParent();
			}
		}
		
		// Clearing the flag makes the next layout animate only on a new request or a nested shift.
		animate = false;
		view_to_location = view_to_new_location;
	}

	/**
	 * Per-child state: onRemove is the deferred task, dxTo/dyTo hold the nested shift during
	 * layout and the child's own applied offset after it, and clipX/clipY give the clip line for
	 * drawChild.
	 */
	public static class LayoutParams extends LinearLayout.LayoutParams {
		public ViewUtils.WeakRunnable<View> onRemove = null;

		public int dxTo = 0;
		public int dyTo = 0;
		
		public int clipX = 0;
		public int clipY = 0;

        public Animation animation = null;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int width, int height, float weight) {
			super(width, height, weight);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams lp) {
			super(lp);
		}

		/**
		 * The MarginLayoutParams constructor copies only size and margins, so weight and gravity
		 * are set here.
		 */
		public LayoutParams(LinearLayout.LayoutParams lp) {
			super((ViewGroup.MarginLayoutParams)lp); // Explicitly cast to superclass so that it does not hit an ambiguity during compilation
			this.weight = lp.weight;
			this.gravity = lp.gravity;
		}

		public LayoutParams(ViewGroup.MarginLayoutParams lp) {
			super(lp);
		}
	}

    @Override
    public Rect getChildRectForAutoscroll(View child, boolean preLayout) {
        Rect rect_return = null;

        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if(!preLayout) {
            if(lp.onRemove == null && child.getVisibility() == VISIBLE) {
                rect_return = new Rect(
                        Math.max(lp.clipX, lp.dxTo + child.getLeft()),
                        Math.max(lp.clipY, lp.dyTo + child.getTop()),
                        child.getRight() + lp.dxTo,
                        child.getBottom() + lp.dyTo
                );
            }
        } else {
            rect_return = view_to_location.get(child);
        }

        return rect_return;
    }
}
