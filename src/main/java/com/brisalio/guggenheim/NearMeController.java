/*
 * Builds the Near Me screen, which turns the beacons currently in range into a grid of content
 * cards. onPrepareToShow reads the optional tour id from the URI host, tints the views and
 * registers this controller with the beacon manager and the preferences. Each onBeaconsUpdated
 * call groups active beacons by the card their references resolve to, drops excluded cards and
 * then syncs the grid on the UI thread. The language, tour and color fields set during preparation
 * feed every later card, header and analytics value. The paused flag keeps a preference change
 * from re-attaching the listener while the screen is paused.
 */
package com.brisalio.guggenheim;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.guggenheim.db.BeaconRelationship;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.guggenheim.ui.ItemCard;
import com.brisalio.guggenheim.ui.PulseButton;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.IrregularGridView;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class NearMeController
extends ContentController
implements AutourBeaconManager.Listener, Preferences.PrefChangedListener {
//region Static constants and properties

    private static final Set<AutourBeacon> originBeacons = Sets.newTreeSet(new Comparator<AutourBeacon>() {
        @Override
        public int compare(AutourBeacon lhs, AutourBeacon rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    });

    public static String originBeaconNames() {
        return beaconNames(originBeacons);
    }

    /**
     * Retrieve the names of the given beacons, separated by a semicolon.
     */
    public static String beaconNames(Collection<AutourBeacon> beacons) {
        // An empty collection gives "n/a"; otherwise names are joined in iteration order, e.g.
        // beacons named A and B give "A;B".
        return (beacons.isEmpty()
                ? "n/a"
                : Joiner.on(';').join(Iterables.transform(beacons, new Function<AutourBeacon, String>() {
            @Nullable @Override
            public String apply(@Nullable AutourBeacon beacon) {
                return beacon.name;
            }
        })));
    }

//endregion
//region Static Utility Methods

    public static Uri makeUri() {
        return UriUtil.build("nearme://");
    }
    public static Uri makeUri(Uri baseUriWithMixins) {
        return HomeActivity.buildFromUri(baseUriWithMixins, "nearme://");
    }
    public static Uri makeUri(long tourID, Uri baseUriWithMixins) {
        return HomeActivity.buildFromUri(baseUriWithMixins, "nearme://", tourID);
    }

//endregion
//region Inner types

    public interface Prefs {
        void setIntroMessageRead(boolean value);
        boolean introMessageRead(boolean defaultValue);

        void setIntroMessageDeliveredTime(String value);
        String introMessageDeliveredTime(String defaultValue);
        void setMessageInbox(String value);
        String messageInbox(String defaultValue);
        void setMessagesEnabled(boolean value);
        boolean messagesEnabled(boolean defaultValue);

        void setMessageSessionStartTime(DateTime value);
        @Nullable DateTime messageSessionStartTime(DateTime defaultValue);

        void setCoachmarksShown(boolean value);
        boolean coachmarksShown(boolean defaultValue);

        String defaultLanguage(String defaultValue);
        void setDefaultLanguage(String language);

        void observe(Preferences.PrefChangedListener listener);
    }

    /**
     * One card on screen plus the set of beacons whose references resolve to it; a hash set, so
     * the same beacon added twice counts once.
     */
    private class ItemGroup implements View.OnClickListener {
        final ItemCard card;
        final Set<AutourBeacon> beacons = Sets.newHashSet();

        public ItemGroup(ItemCard card) {
            this.card = card;
        }

        public ItemCard getCard() {
            return card;
        }

        @Override
        public void onClick(View v) {
            // Replaces the shared origin set with this card's currently active beacons before the
            // content opens, so whatever it opens can read which beacons led there.
            originBeacons.clear();
            originBeacons.addAll(activeBeacons());
            card.showContent(activity);
        }

        /**
         * The card view is created with the screen color and uses this group as its click
         * listener. The title lookup below picks the language-specific i18n entry by model type
         * and falls back to the model's plain name for other types.
         */
        public View createCard() {
            View cardView = card.createCard(activity, color);
            cardView.setOnClickListener(this);

            final String additionalContext;
            VersionedModel baseModel = card.getBaseModel();
            if (baseModel instanceof Stop) {
                final Stop stop = (Stop)baseModel;
                additionalContext = GuggenheimDatastore.get().titleFromStop(stop, language)+"";
            } else if (baseModel instanceof VideoStop) {
                additionalContext = GuggenheimDatastore.byLanguage(((VideoStop)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((VideoStop)baseModel).i18n, language).title : null;
            } else if (baseModel instanceof Exhibition) {
                additionalContext = GuggenheimDatastore.byLanguage(((Exhibition)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((Exhibition)baseModel).i18n, language).title : null;
            } else if (baseModel instanceof Artwork) {
                additionalContext = GuggenheimDatastore.byLanguage(((Artwork)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((Artwork)baseModel).i18n, language).title : null;
            } else if (baseModel instanceof Story) {
                additionalContext = GuggenheimDatastore.byLanguage(((Story)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((Story)baseModel).i18n, language).title : null;
            } else if (baseModel instanceof Timeline) {
                additionalContext = GuggenheimDatastore.byLanguage(((Timeline)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((Timeline)baseModel).i18n, language).title : null;
            } else if (baseModel instanceof TimelineMap) {
                additionalContext = GuggenheimDatastore.byLanguage(((TimelineMap)baseModel).i18n, language) != null ? GuggenheimDatastore.byLanguage(((TimelineMap)baseModel).i18n, language).title : null;
            } else {
                final String type = Datastore.typeNameFromType(baseModel.getClass());
                additionalContext = baseModel.name;
            }

            return cardView;
        }

        private Collection<AutourBeacon> activeBeacons() {
            // Collections2.filter returns a live view, so the result reflects the beacons' hidden
            // and ranged state when it is read; onClick copies it into originBeacons at tap time.
            return Collections2.filter(beacons, new Predicate<AutourBeacon>() {
                @Override
                public boolean apply(AutourBeacon beacon) {
                    return !beacon.isHidden() && beacon.getRangedBeacon() != null;
                }
            });
        }

        boolean addBeacon(AutourBeacon beacon) {
            return beacons.add(beacon);
        }
    }

//endregion
//region Fields and Setup

    private final Iterable<BeaconRelationship> beaconRelationships = BeaconRelationship.loadBeaconRelationships();
    private final View contentContainer;
    private Uri uri;
    private String language;
    private Tour tour;
    private int color;
    private boolean paused;

    /**
     * Only the layout is inflated here; everything that depends on the URI waits for
     * onPrepareToShow.
     */
    public NearMeController(HomeActivity activity) {
        super(activity);

        contentContainer = activity.getLayoutInflater().inflate(R.layout.layout_nearme, null);
    }
    @Override
    public View getView() {
        return contentContainer;
    }

    //endregion
//region Model/View

    @Override
    public void onPrepareToShow(Uri uri) {
        this.uri = uri;

        GuggenheimDatastore db = GuggenheimDatastore.get();
        Prefs prefs = db.userConfig();
        language = prefs.defaultLanguage("en");
        // An empty host means no tour. Otherwise the host must parse as a long, or Long.parseLong
        // throws NumberFormatException.
        tour = TextUtils.isEmpty(uri.getHost()) ? null : Datastore.getTour(Long.parseLong(uri.getHost()));
        // Registers for preference changes so a new default language rebuilds the cards; onHide
        // unregisters it.
        prefs.observe(this);

        if (tour != null) {
            ViewUtils.viewop(contentContainer, R.id.tour_header)
                    .subview(R.id.title)
                    .setText(GuggenheimDatastore.get().titleFromTour(tour, language));
        } else
            ViewUtils.viewop(contentContainer, R.id.tour_header).setVisibility(View.GONE);
        // The accent color comes from the URI, defaulting to nearme_color, and is applied to
        // titles, the button, its icon and both pulse buttons.
        color = activity.colorFromUri(uri, R.color.nearme_color);
        ViewUtils.viewop(contentContainer, R.id.nearme_title_center).color(color);
        ViewUtils.viewop(contentContainer, R.id.nearme_title_footer).color(color);
        ViewUtils.viewop(contentContainer, R.id.nearme_button_center).color(color);
        // The center button asks the user to turn Bluetooth on; updateAvailability shows it only
        // in the DISABLED state.
        ViewUtils.viewop(contentContainer, R.id.nearme_button_center).get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(AutourBeaconManager.getBeaconManager(activity).enableBluetoothRequestIntent());
            }
        });
        ((Button)ViewUtils.viewop(contentContainer, R.id.nearme_button_center).get())
                .getCompoundDrawables()[2].mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        ((PulseButton)ViewUtils.viewop(contentContainer, R.id.nearme_pulse_center).get()).setColor(color);
        ((PulseButton)ViewUtils.viewop(contentContainer, R.id.nearme_pulse_footer).get()).setColor(color);

        ViewUtils.viewop(contentContainer, R.id.nearme_reset).get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutourBeaconManager.getBeaconManager(activity).reset();
            }
        });

        // The screen starts in the AVAILABLE state until the beacon manager reports otherwise
        // through onBeaconsAvailibility.
        updateAvailability(AutourBeaconManager.Availability.AVAILABLE);
        AutourBeaconManager.getBeaconManager(activity).setBluetoothInterfaceResetEnabled(true);
        AutourBeaconManager.getBeaconManager(activity).addListener(this);

        TristanLogger.logEvent(BasicEvent.instant("Visit Near Me", getAnalyticsScreenParameters()));

        super.onPrepareToShow(uri);
    }
    @Override
    public String getAnalyticsScreenName() {
        return tour != null ? "NearMe.Tour_Screen" : "NearMe_Screen";
    }
    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        // With a tour, the guide name, id and language are sent; without one, only the language is
        // sent.
        return tour != null
                ? TristanLogger.map(
                "1.Guide_Name", tour.name,
                "3.Guide_ID", tour.uid,
                "4.Guide_Language", language)
                : TristanLogger.map("4.Guide_Language", language);
    }


    //endregion
