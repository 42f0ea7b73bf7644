/*
 * Static helpers for Android views that build ViewOperator instances, turn views and ids into
 * readable names and paths for logs, walk hierarchies to log, search, or request layout, and post
 * callbacks through ActivityBase when a view's context is one. The viewop overloads that take a
 * parent or activity first look for a cached operator in a multimap keyed by subview id, holding
 * weak references to (owner, operator) pairs. They create and cache a new one only when the lookup
 * misses, and both steps must run on the main thread. Names come from getViewName, which shortens
 * resource names or falls back to class names and hex ids. The deprecated padding, margin and size
 * helpers build an uncached operator and return its didChange result.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public abstract class ViewUtils {
    /**
     * Matches everything up to and including ":id/", so a full resource name like "pkg:id/title"
     * becomes "title"; the greedy ".*" makes the last ":id/" the cut point.
     */
    private static final Pattern resourceNamePrefix = Pattern.compile(".*:id/");

    /**
     * Operator cache keyed by subview id; each value weakly holds a pair of owner (a View, an
     * Activity or null) and its operator, so one id can map to several owners. Cleared references
     * are pruned lazily during lookups.
     */
    private static final Multimap<Integer, WeakReference<Pair<Object, ViewOperator>>> activeOperators = HashMultimap.create();

    /**
     * Creates a {@link ViewOperator} to apply effects to a view with the given id.
     * @param parent The parent on which the view may be found. May be null if the {@code subviewId} is globally unique.
     * @param subviewId ID of the view. Must be found if {@code parent} is not null.
     */
    @Nonnull
    public static ViewOperator viewop(@Nullable View parent, int subviewId) {
        // Reuse needs the same subview id and the very same parent instance, compared with ==, not
        // equals.
        ViewOperator operator = findActiveOperator(parent, subviewId);

        if (operator == null) {
            // create the operator for the first time while getting a nice name for it
            String viewName;
            // In edit mode resource names can't be resolved, so raw ints are used, e.g. parent id
            // 5 and subview 7 give "5::7".
            if (parent != null && parent.isInEditMode()) {
                // in edit mode, name the operator by its raw ids
                viewName = String.format("%s::%s", parent.getId(), subviewId);
            } else {
                // With a null parent, getViewName(null) yields "<null>" and the id is printed in
                // decimal, e.g. "<null>::42".
                viewName = String.format(
                    "%s::%s",
                    ViewUtils.getViewName(parent),
                    parent == null ? String.valueOf(subviewId) : ViewUtils.getViewName(parent, subviewId)
                );
            }

            // With a null parent no lookup is done and null is passed as the view.
            operator = ViewOperator.of(parent == null ? null : parent.findViewById(subviewId), viewName);
            // Cached so a later call with the same parent instance and id returns this operator
            // while its weak reference is uncleared.
            addActiveOperator(parent, subviewId, operator);
        }

        return operator;
    }

    /**
     * Creates a {@link ViewOperator} to apply effects to a view with the given id.
     * @param activity The activity on which the view can be found. May be null if the {@code subviewId} is globally unique.
     * @param subviewId ID of the view. Must be found if {@code activity} is not null.
     */
    public static ViewOperator viewop(@Nullable Activity activity, int subviewId) {
        // Activity owners share the same cache as View owners and are told apart only by identity.
        ViewOperator operator = findActiveOperator(activity, subviewId);

        if (operator == null) {
            // The Context overload of getViewName already prefixes its fallback with the class
            // name, so an unnamed id 42 on MainActivity gives "MainActivity::MainActivity::#2a".
            final String viewName = String.format("%s::%s",
                activity == null ? "<null>" : activity.getClass().getSimpleName(),
                activity == null ? String.valueOf(subviewId) : ViewUtils.getViewName(activity, subviewId)
            );

            operator = ViewOperator.of(activity == null ? null : activity.findViewById(subviewId), viewName);
            addActiveOperator(activity, subviewId, operator);
        }

        return operator;
    }

    /**
     * Creates a {@link ViewOperator} to apply effects to the given view. Unlike the other overloads,
     * this method does not keep track of and restore effects to the view.
     * @param view Target view. May be null.
     */
    public static ViewOperator viewop(@Nullable View view) {
        // No cache lookup or insert, so each call yields a fresh operator.
        return ViewOperator.of(view, ViewUtils.getViewName(view));
    }

    /**
     * Builds a root-first path by prepending one "name(flags)" segment per level while climbing
     * parents, e.g. "content()::title(layoutRequested, alpha=0.5)". Returns "<null>" for a null
     * view.
     */
    public static String getViewPath(@Nullable View tailView) {
        if (tailView == null) {
            return "<null>";
        }

        StringBuilder viewPath = new StringBuilder();
        View view = tailView;

        List<String> viewProps = Lists.newLinkedList();

        while (view != null) {
            // The separator goes in only once a segment exists, so the root segment has no leading
            // "::".
            if (viewPath.length() > 0) {
                viewPath.insert(0, "::");
            }

            // One list is reused across levels, so it is emptied before collecting this view's
            // flags.
            viewProps.clear();

            // Each SDK check gates a View method that exists only from that API level on; older
            // devices just omit that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!view.isLaidOut()) {
                    viewProps.add("!laidOut");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!view.isAttachedToWindow()) {
                    viewProps.add("!attached");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (view.isDirty()) {
                    viewProps.add("dirty");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (view.isInLayout()) {
                    viewProps.add("inLayout");
                }
            }

            if (view.isLayoutRequested()) {
                viewProps.add("layoutRequested");
            }

            if (!view.isShown()) {
                viewProps.add("!shown");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Alpha is listed only when the view is not fully opaque.
                if (view.getAlpha() != 1.0f) {
                    viewProps.add("alpha=" + view.getAlpha());
                }
            }

            if (view.getTag() != null) {
                viewProps.add("tag=" + view.getTag());
            }

            if (view.getContentDescription() != null) {
                viewProps.add("desc=" + view.getContentDescription());
            }

            // A view with no flags still gets empty parentheses, e.g. "title()".
            viewPath.insert(0, StringUtils.strf("%s(%s)", ViewUtils.getViewName(view), Joiner.on(", ").join(viewProps)));

            // Climbing stops at the first parent that is not a View, such as the window root or
            // null for a detached view.
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                view = null;
            }
        }

        return viewPath.toString();
    }

    /**
     * Returns the id's short resource name, or the view's simple class name when in edit mode,
     * when the id is unset, or when getResourceName throws NotFoundException for an id not in the
     * resources.
     */
    @Nonnull
    public static String getViewName(@Nullable final View view) {
        if (view == null) {
            return "<null>";
        }

        try {
            if (view.isInEditMode()) {
                throw new Resources.NotFoundException("can't call getResourceName in edit mode");
            }
            // Both 0 and View.NO_ID go to the same class-name fallback as edit mode, where
            // resource lookup is unavailable.
            if (view.getId() == 0 || view.getId() == View.NO_ID) {
                throw new Resources.NotFoundException("view has no viable ID");
            }
            // For an id resolving to "pkg:id/title" this returns "title".
            return resourceNamePrefix.matcher(view.getResources().getResourceName(view.getId())).replaceFirst("");
        } catch (Resources.NotFoundException e) {
            return StringUtils.strf("%s", view.getClass().getSimpleName());
        }
    }

    /**
     * Names a subview id under a view without needing the subview to exist. The fallback combines
     * the parent's name with the id in hex, e.g. parent "list" and id 31 give "list::#1f".
     */
    @Nonnull
    public static String getViewName(@Nonnull final View view, final int subviewId) {
        try {
            if (view.isInEditMode()) {
                throw new Resources.NotFoundException("can't call getResourceName in edit mode");
            }
            if (subviewId == 0 || subviewId == View.NO_ID) {
                throw new Resources.NotFoundException("view has no viable ID");
            }
            // Same regex as resourceNamePrefix, applied through String.replaceFirst, with the same
            // result.
            return view.getResources().getResourceName(subviewId).replaceFirst(".*:id/", "");
        } catch (Resources.NotFoundException e) {
            // no resource name for this subviewId, just print it out
            return StringUtils.strf(
                "%s::#%x",
                ViewUtils.getViewName(view),
                subviewId
            );
        }
    }

    /**
     * Context variant with no edit-mode check. The fallback uses the context's class name, e.g.
     * "MainActivity::#2a" for id 42.
     */
    @Nonnull
    public static String getViewName(@Nonnull final Context context, final int subviewId) {

        try {
            if (subviewId == 0 || subviewId == View.NO_ID) {
                throw new Resources.NotFoundException("view has no viable ID");
            }
            return context.getResources().getResourceName(subviewId).replaceFirst(".*:id/", "");
        } catch (Resources.NotFoundException e) {
            // no resource name for this subviewId, just print it out
            return StringUtils.strf(
                "%s::#%x",
                context.getClass().getSimpleName(),
                subviewId
            );
        }
    }

    /**
     * Returns the first live operator whose owner is the same instance as parent, or null. An id
     * never seen yields an empty collection and so null. Throws IllegalStateException off the main
     * thread.
     */
    @Nullable
    private static ViewOperator findActiveOperator(@Nullable final Object parent, final int subviewId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be on the main thread.");
        }
        synchronized(activeOperators) {
            // remove stale operators
            Set<WeakReference<Pair<Object, ViewOperator>>> idMatchOps = (Set<WeakReference<Pair<Object, ViewOperator>>>) activeOperators.get(subviewId);
            // Removing through this iterator writes through to the multimap, because Guava's get
            // returns a live view. Stale entries are pruned only up to the first match.
            Iterator<WeakReference<Pair<Object, ViewOperator>>> idMatchOpIter = idMatchOps.iterator();

            while (idMatchOpIter.hasNext()) {
                WeakReference<Pair<Object, ViewOperator>> op = idMatchOpIter.next();
                Pair<Object, ViewOperator> hold = op.get();

                if (hold == null) {
                    // this reference has been released
                    idMatchOpIter.remove();
                } else if (hold.first == parent) {
                    // this one is still active
                    return hold.second;
                }
            }

            return null;
        }
    }

    /**
     * No duplicate check happens here; both callers add only after findActiveOperator returned
     * null for the same key. Throws IllegalStateException off the main thread.
     */
    private static void addActiveOperator(@Nullable final Object parent, final int subviewId, final ViewOperator operator) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be on the main thread.");
        }
        synchronized(activeOperators) {
            activeOperators.put(
                subviewId,
                new WeakReference<>(new Pair<>(parent, operator))
            );
        }
    }

    /**
     * Logs the subtree depth-first in pre-order at debug level under tag "ViewUtils", one line per
     * view: marker, two spaces of indent per depth, name, content description and toString.
     */
    public static void printChildHierarchy(final View parent) {
        printChildHierarchy(parent, 0, true, false);
    }

    private static void printChildHierarchy(final View parent, final int indent, boolean first, boolean last) {
        String type;

        // Markers: the root gets "/" if it has children, else "["; a last child with no children
        // gets "\"; everything else gets "|", including a last child whose own children follow
        // below it.
        if (first) {
            type = parent instanceof ViewGroup && ((ViewGroup)parent).getChildCount() > 0 ? "/" : "[";
        } else if (last && (!(parent instanceof ViewGroup) || ((ViewGroup)parent).getChildCount() <= 0)) {
            type = "\\";
        } else {
            type = "|";
        }

        StringBuilder indentStr = new StringBuilder();
        for (int i = 0; i < indent; ++i) indentStr.append("  ");

        Log.d("ViewUtils", String.format("%s %s%s - %s %s", type, indentStr, ViewUtils.getViewName(parent), parent.getContentDescription(), parent.toString()));

        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)parent).getChildCount(); ++i) {
                // The last flag is true only for the final child of this group.
                printChildHierarchy(((ViewGroup)parent).getChildAt(i), indent + 1, false, i == ((ViewGroup)parent).getChildCount() - 1);
            }
        }
    }

    /**
     * Logs the chain from a view up to its topmost View ancestor, indenting two more spaces per
     * level, so the root is the most indented line.
     */
    public static void printParentHierarchy(final View child) {
        printParentHierarchy(child, 0, true);
    }

    private static void printParentHierarchy(final View child, final int indent, boolean first) {
        String type;

        // Markers: the start gets "/" if it has a View parent, else "[" when it stands alone; the
        // topmost ancestor gets "\"; views in between get "|".
        if (first) {
            type = child.getParent() instanceof View ? "/" : "[";
        } else if (!(child.getParent() instanceof View)) {
            type = "\\";
        } else {
            type = "|";
        }

        StringBuilder indentStr = new StringBuilder();
        for (int i = 0; i < indent; ++i) indentStr.append("  ");

        Log.d("ViewUtils", String.format("%s %s%s - %s %s", type, indentStr, ViewUtils.getViewName(child), child.getContentDescription(), child.toString()));

        if (child.getParent() instanceof View) {
            printParentHierarchy((View)child.getParent(), indent + 1, false);
        }
    }

    /**
     * Prints only for views whose tag is a String starting with "debug", e.g. tag "debugList" on a
     * ListView gives "[ListView:debugList] message".
     */
    public static void printIfDebugTag(View view, String format, Object... args) {
        if (view.getTag() instanceof String && ((String)view.getTag()).startsWith("debug")) {
            Debug.print(String.format(Locale.US, "[%s:%s] %s", view.getClass().getSimpleName(), view.getTag(), String.format(format, args)));
        }
    }

    /**
     * Depth-first pre-order search checking the host before its children, comparing getTag(key)
     * with value via ObjectUtils.isEqual. It returns the first match or null. The unchecked cast
     * means a match of the wrong type fails with ClassCastException where the caller uses it as V.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <V extends View> V findViewWithTag(View host, int key, @Nullable Object value) {
        if (!ObjectUtils.isEqual(value, host.getTag(key))) {
            // not this one yet, so keep looking...
            if (host instanceof ViewGroup) {
                // recurse!
                ViewGroup hostGroup = (ViewGroup) host;
                int childCount = hostGroup.getChildCount();

                for (int child = 0; child < childCount; ++child) {
                    V result = ViewUtils.<V>findViewWithTag(hostGroup.getChildAt(child), key, value);

                    if (result != null) {
                        return result;
                    }
                }
            }

            // didn't find anything in the children
            return null;
        }
        return (V) host;
    }

    /**
     * Convenient method for posting a call to {@link View#requestLayout()} on the supplied view.
     * @param view View to request layout on.
     * @return The result of posting to the main thread queue via {@link #postOrCleanup(View, Runnable)}.
     * See its documentation for more detail on behavior.
     */
    public static boolean postRequestLayout(final View view) {
        // Defers requestLayout to a later main-thread message; a null view yields false without
        // posting.
        return postOrCleanup(view, new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        });
    }

    /**
     * Thin wrapper around {@link ActivityBase#postOrCleanup(View, Runnable, int)}.
     * If applied elsewhere, the behavior will fall back to {@link View#postDelayed(Runnable, long)}
     * and print a warning to the logcat. Not good.
     */
    public static boolean postOrCleanup(@Nullable final View view, final Runnable callback, final int delayMs) {
        // Three outcomes: a null view returns false; a context that is not an ActivityBase gets a
        // plain postDelayed that cleanupPosts can't cancel; otherwise the activity tracks the
        // post.
        if (view == null) {
            return false;
        } else if (!(view.getContext() instanceof ActivityBase)) {
            Log.w("ViewUtils", "callback posted without cleanup for view: " + getViewName(view));
            // View.postDelayed returns false when the message could not be queued.
            return view.postDelayed(callback, delayMs);
        } else {
            return ((ActivityBase)view.getContext()).postOrCleanup(view, callback, delayMs);
        }
    }

    /**
     * Same as {@link #postOrCleanup(View, Runnable, int)} with no delay.
     * If applied elsewhere, the behavior will fall back to {@link View#postDelayed(Runnable, long)}
     * and print a warning to the logcat. Not good.
     */
    public static boolean postOrCleanup(@Nullable final View view, final Runnable callback) {
        // Runs as soon as the queue reaches it, with a delay of 0.
        return postOrCleanup(view, callback, 0);
    }

    /**
     * Removes all calls pending to {@code view} via {@link ViewUtils#postOrCleanup(View, Runnable)}.
     * If applied elsewhere, this will do nothing.
     */
    public static boolean cleanupPosts(@Nullable final View view) {
        // Returns true whenever the call is handed to the activity, and false for a null view or a
        // context that is not an ActivityBase. Posts made through the postDelayed fallback stay
        // queued.
        if (view == null || !(view.getContext() instanceof ActivityBase)) {
            return false;
        } else {
            ((ActivityBase)view.getContext()).cleanupPosts(view);
            return true;
        }
    }

    /**
     * Requests layout on every descendant in pre-order, but not on the view passed in.
     */
    public static void requestLayoutAllChildren(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); ++i) {
            View child = view.getChildAt(i);

            child.requestLayout();

            if (child instanceof ViewGroup) {
                requestLayoutAllChildren((ViewGroup)child);
            }
        }
    }

    /**
     * Parses a color state list from an XML resource. The parser is closed in finally even when
     * parsing throws. Parse and I/O errors are printed and yield null, while NotFoundException
     * from getXml propagates.
     */
    @Nullable
    public static ColorStateList colorsFromResource(final int resId, final Resources resources) {
        try {
            final XmlResourceParser xrp = resources.getXml(resId);
            try {
                return ColorStateList.createFromXml(resources, xrp);
            } finally {
                xrp.close();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Updates the contents of {@code rect} to match the specified edges
     * and returns a boolean value indicating whether anything changed.
     */
    public static boolean updateRect(final Rect rect, final int left, final int top, final int right, final int bottom) {
        // Writing only on change lets callers skip invalidation: rect (0,0,10,10) updated with the
        // same edges returns false untouched, while right=12 sets it and returns true.
        if (   rect.left == left
            && rect.top == top
            && rect.right == right
            && rect.bottom == bottom) {
            // no changes
            return false;
        } else {
            rect.set(
                left,
                top,
                right,
                bottom
            );

            return true;
        }
    }

    /**
     * Each deprecated helper below builds a fresh, uncached operator via viewop(View) and returns
     * what the operator reports.
     */
    @Deprecated
    public static boolean setPaddingLeft(View view, int paddingLeft) {
        return viewop(view).setPaddingLeft(paddingLeft).didChange();
    }
    @Deprecated
    public static boolean setPaddingTop(View view, int paddingTop) {
        return viewop(view).setPaddingTop(paddingTop).didChange();
    }
    @Deprecated
    public static boolean setPaddingRight(View view, int paddingRight) {
        return viewop(view).setPaddingRight(paddingRight).didChange();
    }
    @Deprecated
    public static boolean setPaddingBottom(View view, int paddingBottom) {
        return viewop(view).setPaddingBottom(paddingBottom).didChange();
    }

    @Deprecated
    public static int getMarginLeft(View view) {
        return viewop(view).getMarginLeft();
    }
    @Deprecated
    public static int getMarginTop(View view) {
        return viewop(view).getMarginTop();
    }
    @Deprecated
    public static int getMarginRight(View view) {
        return viewop(view).getMarginRight();
    }
    @Deprecated
    public static int getMarginBottom(View view) {
        return viewop(view).getMarginBottom();
    }
    @Deprecated
    public static boolean setMargin(View view, int margin) {
        return viewop(view).setMargin(margin).didChange();
    }
    /**
     * The requestLayout flag is passed through unchanged to the operator.
     */
    @Deprecated
    public static boolean setMargin(View view, int margin, boolean requestLayout) {
        return viewop(view).setMargin(margin, requestLayout).didChange();
    }
    @Deprecated
    public static boolean setMarginLeft(View view, int margin) {
        return viewop(view).setMarginLeft(margin).didChange();
    }
    @Deprecated
    public static boolean setMarginLeft(View view, int margin, boolean requestLayout) {
        return viewop(view).setMarginLeft(margin, requestLayout).didChange();
    }
    @Deprecated
    public static boolean setMarginTop(View view, int margin) {
        return viewop(view).setMarginTop(margin).didChange();
    }
    @Deprecated
    public static boolean setMarginTop(View view, int margin, boolean requestLayout) {
        return viewop(view).setMarginTop(margin, requestLayout).didChange();
    }
    @Deprecated
    public static boolean setMarginRight(View view, int margin) {
        return viewop(view).setMarginRight(margin).didChange();
    }
    @Deprecated
    public static boolean setMarginRight(View view, int margin, boolean requestLayout) {
        return viewop(view).setMarginRight(margin, requestLayout).didChange();
    }
    @Deprecated
    public static boolean setMarginBottom(View view, int margin) {
        return viewop(view).setMarginBottom(margin).didChange();
    }
    @Deprecated
    public static boolean setMarginBottom(View view, int margin, boolean requestLayout) {
        return viewop(view).setMarginBottom(margin, requestLayout).didChange();
    }

    /**
     * Width and height map to the operator's layout width and height setters.
     */
    @Deprecated
    public static boolean setWidth(View view, int width) {
        return viewop(view).setLayoutWidth(width).didChange();
    }
    @Deprecated
    public static boolean setWidth(View view, int width, boolean requestLayout) {
        return viewop(view).setLayoutWidth(width, requestLayout).didChange();
    }
    @Deprecated
    public static boolean setHeight(View view, int height) {
        return viewop(view).setLayoutHeight(height).didChange();
    }
    @Deprecated
    public static boolean setHeight(View view, int height, boolean requestLayout) {
        return viewop(view).setLayoutHeight(height, requestLayout).didChange();
    }

    /**
     * Holds a set of runnables that removePost drops one at a time. Detaching empties the set
     * before the superclass handles the detach.
     */
    private static class CleanupView extends View {
        private final Set<Runnable> postRunnables = Sets.newHashSet();

        public CleanupView(Context context) {
            super(context);
        }

        public void removePost(Runnable runnable) {
            postRunnables.remove(runnable);
        }

        @Override
        protected void onDetachedFromWindow() {
            postRunnables.clear();

            super.onDetachedFromWindow();
        }
    }

    /**
     * A task bound weakly to a view: runnable() produces a Runnable that runs the task only while
     * the view is still reachable and attached. The stored args are left for subclasses to read.
     */
    public static abstract class WeakRunnable<V extends View> implements Threading.Task<V> {
        protected final Object[] args;

        protected WeakRunnable(Object... args) {
            this.args = args;
        }

        public Runnable runnable(V context) {
            // This reference holds the task strongly and the view weakly, so the returned Runnable
            // keeps the task alive without keeping the view.
            final WeakReference<V> weakContextRef = new WeakActionReference<>(context, this);

            return new Runnable() {
                @Override
                public void run() {
                    try {
                        V weakContext = weakContextRef.get();

                        // getHandler returns null when the view is not attached to a window, so
                        // detached views are skipped as well as collected ones.
                        if (weakContext != null && weakContext.getHandler() != null) {
                            WeakRunnable.this.run(weakContext);
                        }
                    } catch (Throwable t) {
                        // Any failure inside the task is caught and handed to Debug.throwIfDebug
                        // instead of escaping to the message loop.
                        Debug.throwIfDebug(t);
                    }
                }
            };
        }

        /**
         * Subclasses implement the work here, receiving the live view.
         */
        @Override
        public abstract void run(V context);
    }

    /**
     * A weak reference to the view that also holds a strong field to its action, tying the task's
     * lifetime to the reference rather than to the view.
     */
    private static class WeakActionReference<V extends View> extends WeakReference<V> {
        private final WeakRunnable<V> action;

        public WeakActionReference(V referent, WeakRunnable<V> action) {
            super(referent);
            this.action = action;
        }
    }
}
