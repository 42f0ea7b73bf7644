package com.brisalio.widget;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ParallaxView extends ViewGroup
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, GestureDetector.OnGestureListener, ScrollHost
{

    private static final DataSource EMPTY_DATA_SOURCE = new EmptyDataSource();

    /**
     * The default duration of the animation to scroll the pager to the desired page.
     */
    protected static final int NAVIGATE_DURATION = 1500;
    /**
     * The default duration of the animation to snap the pager to whole pages.
     */
    protected static final int SNAP_DURATION = 400;

    /**
     * The list of OnScrollListeners to contact when a scroll event occurs.
     */
    private final WeakHashMap<OnScrollListener, Object> scrollListeners = new WeakHashMap<>(1);
    /**
     * The data source decides how many pages exist and how to populate each page.
     */
    private DataSource dataSource;
    /**
     * The delegate responds to events occurring in the ParallaxView. It can be null, though
     * thought and preparation should be put in if that is the case.
     */
    private Delegate delegate;
    /**
     * A listing of all items which are available for this pager.
     */
    protected final ArrayList<Item> items = Lists.newArrayList();
    /**
     * A listing of all measured widths of the items which are available for this pager.
     */
    protected final ArrayList<Integer> pageSizes = Lists.newArrayList();
    /**
     * The offset that has been scrolled.
     */
    protected int offsetScrolled;
    /**
     * The measured width of the viewport.
     */
    protected int viewport;

    private final GestureDetector gestureDetector;
    /**
     * A map from the children Views to the Item representing them. This is very accommodating of
     * pages that consist of more than one item.
     */
    protected final Map<View, Item> childToItem = Maps.newHashMap();
    /**
     * The current page we are on.
     */
    protected int currentPage;
    /**
     * The desired page based on the scroll progress.
     */
    protected int desiredPage;
    /**
     * How pages will be placed into the layout (flags from Gravity).
     */
    protected int gravity = Gravity.CENTER;

    private boolean snapToPage;
    private boolean flexibleItemWidth;
    private boolean flexibleItemHeight;
    /**
     * The view which will respond to the swipe navigation distance. Typically an arrow.
     */
    private View navigationIndicator;

    /**
     * This bounds represents the space in which pages can be laid out. Typically the entire bounds of
     * the view, it is used to position the navigation indicator while keeping it within the bounds of
     * the layout.
     */
    protected final Rect bounds = new Rect();
    /**
     * The rectangle used to position the child views.
     */
    protected final Rect childRect = new Rect();
    /**
     * Internal cached rectangle for positioning the navigation indicator.
     */
    private final Rect indicatorRect = new Rect();

    private boolean releaseRewindsNavigationIndicator;
    protected boolean interacting;
    private long lastEventTime;
    private PointF interceptPoint;
    private float INTERCEPT_MOVE_DELTA_SQ = 5f * 5f * 2;
    protected ValueAnimator offsetAnimator;
    private boolean cancelling;

    /**
     * The data source decides how many pages exist and how to populate each page.
     *
     * @return the DataSource, or null if setDataSource(...) has yet to be called.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * The data source decides how many pages exist and how to populate each page.
     *
     * @param dataSource the DataSource to use; null sets an empty data source
     */
    public void setDataSource(DataSource dataSource) {
        if (dataSource == null) {
            dataSource = EMPTY_DATA_SOURCE;
        }
        this.dataSource = dataSource;
        // Items start as null and are built lazily by getItem. Page widths start at 0, which
        // getPageSize treats as unknown.
        int capacity = dataSource.itemCount();
        items.clear();
        items.ensureCapacity(capacity);
        while (items.size() < capacity) {
            items.add(null);
        }
        items.trimToSize();
        pageSizes.clear();
        pageSizes.ensureCapacity(capacity);
        while (pageSizes.size() < capacity) {
            pageSizes.add(0);
        }
        pageSizes.trimToSize();
        childToItem.clear();
        removeAllViews();
        if (navigationIndicator != null) {
            // Re-added because removeAllViews detached it.
            addView(navigationIndicator);
        }
        setOffsetScrolled(0);
        // Forces setCurrentPage(0) to count as a change, so the hierarchy is rebuilt and the
        // delegate told, with a null last item.
        currentPage = -1;
        setCurrentPage(0);
    }

    /**
     * The delegate responds to events occurring in the ParallaxView. It can be null, though
     * thought and preparation should be put in if that is the case.
     *
     * @return the Delegate for this view.
     */
    public Delegate getDelegate() {
        return delegate;
    }

    /**
     * The delegate responds to events occurring in the ParallaxView. It can be null, though
     * thought and preparation should be put in if that is the case.
     *
     * @param delegate the Delegate for this view
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * How pages will be placed into the layout (flags from Gravity).
     *
     * @return the Gravity flags that will be used to place the pages.
     */
    public int getGravity() {
        return gravity;
    }

    /**
     * How pages will be placed into the layout (flags from Gravity).
     *
     * @param gravity the Gravity flags that will be used to place items.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public boolean isSnapToPage() {
        return snapToPage;
    }

    public void setSnapToPage(boolean snapToPage) {
        this.snapToPage = snapToPage;
    }

    public boolean isFlexibleItemWidth() {
        return flexibleItemWidth;
    }

    public void setFlexibleItemWidth(boolean flexibleItemWidth) {
        this.flexibleItemWidth = flexibleItemWidth;
    }

    public boolean isFlexibleItemHeight() {
        return flexibleItemHeight;
    }

    public void setFlexibleItemHeight(boolean flexibleItemHeight) {
        this.flexibleItemHeight = flexibleItemHeight;
    }

    /**
     * The view which will respond to the swipe navigation distance. Typically an arrow.
     *
     * @return the NavigationIndicator View
     */
    public View getNavigationIndicator() {
        return navigationIndicator;
    }

    /**
     * The view which will respond to the swipe navigation distance. Typically an arrow.
     *
     * @param navigationIndicator the NavigationIndicator View
     */
    public void setNavigationIndicator(View navigationIndicator) {
        if (this.navigationIndicator != null) {
            removeView(this.navigationIndicator);
        }
        this.navigationIndicator = navigationIndicator;
        if (this.navigationIndicator != null) {
            addView(this.navigationIndicator);
        }
    }

    /**
     * Constructor used by the view system when building views from XML.
     *
     * @param context
     * @param attrs
     */
    public ParallaxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParallaxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, this);
        // With long press enabled, the detector would stop reporting scrolls for a finger held
        // still and then dragged.
        gestureDetector.setIsLongpressEnabled(false);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ParallaxPagingView);
        setGravity(attributes.getInt(R.styleable.ParallaxPagingView_android_gravity, Gravity.CENTER));
        // Snapping to pages is on unless the layout turns it off.
        setSnapToPage(attributes.getBoolean(R.styleable.ParallaxPagingView_snapToPage, true));
        attributes.recycle();
    }

    /**
     * Manual constructor used by subclasses that are not expected to use XML layout defined views.
     *
     * @param context
     */
    public ParallaxView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getDataSource() == null) {
            // The children are captured before setDataSource calls removeAllViews, and are then
            // re-added as one page each with a factor of 1.0.
            final ImmutableList.Builder<View> childrenBuilder = ImmutableList.builder();
            for (int c = 0; c < getChildCount(); c++) {
                View child = getChildAt(c);
                if (child != navigationIndicator) {
                    childrenBuilder.add(child);
                }
            }
            // Empty pages will be handled just fine.
            setDataSource(new DataSource() {
                private final List<View> children = childrenBuilder.build();

                @Override
                public int itemCount() {
                    return children.size();
                }

                @Override
                public Item itemForPage(int page) {
                    return new Item(page, ImmutableMap.of(children.get(page), 1.0d));
                }
            });
        }
    }

    @Override
    @SuppressLint("Override")
    public boolean shouldDelayChildPressedState() {
        // Children's pressed state is delayed because a touch here may turn into a scroll.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (!isEnabled()) handled = false;
        else {
            // Cleared so onDown can tell that this down came here rather than through
            // onInterceptTouchEvent.
            interceptPoint = null;
            handled = gestureDetector.onTouchEvent(event);
            if (!handled) {
                // An up the detector doesn't handle is not a fling, so the scroll ends here and
                // may snap.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    interacting = false;
                    onScrollFinished();
                }
            }
            // Stored after the detector runs, so onFling compares the up with the event before it.
            lastEventTime = event.getEventTime();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (isEnabled()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                interceptPoint = new PointF(ev.getX(), ev.getY());
                // The down also goes to the detector, so an intercepted gesture scrolls from its
                // real start. Returning false lets children get the down.
                gestureDetector.onTouchEvent(ev);
            } else if ((ev.getAction() == MotionEvent.ACTION_MOVE && interceptPoint == null) || Math.abs(interceptPoint.x - ev.getX()) > Math.sqrt(INTERCEPT_MOVE_DELTA_SQ)) {
                intercept = true;
                // A child took the down, so onTouchEvent sees no down and the delegate hears of
                // the scroll here.
                if (delegate != null) {
                    delegate.onPageScroll(getItem(currentPage));
                }
            }
        }
        return intercept;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // A spec of 0 is UNSPECIFIED with size 0, so flexible items measure to their own size.
        int parentWidthMeasureSpec = flexibleItemWidth ? 0 : widthMeasureSpec;
        int parentHeightMeasureSpec = flexibleItemHeight ? 0 : heightMeasureSpec;
        for (int page = 0; page < items.size(); page++) {
            int pageSize = -1;
            for (Map.Entry<View, Item> childEntry : childToItem.entrySet()) {
                Item item = childEntry.getValue();
                if (item.getPage() == page) {
                    View child = childEntry.getKey();
                    // Only children that asked for layout are measured. A page with none keeps its
                    // stored width, which starts as 0 and counts as unknown.
                    if (child.getVisibility() != GONE && child.isLayoutRequested()) {
                        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
                        // A page is as wide as its widest child.
                        pageSize = Math.max(pageSize, child.getMeasuredWidth());
                    }
                }
            }
            if (pageSize >= 0) {
                pageSizes.set(page, pageSize);
            }
        }
        if (navigationIndicator != null) {
            // The indicator always gets the full specs, even when items are flexible.
            measureChildWithMargins(navigationIndicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Skips children that don't need it, because setOffsetScrolled runs a measure pass on
        // every offset change.
        if (child.isLayoutRequested()) {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (child.isLayoutRequested()) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        bounds.set(0,0,viewport=getWidth(),getHeight());
        // TODO: handle the case where this is RTL.
        if (navigationIndicator != null) {
            float pageNavigationRate = interacting ||  releaseRewindsNavigationIndicator ? getPageNavigationRate(currentPage) : 0;
            float pageNavigationRateABS = Math.abs(pageNavigationRate);
            int indicatorGravity = pageNavigationRate == 0 ? 0 : pageNavigationRate < 0 ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            if (indicatorGravity == 0) {
                releaseRewindsNavigationIndicator = false;
                // Starts the fade only when no animation is running, so repeated layouts during
                // the fade don't restart it.
                if (navigationIndicator.getVisibility() == View.VISIBLE && navigationIndicator.getAnimation() == null) {
                    Animations.fadeOut(500L).afterwards(new Animations.AnimationEvent() {
                        @Override
                        public void fired(Animation animation, @Nullable View host) {
                            navigationIndicator.setVisibility(GONE);
                        }
                    }).start(navigationIndicator);
                }
            } else {
                Gravity.apply(indicatorGravity, navigationIndicator.getMeasuredWidth(), navigationIndicator.getMeasuredHeight(), bounds, indicatorRect);
                navigationIndicator.layout(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
                // While short of a full pull, keeps following the rate after the finger lifts, so
                // the indicator rewinds with the snap instead of vanishing.
                releaseRewindsNavigationIndicator = pageNavigationRateABS < 1;
                // Fades in over the middle third of the rate: at |rate| 1/3 alpha is 0, at 2/3 it
                // is 1.
                float alpha = Math.max(0.0f, Math.min(1.0f, 3 * pageNavigationRateABS - 1));
                // Stays at 0 until |rate| reaches 3/7, then turns to 180 at |rate| 1. At 0.6 it is
                // 315 * 0.6 - 135 = 54.
                float rotation = Math.max(0.0f, 315.0f * pageNavigationRateABS - 135.0f);
                // Mirrors the turn for the left edge, so a full pull there ends at 0 and a small
                // one at 180.
                if (pageNavigationRate < 0) rotation = 180.0f - rotation;
                // Cancels any fade-out in progress, because the indicator is needed again.
                navigationIndicator.clearAnimation();
                navigationIndicator.setAlpha(alpha);
                navigationIndicator.setRotation(rotation);
                navigationIndicator.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Get the measured page size for the given page. If the page size is not known (unloaded), then
     * an estimated page size is returned. If the estimated page size is also not known, then the
     * viewport width is returned as a fallback.
     * @param page the page to measure
     * @return the page's width in pixels
     */
    protected int getPageSize(int page) {
        int estimatedPageSize = -1;
        if (page >= 0 && page < pageSizes.size()) {
            Integer measuredPageSize = pageSizes.get(page);
            // Zero means unmeasured, so it is treated as unknown.
            if (measuredPageSize != null && measuredPageSize > 0) {
                estimatedPageSize = measuredPageSize;
            }
        }
        // Any non-negative estimate from the delegate is used, even 0.
        if (estimatedPageSize < 0 && delegate != null) {
            estimatedPageSize = delegate.getPageSize(page);
        }
        if (estimatedPageSize < 0) {
            estimatedPageSize = viewport;
        }
        return estimatedPageSize;
    }

    @Override
    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.put(listener, null);
    }

    @Override
    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // interacting mode.
        interacting = true;
        // The cancel calls onAnimationEnd, which runs onScrollFinished. The cancelling flag stops
        // that from snapping or committing a page, and interacting is set again because
        // onScrollFinished cleared it.
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            cancelling = true;
            offsetAnimator.cancel();
            cancelling = false;
            interacting = true;
        }
        // onDown can run twice for one gesture: first from onInterceptTouchEvent with
        // interceptPoint set, then from onTouchEvent with it cleared. Only the second call reaches
        // the delegate.
        if (delegate != null && interceptPoint == null) {
            delegate.onPageScroll(getItem(currentPage));
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Sub-pixel distances are truncated on each event. distanceX is positive when the finger
        // moves left, which raises the offset.
        setOffsetScrolled(offsetScrolled + (int) distanceX);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        // Only a fling whose up event comes within 50 ms of the last move counts. A pause before
        // lifting falls through to the snap in onTouchEvent.
        if (e2.getEventTime() - lastEventTime <= 50) {
            interacting = false;
            final int offsetFlingTarget = getFlingOffset(velocityX, velocityY);
            int offsetFlingSnapTarget = getOffsetSnapTarget(offsetFlingTarget);
            // A fling whose end point would itself be snapped is dropped, and the view snaps from
            // the current offset instead.
            if (offsetFlingSnapTarget != offsetFlingTarget) {
                onScrollFinished();
            } else {
                flingTo(offsetFlingTarget);
            }
            handled = true;
        }
        return handled;
    }

    protected ValueAnimator animateScrollOffsetTo(final int animationOffsetTarget, int duration, TimeInterpolator interpolator) {
        // The old animator is cancelled with the flag set, so its end callback neither snaps nor
        // changes the page.
        if (offsetAnimator != null && offsetAnimator.isRunning()) {
            cancelling = true;
            offsetAnimator.cancel();
            cancelling = false;
        }
        offsetAnimator = ValueAnimator.ofInt(offsetScrolled, animationOffsetTarget)
                .setDuration(duration);
        offsetAnimator.setInterpolator(interpolator);
        offsetAnimator.addUpdateListener(this);
        offsetAnimator.addListener(this);
        offsetAnimator.start();
        return offsetAnimator;
    }

    /**
     * Calculate the resulting scroll offset for this fling.
     * @param velocityX the x velocity
     * @param velocityY the y velocity
     * @return the scroll offset in pixels that the user's fling command would reach
     */
    protected int getFlingOffset(float velocityX, float velocityY) {
        // Moves 0.3 px per px/s of velocity, against the finger. A swipe left at -2000 px/s adds
        // 600 to the offset.
        return (int) (offsetScrolled - 300.0f * velocityX / 1000f);
    }

    /**
     * Runs a full measure and layout right away, at the current size, so children follow each
     * offset change in the same frame. The desired page follows the offset only while a finger is
     * down, so offsets set by an animation never change the page. Listeners are called while their
     * key set is iterated, so one that adds or removes a listener from onScroll gets a
     * ConcurrentModificationException.
     */
    protected void setOffsetScrolled(final int offsetScrolled) {
        this.offsetScrolled = offsetScrolled;
        if(interacting) {
            setDesiredPage(getDesiredPageForOffsetScrolled(offsetScrolled));
        }
        for (OnScrollListener scrollListener : scrollListeners.keySet()) {
            scrollListener.onScroll(this);
        }
        forceLayout();
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public boolean isInteracting() {
        return interacting;
    }

    private void onScrollFinished() {
        interacting = false;
        if (!cancelling) {
            int offsetSnapTarget = getOffsetSnapTarget(offsetScrolled);
            if (offsetSnapTarget != offsetScrolled) {
                snapTo(offsetSnapTarget);
            }
            // Commits the page chosen during the drag. An animation never changes desiredPage, so
            // this stays fixed while the snap runs.
            setCurrentPage(desiredPage);
        }
    }

    /**
     * Snaps to the given offset, animating over SNAP_DURATION milliseconds.
     *
     * @param offsetSnapTarget
     */
    protected void snapTo(int offsetSnapTarget) {
        animateScrollOffsetTo(offsetSnapTarget, SNAP_DURATION, new AccelerateInterpolator());
    }

    /**
     * Animates to the given offset. The duration will be longer based on distance, which is
     * scaled by the display density before the duration is calculated from it.
     * @param offsetFlingTarget the offset to snap to.
     */
    protected void flingTo(int offsetFlingTarget) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The pixel distance is multiplied by the density, not divided. At density 2, a 200 px
        // fling gives 400, which is 1200 ms. A zero distance gives a zero duration.
        final float dpDistance = Math.abs((offsetScrolled - offsetFlingTarget) * metrics.density);
        animateScrollOffsetTo(offsetFlingTarget, (int)(3 * dpDistance), new DecelerateInterpolator(5));
    }

    /**
     * Navigate to a specific page.
     *
     * @param page     the page to navigate to.
     * @param animated true if there is a transition to the next page, false if the page is instantly switched to.
     * @return
     */
    public abstract ValueAnimator navigateToPage(int page, boolean animated);

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Set the current page and update the view hierarchy for it.
     *
     * @param currentPage the page to jump to
     * @return true if the page changed, false otherwise.
     */
    protected boolean setCurrentPage(int currentPage) {
        boolean changed = false;
        // With no items this clamps to 0, and getItem(0) then returns null, so the delegate can
        // get null items.
        final int newPage = Math.max(0, Math.min(items.size() - 1, currentPage));
        if (this.currentPage != newPage) {
            if (delegate != null) {
                delegate.onPageChange(getItem(this.currentPage), getItem(newPage));
            }
            this.currentPage = newPage;
            this.desiredPage = newPage;
            updateViewHierarchy();
            changed = true;
        }
        return changed;
    }

    public void setDesiredPage(int desiredPage) {
        final int newPage = Math.max(0, Math.min(items.size() - 1, desiredPage));
        if (this.desiredPage != newPage) {
            if (delegate != null) {
                // The delegate sees each change of the desired page during a drag, with the last
                // desired item as the old one.
                delegate.onPageChange(getItem(this.desiredPage), getItem(newPage));
            }
            this.desiredPage = newPage;
            updateViewHierarchy();
        }
    }

    /**
     * Keeps only the views of the pages around the current and desired pages, then adds the
     * views for those pages.
     */
    private void updateViewHierarchy() {
        // Keeps a page on either side of both the current and the desired page, up to six pages.
        // The set can hold -1 and items.size().
        Set<Integer> pagesWithViews = Sets.newHashSet(currentPage - 1, currentPage, currentPage + 1, desiredPage + 1, desiredPage, desiredPage - 1);
        // Removals are gathered first, because removing by index inside the loop would skip the
        // next child.
        ImmutableList.Builder<View> removeChildrenBuilder = ImmutableList.builder();
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            if (child == null || child == navigationIndicator) {
                continue;
            }
            child.clearAnimation();
            Item item = childToItem.get(child);
            // Children with no Item are removed too, so only pages built from the data source stay
            // in the hierarchy.
            if (item == null || !pagesWithViews.contains(item.getPage())) {
                removeChildrenBuilder.add(child);
            }
        }
        for (View child : removeChildrenBuilder.build()) {
            childToItem.remove(child);
            removeView(child);
        }
        addViewsForPages(pagesWithViews);
    }

    /**
     * Adds a view for the page item to the hierarchy.
     *
     * @param pageItem the item/views to add
     * @param index    the index to insert the item at
     * @return true if anything was added, otherwise false.
     */
    protected boolean addViewsForPage(Item pageItem, int index) {
        boolean changed = false;
        for (Map.Entry<View, Double> viewEntry : pageItem.getViewsToParallax().entrySet()) {
            View child = viewEntry.getKey();
            childToItem.put(child, pageItem);
            // A negative index appends. Otherwise the indexes count up, keeping a page's views
            // next to each other.
            if (index < 0) {
                addView(child);
            } else {
                addView(child, index++);
            }
            if (child instanceof ViewGroup) {
                ViewUtils.requestLayoutAllChildren((ViewGroup) child);
            }
            changed = true;
        }
        // Keeps the indicator last, so it draws over the pages.
        if (navigationIndicator != null && indexOfChild(navigationIndicator) != getChildCount() - 1) {
            navigationIndicator.bringToFront();
        }
        return changed;
    }

    /**
     * Add view hierarchies for the selected pages.
     *
     * @param pages the pages which we want views for.
     * @return true if the hierachy changed; else false.
     */
    protected abstract boolean addViewsForPages(Set<Integer> pages);

    /**
     * Returns the first index of a view related to this page. Returned views are based on
     * comparison equivalence of the root view.
     *
     * @param page the page for which view indexes are sought
     * @return the first view if found; else -1.
     */
    protected int findFirstViewIndexForPage(int page) {
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            Item item = childToItem.get(child);
            if (item != null && item.getPage() == page) {
                return c;
            }
        }
        return -1;
    }

    /**
     * Returns the last index of a view related to this page. Returned views are based on
     * comparison equivalence of the root view.
     *
     * @param page the page for which view indexes are sought
     * @return the last view if found; else -1.
     */
    protected int findLastViewIndexForPage(int page) {
        int lastViewIndex = -1;
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            Item item = childToItem.get(child);
            if (item != null && item.getPage() == page) {
                lastViewIndex = c;
            } else if (lastViewIndex != -1) {
                return lastViewIndex;
            }
        }
        return lastViewIndex;
    }

    /**
     * Calculates the exact page number that this offset would match.
     *
     * @param offsetScrolled the offset to calculate for.
     * @return
     */
    protected abstract int getDesiredPageForOffsetScrolled(int offsetScrolled);

    /**
     * Get the rate of navigation based on this currentPage number. Values on the extremes of this
     * segment (-1,1) indicate that we are at the end of the list. Values in the middle of the
     * segment (-1,1) match away from the list using the absolute value.
     * @param currentPage the current page to use for the calculation
     */
    protected abstract float getPageNavigationRate(int currentPage);

    /**
     * Given an offset, this returns the offset to snap (animate) to. Note that snapping will be
     * cancelled if the value returned is the same as the offset parameter.
     *
     * @param offset the offset to calculate a snap target for
     * @return the same offset (no snap) or the snap target.
     */
    protected abstract int getOffsetSnapTarget(int offset);

    public ArrayList<Item> getItems() {
        return items;
    }

    protected Item getItem(int page) {
        Item currentItem = null;
        if (page >= 0 && page < items.size()) {
            currentItem = items.get(page);
            if (currentItem == null) {
                // Builds the item on first use and caches it. A page out of range gives null, and
                // the data source is not asked.
                items.set(page, currentItem = dataSource.itemForPage(page));
            }
        }
        return currentItem;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setOffsetScrolled((Integer)(animation.getAnimatedValue()));
    }

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) {
        // Re-runs layout and listeners at the final value before the page is committed.
        setOffsetScrolled(offsetScrolled);
        onScrollFinished();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public interface DataSource {
        /**
         * Returns the number of parallax items to use.
         *
         * @return the number of items
         */
        int itemCount();

        /**
         * Gets the ParallaxItem for the given index.
         *
         * @param index the index to fetch the item for
         * @return a ParallaxItem; may not be null.
         */
        Item itemForPage(int index);
    }

    /**
     * Interface to which the developer can attach to respond to page changes and user interactions.
     */
    public interface Delegate {
        void onPageChange(Item lastItem, Item newItem);
        void onPageScroll(Item currentItem);
        int getPageSize(int page);
    }

    /**
     * Represents content for a specific page, but not necessarily the view hierarchy for that
     * content.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class Item {

        protected final int page;
        protected final Map<View, Double> viewsToParallax;

        public Item(int page, Map<View, Double> viewsToParallax) {
            this.page = page;
            this.viewsToParallax = viewsToParallax;
        }

        public int getPage() {
            return page;
        }

        public Map<View, Double> getViewsToParallax() {
            return viewsToParallax;
        }

        public View findViewById(int id) {
            View view;
            for (View ancestor : viewsToParallax.keySet()) {
                view = ancestor.findViewById(id);
                if (view != null) {
                    return view;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{Item: page=%d}", page);
        }
    }

    /**
     * A DataSource with no items, used when setDataSource(...) is given null.
     */
    private static class EmptyDataSource implements DataSource {
        @Override
        public int itemCount() {
            return 0;
        }

        @Override
        public Item itemForPage(int page) {
            // getItem never reaches this, because itemCount is 0.
            throw new UnsupportedOperationException();
        }
    }
}
