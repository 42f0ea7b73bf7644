package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.brisalio.util.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A layout that places a set of hot spot views over its first child,
 * scaling their locations to the size of that child.
 */
public class HotSpotLayout extends FrameLayout {

	/**
	 * Classes that implement this interface can represent
	 * "hot spots" to be managed by a HotSpotLayout view.
	 */
	public interface HotSpot {

		/**
		 * Generates a view to represent this hotspot.
		 * @param inactiveParent The HotSpotLayout.
		 * @param active Whether the hotspot view is currently active.
		 * @return A view for this hotspot.
		 * If it is determined that the hotspot should not be
		 * visible, null can be returned, and the hotspot
		 * will not be displayed.
		 * If active is false, the view will be a "lightweight"
		 * representation of the hotspot.
		 */
		public View getView(HotSpotLayout inactiveParent, boolean active);

		/**
		 * Returns the location of this hotspot relative to the location bounds
		 * of the layout's data source.
		 * @return The location of this hotspot.
		 */
		public Point getLocation();

		/**
		 * Return the anchor for the hotspot view for a specific offset.
		 * This method will be called with the fully activated hotspot
		 * view, as well as the inactive hotspot view.
		 * @param inactiveParent The HotSpotLayout element the hotspot was laid out on.
		 * @param hotSpotView The hotspot view whose anchor is being queried.
		 * @param active Whether the calling view is the active hotspot view.
		 * @param leftOff The leftward offset from the optimal placement
		 * of the anchor point in pixels.
		 * @param topOff The top offset from the optimal placement of the anchor point.
		 * @return Anchor The corner of the hotspot view that fits to the hotspot's location.
		 * Since this method can be called with a nonzero left and top offset, an implementation
		 * can return a different anchor based on how far off the optimal view is from the view's bounds.
		 */
		public Anchor getAnchor(HotSpotLayout inactiveParent, View hotSpotView, boolean active, int leftOff, int topOff);

		/**
		 * Determines whether the layout will offset the view to place
		 * it within the bounds of the hotspot layout.
		 * This should only be used with care because the view may not very well align with
		 * its anchor after it has been offset.
		 * @param inactiveParent The parent HotSpotLayout.
		 * @param hotSpotView The view that will be offset.
		 * @param active Whether the view is the active hotspot view.
		 * @param offsetX The optimal left offset of the hotspot in the x direction
		 * @param offsetY The optimal top offset of the hotspot in the y direction
		 * @return Whether the view will be offset to fit within the bounds.
		 * If this returns false, the view will not be offset.
		 */
		public boolean constrainToBounds(HotSpotLayout inactiveParent, View hotSpotView, boolean active, int offsetX,
				int offsetY);
	}

	/**
	 * An object that can supply information about {@link HotSpotLayout.HotSpot hot spots} to a layout.
	 * Subclasses will need to implement {@link #createHotSpots()} and {@link #getLocationBounds()}.
	 */
	public static abstract class DataSource {

		/**
		 * Created on the first getHotSpots() call and then kept, so later changes behind
		 * createHotSpots() are not seen by this data source.
		 */
		private Collection<? extends HotSpot> hotSpots;

		protected abstract Collection<? extends HotSpot> createHotSpots();

		public Collection<? extends HotSpot> getHotSpots() {
			if (hotSpots == null) {
				hotSpots = createHotSpots();
			}
			return hotSpots;
		}

		/**
		 * Gets the bounds of the {@link HotSpot} locations in relative pixels.
		 * Hot spots' real pixel locations are determined by scaling
		 * their relative location by the actual width and height of the
		 * views.
		 * For example, if a hot spot returns (20, 20) as its location,
		 * and this method returns a point of (50, 50), the hot spot will be drawn
		 * at 40% along the x axis, and at 40% along the y axis.
		 * If this method returns (100, 100), the hot spot will be drawn
		 * at 20%
		 * @return A Point representing the width and height of the hot spot locations.
		 */
		public abstract Point getLocationBounds();
	}

