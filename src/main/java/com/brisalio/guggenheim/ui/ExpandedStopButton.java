/*
 * Builds a vertical accordion for a group of tour stops: a top item with the title and image of
 * the first stop, followed by one download button per stop. Content is filled in only after the
 * view is posted. At that point rebuildGuideButtons lays out the per-stop buttons, and the first
 * stop's image is loaded off the UI thread and shown once it arrives. A click on a download button
 * activates it and opens the resulting URI without its color parameter, and a language change
 * rebuilds the buttons. sortStopIds groups stop ids into ordered lists of stops, the shape the
 * constructor takes.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.LanguageManager;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.TagParser;
import com.brisalio.util.Threading;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A button for tour stops that offers direct downloads of this / other languages
 */
public class ExpandedStopButton extends FrameLayout implements View.OnClickListener, LanguagePopup.Delegate {

    private List<Stop> stops;
    private LinearLayout layout;
    private CharSequence title;
    private Bitmap bitmap;  // one bitmap for all stops inside this button
    private int color;
    private boolean fullWidth;

    public ExpandedStopButton(HomeActivity context, List<Stop> stops, int color, boolean fullWidth) {
        super(context);
        this.stops = stops;
        this.color = color;
        this.fullWidth = fullWidth;
        this.bitmap = null;
        this.layout = new LinearLayout(context);
        this.layout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // First the standard button layout
        inflater.inflate(R.layout.layout_centered_item, this.layout);
        this.layout.findViewById(R.id.chevron).setVisibility(GONE);
        // Child 0 of the inner layout is the centered item; rebuildGuideButtons keeps it and
        // replaces everything after it.
        this.layout.getChildAt(0).setBackgroundResource(R.drawable.selector_list_button_top);

        addView(this.layout);

        // Defer filling in the content until the view has been posted
        ViewUtils.postOrCleanup(this, new Runnable() {
            @Override
            public void run() {
                loadView();
            }
        });
    }

    /** Fill in the guide buttons, title and image for the first stop */
    private void loadView() {
        rebuildGuideButtons();

        // Add a view for the default button
        Stop stop = stops.size() > 0 ? stops.get(0) : null;
        // With no stops, a null first stop or a stop without languages, the top item keeps its
        // inflated title and image.
        if (stop == null) { return; }
        List<String> languages = GuggenheimDatastore.languages(stop.i18n);
        if (languages.size() == 0) { return; }
        String language = languages.get(0);

        Artwork artwork = Datastore.getArtworkById(stop.getArtworkID());

        title = GuggenheimDatastore.get().summaryTextFromStop(stop, artwork, language);
        long image_id = 0;
        // The image is skipped for stops tagged hide_on_more_panel, unless this button is full
        // width.
        if (this.fullWidth || !new TagParser().boolValueForTag(stop.tags, "hide_on_more_panel")) {
            image_id = GuggenheimDatastore.get().imageIdFromStop(stop, artwork, language);
        }
        if (image_id > 0) {
            // The file is fetched on the shared image loader handler and scaled to 256x256 there;
            // the UI thread shows it once it is there, and never waits for it.
            new FileDownloadTask(imageLoaderHandler.get(), image_id) {
                @Override
                protected void onFileDownloaded(File file) {
                    // The scaled bitmap is stored in the field here and is only shown from the
                    // posted runnable.
                    bitmap = GraphicsUtil.getScaledBitmap(ExpandedStopButton.this.getContext(), file, GraphicsUtil.Scale.SCALE_256x256);
                    ViewUtils.postOrCleanup(ExpandedStopButton.this, new Runnable() {
                        @Override
                        public void run() {
                            showBitmap();
                        }
                    });
                }
            }.start();
        } else {
            bitmap = null;
            showBitmap();
        }
        ((TextView)this.findViewById(R.id.title)).setText(title);
    }

    private void showBitmap() {
        // A null bitmap hides the whole image container rather than leaving an empty slot.
        if (bitmap != null) {
            ((ImageView)this.findViewById(R.id.image)).setImageBitmap(bitmap);
        } else {
            this.findViewById(R.id.imageContainer).setVisibility(GONE);
        }
    }

    public static List<List<Stop>> sortStopIds(Iterable<Long> stopIds) {
        /* Group and sort the stops by code, exhibition, tour and stop index */
        TreeMap<StopKey, List<GuggenheimDatastore.StopResult>> sorted_stops = new TreeMap<>();
        for (long stopId: stopIds) {
            Stop stop = Datastore.getStopById(stopId);
            // Stops whose keys compare equal share one list, and the map keeps the lists ordered
            // by key.
            StopKey key = new StopKey(stop);
            List<GuggenheimDatastore.StopResult> results = sorted_stops.get(key);
            if (results == null) {
                results = new ArrayList<>();
                sorted_stops.put(key, results);
            }
            Tour tour = Datastore.getTour(GuggenheimDatastore.get().tourIdFromStopId(stop.uid));
            results.add(new GuggenheimDatastore.StopResult(tour, stop));
        }

        /* Now re-create the list */
        List<List<Stop>> result = new ArrayList<>();
        for (List<GuggenheimDatastore.StopResult> stopsResults: sorted_stops.values()) {
            // Within a group, results are ordered by StopResult's natural ordering before the
            // stops are pulled out.
            Collections.sort(stopsResults);
            // Lists.transform gives a lazy view, so each stop is read from its StopResult on
            // access rather than copied.
            result.add(Lists.transform(stopsResults, stopresult_to_stop));
        }

        return result;
    }

