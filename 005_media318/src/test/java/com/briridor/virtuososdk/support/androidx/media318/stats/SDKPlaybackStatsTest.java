/*
 * Unit test of SDKPlaybackStats through Moshi JSON and merge. storedSession builds the JSON of one
 * finished session with the given played and ad durations; the test checks the derived asset
 * duration after reading, after merging, and after writing and reading again.
 */
package com.briridor.virtuososdk.support.androidx.media318.stats;

import static org.junit.Assert.assertEquals;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.Test;

/** Stats of a session as PlayerStats keeps them between sessions (JSON), and merged at a session's end. */
public class SDKPlaybackStatsTest {

    /**
     * Only played and ad durations vary; the rest is fixed at 60 s in state 3, one seek, two
     * rebuffers, two stall times and two track bitrates.
     */
    private static String storedSession(long playedMs, long adsMs) {
        return "{\"sessionUuid\":\"s-1\",\"totalVideoFormatBitrateTimeMs\":0,\"totalVideoFormatBitrateTimeProduct\":0,"
                + "\"totalBandwidthTimeMs\":0,\"totalBandwidthBytes\":0,\"totalPlayedAssetDurationMs\":" + playedMs + ","
                + "\"totalAssetAdsDurationMs\":" + adsMs + ",\"firstReportedTimeMs\":1000,\"firstPlayEventTimeMs\":1200,"
                + "\"firstPlayEventPositionMs\":0,\"playbackStateDurationsMs\":[0,0,0,60000,0,0,0,0,0,0,0,0,0,0,0,0],"
                + "\"seekCount\":1,\"pauseCount\":0,\"rebufferCount\":2,\"seekRebufferCount\":0,\"pauseBufferCount\":0,"
                + "\"trackBitrates\":[800000,2400000],"
                + "\"lastPlaybackState\":{\"realtimeMs\":61000,\"currentPlaybackPositionMs\":60000,\"playbackState\":3},"
                + "\"completionPlaybackState\":{\"realtimeMs\":61200,\"currentPlaybackPositionMs\":60000,\"playbackState\":11},"
                + "\"finalStateTimeMs\":61200,\"playbackPeriods\":[{\"startTimeMs\":0,\"endTimeMs\":60000}],"
                + "\"stallTimes\":[5000,7000]}";
    }

    @Test
    public void storedStatsRestoreAndMergeKeepTheAssetDurationWithoutAds() throws Exception {
        JsonAdapter<SDKPlaybackStats> adapter = new Moshi.Builder().build().adapter(SDKPlaybackStats.class);
        SDKPlaybackStats stored = adapter.fromJson(storedSession(60000, 15000));
        // Not in the JSON; derived on read as played minus ads: 60000 − 15000 = 45000.
        assertEquals(45000, stored.totalAssetDurationMs);

        // Merging a single session keeps its counts: rebufferCount 2 and both stall times.
        SDKPlaybackStats merged = SDKPlaybackStats.merge(stored);
        assertEquals(60000, merged.getTotalPlayedAssetDurationMs());
        assertEquals(45000, merged.totalAssetDurationMs);
        assertEquals(2, merged.rebufferCount);
        assertEquals(2, merged.stallTimes.size());

        // A second round trip shows that the merged values survive writing as well as reading.
        SDKPlaybackStats again = adapter.fromJson(adapter.toJson(merged));
        assertEquals(45000, again.totalAssetDurationMs);
        assertEquals(merged.trackBitrates, again.trackBitrates);
    }
}
