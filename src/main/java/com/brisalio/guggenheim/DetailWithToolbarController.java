/*
 * Supplies the concrete layout and view lookups for a detail screen with a toolbar, on top of
 * BaseDetailWithToolbarController. The constructor inflates the layout into view, and each find
 * override looks up a child by ID in that view for the base class to use. setup runs the base
 * setup and then setupLayout. When the loader asks for a fixed focal height, setupLayout installs
 * custom measurers on the root and focal layouts. The root measurer records the height it is
 * given, and the focal measurer uses it to size the focal area to the screen height left after the
 * header and a visible strip of the extra area. Caption clicks slide the caption in or out and log
 * an analytics event when it opens.
 */
package com.brisalio.guggenheim;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brisalio.guggenheim.ui.InlineAudioPlayer;
import com.brisalio.util.Animations;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.TristanRelativeLayout;

/**
 * Detail panel with a toolbar.
 */
public abstract class DetailWithToolbarController<T extends BaseDetailWithToolbarController.IDetailLoader> extends BaseDetailWithToolbarController<T> {

    public DetailWithToolbarController(HomeActivity activity) {
        super(activity);
        // view is assigned only after the base constructor returns. Overriding createView swaps
        // the inflated layout, but the find methods below still expect the same IDs inside it.
        view = createView();
    }

    protected View createView() {
        return activity.getLayoutInflater().inflate(R.layout.layout_detail_with_toolbar, null);
    }

    @Override
    protected ScrollView findScrollContainer() {
        return (ScrollView) view.findViewById(R.id.detail_scroll_container);
    }

    @Override
    protected View findMoreButton() {
        return view.findViewById(R.id.detail_more);
    }

    @Override
    protected TextView findTitleView() {
        return (TextView) view.findViewById(R.id.detail_text);
    }

    @Override
    protected View findCaptionButton() {
        return view.findViewById(R.id.detail_caption_button);
    }

    @Override
    protected TextView findCaptionTextView() {
        return (TextView) view.findViewById(R.id.detail_text_caption);
    }

    @Override
    protected ViewGroup findExtraContainer() {
        return (ViewGroup) view.findViewById(R.id.detail_extra_container);
    }

    @Override
    protected ViewGroup findFocalContainer() {
        return (ViewGroup) view.findViewById(R.id.detail_focal_container);
    }

    @Override
    protected ViewGroup findToolbarGroup() {
        return (ViewGroup) view.findViewById(R.id.detail_toolbar);
    }

    @Override
    public void onSlidFront(boolean frontShowing) {
        // detail_more has to be a Checkable view; it is checked while the front is not showing.
        Checkable moreButton = (Checkable) view.findViewById(R.id.detail_more);
        moreButton.setChecked(!frontShowing);

        super.onSlidFront(frontShowing);
    }

    @Override
    protected void onCaptionClick(Checkable captionButton, View captionContainer) {
        View captionContainerInner = view.findViewById(R.id.detail_caption_container);

        // The button's checked state is treated as whether the caption is open. Closing slides the
        // inner container up by its own height, and opening slides it back down from that offset.
        if (captionButton.isChecked()) {
            captionButton.setChecked(false);
            Animations.
                slideTo(K_CAPTION_ANIMATION_DURATION, 0, -captionContainerInner.getHeight()).
                start(captionContainerInner);
        } else {
            captionButton.setChecked(true);
            Animations.
                slideFrom(K_CAPTION_ANIMATION_DURATION, 0, -captionContainerInner.getHeight()).
                start(captionContainerInner);

            // An analytics event is logged only when the caption opens, carrying the loader's top
            // text, its ID and the caption text currently shown.
            String captionText = ((TextView)view.findViewById(R.id.detail_text_caption)).getText().toString();
            TristanLogger.logEvent(BasicEvent.instant("Content_Caption",
                    "1.Content_Caption_Name", loader.getTopText(),
                    "3.Content_Caption_ID", loader.getID(),
                    "Content_Caption_Text", captionText));
        }
    }

    /**
     * The transcript lookups search the extra view passed in, not the root view.
     */
    @Override

    protected View findAudioTranscriptContainer(View extra) {
        return extra.findViewById(R.id.detail_audio_transcript_container);
    }

    @Override
    protected TextView findAudioTranscriptView(View extra) {
        return (TextView) extra.findViewById(R.id.detail_audio_transcript);
    }

    @Override
    protected void setup() {
        // setupLayout runs after the base setup and reads the loader, the more button and
        // getExtraView().
        super.setup();
        setupLayout();
    }

