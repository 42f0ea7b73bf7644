/*
 * Lays out pages side by side along one continuous scroll offset, each page taking at least a
 * viewport's width. Every child is shifted by a parallax factor that doubles for each page it lies
 * before the page under the drag, and halves for each page after it. getOffsetForPage maps pages
 * to offsets for layout, fling and snap bounds, page detection and navigation rate, all reading
 * the inherited offsetScrolled, currentPage, desiredPage and viewport. Flings and snaps stay
 * inside one page, and addViewsForPages keeps child views ordered by page.
 */
package com.brisalio.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.common.collect.Sets;
import com.brisalio.util.ViewUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ParallaxPagingView extends ParallaxView {
	public ParallaxPagingView(Context context) {
		this(context, null);
	}

	public ParallaxPagingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParallaxPagingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns null when not animated, otherwise the animator moving offsetScrolled to the page's
	 * start over 1500 ms; the non-animated path sets the offset before the page.
	 */
	public ValueAnimator navigateToPage(int page, boolean animated) {
		final int offset = getOffsetForPage(page);
		if (!animated) {
			ViewUtils.printIfDebugTag(this, "navigateToPage, non-animated: page=%d, offset=%d", page, offset);
			setOffsetScrolled(offset);
			setCurrentPage(page);
			return null;
		} else {
			interacting = true; 
			ViewUtils.printIfDebugTag(this, "navigateToPage, animated: page=%d, offset=%d", page, offset);
			return animateScrollOffsetTo(offset, 1500, new AccelerateDecelerateInterpolator());
		}
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		int dragPage;
		// Walks back from currentPage to the first page whose start is not past offsetScrolled,
		// and never forward; negative pages start at viewport * page, so the loop ends. Example:
		// viewport 400, offsetScrolled -500, currentPage 0 stops at page -2 (offset -800).
		for (dragPage = currentPage; offsetScrolled < getOffsetForPage(dragPage); dragPage -= 1);
		
		int minimumOffset = getMinimumOffset();
		int maximumOffset = getMaximumOffset();
		// offsetToLimit clamps the offset to the scrollable range; offsetOverLimit keeps the
		// signed overscroll beyond it.
		int offsetToLimit = Math.max(minimumOffset, Math.min(maximumOffset, offsetScrolled));
		int offsetOverLimit = offsetScrolled - offsetToLimit;
		boolean scrolledPastBound = !(offsetScrolled >= minimumOffset && offsetScrolled <= maximumOffset);
		ViewUtils.printIfDebugTag(this, "-- layout, offsetScrolled=%d --", offsetScrolled);
		
		View child;
		for (Item item : items) {
			if (item != null) {
				final int page = item.getPage();
				int offsetForChildPage = getOffsetForPage(page);
				for (Map.Entry<View, Double> viewEntry : item.getViewsToParallax().entrySet()) {
					child = viewEntry.getKey();
					double childParallax = viewEntry.getValue(), effectiveParallax;
					// Example: parallax 0.5 on page 3 while dragPage is 1 gives 0.5 * 2^-2 =
					// 0.125.
					effectiveParallax = childParallax * Math.pow(2, (dragPage - page));
					
					int childOffset;
					// Past either end, children with parallax 1.0 stay pinned at the clamped
					// offset, while others drift by a twentieth of the overscroll scaled by their
					// effective parallax.
					if (scrolledPastBound) {
						if (childParallax == 1.0) {
							childOffset = (int) ((offsetForChildPage - offsetToLimit) * effectiveParallax);
						} else {
							childOffset = (int) ((offsetForChildPage - offsetToLimit) * effectiveParallax - offsetOverLimit * effectiveParallax / 20.0);
						}
					} else {
						// Example: page starting at 1000, offsetScrolled 1200, effective parallax
						// 0.5 gives a shift of -100.
						childOffset = (int) ((offsetForChildPage - offsetScrolled) * effectiveParallax);
					}

					Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), bounds, childRect);
					childRect.offset(childOffset, 0);
					child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
					ViewUtils.printIfDebugTag(this, "Page %d (%s, i:%d): offset=%d (dScrolled=%d), layout=%s, width=%d (pageSize=%d)", page, child.getClass().getSimpleName(), indexOfChild(child), offsetForChildPage, offsetForChildPage - offsetScrolled, childRect, child.getWidth(), pageSizes.get(item.page));
				}
			}
		}
	}
	
	@Override protected int getFlingOffset(float velocityX, float velocityY) {
		// Paging views bound the fling to the current page. You can scroll into the previous page, but
		// flinging will only ever return you to the current page.
		int offsetFlingTarget = super.getFlingOffset(velocityX, velocityY);
		offsetFlingTarget = Math.max(offsetFlingTarget, getOffsetForPage(currentPage));
		// The upper bound puts the page's end at the viewport's right edge: the next page's start
		// minus one viewport.
		return Math.min(offsetFlingTarget, getOffsetForPage(currentPage + 1) - viewport);
	}

	@Override protected int getDesiredPageForOffsetScrolled(int offsetScrolled) {
		return getPageForOffset(offsetScrolled);
	}

	@Override protected int getOffsetSnapTarget(int offset) {
		// The target is held inside the desired page, between its start and its end aligned to the
		// viewport's right edge; with snap-to-page on, landing on another page snaps to the nearer
		// edge, and only an offset already inside the page is clamped to the overall minimum and
		// maximum.
		int offsetForPageStart = getOffsetForPage(desiredPage), offsetForPageEnd = getOffsetForPage(desiredPage + 1) - viewport;
		final int landingPage = getPageForOffset(offset);
		if ((isSnapToPage() && landingPage < desiredPage) || offset < offsetForPageStart) {
			offset = offsetForPageStart;
		} else if ((isSnapToPage() && landingPage > desiredPage) || offset > offsetForPageEnd) {
			offset = offsetForPageEnd;
		} else if (offset < getMinimumOffset()) {
			offset = getMinimumOffset();
		} else if (offset > getMaximumOffset()) {
			offset = getMaximumOffset();
		}
		return offset;
	}

	@Override protected float getPageNavigationRate(int navigatingPage) {
		float rate = 0;
		
		int offsetCurrentPage = getOffsetForPage(navigatingPage);
		if (offsetScrolled < offsetCurrentPage) {
			// Measured in quarter viewports and clamped to [-1, 1]. Example: viewport 400, 50
			// before the page start gives -50 / 100 = -0.5.
			rate = Math.max(-1.0f, Math.min(1.0f, (float) (offsetScrolled - offsetCurrentPage) / (viewport / 4)));
		} else {
			// Beyond the page's end position the rate turns positive; within the page it stays 0.
			int offsetNextPage = getOffsetForPage(navigatingPage + 1) - viewport;
			if (offsetScrolled > offsetNextPage) {
				rate = Math.max(-1.0f, Math.min(1.0f, (float) (offsetScrolled - offsetNextPage) / (viewport / 4)));
			}
		}
		
		return rate;
	}
	
	/**
	 * Pages before 0 each count one viewport; later pages sum the widths of all preceding pages,
	 * each at least a viewport. Example: viewport 400, page sizes 300 and 800 give offsets 0, 400
	 * and 1200.
	 */
	private int getOffsetForPage(int page) {
		return page == 0
			? 0
			: page < 0
				? viewport * page
				: getOffsetForPage(page - 1) + Math.max(viewport, getPageSize(page - 1));
	}
	
	private int getMinimumOffset() {
		return 0;
	}
	
	private int getMaximumOffset() {
		return getOffsetForPage(items.size()) - viewport;
	}

	private int getPageForOffset(int offset) {
		int page = currentPage;
		// Advances while offset is within three quarters of a viewport of the next page's start.
		// Example: viewport 400, page 1 at 400: offsets from 100 on select page 1.
		while (page < items.size() && offset >= getOffsetForPage(page + 1) - viewport * 3 / 4) {
			page += 1;
		}
		// Steps back only if no forward step happened, while offset is a quarter viewport or more
		// before the page start; the result is clamped to existing pages.
		if (page == currentPage) {
			while (page >= 0 && offset <= getOffsetForPage(page) - viewport / 4) {
				page -= 1;
			}
		}
		return Math.max(0, Math.min(items.size() - 1, page));
	}
	
	protected boolean addViewsForPages(Set<Integer> pagesWithViews) {
		boolean changed = false;

		Item pageItem;
		// pages are added from the highest page downwards, to ensure a proper ordering of views
		for (Iterator<Integer> iterator = Sets.newTreeSet(pagesWithViews).descendingIterator(); iterator.hasNext(); ) {
			final int page = iterator.next();
			pageItem = getItem(page);
			// Skips pages that already have views or have no item.
			if (findLastViewIndexForPage(page) <= -1 && pageItem != null) {
				int insertIndex = -1;

				// search for the next page that already has views added, and insert after its views
				for (int nextPage = page + 1; insertIndex < 0 && nextPage < items.size(); nextPage++) {
					insertIndex = findLastViewIndexForPage(nextPage);
					if (insertIndex >= 0) {
						insertIndex += 1;
					}
				}

				// search for the previous page that already has views added, and insert before its views
				for (int prevPage = page - 1; insertIndex < 0 && prevPage >= 0; prevPage--) {
					insertIndex = findFirstViewIndexForPage(prevPage);
				}

				// With no neighbour holding views, insertIndex stays -1 and is passed on as is.
				changed |= addViewsForPage(pageItem, insertIndex);
			}
		}

		return changed;
	}
}
