package com.brisalio.util;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.widget.AnimatedLinearLayout;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This defines operations that operate on a view. To create this object:
 *
 * <code>View v = ...; viewop(v)...</code>
 */
public class ViewOperator {
    private static final List<ViewOperator> allOperators = Lists.newLinkedList();

    /**
     * Constructs a new {@link ViewOperator} on the given view.
     * @param view the Android view to operate on
     * @param name name of the view. This can be an id "123", a tag "@test", a getter
     *             ".getSomething()", or a description like "dialog title" or "my view".
     * @return a new ViewOperator
     */
    static ViewOperator of(@Nullable View view, String name) {
        return new ViewOperator(view, name);
    }

    /**
     * This may be null. Mutators then report no change instead of throwing, while get throws.
     */
    @Nullable private final View view;
    private final String name;
    private boolean anyChanged, changed;

    private ViewOperator(@Nullable View view, String name) {
        this.view = view;
        this.name = name;
    }

    /**
     * Gets the non-null view this ViewOperator points to.
     * @param <V> the subview type. This helps cast the ultimate return value so you don't have to. Note that
     *            if V is inaccurate, a ClassCastException will be thrown. For a version that allows a missing
     *            view, see {@link #getOrNull()}. Null is impossible.
     * @return the view
     *
     * @throws NullPointerException if the view was not found
     */
    @Nonnull
    public <V extends View> V get() throws NullPointerException {
        // This uses the name so the exception message identifies which lookup failed.
        return Preconditions.checkNotNull(getOrNull(), "View not found: " + name);
    }

    /**
     * Casts the view to be the desired class and returns.
     *
     * @param cls the desired class to cast the view to.
     * @param <V> the subview type. This helps cast the ultimate return value so you don't have to. Note that
     *            if V is inaccurate, a ClassCastException will be thrown. For a version that allows a missing
     *            view, see {@link #getOrNull(Class)}. Null is impossible.
     * @return the view
     *
     * @throws NullPointerException if the view was not found
     *
     * @see #get()
     */
    @Nonnull
    public <V extends View> V get(Class<V> cls) throws NullPointerException {
        return Preconditions.checkNotNull(getOrNull(cls), "View not found: " + name);
    }

    /**
     * These are the same essentially as {@link #get()}, but may return a null View. It can be
     * used if you're not sure if the view was found.
     *
     * @param <V> the subview type. This helps cast the ultimate return value so you don't have to. Note that
     *            if V is inaccurate, a ClassCastException will be thrown.
     * @return nullable -- the view, or possibly null
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <V extends View> V getOrNull() throws NullPointerException {
        return (V) view;
    }

    /**
     * These are the same essentially as {@link #get(Class cls)}, but may return a null view. This
     * can be used if you're not sure if the view was found. Class cast exceptions, however,
     * will always be thrown if the view cannot be coerced into the given type.
     *
     * @param cls the view class to cast the view to
     *
     * @param <V> the subview type.
     * @return nullable -- the view, or possibly null
     */
    @Nullable
    public <V extends View> V getOrNull(Class<V> cls) throws NullPointerException {
        // Class.cast passes null through, so a missing view returns null. A view of another type
        // throws ClassCastException.
        return cls.cast(view);
    }

    /**
     * Whether the view exists on this op. This is false if this {@link ViewOperator} was
     * constructed with a null View.
     */
    public boolean found() {
        return view != null;
    }

    /** The name of the view, produced by whatever getter produced it */
    public String name() {
        // The not-found marker makes log and exception messages show a missing view.
        return name + (found() ? "" : " <not found>");
    }

    /**
     * Gets the subview with the viewop of the given subview resource, if any.
     *
     * It's safe to modify this subviewop to e.g. alter the layout params; that will affect the view accordingly.
     *
     * @param subviewId id of the subview to find
     * @return a non-null ViewOperator
     */
    public ViewOperator subview(int subviewId) {
        return ViewUtils.viewop(view, subviewId);
    }

    /**
     * Whether the last operation on this operator made modifications to the view.
     *
     * Note that a subview operator is a separate object, so operations on it are not reflected here.
     */
    public boolean didChange() {
        return changed;
    }

    /**
     * Whether any mutation operation on this view operator made changes to the underlying view.
     */
    public boolean didAnyChange() {
        return anyChanged;
    }

