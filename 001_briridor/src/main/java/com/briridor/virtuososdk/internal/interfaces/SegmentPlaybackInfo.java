/*
 * Holds one segment's playback details and is the element type returned by
 * IPlaybackInfoQueryResult.next(); the constructor copies each argument into the field of the same
 * name.
 */
package com.briridor.virtuososdk.internal.interfaces;

public class SegmentPlaybackInfo {
    /**
     * Only filePath is non-final, so it is the one value a holder of the object can reassign after
     * construction.
     */
    public String filePath;
    public final String remotePath;
    public final int segmentId;
    public final int downloadStatus;
    public final double contentLength;
    public final String mimeType;
    public final String subType;
    public final boolean isEncryption;
    public final int fastplayType;
    public final int containsAds;

    public SegmentPlaybackInfo(String filePath, String remotePath, int segmentId, int downloadStatus, double contentLength, String mimeType, String subType, boolean isEncryption, int fastplayType, int containsAds) {
        this.filePath = filePath;
        this.remotePath = remotePath;
        this.segmentId = segmentId;
        this.downloadStatus = downloadStatus;
        this.contentLength = contentLength;
        this.mimeType = mimeType;
        this.subType = subType;
        this.isEncryption = isEncryption;
        this.fastplayType = fastplayType;
        this.containsAds = containsAds;
    }
}
