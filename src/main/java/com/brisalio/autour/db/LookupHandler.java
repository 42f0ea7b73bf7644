/*
 * Keeps field_lookup in step with the stored versions and answers queries on it. start() creates
 * the tables. For each registered extractor whose version differs from the one in
 * field_lookup_version, it rebuilds that field from the version table in one transaction.
 * put_model indexes a newly stored version through the instance's compiled insert, which finish()
 * must then close, and delete_model drops a version's rows. Queries pass through lookup, which
 * keeps only active-snapshot versions. registerExtractor must run before start() for its field to
 * be checked, and every other call needs the static handle that start() sets and stop() clears.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Secondary index over model JSON: field_lookup holds one row per (model version, field, value)
 * that a registered extractor returns. Only versions in the active snapshot are returned.
 */
public class LookupHandler
{
	/**
	 * Registered for each (type, field) pair with registerExtractor.
	 */
	public interface IFieldExtractor
	{
		// a changed version makes start() rebuild the field from the version table
		int getFieldVersion(String field);

		// null or empty means the model is not indexed under the field
		List<String> getValuesForField(JSONObject model, String field) throws JSONException;
	}

	// type -> field -> extractor
	private static final Map<String, Map<String, IFieldExtractor>> extractors = new HashMap<String, Map<String, IFieldExtractor>>();
	/**
	 * Shared by every static query and by each instance's inserts; null outside start() and
	 * stop().
	 */
	private static SQLiteDatabase db;

	/**
	 * Compiled on first use by put_field and reused for every row this instance inserts; finish()
	 * closes it.
	 */
	private SQLiteStatement insert_stmt;

	public static void registerExtractor(String type, String field, IFieldExtractor extractor)
	{
		Map<String, IFieldExtractor> fields = extractors.get(type);
		// Registering the same type and field again replaces the earlier extractor.
		if(fields == null)
			extractors.put(type, fields = new HashMap<String, IFieldExtractor>());
		fields.put(field, extractor);
	}

