/*
 * Refreshes the ads attached to downloaded assets as WorkManager background work. The static entry
 * points either forward a request through a content provider update or enqueue a one-time
 * AdRefreshWorker request tagged "adrefresh" or "adupdate", and doWork picks a path from that tag
 * and the input data. VAST ads are re-fetched synchronously through VastProcessor. Server-side ads
 * are refreshed by re-parsing the HLS manifest with ManifestRefreshObserver and blocking on its
 * latch; the refreshed DAI document is stored as updating and the asset is queued for download
 * again. A later "adupdate" run merges the updating segments (containsAd=2) into the asset, and
 * most runs end by scheduling the next refresh from the earliest refresh time among active ads.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.googledai.VirtuosoCuePoint;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Worker for both ad jobs. It relies on the base class for assetManager, manifestParseManager and
 * clock, and on the content provider tables Advert, File and FileSegment for all persisted state.
 */
public class AdRefreshWorker extends VirtuosoBaseWorker {

    public static final String ADS_ENABLED_FLAG = "com.briridor.virtuososdk.adsupport.enabled";
    /**
     * Parser observer used by refreshServerAds. It collects the cue points of a freshly parsed DAI
     * document, builds ad segments for every parsed manifest, and releases one latch so the worker
     * thread blocked in awaitCompletion can go on. The worker reads its lists only after
     * awaitCompletion returns.
     */
    static class ManifestRefreshObserver extends HlsIterativeParserObserver {
        public ManifestRefreshObserver(@NonNull VirtuosoManifestProcessorState state,
                                       @NonNull IEngVSegmentedFile segmentedFile,
                                       @NonNull IInternalAssetManager assetManager,
                                       @NonNull DAIProcessor daiProcessor,
                                       @NonNull VirtuosoDAI dai,
                                       @NonNull IManifestParseManager manifestParseManager) {
            // The base class keeps this state, so later callbacks read state.daiDocument,
            // state.fromFile, state.assetParams and state.codecs from the same object that the
            // worker passed in and reads back after the wait.
            super(state);
            this.segmentedFile = segmentedFile;
            this.parseManager = manifestParseManager;
            this.daiProcessor = daiProcessor;
            this.dai = dai;
            this.newCuePoints = new ArrayList<>();
            this.newSegments = new ArrayList<>();
            this.manifests = new ArrayList<>();
            cuePointsUnchanged = false;
        }

        /**
         * Left empty because completion is signalled through the latch, in onManifestParseComplete
         * when no further manifests remain and in onError.
         */
        @Override
        protected void manifestCompleted(ISegmentedAssetFromParserObserver observer,
                                         IEngVSegmentedFile asset, int originalBitsPerSec,
                                         boolean forwardedCompletion, boolean isDlcAsset) {
            //do nothing
        }

        /**
         * parseNextManifest will request another manifest to be parsed.
         *
         * @param nextParserState the states not yet parsed
         * @param nextUrl         the url of the next manifest to parse
         * @param desiredMode     the parse mode
         */
        @Override
        protected void parseNextManifest(@NonNull VirtuosoManifestProcessorState nextParserState,
                                         @NonNull URL nextUrl, int desiredMode,
                                         @Nullable String manifestVirtuosoId,
                                         @Nullable Object arg) {
            // Sends the next manifest back to the same parse manager with this observer, so every
            // variant playlist reports into the same newSegments and manifests lists.
            parseManager.parseHLSFromManifestAsync(this, nextUrl, desiredMode, manifestVirtuosoId, arg);
        }

        /**
         * isCodecAllowed checks if the codec is allowed by the codec filter
         *
         * @param codec the codec to check
         * @return true if allowed, false otherwise
         */
        @Override
        protected boolean isCodecAllowed(@NonNull String codec) {
            // Uses the parse manager's codec filter, so a refresh keeps the same tracks that the
            // manifest parse manager allows.
            return parseManager.isCodecAllowed(codec);
        }

        /**
         * isLanguageAllowed takes a track type and language and returns true if
         * the language should not be filtered out
         *
         * @param lang      the language to check
         * @param subtitles true if its a subtitle track
         * @return true if should be added, false otherwise
         */
        @Override
        protected boolean isLanguageAllowed(@NonNull String lang, boolean subtitles) {
            // Language filtering is likewise taken from the parse manager.
            return parseManager.isLanguageAllowed(lang, subtitles);
        }

        /**
         * The asset being refreshed. Its id, metadata, playlist type and version seed the
         * segmented file created on the first manifest.
         */
        private final IEngVSegmentedFile segmentedFile;
        private final IManifestParseManager parseManager;
        /**
         * Turns raw manifest segments into ad segments, using the cue points gathered in
         * newCuePoints.
         */
        private final DAIProcessor daiProcessor;
        /**
         * The DAI document stored before the refresh. Its cue points are compared against the
         * refreshed ones.
         */
        private final VirtuosoDAI dai;
        /**
         * Cue points of the refreshed document, plus any gap cues added by fillCueGaps, sorted by
         * start time after mergeCuePoints.
         */
        private List<IServerDAICuePoint> newCuePoints;
        /**
         * Ad segments gathered across all parsed manifests. The worker compares them with the
         * stored ad segments and may add them to the file.
         */
        private List<IEngVirtuosoFileSegment> newSegments;
        /**
         * Every manifest parsed in this refresh, kept so the worker can rebuild the whole asset
         * with populateUpdate when ad segments no longer line up.
         */
        private List<IHlsManifest> manifests;
        /**
         * Set only in onDAIDocument. It stays false unless both cue point lists have the same size
         * and match pairwise on start time and duration.
         */
        private boolean cuePointsUnchanged;
        /**
         * A single count, so the first countDown releases the waiting thread and any later
         * countDown has no further effect.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because onError may run on a parser thread while awaitCompletion reads the flag
         * on the worker thread.
         */
        private volatile boolean parseFailed = false;

