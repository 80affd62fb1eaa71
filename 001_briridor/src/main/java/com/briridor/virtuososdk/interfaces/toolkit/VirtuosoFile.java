/*
 * Models a downloadable single file: it keeps the shared asset fields plus a local path and an
 * expected mime type, and moves them between three forms. refresh loads every field from a file
 * table row, getContentValues writes them back under the same column names, and readFromParcel and
 * writeToParcel pass them through a Parcel with the base fields first. regenerateFilePath moves
 * the path into a newly generated directory while keeping the file name, and getPlaybackURL
 * exposes the file only after a play permission check returns 1.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.FileUtilities;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A single-file asset (kind 1), stored in the file table.
 */
public class VirtuosoFile extends VirtuosoAsset implements IEngVFile {

	/** Local path of the file. */
	String iFilePath;

	/** The mime type the download must have, or null for any. */
	String iMimeType;

	public VirtuosoFile(Parcel in) {
		super(in);
	}

	/**
	 * Builds from the cursor's current row of the file table.
	 */
	public VirtuosoFile(Cursor c) {
		super(1, 1);
		// The cursor must already be positioned on a row and hold every column that refresh reads.
		refresh(c);
	}

	public VirtuosoFile(String aAssetUrl, String aAssetId) {
		super(1, 1);
		iAssetURL = aAssetUrl;
		setAssetId(aAssetId);
	}

	public VirtuosoFile(String aAssetUrl, String aAssetId, double aExpectedSize, String aMimeType, String aMetadata) {
		// Builds on the two-argument form; the metadata goes to iMetaData, which refresh and
		// getContentValues map to the description column.
		this(aAssetUrl, aAssetId);
		iExpectedSize = aExpectedSize;
		iMimeType = aMimeType;
		iMetaData = aMetadata;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// The order must mirror writeToParcel: base fields first, then the path, then the mime
		// type. Reordering either side shifts every later read.
		super.readFromParcel(in);
		iFilePath = readStringProperty(in);
		iMimeType = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		super.writeToParcel(out, flag);
		writeStringProperty(out, iFilePath);
		writeStringProperty(out, iMimeType);
	}

	/**
	 * Reads every field from the cursor's current row.
	 */
	void refresh(Cursor c) {
		// The column names here must match those getContentValues writes, or a saved value will
		// not come back. The table's contentType column is never read, so iType keeps the value it
		// already had.
		iId = c.getInt(c.getColumnIndex("_id"));
		iUuid = c.getString(c.getColumnIndex("uuid"));
		iContentType = c.getInt(c.getColumnIndex("subContentType"));
		clientAuthority = c.getString(c.getColumnIndex("clientAuthority"));
		iAssetId = c.getString(c.getColumnIndex("assetId"));
		iAssetURL = c.getString(c.getColumnIndex("assetUrl"));
		iMetaData = c.getString(c.getColumnIndex("description"));
		iFilePath = c.getString(c.getColumnIndex("filePath"));
		iMimeType = c.getString(c.getColumnIndex("mimeType"));
		iExpectedSize = c.getLong(c.getColumnIndex("expectedSize"));
		iContentLength = c.getLong(c.getColumnIndex("contentLength"));
		iCurrentSize.set(c.getLong(c.getColumnIndex("currentSize")));
		internalUpdateDownloadStatus((int) c.getLong(c.getColumnIndex("errorType")));
		// Only a stored value of exactly 1 counts as pending, and 0 or any other number gives
		// false; the other flag columns below follow the same rule.
		iIsPending = c.getShort(c.getColumnIndex("pending")) == 1;
		iCompletionTime = c.getLong(c.getColumnIndex("completeTime"));
		iContentState = c.getInt(c.getColumnIndex("contentState"));
		iErrorCount = c.getLong(c.getColumnIndex("errorCount"));
		iRetryCount = c.getInt(c.getColumnIndex("hlsRetryCount"));
		iLastStatusCode = c.getInt(c.getColumnIndex("httpStatusCode"));
		iStartWindow = c.getLong(c.getColumnIndex("startWindow"));
		iEndWindow = c.getLong(c.getColumnIndex("endWindow"));
		iEap = c.getLong(c.getColumnIndex("eap"));
		iEad = c.getLong(c.getColumnIndex("ead"));
		iFirstPlayTime = c.getLong(c.getColumnIndex("firstPlayTime"));
		iCustomHeadersJsonString = c.getString(c.getColumnIndex("customHeaders"));
		iFeedUuid = c.getString(c.getColumnIndex("feedUuid"));
		iAutoCreated = c.getInt(c.getColumnIndex("autoCreated")) == 1;
		iSubscribed = c.getInt(c.getColumnIndex("subscribed")) == 1;
		mDownloadPermissionCode = c.getInt(c.getColumnIndex("downloadPermissionCode"));
		// The permission response is stored as a Base64-encoded serialized object and decoded back
		// here, pairing with the serialize call in getContentValues.
		mDownloadPermissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(c.getString(c.getColumnIndex("downloadPermissionResponse")));
		assetDownloadLimit = c.getInt(c.getColumnIndex("assetDownloadLimit"));
		iAdSupport = c.getInt(c.getColumnIndex("adSupport"));
		iSupportFastPlay = c.getInt(c.getColumnIndex("fastplay")) == 1;
		iFastPlayReady = c.getInt(c.getColumnIndex("fastPlayReady")) == 1;
		iAddToQueue = c.getInt(c.getColumnIndex("addedToQueue")) == 1;
	}

