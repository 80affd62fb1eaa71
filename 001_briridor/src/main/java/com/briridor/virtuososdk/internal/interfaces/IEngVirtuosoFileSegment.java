package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;

/**
 * Engine view of one segment. Its setters change state in memory; update and saveOnCompleteMessage
 * write it through the given Context.
 */
public interface IEngVirtuosoFileSegment extends ISegment, IDownloadable {
	/**
	 * Sets the expected size of this segment
	 */
	@Override
	public void setExpectedSize(double expectedSize);

	/**
	 * Sets the current size of this segment
	 */
	@Override
	public void setCurrentSize(double currentSize);

	/**
	 * Sets the content length of this segment
	 */
	@Override
	public void setContentLength(double contentLength);

	/**
	 * Sets the pending flag of this segment
	 * @param b the pending state to set
	 */
	public void setPending(boolean b);

	/**
	 * Sets the download status of this segment
	 */
	@Override
	public void setDownloadStatus(int inStatus);

	/**
	 * Sets the type of this segment
	 * @param i new type to set.
	 */
	public void setType(int i);

	/**
	 * Set the subType of this segment
	 * @param mappedSubtype new mappedSubType to set.
	 */
	public void setSubtype(String mappedSubtype);


	/**
	 * Set the marked complete state of this segment.
	 * @param state marked complete state to set
	 */
	public void setMarkedComplete(boolean state);

	/**
	 * Sets the remote path of this segment
	 * @param payloadUrl new remote path to set
	 */
	public void setRemotePath(String payloadUrl);

	/**
	 * Return the updated content values.
	 * @param fromMarkComplete set true if the update is generated from MarkComplete.
	 */
	public ContentValues updatevalues(boolean fromMarkComplete);

	/**
	 * Sets the current size of this segment to expected size
	 */
	void markComplete();

	public boolean update(Context context, boolean includeNilAssets);

	boolean saveOnCompleteMessage(Context context);

    /**
     * Sets the file path local to the Inventory execution directory
     * @param filePath File path For the Asset. Set after file download
     */
    void setFilePath(String filePath);

	/**
	 * Reset the file path to its default value.
	 */
	void generateFilePath();

	/**
     * Return the duration of this segment
     */
    public long getDuration();

	/**
	 * Return the type of this segment
	 */
	public int getType();

	/**
	 * Return the subType of this segment
	 */
	public String getSubtype();

	/**
	 * Retrieve the key data for securing data and passing to internal methods.
	 * @return
	 */
	public String encryptData();

	/**
	 * Retrieve the encryption method used
	 * @return
	 */
	public String encryptMethod();

	/**
	 * Internal db file path
	 */
	String internalFilePath();

	/**
	 * Sets a status code for this segment
	 */
	@Override
	void setStatusCode(int statusCode);

	/**
	 * Raw data segments carry tag, data and attributes rather than a download. They link to their
	 * parent by id, which querySegmentsForRawParent uses.
	 */
	boolean isRawDataSegment();

	String getRawTag();

	String getRawData();

	/**
	 * Retrieve the raw parent of this segment
	 * @return
	 */
	int getRawParent();

	int getRawId();

	String getRawAttribs();

	/**
	 * Indicate that this segment, if a data segment, will be marked complete when indexed.
	 * @return
	 */
	boolean isMarkedComplete();

    /**
     * Return the mimetype for this file. This is the fully resolved type of the file and is distinct
     * from the {@link #getType()} and {@link #getSubtype()} methods. The latter are designed to
     * maintain order in the file list and provide categories which form a broad grouping of the
     * mapping type. This method returns the true mime type of the file as it exists in the
     * android file system. It is valuable for external applications to do file operations using
     * the correct system defined file handlers
     * @return the mime type of the file or null if not yet available which should only be the case
     * where the asset has yet to be downloaded
     */
    String getMimeType();
    /**
     * Sets the mime type for this file.
     */
    void setMimeType(String mime);

	/**
	 * Return any set templated subtype tag information
	 * @return
	 */
	String getTemplatedSubtypeSub();

	String getTemplatedSubtypeSubTag();

	/**
	 * Method to override the weighting that calculates the asset progress
	 */
	public double percentWeighting();

	/**
	 * Capitalised name kept as is. It complements percentWeighting when the parent asset's
	 * progress is computed.
	 */
	public double FractionCompleteOfParent();

	boolean containsAd();

	void setContainsAd(boolean aContainsAd);

	boolean updatingAd();

	void setUpdatingAd(boolean aUpdatingAd);

	void setParentUuid(String uuid);

	/**
	 * Copies file details from another segment through the given Context.
	 */
	void copyFileDetails(Context aContext, IEngVirtuosoFileSegment file);

	SegmentPlaybackInfo getPlaybackInfo();

	/**
	 * Index pair; setIndex is the only way to change the value getIndex returns.
	 */
	int	getIndex();
	void setIndex(int aIndex);

	/**
	 * Fast-play type is an int, set through setFastPlayType below. isFastPlay and isFastPlayOnly
	 * are separate queries.
	 */
	int getFastPlayType();

	boolean isFastPlay();

	boolean isFastPlayOnly();

	boolean hasFastPlayExpectedSize();

	void setFastPlayType(int aFastPlayType);

}
