/*
 * Listens for timed metadata and looks for ID3 TXXX text frames whose first value starts with
 * "google_". For each such frame, it passes that value and the player's current position in
 * milliseconds to the DAI package.
 */
package com.briridor.virtuososdk.support.androidx.media318;

import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.briridor.virtuososdk.client.ads.IServerDAIPackage;

class SDKDAIMetadataListener implements Player.Listener {
    private IServerDAIPackage serverDAIPackage;
    private Player player;

    public SDKDAIMetadataListener(IServerDAIPackage serverDAIPackage, Player player) {
        this.serverDAIPackage = serverDAIPackage;
        this.player = player;
    }

    @Override
    public void onMetadata(Metadata metadata) {
        for(int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if(entry instanceof TextInformationFrame) {
                TextInformationFrame textFrame = (TextInformationFrame)entry;
                if("TXXX".equals(textFrame.id)) {
                    // Frames with no values are skipped so that get(0) cannot fail. Only the first
                    // value of each frame is checked.
                    if(textFrame.values.size() > 0) {
                        String value = textFrame.values.get(0);
                        if(value.startsWith("google_")) {
                            // The position is read when the callback runs, not taken from the
                            // metadata, so it reflects where the player is at delivery time.
                            serverDAIPackage.sendMediaVerificationId(value, player.getCurrentPosition());
                        }
                    }
                }
            }
        }
    }
}
