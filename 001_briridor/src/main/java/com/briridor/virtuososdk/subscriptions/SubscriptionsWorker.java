package com.briridor.virtuososdk.subscriptions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerTasks;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

/**
 * One worker class runs three jobs: seed, sync and queue scan. The tag on the work request picks
 * which one.
 */
public class SubscriptionsWorker extends VirtuosoBaseWorker
{
    private ISubscriptionsProvider sp = null;
    private boolean subscriptionsEnabled = false;
    IBackgroundProcessingManager backgroundProcessingManager = null;

    /**
     * The enabled flag is read once per worker instance, so a settings change applies to the next
     * run.
     */
    @SuppressWarnings("unused")
    public SubscriptionsWorker(Context context, WorkerParameters params)
    {
        super(context,params);

        // cache the background processing manager to reuse during the work
        backgroundProcessingManager = CommonUtil.getBackgroundProcessingManager(appContext);

        // Determine whether subscriptions enabled or not
        subscriptionsEnabled = CommonUtil.getSettingsHelper().subscriptionsEnabled;
    }

    /**
     * Seeding is requested through the content provider, not by enqueuing directly. A failure is
     * only logged and never reaches the caller.
     */
    public static void checkSubscriptionsSeeded(Context context)
    {
        try
        {
            ContentResolver cr = context.getContentResolver();
            ContentValues cvs = new ContentValues();
            cr.update(WorkManagerTasks.SUBSCRIPTIONS_SEED_URI(context), cvs, null, null);
        }
        catch(Exception e)
        {
            CnCLogger.Log.w("Issue scheduling subs seed");
        }
    }

    /**
     * Same path as seeding, for the sync job; failures are only logged.
     */
    public static void scheduleSyncNow(Context context)
    {
        try
        {
            ContentResolver cr = context.getContentResolver();
            ContentValues cvs = new ContentValues();
            cr.update(WorkManagerTasks.SUBSCRIPTIONS_SYNC_URI(context), cvs, null, null);
        }
        catch(Exception e)
        {
            CnCLogger.Log.w("Issue scheduling subs seed");
        }
    }
    /**
     * Same path as seeding, for the queue scan; failures are only logged.
     */
    public static void scheduleScanQueue(Context context)
    {
        try
        {
            ContentResolver cr = context.getContentResolver();
            ContentValues cvs = new ContentValues();
            cr.update(WorkManagerTasks.SUBSCRIPTIONS_SCAN_QUEUE_URI(context), cvs, null, null);
        }
        catch(Exception e)
        {
            CnCLogger.Log.w("Issue scheduling subs seed");
        }

    }

