/*
 * Runs a background pass over the subscription feeds stored in the content provider and moves each
 * feed's deferred assets into the download queue without going over that feed's item limit.
 * QueueManager.scan starts one FeedScanner thread at a time, and the completion listener clears
 * the reference when the thread finishes so the next scan can start a new one. The thread binds
 * the app's subscription service and waits for it to connect. It then reads feed rows oldest first
 * and resolves each feed's limit and delete settings against the global settings. processFeed2
 * trims and deletes items and queues the rest through the service, and run then updates the feed's
 * pending flag.
 */
package com.briridor.virtuososdk.queue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.subscriptions.ISubscriptionsService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

public class QueueManager
{
    public static final String QUEUE_MANAGER_THREAD_NAME = "Queue Manager";

    /**
     * Static switch read by every scanner's run; when true, addTestData2 inserts a sample feed and
     * two files before the scan.
     */
    private static boolean testDataEnabled = false;

    private Context context;
    private String packageName;
    
    // local members
    private FeedScanner scanner;
    
    public QueueManager(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }
    
    /**
     * Only one scanner runs at a time. While the field holds a thread, later calls do nothing, and
     * only the completion listener clears it. A call made during a running scan therefore does not
     * cause a second pass afterwards.
     */
    public synchronized void scan() {
        if (scanner == null) {
            scanner = new FeedScanner(context, packageName, completionListener);
            scanner.start();
        }
    }
    
    private interface CompletionListener {
        public void onComplete();
    }
    
    /**
     * Handed to each FeedScanner, which calls it on the early return when binding fails and in the
     * finally block of the scan. This lets the next scan call create a fresh thread, since a
     * finished Thread cannot be started again.
     */
    private CompletionListener completionListener = new CompletionListener() {
        @Override
        public synchronized void onComplete() {
            // sync with on complete from scan
            scanner = null;
        }
    };
    
    /**
     * Worker thread for one scan pass; it holds the service binding, the settings and the asset
     * manager for that pass.
     */
    static class FeedScanner extends Thread
    {
        private Context context;
        private String packageName;
        private ISubscriptionsService subscriptionsService;
        /**
         * Written by the service connection callbacks and polled by waitForSubscriptionService on
         * this thread; volatile makes the callback's write visible to the polling loop.
         */
        private volatile boolean bound;
        /**
         * Both stay null until bindSubscriptionService fills them; run and processFeed2 use them
         * only after that call succeeds.
         */
        private IInternalSettings settings = null;
        private IInternalAssetManager assets = null;
        
        private CompletionListener listener;
        
        /**
         * A null projection asks the provider for every column of the feed table.
         */
        private final String[] projection = null;
        
        public FeedScanner(Context context, String packageName, CompletionListener listener) {
            this.context = context;
            this.packageName = packageName;
            this.listener = listener;
        }
        
        private final boolean paused = false;
        
        private void setScanning(boolean value) {

        }