//region Content Controller Overrides

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so a later preference change may re-add the beacon listener; onPause
        // sets it and detaches the listener.
        paused = false;
        AutourBeaconManager.getBeaconManager(activity).addListener(this);
    }

    @Override
    public void onPause(PauseEvent ev, Uri uri) {
        super.onPause(ev, uri);
        paused = true;
        AutourBeaconManager.getBeaconManager(activity).removeListener(this);
    }

    @Override
    public synchronized void onHide() {
        // Unregisters from preferences and beacons, then empties the grid, so the next
        // onPrepareToShow starts with no leftover cards.
        Preferences.unregister(this);
        AutourBeaconManager.getBeaconManager(activity).removeListener(this);
        ((IrregularGridView)ViewUtils.viewop(contentContainer, R.id.stops_grid).get()).removeAllGridViews();
        super.onHide();
    }

    @Override
    public Uri getHeaderUri() {
        // For a tour, the back header URI gets keypad=true, tourlist=<tour uid> and
        // nearme=selected, applied from the inside out; without a tour the default header is used.
        return tour != null
                ? UriUtil.ensureQueryParameter(
                    UriUtil.ensureQueryParameter(
                        UriUtil.ensureQueryParameter(
                            BackHeaderController.makeUri(uri, color, S.NEAR_ME()), "keypad", "true"),
                    "tourlist", Long.toString(tour.uid)), "nearme", "selected")
                : super.getHeaderUri();
    }

    @Override
    public boolean showSponsorshipBanner() {
        return tour == null;
    }

