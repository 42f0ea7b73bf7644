/*
 * Builds detail screens from a loader: a focal area (one zoomable image, a slideshow or a video
 * poster), an optional extra area (body text or an inline audio player with a transcript), a
 * title, a caption toggle and a "more" link. The loader is made by the base class in the
 * background; setupWithLoader then calls setup, which fills the subclass's containers in a fixed
 * order before the toolbar is built. The player and transcript fields are filled while the loader
 * builds its views and are cleared in onHide, as is the loader. Static helpers turn playback
 * positions into bucketed analytics strings for audio and video events.
 */
package com.brisalio.guggenheim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.AudioController;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.InlineAudioPlayer;
import com.brisalio.guggenheim.ui.SlideshowSizer;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.guggenheim.ui.VideoPlayerActivity;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Subclasses give the concrete layout through the abstract find* methods; T supplies the content.
 */
public abstract class BaseDetailWithToolbarController<T extends BaseDetailWithToolbarController.IDetailLoader> extends BaseToolbarController<T> {

    protected static final int K_CAPTION_ANIMATION_DURATION = 200;

    /**
     * Set only by createAudioExtraView, so it stays null on screens without audio; onHide unloads
     * it or detaches it from OmniAudio, then nulls it.
     */
    protected InlineAudioPlayer player;
    /**
     * Raw transcript text kept by the transcript overload of createAudioExtraView; cleared in
     * onHide.
     */
    protected String transcript;
    /**
     * Page shown in the slideshow; the spinner delegate sets it before updateCaptionText, so a
     * caption looked up during that call sees the new page.
     */
    protected int imageIndex;

    public BaseDetailWithToolbarController(HomeActivity activity) {
        super(activity);
    }

    /**
     * Content for one detail screen. A null focal or extra view leaves that area empty, and a null
     * or empty caption hides the caption button.
     */
    protected interface IDetailLoader extends BaseToolbarController.IToolbarLoader {
        long getID();
        Uri getMoreUri();
        View getFocalView();
        View getExtraView();
        CharSequence getTopText();
        CharSequence getCaptionText();
        /**
         * Boxed Boolean, unboxed directly in setupZTLabels.
         */
        Boolean isZT();
        /**
         * True makes the focal view fill its container's height; false lets it wrap its content.
         */
        boolean hasFixedFocalHeight();
    }

    /**
     * Default loader with no more link, caption, extra view or toolbar buttons, isZT false and a
     * fixed focal height; subclasses supply only the ID, top text, focal view and the
     * IToolbarLoader methods it leaves open.
     */
    protected static abstract class StubDetailLoader implements IDetailLoader {

        @Override
        public Uri getMoreUri() {
            return null;
        }

        @Override
        public CharSequence getCaptionText() {
            return null;
        }

        @Override
        public View getExtraView() {
            return null;
        }

        @Override
        public int getToolbarButtonCount() {
            return 0;
        }

        @Override
        public CharSequence getToolbarButtonText(int button) {
            return null;
        }

        @Override
        public int getToolbarButtonResource(int button) {
            return 0;
        }

        @Override
        public void onToolbarButtonSelected(int button) {
        }

        @Override
        public Boolean isZT() {
            return false;
        }

        @Override
        public boolean hasFixedFocalHeight() {
            return true;
        }
    }

