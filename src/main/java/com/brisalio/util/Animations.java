package com.brisalio.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Factory for AnimationBuilder. Fades default to 300 ms, slides and scales to 200 ms.
 */
abstract public class Animations
{

	/**
	 * Builds an AlphaAnimation that fades in an object.
	 */
	public static AnimationBuilder fadeIn() {
		return fadeIn(300);
	}

	/**
	 * @see #fadeIn()
	 */
	public static AnimationBuilder fadeIn(long durationMillis) {
		AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		fadeIn.setDuration(durationMillis);
		
		return new AnimationBuilder(fadeIn)
			.skipIf(new Predicate<View>() {

				@Override
				public boolean apply(View input) {
					// Skips the fade-in when the view is already visible and laid out, for example
					// VISIBLE at 100x50 with no animation. If an animation is still running, the
					// fade is skipped only if its current alpha is exactly 1, so a view in mid
					// fade-out still fades back in.
					boolean done = input.getVisibility() == View.VISIBLE 
							&& input.getWidth() > 0 
							&& input.getHeight() > 0;
					
					if (done) {
						Animation prevAnimation = input.getAnimation();
						if (prevAnimation != null) {
							Transformation result = new Transformation();
							boolean isAnimating = prevAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
										result);
							if (isAnimating) {
								done = result.getAlpha() == 1.f;
							}
						}
					}
					return done;
				}
			})
			.before(new AnimationEvent() {

				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						// Makes a GONE or INVISIBLE view visible before the fade so that the fade
						// can be seen.
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	/**
	 * Animates the fadeOut of a View, and sets the animation view's visibility to <tt>GONE</tt>. 
	 */
	public static AnimationBuilder fadeOut() {
		return fadeOut(300);
	}
	
	/**
	 * Animates the fadeOut of a View, and sets the animation view's visibility to <tt>GONE</tt> after animation completes. 
	 */
	public static AnimationBuilder fadeOut(long durationMillis) {
		return fadeOut(durationMillis, View.GONE);
	}

	/**
	 * Returns an alpha animation that fades to zero. 
	 * The animation view's visibility will be set to the <tt>finalVisibility</tt> value after animation completes.
	 */
	public static AnimationBuilder fadeOut(long durationMillis, final int finalVisibility) {
		AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(durationMillis);
		
		return new AnimationBuilder(fadeOut)
			.skipIf(new Predicate<View>(){
				@Override
				public boolean apply(View input) {
					// Only GONE views are skipped. An INVISIBLE view still plays the fade-out.
					return input.getVisibility() == View.GONE;
				}
			})
			.afterwards(new AnimationEvent() {

				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						// A negative finalVisibility leaves visibility unchanged. With fillAfter
						// the last frame stays on screen, so visibility is also left alone.
						if (finalVisibility >= 0 && !animation.getFillAfter()) {
							host.setVisibility(finalVisibility);
						}
					}
				}
			});
	}

	public static AnimationBuilder fade(boolean in) {
		return fade(in, 300);
	}

	/**
	 * Returns a fadeIn or fadeOut animation depending upon the boolean 'fadeInElseFadeOut'
	 * @see #fadeIn(long)
	 * @see #fadeOut(long)
	 */
	public static AnimationBuilder fade(boolean fadeInElseFadeOut, long millis) {
		if (fadeInElseFadeOut)
			return fadeIn(millis);
		return fadeOut(millis);
	}

	/**
	 * Animation that slides an object into place.
	 * @param dx is the horizontal offset from the place the object will fill
	 * @param dy is the vertical offset from the place the object will fill
	 */
	public static AnimationBuilder slideFrom(int dx, int dy) {
		return slideFrom(200, dx, dy);
	}

