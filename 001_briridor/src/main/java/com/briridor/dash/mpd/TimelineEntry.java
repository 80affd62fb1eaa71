package com.briridor.dash.mpd;

class TimelineEntry
{
    // only the start time is kept; the duration is accepted but not stored
    public TimelineEntry(long startTime, long duration)
    {
        this.startTime = startTime;
    }

    long startTime;
}
