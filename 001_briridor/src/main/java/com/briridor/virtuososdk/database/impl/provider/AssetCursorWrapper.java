/*
 * Presents a row set from an underlying asset cursor under a client-chosen column list, so client
 * column i may sit at a different index in the wrapped cursor. The constructor builds the
 * name-to-index map, the client-to-underlying index array and the set of client indexes written as
 * longs. It also caches the indexes of columns that some getters read or rewrite. Typed getters
 * translate the client index, but some also compute values: currentSize goes through getLong, the
 * fraction column is derived per asset type, and playlist strings are rebuilt by CommonUtil.
 * fillWindow copies rows into a CursorWindow through those getters.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.annotation.SuppressLint;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cursor wrapper that exposes the underlying asset cursor through the client
 * column projection.
 *
 */
@SuppressLint("DefaultLocale")
public class AssetCursorWrapper extends CursorWrapper implements CrossProcessCursor {

    /**
     * Internal class to manage mapping indexes between the mapped and actual columns.
     */
    protected final class ColumnMapper
    {
        /**
         * Client (projection) index of the column, or -1 when the client did not ask for it; for
         * some cached columns the constructor replaces -1 with the underlying index.
         */
        private int mappedIndex;
        /**
         * Index of the column in the wrapped cursor, which is what super getters need.
         */
        private int actualIndex;
        public ColumnMapper(int mapIndex, int actualIndex)
        {
            this.actualIndex = actualIndex;
            mappedIndex = mapIndex;
        }
        public int getActual()
        {
            return actualIndex;
        }
        public int getMapped()
        {
            return mappedIndex;
        }
    }
    // column name to its actual and mapped indexes
    final protected Map<String, ColumnMapper> mMapper;
    // client column index to actual cursor column index
    final protected int[][] mIndexMapper;
    // for fields that are longs and not shorts or ints
    final protected Set<Integer> longFields;
    // cached or specific mapped indexes
    final protected ColumnMapper mFilePathIndex, mEADIndex, mEAPIndex, mStartWinIndex,
    mEndWinIndex, mFirstPlayIndex, mCompletionIndex, mAssetTypeIndex, mAssetURLIndex,
    mPlaylistIndex, mCurrentSizeIndex, mSumSizeIndex, mHlsCompletedIndex, mExpectedSizeIndex,
    mHlsTotalIndex, mDownloadStatusIndex, mAudioBitrateIndex, mAssetUuidIndex, mAssetSubTypeIndex,
    mFractionComplete, mContentLength, mAssetDownloadLimitIndex;
    /**
     * Client projection; its order defines the client indexes used by every public getter, and its
     * length is what getColumnCount reports.
     */
    final protected String[] mClientColumns;
    
    /**
     * Passed to CommonUtil.createPlaylistFile when getString rebuilds the playlist value.
     */
    protected final String mAuthority;
    
