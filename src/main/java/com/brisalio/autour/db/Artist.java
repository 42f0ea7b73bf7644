/*
 * A versioned artist record: full and sort names, plus a biography for each language key in i18n.
 */
package com.brisalio.autour.db;

import java.util.Map;

public class Artist extends VersionedModel {
    
    public String full_name;
    
    public String sort_name;
    
    public static class ArtistByLanguage {
        public String biography;
    }
    
    public Map<String,ArtistByLanguage> i18n;
}