        /**
         * Brings one feed within maxItems in three stages. It trims the deferred list itself,
         * optionally prunes the oldest downloaded items, then weighs the deferred items against
         * the queued and downloaded counts before queuing what is left. In every trim, a
         * sequential feed drops items from the end of the deferred list without deleting them,
         * while any other feed drops from the front and deletes them.
         */
        private void processFeed2(final String feedUUID, final int maxItems, final boolean deleteItemsAfterDownload, final boolean deleteItemsBeforeDownload, final boolean isSequential){
            CnCLogger.Log.i("processFeed(" + feedUUID + ")- maxItems:" + maxItems + ", autoDelete: " + deleteItemsAfterDownload + ", deleteItemsBeforeDownload: " + deleteItemsBeforeDownload + ", isSequential: " + isSequential);
            // Entries are removed from this list as it is trimmed, so what remains at the end is
            // exactly what gets queued.
            List<IAsset> newAssets = (List) assets.getDeferredFeedFiles().getList(feedUUID);
            int deferredCount = newAssets.size();
            CnCLogger.Log.i("For feedUuuid: " + feedUUID + ", deferredCount = " + deferredCount);

            // Example: maxItems 3 and deferred [a,b,c,d,e]. A sequential feed keeps a,b,c and
            // drops d,e from the list only, while a non-sequential feed deletes a and b and keeps
            // c,d,e.
            if (deferredCount > maxItems) {
                CnCLogger.Log.i("Received a larger number of new assets than max for the feed.");
                while (newAssets.size() > maxItems) {
                    IAsset asset;
                    if (isSequential) {
                        asset = newAssets.remove(newAssets.size() - 1);
                    } else {
                        asset = newAssets.remove(0);
                    }
                    CnCLogger.Log.i("removed from deferred listing item: " + asset.getAssetId());
                    if (!isSequential) {
                        CnCLogger.Log.i("Not a sequntial feed. deleting old item: " + asset.getAssetId());
                        deleteItem(asset);
                    }
                }
            }

            List<IAsset> downloadedAssets = (List) assets.getManagedFeedFiles().getDownloadedList(feedUUID);
            // Oldest first: index 0 is deleted each time until at most maxItems downloaded items
            // remain. Without auto delete, nothing downloaded is touched.
            if (deleteItemsAfterDownload) {
                CnCLogger.Log.i("For feedUuuid" + feedUUID + " deleteItemsAfterDownload: can delete downloaded size = " + downloadedAssets.size());
                while (downloadedAssets.size() > maxItems) {
                    deleteItem(downloadedAssets.remove(0));
                }
            } else {
                CnCLogger.Log.i("For feedUuuid" + feedUUID + " deleteItemsAfterDownload: cannot auto delete");
            }

            List<IAsset> queuedAssets = (List) assets.getManagedFeedFiles().getQueuedList(feedUUID);
            // Fetched again because the block above may have deleted downloaded items.
            downloadedAssets = (List) assets.getManagedFeedFiles().getDownloadedList(feedUUID);

            int totalItems = queuedAssets.size() + downloadedAssets.size() + newAssets.size();
            // With nothing deferred, all of the counting below is skipped and the queue loop at
            // the end adds nothing.
            if (newAssets.size() > 0) {
                // Runs only when downloaded items may be deleted and the feed is over its limit.
                if (deleteItemsAfterDownload && totalItems > maxItems) {
                    // Pre delete mode makes room by deleting downloaded items first, then queued
                    // ones for non-sequential feeds. If the total still exceeds maxItems, no new
                    // item is queued in this pass.
                    if(deleteItemsBeforeDownload){
                        //delete downloaded items first to make room for new
                        while (downloadedAssets.size() > 0 && totalItems > maxItems) {
                            IAsset asset = downloadedAssets.remove(0);
                            CnCLogger.Log.i("For feedUuuid" + feedUUID + " pre deleting downloaded asset: " + asset.getAssetId());
                            deleteItem(asset);
                            totalItems = queuedAssets.size() + downloadedAssets.size() + newAssets.size();
                        }
                        while (!isSequential && queuedAssets.size() > 0 && totalItems > maxItems) {
                            IAsset asset = queuedAssets.remove(0);
                            CnCLogger.Log.i("For feedUuuid" + feedUUID + " pre deleting queued asset: " + asset.getAssetId());
                            deleteItem(asset);
                            totalItems = downloadedAssets.size() + queuedAssets.size() + newAssets.size();
                        }
                        if(totalItems > maxItems)
                        {
                            CnCLogger.Log.i("For feedUuuid" + feedUUID + " pre deleted what we can. can not add more yet");
                            newAssets.clear();
                        }
                    }
                    else
                    {// Delete queued items first so we take in the number of new assets allowed based on maxitems and number of existing items
                    // Without pre delete, queued items are deleted oldest first, and only for
                    // non-sequential feeds.
                    while (!isSequential && queuedAssets.size() > 0 && totalItems > maxItems) {
                        IAsset asset = queuedAssets.remove(0);
                        CnCLogger.Log.i("For feedUuuid" + feedUUID + " pre deleting queued asset: " + asset.getAssetId());
                        deleteItem(asset);
                        totalItems = downloadedAssets.size() + queuedAssets.size() + newAssets.size();
                    }

                    // Example for a non-sequential feed: maxItems 5 with 2 downloaded, 2 queued
                    // and 4 deferred gives 8. Deleting both queued items leaves 6. Deferred is cut
                    // to originalCount 2 by deleting its two oldest items, queued plus deferred is
                    // then 2, and the total becomes 4.
                    if (totalItems > maxItems) {
                        //fyi if I delete a downloaded item before supporting the new deferred items, I'll remove the new downloaded amount from totalItem
                        //in order to NOT purge multiple times
                        int originalCount = downloadedAssets.size();

                        // Caps the deferred list at the downloaded count taken just above.
                        while (newAssets.size() > originalCount) {
                            IAsset asset;
                            if (isSequential) {
                                asset = newAssets.remove(newAssets.size() - 1);
                            } else {
                                asset = newAssets.remove(0);
                            }
                            if (!isSequential) {
                                CnCLogger.Log.i("Not a sequntial feed. 2 deleting older item : " + asset.getAssetId());
                                deleteItem(asset);
                            }
                        }

                        //check assets in deferred. We will only move over enough to make max num.
                        int queuedCount = queuedAssets.size();
                        int remainingDeferred = newAssets.size();
                        // Trims further until queued plus deferred fits maxItems; downloaded items
                        // are left out of this sum.
                        while (newAssets.size() > 0 && queuedCount + remainingDeferred > maxItems) {

                            IAsset asset;
                            if (isSequential) {
                                asset = newAssets.remove(newAssets.size() - 1);
                            } else {
                                asset = newAssets.remove(0);
                            }

                            if (!isSequential) {
                                CnCLogger.Log.i("Not a sequntial feed. 3 deleting older item : " + asset.getAssetId());
                                deleteItem(asset);
                            }
                            remainingDeferred = newAssets.size();
                        }

                        totalItems = downloadedAssets.size() + queuedAssets.size() + newAssets.size();
                    }
                }}
                else if(totalItems > maxItems && queuedAssets.size()+downloadedAssets.size() < maxItems){
                    // Reached only without auto delete, when the existing items leave some room;
                    // the deferred list is cut to exactly the free slots. Example: maxItems 5 with
                    // 1 queued, 2 downloaded and 4 deferred keeps 2 deferred items, for a total of
                    // 5.
                    int keepIncoming = maxItems - (queuedAssets.size()+downloadedAssets.size());

                    int deferredTally = newAssets.size();
                    while(deferredTally > keepIncoming){
                        IAsset asset;
                        if (isSequential) {
                            asset = newAssets.remove(newAssets.size() - 1);
                        } else {
                            asset = newAssets.remove(0);
                        }
                        if (!isSequential) {
                            CnCLogger.Log.i("Not a sequntial feed. 4 deleting older item : " + asset.getAssetId());
                            deleteItem(asset);
                        }
                        deferredTally = newAssets.size();
                    }  //now just re-adjust the total to reflect number we trimmed
                    totalItems = downloadedAssets.size()+queuedAssets.size()+newAssets.size();
                }
                else if(totalItems > maxItems){
                    // Without auto delete, and with queued plus downloaded already at or above
                    // maxItems, no slot is free. The deferred items are dropped from the local
                    // list only, not deleted.
                    CnCLogger.Log.i("CANNOT KEEP ANY ITEMS");
                    newAssets.clear();
                    totalItems = downloadedAssets.size()+queuedAssets.size()+newAssets.size();
                }
                else
                {
                    // Reached whenever the total is already within maxItems.
                    CnCLogger.Log.i("Keeping all items in deferred list");
                    totalItems = downloadedAssets.size()+queuedAssets.size()+newAssets.size();
                }

                // Only logs; the remaining deferred items are still queued below.
                if (totalItems > maxItems) {
                    //whoops. we messed something up
                    CnCLogger.Log.e("Feed " + feedUUID + " has more items than max! - " + totalItems);
                }
            }

            CnCLogger.Log.i("Attempting to add items to queue for Feed " +feedUUID +  " downloaded: " + downloadedAssets.size() + " queued: " + queuedAssets.size() + " deferred: " + newAssets.size());
            //now have enough room to add deferred items to queue.
            for (IAsset asset : newAssets) {
                CnCLogger.Log.i("For feedUuuid: " + feedUUID + ", adding item:" + asset.getAssetId());
                // Each asset is offered to the subscription service, which may return a different
                // identifier to queue. If the call throws, including when the service field is
                // null after a disconnect, the original asset is queued. The result is cast to
                // IAsset before it is added.
                IIdentifier willQueue = asset;
                try {
                    willQueue = subscriptionsService.willQueueIdentifier(willQueue);
                } catch (RemoteException e) {
                    CnCLogger.Log.e("Could not call into subscriptionsService", e);
                } catch (Exception e) {
                    CnCLogger.Log.e("Caught an exception calling into subscription service", e);
                }
                assets.getQueue().add((IAsset) willQueue);
            }
        }

