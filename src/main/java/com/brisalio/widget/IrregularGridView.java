package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brisalio.util.ViewUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * GridView capable of creating evenly-balanced lists of grids for vertical and horizontal
 * layouts. Basic equal division, no weighting.
 * 
 * The layout contains all the column/row grids as its children. Views added manually to the
 * layout should not be added as actual children, but instead placed into the set of views
 * to be added.
 * 
 * While a view tagged with R.id.tag_loading is found, no more views are added.
 * 
 * To place views to be added, use addGridView(View).
 * 
 * Changes in the orientation will rebuild all the grids.
 * 
 * Attributes:
 * 'gridCount', how many grids to build
 * 'preloadPages', how many screen sizes beyond the visible area views are added and made visible.
 * 
 */
public class IrregularGridView extends LinearLayout implements OnScrollListener {

	// -------------------------------------------------------------------------
	// region Private Fields

	/**
	 * How many columns/rows to use. Rebuilds the grids when it changes.
	 */
	private int gridCount;

	/**
	 * Controls how far off-screen we should have child views loaded before becoming visible. This is
	 * multiplied by the visible size.
	 */
	private int preloadPages;

	/**
	 * Set if we have an update waiting to be run, for when we add more views.
	 * 
	 * This should only be set/checked from within {@link #scheduleCheckAddMoreViews()} (to set to true)
	 * and the execution of that scheduled task (to set to false) to prevent a race condition.
	 */
	private boolean checkAddMoreViewsQueued = false;

	/**
	 * Set if we have an enqueued update for making views visible/invisible.
	 * 
	 * This should only be set/checked from within the {@link #scheduleUpdateVisibility()} (to set
	 * to true) and the execution of that scheduled task (to set to false) to prevent a race condition.
	 */
	private boolean offscreenViewUpdateQueued;

	/**
	 * The parent scroller we're attached to, managed by onAttachedToWindow/onDetachedFromWindow.
	 */
	private ScrollHost scroller;

	/**
	 * List of grids, which we will add views to.
	 */
	private final LinkedList<LinearLayout> grids = Lists.newLinkedList();

	/**
	 * Views to be added to grids. When they're added, they'll be added to addedViews.
	 */
	private final LinkedList<View> newViews = Lists.newLinkedList();

	/**
	 * Views that have been added.
	 */
	private final LinkedList<View> addedViews = Lists.newLinkedList();

	/**
	 * Whether the lazy loading animation should be skipped.
	 */
	private boolean skipLazyLoadAnimation;
	// endregion Private Fields

	// -------------------------------------------------------------------------
	// region Accessors

	public void setGridCount(int gridCount) {
		// Rebuilds even when the count is unchanged; every grid view is re-queued and added again
		// one pass at a time.
		this.gridCount = gridCount;
		rebuildGrids();
	}

	@Override
	public void setOrientation(int orientation) {
		super.setOrientation(orientation);
		// Weights and grid orientation are set only when grids are built, so an orientation change
		// needs fresh grids.
		rebuildGrids(); // Necessary to reset 'weights'.
	}

	public int getGridCount() {
		return gridCount;
	}

	public int getPreloadPages() {
		return preloadPages;
	}

	public void setPreloadPages(int preloadPages) {
		// No rebuild; the new value applies from the next add or visibility pass.
		this.preloadPages = preloadPages;
	}

	/**
	 * Returns if we should skip the lazy loading animation.
	 */
	public boolean isSkipLazyLoadAnimation() {
		return skipLazyLoadAnimation;
	}

	/**
	 * Sets if we should skip the lazy loading animation.
	 */
	public void setSkipLazyLoadAnimation(boolean skipLazyLoadAnimation) {
		this.skipLazyLoadAnimation = skipLazyLoadAnimation;
	}
	// endregion Accessors

	// -------------------------------------------------------------------------
	// region Public Members

	/**
	 * Throws because users must call {@link #addGridView(View)} instead.
	 * @throws UnsupportedOperationException
	 */
	@Deprecated
	@Override
	public void addView(View child) {
		throw new UnsupportedOperationException("Views should not be added directly to this layout.");
	}