    private static final Function<GuggenheimDatastore.StopResult, Stop> stopresult_to_stop = new Function<GuggenheimDatastore.StopResult, Stop>() {
        @Override public Stop apply(GuggenheimDatastore.StopResult stopresult) { return stopresult.stop; }
    };

    private void rebuildGuideButtons() {
        // Remove all but the first button
        while (layout.getChildCount() > 1) {
            layout.removeView(layout.getChildAt(1));
        }

        // Each stop uses the user's configured default language, or English if the stop has it. A
        // stop with neither gets no button.
        String activeLanguage = GuggenheimDatastore.get().userConfig().defaultLanguage("en");
        for (Stop stop : stops) {
            if (stop == null) { continue; }
            final String language =
                    stop.i18n.containsKey(activeLanguage) ? activeLanguage :
                    stop.i18n.containsKey("en") ? "en" :
                    null;
            if (language != null) {
                TourDownloadButton button = new TourDownloadButton(getContext(), R.layout.layout_tour_download_accordion_button);
                button.setStop(stop, language);
                button.setOnClickListener(this);
                button.setColor(color);
                layout.addView(button);
            }
        }
        // The last button gets the bottom selector background so the accordion is closed off. When
        // no button was added, the top item keeps its own background.
        if (layout.getChildCount() > 1) {
            layout.getChildAt(layout.getChildCount() - 1).findViewById(R.id.background).setBackgroundResource(R.drawable.selector_list_button_bottom);
        }
    }

    @Override
    public void onLanguageChanged(LanguageManager.Language language) {
        // Only the download buttons follow the new language; the top title and image keep the
        // first stop's first language.
        rebuildGuideButtons();
    }

    @Override public void onClick(View v) {
        if (v instanceof TourDownloadButton) {
            HomeActivity activity = (HomeActivity)getContext();
            TourDownloadButton bv = (TourDownloadButton)v;
            Uri uri = bv.activate(activity);

            /* Remove the color, if present */
            if (uri != null) {
                // The color query parameter is stripped before navigating. A null uri is passed to
                // goToUri unchanged.
                uri = UriUtil.removeQueryParameter(uri, "color").build();
            }
            
            activity.goToUri(uri);
        }
    }
    /**
     * Shared by all instances; every stop image download in loadView runs on the handler this
     * supplier returns.
     */
    private static final Supplier<Handler> imageLoaderHandler = Threading.lazyStartHandlerThread();

    /** Sort key: stops with a code group by code and exhibition, others by exhibition, tour and stop index */
    private static class StopKey implements Comparable<StopKey> {
        private int code;
        private long exhibitionId;
        private long tourId;
        private int stopIndex;

        public StopKey(Stop stop) {
            // A null code becomes 0, the value that marks a stop without a code.
            code = stop.code != null ? Util.parseInt32(stop.code) : 0;
            exhibitionId = GuggenheimDatastore.get().exhibitionIdFromStopId(stop.uid);
            tourId = GuggenheimDatastore.get().tourIdFromStopId(stop.uid);
            stopIndex = GuggenheimDatastore.get().stopIndexFromStopId(stop.uid);
        }

        @Override
        public int compareTo(StopKey other) {
            // Example: codes 5 and 0 give 5, which is negated to -5, so the stop with a code sorts
            // first. Codes 3 and 7 give -4 and stay ascending.
            int result = code - other.code;
            // stops without a code sort after those with one
            if (code == 0 || other.code == 0) {
                result = -result;
            }
            // Equal codes fall back to the exhibition id. Only stops without a code go on to
            // compare tour id and stop index, so stops with the same code and exhibition form one
            // group.
            if (result == 0) {
                result = Long.signum(exhibitionId - other.exhibitionId);
            }
            if (result == 0 && code == 0) {
                result = Long.signum(tourId - other.tourId);
                if (result == 0) {
                    result = stopIndex - other.stopIndex;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares. Tour and stop index only count when
            // code is 0, so equal keys always get equal hashes.
            int result = (code + 31) * 31 + (int) (exhibitionId ^ exhibitionId >>> 32);
            if (code == 0) {
                result = (result * 31 + stopIndex) * 31 + (int) (tourId ^ tourId >>> 32);
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj != null && getClass() == obj.getClass()) {
                StopKey other = (StopKey) obj;
                if (code == other.code && exhibitionId == other.exhibitionId
                        && (code != 0 || stopIndex == other.stopIndex && tourId == other.tourId)) {
                    equal = true;
                }
            }
            return equal;
        }
    }
}