	/**
	 * A simple implementation of {@link HotSpot} that manages the view creation and location.
	 * Subclasses need to implement {@link #createView(HotSpotLayout, boolean)} and {@link #createLocation()}.
	 */
	public static abstract class AbstractHotSpot implements HotSpot {

		private View activeView;
		private View inactiveView;
		private Point location;

		/**
		 * Active and inactive views are cached separately, each created on its first request. A
		 * null from createView is not cached, so it is asked for again on the next call.
		 */
		@Override
		public View getView(HotSpotLayout inactiveParent, boolean active) {
			View view;
			if (active) {
				if (activeView != null) {
					view = activeView;
				} else {
                    view = createView(inactiveParent, true);
                    activeView = view;
                }
			} else {
                if (inactiveView != null) {
                    view = inactiveView;
                } else {
                    view = createView(inactiveParent, false);
                    inactiveView = view;
                }
            }
			return view;
		}

		protected abstract View createView(HotSpotLayout inactiveParent, boolean active);

		@Override
		public Point getLocation() {
			if (location == null) {
				location = createLocation();
			}
			return location;
		}

		protected abstract Point createLocation();

		@Override
		public Anchor getAnchor(HotSpotLayout inactiveParent, View hotSpotView, boolean active, int leftOff, int topOff) {
			// Centers the view on the hot spot whatever the overflow offsets are.
			return Anchor.CENTER;
		}

		@Override
		public boolean constrainToBounds(HotSpotLayout inactiveParent, View hotSpotView, boolean active, int offsetX,
				int offsetY) {
			// By default only the active view is shifted back inside the layout; inactive views
			// may stick out.
			return active;
		}

		/**
		 * Resets the references to the inactive and active views and the location,
		 * causing them to be regenerated.
		 */
		public void reset() {
            // The next getView or getLocation call builds new objects. updateHotSpots then sees a
            // different view instance and swaps it in.
            activeView = null;
            inactiveView = null;
            location = null;
		}
	}

	private DataSource dataSource;
	/**
	 * Keyed by hot spot, so hot spot equals/hashCode decide which view belongs to which spot and
	 * what contains() matches. Only inactive views live here; the active view is tracked on its
	 * own.
	 */
	private final Map<HotSpot, View> inactiveHotSpotViews = Maps.newHashMap();
	private boolean activateOnTouch, activateOnClick;

	private HotSpot activeHotSpot;
	private View activeHotSpotView;

	public HotSpotLayout(Context c) {
		this(c, null);
	}

	public HotSpotLayout(Context c, AttributeSet attrs) {
		this(c, attrs, 0);
	}

