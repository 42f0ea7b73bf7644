/*
 * Describes one artwork as a versioned record. It holds location, accession, display and sort
 * strings, a type, a list of Long artist values, and i18n, a map from string keys to
 * ArtworkByLanguage entries. Each entry carries titles, descriptions, other text fields and a list
 * of images.
 */
package com.brisalio.autour.db;

import java.util.List;
import java.util.Map;

public class Artwork extends VersionedModel {
    
    public String location;
    
    public boolean on_view;
    
    public String accession;
    
    public String artists_display;
    
    public String artists_sort;
    
    public String artwork_type;
    
    public List<Long> artists;
    
    /**
     * Each image entry pairs an image id and a secondary image id with a description.
     */
    public static class ArtworkImage {
        public long secondary_image_id;
        public long image_id;
        public String description;
    }
    
    public static class ArtworkByLanguage {
        public String title;
        public String description;
        public String long_description;
        public String alt_title;
        public String datetext;
        public String copyright;
        public String medium;
        public String origin;
        public String size;
        public String edition;
        public String collection;
        
        public List<ArtworkImage> images;
    }
    
    public Map<String,ArtworkByLanguage> i18n;
}
