package com.brisalio.autour.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Started and stopped with the Datastore; this schema version has no collection tables, so there
 * is nothing to open or close.
 */
public class CollectionHandler {
	public static void start(SQLiteDatabase db) {
	}

	public static void stop() {
	}
}
