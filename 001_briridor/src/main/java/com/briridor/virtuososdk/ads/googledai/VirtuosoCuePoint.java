package com.briridor.virtuososdk.ads.googledai;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

/**
 * @exclude
 */
public class VirtuosoCuePoint implements IServerDAICuePoint {

    /**
     * Both values are in milliseconds.
     */
    public VirtuosoCuePoint(long aStart, long aDuration)
    {
        startTime = aStart;
        duration = aDuration;
        played = false;
    }

    /**
     * Both values are in seconds and are truncated to milliseconds. For example, 12.5 becomes
     * 12500.
     */
    protected VirtuosoCuePoint(float aStart, float aDuration)
    {
        startTime = (long)(aStart*1000)  ;
        duration = (long)(aDuration*1000);
        played = false;
    }

    /**
     * Extends the cue point so that it ends at the end of a second cue.
     * @param aSecondStart start of the second cue in milliseconds
     * @param aDuration duration of the second cue in milliseconds
     */
    public void extendCue(long aSecondStart, long aDuration)
    {
        if (aSecondStart >= startTime)
        {
            // Any gap between the two cues becomes part of this cue. Example: start 10000 and a
            // second cue at 20000 lasting 3000 give a duration of 13000, ending at 23000.
            duration =  aSecondStart - startTime + aDuration;
        }
        else
        {
            throw new IllegalArgumentException("Cannot extend cue with a prior starting time");
        }
    }

    /**
     * The time in milliseconds where this cue starts.
     * @return the start time in milliseconds
     */
    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * The duration of this cue in milliseconds.
     * @return the duration in milliseconds
     */
    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * The time in milliseconds where this cue ends.
     * @return the end time in milliseconds
     */
    @Override
    public long getEndTime() {
        return startTime+duration;
    }

    /**
     * Check to see if this cue has been played or skipped.
     * @return true if this cue has been played, false otherwise
     */
    @Override
    public boolean isPlayed() {
        return played;
    }

    /**
     * Indicates that this cue has been played or skipped.
     */
    @Override
    public void setPlayed(boolean val)
    {
        played = val;
    }

    private long startTime;
    private long duration;
    private boolean played;

    /**
     * Same half-open rule as cueContainsSegment, so cues that only touch end to start do not
     * intersect.
     */
    public boolean intersects(IServerDAICuePoint aCue)
    {
        return (aCue.getStartTime() >= startTime && aCue.getStartTime() < getEndTime())
                || (startTime >= aCue.getStartTime() && startTime < aCue.getEndTime());
    }
}
