package com.briridor.virtuososdk.client;

/**
 * The returned string is used in place of the original link. Both methods also receive the segment
 * and its containing asset.
 */
public interface IPrepareURLObserver {

    /**
     * Prepares the link used for a segment.
     * @param segment_link the link of the segment.
     * @param segment the segment being prepared.
     * @param asset the {@link ISegmentedAsset} that contains this segment.
     * @return the prepared segment link.
     */
    public String prepareSegmentURL(String segment_link, ISegment segment, ISegmentedAsset asset);

    /**
     * Prepares the link used for a segment's encryption key.
     * @param key_link the link of the encryption key.
     * @param segment the segment whose encryption key is being prepared.
     * @param asset  the {@link ISegmentedAsset} that contains this segment.
     * @return the prepared key link.
     */
    public String prepareEncryptionKeyURL(String key_link, ISegment segment, ISegmentedAsset asset);
}
