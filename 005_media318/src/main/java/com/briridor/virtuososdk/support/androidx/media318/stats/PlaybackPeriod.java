package com.briridor.virtuososdk.support.androidx.media318.stats;

import androidx.annotation.NonNull;

public class PlaybackPeriod {

    long startTimeMs;
    long endTimeMs;

    private final static long ACCEPT_WINDOW = 500; // Tolerance in ms when deciding whether two periods overlap.


    PlaybackPeriod(long startTimeMs, long endTimeMs) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    /**
     * The argument overlaps when it intersects this period widened by ACCEPT_WINDOW
     * on each side. For example, 1000–2000 and 2400–3000 overlap, since 2400 <= 2000 + 500.
     */
    boolean overlapsPeriod(@NonNull PlaybackPeriod period) {
        return (this.startTimeMs - ACCEPT_WINDOW) <= period.endTimeMs
                && (this.endTimeMs + ACCEPT_WINDOW) >= period.startTimeMs;
    }

    /**
     * The result spans the earlier start to the later end. Periods that fail overlapsPeriod are
     * rejected rather than merged.
     */
    PlaybackPeriod createCombinedPeriod(@NonNull PlaybackPeriod period) throws IllegalArgumentException {
        if (!overlapsPeriod(period)) {
            throw new IllegalArgumentException("Periods do not overlap");
        }
        return new PlaybackPeriod(Math.min(startTimeMs, period.startTimeMs),
                Math.max(endTimeMs, period.endTimeMs));
    }
}
