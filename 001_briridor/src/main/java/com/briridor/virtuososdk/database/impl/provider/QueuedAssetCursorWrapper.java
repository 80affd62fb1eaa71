/*
 * Makes an asset cursor readable only for columns that appear in the full client projection. The
 * constructor builds a per-column lookup table once, and every getter checks it before delegating
 * to the parent. Typed getters throw for rejected columns. getString and isNull instead behave as
 * if the value were null, and they also require the parent's isAccessible check.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public class QueuedAssetCursorWrapper extends AssetCursorWrapper {

	/**
	 * One entry per client projection column, true when that column's name is in the full client
	 * projection; it is not changed after construction.
	 */
	protected final boolean [] mValidIndexMap;

	public QueuedAssetCursorWrapper(Cursor cursor, String authority, String []clientProjection) {
		super(cursor, authority, clientProjection);
		mValidIndexMap = new boolean[clientProjection.length];

		List<String> projection = Arrays.asList(AssetCursorWrapper.CLIENT_FULL_PROJECTION());
		for (int i=0; i < clientProjection.length; ++i) {
			// Names come from getColumnName on this cursor, so position i here must line up with
			// position i of the client projection.
			mValidIndexMap[i] = projection.contains(getColumnName(i)) ? true : false;
		}

	}
    
    /**
     * Returns true if the requested column of the client projection is part of the client full projection.
     * 
     * @param columnIndex the requested column index in the client projection
     * @return true if the column is valid, otherwise false.
     */
    protected boolean isValid(int columnIndex) {
    	// Example: with a three-column projection, index 3 fails the length check and returns
    	// false instead of reading past the array.
    	return (columnIndex<mValidIndexMap.length && mValidIndexMap.length > 0 && mValidIndexMap[columnIndex]) ? true : false;
    }

	@Override
	public byte[] getBlob(int columnIndex) {
		if (isValid(columnIndex))
			return super.getBlob(columnIndex);
		// A rejected column surfaces as NullPointerException for typed getters rather than as a
		// default value.
		throw new NullPointerException();
	}

	@Override
	public double getDouble(int columnIndex) {
		if (isValid(columnIndex))
			return super.getDouble(columnIndex);
		throw new NullPointerException();
	}

	@Override
	public float getFloat(int columnIndex) {
		if (isValid(columnIndex))
			return super.getFloat(columnIndex);
		throw new NullPointerException();
	}

	@Override
	public int getInt(int columnIndex) {
		if (isValid(columnIndex))
			return super.getInt(columnIndex);
		throw new NullPointerException();
	}

	@Override
	public long getLong(int columnIndex) {
		if (isValid(columnIndex))
			return super.getLong(columnIndex);
		throw new NullPointerException();
	}

	@Override
	public short getShort(int columnIndex) {
		if (isValid(columnIndex))
			return super.getShort(columnIndex);
		throw new NullPointerException();
	}

	@Override
	public String getString(int columnIndex) {
		// Failing either check yields null instead of an exception.
		if (isValid(columnIndex) && isAccessible(columnIndex))
			return super.getString(columnIndex);
		return null;
	}

	@Override
	public boolean isNull(int columnIndex) {
		// Hidden or unknown columns report as null, matching getString.
		if (isValid(columnIndex) && isAccessible(columnIndex))
			return super.isNull(columnIndex);
		return true;
	}


}
