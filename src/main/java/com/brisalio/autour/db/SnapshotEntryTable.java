/*
 * Stores each bundle's snapshot as its own SQLite file, named from a base path and the bundle id,
 * and answers item queries against it. addSnapshot parses a binary snapshot buffer into a new file
 * with items, tags, item_to_tag and parcel_tags tables. The query methods open that file read-only
 * through dbForBundle, which caches one Db per bundle along with its tag names and parcel tag ids
 * held in memory. snapshotItemExists treats an item as absent when it carries a parcel tag that
 * was not purchased. open must be called before any lookup because it creates the cache map; close
 * closes every cached database and drops the map.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.util.Debug;
import com.brisalio.util.Platform;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SnapshotEntryTable {
    /**
     * One open read-only bundle database plus the tag data loaded from it when it was opened, so
     * tag ids can be turned into names without another query.
     */
    private static class Db {
        public final SQLiteDatabase db;
        /**
         * Indexed by tag id: position i holds the name of the tag with id i, and null where no tag
         * row has that id.
         */
        public final List<String> tags;
        /**
         * Ids of the tags that mark parcels, read from the parcel_tags table in the order the
         * query returns them.
         */
        public final List<Integer> parcel_tag_ids;
        public Db(SQLiteDatabase db, List<String> tags, List<Integer> parcel_tag_ids) {
            this.db = db;
            this.tags = tags;
            this.parcel_tag_ids = parcel_tag_ids;
        }
    }
    private String path;
    /**
     * Cache of opened databases keyed by bundle id; null before open and after close.
     */
    private HashMap<Long, Db> bundle_to_db;

    public SnapshotEntryTable(String path) {
        this.path = path;
    }
    public synchronized void open() {
        bundle_to_db = new HashMap<Long, Db>();
    }
    public synchronized void close() {
        Debug.print("SNAP: close.close");
        for (Db db : bundle_to_db.values()){
            db.db.close();
        }
        bundle_to_db = null;
    }

    /**
     * Builds the per-bundle file name, for example base path "snap" and bundle 42 give
     * "snap.42.db".
     */
    private File dbFileForBundle(long bundle_id) {
        return Platform.getFile(path + "." + bundle_id + ".db");
    }
    private boolean isDbPath(String path) {
        // Pattern.matches needs the whole string to match, so the leading ".*" lets an absolute
        // path match a base path that is only its suffix, and "$" after ".db" excludes names such
        // as "snap.42.db-journal". Only digits are accepted between the dots.
        String pattern = ".*" + Pattern.quote(this.path + ".") + "\\d+" + Pattern.quote(".db") + "$";
        return Pattern.matches(pattern, path);
    }

    /**
     * Returns the cached Db or opens and caches a new one. A failure to open (for example, no file
     * for this bundle) is swallowed and null is returned without caching, so a later call tries
     * again.
     */
    private synchronized Db dbForBundle(long bundle_id) {
        Db db = bundle_to_db.get(bundle_id);
        if (db == null) {
            SQLiteDatabase sqldb = null;
            try {
                Debug.print("SNAP: dbForBundle." + bundle_id + ".openDatabase");
                sqldb = SQLiteDatabase.openDatabase(dbFileForBundle(bundle_id).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            }
            catch (Exception e) {
            }
            if (sqldb != null) {
                ArrayList<String> tags = null;
                ArrayList<Integer> parcel_tag_ids = null;
                try {
                    // Rows come in ascending id order so the list can be filled by position and
                    // each index equals the tag id.
                    Cursor cursor = sqldb.query("tags", new String[] { "id", "tag" }, null, null, null, null, "id ASC");
                    if (cursor != null) {
                        tags = new ArrayList<String>(cursor.getCount());
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    int id = cursor.getInt(0);
                                    String tag = cursor.getString(1);
                                    // Ids must be distinct and ascending; any gap is padded with
                                    // nulls, so ids 0 and 2 give [tag0, null, tag2].
                                    assert (id >= tags.size());
                                    while (id > tags.size()) {
                                        // XXX Dummy placeholder
                                        tags.add(null);
                                    }
                                    tags.add(tag);
                                } while (cursor.moveToNext());
                            }
                        }
                        finally {
                            cursor.close();
                        }
                    }
                    // Parcel tag ids refer to rows in tags, and they are later used as indexes
                    // into the tags list.
                    cursor = sqldb.query("parcel_tags", new String[] { "tag_id" }, null, null, null, null, null);
                    if (cursor != null) {
                        parcel_tag_ids = new ArrayList<Integer>(cursor.getCount());
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    parcel_tag_ids.add(cursor.getInt(0));
                                } while (cursor.moveToNext());
                            }
                        }
                        finally {
                            cursor.close();
                        }
                    }
                    else {
                        parcel_tag_ids = new ArrayList<Integer>(0);
                    }
                }
                catch (Exception e) {
                    // A failed tag load makes the whole bundle unusable: the database is closed
                    // and nothing is cached, so the caller gets null.
                    Debug.print("SNAP: dbForBundle." + bundle_id + ".close");
                    e.printStackTrace();
                    sqldb.close();
                    sqldb = null;
                }
                if (sqldb != null) {
                    db = new Db(sqldb, tags, parcel_tag_ids);
                    bundle_to_db.put(bundle_id, db);
                }
            }
        }
        return db;
    }
    private void deleteDb(long bundle_id) {
        dbFileForBundle(bundle_id).delete();
    }

    /**
     * Reads one item record from the big-endian buffer and inserts it with its tag links. The
     * layout is type byte, uid long, version long, size int, tag count byte and one byte per tag
     * id; file items add content size int, language length short, the language bytes and a
     * mandatory byte. A file item with 2 tags and language "en" takes 22 + 2 + 4 + 2 + 2 + 1 = 33
     * bytes. Running out of data throws BufferUnderflowException, which addSnapshot treats as a
     * parse failure.
     */
    private void readSnapshotItemFromServer(SQLiteStatement stmtItem, SQLiteStatement stmtTag, ByteBuffer buffer) {
        byte type = buffer.get();
        long uid = buffer.getLong();
        long version_id = buffer.getLong();
        int size = buffer.getInt();
        int num_tags = buffer.get();
        int[] tags = new int[num_tags];
        for (int i = 0; i < num_tags; i++) {
            tags[i] = buffer.get();
        }

        int content_size = 0, mandatory = 0;
        String content_language = "";
        // Non-file items keep content size 0, an empty language and mandatory 0 in their row.
        if (type == SnapshotItem.TYPE_FILE) {
            content_size = buffer.getInt();
            short len = buffer.getShort();
            if (len < 0) {
                throw new RuntimeException("corrupt snapshot");
            }
            if (len == 0) {
                content_language = "";
            }
            else {
                byte[] b = new byte[len];
                buffer.get(b);
                // Interned so that items with the same language share one string
                content_language = new String(b).intern();
            }
            mandatory = buffer.get();
        }
        stmtItem.bindLong(1, uid);
        stmtItem.bindLong(2, version_id);
        stmtItem.bindLong(3, type);
        stmtItem.bindLong(4, size);
        stmtItem.bindLong(5, content_size);
        stmtItem.bindString(6, content_language);
        stmtItem.bindLong(7, mandatory);
        stmtItem.executeInsert();
        // One item_to_tag row per tag; the primary key means the same tag listed twice for one
        // item makes executeInsert throw.
        for (int i = 0; i < num_tags; i++) {
            stmtTag.bindLong(1, uid);
            stmtTag.bindLong(2, version_id);
            stmtTag.bindLong(3, tags[i]);
            stmtTag.executeInsert();
        }
    }

    /**
     * Rebuilds the bundle's file from the snapshot bytes and returns whether all of them parsed.
     * It also writes configuration ids and item count into the passed snapshot. On failure the
     * file is deleted, so dbForBundle later finds no database for this bundle.
     */
    public boolean addSnapshot(Snapshot snapshot, byte[] snapshot_data) {
        boolean ret = true;

        File dbFile = dbFileForBundle(snapshot.uid);
        // Any older file for this bundle is removed first, since the CREATE TABLE statements below
        // would fail on tables that already exist.
        dbFile.delete();

        Debug.print("inserting snapshot " + snapshot.uid + " " + dbFile.getAbsolutePath(), true);

        Debug.print("SNAP: addSnapshot." + snapshot.uid + ".openDatabase");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL(
                "CREATE TABLE items ("
                + "id INTEGER, "
                + "version_id INTEGER, "
                + "type INTEGER, "
                + "size INTEGER, "
                + "content_size INTEGER, "
                + "content_language STRING, "
                + "mandatory INTEGER"
                + ", PRIMARY KEY(id, version_id)"
                + ");");
        db.execSQL(
                "CREATE TABLE tags ("
                + "id INTEGER PRIMARY KEY, "
                + "tag STRING"
                + ");");
        db.execSQL(
                "CREATE TABLE item_to_tag ("
                + "id INTEGER, "
                + "version_id INTEGER, "
                + "tag_id INTEGER, "
                + " FOREIGN KEY(id, version_id) REFERENCES items(id, version_id)"
                + ", FOREIGN KEY(tag_id) REFERENCES tags(id)"
                + ", PRIMARY KEY(id, version_id, tag_id)"
                + ");");
        db.execSQL(
                "CREATE TABLE parcel_tags ("
                + "tag_id INTEGER PRIMARY KEY"
                + ", FOREIGN KEY(tag_id) REFERENCES tags(id)"
                + ");");
        // All inserts share one transaction, so a parse error partway through leaves no partial
        // rows, and bulk insertion avoids a commit per row.
        db.beginTransaction();
        try {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(snapshot_data);
                snapshot.configuration_id = buffer.getLong();
                snapshot.configuration_version_id = buffer.getLong();
                SQLiteStatement stmtItem = db.compileStatement("INSERT INTO items (id, version_id, type, size, content_size, content_language, mandatory) VALUES (?, ?, ?, ?, ?, ?, ?);");
                SQLiteStatement stmtItemTag = db.compileStatement("INSERT INTO item_to_tag (id, version_id, tag_id) VALUES (?, ?, ?)");
                SQLiteStatement stmtTag = db.compileStatement("INSERT INTO tags (id, tag) VALUES (?, ?)");
                SQLiteStatement stmtParcel = db.compileStatement("INSERT INTO parcel_tags (tag_id) VALUES (?)");
                try {
                // Tags are stored with their position as id (0, 1, 2, ...), which is what lets
                // dbForBundle use list indexes as tag ids.
                int num_tags = buffer.get();
                for (int itag = 0; itag < num_tags; itag++) {
                    int string_length = buffer.getShort();
                    byte[] b = new byte[string_length];
                    buffer.get(b);
                    String tag = new String(b);
                    stmtTag.bindLong(1, itag);
                    stmtTag.bindString(2, tag);
                    stmtTag.executeInsert();
                }
                // Parcel tag ids are single bytes that refer to the tag ids just inserted.
                int num_parcel_tags = buffer.get();
                for (int itag = 0; itag < num_parcel_tags; itag++) {
                    int tag_id = buffer.get();
                    stmtParcel.bindLong(1, tag_id);
                    stmtParcel.executeInsert();
                }
                snapshot.item_count = buffer.getInt();
                Debug.print("snapshot contains " + snapshot.item_count + " items", true);
                for(int i = 0; i < snapshot.item_count; i++) {
                    readSnapshotItemFromServer(stmtItem, stmtItemTag, buffer);
                }
                Debug.print("read all snapshot items", true);
                // Marked successful only after every item has been read; any exception skips this,
                // and endTransaction then rolls everything back.
                db.setTransactionSuccessful();
                }
                finally {
                    // Statements are closed before endTransaction and close run in the outer
                    // finally, whether parsing succeeded or not.
                    stmtItem.close();
                    stmtItemTag.close();
                    stmtTag.close();
                    stmtParcel.close();
                }
            }
            catch (Exception e) {
                Debug.error("SNAPSHOT PARSING FAILED: " + e);
                e.printStackTrace();
                ret = false;
            }
        }
        finally {
            db.endTransaction();
            Debug.print("SNAP: addSnapshot." + snapshot.uid + ".close " + ret);
            db.close();
            // The file is deleted only after the database has been closed.
            if (!ret) {
                deleteDb(snapshot.uid);
            }
        }
        return ret;
    }

    /**
     * Returns true when the bundle has an item with this uid and version and none of its tags is
     * an unpurchased parcel tag. With no purchases, every parcel tag counts as unpurchased.
     */
    public boolean snapshotItemExists(long uid, long version_id, long bundle_id, Collection<String> purchased_parcels) {
        Db db = dbForBundle(bundle_id);
        if (db == null) {
            return false;
        }

        Collection<Integer> unpurchased_tag_ids;
        if (purchased_parcels == null || purchased_parcels.size() == 0) {
            unpurchased_tag_ids = db.parcel_tag_ids;
        }
        else {
            // Keeps parcel tags whose names were not bought; for parcel ids [3, 5] naming "gold"
            // and "silver" with "gold" purchased, only 5 remains.
            unpurchased_tag_ids = new ArrayList<Integer>(db.parcel_tag_ids.size());
            for (int parcel_tag_id : db.parcel_tag_ids) {
                if (!purchased_parcels.contains(db.tags.get(parcel_tag_id))) {
                    unpurchased_tag_ids.add(parcel_tag_id);
                }
            }
        }

        // The inner count checks whether the item is linked to any unpurchased tag. With the ids
        // above, the query ends in "IN (5)) = 0", so an item tagged 5 gives false and one tagged
        // only 3 gives true. SQLite accepts the empty list "IN ()" as matching nothing, so with no
        // unpurchased tags only the item's presence matters.
        String sql = "SELECT COUNT(*) FROM items AS i WHERE id = ? AND version_id = ? AND (SELECT COUNT(*) FROM item_to_tag AS it "
                + "  WHERE it.id = i.id AND it.version_id = i.version_id AND it.tag_id IN (";
        boolean first = true;
        for (int tag_id : unpurchased_tag_ids) {
            if (first) {
                first = false;
            }
            else {
                sql += ",";
            }
            sql += tag_id;
        }
        sql += ")) = 0;";
        Cursor cursor = db.db.rawQuery(sql, new String[] { ""+uid, ""+version_id });
        if (cursor != null){
            if (cursor.moveToFirst()) {
                boolean ret = cursor.getInt(0) > 0;
                cursor.close();
                return ret;
            }
        }
        return false;
    }

    private static final String[] SNAPSHOT_COLUMNS = new String[] { "id", "version_id", "type", "size", "content_size", "content_language", "mandatory" };
    /**
     * Columns are read by position, so SNAPSHOT_COLUMNS must keep this order. Tags are fetched
     * with a second query per item and turned into names through the in-memory tags list.
     */
    private SnapshotItem snapshotItemFromCursor(Cursor cursor, Db db, long bundle_id) {
        SnapshotItem item = new SnapshotItem();
        item.bundle_id = bundle_id;
        item.uid = cursor.getLong(0);
        item.version_id = cursor.getLong(1);
        item.type = cursor.getInt(2);
        item.size = cursor.getInt(3);
        item.content_size = cursor.getInt(4);
        item.content_language = cursor.getString(5);
        item.mandatory = (byte)cursor.getInt(6);

        Cursor cursorTags = db.db.query("item_to_tag", new String[] { "tag_id" }, "id = ? AND version_id = ?", new String[] {""+item.uid, ""+item.version_id}, null, null, null);
        if (cursorTags != null) {
            item.tags = new String[cursorTags.getCount()];
            int itag = 0;
            if (cursorTags.moveToFirst()) {
                do {
                    item.tags[itag] = db.tags.get(cursorTags.getInt(0));
                    itag++;
                }
                while (cursorTags.moveToNext());
            }
            cursorTags.close();
        }
        else {
            item.tags = new String[0];
        }
        return item;
    }

    /**
     * Matches on uid only, so when several versions exist, whichever row SQLite returns first is
     * used. Returns null when the bundle has no database or no row matches.
     */
    public SnapshotItem getSnapshotItem(long bundle_id, long uid) {
        Db db = dbForBundle(bundle_id);
        if (db != null) {
            Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS, "id = ?", new String[]{""+uid}, null, null, null);
            if (cursor != null) {
                SnapshotItem item = null;
                if (cursor.moveToFirst()) {
                    item = snapshotItemFromCursor(cursor, db, bundle_id);
                }
                cursor.close();
                return item;
            }
        }
        return null;
    }

    public List<SnapshotItem> getSnapshotItems(long bundle_id, int offset, int length) {
        List<SnapshotItem> list = new ArrayList<SnapshotItem>(length);

        Db db = dbForBundle(bundle_id);
        if (db != null) {
            // The limit string "offset,length" is SQLite's LIMIT skip,count form: offset 40 with
            // length 20 returns rows 41 to 60. Without ORDER BY, the order is whatever SQLite
            // returns.
            Cursor cursor = db.db.query("items", SNAPSHOT_COLUMNS, null, null, null, null, null, offset + "," + length);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(snapshotItemFromCursor(cursor, db, bundle_id));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Closes every cached database except the kept bundle and rebuilds the cache with only that
     * one, then deletes every matching bundle file in the same directory other than the kept
     * bundle's file.
     */
    public synchronized void deleteAllNotInBundle(long bundle_id) {
        for (Map.Entry<Long, Db> bundle_db : bundle_to_db.entrySet()) {
            if (bundle_db.getKey() != bundle_id) {
                Debug.print("SNAP: deleteAllNotInBundle." + bundle_id + ".close");
                bundle_db.getValue().db.close();
            }
        }
        Db db = bundle_to_db.get(bundle_id);
        bundle_to_db.clear();
        if (db != null) {
            bundle_to_db.put(bundle_id, db);
        }
        File dbToSave = dbFileForBundle(bundle_id);
        // Files are matched by isDbPath on their absolute path, so other files in the directory
        // are left alone.
        for (File file : dbToSave.getParentFile().listFiles()) {
            if (!file.equals(dbToSave)) {
                if (isDbPath(file.getAbsolutePath())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the names of the bundle's parcel tags, with duplicates merged by the set, or null
     * when the bundle has no database.
     */
    public Collection<String> parcelTagsForBundle(long bundle_id) {
        Db db = dbForBundle(bundle_id);
        if (db != null) {
            HashSet<String> set = new HashSet<String>(db.parcel_tag_ids.size());
            for (int tag_id : db.parcel_tag_ids) {
                set.add(db.tags.get(tag_id));
            }
            return set;
        }
        return null;
    }
}