    private ViewOperator setChanged(boolean value) {
        // anyChanged only ever goes from false to true, while changed reflects just the most
        // recent operation.
        anyChanged = anyChanged || value;
        changed = value;
        return this;
    }
    private ViewOperator changed() {
        return setChanged(true);
    }
    /**
     * Callers mutate layout params in place without setLayoutParams, so the view is not notified.
     * Without this request the new size or margins may not take effect until some other layout
     * pass.
     */
    private ViewOperator changedAndLayout(boolean shouldRequestLayout) {
        if (view != null && shouldRequestLayout) {
            view.requestLayout();
        }
        return changed();
    }
    private ViewOperator nochange() {
        return setChanged(false);
    }


    /**
     * Colors an image for the operator. This uses setColorFilter() with a SRC_IN porter duff mode.
     *
     * @deprecated This method is equivalent to {@link #color(int)}
     * @param color the color as an int
     * @return this, for chaining
     */
    @Deprecated
    public ViewOperator colorImage(int color) {
        return color(color);
    }

    /**
     * @deprecated Use {@link #color(int)} instead
     */
    @Deprecated
    public ViewOperator colorText(int color) {
        return color(color);
    }

    /**
     * Colors either an image or a text element.
     *
     * When coloring an image, that is view instanceof ImageView, this uses the SRC_IN blend mode.
     *
     * @return this, for chaining
     */
    public ViewOperator color(int color) {
        return color(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Colors either an image or a text element.
     *
     * @return this, for chaining
     */
    public ViewOperator color(int color, PorterDuff.Mode blendMode) {
        if (view instanceof ImageView) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, blendMode);
            ImageView iv = (ImageView) view;
            // ImageView.getColorFilter only exists from JELLY_BEAN. On older devices the filter is
            // always set and reported as changed, and the short-circuit keeps getColorFilter from
            // being called there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !filter.equals(iv.getColorFilter())) {
                iv.setColorFilter(filter);
                return changed();
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getCurrentTextColor() != color) {
                tv.setTextColor(color);
                return changed();
            }
        } else {
            // This also runs for a missing view, so a null view logs an error here instead of
            // being skipped silently.
            Log.e("ViewOperator", "Unsupported view for coloring: " + name());
        }