	@Override
	public ContentValues getContentValues() {
		// Neither _id nor iId is put, so the row id read in refresh is never written back through
		// these values; contentType carries iType.
		ContentValues cv = new ContentValues();
		cv.put("assetId", getAssetId());
		cv.put("assetUrl", getAssetURL());
		cv.put("description", getMetadata());
		cv.put("uuid", getUuid());
		cv.put("contentType", iType);
		cv.put("subContentType", iContentType);
		cv.put("clientAuthority", clientProviderAuth());
		cv.put("filePath", iFilePath);
		cv.put("mimeType", iMimeType);
		cv.put("errorType", iDownloadErrorType);
		cv.put("expectedSize", getExpectedSize());
		cv.put("contentLength", getContentLength());
		cv.put("currentSize", getCurrentSize());
		cv.put("pending", isPending());
		cv.put("completeTime", getCompletionTime());
		cv.put("contentState", getContentState());
		cv.put("errorCount", iErrorCount);
		cv.put("hlsRetryCount", iRetryCount);
		cv.put("httpStatusCode", iLastStatusCode);
		cv.put("startWindow", getStartWindow());
		cv.put("endWindow", getEndWindow());
		cv.put("eap", getEap());
		cv.put("ead", getEad());
		cv.put("firstPlayTime", getFirstPlayTime());
		cv.put("customHeaders", customHeaderString());
		cv.put("feedUuid", feedUuid());
		cv.put("autoCreated", autoCreated());
		cv.put("subscribed", subscribed());
		cv.put("downloadPermissionCode", mDownloadPermissionCode);
		cv.put("downloadPermissionResponse", Common.Base64Serialization.serialize(mDownloadPermissionResponse));
		cv.put("assetDownloadLimit", getAssetDownloadLimit());
		cv.put("adSupport", adSupport());
		cv.put("fastplay", usesFastPlay());
		cv.put("fastPlayReady", fastPlayReady());
		cv.put("addedToQueue", iAddToQueue);
		return cv;
	}

	@Override
	public String getFilePath() {
		return iFilePath;
	}

	@Override
	public String internalFilePath() {
		return iFilePath;
	}

	@Override
	public void setFilePath(String aFilePath) {
		iFilePath = aFilePath;
	}

	/**
	 * Moves the path under the current storage root, keeping the file name the download has
	 * already given it.
	 */
	@Override
	public void regenerateFilePath(IInternalSettings aSettings, IRegistryInstance aRegistry, Context aContext) {
		String path = FileUtilities.generateFilePath(this, aSettings, aRegistry, aContext);
		// When either path is empty the generated location is used as is. Otherwise only its
		// directory is kept and joined to the current file name. Example: a generated
		// /data/store/x/gen.bin with a current /old/dir/movie.mp4 gives /data/store/x/movie.mp4.
		if (!TextUtils.isEmpty(iFilePath) && !TextUtils.isEmpty(path)) {
			path = new File(new File(path).getParentFile(), new File(iFilePath).getName()).getAbsolutePath();
		}
		iFilePath = path;
	}

	/**
	 * The local file, once the play permission check allows it to be played.
	 *
	 * @return the file's URL, or null when it may not be played or has no path
	 */
	@Override
	public URL getPlaybackURL() throws MalformedURLException {
		// A new PermissionManager is asked on every call. Any result other than exactly 1 denies
		// playback, and so does an empty or null path.
		if (new PermissionManager().canPlay(iUuid) != 1 || TextUtils.isEmpty(iFilePath)) {
			return null;
		}
		// File.toURI resolves a relative path against the working directory, so the result is
		// always an absolute file: URL.
		return new File(iFilePath).toURI().toURL();
	}

	@Override
	public String getExpectedMimeType() {
		return iMimeType;
	}

	@Override
	public void setMimeType(String aMimeType) {
		iMimeType = aMimeType;
	}

	/** A file is its whole download. */
	@Override
	public double percentWeighting() {
		return 1.0;
	}
}
