package com.briridor.virtuososdk.internal;

import com.briridor.virtuososdk.internal.interfaces.SegmentPlaybackInfo;

/**
 * An object implementing this interface is returned from an AssetPlaybackInfo query. It provides
 * the ability to fetch one objects at a time from the result or to load them in batches.
 */
public interface IPlaybackInfoQueryResult {
    /**
     * Calling this signals that the playback info can be altered. It is needed in order to iterate
     * over the playback info segments but will cause the query to return a 0 count if altered.
     */
    void reset();

    /**
     * The playback info result must be closed after it is finished being used.
     * Once it is closed it cannot be further interacted with.
     */
    void close();

    /**
     * The size of the result. This may adjust depending on whether more entries have been added
     * since reset() was called last or offsets have been changed.
     * @return Returns the size of the result, or -1 if the query has errored
     */
    int size();

    /**
     * This call can be used to check if the query has errored. Once an error has occurred it can
     * no longer be interacted with.
     * @return Returns true if an error has been detected.
     */
    boolean isErrored();

    /**
     * If the query has errored this call will return the exception instance or null if there is no
     * exception.
     * @return Returns the exception instance or null.
     */
    Throwable errorException();

    /**
     * The initial offset to when querying for Playback infos.
     * @param offset
     */
    void setInitialOffset(int offset);

    /**
     * Set the number of Playback infos to retrieve.
     * @param limit
     */
    void setLimit(int limit);

    /**
     * Return whether there is another SegmentPlaybackInfo object to be retrieved from the query
     * result.
     * @return returns true if there is another object waiting to be retrieved.
     */
    boolean hasNext();

    /**
     * Return the next SegmentPlaybackInfo from the query result.
     * @return returns the next SegmentPlaybackInfo or null if there is none.
     */
    SegmentPlaybackInfo next();

}
