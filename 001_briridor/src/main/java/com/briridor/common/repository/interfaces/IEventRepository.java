/*
 * Turns analytics data into stored events. EventRepository converts the data into a string map and
 * builds an event through InterfaceFactory with the asset id, the uuid and the current bearer. It
 * then attaches the map and adds the event to the IEventInstance store. Play statistics get the
 * player URL added, while download requests use the map that DownloadRequestedEventData prepares.
 */
package com.briridor.common.repository.interfaces;

import android.content.Context;

import com.briridor.common.data.events.data.PlayStatsEventData;
import com.briridor.common.data.events.serialized.DownloadRequestedEventData;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records analytics events as stored events (IEventInstance), which the backplane log-events
 * request sends on.
 */
public interface IEventRepository {

    /** The name of a play statistics event. */
    String EVENT_PLAY_STATS = "play_stats";

    enum AdsProvider {UNKNOWN, GOOGLE_SERVER_SIDE, GOOGLE_CLIENT_SIDE}

    enum AssetCreateReason {USER, PLAYLIST}

    enum AssetProtectionType {PASSTHROUGH, WIDEVINE, CLEARKEY, PLAYREADY, UNKNOWN}

    enum AssetType {NON_SEGMENTED, HLS, HSS, DASH, UNKNOWN}

    enum AssetSelectedVideoBitrateSelectionType {PEAK, AVERAGE}

    void createPlayStatsEvent(PlayStatsEventData data, String playerUrl, String assetId, String assetUuid);

    void createDownloadRequestedEvent(String assetId, String assetUuid, DownloadRequestedEventData data);

    /**
     * The repository over the SDK's event store.
     */
    static IEventRepository getInstance(Context context) {
        // Returns the repository the DI asset helper holds, not a new EventRepository.
        return CommonUtil.getDIAssetHelper().getEventRepository();
    }

    final class EventRepository implements IEventRepository {
        private final Context context;
        private final IEventInstance events;

        public EventRepository(Context context, IEventInstance events) {
            this.context = context;
            this.events = events;
        }

        @Override
        public void createPlayStatsEvent(PlayStatsEventData data, String playerUrl, String assetId, String assetUuid) {
            // Copies into a new ordered map so that adding player_url leaves the caller's
            // PlayStatsEventData unchanged. A player_url already in the data is replaced, and a
            // null playerUrl is dropped by asStrings.
            Map<String, Object> values = new LinkedHashMap<String, Object>(data.getData());
            values.put("player_url", playerUrl);
            add(EVENT_PLAY_STATS, assetId, assetUuid, asStrings(values));
        }

        @Override
        public void createDownloadRequestedEvent(String assetId, String assetUuid, DownloadRequestedEventData data) {
            add(Common.Events.EVENT_DOWNLOAD_REQUESTED, assetId, assetUuid, data.toEventData());
        }

        private void add(String name, String assetId, String assetUuid, Map<String, String> data) {
            // The bearer is read when each event is made, so each event carries the bearer that
            // was current when it was recorded.
            IEngVEvent event = InterfaceFactory.virtuosoEvent(name, assetId, assetUuid, CommonUtil.getCurrentBearer(context));
            event.setData(data);
            events.addEvent(event);
        }

        /** The non-null values as strings (enums by name). */
        public static Map<String, String> asStrings(Map<String, ?> values) {
            // Example: {a=1, b=null, c=HLS} gives {a="1", c="HLS"}. The enums declared here give
            // their names through String.valueOf.
            Map<String, String> out = new LinkedHashMap<String, String>();
            for (Map.Entry<String, ?> e : values.entrySet()) {
                if (e.getValue() != null) {
                    out.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            return out;
        }
    }
}
