/*
 * Runs as a WorkManager worker that pages through the file table of a content provider 250 rows at
 * a time, expires every row for which PermissionManager.canPlay returns 4, and then schedules its
 * own next run. scheduleExpiry takes the earlier of the next content expiry and the next start
 * window and enqueues one-time unique work named "expiry_work" with that delay. It keeps at least
 * ten minutes after the static lastExpiryTime, which expireOutdatedContent sets each time it
 * finishes. doWork always reschedules from its finally block, so each run queues the next one. The
 * public runExpiryNow and scheduleNextExpiry only issue an update on the provider's expiry task
 * URI.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.TimeUnit;

/**
 * Worker that performs expiry of off-line content and also schedules the next poll.
 */
public class ExpiryWorker extends VirtuosoBaseWorker {

   /**
    * Assigned in doWork before expireOutdatedContent runs; it is null until then, so that method
    * depends on doWork having set it first.
    */
   private ContentResolver contentResolver;

   /**
    * Shared projection for all three table scans. Any column read through getColumnIndex must
    * appear here, or the lookup returns -1.
    */
   private static final String[] projectionColumns = new String[] {
         "_id",
         "errorType",
         "uuid",
         "completeTime",
         "firstPlayTime",
         "ead",
         "eap",
         "startWindow",
         "endWindow",
         "expectedSize",
         "contentLength",
         "filePath",
         "downloadPermissionCode",
         "assetId"
   };

   /**
    * Class constructor.
    *
    * @param context The application context
    * @param params The worker parameters
    */
   public ExpiryWorker(Context context, WorkerParameters params) {
      super(context, params);
   }

