/*
 * Schedules and runs WorkManager jobs that renew DRM licenses for downloaded segmented files. The
 * public static entry points only send an update to a content provider URI, while the Internal
 * variants enqueue work directly: a single-asset request tagged for manual refresh, or a delayed
 * request timed to the earliest segment due for renewal. Due times come from segment rows with
 * fileType 7, using their errorType and modifyTime. When a job runs, doWork either refreshes the
 * one tagged asset or collects every distinct parent file with segments past their window and
 * calls refreshLicenses on each. All times are epoch seconds.
 */
package com.briridor.virtuososdk.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class DrmRefreshWorker extends VirtuosoBaseWorker {

    /**
     * The uuid is passed as an update on the DRM tasks URI rather than to WorkManager. Any
     * exception is swallowed and logged only at debug level, so the caller gets no sign of
     * failure.
     */
    public static void manualRefresh(Context context, String assetUuid) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uuid", assetUuid);
        try {
            resolver.update(WorkManagerTasks.DRM_CONTENT_URI(context), values, null, null);
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }
    }

    /**
     * Sends an empty update on the same URI. Only IllegalArgumentException is caught; other
     * provider exceptions reach the caller.
     */
    public static void reschedule(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.update(WorkManagerTasks.DRM_CONTENT_URI(context), new ContentValues(), null, null);
        } catch(IllegalArgumentException e) {
            CnCLogger.Log.w("Drm Refresh reschedule failed to locate content provider", e);
        }
    }
    /**
     * Returns silently without an application context. The uuid goes into input data, and the
     * "manual refresh asset" tag is what doWork checks to choose the single-asset branch. The
     * request waits for a connected network and a battery that is not low.
     */
    public static void manualRefreshInternal(String assetUuid) {

        if(CommonUtil.getApplicationContext() == null){
            return;
        }

        WorkManager wm = WorkManager.getInstance();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        Data.Builder builder = new Data.Builder();
        builder.putString("manual refresh asset uuid", assetUuid);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class)
                .setConstraints(constraints)
                .setInputData(builder.build())
                .addTag("manual refresh asset")
                .build();
        wm.enqueue(request);
    }

    public static void rescheduleInternal() {

        if(CommonUtil.getApplicationContext() == null){
            return;
        }

        if(!CommonUtil.getDIAssetHelper().getSettings().isAutomaticDrmLicenseRenewalEnabled()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Automatic license renewal disabled.");
            return;
        }

        // getNextRefreshDelay returns an absolute due time, not a delay, so the current time is
        // subtracted. For example, a due time of 1000 at a current time of 1300 gives -300, which
        // is clamped to 60 seconds.
        long time = getNextRefreshDelay();
        if (time != Long.MAX_VALUE) {
            long delay = time - (System.currentTimeMillis() / 1000);
            if (delay <= 0) {
                delay = 60;
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Rescheduling drm refresh task with delay " + delay);
            WorkManager wm = WorkManager.getInstance();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("drmrefresh")
                    .build();
            // Cancelling every "drmrefresh" request before enqueueing leaves only the newest
            // scheduled refresh pending. Manual requests carry a different tag and are not
            // affected.
            wm.cancelAllWorkByTag("drmrefresh");
            wm.enqueue(request);
        }
        else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Not rescheduling drm refresh because there are no assets with drm to refresh");
    }

    /**
     * Returns the earliest time (in seconds) at which a DRM segment is due for refresh,
     * or Long.MAX_VALUE if there is none.
     */
    private static long getNextRefreshDelay() {
        // Starts at Long.MAX_VALUE, so when no rows match, that value is returned and
        // rescheduleInternal schedules nothing.
        long retVal = Long.MAX_VALUE;
        ContentResolver resolver = CommonUtil.getApplicationContext().getContentResolver();
        IInternalSettings settings = CommonUtil.getDIAssetHelper().getSettings();
        String authority = CommonUtil.getDIAssetHelper().getAuthority();
        String selection = "fileType=7";

        Cursor cursor = null;
        try {
            cursor = resolver.query(
                    FileSegment.SegmentColumns.CONTENT_URI(authority),
                    new String[]{ "errorType",
                            "modifyTime"},
                    selection, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int errorType = cursor.getInt(0);
                        long modifyTime = cursor.getLong(1);

                        long delayTime;
                        // The renewal interval depends on errorType: 10 gives 172800 s, 14 gives
                        // 14400 s, 5 gives 7200 s and any other value 3600 s. With the QA
                        // refresh-time setting, every case becomes 600 s.
                        switch (errorType) {
                            case 10:
                                if (!settings.QADRMRefreshTimeEnabled()) {
                                    delayTime = 172800L;
                                } else {
                                    delayTime = 600L;
                                }
                                break;
                            case 14:
                                if (!settings.QADRMRefreshTimeEnabled()) {
                                    delayTime = 14400L;
                                } else {
                                    delayTime = 600L;
                                }
                                break;
                            case 5:
                                if (!settings.QADRMRefreshTimeEnabled()) {
                                    delayTime = 7200L;
                                } else {
                                    delayTime = 600L;
                                }
                                break;
                            default:
                                if (!settings.QADRMRefreshTimeEnabled()) {
                                    delayTime = 3600L;
                                } else {
                                    delayTime = 600L;
                                }
                                break;
                        }

                        // Each due time is modifyTime plus the interval, and the minimum over all
                        // rows is kept. For example, a row with modifyTime 1000, errorType 5 and
                        // QA off is due at 8200.
                        long computedDelay = modifyTime + delayTime;
                        if ( computedDelay < retVal ) {
                            retVal = computedDelay;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // Closing in finally releases the cursor even when the query or a row read throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Works in two stages. The SQL applies coarse age windows, then a loop applies stricter
     * per-errorType windows and removes duplicate parents.
     */
    private ArrayList<IEngVSegmentedFile> getPendingRefreshFiles() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        ArrayList<IEngVSegmentedFile> files = new ArrayList<IEngVSegmentedFile>();

        // Rows with errorType 10 match once completeTime is at least retryTimeWindow old. Any
        // errorType other than 1, including 10, also matches once modifyTime is at least
        // browserWindow old. Rows with errorType 1 never match.
        String selection = "fileType=7 AND ((errorType = 10 AND completeTime <=? ) OR (errorType <> 1 AND modifyTime <=? ))";

        long currentTime = System.currentTimeMillis() / 1000;
        long retryTimeWindow;
        if (!settings.QADRMRefreshTimeEnabled()) {
            retryTimeWindow = 172800L;
        } else {
            retryTimeWindow = 600L;
        }

        long browserWindow;
        if (!settings.QADRMRefreshTimeEnabled()) {
            browserWindow = 3600L;
        } else {
            browserWindow = 600L;
        }

        // Both arguments are cutoff timestamps. For example, with QA off and currentTime 200000,
        // they are 27200 and 196400.
        String[] args = new String[2];
        args[0] = Long.toString(currentTime - retryTimeWindow);
        args[1] = Long.toString(currentTime - browserWindow);

        HashSet<String> parents = new HashSet<String>();

        Cursor cursor = null;
        try {
            cursor = resolver.query(
                    FileSegment.SegmentColumns.CONTENT_URI(authority),
                    new String[]{"parentUuid", "errorType",
                            "modifyTime"},
                    selection, args,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        boolean shouldAdd = true;
                        int errorType = cursor.getInt(1);
                        long modifyTime = cursor.getLong(2);
                        // Types 14 and 5 need 14400 s and 7200 s since modifyTime, which is longer
                        // than the 3600 s the query allowed. For example, errorType 5 with
                        // modifyTime 195000 at time 200000 gives a cutoff of 192800, which is
                        // below 195000, so the row is skipped.
                        switch (errorType) {
                            case 14:
                                if ((currentTime - ((!settings.QADRMRefreshTimeEnabled()) ? 14400L : 600L)) < modifyTime)
                                    shouldAdd = false;
                                break;
                            case 5:
                                if ((currentTime - ((!settings.QADRMRefreshTimeEnabled()) ? 7200L : 600L)) < modifyTime)
                                    shouldAdd = false;
                                break;
                            default:
                                break;
                        }
                        if (shouldAdd) {
                            String uuid = cursor.getString(0);
                            // Several segments of one file add it only once. A uuid is recorded
                            // only after a successful lookup, so a failed lookup is retried on
                            // later rows with the same parent.
                            if (!parents.contains(uuid)) {
                                IEngVSegmentedFile file = getFileByUuid(uuid);
                                if (file != null) {
                                    files.add(file);
                                    parents.add(uuid);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Builds the file from the first row of a uuid match with the full projection. Returns null
     * when the cursor is null or empty. The authority here comes from CommonUtil.getAuthority
     * rather than the authority used by the segment query.
     */
    private IEngVSegmentedFile getFileByUuid(String uuid) {
        Context ctx = getApplicationContext();
        ContentResolver resolver = ctx.getContentResolver();
        String authority = CommonUtil.getAuthority(ctx);

        Cursor cursor = null;
        IEngVSegmentedFile file = null;
        try {
            cursor = resolver.query(
                    File.FileColumns.CONTENT_URI(authority),
                    File.FULL_PROJECTION,
                    "uuid=?", new String[]{uuid},
                    null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    file = (IEngVSegmentedFile) InterfaceFactory.virtuosoSegmented(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return file;
    }

    public DrmRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            // onResume here is paired with onPause in the finally block, so both branches and any
            // failure leave the clock paused again.
            clock.onResume();

            Result retVal;
            // The manual branch ignores the automatic-renewal setting. It reports success even
            // when the uuid matches no file.
            if (getTags().contains("manual refresh asset")) {
                IEngVSegmentedFile file = getFileByUuid(getInputData().getString("manual refresh asset uuid"));
                if (file != null) {
                    file.refreshLicenses(context);
                }
                retVal = Result.success();
            } else {
                // This check is repeated at run time because the setting may have changed after
                // the request was enqueued by rescheduleInternal.
                if(!settings.isAutomaticDrmLicenseRenewalEnabled()) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Automatic license renewal disabled.");
                    return Result.success();
                }
                ArrayList<IEngVSegmentedFile> files = getPendingRefreshFiles();
                for(IEngVSegmentedFile file : files) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Refreshing DRM license for assetid " + ((IAsset) file).getAssetId());
                    file.refreshLicenses(context);
                }
                retVal = Result.success();
            }

            return retVal;
        } catch (Exception e) {
            CnCLogger.Log.e("Error in worker for drm refresh: " + e.getMessage());
            return Result.failure();
        } finally {
            if (clock != null) {
                clock.onPause();
            }
        }
    }
}
