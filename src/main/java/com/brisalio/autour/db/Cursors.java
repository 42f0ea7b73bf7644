package com.brisalio.autour.db;

import android.database.Cursor;

import com.google.common.base.Predicate;

public class Cursors {
	// only the rows the predicate accepts
	public static Cursor filter(Cursor cursor, Predicate<Cursor> predicate) {
		return new CursorFilter(cursor, predicate);
	}
}
