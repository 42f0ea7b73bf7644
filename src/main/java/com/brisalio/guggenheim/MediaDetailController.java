/*
 * Builds the detail screen for a media item: a subclass supplies the root view through createView,
 * and this class finds the focal, extra, scroll, caption and transcript views inside it by fixed
 * ids and fills them from an IMediaDetailLoader. setup registers the controller with the
 * subclass's root TristanRelativeLayout. After each layout pass, onPostLayout can then cap the
 * focal container's height so the header or extra content below it stays visible in the scroll
 * view. Tapping the caption button toggles the caption text and logs an event when it opens.
 * imagesFromImageList and createFocalViewFromImages turn a loader's images into id pairs for
 * building the focal view.
 */
package com.brisalio.guggenheim;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.brisalio.guggenheim.db.Image;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TristanRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public abstract class MediaDetailController<T extends MediaDetailController.IMediaDetailLoader>
        extends BaseDetailWithToolbarController<T>
        implements TristanRelativeLayout.IOnPostLayoutListener {

    // region Interfaces
    public interface IStoryLoader extends IMediaDetailLoader {
        List<View> getAdditionalContent();
        List<View> getAdditionalContentFooter();
    }
    protected abstract class StubStoryLoader extends BaseDetailWithToolbarController.StubDetailLoader implements IStoryLoader {
    }

    public interface IMediaDetailLoader extends BaseDetailWithToolbarController.IDetailLoader {
        CharSequence getMediaTitle();
        CharSequence getDetailText();
        CharSequence getTranscriptText();
        /**
         * Extra pixels taken off the focal container's height in onPostLayout, after the room for
         * the views below it has been subtracted.
         */
        int focusHeightMarginExtra();
    }
    // endregion

    public MediaDetailController(HomeActivity activity) {
        super(activity);
        // createView runs from this constructor, so a subclass's implementation executes before
        // that subclass's own field initializers and constructor body and must not depend on them.
        // Every find method below searches the view it returns.
        view = createView();
    }


    protected abstract View createView();

    @Override
    protected void onCaptionClick(Checkable captionButton, View extraContent) {
        TextView captionView = findCaptionTextView();
        // The state is read before it is flipped, so checked is true when the caption is being
        // hidden and false when it is being shown; only the showing case logs an event, with the
        // caption text as displayed.
        boolean checked = captionButton.isChecked();
        captionButton.setChecked(!checked);
        ViewUtils.viewop(captionView).setVisible(!checked, true);
        if (!checked) {
            String captionText = captionView.getText().toString();
            TristanLogger.logEvent(BasicEvent.instant("Content_Caption",
                    "1.Content_Caption_Name", ((IMediaDetailLoader) loader).getTopText(),
                    "3.Content_Caption_ID", ((IMediaDetailLoader) loader).getID(),
                    "Content_Caption_Text", captionText));
        }
    }

    // region View lookups
    @Override
    protected ViewGroup findFocalContainer() {
        return (ViewGroup) view.findViewById(R.id.detail_focal_container);
    }

    @Override
    protected ViewGroup findExtraContainer() {
        return (ViewGroup) view.findViewById(R.id.detail_extra_container);
    }

    @Override
    protected ScrollView findScrollContainer() {
        return (ScrollView) view.findViewById(R.id.detail_scroll_container);
    }

    @Override
    protected View findMoreButton() {
        return null;
    }

    @Override
    protected TextView findTitleView() {
        return (TextView) view.findViewById(R.id.image_text);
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
    protected ViewGroup findToolbarGroup() {
        return null;
    }

    @Override
    protected TextView findAudioTranscriptView(View extraContent) {
        return (TextView) view.findViewById(R.id.detail_audio_transcript);
    }

    @Override
    protected View findAudioTranscriptContainer(View extraContent) {
        return view.findViewById(R.id.detail_audio_transcript_container);
    }

    protected abstract TristanRelativeLayout findRootListenableLayout();
    // endregion

    @Override
    protected int transcriptScrollPoint(ScrollView scrollView, View footer) {
        // Scroll target for the transcript: the container's y offset inside the scroll view minus
        // 10dp, so it lands a little below the top edge; if 10dp comes to 20px, an offset of 800
        // gives 780.
        return UiUtil.yRelativeTo(findAudioTranscriptContainer(footer), scrollView) - Platform.pxFromDp(10.0f, activity);
    }

    // region Overrides
    @Override
    protected void updateCaptionText() {
        super.updateCaptionText();
        CharSequence text = ((IMediaDetailLoader) loader).getTopText();
        TextView titleView = findTitleView();
        titleView.setText(text);

        // The header and its separator stay shown when either the top text or the caption text is
        // non-empty. When both are empty they become GONE, which also makes onPostLayout measure
        // against the extra container instead of the header.
        boolean containsText = !TextUtils.isEmpty(text)
                || !TextUtils.isEmpty(((IMediaDetailLoader)loader).getCaptionText());
        view.findViewById(R.id.detail_header).setVisibility(containsText ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.detail_caption_separator).setVisibility(containsText ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setup() {
        super.setup();
        TristanRelativeLayout relativeLayout = findRootListenableLayout();
        // A subclass may return null here, in which case no post-layout listener is set and the
        // focal height is never adjusted.
        if (relativeLayout != null) {
            relativeLayout.setOnPostLayoutListener(this);
        }
    }

    @Override
    protected void setupTitleAndCaption(T loader, View extraContent) {
        super.setupTitleAndCaption(loader, extraContent);
        // Runs after the base setup, and fills the detail body text and the audio transcript from
        // this loader's getDetailText and getTranscriptText.
        TextView textView = (TextView) view.findViewById(R.id.detail_text);
        textView.setText(loader.getDetailText());

        TextView audioTextView = findAudioTranscriptView(extraContent);
        audioTextView.setText(loader.getTranscriptText());
    }

    /**
     * Flattens each image into the images it returns for the given language, keeping their order;
     * a null list gives an empty result rather than null.
     */
    protected static List<Image> imagesFromImageList(List<Image> images, String language) {
        List<Image> imagesList = new ArrayList<>();
        if (images != null) {
            for (Image image : images) {
                for (Image image2 : image.getImages(language)) {
                    imagesList.add(image2);
                }
            }
        }
        return imagesList;
    }
    protected View createFocalViewFromImages(List<Image> images) {
        // Lists.transform builds a lazy view, so each Image is mapped to its (image_id, zoom_id)
        // pair when the list is read, not up front.
        return createFocalViewFromImageIds(Lists.transform(images, new Function<Image, Pair<Long, Long>>() {
            @Nullable
            @Override
            public Pair<Long, Long> apply(Image input) {
                return new Pair<>(input.image_id, input.zoom_id);
            }
        }), S.ZOOM());
    }
    // endregion

    // region TristanRelativeLayout.IOnPostLayoutListener
    @Override
    public void onPostLayout(TristanRelativeLayout main) {
        final ViewGroup focalContainer = findFocalContainer();
        ViewGroup.LayoutParams params = focalContainer.getLayoutParams();
        // Acts only while the focal container still wraps its content and a loader exists. Once a
        // fixed height is set below, later layout passes skip this block, so the cap is applied
        // once per wrap state.
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT && loader != null) {
            ScrollView scrollContainer = findScrollContainer();
            int scrollViewHeight = scrollContainer.getHeight();

            // Consider the extra views below the focal image
            View lastView = view.findViewById(R.id.detail_header); // Something that shouldn't get cut off
            // The header is the view that should not be cut off; when it is GONE the extra
            // container is measured instead, and if that is also GONE nothing below the focal
            // container is subtracted.
            if (lastView.getVisibility() == View.GONE) {
                lastView = this.findExtraContainer();
            }
            int focalBottom = focalContainer.getTop();
            // Starts from the scroll view's height minus the focal container's top offset. It then
            // removes the content between the focal bottom and the measured view's bottom, and
            // finally the loader's extra margin. Example: scroll height 1000, top 100, header
            // bottom 150px below the focal bottom and margin 20 give 1000 - 100 - 150 - 20 = 730.
            int newHeight = scrollViewHeight - focalBottom;

            if (lastView.getVisibility() != View.GONE) {
                int below = lastView.getBottom() - focalContainer.getBottom();
                newHeight -= below;
            }

            newHeight -= loader.focusHeightMarginExtra();

            // The computed height is forced when the loader asks for a fixed focal height, or when
            // the container is currently taller than that room (e.g. 800 > 730); a shorter
            // container is left to wrap.
            if (loader.hasFixedFocalHeight() || focalContainer.getHeight() > newHeight) { // Force the height
                final int fixedHeight = newHeight;
                // The layout-parameter change is handed to ViewUtils.postOrCleanup rather than set
                // inside this post-layout callback, with the height copied into a final local for
                // the Runnable.
                ViewUtils.postOrCleanup(focalContainer, new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = focalContainer.getLayoutParams();
                        params.height = fixedHeight;
                        focalContainer.setLayoutParams(params);
                    }
                });
            }
        }
    }
    // endregion
}