    /**
     * Walks every underlying column once, so columns the client asks for but the wrapped cursor
     * lacks never enter mMapper and report -1 from getColumnIndex. indexOf takes the first match,
     * so a name repeated in the client list maps only its first position. Example: client columns
     * {"uuid","playlist"} over a cursor with _id, uuid and playlist at 0, 1 and 2 give
     * mIndexMapper[0][0]=1 and mIndexMapper[1][0]=2, with mPlaylistIndex mapped to 1.
     */
    public AssetCursorWrapper(Cursor cursor, String aAuthority, String[] aColumns)
    {
        super(cursor);
        mAuthority = aAuthority;
        mMapper = new HashMap<String, ColumnMapper>();
        // One slot per client column; the constructor loop fills the slot for each client column
        // that the wrapped cursor has.
        mIndexMapper = new int[aColumns.length][1];
        mClientColumns = aColumns;
        longFields = new HashSet<Integer>();
        
        // Cached mappers start at -1 so a column absent from the wrapped cursor keeps both indexes
        // at -1.
        mFilePathIndex = new ColumnMapper(-1, -1);
        mEADIndex = new ColumnMapper(-1, -1);
        mEAPIndex = new ColumnMapper(-1, -1);
        mStartWinIndex = new ColumnMapper(-1, -1);
        mEndWinIndex = new ColumnMapper(-1, -1);
        mFirstPlayIndex = new ColumnMapper(-1, -1);
        mCompletionIndex = new ColumnMapper(-1, -1);
        mAssetTypeIndex = new ColumnMapper(-1, -1);
        mPlaylistIndex = new ColumnMapper(-1, -1);
        mAssetURLIndex = new ColumnMapper(-1, -1);
        mCurrentSizeIndex = new ColumnMapper(-1, -1);
        mSumSizeIndex = new ColumnMapper(-1, -1);
        mHlsCompletedIndex = new ColumnMapper(-1, -1);
        mExpectedSizeIndex = new ColumnMapper(-1, -1);
        mHlsTotalIndex = new ColumnMapper(-1, -1);
        mDownloadStatusIndex = new ColumnMapper(-1, -1);
        mAudioBitrateIndex = new ColumnMapper(-1, -1);
        mAssetUuidIndex = new ColumnMapper(-1, -1);
        mAssetSubTypeIndex = new ColumnMapper(-1, -1);
        mFractionComplete = new ColumnMapper(-1, -1);
        mContentLength = new ColumnMapper(-1, -1);
        mAssetDownloadLimitIndex = new ColumnMapper(-1, -1);
        
        List<String> clientList = Arrays.asList(aColumns);
        for (String column : cursor.getColumnNames()) {
            int cursorIndex = cursor.getColumnIndex(column);
            final int pos = clientList.indexOf(column);
            mMapper.put(column, new ColumnMapper(pos, cursorIndex));
            if (pos >= 0) {
                mIndexMapper[pos][0] = cursorIndex;
            }
            if (column.equals("filePath")) {
                mFilePathIndex.actualIndex = cursorIndex;
                // The getters compare this mapped index, like those of currentSize, playlist and
                // the fraction, with client indexes, so it keeps -1 when the client projection
                // lacks the column. The other mapped indexes fall back to the underlying index.
                mFilePathIndex.mappedIndex = pos;
            } else if (column.equals("ead")) {
                mEADIndex.actualIndex = cursorIndex;
                mEADIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("eap")) {
                mEAPIndex.actualIndex = cursorIndex;
                mEAPIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("startWindow")) {
                mStartWinIndex.actualIndex = cursorIndex;
                mStartWinIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("endWindow")) {
                mEndWinIndex.actualIndex = cursorIndex;
                mEndWinIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("firstPlayTime")) {
                mFirstPlayIndex.actualIndex = cursorIndex;
                mFirstPlayIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("completeTime")) {
                mCompletionIndex.actualIndex = cursorIndex;
                mCompletionIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("contentType")) {
                mAssetTypeIndex.actualIndex = cursorIndex;
                mAssetTypeIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("playlist")) {
                mPlaylistIndex.actualIndex = cursorIndex;
                mPlaylistIndex.mappedIndex = pos;
            } else if (column.equals("assetUrl")) {
                mAssetURLIndex.actualIndex = cursorIndex;
                mAssetURLIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("uuid")) {
                mAssetUuidIndex.actualIndex = cursorIndex;
                mAssetUuidIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("audio_bitrate")) {
                mAudioBitrateIndex.actualIndex = cursorIndex;
                mAudioBitrateIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("currentSize")) {
                mCurrentSizeIndex.actualIndex = cursorIndex;
                mCurrentSizeIndex.mappedIndex = pos;
                if (pos != -1) {
                    // longFields holds client indexes, so fillWindow writes this column with
                    // putLong rather than putString.
                    longFields.add(pos);
                }
            } else if (column.equals("expectedSize")) {
                mExpectedSizeIndex.actualIndex = cursorIndex;
                mExpectedSizeIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("hlsFragmentCompletedCount")) {
                mHlsCompletedIndex.actualIndex = cursorIndex;
                mHlsCompletedIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("hlsFragmentCount")) {
                mHlsTotalIndex.actualIndex = cursorIndex;
                mHlsTotalIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("errorType")) {
                mDownloadStatusIndex.actualIndex = cursorIndex;
                mDownloadStatusIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("subContentType")) {
                mAssetSubTypeIndex.actualIndex = cursorIndex;
                mAssetSubTypeIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
            } else if (column.equals("activePercentOfDownloads")) {
                mFractionComplete.actualIndex = cursorIndex;
                mFractionComplete.mappedIndex = pos;
            } else if (column.equals("contentLength")) {
                mContentLength.actualIndex = cursorIndex;
                mContentLength.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("assetDownloadLimit")) {
                mAssetDownloadLimitIndex.actualIndex = cursorIndex;
                mAssetDownloadLimitIndex.mappedIndex = pos == -1 ? cursorIndex : pos;
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("errorCount")) {
                // These columns need no cached mapper, only the long handling in fillWindow.
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("queuePosition")) {
                if (pos != -1) {
                    longFields.add(pos);
                }
            } else if (column.equals("durationSeconds")) {
                if (pos != -1) {
                    longFields.add(pos);
                }
            }
        }
    }

