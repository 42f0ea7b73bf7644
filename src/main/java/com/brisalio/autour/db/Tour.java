package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A data model representing a Tour as presented within the Autour client
 * application.
 * 
 */
public class Tour extends VersionedModel {
    /**
     * Various text items found underneath a model's translated data.
     */
    public static class TourByLanguage {
        /**
         * The description text associated with a given translation for a Tour.
         */
        public String description = "";

        /**
         * The subtitle text associated with a given translation for a Tour.
         */
        public String subtitle = "";

        /**
         * The title text associated with a given translation for a Tour.
         */
        public String title = "";

        /* package */TourByLanguage() {
        }
    }

    /**
     * The primary media ID associated with a given Tour.
     */
    @JsonProperty(value = "image_id")
    public long imageId;

    /**
     * The secondary media ID associated with a given Tour.
     */
    @JsonProperty(value = "secondary_image_id")
    public long secondaryImageId;

    /**
     * The 'title', 'subtitle', and 'description' for each available language
     * associated with the Tour, as presented on the server.
     */
    public Map<String, TourByLanguage> i18n = new HashMap<String, Tour.TourByLanguage>();

    /**
     * An ordered list of the Stops contained in this Tour.
     */
    public List<Long> stops = new ArrayList<Long>();
}
