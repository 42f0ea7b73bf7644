/*
 * Builds the "more content" screen for one stop or artwork, whose id is read from the second path
 * segment of the screen URI. onPrepareToShow looks up that model and fills a CommonVerticalList
 * over the inflated related_list. It then logs an analytics event whose parameters come from the
 * model, so model must be set before getAnalyticsScreenParameters runs. A stop yields one button
 * per section after the first. An artwork yields grouped guide buttons with a language dropdown,
 * then video, artist and artwork-list buttons, and while guide buttons exist the controller
 * observes user preferences until onHide unregisters it.
 */
package com.brisalio.guggenheim;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.brisalio.autour.db.Artist;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.CommonVerticalList;
import com.brisalio.guggenheim.ui.ExpandedStopButton;
import com.brisalio.guggenheim.ui.LanguagePopup;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Preferences;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class RelatedContentController implements IGuggController, IGuggScreenController, IGuggShowHideController, Preferences.PrefChangedListener {
    private View view;
    /**
     * Set only when an artwork has guide stops, and registration with the user config happens only
     * after it is filled.
     */
    private List<ExpandedStopButton> stopButtons;
    /**
     * Built from the language sets of every guide stop; its language manager supplies the active
     * language pushed to each button.
     */
    private LanguagePopup popup;
    private HomeActivity activity;
    /**
     * The stop or artwork on screen; assigned in onPrepareToShow and read by
     * getAnalyticsScreenParameters.
     */
    private VersionedModel model;

    public RelatedContentController(HomeActivity activity, Uri uri) {
        this.activity = activity;
        // Inflated once, without a parent; the uri argument is unused here, because content comes
        // from the uri given to onPrepareToShow.
        view = activity.getLayoutInflater().inflate(R.layout.layout_related, null);
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        int slideMargin = activity.getSlideMargin();

        LinearLayout list = (LinearLayout) view.findViewById(R.id.related_list);
        ((ViewGroup.MarginLayoutParams)list.getLayoutParams()).leftMargin = slideMargin;
        CommonVerticalList vert = new CommonVerticalList(activity, list);

        List<String> parts = UriUtil.splitUriPath(uri);
        int color = activity.colorFromUri(uri, android.R.color.black);

        // Long.parseLong throws NumberFormatException when that segment is not a number.
        long mediaModelId = Long.parseLong(parts.get(1));
        model = Datastore.getVersionById(mediaModelId);

        // A model that is neither a Stop nor an Artwork leaves the list unfilled, but the event
        // below is still logged.
        if (model instanceof Stop) {
            populateStop(vert, (Stop)model, uri, color);
        } else if (model instanceof Artwork) {
            populateArtwork(vert, (Artwork)model, uri, color);
        }

        TristanLogger.logEvent(BasicEvent.instant("Content_More", getAnalyticsScreenParameters()));
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Content_More_Screen";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map(
            "1.Content_More_Name", model.name,
            "3.Content_More_ID", model.uid
        );
    }

    private void populateStop(CommonVerticalList vert, Stop stop, Uri uri, int color) {
        if (stop == null) return;

        // With no variant for the URI's language there is no header and no button at all.
        Stop.StopByLanguage i18n = GuggenheimDatastore.byLanguage(stop.i18n, uri);
        if (i18n == null) return;

        vert.addHeader(0, S.RELATED_CONTENT());
        // Starts at 1, so section 0 never gets a button; nn goes into makeUri, so each button
        // opens the section at that same index.
        for (int nn = 1; nn < i18n.sections.size(); nn++) {
            Stop.StopSectionByLanguage section = i18n.sections.get(nn);
            String type = null;
            boolean isVideo = false;

            // Type 0 and 4 both give the image label; STOP_TYPE_AUDIO_WITH_ARTWORKS gives audio
            // when section.media is above 0, and image when it is 0; any other type leaves type
            // null.
            switch (section.type) {
            case 0:
            case 4:
                type = S.SECTION_TYPE_IMAGE();
                break;
            case 1:
                type = S.SECTION_TYPE_AUDIO();
                break;
            case 2:
                type = S.SECTION_TYPE_VIDEO();
                isVideo = true;
                break;
            case 5:
                type = S.SECTION_TYPE_TEXT();
                break;
            case StopDetailController.STOP_TYPE_AUDIO_WITH_ARTWORKS:
                if (section.media > 0) {
                    type = S.SECTION_TYPE_AUDIO();
                } else {
                    type = S.SECTION_TYPE_IMAGE();
                }
                break;
            }

            // The thumbnail uses the datastore's global language, not the URI's.
            final long image_id = GuggenheimDatastore.get().thumbnailIdFromSection(section, Datastore.get_language());

            vert.addButton(image_id,
                type,
                GuggenheimDatastore.get().getFontStyler().fromHTML(section.title),
                StopDetailController.makeUri(stop.uid, nn, uri),
                color, isVideo);
        }
    }

    private void populateArtwork(CommonVerticalList vert, Artwork artwork, Uri uri, int color) {
        // Guava's filter gives a live view that keeps only non-null ids whose stop belongs to a
        // tour, meaning tourIdFromStopId is not 0.
        Collection<Long> stops = Collections2.filter(GuggenheimDatastore.get().stopIdsFromArtworkId(artwork.uid),
				new Predicate<Long>() {
			@Override
			public boolean apply(@Nullable Long stopId) {
				return stopId != null && GuggenheimDatastore.get().tourIdFromStopId(stopId) != 0;
			}
		});

        if (stops != null && stops.size() > 0) {
            //Determine supported languages
            List<List<Stop>> sorted = ExpandedStopButton.sortStopIds(stops);
            ArrayList<Set<String>> stopLanguages = new ArrayList<>();
            for(List<Stop> resolved : sorted) {
                for(Stop stop : resolved) {
                    // One key set per stop, not per group, so the popup gets the languages of
                    // every stop in every group.
                    stopLanguages.add(stop.i18n.keySet());
                }
            }

            //Create popup
            popup = new LanguagePopup(activity, stopLanguages);

            //Create header
            vert.addHeaderWithLanguageDropdown(S.RELATED_GUIDES(), color, activity.getFullScreenContainer(), popup);

            // One ExpandedStopButton per group returned by sortStopIds.
            stopButtons = new ArrayList<>(sorted.size());
            for(List<Stop> element : sorted) {
                ExpandedStopButton button = new ExpandedStopButton(activity, element, color, false);
                vert.addView(button, R.dimen.related_button_padding, LinearLayout.LayoutParams.WRAP_CONTENT);
                stopButtons.add(button);
            }

            // Registered only here, after stopButtons is filled; onHide undoes it through
            // Preferences.unregister.
            GuggenheimDatastore.get().userConfig().observe(this);
        }

        // Added before its content is known so that it can be taken back out below if nothing
        // follows it.
        View header = vert.addHeader(0, S.RELATED_ADDITIONAL_CONTENT());
        boolean hasContent = false;

        for (long videoId : GuggenheimDatastore.get().videoStopIdsFromArtworkId(artwork.uid)) {
            VideoStop stop = Datastore.getVersionById(videoId, VideoStop.class);
            // Skips ids with no stored VideoStop or no variant for the URI's language.
            if (stop == null || GuggenheimDatastore.byLanguage(stop.i18n, uri) == null) continue;
	        // The title is read in the URI's "lang" code, or in English when the URI has none or
	        // the stop lacks that language.
	        String language = GuggenheimDatastore.language(uri);
            CharSequence title = Html.fromHtml(GuggenheimDatastore.byLanguage(stop.i18n, uri).title);

            final long image_id = GuggenheimDatastore.get().imageIdFromVideoStop(stop, null, language);
            // Flagged as video by the last argument, like video sections in populateStop.
            vert.addButton(image_id,
                    S.SECTION_TYPE_VIDEO(),
                    title,
                    VideoStopController.makeUri(uri, 0, videoId),
                    color, true);
            hasContent = true;
        }

        for (long aid : artwork.artists) {
            Artist artist = Datastore.getArtistById(aid);
            if (artist == null) continue;

            Artist.ArtistByLanguage avar = GuggenheimDatastore.byLanguage(artist.i18n, uri);
            // The about-artist button needs a non-empty biography in the URI's language; artist
            // buttons carry image id 0.
            if (avar != null && avar.biography != null && avar.biography.length() > 0) {
                vert.addButton(0, S.ABOUT_THE_ARTIST(), artist.full_name, ArtistDetailController.makeUri(aid, uri), color, false);
                hasContent = true;
            }

            // Only the exact string "true" turns this on: "TRUE" or a missing parameter gives
            // false, and the value is written into the artwork-list URI as "true" or "false".
            boolean collection = "true".equals(uri.getQueryParameter("collectionOnly"));
            Collection<Long> others = GuggenheimDatastore.get().artworkIdsFromArtistId(aid, collection);

            // More than one artwork is needed for the view-all link, e.g. an artist with 3
            // artworks gets it and one with a single artwork does not.
            if (others.size() > 1) {
				Uri artworklist = HomeActivity.buildFromUri(uri, "artworklist://artist/", aid, new UriUtil.Qp("collectionOnly", ""+collection));

                vert.addButton(0,
                        S.RELATED_ARTWORK(),
                        S.VIEW_ALL_ARTWORKS_BY() + " " + artist.full_name, artworklist, color, false);
                hasContent = true;
            }
        }

        // When no video, artist or artwork button was added, the list is cut back at the header so
        // it is not left with no entries.
        if (!hasContent) {
            vert.removeUpTo(header);
        }
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs) {
        // Any preference change, not only a language one, pushes the popup's active language to
        // every guide button.
        for (ExpandedStopButton button : stopButtons) {
            button.onLanguageChanged(popup.getLanguageManager().getActiveLanguage());
        }
    }


    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onHide() {
        Preferences.unregister(this);
    }
}
