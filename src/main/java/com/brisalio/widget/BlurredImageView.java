/*
 * Shows a blurred copy of its first child on top of it, in an ImageView overlay added as a further
 * child, whose opacity stands for the blur amount from 0 to 1. Each blur pass draws the child into
 * a downscaled bitmap on the calling thread, blurs it with RenderScript in a task submitted
 * through Threading, and posts the result back to install the overlay and notify listeners. The
 * counters blurOp and blurOpComplete number the passes, so a result is applied only if no newer
 * pass has started and the cache has not been cleared since. Unless disabled, each layout starts a
 * new pass.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.util.List;

import javax.annotation.Nonnull;

public class BlurredImageView extends FrameLayout {
	public interface Listener {
		public void didBlurContents(BlurredImageView blurredImageView);
	}

	private final List<Listener> listeners = Lists.newLinkedList();
	private boolean autoblurOnLayout = true;

	private ImageView blurredImageView = null;

	/**
	 * Overlay opacity, kept in 0..1; 0 means the overlay is hidden.
	 */
	private float blurAmount = 1.0f;

	private int blurRadius = 25;
	/**
	 * blurOp numbers the newest pass started and blurOpComplete the last one applied; they differ
	 * while a pass is pending.
	 */
	private int blurOp = 0;
	private int blurOpComplete = 0;

	public BlurredImageView(Context context) {
		super(context);
	}

	public BlurredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BlurredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BlurredImageView);
		blurAmount = a.getFloat(R.styleable.BlurredImageView_blurAmount,
				blurAmount);
		blurRadius = a.getInt(R.styleable.BlurredImageView_blurRadius,
				blurRadius);
		a.recycle();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public int getBlurRadius() {
		return blurRadius;
	}

	public void setBlurRadius(int blurRadius) {
		this.blurRadius = blurRadius;
		updateBlurredContent();
	}

	/** @deprecated Use setBlurRadius instead. */
	@Deprecated
	public void setMaxBlur(int maxBlur) {
		setBlurRadius(maxBlur);
	}

	public Drawable getBlurDrawable() {
		return blurredImageView == null ? null : blurredImageView.getDrawable();
	}

	public void updateBlurAmount(float pctTo) {
		updateBlurAmountAnimated(pctTo, 0);
	}

	public void updateBlurAmountAnimated(float newBlurAmount, long ms) {
		// Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
		final float blurAmountTo = Math.min(Math.max(newBlurAmount, 0f), 1f);

		if (blurAmountTo == blurAmount) {
			return;
		}

		// There is nothing to fade out, so no blur pass is started.
		if (blurAmountTo == 0f && blurredImageView == null) {
			blurAmount = blurAmountTo;
			return;
		}

		createBlurImage();
		// The overlay is still missing while a pass is pending; the stored amount is applied when
		// that pass installs the overlay.
		if (blurredImageView != null) {
			AlphaAnimation animation = new AlphaAnimation(blurAmount,
					blurAmountTo);
			animation.setDuration(ms);

			// When fading to 0, the overlay is hidden once the animation ends.
			if (blurAmountTo == 0f) {
				animation.setAnimationListener(new AnimationListenerBase(null) {
					@Override
					public void onAnimationEnd(Animation animation) {
						super.onAnimationEnd(animation);

						if (blurredImageView != null) {
							blurredImageView.setVisibility(View.INVISIBLE);
						}
					}
				});
			} else {
				// Keeps the partial alpha after the animation ends; a target of 1 needs no fill,
				// since the overlay is fully opaque without an animation.
				if (blurAmountTo < 1f) {
					animation.setFillAfter(true);
				}
				blurredImageView.setAnimation(null);
			}
			blurredImageView.startAnimation(animation);
			blurredImageView.setVisibility(View.VISIBLE);
			blurAmount = blurAmountTo;
		} else {
			blurAmount = blurAmountTo;
		}
	}

	public void updateBlurredContent() {
		updateBlurImage();
	}

	/** @deprecated Use updateBlurAmountAnimated instead. */
	@Deprecated
	public void animateBlur(float pctTo, long ms) {
		updateBlurAmountAnimated(pctTo, ms);
	}

	/** @deprecated Use updateBlurredContent instead. */
	@Deprecated
	public void rebuildBlurCache() {
		updateBlurredContent();
	}

	/************** HELPER METHODS ***************/

	private void createBlurImage() {
		// Starts a pass only if there is no overlay and no pass is pending.
		if (blurredImageView == null && blurOp == blurOpComplete) {
			updateBlurImage();
		}
	}

	private void updateBlurImage() {
		if (getChildCount() == 0) {
			return;
		}

		final View v = this.getChildAt(0);
		// A child that has not been laid out yet has zero size and cannot be drawn into a bitmap.
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			return;
		}

		// Tries 1/4 scale, then 1/8, then 1/16 when the bitmap cannot be allocated; an 800x600
		// child first gives a 200x150 bitmap. If all three fail, no pass starts.
		for (int scale = 4; scale <= 16; scale *= 2) {
			try {
				final Bitmap bitmap = Bitmap
						.createBitmap(v.getWidth() / scale, v.getHeight() / scale,
								Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				final Matrix m = new Matrix();
				m.postScale(1f / scale, 1f / scale);

				canvas.setMatrix(m);
				v.draw(canvas);

				// Each pass gets a new number, which the posted result compares with blurOp.
				final int newBlurOp = ++blurOp;
				Threading.submitFor(this, new Threading.Task<BlurredImageView>() {
					@Override
					public void run(@Nonnull BlurredImageView scope) {
						scope.updateBlurImageBackground(bitmap, newBlurOp);
					}
				});
				break;
			} catch (OutOfMemoryError e) {
				// Not enough memory: retry with a smaller bitmap
			}
		}
	}

	/**
	 * Runs in the submitted task: it blurs the bitmap in place, then posts the rest to the view. A
	 * result whose number is no longer blurOp is dropped.
	 */
	protected void updateBlurImageBackground(final Bitmap bitmap,
		final int newBlurOp) {
		blurImage(getContext(), blurRadius, bitmap);

		ViewUtils.postOrCleanup(this, new Runnable() {
			@Override
			public void run() {
				if (newBlurOp == blurOp) {
					BlurredImageView.this.blurOpComplete = newBlurOp;

					if (blurredImageView == null) {
						blurredImageView = new ImageView(getContext());
						blurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						addView(blurredImageView, FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT);

						// Applies an amount set while the pass was pending: 0 hides the overlay,
						// and a fraction is held by a zero-length fill-after animation.
						if (blurAmount == 0f) {
							blurredImageView.setVisibility(View.INVISIBLE);
						} else if (blurAmount != 1f) {
							AlphaAnimation animation = new AlphaAnimation(blurAmount,
									blurAmount);
							animation.setDuration(0);
							animation.setFillAfter(true);
							blurredImageView.startAnimation(animation);
						}
					}
					blurredImageView.setImageBitmap(bitmap);

					for (Listener listener : listeners) {
						listener.didBlurContents(BlurredImageView.this);
					}
				}
			}
		});
	}

	public void clearBlurCache() {
		// Moves both counters to one new value, so any pending result fails its number check and
		// createBlurImage may start a new pass.
		this.blurOp = this.blurOpComplete = ++this.blurOp;

		if (blurredImageView != null) {
			blurredImageView.setImageBitmap(null);
			removeView(blurredImageView);
			blurredImageView = null;
		}
		blurAmount = 0f;
		ViewUtils.cleanupPosts(this);
	}

	public void setAutoblurOnLayout(boolean autoblurOnLayout) {
		this.autoblurOnLayout = autoblurOnLayout;
	}

	/************** STATIC HELPER METHODS ****************/

	public static Bitmap createBlurredImage(final Context context,
		final Bitmap bitmap) {
		// Returns a new bitmap a third of the size, blurred with radius 25; a 900x600 input gives
		// 300x200.
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
				bitmap.getWidth() / 3, bitmap.getHeight() / 3, true);
		blurImage(context, 25, scaledBitmap);
		return scaledBitmap;
	}

	public static void blurImage(
		final Context context, int blurRadius, final Bitmap bitmap) {
		// Blurs the bitmap in place. Each pass swaps input and output, so the next pass blurs the
		// previous result. One pass runs for each started block of 25 in the radius, each at
		// min(radius, 25): a radius of 60 runs three passes at 25, a radius of 10 one pass at 10,
		// and a radius of 0 or less runs none. On an exception the trace is printed and the result
		// is not copied back.
		RenderScript rs = null;

		try {
			rs = RenderScript.create(context);
			Allocation input = Allocation.createFromBitmap(rs, bitmap,
					Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());

			// ScriptIntrinsicBlur accepts radii up to 25, so larger radii
			// are applied in several passes
			final int MAX_BLUR_RADIUS = 25;
			final int maxBlurAmount = Math.min(blurRadius, MAX_BLUR_RADIUS);

			for (int radius = blurRadius; radius > 0; radius -= MAX_BLUR_RADIUS) {
				ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
						input.getElement());
				script.setInput(input);
				script.setRadius(maxBlurAmount);
				script.forEach(output);

				Allocation tmp = input;
				input = output;
				output = tmp;
			}

			input.copyTo(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.destroy();
			}
		}
	}

	/************** LISTENERS ****************/

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout starts a pass that supersedes any pending one; no blur runs when
		// isInEditMode is true.
		if (!isInEditMode() && autoblurOnLayout) {
			updateBlurredContent();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewUtils.cleanupPosts(BlurredImageView.this);
	}

	/************** DEBUG ****************/

	@Override
	public String toString() {
		// Shows {b} when the overlay holds a blurred image and {_} otherwise.
		return super.toString() + " "
				+ (blurredImageView == null || blurredImageView.getDrawable() == null ? "{_}" : "{b}");
	}
}