	/**
	 * Throws because views must be removed with {@link #removeGridView(View)} instead.
	 * @throws UnsupportedOperationException
	 */
	@Deprecated
	@Override
	public void removeView(View view) {
		throw new UnsupportedOperationException("Views should not be removed manually from this layout.");
	}

	/**
	 * Adds a view to be fit into one of our grids.
	 * @param view
	 * @return The view we added, for fluent-style use.
	 */
	public <V extends View> V addGridView(final V view) {
		// Don't add if it's already been added.
		if (addedViews.contains(view) || newViews.contains(view))
			return view;

		// Put it in the queue for loading
		newViews.add(view);
		scheduleCheckAddMoreViews();

		return view;
	}

	/**
	 * Removes a specific view from the list of grid views.
	 * @param view
	 */
	public void removeGridView(View view) {
		// Removing a placed view rebuilds everything, since the columns it leaves would no longer
		// be balanced.
		if (newViews.remove(view)) {
			// Wasn't added to the grids yet.
		} else if (addedViews.remove(view)) {
			// It was added, so rebuild everything
			rebuildGrids();
		}
	}

	/**
	 * Removes all grid views (added and not added).
	 */
	public void removeAllGridViews() {
		// Empties the grids but keeps them as children; rebuildGrids removes the grids separately.
		for (LinearLayout grid: grids)
			grid.removeAllViews();

		// Also, remove views that are direct children (from XML etc.)
		// Duplicate the children so the real hierarchy can be modified.
		for (View child: ImmutableList.copyOf(ViewUtils.viewop(this).children()))
			if (!grids.contains(child))
				super.removeView(child);

		newViews.clear();
		addedViews.clear();
	}

	/**
	 * Returns a count of how many views are grid views.
	 */
	public int getGridViewCount() {
		// Counts placed and pending views alike.
		return addedViews.size() + newViews.size();
	}

	/**
	 * Returns a list of all the grid views.
	 */
	public ImmutableList<View> getGridViews() {
		// Placed views come first, then pending ones in queue order.
		ImmutableList.Builder<View> gridViews = ImmutableList.builder();
		gridViews.addAll(addedViews);
		gridViews.addAll(newViews);
		return gridViews.build();
	}

	/**
	 * Returns a list of all the grid views, but also casts them.
	 */
	public <V extends View> ImmutableList<V> getGridViews(Class<V> cls) {
		ImmutableList.Builder<V> gridViews = ImmutableList.builder();

		for (View view: getGridViews())
			if (cls.isInstance(view))
				gridViews.add(cls.cast(view));

		return gridViews.build();
	}

	// endregion Public Members

	// -------------------------------------------------------------------------
	// region Constructors

	public IrregularGridView(Context context) {
		this(context, null);
	}