        /**
         * Adds cue points for each stretch of a stored cue (from dai) that the state document's
         * cue points do not cover. A stored cue whose overlapping state cues merge to exactly the
         * same start and duration is treated as already present and adds nothing.
         */
        private void mergeCuePoints() {
            List<IServerDAICuePoint> existingCuePoints = state.daiDocument.getCuePoints();
            List<IServerDAICuePoint> overlappingCuePoints = new ArrayList<>();
            // The casts assume every cue point in these lists is a VirtuosoCuePoint. Any other
            // type would throw ClassCastException.
            for (IServerDAICuePoint serverDAICuePoint : dai.getCuePoints()) {
                VirtuosoCuePoint cuePoint = (VirtuosoCuePoint) serverDAICuePoint;
                boolean breakOut = false;
                // Cleared for each stored cue, so overlaps are collected per cue and never carried
                // over to the next one.
                overlappingCuePoints.clear();
                // Check for duplicates in the existing cuePoints. If found skip it.
                for (IServerDAICuePoint item : existingCuePoints) {
                    if (cuePoint.intersects(item)) {
                        VirtuosoCuePoint newCuePoint = (VirtuosoCuePoint) item;
                        overlappingCuePoints.add(newCuePoint);
                        // Once two or more state cues overlap the stored cue, their merged span
                        // stands in for the single cue in the equality test. For example, [0..10]
                        // and [10..30] combine into one span that can match a stored cue covering
                        // 0..30.
                        if (overlappingCuePoints.size() > 1) {
                            newCuePoint = mergeOverlappingCues(overlappingCuePoints);
                        }
                        // Exact equality of start and duration is required. A merged span that
                        // only contains the stored cue still leads on to fillCueGaps.
                        if (newCuePoint.getStartTime() == cuePoint.getStartTime() &&
                            newCuePoint.getDuration() == cuePoint.getDuration()) {
                            breakOut = true;
                            break;
                        }
                    }
                }
                // Runs both when nothing overlaps, so the whole stored cue becomes a new cue, and
                // when overlaps leave parts of it uncovered.
                if (!breakOut) {
                    fillCueGaps(overlappingCuePoints, cuePoint);
                }
            }

            // Sorted so that onDAIDocument can compare the list index by index against the stored
            // document's cue points.
            sortCuePoints(newCuePoints);
        }

        /**
         * Sorts in place by ascending start time. Float.compare gives a consistent total order, so
         * ties keep no particular meaning.
         */
        private void sortCuePoints(List<IServerDAICuePoint> cuePoints) {
            Collections.sort(cuePoints, new Comparator<IServerDAICuePoint>() {
                @Override
                public int compare(IServerDAICuePoint cuePoint, IServerDAICuePoint otherCuePoint) {
                    return Float.compare(cuePoint.getStartTime(), otherCuePoint.getStartTime());
                }
            });
        }

        /**
         * Sorts the list, starts from a copy of the earliest cue, then extends that copy with each
         * later cue that intersects the span built so far. A cue that does not touch the growing
         * span is skipped rather than starting a new span.
         */
        private VirtuosoCuePoint mergeOverlappingCues(List<IServerDAICuePoint> cuePoints) {
            if (cuePoints.size() > 1) {
                // Find earliest start time and total up cue point duration
                sortCuePoints(cuePoints);

                // A new VirtuosoCuePoint is built, so extendCue changes the copy and not a cue
                // stored in the document.
                IServerDAICuePoint firstOne = cuePoints.get(0);
                VirtuosoCuePoint compareResult = new VirtuosoCuePoint(firstOne.getStartTime(),
                        firstOne.getDuration());
                // Works because the list is sorted: each later cue starts no earlier than the
                // span, so only its end can grow the span.
                for (int i = 1; i < cuePoints.size(); i++) {
                    IServerDAICuePoint item = cuePoints.get(i);
                    if (compareResult.intersects(item)) {
                        compareResult.extendCue(item.getStartTime(), item.getDuration());
                    }
                }
                return compareResult;
            }
            else if (cuePoints.isEmpty()) {
                // An empty list gives a zero cue. mergeCuePoints calls this only with two or more
                // cues, so this branch and the single-cue branch serve other callers.
                return new VirtuosoCuePoint(0L, 0L);
            }
            else {
                // With exactly one cue, the cue is returned itself, cast to VirtuosoCuePoint.
                return (VirtuosoCuePoint) cuePoints.get(0);
            }
        }

        /**
         * Walks the overlapping cues in start order and adds a new cue for each uncovered stretch
         * of newCuePoint. Example: a new cue 10..40 with existing cues 15..20 and 25..45 adds
         * 10..15 (start 10, duration 5) and then 20..25. nextStart then becomes 45, which ends the
         * loop, and the tail check adds nothing because 45 is not below 40.
         */
        private void fillCueGaps(List<IServerDAICuePoint> cuePointGaps, IServerDAICuePoint newCuePoint) {
            long newCueStartTime = newCuePoint.getStartTime();
            long newCueEndTime = newCuePoint.getEndTime();

            // Sorting is required because the gap logic assumes each existing cue starts at or
            // after the end of the previous one.
            sortCuePoints(cuePointGaps);
            // nextStart marks the first time not yet covered, starting at the beginning of the new
            // cue.
            long nextStart = newCueStartTime;
            for (int i = 0; i < cuePointGaps.size(); i++) {
                IServerDAICuePoint databaseCuePoint = cuePointGaps.get(i);
                // Is there a gap between where this cue starts and the end of the last one?
                if (databaseCuePoint.getStartTime() > nextStart) {
                    // The gap runs from the end of the previous covered stretch to the start of
                    // this existing cue.
                    long startTime = nextStart;
                    long duration = databaseCuePoint.getStartTime() - nextStart;
                    newCuePoints.add(new VirtuosoCuePoint(startTime, duration));
                }
                // nextStart is replaced rather than maximised, so a cue nested inside the previous
                // one moves the covered point back to its own end.
                nextStart = databaseCuePoint.getEndTime();
                // Stops as soon as an existing cue reaches the end of the new cue, because nothing
                // after it can leave a gap inside the new cue.
                if (databaseCuePoint.getEndTime() >= newCueEndTime) {
                    break;
                }

            }

            // Covers the tail after the last existing cue. With no overlapping cues at all, this
            // adds the whole new cue unchanged.
            if (nextStart < newCueEndTime) {
                long startTime = nextStart;
                long duration = newCueEndTime - nextStart;
                newCuePoints.add(new VirtuosoCuePoint(startTime, duration));
            }
        }