    /**
     * 
     * @param aAssetType retrieved with an actual column reference
     * @return double between 0 and 1
     */
    private double computeFractionComplete(int aAssetType) {
        // Type 1 divides current size by expected size, falling back to content length when
        // expected size is not positive. Example: current 250 and expected 1000 give 0.25, and
        // expected 0 with content length 500 gives 0.5. Type 4 reads the stored fraction, and any
        // other type gives 0.
        double returnDouble = 0;
        if (aAssetType == 1) {
            // The long is widened to float, so the later division is floating point instead of
            // integer division.
            float cl = super.getLong(mExpectedSizeIndex.actualIndex);
            if (cl <= 0) {
                cl = super.getLong(mContentLength.actualIndex);
            }
            if (cl > 0) {
                returnDouble = super.getLong(mCurrentSizeIndex.actualIndex)/cl;
            }
        } else if (aAssetType == 4) {
            if (mFractionComplete.getActual() > -1) {
                // the stored long holds the raw bits of a double
                CommonUtil.AtomicDouble atomicD = new CommonUtil.AtomicDouble();
                // Passing the fraction column's own mapped index always matches the first branch
                // of getLong(int, int), which then reads the underlying column even when the
                // client projection has no fraction column and the mapped index is -1.
                atomicD.setRawLongBits(this.getLong(mFractionComplete.mappedIndex, aAssetType));
                returnDouble = atomicD.doubleValue();
            }
        }
        return returnDouble;
    }

