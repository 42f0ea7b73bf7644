/*
 * Shows a horizontally swiped series of media pages for a story chapter, a timeline item or a map
 * item, all chosen by a URI. onLoadUri parses the URI into a model, a media list, a starting index
 * and a header URI, and returns a loader. setup copies the loader's values into fields and wires
 * up the spinner, the gallery counter and the seek bar. Each spinner page gets its own
 * MediaDetailController, kept in the page view's tag. The selection callbacks pause and resume
 * those controllers and update mediaIndex, currentMediaController, the toolbar and the white side
 * pages. Those side pages are moved during drags by interpolating offset, scale and alpha.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.Image;
import com.brisalio.guggenheim.db.Media;
import com.brisalio.guggenheim.db.MediaRef;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.guggenheim.ui.ListenableInfiniteSpinner;
import com.brisalio.util.Animations;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.Sharing;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.OnScrollListener;
import com.brisalio.widget.ScrollHost;
import com.brisalio.widget.TristanRelativeLayout;
import com.brisalio.widget.TristanScrollView;

import java.util.List;
import java.util.Map;

public class ChapterController extends BaseToolbarController<BaseToolbarController.IStoryLoader>
        implements IGuggStateController, ListenableInfiniteSpinner.Delegate, OnScrollListener {

    /**
     * Set only in onSpinnerItemSelected, so it stays null until the spinner first selects a page;
     * the pause, hide and resume calls are forwarded to it only when it is non-null.
     */
    protected MediaDetailController currentMediaController = null;

    /**
     * Null until setup copies it from the loader; the spinner config checks for null, but the
     * delegate methods assume setup has already run. Entries may be null, and getSpinnerItemView
     * replaces a null entry with an empty Media.
     */
    protected List<Media> mediaObjects;
    protected String language;
    /**
     * Zero-based position of the selected page. It can come from the media_index query parameter
     * in onLoadUri, seeds the spinner's initial selection, is updated on every selection and is
     * written back into the URI by getCurrentUri.
     */
    protected int mediaIndex = 0;
    /**
     * True for every scheme except "chapter", so page titles are shown only for timeline and map
     * items.
     */
    protected boolean showMediaTitle;

    /**
     * Works only for "chapter" URIs: path segment 1 is the story id and segment 2 the chapter
     * index. Returns the position, the total and the prev/next URIs, or null for other schemes or
     * an out-of-range index. Example: index 0 of 3 chapters gives prev null (makeUri rejects -1)
     * and next pointing at index 1.
     */
    public static BackHeaderController.ListHeaderInfo listInfo(Uri uri) {
        List<String> path = UriUtil.splitUriPath(uri);
        String scheme = uri.getScheme();
        if ("chapter".equals(scheme)) {
            long storyId = Long.parseLong(path.get(1));
            Story story = Datastore.getVersionById(storyId, Story.class);

            int index = Integer.parseInt(path.get(2));

            long exhibitionId = Util.parseInt64(uri.getQueryParameter("exhibition"));

            if (index >= 0 && index < story.chapters.size()) {
                Uri prev = makeUri(uri, story, index - 1, exhibitionId);
                Uri next = makeUri(uri, story, index + 1, exhibitionId);

                return new BackHeaderController.ListHeaderInfo(index, story.chapters.size(), prev, next);

            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Returns null when the target index falls outside the story's chapters, which is how listInfo
     * marks a missing neighbour. Otherwise it rebuilds the URI from path segments 0 and 1 plus the
     * new index and carries the exhibition id over as a query parameter.
     */
    private static Uri makeUri(Uri uri, Story story, int index, long exhibitionId) {
        Uri result = null;
        if (index >= 0 && index < story.chapters.size()) {

            List<String> path = UriUtil.splitUriPath(uri);
            result = HomeActivity.buildFromUri(uri, uri.getScheme() + "://", path.get(0), path.get(1), index);
            result = UriUtil.replaceQueryParameter(result, "exhibition", String.valueOf(exhibitionId))
                    .build();
        }
        return result;
    }

    public ChapterController(HomeActivity activity) {
        super(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.view = inflater.inflate(R.layout.layout_chapter_detail, null);

        InfiniteSpinner spinner = (InfiniteSpinner) view.findViewById(R.id.detail_spinner);
        // Configures the spinner as a plain pager: no repeated items, each page exactly as wide as
        // the spinner, swiping only with more than one item, and the start page taken from
        // mediaIndex.
        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int index, View v) {
                return View.MeasureSpec.makeMeasureSpec(spinnerWidth, View.MeasureSpec.EXACTLY);
            }

            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // Reads the field, which stays null before setup, so swiping stays disabled until
                // media is loaded and more than one item exists.
                return mediaObjects != null && mediaObjects.size() > 1;
            }

            @Override
            public int initiallySelectedItem(InfiniteSpinner spinner) {
                // onLoadUri may already have set mediaIndex from the media_index query parameter,
                // so a reloaded URI reopens on the same page.
                return mediaIndex;
            }

        });
    }

    @Override
    protected IStoryLoader onLoadUri(final Uri uri) {
        // All URI-derived values are computed here and captured as finals by the returned loader.
        // mediaIndex is the one exception: it is written straight to the field, and it keeps its
        // earlier value when media_index is absent.
        int colorFromUri = activity.colorFromUri(uri, 0);
        final String language = GuggenheimDatastore.language(uri);
        final boolean showTitle = !uri.getScheme().equals("chapter");

        final VersionedModel model = loadModel(uri);
        final List<Media> mediaObjects = loadMediaObjects(uri, model);

        final long exhibitionId = Util.parseInt64(uri.getQueryParameter("exhibition"));

        String stMediaIndex = uri.getQueryParameter("media_index");
        if (stMediaIndex != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric media_index.
            mediaIndex = Integer.parseInt(stMediaIndex);
        }

        headerUri = getHeaderUri(uri, model);

        return new BaseToolbarController.IStoryLoader() {

            // Maps a visible toolbar position to a fixed button id: 0 font size, 1 transcript, 2
            // share. The transcript button exists only when the current media is audio with a
            // non-empty transcript. Passing -1 returns the button count. Example with a
            // transcript: 0→0, 1→1, 2→2, -1→3. Without one: 0→0, 1→2, -1→2.
            private int toolbarIdFromIndex(int i) {
                int offset = 0;
                if (i == offset) {
                    return 0;
                }
                ++offset;

                // Depends on the selected media, so the button set can change with each selection;
                // onSpinnerItemSelected calls refreshToolbar for that reason.
                Media media = getCurrentMedia();

                Media.ByLanguage info = (media != null) ?
                        GuggenheimDatastore.byLanguage(media.i18n, language) : null;

                if (info != null && "audio".equals(media.kind)) {
                    if (!TextUtils.isEmpty(info.transcript)) {
                        if (i == offset) {
                            return 1;
                        }
                        ++offset;
                    }
                }

                if (i == offset) {
                    return 2;
                }
                ++offset;

                // -1 is the count sentinel; any other unmatched position returns -1, which the
                // callers below map to null, 0 or no action.
                if (i == -1) {
                    return offset;
                }

                return -1;
            }

            @Override
            public List<Media> getMediaObjects() {
                return mediaObjects;
            }

            @Override
            public String getLanguage() {
                return language;
            }

            @Override
            public boolean showMediaTitle() {
                return showTitle;
            }

            @Override
            public void onScreenLoaded() {

            }

            @Override
            public int getColor() {
                return colorFromUri;
            }

            @Override
            public int getToolbarButtonCount() {
                return toolbarIdFromIndex(-1);
            }

            @Override
            public CharSequence getToolbarButtonText(int index) {
                int id = toolbarIdFromIndex(index);
                switch (id) {
                    case 0:
                        return S.BUTTON_FONT_SIZE();
                    case 1:
                        // Shows the "show" label only when a page controller exists and its
                        // transcript is hidden; with no controller yet, the "hide" label is
                        // returned.
                        return (currentMediaController != null &&
                                !currentMediaController.isTranscriptShowing()) ?
                                S.BUTTON_SHOW_TRANSCRIPT() : S.BUTTON_HIDE_TRANSCRIPT();
                    case 2:
                        return S.BUTTON_SHARE();
                }
                return null;
            }

            @Override
            public int getToolbarButtonResource(int index) {
                int id = toolbarIdFromIndex(index);
                switch (id) {
                    case 0:
                        return R.drawable.font_size_icon;
                    case 1:
                        return R.drawable.audio_transcript_icon;
                    case 2:
                        return R.drawable.share_icon;
                }
                return 0;
            }

            @Override
            public void onToolbarButtonSelected(int index) {
                int id = toolbarIdFromIndex(index);
                switch (id) {
                    case 0:
                        activity.toggleFontSize(null);
                        break;
                    case 1:
                        // Reachable only while the current media is audio with a transcript. The
                        // analytics event is logged only when the transcript is being opened, and
                        // it uses the first media item's uid as the section id.
                        if (!currentMediaController.isTranscriptShowing()) {
                            Media media = getCurrentMedia();
                            TristanLogger.logEvent(BasicEvent.instant("Content_Transcript",
                                    "1.Content_Transcript_Name", media.name,
                                    "2.Content_Transcript_Section_ID", ""+mediaObjects.get(0).uid,
                                    "3.Content_Transcript_Stop_ID", ""+media.uid));
                        }
                        currentMediaController.toggleTranscript();
                        break;
                    case 2:
                        // Sharing dispatches on the loaded model's type; a null or other model
                        // does nothing.
                        if (model instanceof Story) {
                            Sharing.share(activity, (Story) model, exhibitionId, language);
                        } else if (model instanceof Timeline) {
                            Sharing.share(activity, (Timeline) model, exhibitionId, language);
                        } else if (model instanceof TimelineMap) {
                            Sharing.share(activity, (TimelineMap) model, exhibitionId, language);
                        }
                        break;

                }
            }
        };
    }

    /**
     * "chapter" URIs load a Story by path segment 1. "timelineitem" URIs load a Timeline or a
     * TimelineMap by segment 1, depending on whether segment 0 is "timeline" or "map". Anything
     * else yields null.
     */
    protected VersionedModel loadModel(Uri uri) {
        List<String> path = UriUtil.splitUriPath(uri);
        String scheme = uri.getScheme();

        VersionedModel model = null;
        if ("chapter".equals(scheme)) {
            long storyId = Long.parseLong(path.get(1));
            model = Datastore.getVersionById(storyId, Story.class);

        } else if ("timelineitem".equals(scheme)) {
            long timelineId = Long.parseLong(path.get(1));
            if ("timeline".equals(path.get(0))) {
                model = Datastore.getVersionById(timelineId, Timeline.class);
            } else if ("map".equals(path.get(0))) {
                model = Datastore.getVersionById(timelineId, TimelineMap.class);
            }
        }
        return model;
    }

    /**
     * Story URIs use segment 2 as the chapter index. Timeline URIs use segments 2 and 3 as the
     * year and item, where a negative year selects the introduction item. Map URIs use segments 2,
     * 3 and 4 as the year, annotation and item.
     */
    protected List<Media> loadMediaObjects(Uri uri, VersionedModel object) {
        List<String> path = UriUtil.splitUriPath(uri);

        if (object instanceof Story) {
            Story story = (Story) object;
            int index = Integer.parseInt(path.get(2));

            if (index >= 0 && index < story.chapters.size()) {
                return MediaRef.refListToMediaList(story.chapters.get(index));
            }

        } else if (object instanceof Timeline) {
            Timeline timeline = (Timeline) object;
            String language = GuggenheimDatastore.language(uri);
            Timeline.ByLanguage timelineByLang = GuggenheimDatastore.byLanguage(timeline.i18n, uri);
            int yearIndex = Integer.parseInt(path.get(2));
            int itemIndex = Integer.parseInt(path.get(3));

            Timeline.Item item;
            if (yearIndex >= 0) {
                item = timelineByLang.years.get(yearIndex).items.get(itemIndex);
            } else {
                item = timeline.introToItem(language);
            }
            return item.toMediaList(language, object);

        } else if (object instanceof TimelineMap) {
            TimelineMap timeline = (TimelineMap) object;
            String language = GuggenheimDatastore.language(uri);
            TimelineMap.ByLanguage timelineByLang = GuggenheimDatastore.byLanguage(timeline.i18n, uri);
            int yearIndex = Integer.parseInt(path.get(2));
            int annotationIndex = Integer.parseInt(path.get(3));
            int itemIndex = Integer.parseInt(path.get(4));

            Timeline.Item item = timelineByLang.years.get(yearIndex).annotations.get(annotationIndex).items.get(itemIndex);
            return item.toMediaList(language, object);
        }

        // Reached for a null model or an out-of-range chapter; with this empty list, setup hides
        // the gallery navigation and the spinner reports zero items.
        return ImmutableList.of();
    }

    /**
     * Story headers come from BackHeaderController.makeUri with position 0. Timeline headers use
     * the year's title, or the introduction title when the year index is outside the years list
     * (for example -1). Map headers use the year's title. Any other model gives null.
     */
    protected Uri getHeaderUri(Uri uri, VersionedModel object) {
        if (object instanceof Story) {
            return BackHeaderController.makeUri(uri, 0, uri);

        } else if (object instanceof Timeline) {
            Timeline timeline = (Timeline) object;
            List<String> path = UriUtil.splitUriPath(uri);
            int yearIndex = Integer.parseInt(path.get(2));
            String title = S.TIMELINE_INTRODUCTION();
            List<Timeline.Year> years = GuggenheimDatastore.byLanguage(timeline.i18n, uri).years;
            if (yearIndex >= 0 && yearIndex < years.size()) {
                title = years.get(yearIndex).title;
            }
            return BackHeaderController.makeUri(uri, title);

        } else if (object instanceof TimelineMap) {
            TimelineMap timeline = (TimelineMap) object;
            List<String> path = UriUtil.splitUriPath(uri);
            int yearIndex = Integer.parseInt(path.get(2));
            List<TimelineMap.Year> years = GuggenheimDatastore.byLanguage(timeline.i18n, uri).years;
            return BackHeaderController.makeUri(uri, years.get(yearIndex).title);
        }
        return null;
    }

    /**
     * Null when the list is unset or mediaIndex is out of range, for example when media_index in
     * the URI points past the end.
     */
    protected Media getCurrentMedia() {
        return (mediaObjects != null && mediaIndex >= 0 && mediaIndex < mediaObjects.size()) ?
                mediaObjects.get(mediaIndex) : null;
    }

    @Override
    protected void setup() {
        // The loader's values are copied into fields before the spinner delegate is attached,
        // because the delegate and spinner config read mediaObjects, language and showMediaTitle.
        this.mediaObjects = loader.getMediaObjects();
        this.language = loader.getLanguage();
        this.showMediaTitle = loader.showMediaTitle();

        super.setup();

        final InfiniteSpinner spinner = (InfiniteSpinner) view.findViewById(R.id.detail_spinner);
        spinner.setDelegate(this);

        ((TextView) view.findViewById(R.id.gallery_total)).setText("" + mediaObjects.size());
        RoundedSeekBar galleryBar = (RoundedSeekBar) view.findViewById(R.id.gallery_bar);
        // The max is count minus 1, so progress equals the zero-based media index. Only user drags
        // move the spinner; programmatic progress set on selection reports fromUser false and is
        // ignored, so the two never drive each other in a loop.
        galleryBar.setRoundedMax(this.mediaObjects.size() - 1);
        galleryBar.setOnRoundedSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    spinner.selectIndex(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Two layers: a black background line and a line in the theme colour clipped from the
        // left, so the coloured part grows with progress. The ids assigned below bind these layers
        // to the seek bar's background and progress roles.
        LayerDrawable progressDrawable = new LayerDrawable(
                new Drawable[] {
                        lineDrawable(Color.BLACK),
                        new ClipDrawable(lineDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL)
                }
        );

        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        galleryBar.setProgressDrawable(progressDrawable);

        // The thumb is a 3dp by 10dp rectangle in the theme colour.
        GradientDrawable thumbDrawable = new GradientDrawable();
        thumbDrawable.setShape(GradientDrawable.RECTANGLE);
        thumbDrawable.setColor(color);
        thumbDrawable.setSize(Platform.pxFromDp(3, activity), Platform.pxFromDp(10, activity));

        galleryBar.setThumb(thumbDrawable);

        // With one item or none, both the navigation and its background are removed from layout.
        view.findViewById(R.id.gallery_navigation).setVisibility(mediaObjects.size() > 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.gallery_background).setVisibility(mediaObjects.size() <= 1 ?
                View.GONE : View.VISIBLE);
    }

    /**
     * A 3dp line stroke, used as both layers of the seek bar's track.
     */
    private GradientDrawable lineDrawable(int color) {
        GradientDrawable result = new GradientDrawable();
        result.setShape(GradientDrawable.LINE);
        result.setStroke(Platform.pxFromDp(3, activity), color);
        return result;
    }

    @Override
    protected ViewGroup findToolbarGroup() {
        return (ViewGroup) view.findViewById(R.id.detail_toolbar);
    }

    // InfiniteSpinner.Delegate

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        // Counts null entries as well, since getSpinnerItemView builds an empty page for them.
        return this.mediaObjects.size();
    }

    @Override
    public Uri getCurrentUri(Uri uri) {
        // Writes the selected index into the URI, so loading it again restores the same page
        // through onLoadUri.
        return UriUtil.replaceQueryParameter(uri, "media_index", ""+mediaIndex).build();
    }

    @Override
    public View getSpinnerItemView(final InfiniteSpinner spinner, int index) {
        // A null entry becomes an empty Media so a page can still be built for that position.
        Media m = mediaObjects.get(index);
        if (m == null) {
            m = new Media();
        }

        final Media media = m;
        final Media.ByLanguage i18n = media.byLanguage(language);
        final List<Image> images = MediaDetailController.imagesFromImageList(i18n.images, language);

        // Each page is a separate MediaDetailController. onLoadUri just returns its existing
        // loader because the loader is supplied directly through setupWithLoader below.
        MediaDetailController controller = new MediaDetailController<MediaDetailController.IMediaDetailLoader>(this.activity) {
            @Override
            protected IMediaDetailLoader onLoadUri(Uri uri) {
                return loader;
            }

            @Override
            protected View createView() {
                return LayoutInflater.from(activity).inflate(R.layout.chapter_detail_item, spinner, false);
            }

            @Override
            protected TristanRelativeLayout findRootListenableLayout() {
                return (TristanRelativeLayout) this.view;
            }

            @Override
            protected void setup() {
                super.setup();
                // For non-video media with several images and titles hidden, the focal container's
                // top margin is removed.
                if (!"video".equals(media.kind) && images.size() > 1 && !ChapterController.this.showMediaTitle) {
                    ViewGroup focalContainer = findFocalContainer();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)focalContainer.getLayoutParams();
                    lp.topMargin = 0;
                    focalContainer.setLayoutParams(lp);
                }
            }

            @Override
            public String getAnalyticsScreenName() {
                return null;
            }

            @Override
            public Map<String, String> getAnalyticsScreenParameters() {
                return TristanLogger.map();
            }
        };

        // The loader feeds the page from the media, the i18n entry and the images captured above.
        controller.setupWithLoader(new StubMediaLoader() {

            @Override
            public int getColor() {
                return ChapterController.this.color;
            }

            @Override
            public void onScreenLoaded() {
            }

            @Override
            public long getID() {
                return media.uid;
            }

            @Override
            public CharSequence getTopText() {
                return getMediaTitle();
            }

            @Override
            public View getFocalView() {
                // Video media gets a video focal view built from its thumbnail and media id; every
                // other kind gets an image focal view.
                if ("video".equals(media.kind)) {
                    return controller.createVideoFocalView(i18n.video_thumbnail_id, i18n.media_id);
                } else {
                    return controller.createFocalViewFromImages(images);
                }
            }

            @Override
            public View getExtraView() {
                // Only audio media gets the extra audio view; its image is the first image's id,
                // or 0 when there are no images.
                if ("audio".equals(media.kind)) {
                    long imageId = 0;

                    if ("video".equals(media.kind)) {
                        imageId = i18n.video_thumbnail_id;
                    } else if (images.size() > 0) {
                        imageId = images.get(0).image_id;
                    }
                    return controller.createAudioExtraView(i18n.media_id, computeMediaTitle().toString(), imageId);
                }
                return null;
            }

            @Override
            public CharSequence getMediaTitle() {
                // Null while titles are hidden (the "chapter" scheme), but computeMediaTitle still
                // supplies the audio view's title.
                return (!ChapterController.this.showMediaTitle ? null : computeMediaTitle());
            }

            protected CharSequence computeMediaTitle() {
                // Joins the bold title and the subtitle with a newline.
                return RichTextUtil.join(null, "\n", null,
                        GuggenheimDatastore.boldHtml(i18n.title),
                        GuggenheimDatastore.html(i18n.subtitle));
            }

            @Override
            public CharSequence getDetailText() {
                return GuggenheimDatastore.html(i18n.text);
            }

            @Override
            public CharSequence getCaptionText() {
                // Uses the page controller's current image. Both title and caption null gives "".
                // A single one gives that one. Both give title, a blank line, then caption. An
                // index past the list gives null.
                Image image = controller.imageIndex < images.size() ?
                        images.get(controller.imageIndex) : null;

                if (image != null) {

                    return (image.title == null && image.caption == null ) ? "" :
                            (image.title == null) ? GuggenheimDatastore.html(image.caption) :
                                (image.caption == null) ? GuggenheimDatastore.html(image.title) :
                                    GuggenheimDatastore.html(TextUtils.concat(image.title, "\n\n", image.caption)
                                    );
                } else {
                    return null;
                }
            }

            @Override
            public CharSequence getTranscriptText() {
                return GuggenheimDatastore.html(i18n.transcript);
            }

            @Override
            public boolean hasFixedFocalHeight() {
                return false;
            }

            @Override
            public int focusHeightMarginExtra() {
                // With several items, 110dp instead of 60dp leaves room for the gallery
                // navigation, which is shown only in that case.
                return Platform.pxFromDp(ChapterController.this.mediaObjects.size() > 1 ? 110 : 60,
                        ChapterController.this.activity);
            }
        });

        View result = controller.getView();
        // The tag lets the selection callbacks recover this page's controller from its view.
        result.setTag(controller);

        // With several items, the page's scroll content is padded 50dp at the top, and scrolling
        // is observed so the gallery bar fades out once the page scrolls down.
        if (mediaObjects.size() > 1) {
            TristanScrollView scrollContainer = (TristanScrollView) controller.findScrollContainer();
            scrollContainer.setPadding(0, Platform.pxFromDp(50, activity), 0, 0);
            scrollContainer.addOnScrollListener(this);
        }
        return result;
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
        // A page leaving the selection is paused as a transition and scrolled back to its top, so
        // it reopens at the start.
        MediaDetailController controller = (MediaDetailController) view.getTag();
        controller.onPause(PauseEvent.TRANSITION, null);

        controller.findScrollContainer().smoothScrollTo(0, 0);
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
        // The new page is resumed and recorded as current before anything reads mediaIndex. A
        // visit is logged only for non-null media with a non-zero uid.
        MediaDetailController controller = (MediaDetailController) view.getTag();
        controller.onResume();

        mediaIndex = index;
        currentMediaController = controller;

        final Media media = mediaObjects.get(mediaIndex);
        if (media != null && media.uid != 0) {
            TristanLogger.logEvent(BasicEvent.instant("Visit_Media", getAnalyticsScreenParameters()));
        }


        // Posted so the counter, seek bar, toolbar and side pages update on a later pass of the UI
        // thread. The counter is one-based: index 2 shows "3".
        view.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) ChapterController.this.view.findViewById(R.id.gallery_current)).setText("" + (mediaIndex + 1));
                ((RoundedSeekBar) ChapterController.this.view.findViewById(R.id.gallery_bar)).setRoundedProgress(mediaIndex);

                refreshToolbar();
                resetPageState();
            }
        });
    }

    /**
     * Tracks the current fade state so a fade runs only when visibility actually changes.
     */
    private boolean galleryBarVisible = true;

    private void showHideGallery(boolean show) {

        if (show != galleryBarVisible) {
            Animations.fade(show, 100).start(view.findViewById(R.id.gallery_navigation));
            Animations.fade(show, 100).start(view.findViewById(R.id.gallery_background));
            galleryBarVisible = show;
        }
    }


    // ListenableInfiniteSpinner.Delegate
    @Override
    public void onDrag(boolean beginning, int currentOffset) {
        // Each drag reveals the gallery. A side page moves only if a neighbour exists on that
        // side.
        showHideGallery(true);
        if (mediaIndex > 0) {
            updatePageState(view.findViewById(R.id.white_page_left), true, currentOffset);
        }
        if (mediaIndex < mediaObjects.size() - 1) {
            updatePageState(view.findViewById(R.id.white_page_right), false, currentOffset);
        }
    }

    @Override
    public void onDragEnd(int totalOffset) {
        resetPageState();
    }

    @Override
    public void onScroll(ScrollHost scroller) {
        // Shown only at the very top; any downward scroll hides the gallery.
        int scrollY = ((ScrollView) scroller).getScrollY();
        showHideGallery(scrollY <= 0);
    }

    @Override
    public void onPause(PauseEvent ev, Uri beingLoaded) {
        // The page lifecycle events are forwarded to the selected page's controller so its media
        // follows the screen's state.
        super.onPause(ev, beingLoaded);
        if (currentMediaController != null) {
            currentMediaController.onPause(ev, beingLoaded);
        }
    }

    @Override
    public synchronized void onHide() {
        super.onHide();
        if (currentMediaController != null) {
            currentMediaController.onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentMediaController != null) {
            currentMediaController.onResume();
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Media";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        // The numeric prefixes in the keys fix the order of the analytics parameters.
        Media media = mediaObjects.get(mediaIndex);
        return TristanLogger.map(
                "1.Media_Name", media.name,
                "3.Media_ID", media.uid,
                "5.OriginBeacon_Names", NearMeController.originBeaconNames());
    }

    /**
     * Returns the x position in our current coordinates for the left or right page of the book effect.
     * @param dx The drag amount. positive values move to the right.
     * @param left true for left page, false for right page.
     */
    protected int offsetOfPage(float dx, boolean left) {
        // The left page rests one view-width minus 10dp to the left, so 10dp of it peeks in, and
        // it slides linearly with the drag. Example: width 1000px with 10dp = 30px gives minPage
        // -970 and maxPage 30. dx 0 gives -970; dx 500 gives -970 + 1000 × 0.5 = -470.
        int minPage = -view.getWidth() + Platform.pxFromDp(10, activity);
        int maxPage = minPage + view.getWidth();

        // The right page mirrors this: its bounds and the drag are negated, so a leftward
        // (negative) drag pulls it in from the right edge.
        if (!left) {
            minPage = -minPage;
            maxPage = -maxPage;
            dx = -dx;
        }

        final float screenPct = dx / view.getWidth();

        float interpX = (maxPage - minPage) * screenPct;

        return (int)(minPage + interpX);
    }

    /**
     * Mirrors dx for the right page, then clamps it: a negative drag gives minZ, a drag past
     * maxDxForScale dp gives maxZ, and anything between is linear. Example: 50dp = 150px and dx 75
     * give 0.90 + 0.5 × 0.10 = 0.95.
     */
    protected float lerp(float dx, boolean left, int maxDxForScale, float minZ, float maxZ) {
        if (!left) {
            dx *= -1;
        }
        final int maxDxForScalePx = Platform.pxFromDp(maxDxForScale, activity);
        if (dx>maxDxForScalePx) {
            return maxZ;
        } else if (dx<0) {
            return minZ;
        }
        return minZ + (dx / maxDxForScalePx) * (maxZ - minZ);
    }

    /**
     * Returns the scale of the page based on its drag
     * @param dx The drag amount. positive values move to the right.
     * @param left true for left page, false for right page.
     */
    protected float scaleOfPage(float dx, boolean left) {
        return lerp(dx, left, 50, 0.90f, 1.00f);
    }

    /**
     * Returns the alpha of the page based on its drag
     * @param dx The drag amount. positive values move to the right.
     * @param left true for left page, false for right page
     */
    protected float alphaOfPage(float dx, boolean left) {
        // The overlay starts opaque at rest and turns fully transparent after 200dp of drag toward
        // it.
        return lerp(dx, left, 200, 1.0f, 0.0f);
    }

    protected void updatePageState(View page, boolean left, float dx) {
        float pageAlpha = alphaOfPage(dx, left);
        float pageScale = scaleOfPage(dx, left);

        int offset = offsetOfPage(dx, left);
        // Centres the vertically shrunken page. Example: height 1000 and scale 0.9 give a yOffset
        // of 50.
        float yOffset = (view.getHeight() - view.getHeight() * pageScale) / 2;

        TranslateAnimation animPosition = new TranslateAnimation(offset, offset, yOffset, yOffset);
        AlphaAnimation animAlpha = new AlphaAnimation(pageAlpha, pageAlpha);
        // Only the vertical axis is scaled; the width is unchanged.
        ScaleAnimation animScale = new ScaleAnimation(1, 1, pageScale, pageScale);


        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(animPosition);
        animSet.addAnimation(animAlpha);
        animSet.addAnimation(animScale);
        // Zero duration with fillAfter applies the transform at once and keeps it, so each drag
        // event simply sets a static pose.
        animSet.setDuration(0);
        animSet.setFillAfter(true);
        page.startAnimation(animSet);
    }

    protected void resetPageState() {
        // The left page is shown only when a previous item exists and the right only when a next
        // one does; visible pages are placed at their rest pose, dx 0.
        resetPageState(R.id.white_page_left, true, mediaIndex > 0);
        resetPageState(R.id.white_page_right, false, mediaIndex < mediaObjects.size() - 1);
    }

    protected void resetPageState(int id, boolean left, boolean visible) {
        View page = view.findViewById(id);
        if (!visible) {
            // The held fill-after transform is cleared before the page is hidden.
            page.clearAnimation();
            page.setVisibility(View.GONE);
        } else {
            page.setVisibility(View.VISIBLE);
            updatePageState(page, left, 0);
        }
    }

    /**
     * Combines the base stub loader with the media detail interface; getSpinnerItemView subclasses
     * it anonymously for each page.
     */
    protected abstract class StubMediaLoader
            extends BaseDetailWithToolbarController.StubDetailLoader
            implements MediaDetailController.IMediaDetailLoader {
    }
}
