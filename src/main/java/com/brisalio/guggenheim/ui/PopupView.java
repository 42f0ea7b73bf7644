/*
 * A full-screen overlay placed over HomeActivity: a background view fills the layout, and
 * setContentView adds the content plus an optional tinted stroke and close button anchored to the
 * content by its id. Stroke color, close-button margins and close-button visibility are read only
 * when setContentView runs, so they must be set before it. Shown from a rectangle, the content
 * scales from that rectangle to its laid-out bounds while fading in; hide scales back to the same
 * rectangle, or removes the popup at once if no rectangle was given. The stroke and close button
 * stay invisible until the entry animation ends and are hidden first on exit.
 */
package com.brisalio.guggenheim.ui;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.R;
import com.brisalio.util.Animations;
import com.brisalio.widget.Anchor;
import com.brisalio.widget.TristanRelativeLayout;

import javax.annotation.Nullable;

/**
 * A view that displays a popup over the current activity, on top of a faded background, with an optional
 * stroke around the content and an optional close button.
 */
public class PopupView extends TristanRelativeLayout {
    /**
     * Value passed in at construction; returned by getUri.
     */
    private final Uri uri;
    /**
     * Background that fades behind the content; it is re-added by every setContentView.
     */
    private final View backgroundView;
    private View contentView;
    private ImageView strokeView;
    /**
     * Zero means no stroke view is created.
     */
    private int strokeColor;
    private ImageButton closeButton;
    /**
     * Set by show and read by hide, which uses it to choose between removing the popup at once and
     * scaling back into this rectangle.
     */
    private Rect fromRect;
    /**
     * Margins are applied to the close button only when setContentView builds it.
     */
    private int closeButtonMarginLeft;
    private int closeButtonMarginTop;
    private int closeButtonMarginRight;
    private int closeButtonMarginBottom;
    private boolean showCloseButton = true;

    /**
     * The context must be a HomeActivity because getActivity casts to it.
     */
    public PopupView(HomeActivity context, Uri uri) {
        super(context);
        this.uri = uri;

        backgroundView = new View(context);
        backgroundView.setBackgroundResource(R.color.popup_background);
        backgroundView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(backgroundView);
    }

    public Uri getUri() {
        return uri;
    }

    public HomeActivity getActivity() {
        return (HomeActivity) getContext();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color goes to the background view rather than to this layout, so it fades in and out
        // with the popup.
        backgroundView.setBackgroundColor(color);
    }