    /**
     * Measures the child with the given specs, keeps that size, then measures it again at its
     * previous measured size with EXACTLY specs so its existing measurement is restored. Passing 0
     * as a spec means UNSPECIFIED with size 0, which gives the child's natural height.
     */
    protected static Point tempMeasure(View child, int widthMeasureSpec, int heightMeasureSpec) {
        int previousWidth = child.getMeasuredWidth();
        int previousHeight = child.getMeasuredHeight();
        child.measure(widthMeasureSpec, heightMeasureSpec);
        Point result = new Point(child.getMeasuredWidth(), child.getMeasuredHeight());
        child.measure(
            View.MeasureSpec.makeMeasureSpec(previousWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(previousHeight, View.MeasureSpec.EXACTLY)
        );
        return result;
    }

    /**
     * When the loader asks for a fixed focal height, sizes the focal container to the screen height
     * left below the header, and lays it out again whenever the root view changes size.
     */
    protected void setupLayout() {
        if (loader.hasFixedFocalHeight()) {
            final TristanRelativeLayout rootLayout = (TristanRelativeLayout) view;
            final TristanRelativeLayout focalLayout = (TristanRelativeLayout) findFocalContainer();
            final View header = view.findViewById(R.id.detail_header);

            // this array bit is a hack to pull the height spec out of the root's measuring procedure
            final int[] screenHeight = new int[1];
            // The one-element array lets rootMeasurer write the height and focalMeasurer read it,
            // since anonymous classes capture only final locals. -1 means no height has been
            // recorded yet.
            screenHeight[0] = -1;

            TristanRelativeLayout.Measurer rootMeasurer = new TristanRelativeLayout.Measurer() {
                @Override
                public void calculateMeasurements(int widthMeasureSpec, int heightMeasureSpec) {
                    // remember the height the root was given
                    if (heightMeasureSpec != 0) {
                        // A spec of 0 is UNSPECIFIED and carries no height, so it leaves the
                        // stored value as it was.
                        screenHeight[0] = View.MeasureSpec.getSize(heightMeasureSpec);
                    }
                    super.calculateMeasurements(widthMeasureSpec, heightMeasureSpec);
                }
            };

            TristanRelativeLayout.Measurer focalMeasurer = new TristanRelativeLayout.Measurer() {
                @Override
                public void calculateMeasurements(int widthMeasureSpec, int heightMeasureSpec) {
                    // once the root height is known and there is content, fix the focal height
                    if (focalLayout.getChildCount() > 0 && screenHeight[0] > 0) {
                        // this math assumes that there's always a header and it's shorter than the screenHeight
                        Point headerSize = tempMeasure(header, widthMeasureSpec, 0);
                        // Example: with a screen height of 1920, a header of 300 and
                        // detail_extra_height_visible of 200, the focal area is made exactly 1420
                        // tall.
                        int visibleHeight = screenHeight[0] - headerSize.y - activity.getResources().getDimensionPixelOffset(R.dimen.detail_extra_height_visible);
                        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(visibleHeight, View.MeasureSpec.EXACTLY);
                    }

                    // Until the root has recorded a positive height, or while the focal layout has
                    // no children, the incoming spec is passed through unchanged.
                    super.calculateMeasurements(widthMeasureSpec, heightMeasureSpec);
                }
            };

            rootLayout.setMeasurer(rootMeasurer);
            focalLayout.setMeasurer(focalMeasurer);

            // Clearing the padding makes the whole exact height above available to the focal
            // content.
            focalLayout.setPadding(0, 0, 0, 0);

            // Re-layout the focal container whenever the root view's bounds change.
            final Rect rootRect = new Rect();
            // When the root's bounds differ from the last ones seen, for example after a resize,
            // the focal layout is asked to lay out again. The request is posted so it runs after
            // the current layout pass. The stored bounds stop it from looping, because the next
            // pass with the same bounds posts nothing.
            rootLayout.setOnPostLayoutListener(new TristanRelativeLayout.IOnPostLayoutListener() {
                @Override
                public void onPostLayout(TristanRelativeLayout relativeLayout) {
                    Rect newRootRect = new Rect(relativeLayout.getLeft(), relativeLayout.getTop(), relativeLayout.getRight(), relativeLayout.getBottom());
                    if (!rootRect.equals(newRootRect)) {
                        rootRect.set(newRootRect);
                        relativeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                focalLayout.requestLayout();
                            }
                        });
                    }
                }
            });

            View moreButton = findMoreButton();
            // This padding is applied only inside the fixed-focal-height branch, and only while
            // the more button is visible.
            if (moreButton != null && moreButton.getVisibility() == View.VISIBLE) {
                View container = getExtraView();

                // Leave room on the right for the more button.
                if (container != null && !(container instanceof InlineAudioPlayer)) {
                    TextView audioTranscriptView = findAudioTranscriptView(container);
                    View paddingView = audioTranscriptView != null ? audioTranscriptView : container;
                    int paddingRightIncrease = activity.getResources().getDimensionPixelSize(R.dimen.detail_extra_padding_right_with_more);
                    paddingView.setPadding(
                        paddingView.getPaddingLeft(),
                        paddingView.getPaddingTop(),
                        paddingView.getPaddingRight() + paddingRightIncrease,
                        paddingView.getPaddingBottom()
                    );
                }
            }
        }
    }

}
