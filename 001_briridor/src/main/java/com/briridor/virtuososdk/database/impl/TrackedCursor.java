package com.briridor.virtuososdk.database.impl;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * A cursor implementation that tracks the number of open cursors to enable automatic closure of the
 * sqlite database structure when the last open cursor is closed. Returned by the CursorFactory.newCursor method.
 * 
 *
 */
class TrackedCursor extends SQLiteCursor
{

	/**
	 * Shared by every TrackedCursor instance, so it counts open cursors across all databases using
	 * the factory.
	 */
	private static int openCount = 0;
	/**
     * Creates a cursor and registers it in the open cursor count.
     *
     * @param db
     *            the database that this cursor is associated with.
     * @param driver
     *            the SQLCursorDriver object associated with this cursor.
     * @param editTable
     *            the name of the table used for this query.
     * @param query
     *            the {@link SQLiteQuery} object associated with this cursor.
     */
    public TrackedCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                          String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
        int count;
        // Logs only once more than 25 cursors are open and DEBUG logging is enabled.
        if ((count = incrementOpenCount()) > 25 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
        	CnCLogger.Log.d("Cursor created, open: " + count);
        }
         
    }

	private static synchronized int incrementOpenCount() {
		// The first cursor opened withdraws any pending close request. This is skipped while no
		// helper exists.
		if (openCount == 0 && VSdkDb.getHelper() != null) {
			VSdkDb.getHelper().setCloseRequested(false);
		}
		return ++openCount;
	}
	
	private static synchronized int decrementOpenCount() {
		--openCount;
		// Closing the last open cursor asks the helper to close the database.
		if (openCount == 0 && VSdkDb.getHelper() != null) {
			VSdkDb.getHelper().setCloseRequested(true);
		}
		return openCount;
	}
	
	@Override
	public synchronized void close() {
		// A repeated close call is ignored, so one cursor never decrements the count twice.
		if (!isClosed()) {
			super.close();
			int count;
			if ((count = decrementOpenCount()) > 25 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	        	CnCLogger.Log.d("Cursor closed, open: " + count);
	        }
		}
	}

	
}
