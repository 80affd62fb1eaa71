/*
 * Handles the end of an HSS asset population. It lets the asset observer rewrite each non-raw
 * segment's remote path, then optionally adds the file to the queue. It reports a result code and
 * the queued state through the manifest-complete callback, and finally relays the queue permission
 * outcome to the permission observer.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

class HSSPopulateObserver implements Assets.IPopulateObserver
{
    private HSSAssetBuilder.HSSAssetParams params;
    private Context mContext;
    private Assets.Queue mQueue;
    private Assets.ManifestCompleteCallback completeCallback;

    public HSSPopulateObserver(Assets.Queue queue, HSSAssetBuilder.HSSAssetParams params, Assets.ManifestCompleteCallback completeCallback, Context context)
    {
        mQueue = queue;
        this.params = params;
        mContext = context;
        this.completeCallback = completeCallback;
    }

    @Override
    public void populateComplete(VirtuosoSegmentedFile file)
    {
        // Result codes used here: 0 on success, 6 when no file was produced, 1001 when adding to
        // the queue throws.
        int result = 0;
        if(file != null)
        {
            ISegmentQueryResult seg = file.queryAllSegments(mContext);
            try
            {
                while (seg.hasNext())
                {
                    ISegment iseg = seg.next();
                    // A null segment stops the walk early instead of being skipped.
                    if(iseg == null)
                        break;
                    IEngVirtuosoFileSegment ivfs = (IEngVirtuosoFileSegment)iseg;
                    // Raw data segments keep their path, and with no asset observer every segment
                    // is skipped.
                    if(ivfs.isRawDataSegment() || params.assetObserver == null)
                        continue;
                    String remote = params.assetObserver.didParseSegment(iseg);
                    // The segment is written back only when the observer returned a different
                    // remote path, which avoids a database update per unchanged segment.
                    if (!remote.equals(iseg.getRemotePath()))
                    {
                        ivfs.setRemotePath(remote);
                        ivfs.update(mContext, true);
                    }
                }
            }
            finally
            {
                // The query result is closed even if the observer or an update throws partway
                // through the loop.
                if(seg != null)
                    seg.close();
            }
        }
        else
            result = 6;
        // Starts as the requested flag and is cleared when there is no file or the add throws.
        boolean added = params.addToQueue;
        // Filled in by the queue callback; fields keep their defaults if the callback has not run.
        final Assets.PermResult qperm = new Assets.PermResult();
        if(params.addToQueue)
        {
            if(params.assetObserver != null)
                params.assetObserver.willAddToQueue(file);
            try
            {
                if(file != null)
                {
                    // The last argument is true only when a permission observer is attached.
                    mQueue.add(file, new IQueue.IQueuedAssetPermissionObserver() {
                        @Override
                        public void onQueuedWithAssetPermission(boolean queued, boolean permitted, IAsset asset, int extendedPermissionCode) {
                            qperm.queued = queued;
                            qperm.permitted = permitted;
                            qperm.toAdd = asset;
                            qperm.aAssetPermissionCode = extendedPermissionCode;
                        }
                    }, this.params.permissionObserver != null);

                }
                else
                    added = false;
            }
            catch(Exception e)
            {
                CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", e);
                // add failed so update the result here
                result = 1001;
                added = false;
            }

        }
        // With addToQueue set, the reported queued state comes from the queue callback rather than
        // from added; otherwise added is false.
        completeCallback.complete(params.assetObserver, file, result, params.addToQueue ? qperm.queued: added, params.fastPlay);

        // This runs after the complete callback, so the permission observer hears the outcome last
        // and only for an existing file.
        if(file != null && params.permissionObserver != null)
        {
            // the observer wanted notification of the prescribed action after asset creation
            params.permissionObserver.onQueuedWithAssetPermission(qperm.queued, qperm.permitted, qperm.toAdd, qperm.aAssetPermissionCode);
        }
    }

}
