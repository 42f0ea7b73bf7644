/*
 * Each successful move runs the function on the wrapped cursor and stores the returned list as the
 * current row's values. The typed getters read from that list by index, and the column metadata
 * comes only from toColumns, so index i in toColumns names element i of the list. A failed move
 * leaves the previous row's values in place.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Function;

import java.util.List;

/**
 * Cursor wrapper that can "alias" columns to new names. Also, replaces the
 * row's values with another set of arbitrary values based on a function
 * applied to the original cursor.
 */
public class CursorTransformer extends CursorWrapper {
    
    private final Function<Cursor, List<?>> function;
    /**
     * These names are the only columns callers see, and the names of the wrapped cursor are
     * hidden.
     */
    private final String[] toColumns;
    /**
     * Stays null until the first successful move.
     */
    private List<?> values;
    
    public CursorTransformer(Cursor cursor,
            Function<Cursor, List<?>> function, String[] toColumns) {
        super(cursor);
        this.function = function;
        this.toColumns = toColumns;
    }
    
    public Function<?, ?> getFunction() {
        return function;
    }
    
    @Override
    public int getColumnCount() {
        return toColumns.length;
    }
    
    @Override
    public int getColumnIndex(String columnName) {
        // Linear search with exact, case-sensitive matching; if names are duplicated, the first
        // one wins, and an absent name gives -1.
        for(int i = 0; i < toColumns.length; ++i) {
            if(columnName.equals(toColumns[i])) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int columnIndex = getColumnIndex(columnName);
        if (columnIndex < 0) {
            throw new IllegalArgumentException("No column in this cursor named: " +
                    columnName);
        }
        return columnIndex;
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        return toColumns[columnIndex];
    }
    
    @Override
    public String[] getColumnNames() {
        return toColumns;
    }
    
    @Override
    public double getDouble(int columnIndex) {
        // Each getter casts the boxed element directly and does no numeric conversion. An Integer
        // element read through getDouble throws ClassCastException, and a null element read
        // through any primitive getter throws NullPointerException on unboxing.
        return (Double) values.get(columnIndex);
    }
    
    @Override
    public float getFloat(int columnIndex) {
        return (Float) values.get(columnIndex);
    }
    
    @Override
    public int getInt(int columnIndex) {
        return (Integer) values.get(columnIndex);
    }
    
    @Override
    public long getLong(int columnIndex) {
        return (Long) values.get(columnIndex);
    }
    
    @Override
    public short getShort(int columnIndex) {
        return (Short) values.get(columnIndex);
    }
    
    @Override
    public String getString(int columnIndex) {
        // A non-String element makes this cast throw instead of being converted to text.
        return (String) values.get(columnIndex);
    }
    
    @Override
    public byte[] getBlob(int columnIndex) {
        return (byte[]) values.get(columnIndex);
    }
    
    @Override
    public boolean moveToFirst() {
        // transform runs only after a successful move; on failure, values still holds the previous
        // row.
        if (!super.moveToFirst()) {
            return false;
        }
        
        transform();
        return true;
    }
    
    @Override
    public boolean moveToLast() {
        if (!super.moveToLast()) {
            return false;
        }
        
        transform();
        return true;
    }
    
    @Override
    public boolean move(int offset) {
        if (!super.move(offset)) {
            return false;
        }
        
        transform();
        return true;
    }
    
    @Override
    public boolean moveToPosition(int position) {
        if (!super.moveToPosition(position)) {
            return false;
        }
        
        transform();
        return true;
    }
    
    @Override
    public boolean moveToNext() {
        if (!super.moveToNext()) {
            return false;
        }
        
        transform();
        return true;
    }
    
    @Override
    public boolean moveToPrevious() {
        if (!super.moveToPrevious()) {
            return false;
        }
        
        transform();
        return true;
    }
    
    /**
     * Runs after every successful move, so values matches the current row; before the first move
     * values is null. The function receives the wrapped cursor, positioned on the current row.
     */
    private void transform() {
        values = function.apply(getWrappedCursor());
    }
}
