package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKDAIMetadataListenerTest {

    /** Records the verification ids it is sent. */
    private static class RecordingDAIPackage implements IServerDAIPackage {
        final List<String> sent = new ArrayList<>();
        public long getContentDuration() { return 0; }
        public long getTotalDuration() { return 0; }
        public List<IServerDAICuePoint> getCuePoints() { return Collections.emptyList(); }
        public void sendMediaVerificationId(String verificationId, long timeMS) { sent.add(verificationId + "@" + timeMS); }
        public void setMediaPlaybackPosition(long timeMS) { }
        public void useAutomaticCueMarks(boolean useAutomaticMarks) { }
        public long getStreamTimeForContentTime(long contentPlayPosition) { return contentPlayPosition; }
        public long getContentTimeForStreamTime(long playerPlayPosition) { return playerPlayPosition; }
        public IServerDAICuePoint getPreviousCuePointForStreamTime(long playerPlayPosition) { return null; }
    }

    @Test
    public void googleTxxxEntrySendsVerificationPingAtPlayerPosition() {
        ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.seekTo(5000);
        RecordingDAIPackage dai = new RecordingDAIPackage();

        new SDKDAIMetadataListener(dai, player).onMetadata(new Metadata(
                new TextInformationFrame("TXXX", null, Collections.singletonList("google_abc123")),
                new TextInformationFrame("TXXX", null, Collections.singletonList("other_id")),
                new TextInformationFrame("TIT2", null, Collections.singletonList("google_title"))));

        assertEquals(Collections.singletonList("google_abc123@5000"), dai.sent);
        player.release();
    }
}
