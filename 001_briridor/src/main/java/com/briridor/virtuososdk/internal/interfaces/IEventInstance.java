package com.briridor.virtuososdk.internal.interfaces;

import android.net.Uri;

import java.util.List;

/**
 * Event store. addEvent returns a Uri for the added event. Stored events can be pruned up to an
 * event id or a timestamp, or cleared entirely.
 */
public interface IEventInstance {
    Uri addEvent(IVirtuosoEvent event);
    List<IVirtuosoEvent> getEvents();
    void deleteEventsTo(int eventId);
    void deleteEventsToTimeStamp(long timeStamp);
    void deleteAllEvents();
    boolean checkEventExistsForAssetInTimeframe(String eventName, String assetUuid, long afterTime);
}
