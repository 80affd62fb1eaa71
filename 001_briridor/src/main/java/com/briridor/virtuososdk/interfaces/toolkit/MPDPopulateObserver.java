/*
 * Takes a populated segmented MPD asset and finishes its setup in a fixed order. Each non-raw-data
 * segment is offered to the asset observer, which may swap in a different remote path. The asset
 * can then be added to the download queue. A manifest XML rebuilt from the stored segments is
 * written into the asset's local directory. Finally the completion callback runs, followed by the
 * permission observer. The result of queueing travels from the queue callback to the permission
 * observer through one shared PermResult.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

class MPDPopulateObserver implements Assets.IPopulateObserver {
    private Assets.Queue mQueue;
    /**
     * Supplies the asset and permission observers plus the addToQueue and fastPlay flags that
     * decide which steps run.
     */
    private MPDAssetBuilder.MPDAssetParams params;
    private Context mContext;
    private Assets.ManifestCompleteCallback completeCallback;

    public MPDPopulateObserver(Assets.Queue mQueue, MPDAssetBuilder.MPDAssetParams params, Assets.ManifestCompleteCallback completeCallback, Context mContext) {
        this.mQueue = mQueue;
        this.params = params;
        this.mContext = mContext;
        this.completeCallback = completeCallback;
    }

    @Override
    public void populateComplete(final VirtuosoSegmentedFile toAdd) {
        // Ends as 6 when toAdd is null, 1001 when queueing throws and 8 when the download status
        // is 19; the status check runs last, so its 8 replaces any earlier code.
        int errCode = 0;
        if(toAdd != null) {
            ISegmentQueryResult segiter = null;
            try {
                segiter = toAdd.queryAllSegments(mContext);
                while(segiter.hasNext()) {
                    ISegment seg = segiter.next();
                    if(seg == null) break;
                    final IEngVirtuosoFileSegment fileSegment = (IEngVirtuosoFileSegment)seg;
                    // Raw-data segments carry manifest XML, not media, so they never reach
                    // didParseSegment; only a returned path that differs from the current one is
                    // saved through update.
                    if(!fileSegment.isRawDataSegment() && params.assetObserver != null) {
                        String altPath = params.assetObserver.didParseSegment(seg);
                        if(!altPath.equals(seg.getRemotePath()))
                        {
                            fileSegment.setRemotePath(altPath);
                            fileSegment.update(mContext, true);
                        }
                    }
                }
            } finally {
                // The cursor is closed even if update or the observer throws partway through the
                // loop.
                if(segiter != null)
                    segiter.close();
            }
        } else  errCode = 6;

        boolean enqueued = false;
        // The queue callback fills this object, and its fields are handed to the permission
        // observer at the very end of the method.
        Assets.PermResult permResult = new Assets.PermResult();
        if(params.addToQueue) {
            // Queueing is attempted only for an asset whose download status is 0, and
            // willAddToQueue is called just before it.
            if(toAdd != null && toAdd.getDownloadStatus() == 0) {
                if(params.assetObserver != null)
                    params.assetObserver.willAddToQueue(toAdd);
                if(toAdd != null) {
                    try {
                        // The final argument is true only when a permission observer exists; the
                        // anonymous callback copies every reported value into permResult.
                        mQueue.add(toAdd, new IQueue.IQueuedAssetPermissionObserver() {
                            @Override
                            public void onQueuedWithAssetPermission(boolean queued, boolean permitted, IAsset asset, int aAssetPermissionCode) {
                                permResult.queued = queued;
                                permResult.permitted = permitted;
                                permResult.toAdd = asset;
                                permResult.aAssetPermissionCode = aAssetPermissionCode;
                            }
                        }
                                , params.permissionObserver!=null);
                    } catch (Exception e) {
                        // The failure is logged rather than thrown, so manifest writing and the
                        // callbacks still run; enqueued is set true regardless.
                        CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.",e);
                        errCode = 1001;
                    }
                    enqueued = true;
                }
            }
        }

        if(toAdd != null) {
        StringBuilder strBld = new StringBuilder();
        strBld.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("\r\n");
        strBld = MPDPopulateTask.generateMpdXmlFromSegments(mContext, strBld, toAdd, null);

        // The file name is appended directly to the base dir string, so that string must end with
        // a separator for the file to land inside the directory.
        File generatedFile = new File(toAdd.getLocalBaseDir()+"generated_manifest");
        BufferedSink sink;

        try {
            if(!generatedFile.exists()) {
                generatedFile.createNewFile();
            }

            sink = Okio.buffer(Okio.sink(generatedFile));
            sink.writeUtf8(strBld.toString());
            sink.flush();
            sink.close();

        } catch (IOException e) {
            // A write failure is only printed, and completion is still reported with the current
            // errCode.
            e.printStackTrace();
        }
        }

        // A status of 19 forces errCode 8 and marks the permission result with Integer.MAX_VALUE,
        // overwriting whatever the queue callback set.
        if (toAdd != null && toAdd.getDownloadStatus() == 19) {
            errCode = 8;
            permResult.toAdd = (IAsset)toAdd;
            permResult.aAssetPermissionCode = Integer.MAX_VALUE;
        }

        // When addToQueue is false, enqueued is never assigned and stays false, so false is
        // passed; otherwise the queued flag from the queue callback is passed.
        completeCallback.complete(params.assetObserver, toAdd, errCode, params.addToQueue ? permResult.queued : enqueued, params.fastPlay);
        // This runs after the completion callback and is skipped when toAdd is null, even if a
        // permission observer was given.
        if(toAdd != null && params.permissionObserver != null)
            params.permissionObserver.onQueuedWithAssetPermission(permResult.queued, permResult.permitted, permResult.toAdd, permResult.aAssetPermissionCode);
    }
}