	public IrregularGridView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IrregularGridView);
		setGridCount(a.getInt(R.styleable.IrregularGridView_gridCount, 2));
		setPreloadPages(a.getInt(R.styleable.IrregularGridView_preloadPages, 2));
		setSkipLazyLoadAnimation(a.getBoolean(R.styleable.IrregularGridView_skipLoadAnimation, false));
		a.recycle();
	}

	// endregion Constructors

	// -------------------------------------------------------------------------
	// region Layout/Attach

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Find all the views that were added to this layout and were not grids, add those.
		ImmutableList.Builder<View> children = ImmutableList.builder();
		// Children are copied first because removing them while walking indices would skip the
		// next one.
		for (int c = 0; c < getChildCount(); c++)
			children.add(getChildAt(c));

		for (View child: children.build()) {
			if (!grids.contains(child)) {
				super.removeView(child);
				addGridView(child);
			}
		}

		// Get the attached scroller, so we can get scroll events.
		// We check all parents in case we are nested deeper inside the scroller.
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			// Every ScrollHost ancestor gets this listener; the field ends up holding the
			// outermost one.
			if (parent instanceof ScrollHost) {
				scroller = (ScrollHost) parent;
				scroller.addOnScrollListener(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Every ScrollHost ancestor is unregistered, and the field is not cleared.
		if (scroller != null)
			scroller.removeOnScrollListener(this);
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof ScrollHost)
				((ScrollHost) parent).removeOnScrollListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Update states of all the children
		scheduleCheckAddMoreViews();
		// Each layout schedules another add pass, so adding one view, which triggers a layout,
		// keeps the loop running until the preload area is filled or the queue is empty.
		scheduleUpdateVisibility();
	}
	// endregion Layout/Attach

	// -------------------------------------------------------------------------
	// region Update Loop

	@Override
	public void onScroll(ScrollHost scroller) {
		// Update states of all the children.
		scheduleCheckAddMoreViews();
		scheduleUpdateVisibility();
	}

	/**
	 * Enqueues a call to {@link #checkAddMoreViews()}. Ensures only one is ever enqueued at
	 * a time.
	 */
	private void scheduleCheckAddMoreViews() {
		// In edit mode the pass runs directly instead of being posted.
		if (isInEditMode()) {
			checkAddMoreViews();
			return;
		}

		// Check if we've already queued an update. Guard access to this so we don't queue simultaneously.
		synchronized (this) {
			// The flag makes repeated scroll and layout events collapse into one posted pass.
			if (checkAddMoreViewsQueued)
				return;

			checkAddMoreViewsQueued = true;
		}

		ViewUtils.printIfDebugTag(this, "Scheduling add pass.");
		if (!ViewUtils.postOrCleanup(this, new Runnable() {
			@Override
			public void run() {
				// Mark that we're running the add check now, so it can be
				// scheduled again. Guard access to this so we don't have race conditions.
				synchronized (IrregularGridView.this) {
					checkAddMoreViewsQueued = false;
				}
				checkAddMoreViews();
			}
		}))
			// Fallback rare case where no handler is ready yet.
			checkAddMoreViewsQueued = false;
	}

	/**
	 * Checks if we need to add more views to fill out the smallest column.
	 */
	private void checkAddMoreViews() {

		// Check if we have any views in progress transitioning to loaded state. If we do, we
		// don't want to add more yet.
		View loadingView = ViewUtils.findViewWithTag(this, R.id.tag_loading, true);

		// Say why we weren't adding in case we're seeing problems.
		if (!isInEditMode() &&
			(gridCount > 1 && (isLayoutRequested() || loadingView != null)
				|| getHandler() == null)) {
			ViewUtils.printIfDebugTag(this, "Skipping add pass, gridCount: %d, isLayoutRequested: %s, handler: %s, loadingView: %s",
				gridCount, isLayoutRequested(), getHandler(), ViewUtils.getViewName(loadingView));
			return;
		}

		if (newViews.isEmpty()) {
			ViewUtils.printIfDebugTag(this, "Skipping add pass, no more new views to add.");
			return;
		}

		Rect visibleRect = new Rect();
		getLocalVisibleRect(visibleRect);

		// Get the smallest column; a view is only added while its end lies within the preload area.
		LinearLayout smallestGrid = getSmallestGrid();
		int gridEnd, visibleEnd;

		if (getOrientation() == HORIZONTAL) {
			gridEnd = smallestGrid.getTop() + smallestGrid.getMeasuredHeight();
			// Example: visible bottom 800, height 800, preloadPages 2 gives visibleEnd 800 + 1600
			// = 2400.
			visibleEnd = visibleRect.bottom + visibleRect.height() * preloadPages;
		} else if (getOrientation() == VERTICAL) {
			gridEnd = smallestGrid.getLeft() + smallestGrid.getMeasuredWidth();
			visibleEnd = visibleRect.right + visibleRect.width() * preloadPages;
		} else {
			throw new UnsupportedOperationException("Bad orientation: " + getOrientation());
		}

		// Only one view is added per pass; the next pass comes from the layout this addition
		// causes.
		if (gridEnd > visibleEnd) {
			// If the smallest grid already ends beyond the preload area, don't add more views.
			ViewUtils.printIfDebugTag(this, "Skipping add pass, gridEnd: %d > visibleEnd: %d.", gridEnd, visibleEnd);
			return;
		}

		// Add the next pending view. This will lead to another enqueued update by its OnLayout method.
		// Make sure it's invisible for now so it doesn't show up until it needs to.
		View newView = newViews.removeFirst();
		// The view is moved from pending to added before it is attached, so both lists never hold
		// it at once.
		addedViews.add(newView);
		// INVISIBLE, not GONE, so the view still takes space and the grid's measured size grows
		// before it is shown.
		newView.setVisibility(INVISIBLE);
		smallestGrid.addView(newView, getGridViewLayoutParams());
		ViewUtils.printIfDebugTag(this, "Added view: %s, scheduling visibility pass.", newView);
		scheduleUpdateVisibility();
	}

	/**
	 * Gets the correct layout params for a new grid view to use.
	 */
	private LinearLayout.LayoutParams getGridViewLayoutParams() {
		LinearLayout.LayoutParams params;

		if (getOrientation() == HORIZONTAL) {
			// In horizontal mode each grid is a vertical column, so views fill its width and wrap
			// their height; vertical mode is the reverse.
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else if (getOrientation() == VERTICAL) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			throw new UnsupportedOperationException("Unsupported orientation: " + getOrientation());
		}

		return params;
	}

	/**
	 * Enqueues a call to {@link #updateVisibility()}. Ensures only one is ever enqueued.
	 */
	private void scheduleUpdateVisibility() {
		if (isInEditMode()) {
			updateVisibility();
			return;
		}

		// Check if we've already queued an update. Guard access to this so we don't queue simultaneously.
		synchronized (this) {
			// Same single-queue guard as the add pass, with its own flag.
			if (offscreenViewUpdateQueued)
				return;

			offscreenViewUpdateQueued = true;
		}

		ViewUtils.printIfDebugTag(this, "Scheduling visibility pass.");
		// Attempt to schedule an immediate update, even if we're not visible, to make things more
		// responsive. Otherwise, make sure that the queued state is reset.
		if (!ViewUtils.postOrCleanup(this, new Runnable() {
			@Override
			public void run() {
				// Mark that we're running the visibility pass now, so it can be
				// scheduled again. Guard access to this so we don't have race conditions.
				synchronized (IrregularGridView.this) {
					offscreenViewUpdateQueued = false;
				}
				updateVisibility();
			}
		}))
			// Fallback rare case where no handler is ready yet.
			offscreenViewUpdateQueued = false;
	}

	/**
	 * Sets all the loaded child's visibility, based on whether they are currently on-screen.
	 * We'll do this on every layout to make sure we always have things visible.
	 */
	private void updateVisibility() {
		// Without a handler the view is not attached and positions are not meaningful.
		if (getHandler() == null) {
			ViewUtils.printIfDebugTag(this, "Skipping visibility pass: no handler.");
			return;
		}

		ViewUtils.printIfDebugTag(this, "Doing visibility pass.");
		Rect visibleRect = new Rect();
		// getLocalVisibleRect returns false when no part of this view is on screen.
		if (!getLocalVisibleRect(visibleRect)) {
			// Make all visible if we're not actually part of the hierarchy yet.
			if (getWidth() != 0 && getHeight() != 0) {
				// Make all INVISIBLE if we're part of the hierarchy and not on-screen.
				ViewUtils.printIfDebugTag(this, "Forcing all to invisible since we are not on-screen.");
				for (View child: addedViews)
					child.setVisibility(INVISIBLE);
			} else {
				ViewUtils.printIfDebugTag(this, "Forcing all to visible since we have no size.");
				for (View child: addedViews)
					child.setVisibility(VISIBLE);
			}

			return;
		}

		for (View child: addedViews) {
			// Views are made visible if they are within 'preloadPages' visible sizes of the visible
			// area, so they start loading before they appear.
			if (getOrientation() == HORIZONTAL) {
				// Visible if the child overlaps the visible area extended vertically by the preload amount.
				if (child.getBottom() >= visibleRect.top - visibleRect.height() * preloadPages && child.getTop() <= visibleRect.bottom + visibleRect.height() * preloadPages) {
					if (child.getVisibility() != VISIBLE) {
						ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
						child.setVisibility(VISIBLE);
					}
				} else {
					if (child.getVisibility() != INVISIBLE) {
						ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
						child.setVisibility(INVISIBLE);
					}
				}
			} else {
				// Visible if the child overlaps the visible area extended horizontally by the preload amount.
				if (child.getRight() >= visibleRect.left - visibleRect.width() * preloadPages && child.getLeft() <= visibleRect.right + visibleRect.width() * preloadPages) {
					if (child.getVisibility() != VISIBLE) {
						ViewUtils.printIfDebugTag(this, "Became visible: %s", child);
						child.setVisibility(VISIBLE);
					}
				} else {
					if (child.getVisibility() != INVISIBLE) {
						ViewUtils.printIfDebugTag(this, "Became invisible: %s", child);
						child.setVisibility(INVISIBLE);
					}
				}
			}
		}
	}

	// endregion Update Loop

	// -------------------------------------------------------------------------
	// region Private Members

	/**
	 * Gets the smallest grid, where the grid size is based on the current orientation.
	 */
	private LinearLayout getSmallestGrid() {
		int smallestSize = -1;
		// Throws NoSuchElementException if gridCount is 0, since the list is then empty.
		LinearLayout smallestGrid = grids.getFirst(); // There must be at least one grid, so it's always valid.

		for (LinearLayout grid: grids) {
			int gridSize = getGridSize(grid);
			ViewUtils.printIfDebugTag(this, "Grid %d, size: %d, children: %d, layout requested: %s", grids.indexOf(grid), gridSize, grid.getChildCount(), grid.isLayoutRequested());
			// The first grid always sets the baseline; on ties the earlier grid wins, so equal
			// grids fill in order.
			if (smallestSize < 0 || gridSize < smallestSize) {
				smallestSize = gridSize;
				smallestGrid = grid;
			}
		}

		ViewUtils.printIfDebugTag(this, "Smallest grid is %d", grids.indexOf(smallestGrid));

		return smallestGrid;
	}

	/**
	 * Gets the size for a grid. This is measuredHeight when the grids are side by side
	 * (horizontal orientation) and measuredWidth otherwise.
	 */
	private int getGridSize(LinearLayout grid) {
		// In edit mode, child count stands in for size, giving round-robin placement.
		return isInEditMode()
			// Since we are rendering net new grids in edit mode, measured size will be zero (or irrelevant),
			// so use the number of children so that a set order appears.
			? grid.getChildCount()
			// If not editing, we want the dynamically-measured size and position so we will add a view precisely when
			// it's actually needed.
			: getOrientation() == HORIZONTAL
			    ? grid.getMeasuredHeight()
			    : grid.getMeasuredWidth();
	}

	/**
	 * Rebuilds the visual grids.
	 */
	private void rebuildGrids() {
		// The LinearLayout constructor can call the overridden setOrientation before this class's
		// field initializers run, so the lists can still be null here.
		if (addedViews == null)
			return; // Initialization phase, haven't set up collections for views.

		ViewUtils.printIfDebugTag(this, "Rebuilding grids.");

		// Save the list of child views
		List<View> restoreViews = Lists.newLinkedList(addedViews);
		restoreViews.addAll(newViews);

		// Remove all grid views
		removeAllGridViews();

		// Remove the grids themselves.
		grids.clear();
		// LinearLayout's own removeAllViews is not overridden, so this drops the old grids
		// themselves.
		removeAllViews();

		for (int g = 0; g < gridCount; g++) {
			LinearLayout grid = new LinearLayout(getContext());

			// Passthrough dividers to make them look seamless between all views.
			grid.setShowDividers(getShowDividers());
			// Grids copy this layout's dividers so they draw the same dividers as this layout.
			grid.setDividerDrawable(getDividerDrawable());
			grid.setDividerPadding(getDividerPadding());

			// Layout params and grid orientation depend on our orientation.
			if (getOrientation() == HORIZONTAL) {
				// Each grid gets weight 1, so the space is split evenly: with 3 grids, each takes
				// a third of the width (or height when vertical).
				grid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
				grid.setOrientation(LinearLayout.VERTICAL);
			} else {
				grid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
				grid.setOrientation(LinearLayout.HORIZONTAL);
			}
			grids.add(grid);

			// Add directly for layout/initialization
			super.addView(grid);
		}

		// Add back the views again
		for (View restoreView: restoreViews)
			addGridView(restoreView);
	}
	// endregion Private Members
}
