package com.briridor.virtuososdk.client;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The segmented asset interface, represents a content to be downloaded by the SDK that is composed of individual segments.
 */
public interface ISegmentedAsset extends IAsset {
	/** @return the client-side ad tag URL from the registered ad URL resolvers, or null. */
	URL getAdsURL();


	/**
	 * Value replacing duration to indicate that it is unknown
	 */
	public static final long DURATION_UNKNOWN = -1;

	/**
	 * Size, in bytes, of the asset.
	 * @return a double representing the number of bytes that are expected to be downloaded
	 * to complete this file.
	 */
	@Override
	public double getExpectedSize();
	
	/**
	 * 
	 * @return total segments complete
	 */
	public int getTotalSegmentsComplete();
	
	/**
	 * 
	 * @return segment error count
	 */
	public int getSegmentErrorCount();
	
	/**
	 * 
	 * @return total segments
	 */
	public int getTotalSegments();
	
	/**
	 * Add segments to the parent for eventual download, in download order.
	 * 
	 * Returns the count of segments added at this time
	 * 
	 * @param segmentUris FQ URIs of each segment
	 * 
	 * @return segment count
	 */
	public int addSegments(java.util.List<String> segmentUris);
	
	/**
	 * Add segments to the parent for eventual download, in download order.
	 * 
	 * Returns the count of segments added at this time
	 * 
	 * @param context
	 * @param segmentUris FQ URIs of each segment
	 * 
	 * @return segment count
	 */
	public int addSegments(Context context, java.util.List<String> segmentUris);

	/**
	 * List of all ISegments attached to a segmented parent.
	 * 
	 * @return segment list
	 */
	public java.util.List<ISegment> getSegments();
	
	/**
	 * List of all ISegments attached to a segmented parent.
	 * 
	 * @param context
	 * 
	 * @return segment list 
	 */
	public java.util.List<ISegment> getSegments(Context context);
	
	/**
	 * Returns the download segments.
	 * @return a list of segments
	 */
	public java.util.List<ISegment> getDownloadSegments(Context context);

	/**
	 * The base directory, on disk, where files from this segmented file are stored.
	 * @return base directory name
	 */
    public String getLocalBaseDir();

    /**
     * Returns a constant indicating the stream type of this segmented asset
     * One of SEG_FILE_TYPE_HLS, SEG_FILE_TYPE_HSS, SEG_FILE_TYPE_MPD
     * @return the file type as an integer
     */
	public int segmentedFileType();

	/**
	 * Value representing the bit rate of the stream.
	 * @return bit rate of the stream
	 */
	public long getBitRate();
	
	/**
	 * Value representing the audio bit rate of the stream.
	 * @return the audio bit rate
	 */
	public long getAudioBitRate();
	
	/**
	 * Value representing the resolution of the stream.
	 * @return bit rate resolution
	 */
	public String getResolution();
	
	/**
	 * Value representing the target duration of the asset.
	 * @return target duration
	 */
	public long getTargetDuration();
	
	/**
	 * Value representing the play duration of the asset.
	 * @return play duration
	 */
	public long getDuration();

	/**
	 * Value representing the fast play playback URL.
	 */
	public URL getFastplayPlaybackURL() throws MalformedURLException;
	
	/**
	 * Updates a segment of this asset.
	 */
	public void updateSegment(Context context, ISegment segment);
	
	/**
	 * Returns the UUID of the content protection used by this stream.
	 */
	public String contentProtectionUuid();
	
	/**
	 * Returns true if the content uses encryption
	 */
	public boolean isContentProtected();
	
	/**
	 * 
	 * Returns true if the content protection type is supported
	 * 
	 * @return playback support status
	 */
	public boolean contentProtectionTypeIsSupported();

	/**
	 * True if the asset has licenses present.
	 *
	 * @return true if it has licenses. Otherwise false
	 */
	public boolean hasLicenses(Context context);
	
	/**
	 * Requests a key refresh.
	 */
	public void manualDrmRefresh();
	
	/**
	 * Returns a list of ancillary files associated with this segmented asset
	 * @param context the context in use
	 * @return list of ancillary files
	 */
	public List<AncillaryFile> getAncillaryFiles(Context context);
	
	/**
	 * Returns a list of ancillary files associated with this segmented asset matching the passed in tag.
	 * @param context the context in use
	 * @param tag the grouping tag used to set the ancillary files
	 * @return list of ancillary files with the passed in tag
	 */
	public List<AncillaryFile> getAncillaryFilesForTag(Context context, String tag);
	
	/**
	 * Specifies that this segmented file is HLS.
	 */
	public static final int SEG_FILE_TYPE_HLS = 6;
	/**
	 * Specifies that this segmented file is HSS.
	 */
	@Deprecated 
	public static final int SEG_FILE_TYPE_HSS = 7;
	/**
	 * Specifies that this segmented file is MPEG-Dash.
	 */
	public static final int SEG_FILE_TYPE_MPD = 8;
	
}