   /**
    * Run the expiry worker now by updating the expiry task record within the content provider.
    * @param context The current application context
    */
   public static void runExpiryNow(Context context) {
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      // The run_now flag is the only difference from scheduleNextExpiry, which sends the same
      // update with empty values.
      values.put("run_now", true);

      // Any failure, whether building the URI or the update itself, is logged only at debug level,
      // so callers never see it.
      try {
         Uri uri = WorkManagerTasks.EXPIRY_CONTENT_URI(context);
         resolver.update(uri, values, null, null);
      } catch (Exception e) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
         }
      }
   }


   /**
    * Schedule the next expiry poll by updating the expiry task record within the content provider.
    * @param context The current application context
    */
   public static void scheduleNextExpiry(Context context) {
      ContentResolver resolver = context.getContentResolver();
      // Empty values: the update reaches the expiry task URI without the run_now flag.
      ContentValues values = new ContentValues();

      try {
         Uri uri = WorkManagerTasks.EXPIRY_CONTENT_URI(context);
         resolver.update(uri, values, null, null);
      } catch (Exception e) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
         }
      }
   }

   /**
    * Enqueues the expiry worker to run now.
    */
   public static void runExpiryNowInternal() {
      WorkManager workManager = WorkManager.getInstance();

      // Even a request to run now waits until the battery is not low.
      Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiresBatteryNotLow(true);

      Constraints constraints = constraintsBuilder.build();
      OneTimeWorkRequest.Builder poolWorkRequestBuilder = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
              .setConstraints(constraints);
      OneTimeWorkRequest poolWorkRequest = poolWorkRequestBuilder.build();

      // REPLACE drops any pending delayed "expiry_work" so this immediate request takes its place.
      // The finally block of doWork sets up the following poll.
      workManager.enqueueUniqueWork("expiry_work", ExistingWorkPolicy.REPLACE, poolWorkRequest);
   }

   /**
    * Schedules the next expiry, replacing any existing scheduled work.
    */
   public static void scheduleNextExpiryInternal(Context context, String authority, IInternalAssetManager assetManager) {
      // Passes true so a freshly computed schedule overrides whatever is pending. doWork passes
      // false instead.
      scheduleExpiry(context, authority, assetManager, true);
   }

   /**
    * Schedules the worker for the next expiry.
    *
    * @param context The current application context
    * @param authority Base authority for the application
    * @param assetManager The asset manager instance
    * @param replaceWork Indicates whether any existing scheduled work should be replaced if a change is made.
    */
   private static void scheduleExpiry(Context context, String authority, IInternalAssetManager assetManager, boolean replaceWork) {
      // doWork can reach this with a null appContext when getApplicationContext returned null;
      // nothing is scheduled then.
      if (context == null)
         return;

      ContentResolver contentResolver = context.getContentResolver();
      IVirtuosoClock clock = CommonUtil.getDIAssetHelper().getClock();

      // One reloaded timestamp is used for both scans, so both compare against the same instant.
      final long currentTime = clock.reloadIfNeeded().timeInSeconds();
      long nextContentExpiry = findNextContentExpiry(authority, contentResolver, currentTime);
      long earliestStartWindow = findNextStartWindow(authority, assetManager, contentResolver, currentTime);

      // There are three outcomes. A future time leads to delayed work. Only past expiries lead to
      // work now, or after the ten-minute gap. When both values are Long.MAX_VALUE, nothing is
      // enqueued and polling stops until scheduling is called again.
      if ((nextContentExpiry < Long.MAX_VALUE && nextContentExpiry > currentTime) ||
              (earliestStartWindow < Long.MAX_VALUE && earliestStartWindow > currentTime)) {
         // An unset value is Long.MAX_VALUE and always loses. A past content expiry can still win:
         // with content expiry 900, start window 2000 and current time 1000, nextExpiry is 900,
         // and the clamp below makes the delay 1 second.
         long nextExpiry = nextContentExpiry < earliestStartWindow ? nextContentExpiry : earliestStartWindow;
         long returnVal = nextExpiry - clock.timeInSeconds();
         // Delays of zero or less are raised to 1 second.
         if (returnVal <= 0) {
            returnVal = 1;
         }
         // at least 10 minutes between expiries
         long now = System.currentTimeMillis() / 1000;
         // Uses wall-clock seconds, not the injected clock. Example: lastExpiryTime 1000, now
         // 1300, delay 60 gives 1360 < 1600, so the delay becomes 300 and the run lands at 1600.
         // With lastExpiryTime still 0, the rule has no effect.
         if (now + returnVal < lastExpiryTime + (10 * 60)) {
            // Too soon after the last run, delay until 10 minutes have passed.
            returnVal = lastExpiryTime + (10 * 60) - now;
         }
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Scheduling expiry work for " + nextExpiry + " current time is: " + currentTime + " actual schedule time is: " + (currentTime + returnVal));
         }
         WorkManager workManager = WorkManager.getInstance();

         Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiresBatteryNotLow(true);

         Constraints constraints = constraintsBuilder.build();
         OneTimeWorkRequest.Builder poolWorkRequestBuilder = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                 .setInitialDelay(returnVal, TimeUnit.SECONDS)
                 .setConstraints(constraints);
         OneTimeWorkRequest poolWorkRequest = poolWorkRequestBuilder.build();

         // From doWork replaceWork is false. APPEND then queues the new request behind the worker
         // still running, where REPLACE would cancel that unique work.
         workManager.enqueueUniqueWork("expiry_work", replaceWork ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, poolWorkRequest);
      } else if (nextContentExpiry < Long.MAX_VALUE || earliestStartWindow < Long.MAX_VALUE) {
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("scheduleNextExpiry found an expiry time in the past.");
         }
         // need to schedule now or soon, there are some expiry/creation windows in the past.
         long now = System.currentTimeMillis() / 1000;
         // Example: lastExpiryTime 1000 and now 1700 means 700 ≥ 600, so it runs immediately. With
         // now 1400 the delay is 200 seconds.
         if (now >= lastExpiryTime + (10 * 60)) {
            // More than 10 minutes since last run, run now.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
               CnCLogger.Log.d("Running expiry now");
            }
            // runExpiryNowInternal always uses REPLACE, whatever replaceWork says.
            runExpiryNowInternal();
         } else {
            // Schedule expiry in the near future.
            long returnVal = lastExpiryTime + (10 * 60) - now;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
               CnCLogger.Log.d("Insufficient time since last expiry, scheduling for near future");
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
               CnCLogger.Log.d("Scheduling expiry work for " + (lastExpiryTime + (10 * 60)) + " current time is: " + currentTime + " actual schedule time is: " + (currentTime + returnVal));
            }
            WorkManager workManager = WorkManager.getInstance();

            Constraints.Builder constraintsBuilder = new Constraints.Builder().setRequiresBatteryNotLow(true);

            Constraints constraints = constraintsBuilder.build();
            OneTimeWorkRequest.Builder poolWorkRequestBuilder = new OneTimeWorkRequest.Builder(ExpiryWorker.class)
                    .setInitialDelay(returnVal, TimeUnit.SECONDS)
                    .setConstraints(constraints);
            OneTimeWorkRequest poolWorkRequest = poolWorkRequestBuilder.build();

            // Same request shape as the future-expiry branch; only the delay source differs.
            workManager.enqueueUniqueWork("expiry_work", replaceWork ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, poolWorkRequest);
         }
      }
   }

   /**
    * Iterate through the database and find the next content expiry
    *
    * @param resolver     The database content resolver
    * @param currentTime The current time in seconds
    * @return The time of the next expiry
    */
   private static long findNextContentExpiry(String authority, ContentResolver resolver, final long currentTime) {
      Cursor fileCursor = null;
      long ret = Long.MAX_VALUE;
      Uri uri = File.FileColumns.CONTENT_URI(authority);
      int offset = 0;
      final int chunkSize = 250;

      // Excludes errorType 11. Keeps rows that have some expiry source: a finite endWindow, or an
      // eap with a recorded first play, or an ead with a recorded completion time.
      String query = "errorType<>11 AND " +
         "(" +
          "endWindow<" + Long.MAX_VALUE + " OR " + 
             "(eap>= 0 AND firstPlayTime> 0) OR " +
             "(ead>= 0 AND completeTime> 0)" +
         ")";

      // Paging works by appending LIMIT offset, count to the sort order, e.g. the second page is
      // "_id LIMIT 250, 250". Ordering by _id keeps the pages in a stable sequence.
      String sortOrder = "_id LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();

      try {
         fileCursor = resolver.query(uri, projectionColumns, query, null, sortOrder);
         // Paging ends when the provider returns null or a page comes back with no rows.
         while (fileCursor != null) {
            int count = fileCursor.getCount();
            if (count <= 0)
               break;
            
            fileCursor.moveToFirst();
            while (!fileCursor.isAfterLast()) {
               final long timeCompleted = fileCursor.getLong(fileCursor.getColumnIndex("completeTime"));
               final long timeFirstPlay = fileCursor.getLong(fileCursor.getColumnIndex("firstPlayTime"));
               // effectiveExpiry combines the row's delivery and play expiry, end window,
               // completion time and first-play time into one candidate time. The minimum over all
               // rows is kept, and it may lie in the past.
               long potentialExpiry = PermissionManager.effectiveExpiry(
                  fileCursor.getLong(fileCursor.getColumnIndex("ead")),
                  fileCursor.getLong(fileCursor.getColumnIndex("eap")),
                  fileCursor.getLong(fileCursor.getColumnIndex("endWindow")),
                  timeCompleted,
                  timeFirstPlay );
               if (potentialExpiry < ret) ret = potentialExpiry;
               fileCursor.moveToNext();
            }
            offset += chunkSize;
            sortOrder = "_id LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();
            fileCursor.close();
            fileCursor = null;
            // The previous cursor is closed before the next page is requested, so at most one
            // cursor is open at a time.
            fileCursor = resolver.query(uri, projectionColumns, query, null, sortOrder);
         }
      } catch (SecurityException se) {
         // Only SecurityException is absorbed; the minimum found on the earlier pages is still
         // returned. Other exceptions propagate to scheduleExpiry.
         CnCLogger.Log.w("Security exception in nextExpiry");
      } finally {
         if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
         }
      }
      // A 2-second margin places the scheduled run just after the expiry moment rather than on it.
      // Long.MAX_VALUE is left as is, so "none found" is kept and overflow is avoided.
      if (ret < Long.MAX_VALUE) {
         // add 2 seconds
         ret += (2);
         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Found next content expiry of " + Long.toString(ret));
         }
      }
      return ret;
   }
   
   /**
    * Iterate through the database and find the next content start window
    *
    * @param resolver     The database content resolver
    * @param currentTime The current time in seconds
    * @return The time of the next start window
    */
   private static long findNextStartWindow(String authority, IInternalAssetManager manager, ContentResolver resolver, final long currentTime) {
      Cursor fileCursor = null;
      long ret = Long.MAX_VALUE;
      Uri uri = File.FileColumns.CONTENT_URI(authority);
      int offset = 0;
      final int chunkSize = 250;
      // Look for creation window expires but don't go back earlier than 10 seconds ago.
      String query = "errorType<>11 AND startWindow<>creationTime" +
         " AND startWindow>" + (currentTime - 10);
      // Ascending startWindow order means the first row past currentTime is the earliest future
      // window. The selection also admits windows that opened in the last 10 seconds, e.g.
      // startWindow > 990 when currentTime is 1000.
      String sortOrder = "startWindow ASC LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();
      boolean notifyQueue = false;
      boolean notifyDeferred = false;
      boolean notifyDownloaded = false;

      // Stays true while the search goes on. It turns false at the first future window, which ends
      // both the row loop and the paging loop.
      boolean foundEarlierWindow = true;

      try {
         fileCursor = resolver.query(uri, projectionColumns, query, null, sortOrder);

         while (fileCursor != null) {
            int count = fileCursor.getCount();
            if (count <= 0 || !foundEarlierWindow)
               break;
            
            fileCursor.moveToFirst();
            while (!fileCursor.isAfterLast() && foundEarlierWindow) {
               final long startWindow = fileCursor.getLong(fileCursor.getColumnIndex("startWindow"));
               final int errorCode = fileCursor.getInt(fileCursor.getColumnIndex("errorType"));

               boolean changed = false;

               // Rows in that 10-second look-back whose window has already opened are counted as
               // changed. For example, startWindow 995 at currentTime 1000.
               if (startWindow <= currentTime) {
                  changed = true;
               }

               if (changed) {
                  /*
                   * build up notifications list if we need to
                   */
                  if (errorCode == 0) {
                     // Maps the row's errorType to a list: 0 marks the deferred list, 10 the
                     // downloaded list, and any other value the queue.
                     notifyDeferred = true;
                  } else if (10 == errorCode) {
                     notifyDownloaded = true;
                  } else {
                     notifyQueue = true;
                  }
               }
               // Because of the sort order, the first row to pass this test holds the minimum
               // future start window.
               if (startWindow > currentTime && startWindow < ret) {
                  foundEarlierWindow = false;
                  ret = startWindow;
               }
               fileCursor.moveToNext();
            }
            // Once a window is found, no further page is fetched. The open cursor is closed in the
            // finally block.
            if (foundEarlierWindow) {
               offset += chunkSize;
               sortOrder = "startWindow ASC LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();
               fileCursor.close();
               fileCursor = null;

               fileCursor = resolver.query(uri, projectionColumns, query, null, sortOrder);
            }
         }
      } finally {
         if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
         }
      }

      // A 5-second margin past the window opening; Long.MAX_VALUE still means no future window.
      if (ret < Long.MAX_VALUE) {
         // add 5 seconds
         ret += (5);

         if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Found next start window of " + ret + " will ret " + Long.toString(ret) + "current time is: " + currentTime);
         }
      }

      //NotifyQueue is a flag to indicate that content in the queue state has been modified
      if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
         CnCLogger.Log.d("will notify queue: " + notifyQueue + " downloaded: " + notifyDownloaded + " deferred: " + notifyDeferred);
      }
      // notifyChange tells observers of each affected list URI to reload. Each list is signalled
      // at most once per scan, however many rows changed.
      if (notifyQueue || notifyDownloaded || notifyDeferred) {
         if (notifyQueue) {
            resolver.notifyChange(manager.getQueue().CONTENT_URI(), null);
         }
         if (notifyDeferred) {
            resolver.notifyChange(manager.getDeferred().CONTENT_URI(), null);
         }
         if (notifyDownloaded) {
            resolver.notifyChange(manager.getDownloaded().CONTENT_URI(), null);
         }
      }
      return ret;
   }

   /**
    * Iterate through database and find all content that has expired and expire it.  If
    * anything has been expired then we also reset the integrity check in the registry.
    */
   private void expireOutdatedContent() {
      Cursor fileCursor = null;
      boolean expiredContent = false;
      Uri uri = File.FileColumns.CONTENT_URI(authority);
      int offset = 0;
      final int chunkSize = 250;

      String sortOrder = "_id LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();
      // Same shape as the next-expiry query, except that endWindow must already be before now
      // rather than merely finite.
      String query = "errorType<>11 AND " +
              "(endWindow<" + clock.reloadIfNeeded().timeInSeconds() + " OR " +
               "(eap>= 0 AND firstPlayTime> 0) OR " +
               "(ead>= 0 AND completeTime> 0)" +
              ")";

      try {
         fileCursor = contentResolver.query(uri, projectionColumns, query, null, sortOrder);

         while (fileCursor != null) {
            int count = fileCursor.getCount();
            if (count <= 0)
               break;
            
            // moveToNext from the initial before-first position visits every row of the page.
            while (fileCursor != null && fileCursor.moveToNext()) {
               String uuId = fileCursor.getString(fileCursor.getColumnIndex("uuid"));
               final long timeCompleted = fileCursor.getLong(fileCursor.getColumnIndex("completeTime"));
               final long timeFirstPlay = fileCursor.getLong(fileCursor.getColumnIndex("firstPlayTime"));
               final long expiryDelivery = fileCursor.getLong(fileCursor.getColumnIndex("ead"));
               final long expirePlay = fileCursor.getLong(fileCursor.getColumnIndex("eap"));
               final long startWindow = fileCursor.getLong(fileCursor.getColumnIndex("startWindow"));
               final long endWindow = fileCursor.getLong(fileCursor.getColumnIndex("endWindow"));

               // The file size passed to canPlay is derived by getFileSize from errorType,
               // expectedSize and contentLength. canPlay also receives the file path.
               PermissionManager permissionManager = new PermissionManager();

               int permissionCode = permissionManager.canPlay(
                  expiryDelivery,
                  expirePlay,
                  startWindow,
                  endWindow,
                  timeCompleted,
                  timeFirstPlay,
                  permissionManager.getFileSize((int) fileCursor.getLong(fileCursor.getColumnIndex("errorType")),
                     fileCursor.getDouble(fileCursor.getColumnIndex("expectedSize")),
                     fileCursor.getDouble(fileCursor.getColumnIndex("contentLength"))),
                  fileCursor.getString(fileCursor.getColumnIndex("filePath")      )
               );
               // 4: content has expired
               if ( permissionCode == 4) {
                  // The try is per row, so one failed expire is logged and the scan continues with
                  // the remaining rows.
                  try {
                     if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Found expired content(" + uuId + ")");
                     }
                     int id = fileCursor.getInt(fileCursor.getColumnIndex("_id"));
                     assetManager.expire(id);
                     expiredContent = true;
                  } catch (Exception e) {
                     CnCLogger.Log.e("Could not expire content(" + uuId + ")");
                  }
               }
            }
            offset += chunkSize;
            sortOrder = "_id LIMIT " + new StringBuilder().append("").append(offset).append(", ").append(chunkSize).toString();
            fileCursor.close();
            fileCursor = null;

            fileCursor = contentResolver.query(uri, projectionColumns, query, null, sortOrder);
         }
         // The reset_integrity registry entry is written only when at least one row was expired. A
         // failure to write it is ignored.
         if (expiredContent) {
            try {
               registryInstance.set("reset_integrity", "reset");
            } catch (Exception e) {
            }
         }
      } finally {
         if (fileCursor != null) {
            fileCursor.close();
         }
         // Set in finally, so even a failed scan starts the ten-minute gap that scheduleExpiry
         // enforces. The value is in wall-clock seconds.
         lastExpiryTime = System.currentTimeMillis() / 1000;
      }
   }
   
   @Override
   public Result doWork() {
      Result result;
      try {
         // The clock must be resumed and the resolver assigned before expireOutdatedContent, which
         // reads both.
         appContext = getApplicationContext();
         if (appContext == null) {
            // A missing context asks WorkManager to retry. The finally block then passes null to
            // scheduleExpiry, which returns at once.
            result = Result.retry();
         } else {
            clock.onResume();
            contentResolver = appContext.getContentResolver();
            clock.reloadIfNeeded();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
               CnCLogger.Log.d("Running expiry check");
            }
            expireOutdatedContent();
            result = Result.success();
         }
      } catch (Exception e) {
         CnCLogger.Log.e("Error in expiry worker: " + e.getMessage(), e);
         // A failed scan still reaches the finally block, so the next run is scheduled anyway.
         result = Result.failure();
      }
      finally {
         // replaceWork is false, so the next run is appended after this worker rather than
         // cancelling it. This call is what keeps polling going from one run to the next.
         scheduleExpiry(appContext, authority, assetManager, false);
         if (clock != null) {
            clock.onPause();
         }
      }
      return result;
   }

   /**
    * Last expiry time in epoch seconds
    */
   private static long lastExpiryTime = 0;
}
