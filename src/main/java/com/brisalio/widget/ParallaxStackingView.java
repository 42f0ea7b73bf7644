/*
 * Shows one page at a time, with the scroll offset measured from the current page's start, so each
 * page scrolls from 0 to its size minus the viewport. Layout reads definiteOffsetScrolled, which
 * setOffsetScrolled keeps in step with the inherited offset. Overscroll toward a neighbouring page
 * pulls that page in at a quarter rate, and other non-current pages are collapsed. Snapping to a
 * different page hands over to animatePageChange, which slides the views and then commits the page
 * through navigateToPage without animation, resetting the offset to 0.
 */
package com.brisalio.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class ParallaxStackingView extends ParallaxView {
	public ParallaxStackingView(Context context) {
		this(context, null);
	}

	public ParallaxStackingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ParallaxStackingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private boolean animationIsDefinite;
	/**
	 * Copy of the offset last passed to setOffsetScrolled; onLayout reads this instead of
	 * offsetScrolled.
	 */
	private int definiteOffsetScrolled;
	
	/**
	 * Always returns null. The animated path only records desiredPage; currentPage is set when
	 * animatePageChange completes.
	 */
	public ValueAnimator navigateToPage(int page, boolean animated) {
		int oldPage = currentPage;
		if (!animated) {
			setCurrentPage(page);
			setOffsetScrolled(0);
		} else {
			setDesiredPage(page);
			animateScrollOffsetTo(0, 1500, new AccelerateInterpolator());
			animatePageChange(1500, oldPage, page);
		}
		return null;
	}
	
	protected void animatePageChange(final int duration, final int oldPage, final int newPage) {
		// The offset is reset at once, so pages move only through the slide animations below.
		setOffsetScrolled(0);

		// slide the old page's views out and the new page's views in; once the first view of the
		// new page has arrived, the page change is completed without animation
		if (oldPage < newPage) {
			View v;
			final int oldPageSize = getPageSize(oldPage);
			// Each old-page view targets a shift of minus its left edge minus the old page width.
			// The c > -1 test skips a page with no views.
			int firstC = findFirstViewIndexForPage(oldPage), lastC = findLastViewIndexForPage(oldPage), c;
			for (c = firstC; c > -1 && c <= lastC; c++) {
				v = getChildAt(c);
				Animations.slideTo(duration, -v.getLeft() - oldPageSize, 0).start(v);
			}
			
			firstC = findFirstViewIndexForPage(newPage);
			lastC = findLastViewIndexForPage(newPage);
			for (c = firstC; c > -1 && c <= lastC; c++) {
				v = getChildAt(c);
				// Only the first new-page view commits the page, so navigateToPage runs once per
				// change.
				final boolean first = c == firstC;
				Animations.slideTo(duration, -v.getLeft(), 0).afterwards(new Animations.AnimationEvent() {
					public void fired(Animation animation, @Nullable View host) {
						if (first) {
							navigateToPage(newPage, false);
						}
					}
				})
				.start(v);
			}
		} else {
			// Moving back, or to the same page, old-page views fade out while sliding by one
			// viewport; new-page views slide in as on the forward path.
			int firstC = findFirstViewIndexForPage(oldPage), lastC = findLastViewIndexForPage(oldPage);
			View v;
			for (int c = firstC; c > -1 && c <= lastC; c++) {
				v = getChildAt(c);
				Animations.parallel(duration, Animations.fadeOut().animation(), Animations.slideTo(viewport, 0).animation()).start(v);
			}
			
			firstC = findFirstViewIndexForPage(newPage);
			lastC = findLastViewIndexForPage(newPage);
			for (int c = firstC; c > -1 && c <= lastC; c++) {
				v = getChildAt(c);
				final boolean first = c == firstC;
				Animations.slideTo(duration, -v.getLeft(), 0).afterwards(new Animations.AnimationEvent() {
					public void fired(Animation animation, @Nullable View host) {
						if (first) {
							navigateToPage(newPage, false);
						}
					}
				})
				.start(v);
			}
		}
	}
	
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// offsetToPage clamps the offset to the current page's range; offsetOverPage is the signed
		// overscroll. Example: page 800, viewport 400, offset 500 gives 400 and 100.
		int pageSize = getPageSize(currentPage), offsetToPage = Math.max(0, Math.min(pageSize - viewport, definiteOffsetScrolled)),
			offsetOverPage = definiteOffsetScrolled - offsetToPage;
		// True only before the first page or beyond the last, where there is no neighbour to pull
		// in.
		boolean scrolledPastBounds = (currentPage == 0 && definiteOffsetScrolled < 0) || (currentPage >= items.size() - 1 && definiteOffsetScrolled + viewport > pageSize);
		ViewUtils.printIfDebugTag(this, "-- layout, offsetScrolled=%d --", definiteOffsetScrolled);
		
		View child;
		for (Item item : items) {
			if (item != null) {
				final int page = item.getPage();
				for (Map.Entry<View, Double> viewEntry : item.getViewsToParallax().entrySet()) {
					child = viewEntry.getKey();
					double childParallax = viewEntry.getValue();
					
					int childOffset;
					if (page == currentPage) {
						// offsetOverPage / 20 is integer division, so overscroll under 20 does not
						// move the drifting children.
						if (scrolledPastBounds) {
							if (childParallax == 1.0) {
								childOffset = (int) (-offsetToPage * childParallax);
							} else {
								childOffset = (int) ((-offsetToPage - offsetOverPage / 20) * childParallax);
							}
						} else {
							if (offsetOverPage != 0) {
								// Overscroll toward a neighbour is damped, more as it grows.
								// Example: viewport 400, offsetOverPage 200 gives 200 / 1.1 * (1 -
								// 200 / 800) ≈ 136.
								childOffset = (int) ((-offsetToPage - (offsetOverPage / 1.1) * (1 - Math.abs(offsetOverPage) / (viewport * 2.0))) * childParallax);
							} else {
								childOffset = (int) (-definiteOffsetScrolled * childParallax);
							}
						}
					} else if (offsetOverPage != 0 && page == currentPage - 1 && definiteOffsetScrolled < 0) {
						// The previous page trails at a quarter rate. Example: viewport 400,
						// offset -200 gives -(-200 + 400) / 4 = -50, reaching 0 at offset -400.
						childOffset = -(definiteOffsetScrolled + viewport) / 4;
					} else if (offsetOverPage != 0 && page == currentPage + 1 && definiteOffsetScrolled > 0) {
						// The next page enters from the right at a quarter rate. Example: page
						// 800, viewport 400, offset 500 gives 400 - (500 + 800 - 800) / 4 = 275.
						childOffset = viewport - (definiteOffsetScrolled + viewport * 2 - pageSize) / 4;
					} else {
						// Every other child gets zero size, so only the current page and a
						// pulled-in neighbour show.
						child.layout(0, 0, 0, 0);
						continue;
					}

					Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), bounds, childRect);
					childRect.offset(childOffset, 0);
					child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
					ViewUtils.printIfDebugTag(this, "Page %d (%s): layout=%s, width=%d (pageSize=%d)", page, child.getClass().getSimpleName(), childRect, child.getWidth(), getPageSize(page));
				}
			}
		}
	}
	
	@Override protected void snapTo(int offsetSnapTarget) {
		// On the same page this is a plain snap within it; otherwise the 400 ms page change
		// replaces the snap.
		if (currentPage == desiredPage) {
			animationIsDefinite = true;
			super.snapTo(offsetSnapTarget);
		} else {
			animatePageChange(400, currentPage, desiredPage);
		}
	}
	
	@Override protected void flingTo(int offsetFlingTarget) {
		animationIsDefinite = true;
		super.flingTo(offsetFlingTarget);
	}
	
	@Override protected int getFlingOffset(float velocityX, float velocityY) {
		// Stacking views bound the fling to the current page. You can scroll into the previous page, but
		// flinging will only ever return you to the current page.
		int offsetFlingTarget = super.getFlingOffset(velocityX, velocityY);
		return getOffsetBoundToPage(offsetFlingTarget, currentPage);
	}

	@Override protected void setOffsetScrolled(int offsetScrolled) {
		// Stored before the super call, so a layout run from that call already reads the new
		// value.
		definiteOffsetScrolled = offsetScrolled;
		super.setOffsetScrolled(offsetScrolled);
	}

	private int getOffsetBoundToPage(int offsetFlingTarget, int page) {
		return Math.min(Math.max(offsetFlingTarget, 0), getPageSize(page) - viewport);
	}
	
	@Override protected int getDesiredPageForOffsetScrolled(int offsetScrolled) {
		// A quarter viewport of overscroll picks a neighbour. Example: viewport 400, page 800:
		// below -100 gives the previous page, above 500 (100 past the end offset 400) the next.
		return offsetScrolled < -viewport / 4
			? currentPage - 1
			: offsetScrolled > getPageSize(currentPage) - viewport * 3 / 4
				? currentPage + 1
				: currentPage;
	}

	@Override protected int getOffsetSnapTarget(int offset) {
		// A new page always starts at offset 0.
		return desiredPage == currentPage ? getOffsetBoundToPage(offset, currentPage) :	0;
	}
	
	@Override protected float getPageNavigationRate(int navigatingPage) {
		float rate = 0;
		
		if (offsetScrolled < 0) {
			// Negative in quarter viewports before the page start. Example: viewport 400, offset
			// -50 gives -0.5.
			rate = Math.max(-1.0f, Math.min(1.0f, (float) offsetScrolled / (viewport / 4)));
		} else {
			// The end position is page size minus viewport, since offsets restart at 0 on each
			// page.
			int offsetNextPage = getPageSize(navigatingPage) - viewport;
			if (offsetScrolled > offsetNextPage) {
				rate = Math.max(-1.0f, Math.min(1.0f, (float) (offsetScrolled - offsetNextPage) / (viewport / 4)));
			}
		}
		
		return rate;
	}
	
	protected boolean addViewsForPages(Set<Integer> pagesWithViews) {
		// other pages are added in ascending order, and the current page last
		boolean changed = false;
		
		// Sorting a copy leaves the caller's set untouched; removing currentPage and appending it
		// makes it the last page handled.
		TreeSet<Integer> sortedPagesWithViews = Sets.newTreeSet(pagesWithViews);
		sortedPagesWithViews.remove(currentPage);
		List<Integer> pages = Lists.newLinkedList(sortedPagesWithViews);
		pages.add(currentPage);
		
		for (Integer integer : pages) {
			final int page = integer;
			Item pageItem = getItem(page);
			if (findLastViewIndexForPage(page) <= -1 && pageItem != null) {
				int insertIndex = -1;
				if (page == currentPage) {
					// The current page is always inserted with index -1.
					changed |= addViewsForPage(pageItem, -1);
				} else {
					// search for the next page that already has views added, and insert after its views
					for (int nextPage = page + 1; insertIndex < 0 && nextPage < items.size(); nextPage++) {
						int lastIndex = findLastViewIndexForPage(nextPage);
						if (lastIndex > -1) {
							insertIndex = lastIndex + 1;
						}
					}

					// Only higher pages are searched; if none holds views, insertIndex stays -1.
					changed |= addViewsForPage(pageItem, insertIndex);
				}
			}
		}

		return changed;
	}
}
