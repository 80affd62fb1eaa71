/*
 * Collects counts for one fastplay session at a time and turns them into a single
 * "fastplay_initiated" custom event. A caller registers data with setupNewFPInitiatedEvent, and
 * segment fills are counted into that data. The first fill arms a five-second timer on the main
 * looper. When the timer fires, or when new data replaces the pending data, the task builds the
 * event, adds it to the event instance and clears the pending state. An event may be skipped when
 * the event store already holds one for that asset from the last five minutes. pendingData and
 * timerTask are changed only under the manager's monitor.
 */
package com.briridor.virtuososdk.internal.impl.events;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.HashSet;

public class FastPlayEventManager {
    /**
     * Holds the UUID of the asset from the last creation attempt and whether an event was added
     * for it. It decides whether the five-minute store lookup runs.
     */
    private Pair<String,Boolean> lastAssetSent = null;

    /**
     * This is 300,000 ms. An event is skipped when the store has one for the same asset newer than
     * now minus this window.
     */
    private static long dedupWindowMillis = 5 * 60 * 1000L;
    /**
     * This is 5,000 ms, counted from the fill that arms the timer to the send.
     */
    private static long timerDelayMillis = 5 * 1000L;

    private final IEventInstance eventInstance;
    private final IVirtuosoClock clock;

    /**
     * Timer tasks are posted to the main thread, so a timed send runs there unless it is sent
     * synchronously first.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FastPlayEventManager(IEventInstance instance, IVirtuosoClock clock) {
        this.eventInstance = instance;
        this.clock = clock;
    }

    public static class FastplayInitiatedEventData {
        public final String assetId;
        public final String assetUuid;
        public final int id;
        public final String manifestUrl;
        public final String manifestHash;

        public final int fastplaySegTotal;
        public final long expectedBytes;

        public final int downloadedSegTotal;
        public final long downloadedBytes;

        /**
         * These totals grow through markSegmentFilled after construction, while the other counts
         * are fixed by the constructor.
         */
        public int filledSegTotal = 0;
        public long filledBytes = 0;

        public final boolean fastplayUsesDrm;
        public final boolean fastplayHasAllDrm;

        public HashSet<String> fetchedUrls;

        /**
         * playingAsset must also implement IAsset, IIdentifier and IEngVAsset, or the casts below
         * throw ClassCastException.
         */
        public FastplayInitiatedEventData(IEngVSegmentedFile playingAsset,
                                          int fastplaySegTotal, long expectedBytes,
                                          int downloadedSegTotal, long downloadedBytes,
                                          boolean fastplayUsesDrm, boolean fastplayHasAllDrm) {
            this.assetId = ((IAsset) playingAsset).getAssetId();
            this.assetUuid = ((IIdentifier) playingAsset).getUuid();
            this.id = ((IIdentifier) playingAsset).getId();
            this.manifestUrl = ((IAsset) playingAsset).getAssetURL();
            this.manifestHash = ((IEngVAsset) playingAsset).getManifestHash();
            this.fastplaySegTotal = fastplaySegTotal;
            this.expectedBytes = expectedBytes;
            this.downloadedSegTotal = downloadedSegTotal;
            this.downloadedBytes = downloadedBytes;
            this.fastplayUsesDrm = fastplayUsesDrm;
            this.fastplayHasAllDrm = fastplayHasAllDrm;
            this.fetchedUrls = new HashSet<>();
        }