    /**
     * Sets the content view of the popup.
     */
    public void setContentView(View view) {
        // Clear the view, but leave the faded background.
        removeAllViews();
        // The background is re-added first so it is drawn behind everything added after it.
        addView(backgroundView);

        LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view's own layout params are kept only when they are this layout's type; otherwise
        // the content wraps its size. Stroke and close button refer to the content through
        // contentViewId.
        if (view.getLayoutParams() instanceof LayoutParams) {
            contentParams = (LayoutParams)view.getLayoutParams();
        }
        final int contentViewId = view.getId();
        contentView = view;

        addView(contentView, contentParams);

        if(strokeColor != 0) {
            // The stroke image is stretched to the content's size, tinted by multiplying with
            // strokeColor and kept invisible until show.
            strokeView = new ImageView(getContext()) {{
                setVisibility(View.INVISIBLE);
                setImageResource(R.drawable.map_popup_stroke);
                setScaleType(ScaleType.FIT_XY);
                setColorFilter(strokeColor, PorterDuff.Mode.MULTIPLY);
            }};

            addView(strokeView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
                setAlignCenterHost(contentViewId);
                setAlignCenterHostAnchor(Anchor.CENTER);
                setAlignCenterResize(true);
            }});
        }

        if (showCloseButton) {
            // Taps on the overlay outside the content and taps on the close button both use the
            // activity's go-back listener.
            setOnClickListener(getActivity().goBackClickListener());

            closeButton = new ImageButton(getContext()) {{
                setVisibility(View.INVISIBLE);
                setBackgroundDrawable(null);
                setImageResource(R.drawable.close_btn);
                setOnClickListener(getActivity().goBackClickListener());
            }};

            addView(closeButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{
                setAlignCenterHost(contentViewId);
                setAlignCenterHostAnchor(Anchor.NW);

                setMargins(
                        closeButtonMarginLeft,
                        closeButtonMarginTop,
                        closeButtonMarginRight,
                        closeButtonMarginBottom
                );
            }});
        } else {
            // A listener that does nothing still consumes taps on the overlay.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop tapping at the edges from closing popup.
                }
            });
        }
    }

    /**
     * Displays the content view of the popup with an animation from the given rectangle.
     */
    public void showAnimatedFrom(Rect fromRect) {
        show(true, fromRect);
    }

    public void showUnanimated() {
        show(false, null);
    }

    private void show(boolean animated, final Rect fromRect) {
        this.fromRect = fromRect;

        // Without animation, the stroke and close button appear at once and fromRect stays null,
        // so hide will remove the popup directly.
        if(!animated) {
            if (strokeView != null) {
                strokeView.setVisibility(View.VISIBLE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            // The popup is made invisible here and visible again in the posted runnable, just
            // before the entry animation starts.
            setVisibility(View.INVISIBLE);

            // Must be invoked after the view has been added to record location correctly.
            post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.VISIBLE);

                    Rect toRect = new Rect();
                    contentView.getGlobalVisibleRect(toRect);

                    // The scale starts at the ratio of the rectangle's size to the content's
                    // visible size. For a 100×50 rectangle and 400×200 content, it starts at 0.25
                    // on both axes and grows to 1 over 300 ms.
                    ScaleAnimation scaleFromAnimation = new ScaleAnimation(
                            ((float)fromRect.width()) / toRect.width(), 1f,
                            ((float)fromRect.height()) / toRect.height(), 1f,
                            fromRect.centerX(), fromRect.centerY()
                    );
                    scaleFromAnimation.setDuration(300);
                    scaleFromAnimation.setInterpolator(new AccelerateInterpolator());

                    // The content fades in over 100 ms while scaling; the stroke and close button
                    // appear once both animations have ended.
                    Animations.parallel(new Animation[]{scaleFromAnimation, Animations.fadeIn(100).animation()})
                            .afterwards(new Animations.AnimationEvent() {
                        @Override
                        public void fired(Animation animation, @Nullable View host) {
                            if (strokeView != null) {
                                strokeView.setVisibility(View.VISIBLE);
                            }
                            if (closeButton != null) {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }).start(contentView);

                    Animations.fadeIn(300).start(backgroundView);
                }
            });
        }
    }

    public void setCloseButtonMarginLeft(int closeButtonMarginLeft) {
        this.closeButtonMarginLeft = closeButtonMarginLeft;
    }

    public void setCloseButtonMarginTop(int closeButtonMarginTop) {
        this.closeButtonMarginTop = closeButtonMarginTop;
    }

    public void setCloseButtonMarginRight(int closeButtonMarginRight) {
        this.closeButtonMarginRight = closeButtonMarginRight;
    }

    public void setCloseButtonMarginBottom(int closeButtonMarginBottom) {
        this.closeButtonMarginBottom = closeButtonMarginBottom;
    }

    public void setCloseButtonVisible(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void hide() {
        // Decorations are hidden first so they do not scale with the content.
        if (strokeView != null) {
            strokeView.setVisibility(View.INVISIBLE);
        }
        if(closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }

        // If there was no fromRect specified, then don't do any fancy animations.
        if (fromRect == null) {
            ViewGroup popupViewGroup = (ViewGroup)getParent();
            popupViewGroup.removeView(this);
        } else {
            Rect toRect = new Rect();
            contentView.getGlobalVisibleRect(toRect);

            final ScaleAnimation scaleOutAnimation =
                fromRect == null?
                    new ScaleAnimation(
                        1f,     0f,
                        1f,     0f,
                        toRect.centerX(), toRect.centerY()
                    ):
                    new ScaleAnimation(
                        1f,     ((float)fromRect.width()) / toRect.width(),
                        1f,     ((float)fromRect.height()) / toRect.height(),
                        fromRect.centerX(), fromRect.centerY()
                    );
            scaleOutAnimation.setDuration(300);
            scaleOutAnimation.setInterpolator(new AccelerateInterpolator());
            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted, so it happens after the animation callback returns.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup popupViewGroup = (ViewGroup)getParent();
                            popupViewGroup.removeView(PopupView.this);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            Animation fadeOutAnimation = Animations.fadeOut(100).animation();
            // The fade starts 150 ms in and lasts 100 ms, so the content is transparent at 250 ms,
            // before the 300 ms scale ends.
            fadeOutAnimation.setStartOffset(150);
            Animations.parallel(new Animation[]{
                scaleOutAnimation,
                fadeOutAnimation
            }).start(contentView);

            Animations.fadeOut(300).start(backgroundView);
        }
    }

}
