package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * One downloadable part of a segmented asset.
 */
public interface ISegment {

	/** @return the uuid of the asset the segment belongs to */
	String getParentUuid();

	/** @return the database id */
	int getId();

	/** @return the local file path */
	String getFilePath();

	/** @return the download status */
	int getDownloadStatus();

	/** @return the remote url */
	String getRemotePath();

	/** @return true if the segment holds an encryption key */
	boolean isEncryptionSegment();

	/** @return the expected size in bytes */
	double getExpectedSize();

	/** @return true while the segment is waiting to download */
	boolean isPending();

	/** @return the bytes downloaded so far */
	double getCurrentSize();

	/** @return the size the server gave in Content-Length */
	double getContentLength();

	/** Sets the headers sent with the segment's request. */
	void setCustomHeaders(Bundle headers);

	/** @return the headers sent with the segment's request */
	Bundle getCustomHeaders();

	/** @return the last HTTP status code */
	int getLastStatusCode();
}
