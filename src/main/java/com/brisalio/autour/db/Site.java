package com.brisalio.autour.db;

import com.brisalio.util.TagParser;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The app's record on the server: which snapshots (bundles) are published for production and
 * staging, the oldest ones still allowed, and the oldest app version still served.
 */
public class Site extends Model {

    @JsonProperty("id")
    public long uid;
    public long version_id;
    public String name;
    public String tags = "";
    public long staging_id;
    public long staging_id_min;
    public long production_id;
    public long production_id_min;
    public String min_version;

    public boolean is_disabled() {
        return new TagParser().boolValueForTag(tags, "disabled");
    }
}
