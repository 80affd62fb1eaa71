/*
 * Describes a cue point by its start, end and duration times, plus a played flag that can be set.
 */
package com.briridor.virtuososdk.client.ads;

public interface IServerDAICuePoint {
    long getStartTime();
    long getEndTime();
    long getDuration();
    boolean isPlayed();
    void setPlayed(boolean played);
}
