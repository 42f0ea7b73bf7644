package com.brisalio.autour.db;

/**
 * One (uid, version_id) of a snapshot, with its tags; only files carry content size, language and
 * the mandatory flag.
 */
public class SnapshotItem {
    /** the item type byte of a file in the snapshot data; any other object is 0 */
    public static final int TYPE_FILE = 1;

    public long bundle_id;
    public long uid;
    public long version_id;
    public int type;
    public int size;
    public int content_size;
    public String content_language;
    public byte mandatory;
    public String[] tags;
    /** the version is in the Datastore */
    public boolean cached;

    public boolean hasTag(String tag) {
        for (String t : tags) {
            if (tag.equals(t)) {
                return true;
            }
        }
        return false;
    }
}