        /**
         * Counts each URL only once. For example, filling "a" with 100, "a" again with 100, then
         * "b" with 50 gives 2 segments and 150 bytes.
         */
        public synchronized void markSegmentFilled(String url, long size) {
            if (!fetchedUrls.contains(url)) {
                fetchedUrls.add(url);
                filledSegTotal += 1;
                filledBytes += size;
            }
        }
    }

    /**
     * This is null while no session is waiting for its event.
     */
    FastplayInitiatedEventData pendingData = null;
    /**
     * This is non-null once a timer is armed, and the task clears it after sending.
     */
    FastplayTimerTask timerTask = null;

    public synchronized void setupNewFPInitiatedEvent(FastplayInitiatedEventData data) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Setting up FP Initiated event for "+data.assetUuid);

        // If no timer was armed for the earlier data, meaning no segment was filled, the
        // synchronous send does nothing and that data is replaced without an event.
        if (pendingData != null) {
            // send the previous event synchronously before replacing it
            sendFPInitiatedSynchronous();
        }

        pendingData = data;
    }

    public synchronized void fastplaySegmentFilled(String url, long size) {
        if (pendingData == null) {
            // we are not fastplaying this asset, should not be happening!
            CnCLogger.Log.w("Fastplay segment reported downloaded but not initiated or arrived too late!");
            return;
        }
        pendingData.markSegmentFilled(url, size);
        // Only the first fill arms the timer. Later fills find timerTask set and only add to the
        // counts.
        checkFastplayInitiatedTimerStarted();
    }

    public synchronized void checkFastplayInitiatedTimerStarted() {
        if (pendingData != null && timerTask == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Setting up FP Initiated timer");
            timerTask = new FastplayTimerTask(this);
            mainHandler.postDelayed(timerTask, timerDelayMillis);
        }
    }

    /**
     * This method takes no lock itself. run() locks the manager, and that lock is reentrant when
     * the call comes from setupNewFPInitiatedEvent.
     */
    public void sendFPInitiatedSynchronous() {
        if (pendingData != null && timerTask != null) {
            // don't bother posting the task again, just call run()
            timerTask.run();
        }
    }

    void createFastplayInitiatedEvent(FastplayInitiatedEventData data) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Checking creation of FP initiated event for "+data.assetUuid);
        // The lookup runs on the first attempt ever, or when the same asset was already sent. A
        // new asset, or the same asset not yet marked sent, skips it.
        boolean checkTimeForDedup = true;
        if (lastAssetSent != null) {
            if (data.assetUuid.equals(lastAssetSent.first)) {
                if (lastAssetSent.second) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Event already sent for FP initiated for "+data.assetUuid+", checking time");
                } else {
                    checkTimeForDedup = false;
                }
            } else {
                checkTimeForDedup = false;
                lastAssetSent = new Pair<>(data.assetUuid, false);
            }
        } else {
            lastAssetSent = new Pair<>(data.assetUuid, false);
        }

        // For example, a clock reading of 1,000,000 ms gives a checkTime of 700,000.
        long checkTime = clock.time() - dedupWindowMillis;
        if (checkTimeForDedup && eventInstance.checkEventExistsForAssetInTimeframe("fastplay_initiated", data.assetUuid, checkTime)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Skipping creation of FP initiated event for "+data.assetUuid+", check time: "+checkTime);
            return;
        }

        IEngVEvent musEvent = InterfaceFactory.virtuosoEvent("fastplay_initiated", data.assetId, data.assetUuid);
        musEvent.setAssetId(data.id);
        musEvent.setCustom();
        // A null hash becomes an empty string, so the map never holds null for it.
        String manifestHash = (data.manifestHash != null)?data.manifestHash:"";

        HashMap<String, String> map = new HashMap<>();
        map.put("play_manifest_url", data.manifestUrl);
        map.put("play_manifest_hash", manifestHash);

        map.put("total_fastplay_seg", "" + data.fastplaySegTotal);
        map.put("expected_fastplay_bytes", "" + data.expectedBytes);

        map.put("downloaded_fastplay_seg", "" + data.downloadedSegTotal);
        map.put("downloaded_fastplay_bytes", "" + data.downloadedBytes);

        map.put("filled_fastplay_seg", "" + data.filledSegTotal);
        map.put("filled_fastplay_bytes", "" + data.filledBytes);

        // If DRM is not used, the value is "not_needed". If DRM is used and fastplayHasAllDrm is
        // true, it is "downloaded"; otherwise it is "not_downloaded".
        map.put("drm_status", (data.fastplayUsesDrm?(data.fastplayHasAllDrm?"downloaded":"not_downloaded"):"not_needed"));

        musEvent.setData(map);

        eventInstance.addEvent(musEvent);

        // Marks the asset as sent, so the next attempt for the same UUID goes through the time
        // lookup.
        if (!lastAssetSent.second) {
            lastAssetSent = new Pair<>(data.assetUuid, true);
        }
    }

    /**
     * A new task is made each time the timer is armed, and it locks its owner while it runs.
     */
    static class FastplayTimerTask implements Runnable {
        FastPlayEventManager owner;
        boolean hasRun;

        public FastplayTimerTask(FastPlayEventManager owner) {
            this.owner = owner;
            this.hasRun = false;
        }

        @Override
        public void run() {
            synchronized (owner) {
                // A task that was already run synchronously stays queued on the handler. When that
                // queued copy fires, this flag makes it return at once.
                if (hasRun) {
                    return;
                }
                hasRun = true;
                FastplayInitiatedEventData data = owner.pendingData;
                if (data != null) {
                    owner.createFastplayInitiatedEvent(data);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("FP Sent - Resetting");
                    // Clearing both fields lets new data arm a fresh timer. A fill that arrives
                    // after this finds pendingData null and is only logged.
                    owner.pendingData = null;
                    owner.timerTask = null;
                }
            }
        }
    }
}