	public HotSpotLayout(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		// An empty default keeps dataSource non-null from construction on. Its (0, 0) bounds mean
		// locations are not scaled.
		setDataSource(new DataSource() {

			@Override
			protected Collection<? extends HotSpot> createHotSpots() {
				return ImmutableList.<HotSpot> of();
			}

			@Override
			public Point getLocationBounds() {
				return new Point(0, 0);
			}
		});

		// Touch activation is on and click activation is off unless the attributes say otherwise.
		TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.HotSpotLayout);
		setActivateOnTouch(a.getBoolean(R.styleable.HotSpotLayout_activateOnTouch, true));
		setActivateOnClick(a.getBoolean(R.styleable.HotSpotLayout_activateOnClick, false));
		a.recycle();
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		updateHotSpots();
	}

	public void setActivateOnTouch(boolean activateOnTouch) {
		this.activateOnTouch = activateOnTouch;
	}

	public void setActivateOnClick(boolean activateOnClick) {
		this.activateOnClick = activateOnClick;
		if (activateOnClick) {
			// Clicking the layout outside any hot spot view deactivates the current hot spot.
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					deactivate();
				}
			});
		} else {
			setClickable(false);
		}
	}

	public void deactivate() {
		activate(null);
	}

	/**
	 * Passing null deactivates. Every change rebuilds the views through updateHotSpots.
	 */
	public void activate(HotSpot hotSpot) {
		activeHotSpot = hotSpot;
		updateHotSpots();
	}

	public void updateHotSpots() {
		Collection<? extends HotSpot> hotspots = dataSource.getHotSpots();

		// Views of hot spots no longer in the data source are dropped first. The iterator's remove
		// keeps the loop valid while the map shrinks.
		for (Iterator<Map.Entry<HotSpot, View>> it = inactiveHotSpotViews.entrySet().iterator(); it.hasNext();) {
			Map.Entry<HotSpot, View> e = it.next();
			if (!hotspots.contains(e.getKey())) {
				removeView(e.getValue());
				it.remove();
			}
		}
		for (final HotSpot hotSpot : hotspots) {
			final View newHotSpotView = hotSpot.getView(this, false);
			final View oldHotSpotView;

			// Cache lookups
			if (newHotSpotView == null) {
				// A hot spot that now returns no view loses its map entry, so onLayout skips it.
				// Its old view is removed below.
				oldHotSpotView = inactiveHotSpotViews.remove(hotSpot);
			} else {
				oldHotSpotView = inactiveHotSpotViews.get(hotSpot);
			}

			// If the views are different, manage them as such.
			if (oldHotSpotView != newHotSpotView) {

				// Remove old view
				if (oldHotSpotView != null) {
					removeView(oldHotSpotView);
				}
				// If hotSpot wants a view, manage it
				if (newHotSpotView != null) {
					if (activateOnTouch) {
						newHotSpotView.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// On down, the parent is asked not to intercept, so a scrolling
								// ancestor keeps out of the press. Up or cancel releases that and
								// deactivates. The active view therefore shows only while the
								// finger is down. Other actions are not consumed.
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									getParent().requestDisallowInterceptTouchEvent(true);
									activate(hotSpot);
								} else if (event.getAction() == MotionEvent.ACTION_CANCEL
										|| event.getAction() == MotionEvent.ACTION_UP) {
									getParent().requestDisallowInterceptTouchEvent(false);
									deactivate();
								} else {
									return false;
								}
								return true;
							}
						});
					}
					if (activateOnClick) {
						newHotSpotView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								activate(hotSpot);
							}
						});
					}
					inactiveHotSpotViews.put(hotSpot, newHotSpotView);
					// Views that already have a parent are not added again.
                    if (newHotSpotView.getParent() == null) {
                        addView(newHotSpotView);
                    }
				}
			}
		}
		// The active view is added in addition to the inactive one and is attached after it.
		if (activeHotSpot != null) {
			View newActiveHotSpotView = activeHotSpot.getView(this, true);
			if (activeHotSpotView != null && activeHotSpotView != newActiveHotSpotView) {
				removeView(activeHotSpotView);
			}
			if (newActiveHotSpotView != null && newActiveHotSpotView.getParent() == null) {
				addView(newActiveHotSpotView);
			}
			activeHotSpotView = newActiveHotSpotView;
		} else if (activeHotSpotView != null) {
			removeView(activeHotSpotView);
			activeHotSpotView = null;
		}
	}

	@Override
	protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int maxHeight = 0;
		int count = getChildCount();

		for (int childIndex = 0; childIndex < count; childIndex++) {
			measureChildWithMargins(getChildAt(childIndex), widthMeasureSpec, 0, heightMeasureSpec, 0);
		}
		// All children are measured, but only the first child decides the size, so hot spot views
		// never enlarge the layout. With no children the size comes from padding and the suggested
		// minimum.
		if (count > 0) {
			View view = getChildAt(0);
			maxWidth = view.getMeasuredWidth();
			maxHeight = view.getMeasuredHeight();
		}

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		maxWidth = Math.max(getSuggestedMinimumWidth(), maxWidth);
		maxHeight = Math.max(getSuggestedMinimumHeight(), maxHeight);

		maxWidth = resolveSize(maxWidth, widthMeasureSpec);
		maxHeight = resolveSize(maxHeight, heightMeasureSpec);

		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// FrameLayout places every child first; hot spot views are then moved to their computed
		// spots. The active view is laid out last.
		super.onLayout(changed, left, top, right, bottom);
		for (Map.Entry<HotSpot, View> e : inactiveHotSpotViews.entrySet()) {
			HotSpot hotSpot = e.getKey();
			View hotSpotView = e.getValue();
			layoutHotSpotView(hotSpot, hotSpotView, false);
		}

		if (activeHotSpot != null && activeHotSpotView != null) {
			layoutHotSpotView(activeHotSpot, activeHotSpotView, true);
		}
	}

	/**
	 * Scales the location to the first child and aligns the anchor corner with it. Example:
	 * location (20, 20), bounds (50, 50), child 200 px wide: left becomes 20 * 200 / 50 = 80. A
	 * bound of 0 on an axis leaves that coordinate as raw pixels.
	 */
	private void layoutHotSpotView(final HotSpot hotSpot, final View hotSpotView, final boolean active) {
		Point location = hotSpot.getLocation();
		int origLeft = location.x;
		int origTop = location.y;

		int parentBoundX = dataSource.getLocationBounds().x;
		int parentBoundY = dataSource.getLocationBounds().y;

		final View container = (getChildCount() == 0) ? this : getChildAt(0);

		// Scaling hot spot location.
		if (parentBoundX > 0) {
			origLeft = (int) (origLeft * ((double) container.getWidth() / parentBoundX));
		}
		if (parentBoundY > 0) {
			origTop = (int) (origTop * ((double) container.getHeight() / parentBoundY));
		}

		// Get corner of the view for aligning.
		Anchor anchor = hotSpot.getAnchor(this, hotSpotView, active, 0, 0);
		Point anchorCorner = anchor.cornerOf(new Rect(0, 0, hotSpotView.getMeasuredWidth(), hotSpotView.getMeasuredHeight()));
		
		// Adding the child's left and top turns child coordinates into this layout's coordinates.
		int left = origLeft - anchorCorner.x + ((container == this) ? 0 : container.getLeft()); 
		int top = origTop - anchorCorner.y + ((container == this) ? 0 : container.getTop());
        int right = left + hotSpotView.getMeasuredWidth();
        int bottom = top + hotSpotView.getMeasuredHeight();
        // Positive when the view passes the right edge, negative when it starts left of 0.
        // Example: width 300, left 250, view 100 wide: leftOff = min(50, 250) = 50, so the view
        // shifts to 200. With left = -30 and no right overflow, leftOff = -30, so the view shifts
        // to 0.
        int leftOff = Math.min(Math.max(0, right - getWidth()), left);
        int topOff = Math.min(Math.max(0, bottom - getHeight()), top);
        if (leftOff != 0 || topOff != 0) {
		  // Get anchor for specific offset condition.
        Anchor newAnchor = hotSpot.getAnchor(this, hotSpotView, active, leftOff, topOff);
		if (newAnchor != anchor) {
			// Get anchorCorner.
			anchorCorner = newAnchor.cornerOf(new Rect(0, 0, hotSpotView.getMeasuredWidth(), hotSpotView.getMeasuredHeight()));
			
			left = origLeft - anchorCorner.x + ((container == this) ? 0 : container.getLeft()); 
            top = origTop - anchorCorner.y + ((container == this) ? 0 : container.getTop());
            right = left + hotSpotView.getMeasuredWidth();
            bottom = top + hotSpotView.getMeasuredHeight();
            leftOff = Math.min(Math.max(0, right - getWidth()), left);
            topOff = Math.min(Math.max(0, bottom - getHeight()), top);
        }
        if (leftOff != 0 || topOff != 0) {
        	// Shift the view back inside the bounds if the hot spot allows it.
            boolean shouldConstrain = hotSpot.constrainToBounds(this, hotSpotView, active, leftOff, topOff);
            if (shouldConstrain) {
                left -= leftOff;
                top -= topOff;
                right -= leftOff;
                bottom -= topOff;
            }
        }
        measureChild(hotSpotView, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
		ViewUtils.printIfDebugTag(this, "Hotspot at: %d, %d [bounds: %d, %d], anchor: %s, layed out at: l=%d, t=%d, r=%d, b=%d",
				location.x, location.y, parentBoundX, parentBoundY, anchor, left, top, right, bottom);
		hotSpotView.layout(left, top, right, bottom);
	}
}
