package com.briridor.common.data.events.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a play statistics (streaming session) event, keyed by their event data names.
 */
public class PlayStatsEventData {
    private final HashMap<String, Object> data;

    public PlayStatsEventData(HashMap<String, Object> data) {
        this.data = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
