package com.briridor.virtuososdk.internal.interfaces;

/**
 * Walk results with hasNext and next, bounded by setInitialOffset and setLimit. reset returns to
 * the initial offset. Call close when finished to release the underlying cursor or list. Check
 * isErrored or errorException, since failures are reported there.
 */
public interface IPlaybackInfoQueryResult {

    /**
     * Frees the resources associated with the cursor or list of objects.
     *
     */
    void close();

    /**
     * Resets the queryResult object back to the supplied offset
     *
     */
    void reset();

    /**
     * Size of the result list
     *
     */
    int size();

    /**
     * Tests if there are another elements after it.
     *
     */
    boolean hasNext();

    /**
     * Returns the next element in the iteration.
     *
     */
    SegmentPlaybackInfo next();

    /**
     * Sets the initial offset within the result
     *
     * @param offset the offset into the underlying list of playback info
     *
     */
    void setInitialOffset(int offset);

    /**
     * Sets the limit on the result
     *
     * @param limit the limit on the size of the underlying result set
     *
     */
    public void setLimit(int limit);

    /**
     * Return true if this object has encountered an error
     *
     */
    public boolean isErrored();

    /**
     * Returns any exceptions that occurred, with null indicting success
     *
     */
    public Throwable errorException();
}