	/**
	 * @see #slideFrom(int, int)
	 */
	public static AnimationBuilder slideFrom(long duration, int dx, int dy) {
		// Offsets are in pixels. slideFrom(-100, 0) starts 100 px left of the final place.
		TranslateAnimation slideAnimation = new TranslateAnimation(dx, 0, dy, 0);
		slideAnimation.setInterpolator(new AccelerateInterpolator());
		slideAnimation.setDuration(duration);
		return new AnimationBuilder(slideAnimation)
			.before(new AnimationEvent() {

				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	/**
	 * Animation that ends with an object being diplaced from its original spot.
	 * @param dx is the horizontal offset from the place the object originally filled
	 * @param dy is the vertical offset from the place the object originally filled
	 */
	public static AnimationBuilder slideTo(int dx, int dy) {
		return slideTo(200, dx, dy);
	}

	/**
	 * @see #slideTo(int, int)
	 */
	public static AnimationBuilder slideTo(long duration, final int dx, final int dy) {
		return slideTo(duration, View.GONE, dx, dy);
	}
	
	/**
	 * @see #slideTo(long, int, int)
	 */
	public static AnimationBuilder slideTo(long duration, final int finalVisibility, final int dx, final int dy) {
		TranslateAnimation slideOff = new TranslateAnimation(0, dx, 0, dy);
		slideOff.setInterpolator(new DecelerateInterpolator());
		slideOff.setDuration(duration);
		
		return new AnimationBuilder(slideOff)
			.before(new AnimationEvent() {
	
				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			})
			.afterwards(new AnimationEvent() {

				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						if (finalVisibility >= 0 && !animation.getFillAfter()) {
							host.setVisibility(finalVisibility);
						}
					}
				}
			});
	}

	/**
	 * Animation that scales from (relative positive value) to its current state
	 */
	public static AnimationBuilder scaleFrom(float relativeScale, View centerOnView) {
		// The pivot is the view's centre, using integer division: a 201x100 view gives (100, 50).
		return scaleFrom(relativeScale, centerOnView.getWidth()/2, centerOnView.getHeight()/2);
	}

	/**
	 * Animation that scales from (relative positive value) to its current state
	 */
	public static AnimationBuilder scaleFrom(float relativeScale, int focusX, int focusY) {
		return scaleFrom(200, relativeScale, focusX, focusY);
	}

	/**
	 * @see #scaleFrom(float, int, int)
	 */
	public static AnimationBuilder scaleFrom(long duration, float relativeScale, View centerOnView) {
		return scaleFrom(duration, relativeScale, centerOnView.getWidth()/2, centerOnView.getHeight()/2);
	}

	/**
	 * @see #scaleFrom(float, int, int)
	 */
	public static AnimationBuilder scaleFrom(long duration, float relativeScale, int focusX, int focusY) {
		// The pivot is in pixels relative to the view. relativeScale 0.5 starts at half size.
		ScaleAnimation animation = new ScaleAnimation(relativeScale, 1, relativeScale, 1, focusX, focusY);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	/**
	 * Animation that scales from its current state to (relative positive value) 
	 */
	public static AnimationBuilder scaleTo(float relativeScale, View centerOnView) {
		return scaleTo(relativeScale, centerOnView.getWidth()/2, centerOnView.getHeight()/2);
	}

	/**
	 * Animation that scales from its current state to (relative positive value) 
	 */
	public static AnimationBuilder scaleTo(float relativeScale, int focusX, int focusY) {
		return scaleTo(200, relativeScale, focusX, focusY);
	}

	/**
	 * Animation that scales from its current state to (relative positive value) 
	 */
	public static AnimationBuilder scaleTo(long duration, float relativeScale, View centerOnView) {
		return scaleTo(duration, relativeScale, centerOnView.getWidth()/2, centerOnView.getHeight()/2);
	}

	/**
	 * Animation that scales from its current state to (relative positive value) 
	 */
	public static AnimationBuilder scaleTo(long duration, float relativeScale, int focusX, int focusY) {
		return scaleTo(duration, View.GONE, relativeScale, focusX, focusY);
	}
	
	/**
	 * Animation that scales from its current state to (relative positive value) 
	 */
	public static AnimationBuilder scaleTo(long duration, final int finalVisibility, float relativeScale, int focusX, int focusY) {
		ScaleAnimation animation = new ScaleAnimation(1, relativeScale, 1, relativeScale, focusX, focusY);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(duration);
		return new AnimationBuilder(animation)
			.before(new AnimationEvent() {
				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						host.setVisibility(View.VISIBLE);
					}
				}
			})
			.afterwards(new AnimationEvent() {

				@Override
				public void fired(Animation animation, @Nullable View host) {
					if (host != null) {
						if (finalVisibility >= 0 && !animation.getFillAfter()) {
							host.setVisibility(finalVisibility);
						}
					}
				}
			});
	}

	/*
	 * Multiple animations through a set
	 */
	
	/**
	 * Runs animations simultaneously.  
	 * This Animation event is a proxy for them.  Use it like any other animation to play the animations you passed.
	 * 
	 * <p>Use the delay() method to make a placeholder animation with a duration.
	 */
	public static AnimationBuilder parallel(Animation... animations) {
		return parallel(true, animations);
	}

	/**
	 * Same as #parallel(Animation...) with the ability to force the duration of the simultaneous animations
	 */
	public static AnimationBuilder parallel(long durationMillis, Animation... animations) {
		AnimationBuilder parallelAnimation = parallel(true, animations);
		// Replaces the duration computed from the children.
		parallelAnimation.animation().setDuration(durationMillis);
		return parallelAnimation;
	}

