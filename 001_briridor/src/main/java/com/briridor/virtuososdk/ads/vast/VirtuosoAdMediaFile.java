package com.briridor.virtuososdk.ads.vast;

import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.vast.parser.VastAd;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile;

/**
 * Class for holding information related to an advertisement media file.
 */
public class VirtuosoAdMediaFile extends VirtuosoFile {
    public VirtuosoAdMediaFile(String adId, VastAd.Linear.MediaFile file, String metaData) {
        super(file.url, adId, -1.0, file.codec, metaData);
        // Both constructors and refresh set the same type, so an object read back from the table
        // ends up with the type it was created with.
        this.setType(9);
    }

    /**
     * Construct a new asset from a cursor to the download table in the database
     * @param c the cursor used to populate the asset
     */
    VirtuosoAdMediaFile(Cursor c) {
        super(c.getString(c.getColumnIndex("assetUrl")), c.getString(c.getColumnIndex("_id")));
        refresh(c);
    }

    /**
     * Refresh attribute values from the cursor
     * @param cursor a cursor to the appropriate row in the downloads table
     */
    void refresh(Cursor cursor) {

        this.setAssetUrl(cursor.getString(cursor.getColumnIndex("assetUrl")));
        this.setAssetId(cursor.getString(cursor.getColumnIndex("_id")));
        this.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
        this.setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
        this.setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
        this.setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
        this.setContentLength(cursor.getLong(cursor.getColumnIndex("contentLength")));
        // The errorType column holds the download status, read as a long and narrowed to int.
        this.setDownloadStatus((int)cursor.getLong(cursor.getColumnIndex("errorType")));
        this.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
        // uuid is never stored, always ""
        this.setUuid("");
        this.setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));

        // Only a stored value of exactly 1 counts as pending; 0 or any other value reads as not
        // pending.
        boolean pending = cursor.getShort(cursor.getColumnIndex("pending")) == 1;
        this.setPending(pending);
        this.setType(9);
        // The same _id column also supplies the asset id as a string.
        this.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        this.setCompletionTime(cursor.getLong(cursor.getColumnIndex("completeTime")));
        this.setClientProviderAuth(cursor.getString(cursor.getColumnIndex("clientAuthority")));
        this.setContentState(cursor.getInt(cursor.getColumnIndex("contentState")));
        this.setStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));

        // The permission code and response are not columns, so every refresh resets them.
        this.setDownloadPermissionCode(0);
        this.setPermissionResponse(null);            
    }


    @Override
    public ContentValues getContentValues(){

        // This holds neither _id nor modifyTime.
        ContentValues c = new ContentValues();
        c.put("assetUrl", this.getAssetURL());
        c.put("metadata", getMetadata());
        c.put("errorType", getDownloadStatus());
        c.put("expectedSize", getExpectedSize());
        c.put("contentLength", getContentLength());
        c.put("currentSize", getCurrentSize());
        c.put("filePath", internalFilePath());
        c.put("mimeType", getExpectedMimeType());
        c.put("errorCount", getErrorCount());
        c.put("pending", isPending());
        c.put("completeTime", getCompletionTime());
        c.put("clientAuthority", clientProviderAuth());
        c.put("contentState", getContentState());
        c.put("httpStatusCode", getLastStatusCode());
        return c;
    }

    /**
     * Gets the content values used to update a row in the database that is associated with this asset.
     * @return the content values
     */
    public ContentValues getDownloadUpdateContentValues(){

        // This is a subset for updates that leaves assetUrl, metadata, clientAuthority and
        // contentState unchanged.
        ContentValues c = new ContentValues();
        c.put("errorType", getDownloadStatus());
        c.put("currentSize", getCurrentSize());
        c.put("expectedSize", getExpectedSize());
        c.put("contentLength", getContentLength());
        c.put("filePath", internalFilePath());
        c.put("mimeType", getExpectedMimeType());
        c.put("errorCount", getErrorCount());
        c.put("pending", isPending());
        c.put("completeTime", getCompletionTime());
        c.put("httpStatusCode", getLastStatusCode());
        // modifyTime is in whole seconds, so 1700000000999 ms is stored as 1700000000.
        c.put("modifyTime", System.currentTimeMillis() / 1000L);
        return c;
    }

}
