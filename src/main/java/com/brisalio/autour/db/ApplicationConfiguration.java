package com.brisalio.autour.db;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The configuration a snapshot points at: the languages offered and the home links.
 */
public class ApplicationConfiguration extends Model {

    @JsonProperty("id")
    public long uid;
    public long version_id;
    public String tags = "";
    public List<String> languages = new ArrayList<String>();
    public String home_link;
    public String home_link_tablet;
}
