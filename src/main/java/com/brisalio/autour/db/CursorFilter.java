/*
 * Wraps a cursor so that callers see only the rows the predicate accepts, and keeps its own
 * position counted over those rows only. When the cursor has an "_id" column, each id's result is
 * cached in passedIds or filteredIds, so the predicate runs once per id. The count is then
 * passedIds.size(), which getCount completes by scanning every row unless the filter was built
 * with lazy counting. Every move method steps one accepted row at a time through moveToNext and
 * moveToPrevious, and restores the wrapped cursor when a step finds nothing.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

public class CursorFilter extends CursorWrapper {
    
    private final ImmutableList<String> columnNames;
    private final Predicate<Cursor> predicate;
    
    private final int idColumn;
    /**
     * Index among accepted rows, with -1 meaning before the first; it is separate from the wrapped
     * cursor's own position.
     */
    private int position = -1;
    
    // When false (lazy count), getCount() skips iterating over the whole
    // cursor to confirm the count of the filtered elements. Use this when the
    // count isn't necessary.
    private boolean needCountConfirmation;
    
    /**
     * These sets hold ids boxed from getLong and are shared by passesFilter and getCount. Because
     * the count is read from passedIds, it is only complete once every row has been visited.
     */
    private final Set<Object> passedIds = Sets.newHashSet();
    private final Set<Object> filteredIds = Sets.newHashSet();
    
    public CursorFilter(Cursor cursor, Predicate<Cursor> predicate) {
        this(cursor, predicate, false);
    }
    
    public CursorFilter(Cursor cursor, Predicate<Cursor> predicate,
            boolean lazyCount) {
        super(cursor);
        needCountConfirmation = !lazyCount;
        columnNames = ImmutableList.copyOf(getColumnNames());
        // Set to -1 when there is no "_id" column; in that case nothing is cached and the count is
        // the unfiltered one.
        idColumn = columnNames.indexOf("_id");
        this.predicate = predicate;
    }
    
    @Override
    public boolean moveToFirst() {
        if (super.moveToFirst()) {
            position = 0;
            // If the first raw row is rejected, moveToNext finds the next accepted row and raises
            // position from 0 to 1, so it is set back to 0 here.
            if (passesFilter() || moveToNext()) {
                position = 0;
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean moveToNext() {
        // The wrapped position is saved so that a failed search can return to the row it started
        // from; the filtered position is only raised on success.
        int oldPosition = super.getPosition();
        while (super.moveToNext()) {
            if (passesFilter()) {
                ++position;
                assert position >= 0;
                return true;
            }
        }
        
        super.moveToPosition(oldPosition);
        // Reaching the end turns off count confirmation, so later getCount calls do not scan the
        // cursor again.
        needCountConfirmation = false;
        return false;
    }
    
    @Override
    public boolean moveToLast() {
        // getCount is called first because it may scan the whole cursor; the last accepted row
        // then takes position count - 1.
        int count = getCount();
        if (super.moveToLast() && (passesFilter() || moveToPrevious())) {
            position = count - 1;
            return true;
        }
        return false;
    }
    
    @Override
    public boolean moveToPrevious() {
        int oldPosition = super.getPosition();
        while (super.moveToPrevious()) {
            if (passesFilter()) {
                --position;
                assert position >= 0;
                return true;
            }
        }
        
        super.moveToPosition(oldPosition);
        return false;
    }
    
    @Override
    public boolean move(int offset) {
        // Only one of the two loops runs, depending on the sign. For example, offset 3 calls
        // moveToNext three times. If any step fails, the method returns false and stays on the
        // last row that was reached.
        if (offset != 0) {
            int i;
            for (i = 0; i < offset; ++i) {
                if (!moveToNext()) {
                    return false;
                }
            }
            
            for (i = 0; i > offset; --i) {
                if (!moveToPrevious()) {
                    return false;
                }
            }
            return true;
        } else {
            return super.move(offset);
        }
    }
    
    @Override
    public boolean moveToPosition(int position) {
        // Walks from the current filtered position. For example, going from 2 to 5 calls
        // moveToNext three times, and any failed step returns false partway.
        while (getPosition() > position) {
            if (!moveToPrevious()) {
                return false;
            }
        }
        
        while (getPosition() < position) {
            if (!moveToNext()) {
                return false;
            }
        }
        
        assert getPosition() == position;
        return true;
    }
    
    @Override
    public int getPosition() {
        return position;
    }
    
    @Override
    public boolean isAfterLast() {
        int count = getCount();
        // A count of 0 makes the cursor both before-first and after-last.
        return getPosition() >= count || count == 0;
    }
    
    @Override
    public boolean isBeforeFirst() {
        return getPosition() < 0 || getCount() == 0;
    }
    
    @Override
    public boolean isFirst() {
        return getPosition() == 0 && getCount() > 0;
    }
    
    @Override
    public boolean isLast() {
        int count = getCount();
        return getPosition() == count - 1 && count > 0;
    }
    
    @Override
    public int getCount() {
        if (needCountConfirmation) {
            // The only way to confirm the count is to iterate through every
            // element, which will gather confirmed IDs we can check against
            // at the end.
            int oldPosition = position;
            // moveToFirst followed by repeated moveToNext visits every row and fills the id sets.
            // The final failed moveToNext clears needCountConfirmation, so this scan happens once.
            moveToFirst();
            while (moveToNext());
            if (oldPosition < 0) {
                // The saved position was before the first row, so both the wrapped cursor and the
                // filtered position are reset to -1 directly; moveToPosition cannot step back to
                // -1.
                super.moveToPosition(-1);
                position = -1;
            } else {
                moveToPosition(oldPosition);
            }
            
            assert passedIds.size() == super.getCount() - filteredIds.size();
        }
        
        // Without an "_id" column no ids are cached, so the unfiltered count of the wrapped cursor
        // is returned.
        return (idColumn < 0) ? super.getCount() : passedIds.size();
    }
    
    private boolean passesFilter() {
        if(idColumn < 0) {
            return predicate.apply(this);
        } else {
            try {
                // A cached id returns at once without running the predicate again, for example
                // when a row is revisited while moving backward.
                long id = getLong(idColumn);
                if (passedIds.contains(id)) {
                    return true;
                } else if (filteredIds.contains(id)) {
                    return false;
                }

                boolean ret = predicate.apply(this);
                if (ret) {
                    passedIds.add(id);
                } else {
                    filteredIds.add(id);
                }
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                // If the id cannot be read, the stack trace is printed and the predicate is
                // evaluated without caching, so the row does not add to the count.
                return predicate.apply(this);
            }
        }
    }
    
}