	/**
	 * Same as #parallel(Animation...) with the ability to force the duration and interpolator of the simultaneous animations
	 */
	public static AnimationBuilder parallel(boolean applyFirstInterpolatorToAll, Animation... animations) {
		// Needs at least one animation when applyFirstInterpolatorToAll is true, because
		// animations[0] is read.
		AnimationSet animationSet = new AnimationSet(applyFirstInterpolatorToAll);
		// The set duration is the longest child duration, but never under 300 ms. For example, 200
		// and 500 give 500, and 100 and 200 give 300. It is applied only together with the first
		// interpolator. Otherwise each child keeps its own duration.
		long duration = 300;
		for (Animation animation : animations) {
			animationSet.addAnimation(animation);
			duration = Math.max(duration, animation.getDuration());
		}
		if (applyFirstInterpolatorToAll) {
			animationSet.setInterpolator(animations[0].getInterpolator());
			animationSet.setDuration(duration);
		}
		return new AnimationBuilder(animationSet);
	}

	/**
	 * Runs animations one-at-a-time.  
	 * This Animation event is a proxy for them.  Use it like any other animation to play the animations you passed.
	 */
	public static AnimationBuilder serial(Animation... animations) {

		// Returns null when no animations are given.
		AnimationBuilder serialAnimation = null;
		AnimationBuilder lastAnimation = null;
		for (Animation animation : animations) {
			if (serialAnimation == null) {
				serialAnimation = new AnimationBuilder(animation);
				lastAnimation = serialAnimation;
			} else {
				final AnimationBuilder nextAnimation = new AnimationBuilder(animation);
				lastAnimation.afterwards(new AnimationEvent() {

					@Override
					public void fired(Animation endedAnimation, @Nullable View endedHost) {
						if (endedHost != null) {
							nextAnimation.start(endedHost);
						}
					}
				});
				lastAnimation = nextAnimation;
			}
		}
		return serialAnimation;
	}

	/**
	 * Returns an animation with the designated duration
	 */
	public static Animation delay(long length) {
		// Applies no transformation and only takes up time. Useful as a placeholder in parallel().
		Animation animation = new Animation() {};
		animation.setDuration(length);
		return animation;
	}

	/*
	 * Animation builder class
	 */

	/**
	 * View is not loaded into animation until {@code start()} is called.
	 * Handlers are added through {@code before(AnimationEvent)}, {@code afterwards(AnimationEvent)}
	 * and {@code each(AnimationEvent)}.
	 * @see AnimationEvent
	 */
	static public class AnimationBuilder
	{
		/**
		 * Runs each list in registration order. host stays null until start() sets it.
		 */
		static public class AnimationResultListener implements Animation.AnimationListener
		{
			private final List<AnimationEvent> onStartTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onEndTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onRepeatTasks = Lists.newLinkedList();
			private View host;

