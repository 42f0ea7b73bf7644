/*
 * Builds the tappable cards shown in a near-me list, one subclass per kind of content model, and
 * decides what each card shows, whether it is visible and where it leads when tapped. The
 * fromModel factory picks the subclass for a model. createCard inflates the view, stores the card
 * as the view's tag, fixes the tint in the color field and fills the view through updateCardView.
 * showContent later reuses that stored color when it opens either a chooser overlay or the card's
 * own destination URI. Stop cards load their grouped items lazily on first use and cache them, so
 * every size, iteration and flag query after that sees the same list.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.ArtworkDetailController;
import com.brisalio.guggenheim.ExhibitionCardView;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.NearMeController;
import com.brisalio.guggenheim.NearMeOverlayController;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.S;
import com.brisalio.guggenheim.StopDetailController;
import com.brisalio.guggenheim.VideoStopController;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.I18nModel;
import com.brisalio.guggenheim.db.ISummary;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.TagParser;
import com.brisalio.util.UriUtil;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Containers for display of group (or not) information for an object or objects.
 * <p/>
 * Size denotes how many items are in the collection, the base model is the model that caused the card
 * to be created.
 */
public class ItemCard<T extends VersionedModel> implements Iterable<T> {
    /**
     * The model the card was created for; the base iterator yields only this one item, while
     * loadable subclasses may iterate more.
     */
    final T baseModel;
    /**
     * Identity key behind equals and hashCode, so two cards with equal keys count as one entry in
     * a set or map.
     */
    final Object unique;
    /**
     * Tint set by createCard and read by updateCardView and the URI builders; it stays 0 until
     * createCard has run.
     */
    protected int color;

    private ItemCard(T baseModel, Object unique) {
        this.baseModel = baseModel;
        this.unique = unique;
    }

    @Override
    public boolean equals(Object other) {
        // A card equals another card with an equal key and also equals the bare key object itself,
        // so a collection of cards can be probed with a key. For example, a stop card keyed "12"
        // equals the string "12".
        return this == other || unique == other || Objects.equal(unique, other)
                || (other instanceof ItemCard && Objects.equal(unique, ((ItemCard) other).unique));
    }

    @Override
    public int hashCode() {
        // Matches equals: cards with equal keys give equal hashes, and a null key hashes to 0.
        return unique == null ? 0 : unique.hashCode();
    }

    /**
     * @return number of items in this card
     */
    public int size() {
        // Plain cards always hold exactly their base model; LoadableItemCard overrides this with
        // the loaded count.
        return 1;
    }

    @Override
    public Iterator<T> iterator() {
        return ImmutableList.of(baseModel).iterator();
    }

    /**
     * The model that caused this card to be created
     */
    public T getBaseModel() {
        return baseModel;
    }

    /**
     * Returns first item in iterator
     *
     * @return first item, or null if empty
     */
    public T firstGroupItem() {
        // Goes through iterator(), so on a loadable card this triggers loadItems and can return an
        // item other than the base model, or null when nothing was loaded.
        return Iterables.getFirst(this, null);
    }

    /**
     * Models this card already stands for, which the caller can leave out of the list; empty by
     * default.
     */
    public Collection<Object> excludesItems() {
        return ImmutableSet.of();
    }

    /**
     * Returns the image shown on the card
     *
     * @return Returns file version, or null if default image acceptable
     */
    public FileVersion getThumbnailImage() {
        return null;
    }

    /**
     * To be overridden
     *
     * @return Returns resource image to be shown as the type icon, or 0 if nothing desired
     */
    public int getTypeImage() {
        return 0;
    }

    public boolean isAudio() {
        return false;
    }

    public boolean isVideo() {
        return false;
    }

    public boolean showPlus() {
        return false;
    }

    public CharSequence getCode() {
        return null;
    }

    /**
     * Determines if required data for this is present such that it may be activated
     *
     * @return True if more data is needed, false if more is not needed or model can't need more download
     */
    public boolean isDownloadNeeded() {
        return false;
    }