    /**
     * The order matters: the focal view is attached before the loader is asked for the extra view,
     * so a text extra view can see whether a focal view exists. Labels and captions come after
     * both views, and the toolbar (super.setup) comes last.
     */
    @Override
    protected void setup()
    {
        setupMoreButton(loader);

        View focal_view = loader.getFocalView();
        if (focal_view != null) {
            ViewGroup focal_container = findFocalContainer();
            focal_container.addView(focal_view, ViewGroup.LayoutParams.MATCH_PARENT, loader.hasFixedFocalHeight() ?
                    ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View extra_view = loader.getExtraView();
        ViewGroup extra_container = findExtraContainer();
        // The extra container is optional in a subclass layout, so both it and the view are
        // checked.
        if (extra_view != null && extra_container != null) {
            extra_container.addView(extra_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (extra_container != null) {
            extra_container.setVisibility(extra_view != null ? View.VISIBLE : View.GONE);
        }

        setupZTLabels(extra_view);

        setupTitleAndCaption(loader, extra_view);

        // player is non-null only if the loader built an audio extra view. With a popup URI, the
        // player's controller is handed to OmniAudio, and the controller it returns replaces the
        // player's own.
        if (player != null && getAudioPopupUri() != null) {
            player.setIsOmni(true);
            player.setController(OmniAudio.get().addController(player.getController(), getAudioPopupUri()));
        }

        super.setup();
    }

    /**
     * The caption button's listener captures extra_view so that onCaptionClick can work with it
     * later.
     */
    protected void setupTitleAndCaption(T loader, final View extra_view)
    {
        CharSequence top_text = loader.getTopText();

        TextView top_text_view = findTitleView();
        if (top_text_view != null) top_text_view.setText(top_text);

        updateCaptionText();

        findCaptionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseDetailWithToolbarController.this.onCaptionClick((Checkable)view, extra_view);
            }
        });

    }

    /**
     * Sets the typeface named by R.string.font_zt on the title, the caption and, when present, the
     * extra view's detail text and transcript. Each view is null-checked because not every layout
     * has all of them.
     */
    protected void setupZTLabels(View extra_view)
    {
        if (loader.isZT()) {
            Typeface zt_tf = AssetTypeface.getTypeface(activity, R.string.font_zt);

            TextView top_text_view = findTitleView();
            if (top_text_view != null) {
                top_text_view.setTypeface(zt_tf);
            }

            TextView caption_text_view = findCaptionTextView();
            if (caption_text_view != null) {
                caption_text_view.setTypeface(zt_tf);
            }

            if (extra_view != null) {
                TextView detail_text_view = (TextView)extra_view.findViewById(R.id.detail_text);
                if (detail_text_view != null) {
                    detail_text_view.setTypeface(zt_tf);
                }

                TextView transcript_text_view = findAudioTranscriptView(extra_view);
                if (transcript_text_view != null) {
                    transcript_text_view.setTypeface(zt_tf);
                }

            }
        }
    }

    /**
     * The button takes the screen colour and is hidden when the loader gives no URI. A click
     * navigates and then leaves the button checked.
     */
    protected void setupMoreButton(T loader)
    {
        final Uri more_uri = loader.getMoreUri();

        View more_button = findMoreButton();
        if (more_button != null) {
            if (more_uri != null) {
                more_button.setVisibility(View.VISIBLE);
                more_button.setBackgroundColor(color);
                more_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.goToUri(more_uri);
                        ((Checkable) view).setChecked(true);
                    }
                });

            }
            else {
                more_button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Run at setup and on every slideshow page change. The caption button shows only for a
     * non-empty caption: null or "" hides it.
     */
    protected void updateCaptionText()
    {
        CharSequence caption_text = loader.getCaptionText();
        TextView caption_text_view = findCaptionTextView();
        caption_text_view.setText(caption_text);
        // The new text may change the view's size.
        caption_text_view.requestLayout();

        View caption_button_view = findCaptionButton();
        if (caption_text == null || caption_text.length() == 0) {
            caption_button_view.setVisibility(View.GONE);
        }
        else {
            caption_button_view.setVisibility(View.VISIBLE);
        }
    }

    protected abstract ViewGroup findFocalContainer();
    protected abstract View findMoreButton();
    protected abstract TextView findCaptionTextView();
    protected abstract View findCaptionButton();

    /**
     * Returns the first child of the focal container, or null before setup has added one or when
     * the loader gave none.
     */
    protected View getFocalView()
    {
        ViewGroup focal_container = findFocalContainer();
        if (focal_container.getChildCount() > 0) {
            return focal_container.getChildAt(0);
        }
        else {
            return null;
        }
    }

    protected abstract void onCaptionClick(Checkable caption_button_view, View extra_view);

    protected abstract TextView findTitleView();

    protected abstract ViewGroup findExtraContainer();

    protected abstract TextView findAudioTranscriptView(View container);

    protected abstract View findAudioTranscriptContainer(View container);

    protected abstract ScrollView findScrollContainer();

    /**
     * Returns the first child of the extra container, or null if nothing was added; unlike setup,
     * it assumes the container exists.
     */
    protected View getExtraView()
    {
        ViewGroup extra_container = findExtraContainer();
        if (extra_container.getChildCount() > 0) {
            return extra_container.getChildAt(0);
        }
        else {
            return null;
        }
    }

    /**
     * A zero id means no zoom image, so no click handler is set. A click opens the zoom screen
     * with the screen colour and title.
     */
    protected void setZoomClickHandler(View view, final long zoom_image_id, final String title)
    {
        if (zoom_image_id != 0L) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.goToUri(ZoomImageController.makeUri(zoom_image_id, color, title));
                }
            });
        }
    }

    /**
     * A single image loaded at 1024x1024 scale, padded by the side padding on top and half of it
     * below. Zoom is enabled only for a non-zero zoom id and when there is no active device or the
     * device allows zoom.
     */
    protected View createZoomableImageFocalView(long image_id, long zoom_image_id, String title)
    {
        View image_focal_view = activity.getLayoutInflater().inflate(R.layout.layout_detail_focus_image, null);
        ImageView image_view = (ImageView)image_focal_view.findViewById(R.id.detail_zoomable_image);

        int side_padding = activity.getResources().getDimensionPixelOffset(R.dimen.detail_caption_side_padding);
        image_view.setPadding(0, side_padding, 0, side_padding / 2);

        startTask(new ImageDownloadTask<>(image_view, image_id).setScale(GraphicsUtil.Scale.SCALE_1024x1024));

        final Device device = Datastore.get_active_device();

        if (zoom_image_id != 0L && (device == null || device.enabled_zoom())) {
            setZoomClickHandler(image_focal_view, zoom_image_id, title);
        }

        return image_focal_view;
    }

    /**
     * Each pair is (display image id, zoom image id). The pagination row holds one dot per image;
     * selecting a page checks only the dot at that index.
     */
    protected View createSlideshowFocalView(final List<Pair<Long,Long>> image_ids, final String title)
    {
        View slideshow_view = activity.getLayoutInflater().inflate(R.layout.layout_detail_focus_slideshow, null);

        final ViewGroup pagination_view = (ViewGroup)slideshow_view.findViewById(R.id.detail_slideshow_pagination);
        for (int ix = 0; ix < image_ids.size(); ix++) {
            CheckableImageView pagination_dot = new CheckableImageView(activity);
            pagination_dot.setImageResource(R.drawable.selector_pagination);
            int pagination_dot_margin = activity.getResources().getDimensionPixelSize(R.dimen.exhibition_list_pagination_dot_margin);
            pagination_dot.setPadding(pagination_dot_margin, 0, pagination_dot_margin, 0);
            pagination_view.addView(pagination_dot);
        }

        SlideshowSizer sizer = (SlideshowSizer)slideshow_view.findViewById(R.id.detail_slideshow_sizer);
        // Lists.transform gives the sizer a lazy view of the display ids (the first of each pair).
        sizer.setImageIDs(Lists.transform(image_ids, new Function<Pair<Long, Long>, Long>() {
            @Nullable
            @Override
            public Long apply(@Nullable Pair<Long, Long> imageIDs) {
                return imageIDs.first;
            }
        }));

        InfiniteSpinner spinner_view = (InfiniteSpinner)slideshow_view.findViewById(R.id.detail_image_spinner);
        spinner_view.setConfig(new InfiniteSpinner.Config() {
            @Override
            public int extraViewsToPreload(InfiniteSpinner spinner) {
                return 1;
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinner_measuredWidth, int pos, View item) {
                // Each page is measured to exactly the spinner's width, so one page fills the
                // view.
                return View.MeasureSpec.makeMeasureSpec(spinner_measuredWidth, View.MeasureSpec.EXACTLY);
            }
        });
        spinner_view.setDelegate(new InfiniteSpinner.Delegate() {

            @Override
            public void onSpinnerItemSelected(InfiniteSpinner spinner, int pos, View item) {
                imageIndex = pos;
                updateCaptionText();
                for (int ix = 0; ix < pagination_view.getChildCount(); ix++) {
                    CheckableImageView pagination_dot = (CheckableImageView)pagination_view.getChildAt(ix);
                    pagination_dot.setChecked(ix == pos);
                }
            }

            @Override
            public void onSpinnerItemDeselected(InfiniteSpinner spinner, int pos, View item) {
            }

            // A new image view is built for each request: it gets the page's zoom id (a zero id
            // leaves it unclickable), side padding all round with double padding at the bottom,
            // and a 1024x1024 download.
            @Override
            public View getSpinnerItemView(InfiniteSpinner spinner, int pos) {
                FileImageView page_image_view = new FileImageView(activity);
                page_image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                setZoomClickHandler(page_image_view, image_ids.get(pos).second, title);

                int side_padding = activity.getResources().getDimensionPixelOffset(R.dimen.detail_caption_side_padding);
                page_image_view.setPadding(side_padding, side_padding, side_padding, side_padding*2);

                startTask(new ImageDownloadTask<>(page_image_view, image_ids.get(pos).first.longValue()).setScale(GraphicsUtil.Scale.SCALE_1024x1024));
                return page_image_view;
            }

            @Override
            public int getSpinnerItemCount(InfiniteSpinner spinner) {
                return image_ids.size();
            }
        });

        return slideshow_view;
    }

    /**
     * One pair gives a single zoomable image and two or more a slideshow; an empty list returns
     * null, so setup adds no focal view.
     */
    protected View createFocalViewFromImageIds(List<Pair<Long,Long>> image_ids, final String title)
    {
        if (image_ids.size() == 1) {
            return createZoomableImageFocalView(image_ids.get(0).first, image_ids.get(0).second, title);
        }
        else if (image_ids.size() > 1) {
            return createSlideshowFocalView(image_ids, title);
        }

        return null;
    }

    /**
     * Pairs each artwork image with its secondary image, which becomes the zoom target.
     */
    protected View createFocalViewFromArtwork(Artwork.ArtworkByLanguage i18n, final String title)
    {
        ArrayList<Pair<Long,Long>> image_ids = new ArrayList<>();
        for (Artwork.ArtworkImage image : i18n.images) {
            image_ids.add(new Pair<>(image.image_id, image.secondary_image_id));
        }
        return createFocalViewFromImageIds(image_ids, title);
    }

    protected View createVideoFocalView(long image_id, final long video_id)
    {
        View video_focal_view = activity.getLayoutInflater().inflate(R.layout.layout_detail_focus_video, null);
        video_focal_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileVersion file = Datastore.get_file(video_id);
                if (file != null) {
                    OmniAudio.get().stop();
                    Intent video_intent = new Intent(activity, VideoPlayerActivity.class);
                    video_intent.setData(Uri.parse("video://" + video_id));
                    activity.startActivity(video_intent);
                }
            }
        });

        ImageView image_view = (ImageView)video_focal_view.findViewById(R.id.detail_video_image);
        startTask(new ImageDownloadTask<>(image_view, image_id).setScale(GraphicsUtil.Scale.SCALE_1024x1024));

        return video_focal_view;
    }

    /**
     * Sends one event named "Content_" plus the prefix, with numbered keys for name, ID,
     * percentage bucket and time bucket. A missing file gives an empty name.
     */
    private static void logMediaEvent(String prefix, long media_id, long position, long duration) {
        FileVersion file = Datastore.get_file(media_id);
        TristanLogger.logEvent(
                BasicEvent.instant("Content_" + prefix,
                                   "1." + prefix + "_Name", file == null ? "" : file.name,
                                   "3." + prefix + "_ID", Long.toString(media_id),
                                   "4." + prefix + "_PlaybackPct", analyticsPlaybackPct(position, duration),
                                   "5." + prefix + "_PlaybackTime", analyticsPlaybackDuration(position))
        );
    }

    public static void logAudioEvent(long audio_id, long playhead_position, long duration) {
        logMediaEvent("Audio", audio_id, playhead_position, duration);
    }

    public static void logVideoEvent(long video_id, long playhead_position, long duration) {
        logMediaEvent("Video", video_id, playhead_position, duration);
    }

    /**
     * Maps progress to ten-percent buckets. Position 55 of duration 200 gives 10*55/200 = 2, so
     * "20-30%"; position 199 gives 9, "90-100%"; a position at or past the end gives "100%"; a
     * duration of 0 gives "0-10%".
     */
    public static String analyticsPlaybackPct(long playhead_position, long duration) {
        int pct = 0;
        if (duration > 0L) {
            if (playhead_position >= duration) {
                pct = 10;
            } else {
                pct = (int)(10L * playhead_position / duration);
            }
        }

        if (pct == 10) {
            return "100%";
        } else {
            return (pct * 10) + "-" + ((pct + 1) * 10) + "%";
        }
    }

    /**
     * Divides by 10000 and buckets into tens: 25000 becomes 2, so "20-30s"; 9999 gives "0-10s".
     */
    public static String analyticsPlaybackDuration(long playhead_position) {
        playhead_position /= 10000L;
        return (playhead_position * 10L) + "-" + ((playhead_position + 1L) * 10L) + "s";
    }

    /**
     * Inflates the given layout, stores its player in the player field and logs playback events. A
     * missing thumbnail file loads the player with a null bitmap.
     */
    protected View createAudioExtraView(final long audio_id, int player_resource, String title, long thumbnail_id)
    {
        View audio_extra_view = activity.getLayoutInflater().inflate(player_resource, null);

        final InlineAudioPlayer audio_player = (InlineAudioPlayer)audio_extra_view.findViewById(R.id.detail_audio_player);
        player = audio_player;
        audio_player.addListener(new AudioController.AudioPlayerListener() {
            @Override
            public void onAudioEvent(AudioController.Event wha) {
                switch (wha) {
                    case FINISHED:
                        // Finished playback passes the duration as the position, so the percentage
                        // bucket is "100%".
                        logAudioEvent(audio_id, audio_player.getController().getDuration(), audio_player.getController().getDuration());
                        break;
                    case STARTED:
                    case PAUSED:
                        logAudioEvent(audio_id, audio_player.getController().getCurrentPosition(), audio_player.getController().getDuration());
                        break;
                }
            }
        });

        Bitmap thumbnail = null;
        File thumb_file = Datastore.getFile(thumbnail_id);
        if (thumb_file != null && thumb_file.exists()) {
            thumbnail = GraphicsUtil.decodeBitmapAtLeast(thumb_file, 512, 512);
        }

        audio_player.load(audio_id, title, thumbnail, color);

        return audio_extra_view;
    }

    /**
     * The default player layout without a transcript.
     */
    protected View createAudioExtraView(final long audio_id, String title, long thumbnail_id)
    {
        return createAudioExtraView(audio_id, R.layout.styled_audio_player, title, thumbnail_id);
    }

    /**
     * The layout with a transcript area; the text is kept in the transcript field and shown as
     * HTML.
     */
    protected View createAudioExtraView(final long audio_id, final String text, String title, long thumbnail_id)
    {
        final View audio_extra_view = createAudioExtraView(audio_id, R.layout.layout_detail_extra_audio, title, thumbnail_id);

        TextView transcript_view = findAudioTranscriptView(audio_extra_view);
        transcript = text;
        transcript_view.setText(GuggenheimDatastore.html(text));

        return audio_extra_view;
    }

    /**
     * The divider line is hidden when no focal view is attached; getFocalView reads the focal
     * container, which setup fills before it asks for the extra view.
     */
    protected View createTextExtraView(String text)
    {
        View text_view = activity.getLayoutInflater().inflate(R.layout.layout_detail_extra_text, null);

        if (getFocalView() == null) {
            text_view.findViewById(R.id.detail_text_line).setVisibility(View.GONE);
        }

        ((TextView)text_view.findViewById(R.id.detail_text)).setText(GuggenheimDatastore.html(text));

        return text_view;
    }

    /**
     * Shows or hides the transcript inside the current extra view, which must hold a transcript
     * container. Showing it also shows the dotted line only when a focal view exists, and scrolls
     * to the transcript; hiding it scrolls back to the top.
     */
    protected void toggleTranscript()
    {
        final View transcript_extra = getExtraView();
        final ScrollView scroll = findScrollContainer();
        final View audio_transcript_container = findAudioTranscriptContainer(transcript_extra);

        if (!isTranscriptShowing()) {
            audio_transcript_container.setVisibility(View.VISIBLE);
            final int visibility = getFocalView() != null ? View.VISIBLE : View.GONE;
            audio_transcript_container.findViewById(R.id.dotted_line).setVisibility(visibility);

            // Scroll later, once the shown transcript has been laid out.
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(0, transcriptScrollPoint(scroll, transcript_extra));
                }
            });
        }
        else {
            audio_transcript_container.setVisibility(View.GONE);
            scroll.smoothScrollTo(0, 0);
        }
    }

    /**
     * The extra view's top, measured in the scroll view's coordinates, less a 10dp margin so the
     * transcript does not sit flush with the edge.
     */
    protected int transcriptScrollPoint(ScrollView scroll, View transcript_extra)
    {
        return UiUtil.yRelativeTo(transcript_extra, scroll) - Platform.diPixels(10, activity);
    }

    protected boolean isTranscriptShowing()
    {
        return findAudioTranscriptContainer(getExtraView()).getVisibility() == View.VISIBLE;
    }

    /**
     * With a popup URI playback is left alone here. Otherwise a transition pauses audio unless the
     * next screen has the "zoom" scheme, so opening a zoomed image keeps it playing; an activity
     * pause stops it unless the activity asks for audio to go on.
     */
    @Override
    public void onPause(PauseEvent ev, Uri next_uri)
    {
        if (getAudioPopupUri() == null) {
            if (player != null && ev == PauseEvent.TRANSITION && (next_uri == null || !next_uri.getScheme().equals("zoom"))) {
                player.getController().pause();
            }
            if (player != null && ev == PauseEvent.ACTIVITY && !activity.shouldContinueAudioOnPause()) {
                player.getController().pause();
            }
        }

        super.onPause(ev, next_uri);
    }

    /**
     * Super runs first, then the player is released: unloaded when it is local, removed from
     * OmniAudio when shared. Nulling the loader means a later setup needs a new loader.
     */
    @Override
    public void onHide()
    {
        super.onHide();

        if (player != null) {
            if (getAudioPopupUri() == null) {
                player.getController().unloadPlayer();
            }
            else {
                OmniAudio.get().removeController(player.getController());
            }
            player = null;
        }

        transcript = null;
        loader = null;
    }

}