    public static void checkSubscriptionsSeededInternal()
    {
        // Set up a new work request...
        WorkManager instance = WorkManager.getInstance();
        // Seeding waits for an unmetered network and a battery that is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build();
        // The tag is what doWork dispatches on; changing it here needs the same change there.
        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class).setConstraints(constraints).addTag("seed").build();
        instance.enqueue(task);
    }

    public static void scheduleSyncNowInternal()
    {
        // Set up a new work request...
        WorkManager instance = WorkManager.getInstance();
        // Sync has the same network and battery constraints as seeding.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build();
        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class).setConstraints(constraints).addTag("subs").build();
        instance.enqueue(task);
    }

    public static void scheduleScanQueueInternal()
    {
        // Set up a new work request...
        WorkManager instance = WorkManager.getInstance();
        // The queue scan has no network constraint, only a battery that is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();
        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class).setConstraints(constraints).addTag("queue").build();
        instance.enqueue(task);
    }

    /**
     * Fetched on first use and kept for the worker's lifetime; scanQueue clears it when it
     * finishes.
     */
    private ISubscriptionsProvider getSubscriptionsProvider() {
        if (sp == null) {
            sp = backgroundProcessingManager.getSubscriptionsProvider();
        }
        return sp;
    }

    private void clearSubscriptionsProvider() {
        sp = null;
    }

    /**
     * Seed subscriptions with current state
     */
    private void seedSubscriptions() {
        // See if this needs doing...
        long lastCalled = SubscriptionsManager.getSince(registryInstance);
        // Check authentication status
        if (lastCalled <= 0)
        {
            // Only authentication status 1 continues to seeding.
            if (1 != backplaneSettings.getAuthenticationStatus())
            {   // not registered. Ignore this.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("App is not registered, not seeding subscriptions");
                return;
            }
        }
        else {
            // Nothing to do here...
            return;
        }

        // Hook in custom handler for subscriptions
        IBackgroundProcessingManager bp = backgroundProcessingManager;
        if (bp == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("No background processing manager, not seeding subscriptions");
            }
            return;
        }
        ISubscriptionsProvider provider = bp.getSubscriptionsProvider();
        if (provider == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("No subscriptions provider, not seeding subscriptions");
            }
            return;
        }
        // Seed subscriptions

        try {
            // Seeding failures are swallowed, so the seed job still reports success.
            SubscriptionsManager man = new SubscriptionsManager(appContext, authority, backplaneSettings, registryInstance, assetManager, provider);
            man.seedSince();
        } catch (Exception e) {
            // Errors during seeding are ignored
        }
    }

    /**
     * Process any content for subscriptions
     */
    private void syncSubscriptions() {
        // Sync runs only for authentication status 1 and, unlike seeding, on every call.
        if (1 != backplaneSettings.getAuthenticationStatus()) {   // not registered. Ignore this.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("App is not registered, not processing subscriptions sync");
            }
            return;
        }

        // Hook in custom handler for subscriptions
        IBackgroundProcessingManager bp = backgroundProcessingManager;
        if (bp == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("No background processing manager, not processing subscriptions sync");
            }
            return;
        }
        ISubscriptionsProvider provider = bp.getSubscriptionsProvider();
        if (provider == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("No subscriptions provider, not processing subscriptions sync");
            }
            return;
        }
        try {
            // Processing failures are swallowed, so the sync job still reports success.
            SubscriptionsManager man = new SubscriptionsManager(appContext, authority, backplaneSettings, registryInstance, assetManager, provider);
            man.process();
        } catch (Exception e) {
            // Errors during processing are ignored
        }
    }

    /**
     * Process any deferred media identifiers and add them to the queue if applicable. Also, delete any media that needs deleting
     */
	private void scanQueue()
	{
        //Checking for Custom handler for subscriptions

        IBackgroundProcessingManager backgroundProcessingManager = this.backgroundProcessingManager;
        if(backgroundProcessingManager == null ) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("No background processing manager, not processing subscriptions queue");
            }
            return;
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.i("Scanning unqueued root list");

        ContentResolver cResolv = appContext.getContentResolver();
        Cursor c = null;
        try
        {
            // Oldest feeds are processed first.
            String sortOrder = "creationTime ASC";
            c = cResolv.query(Feed.FeedColumns.CONTENT_URI(authority), null, null, null, sortOrder);
            if(c != null && c.getCount() > 0)
            {
                c.moveToFirst();
                do
                {
                    String feedUuid = c.getString(c.getColumnIndex("feedUuid"));
                    int maxItems = c.getInt(c.getColumnIndex("maxItems"));
                    int max = maxItems;
                    // A stored maxItems of -1 means the feed has no own limit and the settings
                    // value applies.
                    if(max == -1) {
                        // fall back to the settings value when max is -1
                        max = settings.getMaxAssetsForSubscriptions();
                    }
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Max items set to: " + max);
                    boolean autoDelete;
                    int deleteItems = c.getInt(c.getColumnIndex("deleteItems"));
                    autoDelete = settings.getCanAutoDeleteForSubscriptions();
                    // Only 0 and 1 override the settings default; any other stored value keeps the
                    // setting.
                    if (deleteItems == 0){
                        autoDelete = false;
                    } else if (deleteItems == 1){
                        autoDelete = true;
                    }
                    int deleteBeforeDownload = c.getInt(c.getColumnIndex("deleteItemsAfter"));
                    int sequential = c.getInt(c.getColumnIndex("downloadSequentially"));
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Delete items set to: "+deleteItems+", sequential: "+sequential
                                +", canDelete: "+autoDelete+", predelete: "+deleteBeforeDownload);
                    // A stored deleteItemsAfter of 0 is what turns on deleting existing items
                    // before download, so the flag is passed inverted. Only downloadSequentially
                    // == 1 counts as sequential.
                    processFeed2(feedUuid,max,autoDelete,deleteBeforeDownload == 0, sequential == 1);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("processed pending items in feed ID: " + feedUuid);
                    // The pending flag is read from the asset manager after processing, not from
                    // the local trimmed copy, so it is true when deferred items for this feed
                    // still remain there.
                    Feed.Transaction.markPendingItems(appContext,authority,feedUuid, !assetManager.getDeferredFeedFiles().getList(feedUuid).isEmpty());
                } while( c.moveToNext() );
            }
        }
        catch(Exception e)
        {
            // An exception here ends the whole scan; feeds earlier in creationTime order stay
            // processed and later ones wait for the next scan.
            CnCLogger.Log.e("Issue during subscriptions queue scan, caught", e);
        }
        finally
        {
            if( c != null )
            {
                c.close();
            }
            // Runs whether or not the scan threw, so no provider reference outlives a scan.
            clearSubscriptionsProvider();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("Finished scanning unqueued root list");
        }
	}

    /**
     * 
     * Trims the deferred, queued and downloaded items of a feed to its
     * maximum and adds the remaining deferred items to the queue.
     * 
     */
	private void processFeed2(String feedUuid, int maxItems, boolean autoDelete, boolean deleteItemsFirst, boolean isSequential)
	{
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.i("processFeed(" + feedUuid + ")- maxItems:" + maxItems
                    + ", autoDelete: " + autoDelete
                    + ", deleteItemsBeforeDownload: " + deleteItemsFirst
                    + ", isSequential: " + isSequential);
		// Stage one trims the deferred list to maxItems. Example: maxItems 3, five deferred,
		// non-sequential: the first two are removed and deleted, leaving three.
		@SuppressWarnings("unchecked") List<IAsset> deferredList = (List<IAsset>) (List<?>) assetManager.getDeferredFeedFiles().getList(feedUuid);

		int deferredCount = deferredList.size();
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
        	CnCLogger.Log.i("For feedUuuid: " + feedUuid + ", deferredCount = " + deferredCount );

		// first trim the list of new items down to the size of our feed
		// never add any more than the max
		if (deferredCount > maxItems)
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("Received a larger number of new assets than max for the feed.");
			// We are here because we got more items than we needed. So remove the older ones
			// until what leaves the set we want. Sorting should happen here.
			while(deferredList.size() > maxItems ) {
				IAsset item;
				// A sequential feed drops from the end and the dropped items are only left out of
				// this run, not deleted; a non-sequential feed drops from the front and deletes
				// them.
				if (isSequential) {
					// for a sequential feed, the have indexes. Remove the last item in the list which will be the one
					// with the highest sequence index.
					item = deferredList.remove(deferredList.size()-1);
				} else {
					// for a non sequential feed just remove the first item.
					item = deferredList.remove(0);
				}
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("removed from deferred listing item: " + item.getAssetId());

				if(isSequential == false)
				{
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.i("Not a sequntial feed. deleting old item: " + item.getAssetId());
					deleteAsset(item);
				}
			}
		}
		
		// Trim downloaded items beyond the max, if auto-delete is on
		List<IIdentifier> deletableList = assetManager.getManagedFeedFiles().getDownloadedList(feedUuid);
		
		// Downloaded items beyond maxItems are deleted oldest first, but only when auto-delete is
		// on.
		if (autoDelete ) {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("For feedUuuid" + feedUuid + " deleteItemsAfterDownload: can delete downloaded size = " + deletableList.size());
			while(deletableList.size() > maxItems )
			{	
				// Our list size is too big. Trim the downloaded list first
				deleteAsset(deletableList.remove(0));
			}
		} else {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("For feedUuuid" + feedUuid + " deleteItemsAfterDownload: cannot auto delete");
		}		
       // now check all items, new, downloaded and queued
       // if our new set is bigger than the max then delete old items if deleteItemsbefore download is set
       int maxLocalItems = maxItems;
       List<IIdentifier> queuedList = assetManager.getManagedFeedFiles().getQueuedList(feedUuid);
       // Both lists are read after the downloaded trim above, so the counts below start from what
       // remains.
       List<IIdentifier> downloadedList = assetManager.getManagedFeedFiles().getDownloadedList(feedUuid);
       // now think about what is in the wild
       if (deferredList.size()>0) {
           // Example: maxItems 5, three deferred, two queued, four downloaded gives 9, over the
           // limit by 4.
           int numItems = deferredList.size() + queuedList.size() + downloadedList.size();
           if (autoDelete && numItems > maxLocalItems) {
               // Existing items are removed to make room for new ones: downloaded first, then
               // queued for non-sequential feeds. If the total still exceeds the max, nothing new
               // is added this run.
               if (deleteItemsFirst) {
                   // need to check number of total items.
                   int queuedCount = queuedList.size();
                   // first delete from downloaded list
                   while (downloadedList.size() > 0 && numItems > maxLocalItems) {
                       IAsset item = (IAsset) downloadedList.remove(0);
                       if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                           CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting downloaded asset: " + item.getAssetId());
                       deleteAsset(item);
                       // The queued count was captured before this loop, which leaves the queued
                       // list alone.
                       numItems = queuedCount + downloadedList.size() + deferredList.size();
                   }
                   int downloadedCount = downloadedList.size();
                   // if it is not a sequential feed and we still have more items to delete then from the queued list, and there are items to delete, then delete the queued item
                   while (!isSequential && queuedList.size() > 0 && numItems > maxLocalItems) {
                       IAsset item = (IAsset) queuedList.remove(0);
                       if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                           CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting queued asset: " + item.getAssetId());
                       deleteAsset(item);
                       numItems = downloadedCount + queuedList.size() + deferredList.size();
                   }
                   if (numItems > maxLocalItems) {
                       // TODO could do more here with non sequential.
                       if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                           CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleted what we can. can not add more yet");
                       deferredList.clear();
                   }
               } else {
                   int downloadedCount = downloadedList.size();
                   // if it is not a sequential feed and we still have more items to delete from the queued list, and there are items to delete, then delete the queued item
                   while (!isSequential && queuedList.size() > 0 && numItems > maxLocalItems) {
                       IAsset item = (IAsset) queuedList.remove(0);
                       if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                           CnCLogger.Log.i("For feedUuuid" + feedUuid + " pre deleting queued asset: " + item.getAssetId());
                       deleteAsset(item);
                       numItems = downloadedCount + queuedList.size() + deferredList.size();
                   }
                   if(numItems > maxLocalItems) {
                       // We are here because we got more items than we needed. So remove the older ones
                       // until what leaves the set we want. Sorting should happen here.
                       while(deferredList.size() > downloadedCount ) {
                           IAsset item;
                           if (isSequential) {
                               // for a sequential feed, the have indexes. Remove the last item in the list which will be the one
                               // with the highest sequence index.
                               item = deferredList.remove(deferredList.size()-1);
                           } else {
                               // for a non sequential feed just remove the first item.
                               item = deferredList.remove(0);
                           }
                           if(!isSequential)
                           {
                               if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                   CnCLogger.Log.i("Not a sequntial feed. 2 deleting older item : " + item.getAssetId());
                               deleteAsset(item);
                           }
                       }
                       queuedList.size();
                       deferredList.size();
                       // Then deferred items are dropped until queued plus deferred fits the max;
                       // downloaded items are not counted in this test.
                       while(deferredList.size() > 0 && (queuedList.size() + deferredList.size()) > maxLocalItems) {
                           IAsset item;
                           if (isSequential) {
                               // for a sequential feed, the have indexes. Remove the last item in the list which will be the one
                               // with the highest sequence index.
                               item = deferredList.remove(deferredList.size()-1);
                           } else {
                               // for a non sequential feed just remove the first item.
                               item = deferredList.remove(0);
                           }
                           if(!isSequential)
                           {
                               if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                   CnCLogger.Log.i("Not a sequntial feed. 3 deleting older item : " + item.getAssetId());
                               deleteAsset(item);
                           }
                       }
                       numItems = downloadedCount + queuedList.size() + deferredList.size();
                   }
               }
           } else if (numItems > maxLocalItems && queuedList.size() + downloadedList.size() < maxLocalItems) {
               int keepCount = maxLocalItems - (queuedList.size() + downloadedList.size());
               // We are here because we got more items than we needed. So remove the older ones
               // until what leaves the set we want. Sorting should happen here.
               while(deferredList.size() > keepCount ) {
                   IAsset item;
                   if (isSequential) {
                       // for a sequential feed, the have indexes. Remove the last item in the list which will be the one
                       // with the highest sequence index.
                       item = deferredList.remove(deferredList.size()-1);
                   } else {
                       // for a non sequential feed just remove the first item.
                       item = deferredList.remove(0);
                   }
                   if(!isSequential)
                   {
                       if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                           CnCLogger.Log.i("Not a sequntial feed. 4 deleting older item : " + item.getAssetId());
                       deleteAsset(item);
                   }
               }
               numItems = downloadedList.size() + queuedList.size() + deferredList.size();
           } else if (numItems > maxLocalItems) {
               if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                   CnCLogger.Log.i("CANNOT KEEP ANY ITEMS");
               deferredList.clear();
               numItems = downloadedList.size() + queuedList.size() + deferredList.size();
           } else {
               if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                   CnCLogger.Log.i("Keeping all items in deferred list");
               numItems = downloadedList.size() + queuedList.size() + deferredList.size();
           }
           // An excess here is only logged; no further trimming happens.
           if (numItems > maxLocalItems) {
               CnCLogger.Log.e("Feed "+feedUuid+" has more items than max! - "+numItems);
           }
       }

		// Add in items to the subscription and queue systems
       if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
           CnCLogger.Log.i("Attempting to add items to queue for Feed " + feedUuid + " downloaded: " + downloadedList.size() + " queued: " + queuedList.size() + " deferred: " + deferredList.size());
       // Each item is offered to the subscriptions provider, which may return a replacement. If
       // the provider throws, the item as it stood is queued anyway.
       for (IIdentifier asset : deferredList )
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.i("For feedUuuid: " + feedUuid + ", adding item:" + ((IAsset) asset).getAssetId());
			try {
                asset = getSubscriptionsProvider().willAddAssetToQueue(asset);
            } catch (Exception e) {
                CnCLogger.Log.e("Caught an exception calling into subscription service", e);
            }
            assetManager.getQueue().add((IAsset) asset);
		}
	}

    /**
     * Returns false instead of throwing when the delete fails. Callers here have already removed
     * the item from their local list, so their counts assume the delete succeeded.
     */
    private boolean deleteAsset(IIdentifier item)
    {
        boolean deleted = false;
        try {
            // Delete the asset
            assetManager.internalDelete(item.getId());
            deleted = true;
        }
        catch (Exception e) {
            // Failure is reported through the return value
        }
        return deleted;
    }
    
   /**
    * Dispatch is by tag, tested in the order seed, subs, queue, so a request carrying several of
    * these tags runs only the first match. Disabled subscriptions and failures handled inside the
    * three jobs still report success; only an unknown tag or an exception escaping a job reports
    * failure.
    */
   @NonNull
   @Override
   public ListenableWorker.Result doWork() {

      // Nothing to do when subscriptions are disabled.
       if (!subscriptionsEnabled)
       {
           return Result.success();
       }

      try {
          Result result;
          if (getTags().contains("seed")) {
              seedSubscriptions();
              result = Result.success();
          } else if (getTags().contains("subs")) {
              syncSubscriptions();
              result = Result.success();
          } else if (getTags().contains("queue")) {
              scanQueue();
              result = Result.success();
          }
          else {
              result = Result.failure();
          }
          return result;
      } catch (Exception e) {
          // Log the error and report failure
          CnCLogger.Log.e(new StringBuilder().append("Error in worker for subscriptions: ").append(e.getMessage()).toString(),e);
          return Result.failure();
      }
   }
 }
