package com.brisalio.autour.db;

/**
 * A bundle of content versions; its items live in SnapshotEntryTable.
 */
public class Snapshot {
    /** the bundle id */
    public long uid;
    public long configuration_id;
    public long configuration_version_id;
    public int item_count;
    public String language;
    /** 0 reset, 1 nothing to download, 2 complete, 3 update needs confirmation */
    public int state;
}