        /**
         * Causes the calling thread to wait until the parsing has finished, or the timeout occurs.
         *
         * @return true if parsing completes, false if parsing fails or the timeout occurs
         */
        public boolean awaitCompletion() {
            boolean result = false;
            try {
                // Waits at most 120 seconds. A timeout returns false from await, and an interrupt
                // is logged and leaves result false.
                result = latch.await(120, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Wait on ad refresh failed: " + ex.getMessage());
                }
            }
            // False on timeout, interrupt or any onError call, so refreshServerAds takes its
            // retry-later branch in each of these cases.
            return result && !parseFailed;
        }

        /**
         * Returns the live list, not a copy. Callers see every segment gathered so far.
         */
        public List<IEngVirtuosoFileSegment> getNewSegments() {
            return newSegments;
        }

        /**
         * Only meaningful after onDAIDocument has run. Before that it stays false.
         */
        public boolean getCuePointsUnchanged() {
            return cuePointsUnchanged;
        }

        /**
         * An error releases the latch just like completion does, but marks the parse as failed so
         * awaitCompletion returns false.
         */
        @Override
        public void onError(int error, String msg) {
            //we count down the latch if the manifest fails to parse.
            parseFailed = true;
            // Releasing the latch here keeps the worker from waiting the full timeout after a
            // parse error.
            latch.countDown();
        }

        @Override
        public void onManifestParseComplete(IHlsManifest manifest) {
            // Each parsed manifest is kept in arrival order for the worker's full rebuild path.
            manifests.add(manifest);
            List<IEngVirtuosoFileSegment> rawSegments;
            // The segmented file is created lazily on the first manifest and stored in the shared
            // state, so later manifests reuse the same file object.
            IEngVSegmentedFile f = state.fromFile;
            if (f == null) {
                f = VirtuosoSegmentedFile.hlsSegmentedFile(segmentedFile.getAssetId(), segmentedFile.getMetadata(),
                    state.assetParams.downloadKeys, segmentedFile.playlistType(), segmentedFile.version());
                state.fromFile = f;
            }

            // Raw download segments are built for this manifest at the bitrate the worker
            // requested and with the asset's codecs.
            rawSegments = (List) f.createDownloadSegmentsForManifest(
                    manifest, ((AssetParams) state.assetParams).getDesiredVideoBitrate(), state.codecs);

            // Marks the raw segments that fall inside the current cue points. A null or empty
            // result adds nothing.
            List<IEngVirtuosoFileSegment> adSegments = daiProcessor.processManifestSegmentsForCuePoints(newCuePoints, (List) rawSegments);

            if (adSegments != null && adSegments.size() > 0) {
                newSegments.addAll(adSegments);
            }
            // continueProcessing comes from the base class. When it reports that no manifests
            // remain, the waiting thread is released with parseFailed still false.
            if (!continueProcessing()) {
                // we've completed the manifest list and can finish refreshing the asset.
                latch.countDown();
            }
        }

        @Override
        public void onDAIDocument(VirtuosoDAI daiDoc) {
            // The base class is called first so that the shared state gets the document before
            // mergeCuePoints reads state.daiDocument.
            super.onDAIDocument(daiDoc);
            // The refreshed document's cue points are added first, and mergeCuePoints then appends
            // gap cues and sorts the whole list.
            newCuePoints.addAll(daiDoc.getCuePoints());
            mergeCuePoints();
            // A size difference leaves cuePointsUnchanged false. With equal sizes both lists are
            // compared by index, and this relies on both being ordered by start time.
            if (newCuePoints.size() == dai.getCuePoints().size()) {
                boolean same = true;
                for (int i = 0; i < newCuePoints.size(); i++) {
                    IServerDAICuePoint newCuePoint = newCuePoints.get(i);
                    IServerDAICuePoint existingCuePoint = dai.getCuePoints().get(i);
                    // Any difference in start time or duration at the same index marks the cue
                    // points as changed.
                    if (newCuePoint.getStartTime() != existingCuePoint.getStartTime() || newCuePoint.getDuration() != existingCuePoint.getDuration()) {
                        same = false;
                        break;
                    }
                }
                // Written only in the equal-size case, otherwise the false value from the
                // constructor stays.
                cuePointsUnchanged = same;
            }
        }
    }

    /**
     * Order matters: getNextRefreshTime reads column 0, which is refreshTime.
     */
    private static final String[] TIME_COLUMNS = {"refreshTime", "modifyTime"};

    /**
     * Protected so subclasses can see it. It supplies the stored DAI document through
     * fetchServerAdsForAsset.
     */
    protected IEngVAdManager mAdManager;
    /**
     * Asset ids already refreshed through VAST by refreshAds in this worker instance. It keeps an
     * asset with several advert rows from being refreshed more than once.
     */
    private ArrayList<Integer> processedAssetIds = new ArrayList<>();

