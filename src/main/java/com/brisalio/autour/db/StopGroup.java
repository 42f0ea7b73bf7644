package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered group of stops, such as the videos of an exhibition.
 */
public class StopGroup extends VersionedModel {
    
    public List<Long> stops = new ArrayList<Long>();
    
    public static class StopGroupByLanguage {
        public String title;
    }
    
    public Map<String,StopGroupByLanguage> i18n;
}