        /**
         * Deletes through the asset manager by id and returns true. Any exception is swallowed and
         * yields false, so the trimming loops carry on as though the item had been removed.
         */
        private boolean deleteItem(IIdentifier fileDelete){
            boolean result = false;
            try {
                assets.internalDelete(fileDelete.getId());
                result = true;
            }catch (Exception e){
                //Do nothing
            }
            return result;
        }
        
        private void waitForSubscriptionService() {
            // Polls every 100 ms until onServiceConnected sets bound. Interrupts are ignored, and
            // the loop has no time limit.
            while (!bound) {
                try {
                    CnCLogger.Log.i("Waiting on Subscription Service binding");
                    sleep(100);
                } catch (InterruptedException e) {}
            }
        }

        /**
         * Needs to be striped out. This is just for initial testing of visible items
         */
        private void addTestData2() {
            CnCLogger.Log.w("addTestData(): This needs to be turned off in a release build");
            
            // The -1 values fall back to the global settings when run reads this row, and
            // pendingItems is set to 1.
            ContentValues cv = new ContentValues();
            cv.put("feedUuid", "test_entry");
            cv.put("bitRate", -1);
            cv.put("deleteItems", -1);
            cv.put("maxItems", -1);
            cv.put("pendingItems", 1);
            cv.put("udpateTime", 0);
            ContentResolver cr = context.getContentResolver();
            try {
                Uri uri = cr.insert(Feed.FeedColumns.CONTENT_URI(CommonUtil.getAuthority(context)),cv);
                CnCLogger.Log.d("insert " + uri);
                // Two file assets are created and tied to the test feed as auto created and
                // subscribed, and each is saved with update. A failure anywhere in this block is
                // ignored, and the method goes on to the query.
                IFile item1 = assets.createFileAsset("http://www.yahoo.com", "abc", "", "");
                ((IEngVFile)item1).setAutoCreated(true);
                ((IEngVFile)item1).setFeedUuid("test_entry");
                ((IEngVFile)item1).setSubscribed(true);
                assets.update(item1);

                try {
                    Thread.sleep(2000);
                }catch (InterruptedException e){
                    //ignore purposefully
                }
                item1 = assets.createFileAsset("http://www.yandex.com", "def", "", "");
                ((IEngVFile)item1).setAutoCreated(true);
                ((IEngVFile)item1).setFeedUuid("test_entry");
                ((IEngVFile)item1).setSubscribed(true);
                assets.update(item1);
            } catch (Exception e) {
                //ignore purposefully
            }

            // Reads back files whose parentUuid is the test feed and logs a few state columns for
            // each; nothing is changed.
            Cursor cursor = cr.query(File.FileColumns.CONTENT_URI(packageName),
                    null,
                    "parentUuid=?",
                    new String[]{"test_entry"}, null);
            while (cursor != null && cursor.moveToNext()) {
                cv.clear();
                int errorType = cursor.getInt(cursor.getColumnIndex("errorType"));
                String uuid = cursor.getString(cursor.getColumnIndex("parentUuid"));
                String pending = cursor.getString(cursor.getColumnIndex("pending"));
                String contentSatte = cursor.getString(cursor.getColumnIndex("contentState"));
                int subscribed = cursor.getInt(cursor.getColumnIndex("subscribed"));
                CnCLogger.Log.i("sample item: " + errorType + " " + uuid + " " + pending + " " + contentSatte + " " + subscribed);
            }

            if(cursor!=null) {
                cursor.close();
            }
        }

