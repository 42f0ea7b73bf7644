/*
 * Identifies a versioned file by its JSON "content" key, mandatory flag, content language and
 * type. get_path builds its local storage path from a name, uid and version id.
 */
package com.brisalio.autour.db;

import org.codehaus.jackson.annotate.JsonProperty;

public class FileVersion extends VersionedModel {

    /**
     * The extension starts at the first dot in the name. For example, "a.b.png" with uid 7 and
     * version 3 gives "files/7_3.b.png", and a name with no dot gives "files/7_3".
     */
    public static String get_path(String name, long uid, long version_id) {
        String extension = "";
        int pos = name.indexOf(".");
        if (pos > -1) {
            extension = name.substring(pos);
        }
        return "files/" + uid + "_" + version_id + extension;
    }

    /**
     * Bound to the JSON key "content", so the field name differs from the wire name.
     */
    @JsonProperty("content")
    public String key = "";

    public boolean mandatory;
    
    public String content_language = "";
    
    public String content_type;

    public String get_path() {
        return FileVersion.get_path(this.name, this.uid, this.version_id);
    }

}