    /**
     * The ad manager and the ads feature flag are read once here, so a settings change affects
     * only workers created later.
     */
    public AdRefreshWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mAdManager = CommonUtil.getDIAssetHelper().getAdManager();
        adsEnabled = CommonUtil.getSettingsHelper().adsFeatureEnabled;
    }

    //Flag to determine if the ads are enabled in the settings.
    private boolean adsEnabled;

    /**
     * Reschedule the ad refresh functionality, for example if a download
     * completes in order to re-calculate the next ad refresh time
     * @param context A Context object
     */
    public static void reschedule(@NonNull Context context) {
        // Signals a reschedule through the content provider. The empty ContentValues carries no
        // data, and the URI alone selects the action.
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.update(WorkManagerTasks.AD_RESCHEDULE_CONTENT_URI(context), new ContentValues(), null, null);
        }
        catch (IllegalArgumentException e) {
            // ContentResolver.update throws IllegalArgumentException when no provider matches the
            // URI. That case is logged as a warning and goes no further.
            CnCLogger.Log.w("AdRefresh reschedule failed to locate content provider", e);
        }
    }

    /**
     * Force a refresh of all ads for the specified asset.  This is best to be used sparingly.
     * @param context A Context
     * @param asset The asset for which to refresh ads
     */
    public static void refreshAdsForAsset(@NonNull Context context, IAsset asset) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The cast assumes the asset implements IIdentifier. The database id, not the asset's
        // string id, is sent as asset_id.
        values.put("asset_id", ((IIdentifier) asset).getId());
        try {
            // Every exception is swallowed and logged at debug level only, so a caller gets no
            // sign that the request failed.
            resolver.update(WorkManagerTasks.AD_REFRESH_CONTENT_URI(context), values, null, null);
        }
        catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Force a refresh of all Ads.  This is best to be used sparingly.
     * @param context  A Context
     */
    public static void refreshAdsForAllAssets(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // Null values, with no asset_id, is what separates this request from
            // refreshAdsForAsset on the same refresh URI.
            resolver.update(WorkManagerTasks.AD_REFRESH_CONTENT_URI(context), null, null, null);
        }
        catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Called to process post download updates of the ads in an asset
     * @param context The context to be used
     * @param assetId the id of the asset to process
     */
    public static void processUpdatedAds(@NonNull Context context, int assetId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("asset_id", assetId);
        try {
            // Asks the provider to start post-download processing. Failures are swallowed as in
            // the other request methods.
            resolver.update(WorkManagerTasks.AD_PROCESS_CONTENT_URI(context), values, null, null);
        }
        catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Schedule the next ad refresh based on the earliest refresh time of the active ads
     * @param context the context to be used
     */
    public static void rescheduleInternal(@NonNull Context context) {
        // getNextRefreshTime returns the earliest refresh time in epoch milliseconds, or 0 when
        // there are no active ads, and 0 means nothing is scheduled.
        long timeTillNextRefresh = getNextRefreshTime(context);
        if (timeTillNextRefresh > 0) {
            // Example: a refresh due 90,000 ms from now gives a 90-second delay. One that was due
            // 5 seconds ago gives a negative value, which the next check replaces with 1,000 ms.
            long delayTime = timeTillNextRefresh - System.currentTimeMillis();
            if (delayTime <= 0) {
                // if refresh time is already past schedule soon
                delayTime = 1000;
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Rescheduling refresh task with delay " + delayTime);
            }
            WorkManager workManager = WorkManager.getInstance();
            // Scheduled refreshes wait for an unmetered network and a battery that is not low. The
            // forced refreshes below require only an unmetered network.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            OneTimeWorkRequest refreshWorkRequest =
                    new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                            .setInitialDelay(delayTime, TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .addTag("adrefresh")
                            .build();

            // Cancelling by tag leaves one pending "adrefresh" request. It also drops any queued
            // forced single-asset or all-assets refresh, since those use the same tag.
            workManager.cancelAllWorkByTag("adrefresh");
            workManager.enqueue(refreshWorkRequest);
        }
        else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Not rescheduling ad refresh because there are no ads to refresh");
            }
        }
    }

    /**
     * Refresh ads for the single asset that is passed in
     * @param assetId the id of the asset for which to refresh ads
     */
    public static void refreshAdsForAssetInternal(int assetId) {
        WorkManager workManager = WorkManager.getInstance();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        // Input "assetid" sends doWork to refreshSingleAsset.
        Data inputData = new Data.Builder()
                .putInt("assetid", assetId)
                .build();

        OneTimeWorkRequest refreshWorkRequest =
                new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                        .setConstraints(constraints)
                        .addTag("adrefresh")
                        .setInputData(inputData)
                        .build();
        // This replaces any pending scheduled refresh. The next schedule is set again when this
        // run ends.
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(refreshWorkRequest);
    }

    /**
     * Force a refresh of all ads
     */
    public static void refreshAdsForAllAssetsInternal() {

        WorkManager workManager = WorkManager.getInstance();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();
        // The presence of "refreshallads" is what doWork checks. The boolean value itself is not
        // read.
        Data inputData = new Data.Builder()
                .putBoolean("refreshallads", true)
                .build();
        OneTimeWorkRequest refreshWorkRequest =
                new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                        .setConstraints(constraints)
                        .addTag("adrefresh")
                        .setInputData(inputData)
                        .build();
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(refreshWorkRequest);
    }

    /**
     *  Send a job off to process updated ads in the provided asset (assetId)
     * @param assetId the id of the asset to process updated ads for
     */
    public static void processUpdatedAdsInternal(int assetId) {
        // Tagged "adupdate" with no constraints and no cancelling, so several post-download jobs
        // for different assets can be queued side by side.
        WorkManager workManager = WorkManager.getInstance();
        Data inputData = new Data.Builder()
                .putInt("assetid", assetId).build();

        OneTimeWorkRequest refreshWorkRequest =
                new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                        .addTag("adupdate")
                        .setInputData(inputData)
                        .build();
        workManager.enqueue(refreshWorkRequest);
    }

    /**
     * Reads the earliest refreshTime among active adverts (inactive=0) by sorting ascending and
     * taking the first row.
     */
    private static long getNextRefreshTime(@NonNull Context context) {
        ContentResolver resolver = context.getContentResolver();
        long timeTillNextRefresh = 0;
        String dbAuthority = CommonUtil.getAuthority(context);
        Cursor cursor = null;
        try {
            cursor = resolver.query(Advert.Columns.CONTENT_URI(dbAuthority),
                    TIME_COLUMNS,
                    "inactive=0",
                    null,
                    "refreshTime ASC");
            // A null or empty cursor leaves the result at 0, which rescheduleInternal treats as no
            // refresh to schedule.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                timeTillNextRefresh = cursor.getLong(0);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return timeTillNextRefresh;
    }

    /**
     * Refreshes every active advert, whatever its refresh time, through the same per-row logic as
     * refreshDueAds.
     */
    private void refreshAllAds() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        String dbAuthority = CommonUtil.getAuthority(getApplicationContext());
        Cursor cursor = null;
        VastProcessor processor = new VastProcessor();
        try {
            cursor = resolver.query(Advert.Columns.CONTENT_URI(dbAuthority),
                    Advert.DEFAULT_PROJECTION,
                    "inactive=0",
                    null,
                    null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                refreshAds(cursor, resolver, dbAuthority);
            }

        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    private void refreshSingleAsset(int assetId) {
        // -1 is the default doWork uses when "assetid" is absent from the input data.
        if (assetId == -1) {
            CnCLogger.Log.e("refreshSingleAsset called with no asset id");
            return;
        }

        ContentResolver resolver = getApplicationContext().getContentResolver();
        String dbAuthority = CommonUtil.getAuthority(getApplicationContext());
        Cursor cursor = null;
        VastProcessor processor = new VastProcessor();
        // The asset is loaded before the query and may be null if the file row no longer exists.
        IEngVAsset asset = loadAsset(assetId, resolver, dbAuthority);
        try {
            // Only active adverts of this asset are selected, and only the first row is refreshed.
            cursor = resolver.query(Advert.Columns.CONTENT_URI(dbAuthority),
                    Advert.DEFAULT_PROJECTION,
                    "assetid=? AND inactive=0",
                    new String[]{Integer.toString(assetId)},
                    null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // This path always refreshes through VAST and does not check the asset's adSupport
                // value.
                cursor.moveToFirst();
                refreshVastAd(cursor, processor, asset, resolver, dbAuthority);
            }

        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Walks the cursor from its first row and sends each advert's asset down the VAST or server
     * path. processedAssetIds skips repeat VAST assets. A server-side asset ends the walk after
     * its refresh, so later rows in this cursor wait for a later run.
     */
    private void refreshAds(@NonNull Cursor cursor, @NonNull ContentResolver resolver, @NonNull String dbAuthority) {
        VastProcessor processor = null;
        // moveToFirst is called here even though callers have already checked the count, which
        // resets the cursor to the first row.
        boolean moreRecords = cursor.moveToFirst();
        while (moreRecords) {
            int assetId = cursor.getInt(cursor.getColumnIndex("assetid"));
            // ensure we only refresh ads for an asset once per pass
            if (processedAssetIds.contains(assetId)) {
                moreRecords = cursor.moveToNext();
                continue;
            }
            // Each row reloads its asset. Skipped duplicates return before this query is made.
            IEngVAsset asset = loadAsset(assetId, resolver, dbAuthority);
            if (asset == null) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.i("Skipping ad refresh - missing asset");
                }
                // increase the refresh time so that this advert doesn't get lost searching for an empty asset id
                VirtuosoBaseAd ad = new VirtuosoBaseAd(cursor);
                // Example: a refreshTime of T becomes T + 21,600,000 ms (6 hours), which moves it
                // past the current due-time query.
                ad.updateRefreshTime(ad.getRefreshTime() + 6 *60 *60 * 1000L); // delay by 6hrs
                ad.persist();
                moreRecords = cursor.moveToNext();
                continue;
            }
            // process asset depending on advert type: 2 is VAST, 1 is server side ads
            if (asset.adSupport() == 2) {
                // A single VastProcessor is created lazily and shared by every VAST row in this
                // pass.
                if (processor == null) {
                    processor = new VastProcessor();
                }
                refreshVastAd(cursor, processor, asset, resolver, dbAuthority);
                // The id is recorded only after the refresh call returns. A MalformedURLException
                // inside refreshVastAd is caught there, so the asset is still recorded.
                processedAssetIds.add(assetId);
                moreRecords = cursor.moveToNext();
            }
            else if (asset.adSupport() == 1) {
                // refreshServerAds can throw IllegalArgumentException when the DAI document has no
                // usable url. That exception leaves this loop and reaches doWork's catch.
                refreshServerAds(asset, dbAuthority);
                // Setting the flag to false ends the pass after one server-side asset, and that
                // asset's id is not added to processedAssetIds.
                moreRecords = false;
            }
            else
            {
                // Any adSupport value other than 1 or 2 is logged and left unchanged, so the row
                // can come due again.
                CnCLogger.Log.w("Skipping ad refresh - associated with asset which is not marked for ads");
                moreRecords = cursor.moveToNext();
            }
        }
    }

    private void refreshDueAds() {
        Context context = getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        String dbAuthority = CommonUtil.getAuthority(context);
        // The cut-off is taken before the cleanup delete, so rows are judged against the time the
        // run began.
        long processTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            // check advert clean up
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Removing old inactive ads");
            }
            // Deletes inactive adverts last modified more than 172,800,000 ms (two days) ago.
            resolver.delete(Advert.Columns.CONTENT_URI(dbAuthority),
                    "inactive=1 AND modifyTime<?",
                    new String[] {Long.toString(System.currentTimeMillis() - (2L*24L*60L*60L*1000L))});

            // find due ads
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Running ad refresh");
            }
            // Due adverts are those whose refreshTime is before the run's start time and with
            // allowMulti=0. Unlike refreshAllAds, this query does not filter on inactive.
            cursor = resolver.query(Advert.Columns.CONTENT_URI(dbAuthority),
                    Advert.DEFAULT_PROJECTION,
                    "refreshTime<? AND allowMulti=0",
                    new String[] {Long.toString(processTime)},
                    null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Refresh required on " + cursor.getCount() + " ads");
                }
                refreshAds(cursor, resolver, dbAuthority);
            }
            else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("No ads to refresh at limit time " + processTime);
                }
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    private void refreshVastAd(@NonNull Cursor cursor,
                               @NonNull VastProcessor processor,
                               @NonNull IEngVAsset asset,
                               @NonNull ContentResolver resolver,
                               @NonNull String dbAuthority) {

        try {
            // Reads _id and url from the cursor's current row, so callers must position the cursor
            // before calling.
            final int adId = cursor.getInt(cursor.getColumnIndex("_id"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            // A malformed url is caught by the empty handler at the end, so that advert is skipped
            // without a log entry.
            URL vastUrl = new URL(url);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Refreshing ad for asset id: " + ((IIdentifier) asset).getId() + " on url " + url + " with ad id: " + adId);
            }
            // The parse runs synchronously on the worker thread. The observer only logs the
            // outcome, and storing the parsed ads is left to the processor.
            processor.parseAdsForAssetSynchronous(vastUrl, asset, new VastProcessor.VastParserObserver() {
                @Override
                public void onVastParseComplete(URL forUrl, IEngVAsset asset, List<IVideoAd> ads) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Refreshing ad complete: " + adId);
                    }
                }

                @Override
                public void onError(int errorType, String errorMessage, IEngVAsset asset) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Refreshing ad error: " + adId + " : " + errorMessage);
                    }
                }
            });
        }
        catch (MalformedURLException e) {
        }
    }

    /**
     * Re-fetches a server-side ad document, compares the new ad segments with the stored ones, and
     * stores the result as updating ads that a later "adupdate" job applies. The result is either
     * a swap of individual segments or a full rebuild of the asset's segments from the parsed
     * manifests.
     */
    private void refreshServerAds(@NonNull IEngVAsset asset, @NonNull String dbAuthority) {

        //first see if there is a server ad definition for this asset
        VirtuosoDAI daiDoc = (VirtuosoDAI)mAdManager.fetchServerAdsForAsset(asset);

        //if we already have updated ads, then use existing refresh route and exit.
        if (!daiDoc.getUpdatingAds().isEmpty()) {
            if ((CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))) {
                CnCLogger.Log.d("Not refreshing server ads as existing updated ads exist for asset " + asset.getAssetId());
            }
            // Pending updating ads are applied first through the post-download job, and no new
            // fetch starts until that job clears them.
            processUpdatedAdsInternal(((IIdentifier)asset).getId());
            return;
        }

        // An empty url or a malformed one leaves vastUrl null, and both lead to the same handling
        // below.
        URL vastUrl = null;
        try {
            if (!TextUtils.isEmpty(daiDoc.getUrl())) {
                vastUrl = new URL(daiDoc.getUrl());
            }
        }
        catch (MalformedURLException ex) {
        }

        // Setting adSupport to 0 and saving it keeps later passes from sending this asset down the
        // server-ad path again.
        if (vastUrl == null) {
            //the asset can no longer receive ads, so clear
            //the ad support flag
            asset.setAdSupport(0);
            assetManager.update(asset);
            //the calling method will catch the exception and handle it
            throw new IllegalArgumentException("Asset missing url, cannot be refreshed");
        }

        // The cast assumes every server-side ad asset is a segmented file. The asset is cast to
        // ISegmentedAsset as well to read the bitrate.
        final IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)asset;

        // A new DAIProcessor is used for this refresh only and is handed to the observer.
        DAIProcessor daiProcessor = new DAIProcessor();
        // The params copy the asset's id, metadata, key download setting and bitrate.
        // addToQueue(false) keeps the builder from queueing the asset itself, and the asset is
        // queued further down instead.
        HLSAssetBuilder.HLSAssetParams params = new HLSAssetBuilder()
                .assetId(asset.getAssetId())
                .withMetadata(asset.getMetadata())
                .downloadEncryptionKeys(segmentedFile.downloadEncryptionKeys())
                .desiredVideoBitrate((int)((ISegmentedAsset)segmentedFile).getBitRate())
                .addToQueue(false)
                .build();


        // This state object is shared with the observer and read back through state.daiDocument
        // after the wait.
        HlsIterativeParserObserver.VirtuosoManifestProcessorState state = new HlsIterativeParserObserver.VirtuosoManifestProcessorState(
                params, segmentedFile.codecs()
        );

        // assetManager and manifestParseManager are the base class's fields, so the observer uses
        // the same filters as normal downloads.
        ManifestRefreshObserver manifestRefreshObserver = new ManifestRefreshObserver(state, segmentedFile, assetManager, daiProcessor, daiDoc, manifestParseManager);

        //we have to iterate through all manifests to be sure we don't miss any ad information
        manifestParseManager.parseHLSFromManifestAsync(manifestRefreshObserver,
                                                       vastUrl, 2, null, null);
        // The parse is asynchronous and this call blocks the worker thread for up to 120 seconds,
        // so refreshServerAds must not run on the main thread.
        boolean processingSuccess = manifestRefreshObserver.awaitCompletion();

        // state.daiDocument is read only on success. On failure the stored document just gets a
        // later refresh time.
        if (processingSuccess) {
            Context context = getApplicationContext();
            VirtuosoDAI refreshedDai = state.daiDocument;
            // Nothing is stored or queued when neither the refreshed nor the stored document has
            // any ads.
            if (refreshedDai.getAds().size() > 0 || daiDoc.getAds().size() > 0) {
                // the refreshed document is stored as updating
                //  and applied later in VirtuosoDAI.completeUpdate
                List<IEngVirtuosoFileSegment> existingAdSegments;
                // True by default, so a change in cue points, or ad segment lists of different
                // lengths, takes the segment-replacement path below.
                boolean cuepointsMatched = true;
                // Segment durations are compared only when the cue points are unchanged. The
                // existing ad segments are those with containsAd=1.
                if (manifestRefreshObserver.getCuePointsUnchanged()) {
                    existingAdSegments = (List) segmentedFile.getSegments(context, "containsAd=1", new String[0]);
                    List<IEngVirtuosoFileSegment> newRawAdSegments = manifestRefreshObserver.getNewSegments();

                    // Only lists of equal length are compared, pairwise by index. A single
                    // duration mismatch means the whole asset is rebuilt.
                    if (existingAdSegments.size() == newRawAdSegments.size()) {
                        for (int i = 0; i < existingAdSegments.size(); i++) {
                            IEngVirtuosoFileSegment oldSegment = existingAdSegments.get(i);
                            IEngVirtuosoFileSegment newSegment = newRawAdSegments.get(i);
                            if (oldSegment.getDuration() != newSegment.getDuration()) {
                                cuepointsMatched = false;
                                break;
                            }
                        }
                    }
                }

                // Storing the refreshed document as updating, tied to the file's database id, is
                // what later makes getUpdatingAds non-empty for processUpdatedAsset.
                refreshedDai.setUpdating(true);
                refreshedDai.setAssetId(segmentedFile.getId());
                refreshedDai.persist();
                // On a mismatch every parsed manifest is handed to populateUpdate, so the asset's
                // segments are rebuilt as for a new download.
                if (!cuepointsMatched) {
                    //setup to reprocess downloads as if this was a new Asset.
                    if ((CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))) {
                        CnCLogger.Log.d("Recreating full asset on update as new ad segments do not match old ad segments");
                    }
                    for (IHlsManifest manifest : manifestRefreshObserver.manifests) {
                        segmentedFile.populateUpdate(context, manifest);
                    }
                }
                else {
                    if ((CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))) {
                        CnCLogger.Log.d("Replacing ad segments in update");
                    }
                    // Each new segment is flagged as an updating ad before it is added, so it sits
                    // beside the current ad segments until processUpdatedAsset swaps it in.
                    List<IEngVirtuosoFileSegment> refreshedSegments = manifestRefreshObserver.getNewSegments();
                    if (refreshedSegments.size() > 0) {
                        // add complete segment for this asset
                        for (IEngVirtuosoFileSegment seg : refreshedSegments) {
                            seg.setUpdatingAd(true);
                            segmentedFile.addSegmentToFile(seg, context);
                        }
                    }
                }

                //update the stored daiDoc with the refresh time of the refreshed document.
                daiDoc.setRefreshTime(refreshedDai.getRefreshTime());
                // Only the refresh time is copied to the stored document. Its ads stay as they are
                // until completeUpdate.
                daiDoc.persist();

                //change the status back to pending at 0 relative progress
                //  for download queue and then re-save.
                segmentedFile.setErrorCount(0);
                // Clearing the error count and marking the file pending with status 0 makes the
                // download queue treat the new segments as outstanding work.
                segmentedFile.setPending(true);
                //  this one we use progress based on the segments pending so set to 0 to start
                segmentedFile.setDownloadStatus(0);

                //and save it.
                try {
                    // The file row is written through the download queue's lookup URI with the
                    // file's database id appended. Anything other than exactly one updated row is
                    // logged at info level.
                    int rows = context.getContentResolver().update(ContentUris.withAppendedId(assetManager.getDownloadQueue().CONTENT_LOOKUP_DB_ID_URI(), segmentedFile.getId()),
                            segmentedFile.getContentValues(), null, null);
                    if (rows != 1) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.i("Could not update file on ad refresh");
                    }
                } catch (Exception ex) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Failed to update file on ad refresh, " + ex.getMessage());
                }

                //queue the asset up for download
                assetManager.getDownloadQueue().add(segmentedFile);
            }
        }
        else {
            // Reached on timeout, interrupt or parse error. The asset is left as it was and only
            // the stored document's refresh time moves.
            CnCLogger.Log.w("Could not complete server ad refresh, retry later");
            // Adds 21,600,000 ms (6 hours) so the next due-ads pass does not pick this document up
            // again at once.
            daiDoc.setRefreshTime(daiDoc.getRefreshTime() + 6 *60 *60 * 1000L); // delay by 6hrs
            daiDoc.persist();
        }
    }

    /**
     * Synchronized on the worker instance, so two calls on the same worker cannot interleave their
     * segment swaps. Separate worker instances are not covered by this lock.
     */
    synchronized private void processUpdatedAsset(int assetId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("+processUpdatedAsset");
        }
        Context context = getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        String dbAuthority = CommonUtil.getAuthority(context);
        // The cast assumes the loaded asset is a segmented file. A missing asset throws, and
        // doWork catches that and reschedules.
        IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile) loadAsset(assetId, resolver, dbAuthority);
        if (segmentedFile == null) {
            throw new IllegalArgumentException("Invalid asset for processing server side ads");
        }

        // Only status 10 goes straight on to the swap. Statuses -1, 1, 2 and 15 return early,
        // logged as not download complete; the other listed statuses discard the updating
        // segments; any other status falls through to the swap.
        if (segmentedFile.getDownloadStatus() != 10) {
            switch (segmentedFile.getDownloadStatus()) {
                case -1:
                case 1:
                case 2:
                case 15:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("-processUpdatedAsset: skipping: asset not download complete");
                    }
                    return;
                // These statuses drop the pending updating segments and their completed counts
                // without touching the current ad segments.
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                case 17:
                    clearAdSegments(segmentedFile);
                    return;
                default:
                    break;
            }
        }

        //first see if there is a server ad definition for this asset
        VirtuosoDAI daiDoc = (VirtuosoDAI)mAdManager.fetchServerAdsForAsset(segmentedFile);

        //if we don't have updated ads, then use existing download route and exit.
        if (daiDoc.getUpdatingAds().isEmpty()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("-processUpdatedAsset");
            }
            return;
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("+processUpdatedAsset: updating ads exist");
        }

        // 1. Check if number of updating segments matches the old ad segments
        // 2. if number does match then swap in individually
        // 3. if number does not match then replace the old segments with the updating ones

        List<IEngVirtuosoFileSegment> oldSegments = (List) segmentedFile.getSegments(context, "containsAd=1", new String[0]);
        // containsAd=2 marks the updating segments added by refreshServerAds. Their count decides
        // between swapping individual segments and replacing the whole manifest.
        int newSegmentCount = segmentedFile.getSegmentCount(context, "containsAd=2", new String[0]);
        //if the counts are equal, overlay the updating segments onto the old ad segments
        if (oldSegments.size() == newSegmentCount) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("+processUpdatedAsset: swapping individual ads");
            }

            // Both lists are paired by index. oldOne holds the updating segment and newOne the
            // current ad segment, whose row takes over the updating segment's file details.
            List<IEngVirtuosoFileSegment> incomingSegments = (List) segmentedFile.getSegments(context, "containsAd=2", new String[0]);
            IEngVirtuosoFileSegment oldOne;
            IEngVirtuosoFileSegment newOne;
            // These counts cover updating segments that had finished downloading. Their rows are
            // deleted below, so their share is taken off the file's completed totals.
            int completedSegmentsDeleted = 0;
            int completedVideoSegmentsDeleted = 0;
            for (int i = 0; i < newSegmentCount; i++) {
                oldOne = incomingSegments.get(i);
                newOne = oldSegments.get(i);

                // Example: three updating segments, two with status 10 and one of those of type 2,
                // lower the completed count by 2 and the video completed count by 1.
                if (oldOne.getDownloadStatus() == 10) {
                    completedSegmentsDeleted++;
                    if (oldOne.getType() == 2) {
                        completedVideoSegmentsDeleted++;
                    }
                }

                //copy the file details of the updating segment onto the old ad segment
                newOne.copyFileDetails(context, oldOne);
            }

            //set the completed count for the segmentedFile object and save
            segmentedFile.setCompletedCount(segmentedFile.getCompletedCount(context) - completedSegmentsDeleted);
            // Both counts are adjusted before the updating rows are removed, which keeps the
            // totals in line with the rows that remain.
            segmentedFile.setVideoCompletedCount(segmentedFile.getVideoCompletedCount() - completedVideoSegmentsDeleted);

            //Finally, delete all the updating segments
            segmentedFile.removeSegments(context, "containsAd=2", new String[0]);
        }
        else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("+processUpdatedAsset: swapping complete manifest");
            }
            //count the updating segments that are not raw
            int completedSegments = segmentedFile.getSegmentCount(context, "containsAd=2 AND isRaw=0", null);
            // The completed totals are reset from the updating segments that are not raw. These
            // become the asset's only segments once the old ones are removed.
            int completedVideoSegments = segmentedFile.getSegmentCount(context, "containsAd=2 AND fileType=2 AND isRaw=0", new String[0]);
            //set the completed count for the segmentedFile object and save
            segmentedFile.setCompletedCount(completedSegments);
            // Every segment not marked as updating is deleted before the updating ones are
            // relabelled, so no old and new segments are left side by side.
            segmentedFile.setVideoCompletedCount(completedVideoSegments);

            // then we delete all the old segments.
            segmentedFile.removeSegments(context, "containsAd!=2", new String[0]);

            //switch in the new segments using bulk update
            ContentValues values = new ContentValues();
            // Relabels the updating segments as containsAd=0 in one bulk update.
            // processManifestSegments then marks ad content again from the DAI document.
            values.put("containsAd", 0);
            // The per-parent URI is built by appending the file's uuid to the segment URI string.
            resolver.update(Uri.parse(FileSegment.SegmentColumns.CONTENT_BY_PARENT_URI(dbAuthority)+segmentedFile.getUuid()), values, "containsAd=2", null);

            //finally, process the swapped in segments for the server ads.
            DAIProcessor processor = new DAIProcessor();
            // The swapped-in segments are checked against the DAI document's cue points as after a
            // fresh download.
            processor.processManifestSegments(daiDoc, segmentedFile, context);
        }
        // Runs on both paths and applies the updating ads to the document.
        daiDoc.completeUpdate();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("-processUpdatedAsset");
        }
    }

    /**
     * Drops the updating segments left by an interrupted or failed download, takes their finished
     * share off the completed totals and clears the document's updating ads. It does nothing when
     * there are no updating ads.
     */
    private void clearAdSegments(IEngVSegmentedFile file) {
        Context context = getApplicationContext();
        // The cast assumes the ad manager returns a VirtuosoDAI.
        VirtuosoDAI daiDoc = (VirtuosoDAI)mAdManager.fetchServerAdsForAsset(file);
        int completedSegmentsRemoved = 0;
        int completedVideoSegmentsRemoved = 0;
        // if we have updating ads, remove the updating segments.
        if (!daiDoc.getUpdatingAds().isEmpty()) {
            List<IEngVirtuosoFileSegment> segments = (List) file.getSegments(context, "containsAd=2", new String[0]);
            int num = segments.size();
            IEngVirtuosoFileSegment segment;
            // Only finished segments (status 10) count toward the totals, and type 2 also counts
            // toward the video total, as in processUpdatedAsset.
            for (int i = 0; i < num; i++) {
                segment = segments.get(i);
                if (segment.getDownloadStatus() == 10) {
                    completedSegmentsRemoved++;
                    if (segment.getType() == 2) {
                        completedVideoSegmentsRemoved++;
                    }
                }
            }
            file.setCompletedCount(file.getCompletedCount(context) - completedSegmentsRemoved);
            file.setVideoCompletedCount(file.getVideoCompletedCount() - completedVideoSegmentsRemoved);
            // The counts are updated first, then the rows removed, then the document cleared, so
            // the updating ads end up gone from both the segments and the document.
            file.removeSegments(context, "containsAd=2", new String[0]);
            daiDoc.clearUpdatingAds();
        }
    }

    /**
     * Loads one file row by database id and builds the asset from it, or returns null when the row
     * is missing or the cursor is null.
     */
    private IEngVAsset loadAsset(int assetId, ContentResolver resolver, String dbAuthority) {
        Cursor cursor = null;
        try {
            Uri fileUri = File.FileColumns.CONTENT_URI(dbAuthority);
            // FULL_PROJECTION is requested because InterfaceFactory.virtuosoSegmented builds the
            // whole asset from this row.
            cursor = resolver.query(ContentUris.withAppendedId(fileUri, assetId), File.FULL_PROJECTION, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                CnCLogger.Log.w("Could not find asset for refreshing related ads, skipping. Asset id: " + assetId);
                return null;
            }
            // The asset is built before the finally block closes the cursor, so it must not read
            // the cursor later.
            return (IEngVAsset) InterfaceFactory.virtuosoSegmented(cursor);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
            // With ads turned off the job returns success and does not reschedule, so no further
            // refreshes are scheduled from here.
            if (!adsEnabled) {
                // This is not enabled. Worker should exit.
                return Result.success();
            }
            // only a completed run or a handled exception schedules the next refresh
            boolean reschedule = false;
            try {
                // clock.onResume is paired with the onPause in finally, which runs on every exit
                // once the try has started.
                clock.onResume();
                Result result;
                Data data = getInputData();
                Set<String> tags = getTags();

                // The tag, not the input data, marks post-download processing, because "adupdate"
                // and single-asset refresh requests both carry "assetid".
                if (tags.contains("adupdate")) {
                    // A negative or missing id fails without rescheduling, the one path after the
                    // ads check that leaves reschedule false.
                    int assetId = data.getInt("assetid", -1);
                    if (assetId >= 0)
                    {
                        processUpdatedAsset(assetId);
                        result = Result.success();
                        reschedule = true;
                    }
                    else
                    {
                        CnCLogger.Log.w("Missing assetId for server side ad post-download processing");
                        result = Result.failure();
                    }
                } else {
                    // With input data present, "refreshallads" is checked before "assetid". A
                    // scheduled run from rescheduleInternal has no input data and refreshes the
                    // due ads.
                    Map<String, Object> inputData = data.getKeyValueMap();
                    if (inputData.size() > 0) {
                        if (inputData.containsKey("refreshallads")) {
                            refreshAllAds();
                        } else if (inputData.containsKey("assetid")) {
                            refreshSingleAsset(data.getInt("assetid", -1));
                        } else {
                            CnCLogger.Log.w("Unrecognized input data in ad refresh");
                        }
                    } else {
                        refreshDueAds();
                    }

                    // An unrecognised key is logged but still counts as success and reschedules.
                    result = Result.success();
                    reschedule = true;
                }
                return result;
            } catch (Exception e) {
                // Any exception from the refresh paths, including the IllegalArgumentException
                // from refreshServerAds or processUpdatedAsset, ends here as a failure that still
                // reschedules.
                CnCLogger.Log.e("Error in worker for ad refresh: " + e.getMessage(), e);
                reschedule = true;
                return Result.failure();
            }
            finally {
                if (clock != null) clock.onPause();
                // Rescheduling in finally means a new "adrefresh" request is queued before this
                // worker's result reaches WorkManager.
                if (reschedule) rescheduleInternal(getApplicationContext());
            }
        }
}