        /**
         * If binding fails, the pass ends at once with only the completion callback. Otherwise the
         * feed cursor, the binding and the callback are all released in the finally block.
         */
        @Override
        public void run() {
            if(!bindSubscriptionService()) {
                CnCLogger.Log.d("No subscription service found, not processing queue");
                if (listener != null) listener.onComplete();
                return;
            }

            waitForSubscriptionService();
            
            if (testDataEnabled) {
              addTestData2();
            }
            CnCLogger.Log.i("Scanning unqueued root list");
            setScanning(false);
            
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();

            try {
                cursor = cr.query(Feed.FeedColumns.CONTENT_URI(packageName),
                        projection, null, null, "creationTime ASC");
                // The early return for an empty or missing cursor still passes through the finally
                // block, so the service is unbound and the listener still fires.
                if (cursor != null && cursor.getCount() > 0) cursor.moveToFirst();
                else return;

                do {
                    String feedUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
                    int maxItems = cursor.getInt(cursor.getColumnIndex("maxItems"));
                    // Example: a feed row with maxItems -1 uses the global subscription limit from
                    // settings; any other value, including 0, is used as it is.
                    if (maxItems == -1) {
                        // revert to the global max
                        maxItems = settings.getMaxAssetsForSubscriptions();
                    }
                    CnCLogger.Log.i("Max items set to: " + maxItems);
                    int itemsToRemove = cursor.getInt(cursor.getColumnIndex("deleteItems"));
                    int globalDelete = cursor.getInt(cursor.getColumnIndex("deleteItemsAfter"));
                    int downloadSequentially = cursor.getInt(cursor.getColumnIndex("downloadSequentially"));



                    // deleteItems is a three-way switch: 0 forces auto delete off, 1 forces it on,
                    // and any other value, such as -1, keeps the global setting.
                    boolean autoDelete = settings.getCanAutoDeleteForSubscriptions();
                    if(itemsToRemove == 0) {
                        autoDelete = false;
                    }else if(itemsToRemove == 1){
                        autoDelete = true;
                    }

                    CnCLogger.Log.i("Delete items set to: " + itemsToRemove + ", sequential: " + downloadSequentially + ", canDelete: " + autoDelete + ", predelete: " + globalDelete);
                    // deleteItemsAfter equal to 0 turns on pre delete mode, and
                    // downloadSequentially equal to 1 marks the feed sequential; any other values
                    // mean off.
                    processFeed2(feedUuid, maxItems, autoDelete, globalDelete == 0, downloadSequentially == 1);
                    CnCLogger.Log.i("processed pending items in feed ID: " + feedUuid);
                    // The deferred list is fetched again after processing, and the feed's pending
                    // flag is set true only while that list is not empty.
                    List<IAsset> deferred = (List) assets.getDeferredFeedFiles().getList(feedUuid);
                    Feed.Transaction.markPendingItems(context,packageName, feedUuid, !deferred.isEmpty());

                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) cursor.close();
                // Binding succeeded for this block to be reached, so serviceConnection is set and
                // the matching unbind happens here; clearing the service and bound puts the thread
                // back in its unbound state.
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                    subscriptionsService = null;
                    bound = false;
                }
                // Clears QueueManager's scanner reference so a later scan call can start a new
                // thread.
                if (listener != null) listener.onComplete();
                CnCLogger.Log.i("Finished scanning unqueued root list");
                setScanning(true);
            }
        }
        