    /**
     * Checks if this column index is valid
     * -- also checks if the date range and time limits have been broken, and if so, invalidates
     * @param aColNum
     * @return true if OK else invalid thus return null
     */
    protected boolean isAccessible(int aColNum)
    {
        // The bound is the wrapped cursor's column count, not the client count that getColumnCount
        // returns. A -1 index returns false first, so a filePath or playlist mapper whose mapped
        // index is -1 never matches the window check below.
        if (aColNum == -1 || aColNum >= super.getColumnCount())
            return false;
        // if filepath is used for playlist but download has expired or has an error.
        if ((aColNum == mFilePathIndex.mappedIndex) || (aColNum == mPlaylistIndex.mappedIndex))
        {
            // Times are compared in seconds, so now is derived from milliseconds. Example: start
            // 100, now 150 and an effectiveExpiry result of 150 fail, because expiry <= now.
            long complete = super.getLong(mCompletionIndex.actualIndex);
            long expiry = PermissionManager.effectiveExpiry(super.getLong(mEADIndex.actualIndex), super.getLong(mEAPIndex.actualIndex), super.getLong(mEndWinIndex.actualIndex), complete, super.getLong(mFirstPlayIndex.actualIndex));
            long now = System.currentTimeMillis() / 1000;
            long start = super.getLong(mStartWinIndex.actualIndex);
            // file outside of window.  just return null
            if ((start > now) || (expiry <= now)) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("File outside of window e: %s, n: %s, s: %s", expiry, now, start);
                return false;
            }
            if (aColNum == mFilePathIndex.mappedIndex) {
                // if the file doesn't exist, return null value.
                final String filePath = super.getString(mFilePathIndex.actualIndex);
                // An empty or null path skips the existence check and falls through to true.
                if (!TextUtils.isEmpty(filePath)) {
                    final File f = new File(filePath);
                    return f.exists();
                }
            }
        }
        return true;
    }
    
    @Override
    public byte[] getBlob(int columnIndex) 
    {
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        // The client index is translated before reading, and the same holds for isNull and for the
        // fallback path of every typed getter.
        return super.getBlob(actualColumn);
    }

    @Override
    public int getColumnCount() {
        // Reports the client projection size, so fillWindow and callers iterate client columns
        // rather than underlying ones.
        return mClientColumns.length;
    }

    
    /**
     * Finds the client (mapped) index of the given column name.
     * @param aColumnName String value of desired key's internal value
     * @return the mapped index, or -1 if invalid
     */
    protected int getMappedColumnIndex(String aColumnName) 
    {
        // Gives the mapped index stored by the constructor, which is -1 for a column present only
        // in the wrapped cursor.
        final ColumnMapper map = mMapper.get(aColumnName);
        if (map != null) {
            return map.getMapped();
        }
        return -1;
    }
    
    /**
     * Finds the index of the given column name in the underlying cursor
     * @param aColumnName
     * @return the actual index which can be passed to cursor methods, or -1 if invalid
     */
    protected int getActualColumnIndex(String aColumnName) 
    {
        // Gives the wrapped cursor's index even when the client projection leaves the column out.
        final ColumnMapper map = mMapper.get(aColumnName);
        if (map != null) {
            return map.getActual();
        }
        return -1;
    }
    
    
    /**
     * No bounds check; an index outside the client projection throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int getActualFromMappedIndex(int aIndex) 
    {
        return mIndexMapper[aIndex][0];
    }
    
    @Override
    public double getDouble(int columnIndex) {
    	// currentSize is routed through getLong so every numeric getter returns the same long
    	// value for it.
    	if(columnIndex == mCurrentSizeIndex.getMapped()) {
    		return this.getLong(columnIndex);
    	}
    	if (columnIndex == mFractionComplete.getMapped()) {
    	    // The fraction is computed on each call from the row's contentType rather than read as
    	    // a stored double.
    	    int type = super.getInt(mAssetTypeIndex.actualIndex);
    	    return computeFractionComplete(type);
    	}
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        return super.getDouble(actualColumn);
    }
    
    @Override
    public float getFloat(int columnIndex) {
    	if(columnIndex == mCurrentSizeIndex.getMapped()) {
    		return this.getLong(columnIndex);
    	}
    	if (columnIndex == mFractionComplete.getMapped()) {
            int type = super.getInt(mAssetTypeIndex.actualIndex);
            return (float)computeFractionComplete(type);
        }
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        return super.getFloat(actualColumn);
    }

    @Override
    public int getInt(int columnIndex) {
    	if(columnIndex == mCurrentSizeIndex.getMapped()) {
    		// The long is narrowed, so values above Integer.MAX_VALUE wrap.
    		return (int) this.getLong(columnIndex);
    	}
        final int actualColumn = getActualFromMappedIndex(columnIndex);
    	return super.getInt(actualColumn);
    }
    
    
    /**
     * The fraction column returns the raw stored long, which computeFractionComplete decodes as
     * the bits of a double; every other index is translated and read directly. aType does not
     * affect the result.
     */
    public long getLong(int aColumnIndex, int aType)
    {
        if (aColumnIndex == mFractionComplete.getMapped()) {
            long returnableLong = super.getLong(mFractionComplete.actualIndex);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Fraction Complete actual value: %s", returnableLong);
            }
            return returnableLong;
        }
        final int actualColumn = getActualFromMappedIndex(aColumnIndex);
        return super.getLong(actualColumn);
    }

    @Override
    public long getLong(int aColumnIndex) {
        // The value read here is the row's contentType, not a column index, despite the variable
        // name.
        int actualColumn = super.getInt(mAssetTypeIndex.actualIndex);
        return getLong(aColumnIndex, actualColumn);
    }

    @Override
    public short getShort(int columnIndex) {
        
        if(columnIndex == mCurrentSizeIndex.getMapped()) {
            long result = this.getLong(columnIndex);
            // Narrowing keeps the low 16 bits, so 70000 becomes 4464.
            return (short) result;
        }
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        return super.getShort(actualColumn);
        
    }

    @Override
    public String getString(int columnIndex) {
        // The stored value is read first and is also the input to the playlist rewrite below.
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        String returnString = super.getString(actualColumn);
        if (mPlaylistIndex.getMapped() == columnIndex) {
        	final int type = super.getInt(mAssetSubTypeIndex.actualIndex);
        	final long bitrate = super.getLong(mAudioBitrateIndex.actualIndex);
        	//get asset uuid
        	final String uuid = super.getString(mAssetUuidIndex.actualIndex);
        	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
            	CnCLogger.Log.v("Getting playlist for file: "+returnString);
            	CnCLogger.Log.v("Asset Id is: " + uuid + " and audio bitrate for file is: "+bitrate);
        	}
            
            // Subtype 4 selects one of two type codes depending on whether an audio bitrate is
            // stored; other subtypes pass their own value as the code.
            if(type == 4) {           
            	if(bitrate <=0) {
            		// The returned value replaces the stored playlist string for the client.
            		returnString = CommonUtil.createPlaylistFile("", returnString, mAuthority, uuid, 6);
            	} else {
            		returnString = CommonUtil.createPlaylistFile("", returnString, mAuthority, uuid, 7);
            	}
            }
            else {
            	returnString = CommonUtil.createPlaylistFile("", returnString, mAuthority, uuid, type);
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d(getClass().getName(), "Generated dynamic manifest URL: " + returnString);
            }
       }
        return returnString;
    }

    @Override
    public boolean isNull(int columnIndex) {
        final int actualColumn = getActualFromMappedIndex(columnIndex);
        return super.isNull(actualColumn);
    }

    /**
     * Returns the 0-based index for the given column name, or -1 if the column doesn't exist.
     * @param columnName String value of desired key's actual value
     */
    @Override
    public int getColumnIndex(String columnName) {
        // Returns a client index, which is what every other public getter expects.
        return getMappedColumnIndex(columnName);
    }

    /**
     * Returns the column index of a column, or throws Illegal Argument Exception
     * @param columnName String value of desired key's actual value
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) {
        // Any name not in the client projection reaches the throw, even if the wrapped cursor has
        // it.
        int index = getColumnIndex(columnName);
        if (index != -1)
            return index;
        throw new IllegalArgumentException("Invalid Column " + columnName);
    }

    /**
     * Returns the column name of a client column
     */
    @Override
    public String getColumnName(int columnIndex) {
        // Out-of-range indexes return null rather than throwing.
        if (columnIndex >= 0 && columnIndex < mClientColumns.length)
            return mClientColumns[columnIndex];
        return null;
    }

    @Override
    public String[] getColumnNames() {
        
        // The client's own array is returned, so changes to it show up in this wrapper.
        return mClientColumns;
    }

    @SuppressLint("NewApi")
	@Override
	public void fillWindow(int position, CursorWindow window) {
	
    	// A position equal to getCount passes; moveToNext then finds no row, and the window is
    	// left cleared and empty.
    	if (position < 0 || position > getCount()) {
    	    return;
    	}
    	CursorWindow finalWindow = window;
    	// The acquired reference keeps the window alive while rows are written and is balanced by
    	// the release in the finally block.
    	finalWindow.acquireReference();
    	try {
    	    // Starting one row before the position lets the first moveToNext land on the requested
    	    // row.
    	    moveToPosition(position - 1);
    	    finalWindow.clear();
    	    finalWindow.setStartPosition(position);
    	    int columnNum = getColumnCount();
    	    finalWindow.setNumColumns(columnNum);
    	    while (moveToNext() && finalWindow.allocRow()) {
    	        for (int i = 0; i < columnNum; i++) {
    	            boolean success;
    	            // The fraction column is written as a double because its stored form is raw
    	            // long bits.
    	            if(mFractionComplete.getMapped() == i) {
    	            	int type = super.getInt(mAssetTypeIndex.actualIndex);
        	            double fractionComplete = computeFractionComplete(type);
	                    success = finalWindow.putDouble(fractionComplete, getPosition(), i);
    	            } else if (longFields.contains(i)) {
    	                // getLong applies the same currentSize and fraction handling as direct
    	                // callers.
    	                long lv = getLong(i);
    	                success = finalWindow.putLong(lv, getPosition(), i);
    	            } else {
    	                // Every remaining column is copied as its string form, so playlist values
    	                // go out already rewritten.
    	                String field = getString(i);
    	                if (field != null) {
    	                    success = finalWindow.putString(field, getPosition(), i);
    	                } else {
    	                    success = finalWindow.putNull(getPosition(), i);
    	                }
    	            }
    	            if (!success) {
    	                // Drops the partly written row; the break ends only the column loop, and
    	                // the while condition then tries the next row.
    	                finalWindow.freeLastRow();
    	                break;
    	            }
    	        }
    	    }
         } catch (IllegalStateException e){
             // simply ignore it
         } finally {
    	        finalWindow.releaseReference();
         }
    }

	@Override
	public CursorWindow getWindow() {
		// No window is held, so rows reach a window only through fillWindow.
		return null;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Every move is accepted without preparing data, since each getter reads the wrapped
		// cursor on demand.
		return true;
	}

    public static final String[] CLIENT_FULL_PROJECTION() {
        // A new array is built on each call, so callers may change it freely. It includes every
        // column that the constructor handles specially.
        return new String[] { "_id", "contentType", "uuid", "assetUrl",
                "assetId", "contentLength", "mimeType",
                "creationTime", "modifyTime", "completeTime",
                "httpStatusCode", "hlsFragmentCount", "hlsFragmentCompletedCount",
                "bitrate", "audio_bitrate", "targetDuration",
                "filePath", "playlist", "errorType", "errorCount",
                "autoCreated", "subscribed", "feedUuid",
                "hlsdownloadEncryptionKeys", "queuePosition", "eap",
                "ead", "description", "startWindow",
                "endWindow", "firstPlayTime", "customHeaders",
                "currentSize", "expectedSize", "subContentType",
                "unsupportedProtection", "protected", "hasAllLicenses",
                "protectionUuid", "durationSeconds",
                "downloadPermissionResponse", "activePercentOfDownloads",
                "assetDownloadLimit", "fastplay", "fastPlayReady"};
    }
    
}