			public AnimationResultListener(View host) {
				this.host = host;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				for (AnimationEvent task : onStartTasks) {
					task.fired(animation, host);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				for (AnimationEvent task : onEndTasks) {
					task.fired(animation, host);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				for (AnimationEvent task : onRepeatTasks) {
					task.fired(animation, host);
				}
			}
		}

		private final Animation animation;
		private final AnimationResultListener listener;
		private View host;
		private final Set<Predicate<View>> skipIfPredicates = Sets.newHashSet();

		private AnimationBuilder(Animation animation) {
			this.animation = animation;
			listener = new AnimationResultListener(host);
			// An Animation holds a single listener. Wrapping the same Animation in another builder
			// replaces this one, and its handlers stop firing.
			animation.setAnimationListener(listener);
		}

		/**
		 * @param animation is the secondary animation that is loaded into the animation through <tt>AnimationBuilder()</tt> at the <tt>start()</tt> call of this animation on the view
		 */
		private AnimationBuilder(Animation animation, View host) {
			this.host = host;
			this.animation = animation;
			listener = new AnimationResultListener(host);
			animation.setAnimationListener(listener);
		}

		public AnimationBuilder skipIf(Predicate<View> skip) {
			skipIfPredicates.add(skip);
			return this;
		}

		public AnimationBuilder noSkip() {
			skipIfPredicates.clear();
			return this;
		}

		public Animation animation() {
			return animation;
		}

		/**
		 * Sets fill after on this animation and returns this animation
		 */
		public AnimationBuilder fillAfter() {
			animation().setFillAfter(true);
			return this; 
		}

		/**
		 * Sets repeat count to infinity
		 */
		public AnimationBuilder repeatInfinitely() {
			return repeat(Animation.INFINITE);
		}
		
		/**
		 * Repeat animation infinitely
		 * @param animationRepeatMode either Animation.RESTART or Animation.REVERSE
		 */
		public AnimationBuilder repeatInfinitely(int animationRepeatMode) {
			return repeat(Animation.INFINITE, animationRepeatMode);
		}

		/**
		 * Sets repeat count to {@code repeatCount}
		 */
		public AnimationBuilder repeat(int repeatCount) {
			return repeat(repeatCount, Animation.RESTART);
		}

		/**
		 * Sets repeat count to {@code repeatCount} and mode to {@code animationRepeatMode}
		 * @param animationRepeatMode either Animation.RESTART or Animation.REVERSE
		 */
		public AnimationBuilder repeat(int repeatCount, int animationRepeatMode) {
			animation().setRepeatCount(repeatCount);
			animation().setRepeatMode(animationRepeatMode);
			return this; 
		}

		/**
		 * When this animation is run on a view, the {@code startHandler} will be run immediately before it.  
		 * If the animation has already started, the handler is run right away.
		 * @see AnimationEvent
		 */
		public AnimationBuilder before(AnimationEvent startHandler) {
			// With a started animation the handler runs at once with the current host, which may
			// still be null.
			if (animation().hasStarted()) {
				startHandler.fired(animation(), host);
			} else {
				listener.onStartTasks.add(startHandler);
			}
			return this;
		}

		/**
		 * When this animation is run on a view, the {@code endHandler} will be run immediately after it.  
		 * If the animation has already ended, the handler is run right away.
		 * @see AnimationEvent
		 */
		public AnimationBuilder afterwards(AnimationEvent endHandler) {
			if (animation().hasEnded()) {
				endHandler.fired(animation(), host);
			} else {
				listener.onEndTasks.add(endHandler);
			}
			return this;
		}

		/**
		 * When this animation is run on a view, the {@code repeatHandler} will be run immediately after each repetition.  
		 * @see AnimationEvent
		 */
		public AnimationBuilder each(AnimationEvent repeatHandler) {
			listener.onRepeatTasks.add(repeatHandler);
			return this;
		}

		/**
		 * Plays a view with the current AnimationBuilder set.
		 * @return true if there will be an animation being played, false otherwise.
		 */
		public boolean start(View host) {
			this.host = host;
			listener.host = host;
			boolean skip = skipStart();
			// Clears any animation already attached to the host before this one starts.
			host.setAnimation(null);
			Animation animation = animation();
			// A zero duration without fillAfter, or any matching skip predicate, runs the start
			// and end handlers synchronously. Visibility changes are then still applied without
			// playing anything.
			if ((animation.getDuration() == 0 && !animation.getFillAfter()) || skip) {
				listener.onAnimationStart(animation);
				listener.onAnimationEnd(animation);
				return false;
			}
			host.startAnimation(animation);
			return true; 
		}

		private boolean skipStart() {
			// Predicates are kept in a HashSet, so the same predicate object counts once, and
			// evaluation order is unspecified.
			for (Predicate<View> predicate : skipIfPredicates) {
				if (predicate.apply(host)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Appends a new animation to this one, started on the host once this one ends.
		 * This animation must have been started first.
		 * @return the newly-appended animation
		 */
		public AnimationBuilder sequence(final AnimationBuilder nextAnimation) {
			Preconditions.checkNotNull(host, "Start the animation first.");
			afterwards(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, @Nullable View host) {
					// Starts on the host passed to the end event, which is the one given to
					// start().
					nextAnimation.start(host);
				}
			});
			return nextAnimation;
		}

		/**
		 * Appends a new animation to this one, started on the host once this one ends.
		 * This animation must have been started first.
		 * @return a new AnimationBuilder with {@code nextAnimation} set. 
		 */
		public AnimationBuilder sequence(final Animation nextAnimation) {
			Preconditions.checkNotNull(host, "Start the animation first.");
			afterwards(new AnimationEvent() {
				
				@Override
				public void fired(Animation animation, @Nullable View host) {
					// Starts the raw animation on this builder's host. The returned builder wraps
					// it with the same host, so handlers added to it run around nextAnimation.
					AnimationBuilder.this.host.startAnimation(nextAnimation);
				}
			});
			return new AnimationBuilder(nextAnimation, host);
		}
	}

	static public interface AnimationEvent
	{
		void fired(Animation animation, @Nullable View host);
	}
}
