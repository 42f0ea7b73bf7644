/*
 * Keeps the app's content in one SQLite database. It holds tables for sites, application
 * configurations, snapshots, a key-value store, the active state, purchased tags and a version
 * table of models saved as JSON. Model reads go through get_version or get_version_by_name, which
 * pick a version row that either matches an exact version_id or belongs to a snapshot bundle in
 * the SnapshotEntryTable; Jackson then maps the JSON onto the class registered for its type name.
 * start() must run before any other static call, because it sets the shared db handle, resets the
 * database when its stored schema version is not 16, and starts CollectionHandler and
 * LookupHandler. The active site and snapshot ids are cached in static fields and written to the
 * state table, and the static blocks register LookupHandler extractors that index field values for
 * the lookups at the end.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brisalio.autour.Autour;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datastore
{
	/**
	 * Stored in purchased_tags.state as the ordinal, and get_tag_state maps the int back through
	 * values(), so reordering or inserting constants changes the meaning of rows already stored.
	 */
	public enum TagState
	{
		DISABLED,
		PURCHASED,
		FULLY_DOWNLOADED
	}
	
	/**
	 * Static handles shared by every method: db is null until start() runs open(), and every
	 * static query dereferences it.
	 */
	private static DatastoreOpenHelper dbhelper;
	private static SQLiteDatabase db;
	/**
	 * Opened in open() and closed in close(); it holds the per-bundle snapshot entries that decide
	 * which model versions are visible.
	 */
	private static SnapshotEntryTable snapshot_entry_table;

	//-----------------------------------------------------------------------
	// TYPE FACTORY

	private static final Map<Class<? extends VersionedModel>, String> typeNameDefaults = Maps.newHashMap();
	/**
	 * Filled only through registerTypeNameOverride; each entry is merged on top of the defaults by
	 * typeNames().
	 */
	private static final Map<Class<? extends VersionedModel>, String> typeNameOverrides = Maps.newHashMap();
	/**
	 * Cached merged map; both register methods set it to null so the next typeNames() call
	 * rebuilds it.
	 */
	private static ImmutableMap<Class<? extends VersionedModel>, String> typeNames;

	static {
		// Runs at class load, so these names exist before any lookup; each key is the class from
		// the TypeReference, and each value is the string saved in version.type.
		registerTypeName("tour", new TypeReference<Tour>(){});
		registerTypeName("stop", new TypeReference<Stop>(){});
		registerTypeName("artworkv2", new TypeReference<Artwork>(){});
		registerTypeName("artistv2", new TypeReference<Artist>(){});
		registerTypeName("videostop", new TypeReference<VideoStop>(){});
		registerTypeName("parcel", new TypeReference<Parcel>(){});
		registerTypeName("map", new TypeReference<SiteMap>(){});	
		registerTypeName("stop_group", new TypeReference<StopGroup>(){});
		registerTypeName("file", new TypeReference<FileVersion>(){});
		registerTypeName("map", new TypeReference<SiteMap>(){});
		registerTypeName("annotation", new TypeReference<Annotation>(){});
	}

	@SuppressWarnings("unchecked")
	private static void registerTypeName(String typeName, TypeReference<? extends VersionedModel> type)
	{
		// The cast assumes the TypeReference carries a plain class; a parameterized type would
		// fail the cast with a ClassCastException.
		typeNameDefaults.put((Class<? extends VersionedModel>) type.getType(), typeName);
		typeNames = null;
	}

	@SuppressWarnings("unchecked")
	public static void registerTypeNameOverride(String typeName, TypeReference<? extends VersionedModel> type)
	{
		typeNameOverrides.put((Class<? extends VersionedModel>) type.getType(), typeName);
		typeNames = null;
	}

	// overrides win over defaults because they are added last
	public static Map<Class<? extends VersionedModel>, String> typeNames()
	{
		if(typeNames == null)
		{
			Map<Class<? extends VersionedModel>, String> merged = Maps.newHashMap(typeNameDefaults);
			// Example: if the defaults map Stop to "stop" and an override maps Stop to "stop_v2",
			// the merged map holds "stop_v2" because putAll runs after the copy.
			merged.putAll(typeNameOverrides);
			typeNames = ImmutableMap.copyOf(merged);
		}
		return typeNames;
	}

	//---------------------------------------------------------------------------------

	private static long active_site = -1;
	/**
	 * -1 means "not read yet"; the getters then load the id from the state table, and they reset
	 * it to -1 when the row it points to is missing.
	 */
	private static long active_snapshot = -1;

	/**
	 * Compiled once per instance on the first put_version and reused for every later insert;
	 * finish() closes it.
	 */
	private SQLiteStatement put_version_stmt;
	private LookupHandler lookupHandler = new LookupHandler();
	/**
	 * Current content language, read and written under the class lock; clean_non_active keeps
	 * files tagged with this language.
	 */
	private static String language = "";
	
	/**
	 * Runs on creation and on every open, so each CREATE uses IF NOT EXISTS to make repeat runs
	 * harmless, while the DROPs remove tables from databases made by older schemas.
	 */
	static void prime(SQLiteDatabase db, boolean create)
	{
		// db is used to inflate the sql schema/data
		String sql;
		sql = "CREATE TABLE IF NOT EXISTS device (device_id, tags)";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS site";
		sql += "(id INTEGER, version_id INTEGER, name TEXT, tags TEXT";
		sql += ", staging_id INTEGER, staging_id_min INTEGER, production_id INTEGER, production_id_min INTEGER";
		sql += ", min_version TEXT";
		sql += ")";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS  snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS  store (key TEXT PRIMARY KEY, value TEXT)";
		db.execSQL(sql);
		
		sql = "CREATE TABLE IF NOT EXISTS state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)";
		db.execSQL(sql);
		
		if (create)
		{
			// Seeds the single state row with schema version 16, the same number the helper passes
			// to SQLiteOpenHelper and the check in open() expects; doing this only on create keeps
			// reopenings from adding extra rows.
			sql = String.format(Locale.US, "INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)", 16);
			db.execSQL(sql);
		}

		// The (id, version_id) key lets one model id keep several versions side by side, and
		// snapshots choose among them.
		sql = "CREATE TABLE IF NOT EXISTS version (id INTEGER, version_id INTEGER, type TEXT, name TEXT, tags TEXT, content TEXT, PRIMARY KEY(id, version_id));";
		db.execSQL(sql);
		
		sql = "CREATE INDEX IF NOT EXISTS idx_version ON version(id, version_id);";
		db.execSQL(sql);
		
		sql = "CREATE INDEX IF NOT EXISTS idx_version_type ON version(type);";
		db.execSQL(sql);
		
		sql = "CREATE INDEX IF NOT EXISTS idx_version_name ON version(name)";
		db.execSQL(sql);
		
		// state holds a TagState ordinal; get_purchased_tags reads only rows equal to
		// FULLY_DOWNLOADED.
		sql = "CREATE TABLE IF NOT EXISTS purchased_tags (tag TEXT PRIMARY KEY, state INTEGER)";
		db.execSQL(sql);

		// these are old tables that we no longer use
		db.execSQL("DROP TABLE IF EXISTS file");
		db.execSQL("DROP TABLE IF EXISTS map");
		db.execSQL("DROP TABLE IF EXISTS map_i18n");
		db.execSQL("DROP TABLE IF EXISTS annotation");
		db.execSQL("DROP TABLE IF EXISTS annotation_i18n");
	}

	/**
	 * Releases this instance's compiled insert and its LookupHandler resources; call it once the
	 * instance is done with put_version.
	 */
	public void finish()
	{
		if(put_version_stmt != null)
			put_version_stmt.close();
		lookupHandler.finish();
	}

	public void beginTransaction()
	{
		db.beginTransaction();
	}

	public void commitTransaction()
	{
		// The transaction must be marked successful before endTransaction, or SQLite rolls it
		// back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void rollbackTransaction()
	{
		// Ends the transaction without marking it successful, so its changes are discarded.
		db.endTransaction();
	}

	/**
	 * Opens the snapshot entry table and the database, then checks the stored schema version and,
	 * on any mismatch, deletes and recreates the database file.
	 */
	private static void open()
	{
		if(snapshot_entry_table == null)
			snapshot_entry_table = new SnapshotEntryTable(".snapshot_entry_table");
		snapshot_entry_table.open();
		
		dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
		db = dbhelper.getWritableDatabase();
		
		// validate
		int version = -1;
		// If the query throws, version stays at -1, which forces the rebuild below.
		try {
			
			String sql = "SELECT version FROM state";
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			version = c.getInt(0);
			c.close();
		} catch(SQLiteException sqle) {
			;
		}
		
		// Example: a stored version of 15 (or no readable row) closes the handles, deletes
		// "autourDB", and reopens it so onCreate primes a fresh schema with version 16.
		if(version != 16)
		{
			db.close();
			db = null;
			dbhelper.close();
			dbhelper = null;
			
			Autour.getActivityContext().deleteDatabase("autourDB");
			
			dbhelper = new DatastoreOpenHelper(Autour.getActivityContext());
			db = dbhelper.getWritableDatabase();
		}
	}

	/**
	 * Does nothing while db is open. The order matters: open() sets db, CollectionHandler gets the
	 * handle, the two getters cache the active ids from the state table, and LookupHandler starts
	 * last.
	 */
	public static void start()
	{
		if(db == null)
		{
			open();
			CollectionHandler.start(db);
			get_active_site();
			get_active_snapshot();
			LookupHandler.start(db);
		}
	}

	/**
	 * Closes the database before stopping the handlers; it expects start() to have run, since db
	 * and dbhelper are dereferenced directly.
	 */
	private static void close()
	{
		db.close();
		db = null;
		dbhelper.close();
		dbhelper = null;
		CollectionHandler.stop();
		LookupHandler.stop();
		snapshot_entry_table.close();
	}

	public static void stop()
	{
		close();
	}

	/**
	 * state.site_id holds a site's version_id (see set_active_site), which is why get_site
	 * searches by version_id.
	 */
	public static Site get_active_site()
	{
		String sql;
		if (active_site < 0)
		{
			sql = "SELECT site_id FROM state";
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			active_site = c.getLong(0);
			Debug.print("get_active_site: " + active_site, false);
			c.close();
		}
		Site site = get_site(active_site);
		Debug.print("get_active_site() selected site_id " + active_site + " site " + site, false);
		if (site == null)
		{
			Debug.print("get_active_site missing: " + active_site, false);
			// Resetting the cache makes the next call read the state table again instead of
			// keeping a dead id.
			active_site = -1; // just in case we try again...
		}
		return site;
	}

	public static ApplicationConfiguration get_active_application_configuration()
	{
		Snapshot s = get_active_snapshot();
		return s == null ? null : Datastore.get_application_configuration(s.configuration_id, s.configuration_version_id);
	}
	
	/**
	 * Same caching as get_active_site, except that it logs a snapshot event only on the call that
	 * first reads the id from the state table.
	 */
	public static Snapshot get_active_snapshot()
	{
		boolean just_activated = false;
		if (active_snapshot == -1)
		{
			String sql = "SELECT snapshot_id FROM state";
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			active_snapshot = c.getLong(0);
			Debug.print("get_active_snapshot: " + active_snapshot, false);
			c.close();
			
			just_activated = true;
		}
		Snapshot snapshot = get_snapshot(active_snapshot);
		if (snapshot == null)
		{
			Debug.print("get_active_snapshot missing: " + active_snapshot, false);
			active_snapshot = -1; // just in case we try again...
		}
		else if(just_activated)
			TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Snapshot", "1.TRISTAN_SNAPSHOT.uid", snapshot.uid, "2.TRISTAN_SNAPSHOT.state", snapshot.state, "TRISTAN_SNAPSHOT.language", snapshot.language));
		return snapshot;
	}

	/**
	 * The device table holds at most one row, because set_active_device deletes before it inserts;
	 * when the table is empty, the returned Device keeps its default field values.
	 */
	public static Device get_active_device()
	{
		Device device = new Device();
		String sql = "SELECT device_id, tags FROM device";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		if(c.getCount() > 0)
		{
			device.device_id = c.getString(0);
			device.tags = c.getString(1);
		}
		c.close();
		return device;
	}
	
	synchronized public static String get_language()
	{
		return language;
	}
	
	synchronized public static void set_language(String l)
	{
		language = l;
	}

	public static void set_active_site(Site site)
	{
		if(site != null)
		{
			ContentValues values = new ContentValues(1);
			values.put("site_id", site.version_id);
			// A null where clause updates every state row, which keeps the seeded single row in
			// step with the cache.
			db.update("state", values, null, null);
			active_site = site.version_id;
		}
	}
	
	public static void set_active_snapshot(Snapshot snapshot)
	{
		if(snapshot != null)
		{
			ContentValues values = new ContentValues(1);
			values.put("snapshot_id", snapshot.uid);
			db.update("state", values, null, null);
			active_snapshot = snapshot.uid;
			// Logs the same event that get_active_snapshot logs on first load, so every change of
			// the active snapshot is recorded.
			TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Snapshot", "1.TRISTAN_SNAPSHOT.uid", snapshot.uid, "2.TRISTAN_SNAPSHOT.state", snapshot.state, "TRISTAN_SNAPSHOT.language", snapshot.language));
		}
	}

	public static void set_active_device(Device device)
	{
		// Replaces the table's whole content, so at most one device row exists after the insert.
		db.execSQL("DELETE from device;");
		ContentValues values = new ContentValues(2);
		values.put("tags", device.tags);
		values.put("device_id", device.device_id);
		db.insert("device", null, values);
	}
	
	/**
	 * Deletes everything outside the active site and snapshot: other sites and configurations,
	 * other snapshots with their entries, model versions not in the active bundle and, unless
	 * asked to keep them, files tagged with other languages. It returns false when either active
	 * id is unset or any model deletion reports failure.
	 */
	public boolean clean_non_active(boolean preserve_data_for_all_languages)
	{
		boolean success = true;
		if(active_snapshot >= 0 && active_site >= 0)
		{
			ApplicationConfiguration config = Datastore.get_active_application_configuration();

			//============= delete non-active site ===============
			db.delete("site", "version_id != ?", new String[] {Long.toString(active_site)});
			db.delete("application_configuration", "NOT (id = ? AND version_id = ?)", new String[] {Long.toString(config.uid), Long.toString(config.version_id)});

			//============= delete non-active snapshots ==========
			db.delete("snapshot", "bundle_id != ?", new String[] {Long.toString(active_snapshot)});
			snapshot_entry_table.deleteAllNotInBundle(active_snapshot);

			//============= delete non-active models ============
			Collection<String> included_parcels = snapshot_entry_table.parcelTagsForBundle(active_snapshot);

			// Deletions run in batches: every 500 rows the transaction is committed,
			// sleepIfAppStarted pauses, and a new transaction begins, while the cursor keeps
			// reading across the commits.
			int counter = 0;
			this.beginTransaction();
			String get_version_sql = "SELECT id, version_id FROM version";
			Cursor c = db.rawQuery(get_version_sql, null);
			if(c.moveToFirst())
			{
				do
				{
					long uid = c.getLong(0);
					long version_id = c.getLong(1);

					// A failed deletion clears success but the loop continues, so one bad row does
					// not stop the sweep.
					if(!snapshotItemExists(uid, version_id, active_snapshot, included_parcels))
						success &= delete_model(uid, version_id);
					
					if(!c.moveToNext())
						break;

					counter++;
					if(counter % 500 == 0) // commit every 500 model deletes
					{
						this.commitTransaction();
						Autour.getActivityContext().sleepIfAppStarted(500);
						this.beginTransaction();
					}
				} while(true);
			}
			c.close();
			// Commits the last partial batch; without it, endTransaction would never run for that
			// batch and its deletes would be lost.
			this.commitTransaction();

			//================ delete non-active files ======================
			// delete the files of all languages other than the current one
			if(!preserve_data_for_all_languages)
			{
				// field_lookup holds the values indexed by LookupHandler; this picks file versions
				// whose content_language is neither empty nor the current language. The key is
				// formatted in as a constant and the language is bound as an argument.
				get_version_sql = String.format("SELECT id, version_id FROM field_lookup WHERE type='file' AND field='%s' AND value NOT IN ('', ?)", K_LOOKUP_FILE_LANGUAGE);
				c = db.rawQuery(get_version_sql, new String[] {String.valueOf(language)});
				counter = 0;
				if(c.moveToFirst())
				{
					do
					{
						long uid = c.getLong(0);
						long version_id = c.getLong(1);

						// Only the file on disk is removed, and the version row stays; any error
						// for one file is swallowed so the loop moves on to the next.
						try
						{
							FileVersion file = Datastore.get_file(uid, version_id);
							String path = file.get_path();
							if(Platform.fileExists(path))
							{
								Platform.deleteFile(path);
							}
						}
						catch(Exception e)
						{}

						if(!c.moveToNext())
							break;
						counter++;
						if(counter % 500 == 0)
							Autour.getActivityContext().sleepIfAppStarted(500);
					} while(true);
				}
				c.close();
			}
		}
		else
			success = false;
		return success;
	}

	//================================= Properties =================================

	public static Site get_site(long version_id)
	{
		Site s = null;
		String cols[] = new String[]{"id", "version_id", "name", "tags", "staging_id", "staging_id_min", "production_id", "production_id_min", "min_version"};
		String where = "version_id = ?";
		String where_args[] = new String[]{Long.toString(version_id)};
		Cursor c = db.query("site", cols, where, where_args, null, null, null);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			s = new Site();
			s.uid = c.getLong(0);
			s.version_id = c.getLong(1);
			s.name = c.getString(2);
			s.tags = c.getString(3);
			s.staging_id = c.getLong(4);
			s.staging_id_min = c.getLong(5);
			s.production_id = c.getLong(6);
			s.production_id_min = c.getLong(7);
			s.min_version = c.getString(8);
			c.close();
		}
		return s;
	}

	public static boolean put_site(Site site)
	{
		boolean success = false;
		if(site != null)
		{
			ContentValues values = new ContentValues(9);
			values.put("id", site.uid);
			values.put("version_id", site.version_id);
			values.put("name", site.name);
			values.put("tags", site.tags);
			values.put("staging_id", site.staging_id);
			values.put("staging_id_min", site.staging_id_min);
			values.put("production_id", site.production_id);
			values.put("production_id_min", site.production_id_min);
			values.put("min_version", site.min_version);
			Debug.print("putting site " + values, false);
			// db.replace returns -1 on failure, so success means a row id came back.
			success = db.replace("site", null, values) != -1;
		}
		return success;
	}
	
	public static ApplicationConfiguration get_application_configuration(long uid, long version_id)
	{
		ApplicationConfiguration op = null;
		String cols[] = new String[]{"id", "version_id", "tags", "languages", "home_link", "home_link_tablet"};
		String where = "id = ? AND version_id = ?";
		String where_args[] = new String[]{Long.toString(uid), Long.toString(version_id)};
		Cursor c = db.query("application_configuration", cols, where, where_args, null, null, null);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			op = new ApplicationConfiguration();
			op.uid = c.getLong(0);
			op.version_id = c.getLong(1);
			op.tags = c.getString(2);
			// The languages column is a comma list; each entry is trimmed and blanks are dropped,
			// so "en, fr,," yields ["en", "fr"].
			for(String s : c.getString(3).split(","))
				if(s.trim().length() > 0)
					op.languages.add(s.trim());
			op.home_link = c.getString(4);
			op.home_link_tablet = c.getString(5);
			c.close();
		}
		return op;
	}
	
	public static boolean put_application_configuration(ApplicationConfiguration op)
	{
		boolean success = false;
		if(op != null)
		{
			String languages = "";
			// Joins the languages with commas and no spaces; ["en", "fr"] becomes "en,fr", and an
			// empty list becomes "", which get_application_configuration reads back as no
			// languages.
			for(int i = 0; i < op.languages.size(); i++)
			{
				languages += op.languages.get(i);
				if(i + 1 < op.languages.size())
					languages += ",";
			}

			ContentValues values = new ContentValues(5);
			values.put("id", op.uid);
			values.put("version_id", op.version_id);
			values.put("tags", op.tags);
			values.put("languages", languages);
			values.put("home_link", op.home_link);
			values.put("home_link_tablet", op.home_link_tablet);
			success = db.replace("application_configuration", null, values) != -1;
		}
		return success;
	}
	
	/**
	 * A snapshot's uid is its bundle_id, the primary key of the snapshot table; returns null when
	 * no row has it.
	 */
	public static Snapshot get_snapshot(long uid)
	{
		Snapshot snapshot = null;
		String cols[] = new String[]{"configuration_id", "configuration_version_id", "num_items", "language", "state"};
		String where = "bundle_id = ?";
		String where_args[] = new String[]{Long.toString(uid)};
		Cursor c = db.query("snapshot", cols, where, where_args, null, null, null);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			snapshot = new Snapshot();
			snapshot.uid = uid;
			snapshot.configuration_id = c.getLong(0);
			snapshot.configuration_version_id = c.getLong(1);
			snapshot.item_count = (int) c.getLong(2);
			snapshot.language = c.getString(3);
			snapshot.state = (int) c.getLong(4);
			c.close();
		}
		return snapshot;
	}

	public static boolean put_snapshot(Snapshot snapshot)
	{
		boolean put = false;
		if(snapshot != null)
		{
			ContentValues values = new ContentValues(9);
			values.put("bundle_id", snapshot.uid);
			values.put("configuration_id", snapshot.configuration_id);
			values.put("configuration_version_id", snapshot.configuration_version_id);
			values.put("num_items", snapshot.item_count);
			values.put("language", snapshot.language);
			values.put("state", snapshot.state);
			// bundle_id is the primary key, so storing the same bundle again overwrites its row.
			put = db.replace("snapshot", null, values) != -1;
		}
		return put;
	}

	public static SnapshotItem get_snapshot_item(long bundle_id, long uid)
	{
		// cached is set only when the version table holds the item's exact id and version_id, so
		// it tells whether the content is stored locally.
		SnapshotItem item = snapshot_entry_table.getSnapshotItem(bundle_id, uid);
		if(item != null)
		{
			Cursor c = db.query("version", new String[] {"type"}, "id = ? AND version_id = ?", new String[] {item.uid + "", item.version_id + ""}, null, null, null);
			if(c != null)
			{
				if(c.moveToFirst())
					item.cached = true;
				c.close();
			}
		}
		return item;
	}
	
	public static List<SnapshotItem> get_snapshot_items(long bundle_id, int offset, int length)
	{
		Debug.print("getting snapshot items at " + offset + " length " + length, false);
		List<SnapshotItem> items = snapshot_entry_table.getSnapshotItems(bundle_id, offset, length);
		String query = "SELECT type FROM version WHERE id = ? AND version_id = ?;";
		// One compiled statement is rebound for each item. When no row matches,
		// simpleQueryForString throws SQLiteDoneException, a subclass of SQLiteException, which is
		// caught and leaves cached false.
		SQLiteStatement stmt = db.compileStatement(query);
		for(SnapshotItem item : items)
		{
			stmt.bindLong(1, item.uid);
			stmt.bindLong(2, item.version_id);
			try
			{
				if(stmt.simpleQueryForString() != null)
					item.cached = true;
			}
			catch(SQLiteException e)
			{}
		}
		stmt.close();
		return items;
	}

	public static boolean load_snapshot_entries(Snapshot snapshot, byte[] snapshot_data)
	{
		// Hands the raw snapshot bytes to the snapshot entry table, which owns their parsing and
		// storage.
		return snapshot_entry_table.addSnapshot(snapshot, snapshot_data);
	}

	// if an item does not have an entry in snapshot_entry_table, then this
	// does not place a restriction on the content, i.e. get_active_site()
	// has no snapshot restriction and thus when no site is in the snapshot
	// we still want to be able to retrieve it
	public static boolean snapshotItemExists(long uid, long version_id)
	{
		// Checks against the active snapshot and the purchased tags; it returns false whenever no
		// snapshot is active.
		return snapshotItemExists(uid, version_id, active_snapshot);
	}

	private static boolean snapshotItemExists(long uid, long version_id, long bundle_id)
	{
		return bundle_id < 0 ? false : snapshotItemExists(uid, version_id, bundle_id, get_purchased_tags());
	}

	private static boolean snapshotItemExists(long uid, long version_id, long bundle_id, Collection<String> purchased_tags)
	{
		return bundle_id < 0 ? false : snapshot_entry_table.snapshotItemExists(uid, version_id, bundle_id, purchased_tags);
	}

	/**
	 * Lazy cache of the FULLY_DOWNLOADED tags; set_tag_state sets it to null, and the next
	 * get_purchased_tags reloads it.
	 */
	private static ArrayList<String> purchasedTags = null;
	
	synchronized public static Collection<String> get_purchased_tags()
	{
		if(purchasedTags == null)
		{
			purchasedTags = new ArrayList<String>();
			// Compares against the stored ordinal, so only tags whose state is FULLY_DOWNLOADED
			// are loaded.
			String sql = "SELECT tag FROM purchased_tags WHERE state = " + TagState.FULLY_DOWNLOADED.ordinal();
			Cursor c = db.rawQuery(sql, new String [] {});
			while (c.moveToNext())
				purchasedTags.add(c.getString(0));
			c.close();
		}
		return purchasedTags;
	}
	
	public static boolean exists_model(long uid, long version_id)
	{
		String sql = "SELECT 1 FROM version WHERE id = ? AND version_id = ?";
		String args[] = new String[]{Long.toString(uid), Long.toString(version_id)};
		Cursor c = db.rawQuery(sql, args);
		boolean op = c.moveToFirst();
		c.close();
		return op;
	}

	/**
	 * Scans the rows and leaves the cursor on the first match so the caller can read its content.
	 * With a non-negative version_id it accepts only that exact version, with no snapshot check;
	 * with a negative one it accepts the first version listed in the bundle. uid_pos 0 means the
	 * given uid is used for every row, and any other value reads the uid from that column.
	 */
	private static boolean advance_cursor_to_version_id(Cursor c, int version_id_pos, long uid, int uid_pos, long version_id, long bundle_id)
	{
		if(c.moveToFirst())
		{
			do
			{
				if(uid_pos != 0)
					uid = c.getLong(uid_pos);
				long vid = c.getLong(version_id_pos);
				// Example: get_version(5, 7, b) returns version 7 of model 5 even when bundle b
				// omits it, while get_version(5, -1, b) returns the first stored version of model
				// 5 that b includes, or nothing when b is negative.
				if((version_id < 0 && snapshotItemExists(uid, vid, bundle_id)) || version_id == vid) 
					return true;
			} while(c.moveToNext());
		}
		return false;
	}

	//=========================================================================================
	// get / set / delete models

	public static Class<? extends VersionedModel> typeFor(long uid)
	{
		String type = model_lookup_type(uid);
		for (Map.Entry<Class<? extends VersionedModel>, String> typeEntry : Datastore.typeNames().entrySet())
		{
			if (typeEntry.getValue().equals(type))
			{
				return typeEntry.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Same as typeFor, but the type string comes from the first version row with the given name.
	 */
	public static Class<? extends VersionedModel>typeForNamed(String name) {
		String type = model_lookup_type_by_name(name);
		for (Map.Entry<Class<? extends VersionedModel>, String> typeEntry : Datastore.typeNames().entrySet())
		{
			if (typeEntry.getValue().equals(type))
			{
				return typeEntry.getKey();
			}
		}
		return null;
	}
	
	public static String model_lookup_type(long uid)
	{
		String type = null;
		String cols[] = new String[]{"type"};
		String where_args[] = new String[]{Long.toString(uid)};
		Cursor c = db.query("version", cols, "id = ?", where_args, null, null, null);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			type = c.getString(0);
			c.close();
		}
		return type;
	}
	
	private static String model_lookup_type_by_name(String name) {
		String type = null;
		String cols[] = new String[]{"type"};
		String where_args[] = new String[]{name};
		Cursor c = db.query("version", cols, "name = ?", where_args, null, null, null);
		if(c.moveToFirst()==false) {
			c.close();
		} else {
			type = c.getString(0);
			c.close();
		}
		return type;
	}

	/**
	 * Returns false when no row has this uid. Otherwise it returns true only if the file removal
	 * (for files) and the row delete both succeed; LookupHandler drops its entries for the version
	 * either way.
	 */
	private static boolean delete_model(long uid, long version_id)
	{
		boolean op = false;
		String type = model_lookup_type(uid);
		if(type != null)
		{
			op = true;
			String where_args[] = new String[]{Long.toString(uid), Long.toString(version_id)};
			// a file's path comes from its version row, so the file goes first
			if("file".equals(type))
				op &= delete_file(uid, version_id);
			op &= db.delete("version", "id = ? AND version_id = ?", where_args) > 0;
			LookupHandler.delete_model(uid, version_id);
		}
		return op;
	}

	public static SiteMap get_map(long uid)
	{
		return getVersionById(uid, SiteMap.class);
	}
	
	public static SiteMap get_map(String name) {
		return getVersionByName(name, SiteMap.class);
	}

	//================================ Files ====================================

	public static FileVersion get_file(long uid)
	{
		return getVersionById(uid, FileVersion.class);
	}
	
	public static FileVersion get_file(long uid, long version_id)
	{
		return getVersionByVersionId(uid, version_id, -1, FileVersion.class);
	}
	
	/**
	 * Builds "files/<uid>_<version_id><ext>", where ext runs from the first dot of the stored
	 * name. Example: name "audio.en.mp3", uid 12, version 3 gives "files/12_3.en.mp3". Returns ""
	 * when no row exists.
	 */
	public static String get_file_path(long uid, long version_id)
	{
		String path = "";
		String sql = "SELECT name FROM version AS f WHERE id = ? AND version_id = ?";
		String args[] = new String[]{Long.toString(uid), Long.toString(version_id)};
		Cursor c = db.rawQuery(sql, args);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			path = c.getString(0);
			c.close();
			int pos = path.indexOf(".");
			String ext = "";
			if(pos > -1)
			ext = path.substring(pos);
			path = "files/" + uid + "_" + version_id + ext;
		}
		return path;
	}
	
	/**
	 * Same path scheme as get_file_path, but it starts from a name: it takes the first version row
	 * with that name and the extension from the given name. Returns null when nothing matches.
	 */
	public static String get_file_name(String name)
	{
		String path = null;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT f.id, f.version_id");
		sql.append(" FROM version AS f WHERE name = ?");
		String args[] = new String[]{name};
		Cursor c = db.rawQuery(sql.toString(), args);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			long uid = c.getLong(0);
			long version_id = c.getLong(1);
			c.close();
			int pos = name.indexOf(".");
			String ext = "";
			if(pos > -1)
			ext = name.substring(pos);
			path = String.format(Locale.US, "files/%d_%d%s", uid, version_id, ext);
		}
		return path;
	}

	public static FileVersion get_file(String name)
	{
		return getVersionByName(name, FileVersion.class);
	}

	/**
	 * Reads the exact version (get_file passes bundle -1 with a concrete version_id), so the
	 * snapshot does not matter; it returns true once the row exists, whether or not a file was on
	 * disk.
	 */
	private static boolean delete_file(long uid, long version_id)
	{
		boolean op = false;
		FileVersion file = Datastore.get_file(uid, version_id);
		if(file != null)
		{
			op = true;
			String path = file.get_path();
			if(Platform.fileExists(path))
				Platform.deleteFile(path);
		}
		return op;
	}

	//================================ Annotations ====================================

	public static Annotation get_annotation(long uid)
	{
		return getVersionById(uid, Annotation.class);
	}
	
	public static void get_annotations_by_map(List<Annotation> items, long map_id)
	{
		// An offset and limit of 0 return every annotation found for the map.
		get_annotations_by_map(items, map_id, (short) 0, (short) 0);
	}
	
	/**
	 * Fills items in place, after clearing it, with annotation uids indexed under this map id,
	 * skipping the first offset and stopping after limit entries when limit is positive. Example:
	 * offset 2, limit 3 over ten uids gives positions 2, 3 and 4. An entry is null when
	 * getVersionById finds no version in the active snapshot.
	 */
	public static void get_annotations_by_map(List<Annotation> items, long map_id, short offset, short limit)
	{
		items.clear();
		int current_pos = 0;
		int count = 0;
		for(long uid : LookupHandler.lookup_field("annotation", K_LOOKUP_ANNOTATION_MAP, Long.toString(map_id)))
		{
			if(current_pos >= offset)
			{
				items.add(getVersionById(uid, Annotation.class));
				count++;
			}
			current_pos++;
			if(limit > 0 && count >= limit)
				break;
		}
	}

	//================================= KV Store ======================================

	public static String get_value(String key)
	{
		// Returns null when the key is absent.
		String value = null;
		String sql = "SELECT value FROM store WHERE key = ?";
		String args[] = new String[]{key};
		Cursor c = db.rawQuery(sql, args);
		if(!c.moveToFirst())
		{
			c.close();
		}
		else
		{
			value = c.getString(0);
			c.close();
		}
		return value;
	}

	public static boolean put_value(String key, String value)
	{
		// Upserts on the primary key; it always returns true, and failures surface only as
		// exceptions from execSQL.
		String sql = "INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)";
		String args[] = new String[]{key, value};
		db.execSQL(sql, args);
		return true;
	}

	public static boolean delete_value(String key)
	{
		String sql = "DELETE FROM store WHERE key = ?";
		String args[] = new String[]{key};
		db.execSQL(sql, args);
		return true;
	}

	//======================== Generic JSON Object Store ==========================

	public static String get_version(long uid) { return get_version(uid, -1, active_snapshot); }
	public static String get_version(long uid, long version_id) { return get_version(uid, version_id, active_snapshot); }
	public static String get_version(long uid, long version_id, long bundle_id)
	{
		String result = null;
		// version_id is column 0, which is the position passed to advance_cursor_to_version_id,
		// and the uid stays fixed.
		String sql = "SELECT v.version_id, v.content FROM version AS v WHERE v.id = ?";
		Cursor c = db.rawQuery(sql, new String[]{Long.toString(uid)});
		if(advance_cursor_to_version_id(c, 0, uid, 0, version_id, bundle_id))
			result = c.getString(1);
		c.close();
		return result;
	}

	public static String get_version_by_name(String name) { return get_version_by_name(name, -1, active_snapshot); }
	public static String get_version_by_name(String name, long version_id) { return get_version_by_name(name, version_id, active_snapshot); }
	public static String get_version_by_name(String name, long version_id, long bundle_id)
	{
		String result = null;
		String sql = "SELECT v.version_id, v.content, v.id FROM version AS v WHERE v.name = ?";
		Cursor c = db.rawQuery(sql, new String[]{name});
		// Passing uid 0 with uid_pos 2 reads each row's own id, because rows sharing a name may
		// have different ids.
		if(advance_cursor_to_version_id(c, 0, 0, 2, version_id, bundle_id))
			result = c.getString(1);
		c.close();
		return result;
	}

	public static void get_versions_by_type(ByteArrayOutputStream os, String type, int offset, int limit) throws IOException
	{
		get_versions_by_type(os, type, active_snapshot, offset, limit);
	}

	/**
	 * Writes a JSON array of the stored content strings. LIMIT and OFFSET apply in SQL before the
	 * snapshot filter, so a page can hold fewer than limit items; for example, limit 100 with 40
	 * rows outside the snapshot writes 60.
	 */
	public static void get_versions_by_type(ByteArrayOutputStream os, String type, long bundle_id, int offset, int limit) throws IOException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT v.id, v.version_id, v.content");
		sql.append(" FROM version as v");
		sql.append(" WHERE v.type = ?");
		sql.append(" ORDER BY v.id ASC");
		sql.append(" LIMIT ?");
		sql.append(" OFFSET ?");

		final String args[] = new String[]{type, Integer.toString(limit), Integer.toString(offset)};
		final Cursor c = db.rawQuery(sql.toString(), args);

		int count = 0;
		os.write('[');

		if(c.moveToFirst())
		{
			do {
				long uid = c.getLong(0);
				long version_id = c.getLong(1);
				if(snapshotItemExists(uid, version_id, bundle_id))
				{
					// A comma goes only before the second and later items, so three matches give
					// "[a,b,c]" and none give "[]".
					if(count++ > 0)
						os.write(',');
					String content = c.getString(2);
					os.write(content.getBytes());
				}
			} while(c.moveToNext());
		}
		c.close();

		os.write(']');
	}
	
	/**
	 * LIKE with % on both sides matches the tag anywhere inside the tags text, so "art" also
	 * matches "artist". The returned collection is lazy and runs the query again on each
	 * iteration, filtered by the active snapshot and the purchased tags. An unregistered class
	 * makes checkNotNull throw.
	 */
	public static <T extends VersionedModel>Collection<T> iterateByTag(TypeReference<T> listType, String tag) {
		@SuppressWarnings("unchecked")
		Class<T> type=(Class<T>)listType.getType();
		String typeName = Preconditions.checkNotNull(Datastore.typeNames().get(type),
				"Type not registered: {}", type);

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT v.id, v.version_id, v.content");
		sql.append(" FROM version AS v");
		sql.append(" WHERE v.type = ? AND v.tags LIKE ?");
		sql.append(" ORDER BY v.id ASC");
		
		String[] args = new String[] {
			typeName,
			"%"+tag+"%"
		};
		return new VersionedObjectCollection<T>(listType, sql.toString(), args);
	}
	
	/**
	 * Fills versions in place with the page of in-snapshot matches whose index lies in [start,
	 * start+num) and returns the total number of in-snapshot matches. Example: 10 matches, start
	 * 4, num 3 gives items 4, 5 and 6 and returns 10.
	 */
	public static int get_versions_by_tag(List<String> versions, String type, String tag, int start, int num)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT v.id, v.version_id, v.content");
		sql.append(" FROM version AS v");
		sql.append(" WHERE v.type = ? AND v.tags LIKE ?");
		sql.append(" ORDER BY v.id ASC");
		String args[] = new String[]{type, "%" + tag + "%"};
		
		Cursor c = db.rawQuery(sql.toString(), args);

		int count = 0;
		versions.clear();
		if(c.moveToFirst())
		{
			do
			{
				long uid = c.getLong(0);
				long version_id = c.getLong(1);
				if(snapshotItemExists(uid, version_id))
				{
					if(num <= 0 || (count >= start && count < start+num)) // if num is not positive, return all items
						versions.add(c.getString(2));
					count++;
				}
			} while(c.moveToNext());
		}
		c.close();
		return count;
	}

	public boolean put_version(JSONObject version)
	{
		boolean op = false;
		if(version != null)
		{
			if(put_version_stmt == null)
			{
				String sql = "INSERT INTO version (id, version_id, type, name, tags, content) VALUES (?, ?, ?, ?, ?, ?);";
				put_version_stmt = db.compileStatement(sql);
			}

			// The id, type, name and tags come from the JSON itself; bindString does not accept
			// null, so type, name and tags must be present.
			long uid = Model.int64_for_key(version, "id");
			long version_id = Model.int64_for_key(version, "version_id");
			String type = Model.string_for_key(version, "type");
			String name = Model.string_for_key(version, "name");
			String tags = Model.string_for_key(version, "tags");
			String json = JSON.toJSON(version);

			put_version_stmt.bindLong(1, uid);
			put_version_stmt.bindLong(2, version_id);
			put_version_stmt.bindString(3, type);
			put_version_stmt.bindString(4, name);
			put_version_stmt.bindString(5, tags);
			put_version_stmt.bindString(6, json);

			op = put_version_stmt.executeInsert() != -1;
			// LookupHandler indexes the model only after the row is stored, so lookup entries
			// never point at a failed insert.
			if(op)
				lookupHandler.put_model(uid, version_id, type, version);
		}
		return op;
	}

	/**
	 * Replaces the contents of uids with the ids that have at least one version in the active
	 * snapshot. The numbers are appended straight into the IN list, and the result follows the
	 * query's row order, so an id with several visible versions is added once per version.
	 */
	public static void filter_available_uids(Collection<Long> uids)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT v.id, v.version_id FROM version AS v");
		sql.append(" WHERE v.id IN (");
		boolean first = true;
		for(Long uid : uids)
		{
			if(!first)
				sql.append(',').append(uid);
			else
				sql.append(uid.toString());
			first = false;
		}
		sql.append(')');
		uids.clear();

		Cursor c = db.rawQuery(sql.toString(), null);
		if(c.moveToFirst())
		{
			do {
				long uid = c.getLong(0);
				long version_id = c.getLong(1);
				if(snapshotItemExists(uid, version_id))
					uids.add(uid);
			} while(c.moveToNext());
		}
		c.close();
	}

	//--------------------------------------------------------------------------------
	// PARCEL MANAGER

	public static synchronized boolean set_tag_state(String tag, TagState state)
	{
		assert state != TagState.DISABLED;
		boolean success = true;
		// Clears the purchased-tag cache before writing, so the next get_purchased_tags sees the
		// new state; both methods hold the class lock.
		purchasedTags = null;
		
		String sql = "INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)";
		try {
			// Upserts on the tag's primary key; any exception is printed and reported as false.
			db.execSQL(sql, new Object []{tag, state.ordinal()});
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	public static TagState get_tag_state(String tag)
	{
		TagState value = TagState.DISABLED;
		String sql = "SELECT state FROM purchased_tags WHERE tag = ?";
		Cursor c = db.rawQuery(sql, new String []{tag});
		if (c.moveToFirst())
		{
			// Falls back to DISABLED when no row exists or the stored ordinal is outside the enum.
			TagState [] values = TagState.values();
			int idx = c.getInt(0);
			if (idx < values.length)
				value = values[idx];
		}
		c.close();
		return value;
	}

	// Marks every parcel tagged autopurchase_android as fully downloaded when the
	// running application version is at least the version given in the tag.
	public static void autopurchase () {
		// iterateByTag applies the active snapshot and purchased-tag check, so only parcels
		// passing it are considered; a parcel whose tag carries no version value is skipped.
		for(Parcel parcel : iterateByTag(new TypeReference<Parcel>(){}, "autopurchase_android")) {
			TagParser tagParser = new TagParser();
			String version = tagParser.valueForTag(parcel.tags, "autopurchase_android", "", "", null);
			if(!TextUtils.isEmpty(version) && Platform.compareVersions(Platform.getApplicationVersion(), version) >= 0)
				set_tag_state(parcel.product_tag, TagState.FULLY_DOWNLOADED);
		}
	}

	//--------------------------------------------------------------------------------
	// OBJECT TYPES

	public static Tour getTour(long tour_id)
	{
		return getVersionById(tour_id, Tour.class);
	}
	
	/**
	 * Returns null when the active snapshot has no version of this file.
	 */
	public static File getFile(long uid) {
		File file=null;
		FileVersion fileVersion = Datastore.get_file(uid);
		if (fileVersion!=null) {
			file = Platform.getFile(fileVersion.get_path());
		}
		return file;
	}
	
	/**
	 * The argument is matched against the stored version name, not a file system path.
	 */
	public static File getFile(String path) {
		File file=null;
		FileVersion fileVersion = Datastore.get_file(path);
		if (fileVersion!=null) {
			file = Platform.getFile(fileVersion.get_path());
		}
		return file;
	}
	
	public static Supplier<File> getFileSupplier(final long uid) {
		// The lookup runs on each get() call, with no caching between calls.
		return new Supplier<File>() {
			@Override
			public File get() {
				return getFile(uid);
			}
		};
	}
	
	public static VersionedModel getVersionById(long uid) {
		// The class comes from the stored type; if none is registered, readValue fails, the
		// exception is printed, and null is returned.
		return getVersionByVersionId(uid, -1, active_snapshot, typeFor(uid));
	}
	
	public static <T extends VersionedModel> T getVersionById(long uid, Class<T> clazz) {
		return getVersionByVersionId(uid, -1, active_snapshot, clazz);
	}

	public static <T extends VersionedModel> T getVersionById(long uid, long bundleId, Class<T> clazz) {
		return getVersionByVersionId(uid, -1, bundleId, clazz);
	}

	
	/**
	 * uid 0 stands for "no model" and returns null without a query. A missing row or bad JSON
	 * makes readValue throw, which is printed and turned into null.
	 */
	public static <T extends VersionedModel> T getVersionByVersionId(long uid, long version_id, long bundle_id, Class<T> clazz) {
		T model=null;
		if (uid!=0) {
			String jsonVal = get_version(uid, version_id, bundle_id);
			try {
				model=Model.objectmapper.readValue(jsonVal, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	public static VersionedModel getVersionByName(String name) {
		return getVersionByName(name, active_snapshot, typeForNamed(name));
	}
	
	public static <T extends VersionedModel> T getVersionByName(String name, Class<T> clazz) {
		return getVersionByName(name, active_snapshot, clazz);
	}

	public static <T extends VersionedModel> T getVersionByName(String name, long bundleId, Class<T> clazz) {
		T model=null;
		if (name != null) {
			String jsonVal = get_version_by_name(name, -1, bundleId);
			try {
				model=Model.objectmapper.readValue(jsonVal, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	public static Stop getStopById(long stop_id)
	{
		return getVersionById(stop_id, Stop.class);
	}
	
	public static Artwork getArtworkById(long artwork_id)
	{
		return getVersionById(artwork_id, Artwork.class);
	}
	
	public static Artist getArtistById(long artist_id)
	{
		Artist artist = null;

		// Same result as getVersionById(artist_id, Artist.class), but without the guard for uid 0.
		String jsonVal = get_version(artist_id);
		try {
			artist = Model.objectmapper.readValue(jsonVal, Artist.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return artist;
	}
	
	/**
	 * Sorts ascending by the "ordinal" value that TagParser reads from each model's tags.
	 */
	public static class TaggedOrdinalComparator<T extends VersionedModel> implements Comparator<T> {
		
		@Override
		public int compare(T e1, T e2) {
			
			TagParser t1 = new TagParser();
			int o1 = t1.intValueForTag(e1.tags, "ordinal");
			TagParser t2 = new TagParser();
			int o2 = t2.intValueForTag(e2.tags, "ordinal");
			
			return o1-o2;
		}
		
	}

	//--------------------------------------------------------------------------------
	// FULL-TEXT SEARCH

	// ordinal == true ? only ids matching every keyword : all ids, most matched keywords first
	public static void getIdsByQuery(List<Long> results, String key, FullTextSearch fullTextSearch, boolean ordinal)
	{
		results.clear();
		List<Counter<Long>> counted = new ArrayList<Counter<Long>>();
		int max_count = 0;

		// match most relevant -- i.e. parallel word matches -- using dumb word counting approach
		String[] keywords = key.split(" ");

		List<Integer> search_nodes = new ArrayList<Integer>();
		List<Long> search_results = new ArrayList<Long>();

		for(int i = 0; i < keywords.length; i++)
		{
			// Clears each id's per-keyword flag, so an id found under several nodes of one keyword
			// is counted only once for that keyword.
			for(int j = 0; j < counted.size(); j++)
				counted.get(j).found = false;
			
			try {
				fullTextSearch.getNodesForKeyword(search_nodes, keywords[i], false);
			} catch (IOException e) {
				e.printStackTrace();
				// A keyword whose lookup fails is skipped; in ordinal mode no id can then reach
				// keywords.length, so the result is empty.
				continue;
			}
			
			for(int j = 0; j < search_nodes.size(); j++)
			{
				fullTextSearch.getResultsForNode(search_results, search_nodes.get(j));

				for(int k = 0; k < search_results.size(); k++)
				{
					boolean found = false;
					for(int l = 0; !found && l < counted.size(); l++)
					{
						if(counted.get(l).data.equals(search_results.get(k)))
						{
							if(!counted.get(l).found)
							{
								counted.get(l).count++;
								counted.get(l).found = true;
							}
							if(max_count <= counted.get(l).count)
								max_count = counted.get(l).count;
							found = true;
						}
					}
					if(!found)
					{
						// A new Counter starts at count 1 with found set, which counts this
						// keyword for it at once.
						counted.add(new Counter<Long>(search_results.get(k)));
						if(max_count <= 1)
							max_count = 1;
					}
				}
			}
		}

		// order results
		if(ordinal)
		{
			for(int i = 0; i < counted.size(); i++)
			{
				if(counted.get(i).count == keywords.length)
					results.add(counted.get(i).data);
			}
		}
		else
		{
			// Walks from the highest count down to 1, so ids that matched more keywords come
			// first, and within one count they keep their discovery order.
			for(int i = max_count; i > 0; i--)
			{
				for(int j = 0; j < counted.size(); j++)
				{
					if(counted.get(j).count == i)
						results.add(counted.get(j).data);
				}
			}
		}
	}

	/**
	 * Strips accents and lowercases the query before the search, and requires every keyword to
	 * match.
	 */
	public static List<Long> lazyTextQuery(final String query, final FullTextSearch fts) {
		List<Long> results=new LinkedList<Long>();

		// Remove accents and lowercase the query
		String search=Util.removeAccents(query).toLowerCase();

		getIdsByQuery(results, search, fts, true);
		return results;
	}

	public static <T extends VersionedModel> List<T> eagerTextQuery(final String query, final FullTextSearch fts, final Class<T> clazz) {
		// Lists.transform returns a view, so each element is loaded by getVersionById when it is
		// read, and again on every later read.
		return Lists.transform(lazyTextQuery(query, fts),
				new Function<Long, T>() {
					public T apply(final Long uid) {
						return getVersionById(uid, clazz);
					}
				});
	}

	//---------------------------------------------------------------
	// TEMP FULL TEXT QUERY

	public static List<Long> getTourIds()
	{
		// Asks for the first 100 tour rows (the limit applies before the snapshot filter), parses
		// the JSON array, and collects the id of each entry whose type is "tour"; an I/O or parse
		// failure gives an empty or partial list.
		List<Long> results = new ArrayList<Long>();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			Datastore.get_versions_by_type(baos, "tour", 0, 100);
		} catch (IOException e) {
			e.printStackTrace();
			return results;
		}
		
		// build json tree
		ObjectMapper m = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			rootNode = m.readValue(baos.toString(), JsonNode.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (rootNode != null) {
			
			// loop over results
			for (int n=0; n<rootNode.size(); n++) {
				
				// get node
				JsonNode node = rootNode.get(n);
				if (node != null) {
					
					// get type
					JsonNode typeNode = node.get("type");
					if (typeNode!=null) {
						
						String type = typeNode.getTextValue();
						if (type.equals("tour")) {
							
							// get id
							JsonNode idNode = node.get("id");
							if (idNode != null) {
								long id = idNode.getValueAsLong();
								results.add(id);
							}
							
						}
						
					}
					
				}

			}
			
		}
		
		return results;
	}
	
	//---------------------------------------------------------------
	// TYPE HELPER FUNCS
	
	private static class Counter<T>
	{
		public Counter(T d)
		{
			data = d;
			count = 1;
			found = true;
		}
		public T data;
		public int count;
		public boolean found;
	}

	private static class DatastoreOpenHelper extends SQLiteOpenHelper
	{
		DatastoreOpenHelper(Context context)
		{
			// Version 16 must equal the number seeded by prime and checked in open(); since
			// onUpgrade does nothing, a mismatch is handled by open() deleting and recreating the
			// file.
			super(context, "autourDB", null, 16);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			prime(db, true);
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			// Runs prime on every open, so an existing database gets any newly added tables and
			// loses the dropped ones.
			prime(db, false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// neglect upgrades...
		}
	}

	/**
	 * Lazy view over a version query, filtered by snapshot membership with the given parcel tags.
	 * Each iterator() runs the query again, so the contents follow the current database.
	 */
	public static class VersionedObjectCollection<T extends VersionedModel> extends AbstractCollection<T> {
		/**
		 * -1 means not counted yet; iterator() also stores the raw row count here.
		 */
		private int size = -1;
		private final long bundle_id;
		private final String query;
		private final String[] args;
		private final Collection<String> included_parcels;
		private final TypeReference<T> listType;
		
		public VersionedObjectCollection(TypeReference<T> listType) {
			this(active_snapshot, listType);
		}
		
		public VersionedObjectCollection(long bundle_id, TypeReference<T> listType) {
			this(bundle_id, listType, get_purchased_tags());
		}
		
		public VersionedObjectCollection(long bundle_id, TypeReference<T> listType, Collection<String> included_parcels) {
			// typeNameForType throws when the class is unregistered, so a bad type fails at
			// construction rather than at iteration.
			this(bundle_id, listType,
					// Fetch the id, version_id, and content for the items of the specified type sorted by id.
					"SELECT v.id, v.version_id, v.content, v.type" 
					+ " FROM version as v"
					+ " WHERE v.type = ?"
					+ " ORDER BY v.id ASC", 
					new String[] {typeNameForType(listType)},
					included_parcels
			);
		}
		
		public VersionedObjectCollection(TypeReference<T> listType, String query, String[] args) {
			this(active_snapshot, listType, query, args);
		}
		
		public VersionedObjectCollection(long bundle_id, TypeReference<T> listType, String query, String[] args) {
			this(bundle_id, listType, query, args, get_purchased_tags());
		}
		
		public VersionedObjectCollection(long bundle_id, TypeReference<T> listType, String query, String[] args, Collection<String> included_parcels) {
			this.bundle_id = bundle_id;
			this.listType = listType;
			this.query = query;
			this.args = args;
			this.included_parcels = included_parcels;
		}
		
		@Override
		public Iterator<T> iterator() {
			// Each iterator opens its own cursor, which is closed when the iteration reaches the
			// end or, failing that, when the iterator is finalized.
			final Cursor cursor = db.rawQuery(query, args);
			
			size = cursor.getCount();
			if(!cursor.moveToFirst()) {
				cursor.close();
				return java.util.Collections.<T>emptyIterator();
			}
			return new AbstractIterator<T>() {
				@Override
				protected T computeNext() {
					// The finally clause advances the cursor whether the row is returned or
					// skipped, so the next call resumes at the following row. A parse failure
					// yields a null element, and iteration goes on from there.
					while(!cursor.isAfterLast() && !cursor.isClosed()) {
						long uid = cursor.getLong(0);
						long version_id = cursor.getLong(1);
						try {
							if(snapshotItemExists(uid, version_id, bundle_id, included_parcels))
								return Model.objectmapper.readValue(cursor.getString(2), listType);
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						} finally {
							cursor.moveToNext();
						}
						// items not in the snapshot are skipped
					}
					// Reaching the end closes the cursor before signalling endOfData.
					cursor.close();
					return endOfData();
				}
				
				@Override
				protected void finalize() throws Throwable {
					// Closes the cursor when an iterator is dropped before it reaches the end.
					cursor.close();
					super.finalize();
				}
			};
		}

		@Override
		public int size() {
			// Computing the size runs the query once and closes its cursor straight away.
			if(size == -1)
			{
				Cursor cursor = db.rawQuery(query, args);
				// This counts the raw query rows before the snapshot filter; for example, 10 rows
				// with 3 outside the snapshot give size 10 while iteration yields 7.
				size = cursor.getCount();
				cursor.close();
			}
			return size;
		}
	}

	public static <T extends VersionedModel> Collection<T> iterate(final TypeReference<T> listType)
	{
		return new VersionedObjectCollection<T>(listType);
	}

	public static <T extends VersionedModel> Collection<T> iterate(final TypeReference<T> listType, long bundle_id)
	{
		return new VersionedObjectCollection<T>(bundle_id, listType);
	}

	public static <T extends VersionedModel> Collection<T> iterateUnpurchased(final TypeReference<T> listType, long bundle_id)
	{
		// Uses the bundle's parcel tags instead of the purchased tags, so items in parcels not yet
		// purchased pass the filter.
		return new VersionedObjectCollection<T>(bundle_id, listType, snapshot_entry_table.parcelTagsForBundle(bundle_id));
	}

	public static String typeNameForType(TypeReference<? extends VersionedModel> listType)
	{
		@SuppressWarnings("unchecked")
		Class<? extends VersionedModel> type = (Class<? extends VersionedModel>) listType.getType();
		// Throws a NullPointerException with a message when the class was never registered;
		// typeNameFromType returns null instead.
		return Preconditions.checkNotNull(Datastore.typeNames().get(type),
				"Type not registered: {}", listType.getType());
	}

	public static Cursor cursor(TypeReference<? extends VersionedModel> listType)
	{
		// The id column is aliased to _id, which Android cursor adapters require; the predicate
		// hides rows outside the active snapshot, read at the time each row is checked.
		return Cursors.filter(
				db.rawQuery(
						// Fetch the id, version_id, and content for the items of the specified type
						// sorted by id.
					"SELECT v.id AS _id, v.version_id, v.content" 
					+ " FROM version as v"
					+ " WHERE v.type = ?"
					+ " ORDER BY v.id ASC", 
					new String[] {typeNameForType(listType)}),
				new Predicate<Cursor>() {
					@Override
					public boolean apply(@Nullable Cursor input) {
						return snapshotItemExists(input.getLong(0), input.getLong(1), active_snapshot);
					}
				}
		);
		
	}
	
	/**
	 * Falls back to the "en" entry, and returns null when neither key is present.
	 */
	public static <T> T byLanguage(Map<String, T> dict, final String language) {
		T text = dict.get(language);
		if (text == null) {
			text=dict.get("en"); // HACK; set a global default instead
		}
		return text;
	}
	
	/**
	 * Expects the JSON content in column 2, as in the cursor returned by cursor(); returns null on
	 * a parse failure.
	 */
	public static <T extends VersionedModel> T getObject(TypeReference<T> listType, Cursor c)
	{
		T object = null;
		try {
			object = Model.objectmapper.readValue(c.getString(2), listType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return object;
	}

	public static <T extends VersionedModel> List<T> sortedVersions(TypeReference<T> listType,
																	Comparator<T> comparator) {
		// Loads every item of the type in the active snapshot into memory before sorting; a null
		// from a parse failure is passed to the comparator too.
		List<T> result = new ArrayList<T>(iterate(listType));
		Collections.sort(result, comparator);
		return result;
	}

	/**
	 * Returns a view that loads each model on access; a null uid maps to null, and a null list
	 * gives an empty immutable list.
	 */
	public static <T extends VersionedModel> List<T> lazyVersionList(
			List<Long> uids, final Class<T> clazz) {
		if (uids!=null) {
			return Lists.transform(uids, new Function<Long, T>() {
				@Nullable
				@Override
				public T apply(@Nullable Long input) {
					return input!=null?getVersionById(input, clazz):null;
				}
			});
		} else {
			return ImmutableList.of();
		}
	}

	public static <T extends VersionedModel> String typeNameFromType(Class<T> type) {
		return Datastore.typeNames().get(type);
    }
    
  //---------------------------------------------------------------
    // CODE LOOKUPS

    public static final String K_LOOKUP_STOP_CODE = "code";

    static {
        // Indexes each stop under its code with leading zeros removed, so lookups by "007" and "7"
        // find the same stop; a code that strips to empty adds no entry.
        LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_CODE,
                new LookupHandler.IFieldExtractor() {
                    @Override
                    public int getFieldVersion(String field) {
                        return 3;
                    }

                    @Override
                    public List<String> getValuesForField(JSONObject fieldTarget, String field) throws JSONException {
                        // org.json's getString throws JSONException when the key is missing, so a
                        // stop without a code fails extraction.
                        String code = fieldTarget.getString(K_LOOKUP_STOP_CODE);
                        if (code != null) {
                            code = stripCodeZeros(code);
                            if (code.length() > 0)
                                return Arrays.asList(code);
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * 0* is greedy, but .+ needs at least one character, so "000" keeps "0"; "0042" becomes "42",
     * and an empty string does not match.
     */
    private static Pattern reLeadingZero = Pattern.compile("^0*(.+)");

    // lookup stops by code after stripping leading zeros
    public static String stripCodeZeros(String code) {
        // Trims first, so " 007 " becomes "7"; when the pattern does not match, the result is "".
        String op = code.trim();
        Matcher m = reLeadingZero.matcher(op);
        if (m.matches()) {
            op = m.group(1);
        } else {
            op = "";
        }
        return op;
    }

    // returns the first stop with content in the current language, or null if there is none
    public static Stop lookupStopByCode(String code) {
		// Util.byLanguage picks the stop's text for the current language, and stops without it are
		// skipped.
		for (final Stop stop : LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, stripCodeZeros(code), Stop.class)) {
			if (Util.byLanguage(stop.i18n) != null) {
				return stop;
			}
		}
        return null;
    }

    // returns all stops with content in the current language
    public static List<Stop> lookupStopsByCode(String code) {
		List<Stop> stops = new ArrayList<Stop>();
        for (final Stop stop : LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, stripCodeZeros(code), Stop.class)) {
            if (Util.byLanguage(stop.i18n) != null) {
                stops.add(stop); // add stops that match current language
			}
		}
        return stops;
    }
	
	/**
	 * Returns the part of the location before the first colon, trimmed: "Level2: 10,20" gives
	 * "Level2", while ":x", "", and null give null.
	 */
	public static String mapNameFromStopLocation(String key){
		String op = null;
		if(!TextUtils.isEmpty(key))
		{
			String[] parts = key.split(":");
			if(parts.length > 0)
			{
				key = parts[0].trim();
				if(!TextUtils.isEmpty(key))
					op = key;
			}
		}
		return op;
	}
	
	// stop_location / <stop_map>:... format
	public static final String K_LOOKUP_STOP_MAP = "map";
    /**
     * Unlike the static blocks, this extractor is registered only when this method is called; it
     * shares the field name "map" with the annotation extractor but applies to the "stop" type.
     */
    public static void registerStopMapLookup() {
        LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_MAP,
                new LookupHandler.IFieldExtractor() {
                    @Override
                    public int getFieldVersion(String field) {
                        return 1;
                    }

                    @Override
                    public List<String> getValuesForField(JSONObject fieldTarget, String field) throws JSONException {
						// getString throws when the stop has no location, and the mapping returns
						// an empty list when no map name can be read.
						String stop_location=fieldTarget.getString("location");
                        String mapName = mapNameFromStopLocation(stop_location);
                        if (mapName!=null) {
                            return ImmutableList.of(mapName);
                        } else {
                            return ImmutableList.of();
                        }
                    }
                }
        );
    }

	public static final String K_LOOKUP_STOP_TOUR = "stops";

	static {
		// Indexes each tour under every stop id in its stops array, which lets tourFromStopId and
		// toursFromStopId answer reverse lookups.
		LookupHandler.registerExtractor("tour", K_LOOKUP_STOP_TOUR,
				new LookupHandler.IFieldExtractor() {
					@Override
					public int getFieldVersion(String field) {
						return 0;
					}

					@Override
					public List<String> getValuesForField(JSONObject fieldTarget, String field) throws JSONException {
						JSONArray stops = fieldTarget.getJSONArray(K_LOOKUP_STOP_TOUR);
						List<String> stop_ids = new ArrayList<String>(stops.length());
						for (int i = 0; i < stops.length(); i++) {
							// optLong falls back to 0 for entries it cannot read as numbers, and
							// zeros are skipped; for example, [12, "x", 0, 7] gives ["12", "7"].
							long stop_id = stops.optLong(i, 0);
							if (stop_id != 0)
								stop_ids.add("" + stop_id);
						}
						return stop_ids;
					}
				}
		);
	}
	
	public static Tour tourFromStopId(long stop_id) {
        // Returns the first tour whose stops list contains this id.
        return LookupHandler.fetch_first(K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class);
    }

	public static List<Tour> toursFromStopId(long stop_id) {
		return LookupHandler.fetch_field(K_LOOKUP_STOP_TOUR, "" + stop_id, Tour.class);
	}

	/**
	 * clean_non_active queries field_lookup with this field name to find files in other languages.
	 */
	public static final String K_LOOKUP_FILE_LANGUAGE = "content_language";

    static {
        LookupHandler.registerExtractor("file", K_LOOKUP_FILE_LANGUAGE,
                new LookupHandler.IFieldExtractor() {
                    @Override
                    public int getFieldVersion(String field) {
                        return 0;
                    }

                    @Override
                    public List<String> getValuesForField(JSONObject fieldTarget, String field) throws JSONException {
                        String language = fieldTarget.getString(K_LOOKUP_FILE_LANGUAGE);
                        // The language is trimmed, and a blank value adds no index entry, which is
                        // why clean_non_active skips empty values.
                        return (language!=null && (language=language.trim()).length()>0)?
                                ImmutableList.of(language):null;
                    }
                }
        );
    }

	public static final String K_LOOKUP_ANNOTATION_MAP = "map";

	static {
		// Stores the map id as trimmed text; get_annotations_by_map searches with Long.toString,
		// so "42" and " 42 " match map 42 but "042" does not.
		LookupHandler.registerExtractor("annotation", K_LOOKUP_ANNOTATION_MAP,
				new LookupHandler.IFieldExtractor() {
					@Override
					public int getFieldVersion(String field) {
						return 0;
					}

					@Override
					public List<String> getValuesForField(JSONObject fieldTarget, String field) throws JSONException {
						String mapId = fieldTarget.getString(K_LOOKUP_ANNOTATION_MAP);
						return mapId!=null && (mapId=mapId.trim()).length()>0?
								ImmutableList.of(mapId):null;
					}
				}
		);
	}
}
