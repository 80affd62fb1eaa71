package com.briridor.virtuososdk.support.androidx.media318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Metadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.download.StoredAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stored HLS asset with server-side ads (download/StoredAssets; the host manifest enables ads): the asset store's
 * ad manager gives its DAI package, and a google TXXX entry in the stream's metadata is pinged to its verification URL
 * at the player's position.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKDAIMetadataListenerTest {

    @Test
    public void googleTxxxEntryIsPingedToTheStoredAssetsVerificationUrl() throws Exception {
        try (StoredAssets stored = new StoredAssets(RuntimeEnvironment.getApplication())) {
            IServerDAIPackage dai = stored.virtuoso.getAssetManager().getAdManager()
                    .fetchServerAdsForAsset(stored.daiHls("dai-1"));
            ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
            player.seekTo(5000);
            dai.useAutomaticCueMarks(true);

            new SDKDAIMetadataListener(dai, player).onMetadata(new Metadata(
                    new TextInformationFrame("TXXX", null, Collections.singletonList("google_abc123")),
                    new TextInformationFrame("TXXX", null, Collections.singletonList("other_id")),
                    new TextInformationFrame("TIT2", null, Collections.singletonList("google_title"))));

            String path;
            do {
                RecordedRequest request = stored.origin.takeRequest(10, TimeUnit.SECONDS);
                path = request == null ? null : request.getPath();
            } while (path != null && !path.startsWith("/verify/"));
            assertEquals("/verify/google_abc123", path);
            assertNull(stored.origin.takeRequest(200, TimeUnit.MILLISECONDS));
            // sent at the player's position, inside the mid-roll, which is marked played
            assertTrue(dai.getCuePoints().get(0).isPlayed());
            player.release();
        }
    }
}