	public static void start(SQLiteDatabase database)
	{
		db = database;
		// IF NOT EXISTS keeps existing rows across starts. The two indexes serve lookup (field,
		// value) and delete_model (id, version_id).
		db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup (id INTEGER, version_id INTEGER, type TEXT, field TEXT, value TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup ON field_lookup(field, value)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup_id ON field_lookup(id, version_id)");
		db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup_version (type TEXT, field TEXT, version INTEGER, PRIMARY KEY(type, field))");

		for(Map.Entry<String, Map<String, IFieldExtractor>> type : extractors.entrySet())
		{
			for(Map.Entry<String, IFieldExtractor> field : type.getValue().entrySet())
			{
				int version = field.getValue().getFieldVersion(field.getKey());
				Cursor c = db.rawQuery("SELECT version FROM field_lookup_version WHERE type = ? AND field = ?", new String[]{type.getKey(), field.getKey()});
				// A missing row, meaning the field was never built, counts as stale just like a
				// different number: stored 2 against extractor 3 triggers a rebuild.
				boolean current = c.moveToFirst() && c.getInt(0) == version;
				c.close();
				if(!current)
					rebuild(type.getKey(), field.getKey(), field.getValue(), version);
			}
		}
	}

	public static void stop()
	{
		db = null;
	}

	// reindexes one field of every stored version of the type
	private static void rebuild(String type, String field, IFieldExtractor extractor, int version)
	{
		// A single handler, and so a single compiled insert, serves the whole rebuild; it is
		// closed only after the transaction ends.
		LookupHandler handler = new LookupHandler();
		db.beginTransaction();
		try
		{
			// The old rows of this field are removed first, so the rebuild replaces them instead
			// of adding duplicates.
			db.delete("field_lookup", "type = ? AND field = ?", new String[]{type, field});
			Cursor c = db.rawQuery("SELECT id, version_id, content FROM version WHERE type = ?", new String[]{type});
			try
			{
				while(c.moveToNext())
				{
					try
					{
						// A version whose content is not valid JSON is skipped, and the rebuild
						// goes on with the next one.
						handler.put_field(c.getLong(0), c.getLong(1), type, field, extractor, new JSONObject(c.getString(2)));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			finally
			{
				c.close();
			}
			// The version is written inside the transaction, so a rebuild that throws rolls it
			// back, and the next start() finds the field stale again.
			db.execSQL("INSERT OR REPLACE INTO field_lookup_version (type, field, version) VALUES (?, ?, ?)", new Object[]{type, field, version});
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			handler.finish();
		}
	}

	/**
	 * Indexes one version under every field registered for its type; a type with no extractors
	 * adds nothing.
	 */
	public void put_model(long uid, long version_id, String type, JSONObject version)
	{
		Map<String, IFieldExtractor> fields = extractors.get(type);
		if(fields != null)
		{
			for(Map.Entry<String, IFieldExtractor> field : fields.entrySet())
				put_field(uid, version_id, type, field.getKey(), field.getValue(), version);
		}
	}

	private void put_field(long uid, long version_id, String type, String field, IFieldExtractor extractor, JSONObject version)
	{
		List<String> values;
		try
		{
			values = extractor.getValuesForField(version, field);
		}
		catch(JSONException e)
		{
			// the model lacks the field
			return;
		}
		// A null list adds nothing; an empty list also adds nothing, because the loop below never
		// runs.
		if(values == null)
			return;
		if(insert_stmt == null)
			insert_stmt = db.compileStatement("INSERT INTO field_lookup (id, version_id, type, field, value) VALUES (?, ?, ?, ?, ?)");
		for(String value : values)
		{
			// All five parameters are bound again for each value, because the one statement is
			// reused for every row.
			insert_stmt.bindLong(1, uid);
			insert_stmt.bindLong(2, version_id);
			insert_stmt.bindString(3, type);
			insert_stmt.bindString(4, field);
			insert_stmt.bindString(5, value);
			insert_stmt.executeInsert();
		}
	}

	public void finish()
	{
		if(insert_stmt != null)
			insert_stmt.close();
		insert_stmt = null;
	}

	/**
	 * Removes the rows of one version under every type and field.
	 */
	public static void delete_model(long uid, long version_id)
	{
		db.delete("field_lookup", "id = ? AND version_id = ?", new String[]{Long.toString(uid), Long.toString(version_id)});
	}

	// (id, version_id) pairs in the active snapshot, ordered by id
	private static List<long[]> lookup(String type, String field, String value)
	{
		List<long[]> op = new ArrayList<long[]>();
		// Rows come ordered by id. Versions outside the active snapshot are dropped, so the result
		// can be shorter than the matching rows.
		Cursor c = db.rawQuery("SELECT id, version_id FROM field_lookup WHERE type = ? AND field = ? AND value = ? ORDER BY id", new String[]{type, field, value});
		while(c.moveToNext())
		{
			if(Datastore.snapshotItemExists(c.getLong(0), c.getLong(1)))
				op.add(new long[]{c.getLong(0), c.getLong(1)});
		}
		c.close();
		return op;
	}

	public static List<Long> lookup_field(String type, String field, String value)
	{
		List<Long> op = new ArrayList<Long>();
		for(long[] item : lookup(type, field, value))
			op.add(item[0]);
		return op;
	}

	/**
	 * The type name comes from clazz, so field must have an extractor registered under that type.
	 * Versions that fail to load are left out.
	 */
	public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> clazz)
	{
		List<T> op = new ArrayList<T>();
		for(long[] item : lookup(Datastore.typeNameFromType(clazz), field, value))
		{
			// item[0] is the id and item[1] the version id, as lookup builds them.
			T model = Datastore.getVersionByVersionId(item[0], item[1], -1, clazz);
			if(model != null)
				op.add(model);
		}
		return op;
	}

	// null if none
	public static <T extends VersionedModel> T fetch_first(String field, String value, Class<T> clazz)
	{
		List<T> op = fetch_field(field, value, clazz);
		// First means the lowest id, given lookup's ordering.
		return op.isEmpty() ? null : op.get(0);
	}
}