    /**
     * Determines if more information is required than can be shown simply
     *
     * @return returns true if size &gt; 1 or a download is needed
     */
    public boolean isOverlayNeeded() {
        // Overrides of size or isDownloadNeeded change this result and, through it, the choice of
        // destination in showContent.
        return size() > 1 || isDownloadNeeded();
    }

    public View createCard(Context context) {
        return createCard(context, -1);
    }

    /**
     * @param color Card tint, or -1 for the default teal
     * @return Returns the inflated and populated card view
     */
    public View createCard(Context context, int color) {
        // Resolves the -1 sentinel to the teal resource color before any view exists, so
        // updateCardView and the URI builders never see -1.
        this.color = color == -1 ? context.getResources().getColor(R.color.teal) : color;
        View card = newCardView(context);
        // The tag must be set before updateCardView, because updateCardView reads the tint back
        // from the tagged card.
        card.setTag(this);
        updateCardView(card);
        return card;
    }

    protected View newCardView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.layout_nearme_item, null);
    }

    protected void updateCardView(View cardView) {
        int typeResource = getTypeImage();
        // Reads the tint from the card stored on the view rather than from this card, so a view
        // keeps the color it was created with.
        int color = ((ItemCard) cardView.getTag()).color;
        boolean isAudioNeeded = isAudio();
        // Audio takes priority: when isAudio is true, both the video icon and the plus icon are
        // hidden, whatever isVideo or showPlus return.
        boolean isVideoNeeded = isVideo() && !isAudioNeeded;
        boolean isPlusNeeded = showPlus() && !isAudioNeeded;

        ImageView typeImage = (ImageView) cardView.findViewById(R.id.icon_type);
        if (typeImage != null) {
            // A type image of 0 hides the icon; setImageResource still runs with that 0.
            typeImage.setVisibility(typeResource != 0 ? View.VISIBLE : View.GONE);
            typeImage.setImageResource(typeResource);
            typeImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        View video = cardView.findViewById(R.id.icon_video);
        if (video != null) {
            video.setVisibility(isVideoNeeded ? View.VISIBLE : View.GONE);
        }
        ImageView audio = (ImageView) cardView.findViewById(R.id.icon_audio);
        if (audio != null) {
            audio.setVisibility(isAudioNeeded ? View.VISIBLE : View.GONE);
            audio.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        ImageView plus = (ImageView) cardView.findViewById(R.id.icon_plus);
        if (plus != null) {
            plus.setVisibility(isPlusNeeded ? View.VISIBLE : View.GONE);
            plus.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        TextView code = (TextView) cardView.findViewById(R.id.text_code);
        if (code != null) {
            CharSequence id = getCode();
            // A null or empty code hides the code label, so the layout does not keep blank space
            // for it.
            code.setVisibility(android.text.TextUtils.isEmpty(id) ? View.GONE : View.VISIBLE);
            code.setText(id);
        }
        ImageView image = (ImageView) cardView.findViewById(R.id.image);
        // The image view is looked up without a null check, and a null thumbnail is passed through
        // unchanged.
        ImageDownloadTask.loadImage(image, getThumbnailImage());
    }

    /**
     * Shows the page associated with this data, or the list controller of available items
     */
    public void showContent(HomeActivity home) {
        // Several items, or an unfinished download, send the user to the overlay so they can
        // choose or download first; otherwise the card opens its own URI directly.
        if (isOverlayNeeded()) {
            home.goToUri(NearMeOverlayController.makeUri(color, getLanguage(), this));
        } else {
            home.goToUri(getActivationURI());
        }
    }

    /**
     * @return Returns the uri to open when this card is activated, or null
     */
    @Nullable
    public Uri getActivationURI() {
        return null;
    }

    public boolean shouldBeVisible(@Nullable Tour tour) {
        // Base cards appear only when no tour is selected and the card holds at least one item;
        // StopItemCard changes this rule.
        return tour == null && size() > 0;
    }

    public static String getLanguage() {
        // Current language from the user configuration, with "en" passed as the default.
        return GuggenheimDatastore.get().userConfig().defaultLanguage("en");
    }

    /**
     * Returns null for any model type not listed here, so callers must handle a null card. Stops
     * always get a card with its code label turned off.
     */
    public static ItemCard fromModel(VersionedModel model, Tour currentTour) {
        ItemCard ret = null;
        if (model instanceof Stop) {
            ret = new StopItemCard((Stop) model, currentTour, false);
        } else if (model instanceof VideoStop) {
            ret = new VideoStopItemCard((VideoStop) model);
        } else if (model instanceof Exhibition) {
            ret = new ExhibitionItemCard((Exhibition) model);
        } else if (model instanceof Artwork) {
            ret = new ArtworkItemCard((Artwork) model);
        } else if (model instanceof Story) {
            ret = new StoryItemCard((Story) model);
        } else if (model instanceof Timeline) {
            ret = new TimelineItemCard((Timeline) model);
        } else if (model instanceof TimelineMap) {
            ret = new TimelineMapItemCard((TimelineMap) model);
        }
        return ret;
    }

    /**
     * Base for cards whose items come from loadItems on first use; size, iterator and showPlus all
     * go through the same cache.
     */
    public static abstract class LoadableItemCard<T extends VersionedModel> extends ItemCard<T> {
        /**
         * Null until first requested; after that loadItems is not called again for this card.
         */
        private ImmutableList<T> items;

        public LoadableItemCard(T base, Object unique, String language) {
            super(base, unique);
        }

        @Override
        public int size() {
            // The first call to either size or iterator fills the cache, so both always report the
            // same list.
            if (items == null) {
                items = loadItems();
            }
            return items.size();
        }

        @Override
        public Iterator<T> iterator() {
            if (items == null) {
                items = loadItems();
            }
            return items.iterator();
        }

        @Override
        public boolean showPlus() {
            // More than one grouped item makes the card show the plus icon.
            return size() > 1;
        }

        protected abstract ImmutableList<T> loadItems();
    }

    public static class StopItemCard extends LoadableItemCard<VersionedModel> {
        private final Stop baseStop;
        private final Tour tour;
        private final boolean showCode;

        public StopItemCard(Stop base, Tour currentTour, boolean showCode) {
            // The key is the stop code when the code is non-empty and the stop belongs to an
            // exhibition, and the uid otherwise. For example, two stops coded "12" in the same
            // exhibition share the key "12" and merge into one card, while a stop with no code
            // stays unique by its uid.
            super(base,
                    (base.code != null && !base.code.isEmpty()
                            && GuggenheimDatastore.get().exhibitionIdFromStopId(base.uid) != 0) ?
                                    base.code : base.uid,
                    base.i18n.containsKey(getLanguage()) ? getLanguage() : "en");
            baseStop = base;
            tour = currentTour;
            this.showCode = showCode;
        }

        @Override
        protected ImmutableList<VersionedModel> loadItems() {
            ImmutableList.Builder<VersionedModel> builder = ImmutableList.builder();
            // A lookup id of 0 stands for a stop with no exhibition, and the lookup then is
            // expected to return null, which sends control to the single-stop branch.
            Exhibition exhibition = Datastore.getVersionById(GuggenheimDatastore.get().exhibitionIdFromStopId(baseStop.uid), Exhibition.class);

            // An exhibition is placed first only for stops tagged "intro"; the thumbnail, layout
            // and excludesItems all check whether the first item is an Exhibition.
            if (exhibition != null && new TagParser().boolValueForTag(baseStop.tags, "intro")) {
                builder.add(exhibition);
            }
            // With an exhibition and a code, the card collects every stop that shares the code
            // across the exhibition's tours, and this can include the base stop itself.
            if (exhibition != null && !TextUtils.isEmpty(baseStop.code)) {
                for (Long tourID : exhibition.tours) {
                    Tour tour = Datastore.getTour(tourID);
                    // Skips tours that fail to load and, when a current tour is set, every other
                    // tour.
                    if (tour == null || (this.tour != null && !this.tour.equals(tour))) {
                        continue;
                    }
                    for (Long stopID : tour.stops) {
                        Stop stop = Datastore.getStopById(stopID);
                        if (stop == null || !Objects.equal(stop.code, baseStop.code)) {
                            continue;
                        }
                        builder.add(stop);
                    }
                }
            } else {
                // A stop without a code or exhibition is kept alone, and only when no tour is set
                // or the tour contains it; otherwise the list can come back empty.
                if (tour == null || tour.stops.contains(baseStop.uid)) {
                    builder.add(baseStop);
                }
            }
            return builder.build();
        }

        private Iterable<Stop> stops() {
            // Drops the Exhibition entry so the stop-specific checks below see only Stop items.
            return Iterables.filter(this, Stop.class);
        }

        @Override
        public Collection<Object> excludesItems() {
            // Returns the exhibition when it leads the list, so the caller can avoid showing it
            // twice.
            VersionedModel item = firstGroupItem();
            return item instanceof Exhibition ? ImmutableSet.of((Object) item) : ImmutableSet.of();
        }

        @Override
        public FileVersion getThumbnailImage() {
            VersionedModel item = firstGroupItem();
            // An exhibition-led card returns null here and relies on the exhibition layout's own
            // image; stop-led cards use the first stop's image in the current language.
            return item instanceof Stop ? Datastore.get_file(
                    GuggenheimDatastore.get().imageIdFromStop((Stop) item, null, getLanguage()))
                    : null;
        }

        @Override
        public View newCardView(Context context) {
            VersionedModel item = firstGroupItem();
            // The layout depends on the loaded first item, so calling this triggers loadItems.
            return item instanceof Exhibition
                    ? LayoutInflater.from(context).inflate(R.layout.layout_nearme_exhibition_item,
                    null)
                    : super.newCardView(context);
        }

        @Override
        public void updateCardView(View view) {
            VersionedModel item = firstGroupItem();
            // Sets the exhibition card image before the shared update runs, which then fills in
            // the icons and the code.
            if (item instanceof Exhibition) {
                ((ExhibitionCardView) view.findViewById(R.id.card)).setImageId(
                        ((Exhibition) item).card_image_id);
            }
            super.updateCardView(view);
        }

        @Override
        public boolean isAudio() {
            if (super.isAudio()) {
                return true;
            }
            // Only the first stop decides
            Iterator<Stop> iterator = stops().iterator();
            // Only the first stop is checked, and an empty list gives false.
            if (iterator.hasNext()) {
                Stop stop = iterator.next();
                // Content in the current language; with no content, or no sections, the card is
                // not treated as audio.
                Stop.StopByLanguage content = GuggenheimDatastore.byLanguage(stop.i18n, getLanguage());
                // The first section makes the card audio when its type is 1, or when it is
                // STOP_TYPE_AUDIO_WITH_ARTWORKS and its media is above 0.
                if (content != null && content.sections != null && !content.sections.isEmpty()
                        && (content.sections.get(0).type == 1
                        || (content.sections.get(0).type == StopDetailController.STOP_TYPE_AUDIO_WITH_ARTWORKS
                        && content.sections.get(0).media > 0))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isVideo() {
            if (super.isVideo()) {
                return true;
            }
            // Only the first stop decides
            Iterator<Stop> iterator = stops().iterator();
            if (iterator.hasNext()) {
                Stop stop = iterator.next();
                Stop.StopByLanguage content = GuggenheimDatastore.byLanguage(stop.i18n, getLanguage());
                // Only a first section of type 2 counts, and updateCardView still hides the video
                // icon when isAudio is true.
                if (content != null && content.sections != null && !content.sections.isEmpty()
                        && content.sections.get(0).type == 2) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CharSequence getCode() {
            return showCode ? baseStop.code : null;
        }

        @Override
        public boolean isDownloadNeeded() {
            if (super.isDownloadNeeded()) {
                return true;
            }

            for (Stop stop : stops()) {
                // Falls back to "en" when the stop has no content in the current language,
                // matching the language used when the download was keyed.
                String language = stop.i18n.containsKey(getLanguage()) ? getLanguage() : "en";
                long tourId = GuggenheimDatastore.get().tourIdFromStopId(stop.uid);
                DownloadSet download = GuggenheimDatastore.getTourDownloader()
                        .getDownloadSet(tourId, language);
                // A missing download set counts as no download needed; any set that exists and is
                // not COMPLETE makes the card open the overlay.
                if (download != null
                        && download.getDownloadState() != DownloadSet.Status.COMPLETE) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean showPlus() {
            // The plus icon also appears for one stop that has extra content, such as several
            // languages or sections, or artwork text.
            return super.showPlus() || isOverlayNeededNoDownload();
        }

        @Override
        public boolean isOverlayNeeded() {
            // Widens the overlay rule so single stops with extra content also go through the
            // chooser rather than straight to the stop page.
            return super.isOverlayNeeded() || isOverlayNeededNoDownload();
        }

        private boolean isOverlayNeededNoDownload() {
            for (Stop stop : stops()) {
                // More than one language version is enough to need the overlay.
                if (stop.i18n.size() > 1) {
                    return true;
                }
                // Several sections need the overlay, unless the stop is tagged "kids".
                if (GuggenheimDatastore.byLanguage(stop.i18n, getLanguage()).sections.size() > 1
                        && !new TagParser().boolValueForTag(stop.tags, "kids")) {
                    return true;
                }
                // A linked artwork with a short or long description in the current language also
                // needs the overlay.
                if (stop.getArtworkID() > 0) {
                    Artwork artwork = Datastore.getArtworkById(stop.getArtworkID());
                    if (artwork != null) {
                        Artwork.ArtworkByLanguage artContent = GuggenheimDatastore.byLanguage(artwork.i18n,
                                getLanguage());
                        if (artContent != null && (!TextUtils.isEmpty(artContent.description) || !
                                TextUtils.isEmpty(artContent.long_description))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        @Nullable
        public Uri getActivationURI() {
            // Always opens the base stop, even when the card merges several stops that share its
            // code.
            return NearMeController.makeStopUri(baseStop.uid, getLanguage(), color);
        }

        // Hidden when empty, or when a tour is selected and none of the stops are in it
        @Override
        public boolean shouldBeVisible(@Nullable Tour tour) {
            // Checking size first loads the items, so an empty stop card is never shown.
            if (size() == 0) {
                return false;
            }
            // With a tour selected, the card stays visible when at least one grouped stop is on
            // that tour, which lets shared-code cards survive filtering.
            if (tour != null) {
                for (Stop stop : stops()) {
                    if (tour.stops.contains(stop.uid)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    public static class ArtworkItemCard extends ItemCard<Artwork> {
        public ArtworkItemCard(Artwork artwork) {
            // The artwork itself is the key, so equality follows Artwork's own equality.
            super(artwork, artwork);
        }

        @Override
        public FileVersion getThumbnailImage() {
            return Datastore.get_file(
                    GuggenheimDatastore.get().imageIdFromArtwork(firstGroupItem(),
                            getLanguage()));
        }

        @Override
        @Nullable
        public Uri getActivationURI() {
            // firstGroupItem is the artwork, because this card's iterator yields only its base
            // model.
            return ArtworkDetailController.makeUri(firstGroupItem().uid, getLanguage(), color);
        }
    }

    public static class VideoStopItemCard extends ItemCard<VideoStop> {
        public VideoStopItemCard(VideoStop baseModel) {
            super(baseModel, baseModel);
        }

        @Override
        public FileVersion getThumbnailImage() {
            return Datastore.get_file(
                    GuggenheimDatastore.get().imageIdFromVideoStop(firstGroupItem(), null,
                            getLanguage()));
        }

        @Override
        public boolean isVideo() {
            // Always video; updateCardView shows the icon because isAudio stays false here.
            return true;
        }

        @Override
        @Nullable
        public Uri getActivationURI() {
            return VideoStopController.makeUri(firstGroupItem().uid, getLanguage(), color);
        }

    }

    public static class ExhibitionItemCard extends ItemCard<VersionedModel> {
        private final Exhibition exhibition;

        public ExhibitionItemCard(Exhibition exhibition) {
            super(exhibition, exhibition);
            this.exhibition = exhibition;
        }

        @Override
        public boolean isAudio() {
            if (super.isAudio()) {
                return true;
            }
            // The base iterator yields only the base exhibition, and the loop returns at the first
            // Stop that has sections, so later stops never decide.
            for (VersionedModel item : this) {
                if (item instanceof Stop) {
                    Stop.StopByLanguage content = GuggenheimDatastore.byLanguage(
                            ((Stop) item).i18n, getLanguage());
                    if (content != null && content.sections != null && !content.sections.isEmpty())
                    {
                        // Uses the same audio test as StopItemCard: a first section of type 1, or
                        // STOP_TYPE_AUDIO_WITH_ARTWORKS with media above 0.
                        return (content.sections.get(0).type == 1
                                || (content.sections.get(0).type == StopDetailController.STOP_TYPE_AUDIO_WITH_ARTWORKS
                                && content.sections.get(0).media > 0));
                    }
                }
            }
            return false;
        }

        @Override
        public FileVersion getThumbnailImage() {
            // Uses the same card image id that updateCardView gives to the exhibition card view.
            return Datastore.get_file(exhibition.card_image_id);
        }

        @Override
        public View newCardView(Context context) {
            return LayoutInflater.from(context)
                    .inflate(R.layout.layout_nearme_exhibition_item, null);
        }

        @Override
        public void updateCardView(View view) {
            ((ExhibitionCardView) view.findViewById(R.id.card)).setImageId(
                    exhibition.card_image_id);
            // The exhibition image is set first, and the shared update then handles the icons, the
            // code and the thumbnail.
            super.updateCardView(view);
        }

        @Override
        @Nullable
        public Uri getActivationURI() {
            String language = getLanguage();
            FileVersion pageFile = Datastore.get_file(
                    GuggenheimDatastore.byLanguage(exhibition.i18n, language).page_id);
            // Returns null when the page file for the current language is missing. The OR with
            // 0xff000000 forces full alpha onto the stored exhibition color before it goes into
            // the URI.
            return pageFile == null ? null
                    : HomeActivity.buildUri(0xff000000 | exhibition.color, language, "internal://", pageFile.name,
                            new UriUtil.Qp("title", S.MORE_INFORMATION()));
        }
    }

    public static class SummaryItemCard<T extends I18nModel<?> & ISummary> extends ItemCard<T> {

        public SummaryItemCard(T summary) {
            super(summary, summary);
        }

        @Override
        public FileVersion getThumbnailImage() {
            // The thumbnail id comes from the model's own per-language lookup, so all summary
            // subclasses share this image logic.
            return Datastore.get_file(baseModel.getThumbnailId(getLanguage()));
        }
    }

    public static class StoryItemCard extends SummaryItemCard<Story> {
        public StoryItemCard(Story story) {
            super(story);
        }

        @Override
        public int getTypeImage() {
            int image;
            // Chooses the label icon by story type; any other type falls back to the base 0, which
            // updateCardView hides.
            switch (baseModel.getStoryType()) {
                case THEME:
                    image = R.drawable.near_me_label_theme;
                    break;
                case SERIES:
                    image = R.drawable.near_me_label_series;
                    break;
                case STORY:
                    image = R.drawable.near_me_label_story;
                    break;
                default:
                    image = super.getTypeImage();
            }
            return image;
        }

        @Nullable
        @Override
        public Uri getActivationURI() {
            // The URI carries the story type as well as the uid, plus the tint set in createCard.
            return HomeActivity.buildUri(color, getLanguage(), "story://", baseModel.getStoryType(), baseModel.uid);
        }
    }


    public static class TimelineItemCard extends SummaryItemCard<Timeline> {
        public TimelineItemCard(Timeline timeline) {
            super(timeline);
        }

        @Override
        public int getTypeImage() {
            // Fixed timeline label, tinted through the type icon's color filter in updateCardView.
            return R.drawable.near_me_label_timeline;
        }

        @Nullable
        @Override
        public Uri getActivationURI() {
            return HomeActivity.buildUri(color, getLanguage(), "timeline://", baseModel.uid);
        }
    }

    public static class TimelineMapItemCard extends SummaryItemCard<TimelineMap> {
        public TimelineMapItemCard(TimelineMap map) {
            super(map);
        }

        @Override
        public int getTypeImage() {
            // Fixed map label; activation below builds a timelinemap URI from the map's uid.
            return R.drawable.near_me_label_map;
        }

        @Nullable
        @Override
        public Uri getActivationURI() {
            return HomeActivity.buildUri(color, getLanguage(), "timelinemap://", baseModel.uid);
        }
    }
}
