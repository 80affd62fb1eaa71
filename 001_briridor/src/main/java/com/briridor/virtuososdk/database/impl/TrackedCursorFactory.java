/*
 * Hands SQLiteDatabase cursors that share one static open count, which clears the helper's close
 * request on the first open and sets it at the last close.
 */
package com.briridor.virtuososdk.database.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * A factory class used to create tracked database cursors.
 *
 */
class TrackedCursorFactory implements SQLiteDatabase.CursorFactory
{
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        // Each call builds a new TrackedCursor, whose constructor adds one to the open count.
        return new TrackedCursor(db, masterQuery, editTable, query);
    }
}