        /**
         * Created in bindSubscriptionService and needed again in run to unbind.
         */
        private ServiceConnection serviceConnection;
        
        /**
         * Creates settings and assets on the first call only. It returns false on any later call,
         * or when the app has no subscription service class. On success, bound is set once the
         * service connects.
         */
        public boolean bindSubscriptionService() {
            if (this.settings == null || this.assets == null) {
                this.settings = CommonUtil.getDIAssetHelper().getSettings();
                this.assets = CommonUtil.getDIAssetHelper().getAssetManager();
            } else {
                return false;
            }

            // The callbacks keep subscriptionsService and bound in step; a disconnect clears both,
            // after which willQueueIdentifier calls fail and the original assets are queued.
            serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    subscriptionsService = ISubscriptionsService.Stub.asInterface(service);
                    bound = true;
                }

                public void onServiceDisconnected(ComponentName className) {
                    bound = false;
                    subscriptionsService = null;
                }
            };

            // The subscription service class is looked up for the app; without one, no bind is
            // attempted and run ends the pass.
            Class<?> clazz = CommonUtil.appsSubscriptionServiceClass(context);
            if (clazz == null) {
                // no names passed in
                CnCLogger.Log.i("No Subscriptions Service - exiting");
                return false;
            }

            Intent intent = new Intent(context, clazz);
            // The intent names the service class directly and carries the action packageName plus
            // .MANAGE_SUBSCRIPTIONS. BIND_AUTO_CREATE creates the service if it is not running.
            // The boolean from bindService only says whether the bind was started; bound is set
            // later by the callback.
            intent.setAction(packageName + ".MANAGE_SUBSCRIPTIONS");
            boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return result;
        }
    }
}