//endregion
//region AutourBeaconManager.Listener

    @Override
    public boolean requestForegroundScanning() {return true;}

    @Override
    public void onBeaconsAvailibility(final AutourBeaconManager.Availability beaconAvailibility) {
        // The availability callback is moved onto the view's thread through postOrCleanup before
        // any view is touched.
        ViewUtils.postOrCleanup(contentContainer, new Runnable() {
            @Override
            public void run() {
                updateAvailability(beaconAvailibility);
            }
        });
    }

    private void updateAvailability(AutourBeaconManager.Availability beaconAvailibility) {
        final PulseButton pulseCenter = (PulseButton)ViewUtils.viewop(contentContainer, R.id.nearme_pulse_center).get();
        final PulseButton pulseFooter = (PulseButton)ViewUtils.viewop(contentContainer, R.id.nearme_pulse_footer).get();
        // Both pulse buttons are disabled first and re-enabled only in the available states; any
        // other availability value leaves them disabled.
        pulseCenter.setEnabled(false);
        pulseFooter.setEnabled(false);

        switch (beaconAvailibility) {
            case AVAILABLE:
            case AVAILABLE_RESETTING:
                CharSequence infoText = null;
                // Inside a tour, the info line becomes the language's missing-near-me message
                // naming the guide. Without a tour, infoText stays null and the info text is
                // cleared.
                if (tour != null) {
                    CharSequence guide = GuggenheimDatastore.get().titleFromTour(tour, language);
                    infoText = GuggenheimDatastore.html(StringUtils.strf(LanguageManager.Language.of(language).getMissingNearMe(activity, guide)));
                }
                pulseCenter.setEnabled(true);
                pulseFooter.setEnabled(true);
                ViewUtils.viewop(contentContainer, R.id.nearme_title_center).setText(S.NEAR_ME());
                ViewUtils.viewop(contentContainer, R.id.nearme_info_center).setText(infoText);
                ViewUtils.viewop(contentContainer, R.id.nearme_button_center).setVisible(false);
                break;
            case UNSUPPORTED:
                ViewUtils.viewop(contentContainer, R.id.nearme_title_center).setText(S.NEARME_UNSUPPORTED_TITLE());
                ViewUtils.viewop(contentContainer, R.id.nearme_info_center).setText(S.NEARME_UNSUPPORTED_TEXT());
                ViewUtils.viewop(contentContainer, R.id.nearme_button_center).setVisible(false);
                break;
            case DISABLED:
                ViewUtils.viewop(contentContainer, R.id.nearme_title_center).setText(S.NEARME_BLUETOOTH_TITLE());
                ViewUtils.viewop(contentContainer, R.id.nearme_info_center).setText(S.NEARME_BLUETOOTH_TEXT());
                ViewUtils.viewop(contentContainer, R.id.nearme_button_center).setVisible(true);
                break;
        }
    }

    @Override
    public void onBeaconsUpdated(ImmutableList<AutourBeacon> activeBeacons, ImmutableSet<AutourBeacon> newBeacons, ImmutableSet<AutourBeacon> expiredBeacons) {
        // Relationships are applied to the active beacons before grouping, so whatever they change
        // is already in effect when the refs are read below.
        BeaconRelationship.applyRelationships(beaconRelationships, activeBeacons);

        // Keyed by ItemCard equality and kept in first-seen order. For example, two beacons whose
        // refs resolve to the same artwork card form one group holding both beacons.
        final Map<ItemCard, ItemGroup> itemGroups = new LinkedHashMap<>();
        final Set<Object> excludeItems = Sets.newHashSet();
        for (AutourBeacon beacon : activeBeacons) {
            // Hidden beacons, null refs, models with no card and cards that should not be visible
            // for this tour are all skipped.
            if (beacon.isHidden()) continue;
            for (VersionedModel ref : beacon.getRefs()) {
                if (ref == null) continue;
                ItemCard card = ItemCard.fromModel(ref, tour);
                if (card == null || !card.shouldBeVisible(tour)) continue;

                ItemGroup group = itemGroups.get(card);
                if (group == null) {
                    group = new ItemGroup(card);
                    itemGroups.put(card, group);
                }

                group.addBeacon(beacon);
                // The exclusions from all cards are collected first and removed only after
                // grouping, so a card excluded by a later beacon's card is still dropped.
                excludeItems.addAll(card.excludesItems());
            }
        }

        // Removes every card equal to an excluded item through the iterator, which is the only way
        // to delete from the key set while looping over it.
        for (Object excludeItem : excludeItems) {
            for (Iterator<ItemCard> iter = itemGroups.keySet().iterator(); iter.hasNext(); )
                if ((iter.next()).equals(excludeItem))
                    iter.remove();
        }

        activity.postOrCleanup(contentContainer, new Runnable() {
            @Override
            public void run() {
                IrregularGridView stopsGrid = (IrregularGridView) ViewUtils.viewop(contentContainer, R.id.stops_grid).getOrNull();
                // The grid may already be gone by the time this runs, in which case the update is
                // dropped.
                if (stopsGrid == null) return;

                // The count is shown before the sync loop below, because that loop removes the
                // groups already on screen from itemGroups.
                ViewUtils.viewop(contentContainer, R.id.nearme_pulse_center).setText(StringUtils.strf("%s", itemGroups.size()));
                ViewUtils.viewop(contentContainer, R.id.nearme_pulse_footer).setText(StringUtils.strf("%s", itemGroups.size()));
                ViewUtils.viewop(contentContainer, R.id.nearme_footer).setVisible(!itemGroups.isEmpty());
                ViewUtils.viewop(contentContainer, R.id.nearme_message).setVisible(itemGroups.isEmpty());

                // Each existing view is matched to a group by its tag. A matched group is removed
                // from the map so it is not added twice, and a view with no group is removed from
                // the grid. For example, with 3 groups of which 2 are already shown, the count
                // reads 3 and 1 new card is added.
                for (View cardView : stopsGrid.getGridViews()) {
                    ItemGroup group = itemGroups.remove(cardView.getTag());
                    if (group == null) stopsGrid.removeGridView(cardView);
                }

                for (ItemGroup group : itemGroups.values())
                    stopsGrid.addGridView(group.createCard());
            }
        });
    }