        return nochange();
    }


    /**
     * Sets the view's text. This is equivalent to invoking setText(text, true), so the
     * view is hidden when the text is empty.
     *
     * Note, for translatable string resources, you should use something like
     * viewop(v).setText(context.getString(R.strings.my_summary_label, my_text)).
     *
     * @param text text to set. Null is a valid value. The view must be a TextView.
     *
     * @return this, for chaining
     */
    public ViewOperator setText(CharSequence text) {
        return setText(text, true);
    }

    /**
     * Sets the text to the given value, optionally hiding the text element if the string value is empty. This
     * does nothing and returns nochange() if the view is null. If the new and old values are
     * identical, then it also returns nochange().
     *
     * @param text The text to set on the view
     * @param hideIfEmpty if true, then hide the view if text is null or empty, and show it otherwise
     */
    public ViewOperator setText(CharSequence text, boolean hideIfEmpty) {
        if (view == null) {
            return nochange();
        } else {
            // Throws ClassCastException if the found view is not a TextView.
            TextView tv = (TextView) view;
            if (hideIfEmpty) {
                // Visibility is applied before the equality check. A hide or show therefore
                // happens even when the text is unchanged, and it never counts toward the change
                // flag.
                tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }

            // This compares with the stored CharSequence's equals, so a no-change result needs
            // that type to equal the argument. A null text always counts as a change.
            if (tv.getText().equals(text)) {
                return nochange();
            } else {
                tv.setText(text);
                return changed();
            }
        }
    }

    /**
     * Sets whether this view is visible. This uses the View.VISIBLE approach, so if you
     * want to animate visibility, you should see {@link #animateVisible(boolean)}
     *
     * @param visible whether the view should be visible
     *
     * @return this, for chaining
     */
    public ViewOperator setVisible(boolean visible) {
        return setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ViewOperator setVisibility(int visibility) {
        if (view == null) {
            return nochange();
        } else if (view.getVisibility() == visibility) {
            // An unchanged visibility is not reapplied and does not count as a change.
            return nochange();
        } else {
            view.setVisibility(visibility);
            return changed();
        }
    }

    /**
     * Animates whether the view is visible. This requires the view's parent to be a
     * {@link com.brisalio.widget.AnimatedLinearLayout} to animate.
     *
     * If the parent is not a {@link com.brisalio.widget.AnimatedLinearLayout}, the view visibility is
     * set immediately in the same manner as {@link #setVisible(boolean)}.
     *
     * @param visible whether the view should be visible
     *
     * @return this, for chaining
     */
    public ViewOperator animateVisible(boolean visible) {
        if (view == null) {
            return nochange();
        } else if (!(view.getParent() instanceof AnimatedLinearLayout)) {
            // Without an animating parent, the change flag follows setVisible, so it reflects an
            // actual visibility change.
            return setVisible(visible);
        } else {
            AnimatedLinearLayout animatedLinearLayout = (AnimatedLinearLayout) view.getParent();
            if (!visible) {
                // The animated path always reports a change, even if the view is already in the
                // requested state.
                animatedLinearLayout.animateHide(view);
            } else {
                animatedLinearLayout.shouldAnimate();
                view.setVisibility(View.VISIBLE);
            }

            return changed();
        }
    }

    /**
     * Sets whether the view is visible, optionally animated. Animation requires the view's parent to be a
     * {@link com.brisalio.widget.AnimatedLinearLayout}.
     *
     * @param visible whether to make the view visible
     * @param animated if true and the view's parent is an {@link com.brisalio.widget.AnimatedLinearLayout}, then
     *                 animate the change in visibility.
     *
     * @return this, for chaining
     */
    @Deprecated
    public ViewOperator setVisible(boolean visible, boolean animated) {
        return animated ? animateVisible(visible) : setVisible(visible);
    }

    /**
     * Sets the alpha of the view. valid ranges are [0,1]; values outside this range are clamped
     * into the given range.
     */
    public ViewOperator setAlpha(float alpha) {
        if (view == null) {
            return nochange();
        }

        // This clamps into [0,1]; for example, 1.5 becomes 1 and -0.2 becomes 0.
        alpha = Math.min(1, Math.max(0, alpha));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (view.getAlpha() == alpha) {
                return nochange();
            } else {
                view.setAlpha(alpha);
                return changed();
            }
        } else {
            // View.setAlpha is unavailable here; emulate it with a zero-length animation that keeps its end state
            if (alpha == 1.0f) {
                // Full opacity is restored by removing the view's animation, whatever kind it is.
                // No animation at all means there is nothing to change.
                if (view.getAnimation() == null) {
                    return nochange();
                } else {
                    view.setAnimation(null);
                }
            } else {
                // From and to are equal, and with zero duration and fill-after the view stays at
                // that alpha after the animation ends. This always counts as a change, even if the
                // same alpha was already shown.
                AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
                anim.setDuration(0);
                anim.setFillEnabled(true);
                anim.setFillAfter(true);
                view.startAnimation(anim);
            }
            return changed();
        }
    }


    /**
     * Sets the view's left padding to the new value. Unlike calling
     * View.setPadding() directly, this is safe if the view is null.
     *
     * @return this, for chaining
     */
    public ViewOperator setPaddingLeft(int left) {
        if (view == null) {
            return nochange();
        } else if (left == view.getPaddingLeft()) {
            return nochange();
        } else {
            // The other three sides are passed through unchanged so only the left padding moves.
            view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            return changed();
        }
    }

    /**
     * Sets the view's top padding to the new value. Unlike calling
     * View.setPadding() directly, this is safe if the view is null.
     *
     * @return this, for chaining
     */
    public ViewOperator setPaddingTop(int top) {
        if (view == null) {
            return nochange();
        } else if (top == view.getPaddingTop()) {
            return nochange();
        } else {
            // The other three sides are passed through unchanged so only the top padding moves.
            view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
            return changed();
        }
    }

    /**
     * Sets the view's right padding to the new value. Unlike calling
     * View.setPadding() directly, this is safe if the view is null.
     *
     * @return this, for chaining
     */
    public ViewOperator setPaddingRight(int right) {
        if (view == null) {
            return nochange();
        } else if (right == view.getPaddingRight()) {
            return nochange();
        } else {
            // The other three sides are passed through unchanged so only the right padding moves.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), right, view.getPaddingBottom());
            return changed();
        }
    }

    /**
     * Sets the view's bottom padding to the new value. Unlike calling
     * View.setPadding() directly, this is safe if the view is null.
     *
     * @return this, for chaining
     */
    public ViewOperator setPaddingBottom(int bottom) {
        if (view == null) {
            return nochange();
        } else if (bottom == view.getPaddingBottom()) {
            return nochange();
        } else {
            // The other three sides are passed through unchanged so only the bottom padding moves.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
            return changed();
        }
    }


    /**
     * Gets the left margin of the view, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginLeft() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return ((ViewGroup.MarginLayoutParams) lp).leftMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the top margin of the view, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginTop() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return ((ViewGroup.MarginLayoutParams) lp).topMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the right margin of the view, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginRight() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return ((ViewGroup.MarginLayoutParams) lp).rightMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the bottom margin of the view, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginBottom() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                return ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the width of the view's left + right margin, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginWidth() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                // Left plus right, for example 8 and 12 give 20.
                return ((ViewGroup.MarginLayoutParams) lp).leftMargin + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the height of the view's top + bottom margin, or 0 if the view is null or its layout params are
     * not ViewGroup.MarginLayoutParams.
     */
    public int getMarginHeight() {
        if (view == null) {
            return 0;
        } else {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                // Top plus bottom, for example 4 and 6 give 10.
                return ((ViewGroup.MarginLayoutParams) lp).topMargin + ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
        }

        return 0;
    }

    /**
     * Gets the width of the view's left + right padding, or 0 if the view is null.
     */
    public int getPaddingWidth() {
        // Left plus right padding, for example 16 and 16 give 32.
        return view == null ? 0 : (view.getPaddingLeft() + view.getPaddingRight());
    }

    /**
     * Gets the height of the view's top + bottom padding, or 0 if the view is null.
     */
    public int getPaddingHeight() {
        return view == null ? 0 : (view.getPaddingTop() + view.getPaddingBottom());
    }


    /**
     * Returns the view's layout params as margin layout params, replacing them on the view
     * with margin layout params first if needed. The view must be non-null.
     */
    protected ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        // The view must be non-null; every caller checks this first.
        ViewGroup.LayoutParams params = Preconditions.checkNotNull(view).getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            // With no params at all, default to WRAP_CONTENT in both directions.
            if (params == null) {
                params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            } else {
                // Copying keeps the existing width and height and drops everything else, with all
                // margins at 0.
                params = new ViewGroup.MarginLayoutParams(params);
            }
            view.setLayoutParams(params);
        }

        // This reads back from the view so the returned object is the one the view holds.
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /**
     * Sets the margins of the view. If the view's layout params are not ViewGroup.MarginLayoutParams,
     * they are replaced with margin layout params first.
     *
     * @return this, for chaining
     */
    public ViewOperator setMargins(int left, int top, int right, int bottom) {
        return setMargins(left, top, right, bottom, true);
    }

    /**
     * Sets the margins of the view. If the view's layout params are not ViewGroup.MarginLayoutParams,
     * they are replaced with margin layout params first.
     *
     * @return this, for chaining
     */
    public ViewOperator setMargins(int left, int top, int right, int bottom, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
            // Even when this reports no change, getMarginLayoutParams above may already have
            // replaced non-margin params on the view.
            if (left == params.leftMargin && top == params.topMargin && right == params.rightMargin && bottom == params.bottomMargin) {
                return nochange();
            } else {
                params.setMargins(left, top, right, bottom);
                return changedAndLayout(requestLayout);
            }
        }
    }

    public ViewOperator setMargin(int margin) {
        return setMargin(margin, true);
    }

    public ViewOperator setMargin(int margin, boolean requestLayout) {
        return setMargins(margin, margin, margin, margin, requestLayout);
    }

    public ViewOperator setMarginLeft(int margin) {
        return setMarginLeft(margin, true);
    }

    public ViewOperator setMarginLeft(int marginLeft, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
            // The other three margins are read from the current params so only the left one
            // changes. setMargins then decides whether anything changed.
            return setMargins(marginLeft, params.topMargin, params.rightMargin, params.bottomMargin, requestLayout);
        }
    }

    public ViewOperator setMarginTop(int margin) {
        return setMarginTop(margin, true);
    }

    public ViewOperator setMarginTop(int marginTop, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
            return setMargins(params.leftMargin, marginTop, params.rightMargin, params.bottomMargin, requestLayout);
        }
    }

    public ViewOperator setMarginRight(int margin) {
        return setMarginRight(margin, true);
    }

    public ViewOperator setMarginRight(int marginRight, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
            return setMargins(params.leftMargin, params.topMargin, marginRight, params.bottomMargin, requestLayout);
        }
    }

    public ViewOperator setMarginBottom(int margin) {
        return setMarginBottom(margin, true);
    }

    public ViewOperator setMarginBottom(int marginBottom, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
            return setMargins(params.leftMargin, params.topMargin, params.rightMargin, marginBottom, requestLayout);
        }
    }


    /**
     * Sets the layout width. This will not apply if the view's layout
     * params are null (calling code can fix this).
     *
     * If the layout parameters are changed causes a change to the view (the
     * layout parameters are different than the current value), then this
     * requests layout for the view.
     *
     * @return this  for chaining
     */
    public ViewOperator setLayoutWidth(int layoutWidth) {
        return setLayoutWidth(layoutWidth, true);
    }

    public ViewOperator setLayoutWidth(int layoutWidth, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Unlike the margin setters, missing params are not created here; this is reported as
            // no change.
            if (params == null || params.width == layoutWidth) {
                return nochange();
            } else {
                params.width = layoutWidth;
                return changedAndLayout(requestLayout);
            }
        }
    }

    /**
     * Sets the layout height. This will not apply if the view's layout
     * params are null (calling code can fix this).
     *
     * If the layout parameters are changed causes a change to the view (the
     * layout parameters are different than the current value), then this
     * requests layout for the view.
     *
     * @return this  for chaining
     */
    public ViewOperator setLayoutHeight(int layoutHeight) {
        return setLayoutHeight(layoutHeight, true);
    }

    public ViewOperator setLayoutHeight(int layoutHeight, boolean requestLayout) {
        if (view == null) {
            return nochange();
        } else {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null || params.height == layoutHeight) {
                return nochange();
            } else {
                params.height = layoutHeight;
                return changedAndLayout(requestLayout);
            }
        }
    }


    /**
     * Clears the image by setting the drawable on the image view to be null.
     *
     * @return this, for chaining
     */
    public ViewOperator clearImage() {
        // A non-null view that is not an ImageView throws ClassCastException; a missing view
        // reports no change.
        ImageView iv = (ImageView) view;
        if (iv != null && iv.getDrawable() != null) {
            iv.setImageDrawable(null);
            return changed();
        }
        return nochange();
    }

    /**
     * Sets the image's drawable if the view is non-null and the drawable differs from the current one.
     * @param drawable drawable to set, as in ImageView.setImageDrawable
     * @return this, for chaining
     */
    public ViewOperator setImage(Drawable drawable) {
        ImageView iv = (ImageView) view;
        // This compares instances, so a different Drawable object showing the same image still
        // counts as a change.
        if (iv != null && iv.getDrawable() != drawable) {
            iv.setImageDrawable(drawable);
            return changed();
        }
        return nochange();
    }

    /**
     * Sets the image's bitmap as long as the view is non-null. Returns changed if
     * a layout was requested
     * @param bitmap bitmap to set, as in ImageView.setImageBitmap. Null is a
     *               valid value
     *
     * @return this, for chaining
     */
    public ViewOperator setImage(Bitmap bitmap) {
        ImageView iv = (ImageView) view;
        if (iv == null) {
            return nochange();
        } else {
            // Bitmaps are not compared. A change is inferred from a pending layout request before
            // or after the set. If a layout was already pending, this reports a change even when
            // the image did not change.
            boolean wasRL = iv.isLayoutRequested();
            iv.setImageBitmap(bitmap);

            if (wasRL || iv.isLayoutRequested()) {
                return changed();
            } else {
                return nochange();
            }
        }
    }

    /**
     * Sets the image's resource as long as the view is non-null. Returns changed if
     * a layout was requested.
     *
     * @return this, for chaining
     */
    public ViewOperator setImage(int resId) {
        ImageView iv = (ImageView) view;
        if (iv == null) {
            return nochange();
        } else {
            // Same rule as for bitmaps: the change flag follows pending layout requests, not the
            // resource id.
            boolean wasRL = iv.isLayoutRequested();
            iv.setImageResource(resId);

            if (wasRL || iv.isLayoutRequested()) {
                return changed();
            } else {
                return nochange();
            }
        }
    }

    /**
     * Sets the image's URI as long as the view is non-null. Returns changed if
     * a layout was requested.
     *
     * @return this, for chaining
     */
    public ViewOperator setImage(Uri uri) {
        ImageView iv = (ImageView) view;
        if (iv == null) {
            return nochange();
        } else {
            // Same rule as for bitmaps: the change flag follows pending layout requests, not the
            // URI.
            boolean wasRL = iv.isLayoutRequested();
            iv.setImageURI(uri);

            if (wasRL || iv.isLayoutRequested()) {
                return changed();
            } else {
                return nochange();
            }
        }
    }


    /**
     * Returns the list of views (that is, children) of the view, if any. If the view
     * is not a ViewGroup, this returns the empty list.
     *
     * @return a live list of children of this view. Never null.
     */
    public List<View> children() {
        if (!(view instanceof ViewGroup)) {
            return Collections.emptyList();
        }

        final ViewGroup viewGroup = (ViewGroup) view;
        // size and get are read on each call, so the list follows children as they are added or
        // removed. Only get and size are overridden, so the list is read-only.
        return new AbstractList<View>() {
            @Override
            public View get(int location) {
                return viewGroup.getChildAt(location);
            }

            @Override
            public int size() {
                return viewGroup.getChildCount();
            }
        };
    }

    /**
     * Gets the direct children of this view that are instances of the given {@code type}. Children
     * are not inspected recursively and only direct children of the view are inspected. If view is not
     * a {@code ViewGroup}, then this returns an empty sequence.
     *
     * @param type the child view type
     * @param <V> the generic subview type
     * @return an iterable of children, never null, but possibly empty
     */
    public <V extends View> Iterable<V> children(final Class<V> type) {
        if (!(view instanceof ViewGroup)) {
            return Collections.emptyList();
        }

        // This is evaluated lazily over the live child list, so it reflects the children present
        // when it is iterated.
        return FluentIterable.from(children())
                .transform(new Function<View, V>() {
                    @Nullable
                    @Override
                    public V apply(@Nullable View input) {
                        // Non-matching children become null here and are dropped by the notNull
                        // filter.
                        return type.isInstance(input) ? type.cast(input) : null;
                    }
                })
                .filter(Predicates.notNull());
    }

    /**
     * Traverses the descendants of the view, searching for views that are instances of type. If view itself
     * is an instance of {@code type}, it is included in the results as well.
     *
     * @param type the type of view to search for
     * @param <V> the matching view type
     *
     * @return an Iterable of all the descendants of {@code view}
     * that are of type {@code type}.
     */
    public <V extends View> Iterable<V> descendants(Class<V> type) {
        // The result is an eager, depth-first list with the view itself first when it matches. A
        // missing view yields an empty list.
        ImmutableList.Builder<V> builder = ImmutableList.builder();
        if (type.isInstance(view)) {
            builder.add(type.cast(view));
        }
        for (View child : children()) {
            builder.addAll(ViewUtils.viewop(child).descendants(type));
        }

        return builder.build();
    }

    /**
     * Traverses up the view's parents and returns the first matching one of a given type, if any.
     *
     * @param type the parent class to find. This may be any subclass of ViewParent, including View, ViewGroup, etc.
     * @param <V>  the parent type
     *
     * @return the parent, if any, that matches the given class type.
     */
    public <V extends ViewParent> Optional<V> findParent(Class<V> type) {
        if (view == null) {
            return Optional.absent();
        }
        // The search starts at the parent, so the view itself never matches.
        ViewParent anc = view.getParent();
        while (anc != null) {
            if (type.isInstance(anc)) {
                return Optional.of(type.cast(anc));
            }
            anc = anc.getParent();
        }
        return Optional.absent();
    }


    /**
     * Re-measures and lays out the parent, then animates the view sliding from its old position
     * to its new one. Does nothing unless the parent is a View.
     *
     * @return this, for chaining
     */
    public ViewOperator animateOriginChange() {
        // measure and layout need the parent to be a View; a non-View parent, such as at the root
        // of a hierarchy, is skipped.
        if (view == null || !(view.getParent() instanceof View)) {
            return nochange();
        }
        // The position must be captured before the forced layout below moves the view.
        float fromX = view.getLeft();
        float fromY = view.getTop();
        View parent = (View) view.getParent();
        // Measuring with EXACTLY at the parent's current measured size keeps the parent's size
        // while its children are re-measured. Layout then uses the parent's existing bounds.
        parent.measure(View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
        float toX = view.getLeft();
        float toY = view.getTop();
        if (fromX == toX && fromY == toY) {
            return nochange();
        }
        // The slide starts at the old position relative to the new one. For example, a view moving
        // from top 100 to 40 slides from (0, 60).
        Animations.slideFrom((int) (fromX - toX), (int) (fromY - toY)).start(view);
        return changed();
    }


    /**
     * Constructs a layout inflater from this view and inflates it. The view must be
     * a ViewGroup; use {@link #subview(int)} to get a subview first.
     *
     * The {@code attachToRoot} property is always false. See {@link #inflateAndAttach(int)}
     * to attach the inflated view.
     *
     * @param layoutResourceId the layout resource to inflate
     * @return the inflated view
     */
    public ViewOperator inflate(int layoutResourceId) {
        // Throws NullPointerException if the view is missing, and ClassCastException if it is not
        // a ViewGroup.
        ViewGroup parent = this.get();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed so the inflated root gets layout params generated by this
        // ViewGroup, but it is not attached here.
        View newview = inflater.inflate(layoutResourceId, parent, false);
        return ViewUtils.viewop(newview);
    }

    /**
     * Inflates a view and attaches it to this view.
     *
     * @see #inflate(int)
     *
     * @param layoutResourceId the layout resource to inflate
     * @return the inflated view
     */
    public ViewOperator inflateAndAttach(int layoutResourceId) {
        ViewOperator viewop = inflate(layoutResourceId);
        ((ViewGroup) this.get()).addView(viewop.get());
        return viewop;
    }

    /**
     * Computes a rect, in the coordinate frame of the host view, of this view's bounds.
     *
     * @param host host, such as window.getContentView
     * @param out [out] rect to write out to
     * @return true if {@code view} is a view in the {@code host}'s hierarchy, false
     *              otherwise.
     */
    public boolean rectInView(View host, Rect out) {
        // A missing view leaves out empty and returns false, so callers can always read out.
        if (view == null) {
            out.setEmpty();
            return false;
        }

        View curr = view;
        // Start with the view's own size at the origin, then add each ancestor's left and top
        // until host is reached. For example, a 30x10 view at (10,20) inside a parent at (5,5)
        // inside host gives (15,25,45,35). Scroll and translation are not included, because
        // getLeft and getTop are layout positions only.
        out.set(0, 0, curr.getWidth(), curr.getHeight());

        // When host is the view itself, the result is just the view's own size at (0,0).
        if (host == curr) {
            return true;
        }

        do {
            out.offset(curr.getLeft(), curr.getTop());
            // The chain ended without meeting host. The offsets of host's own ancestors are added
            // to out as well, and the method returns false.
            if (!(curr.getParent() instanceof View)) {
                ViewParent anc = host.getParent();
                while (anc instanceof View) {
                    out.offset(((View) anc).getLeft(), ((View) anc).getTop());
                    anc = anc.getParent();
                }
                return false;
            }
            curr = (View) curr.getParent();
        } while (curr != host);

        return true;
    }

    /**
     * Gets all subviews with the given {@code tag}. All children of the view are searched
     * recursively.
     *
     * The tag itself is split on the pattern " *[;, ] *" --- i.e., use spaces, commas or
     * semicolons to separate a list of tags.
     */
    public List<View> subviewsTagged(String tag) {
        ImmutableList.Builder<View> builder = ImmutableList.builder();
        // Only descendants are searched; this view's own tag is not checked.
        for (View v : this.children()) {
            Object tags = v.getTag();
            // The tag's toString is split on spaces, commas or semicolons, for example "a, b;c"
            // gives a, b and c. Matching is exact and case-sensitive. A leading separator produces
            // an empty first entry.
            if (tags != null && Iterables.contains(Splitter.onPattern(" *[;, ] *").split(tags.toString()), tag)) {
                builder.add(v);
            }
            // This recurses into every child, matching or not. A matching view comes before its
            // matching descendants.
            builder.addAll(ViewUtils.viewop(v).subviewsTagged(tag));
        }
        return builder.build();
    }

}
