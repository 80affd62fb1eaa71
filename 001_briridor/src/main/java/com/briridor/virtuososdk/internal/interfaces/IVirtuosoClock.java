package com.briridor.virtuososdk.internal.interfaces;

/**
 * Interface that the Virtuoso system uses to determine the current time and
 * detect changes in clock reliability.
 *
 */
public interface IVirtuosoClock {

    /**
     * Resumes the clock.
     */
    void onResume();
    /**
     * Pauses the clock.
     */
    void onPause();

    /**
     * Returns the current estimated time, in seconds.
     * @return the estimated time in seconds
     *
     */
    public long timeInSeconds();

    /**
     *
     * Returns the current estimated time, in milliseconds when the trusted status is valid.
     * When the trusted status is invalid, the units returned from this function depend
     * on the current clock implementation.
     *
     *
     * @return the estimated time in milliseconds
     */
    public long time();

    /**
     * Returns true when the clock knows that the time value it will return is currently valid
     * @return true if the clock implementation has a trustworthy idea of the time
     */
    public boolean trusted();

    /**
     * When there is a risk of time change, re-calculates the time unless
     * a previous server-time is known to have persisted across
     * calls to the stored time.
     * @return the clock instance
     */
    public IVirtuosoClock reloadIfNeeded();

    /**
     * Forces a reset of the time based on a stored server-time
     * @return the clock instance
     */
    public IVirtuosoClock forceReload();

    /**
     * Notifies the virtuoso clock about changes in network connectivity
     * @param connected true when the device is connected to the network
     */
    void setConnected(boolean connected);

    /**
     * Notifies the virtuoso clock that a time change has occurred unexpectedly
     */
    void timeChanged();


    /**
     * Updates the virtuoso system clock with current server time.
     * @param time_s current server time in seconds since the epoch
     * @param responseTime_s the timestamp of the server response in seconds since the epoch
     * @param responseDuration_s the time taken to generate the response
     * @param tag for tracking diagnostic repetitions
     */
    void server(long time_s, long responseTime_s, long responseDuration_s, long tag);
}