//endregion
//region Other Overrides

    @Override
    public void onPreferenceChanged(SharedPreferences preferences) {
        // The listener is detached while the language is reloaded and the grid is cleared, so the
        // next update rebuilds every card in the new language.
        AutourBeaconManager.getBeaconManager(activity).removeListener(this);
        language = GuggenheimDatastore.get().userConfig().defaultLanguage("en");
        ((IrregularGridView)ViewUtils.viewop(contentContainer, R.id.stops_grid).get()).removeAllGridViews();
        // The listener is re-attached only when not paused; onResume adds it again otherwise.
        if (!paused) AutourBeaconManager.getBeaconManager(activity).addListener(this);
    }

//endregion
//region Utility methods

    /**
     * Create a URI for a stop.
     */
    public static Uri makeStopUri(long stopID, String language, int color) {
        // The section label is chosen in this order: for a tour tagged adult, the exhibition's
        // short title in this language; otherwise the tour's title in this language; otherwise the
        // generic multimedia-guide string. A stop with no tour always gets the generic string.
        String section = null;

        Tour tour = Datastore.getTour(GuggenheimDatastore.get().tourIdFromStopId(stopID));
        if (tour != null) {
            if (new TagParser().boolValueForTag(tour.tags, "adult")) {
                Exhibition exhibition = Datastore.getVersionById(GuggenheimDatastore.get().exhibitionIdFromTourId(tour.uid), Exhibition.class);
                if (exhibition != null) {
                    Exhibition.ExhibitionByLanguage exhibitionLanguage = GuggenheimDatastore.byLanguage(exhibition.i18n, language);
                    if (exhibitionLanguage != null)
                        section = exhibitionLanguage.short_title;
                }
            }
            if (section == null) {
                Tour.TourByLanguage tourLanguage = GuggenheimDatastore.byLanguage(tour.i18n, language);
                if (tourLanguage != null) {
                    section = tourLanguage.title;
                }
            }
        }
        if (section == null) {
            section = S.STOP_MULTIMEDIA_GUIDE();
        }

        return StopDetailController.makeUri(stopID, language, color, section);
    }

//endregion
}
