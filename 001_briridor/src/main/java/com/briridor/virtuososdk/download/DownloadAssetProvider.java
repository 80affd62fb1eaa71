/*
 * Hands the downloader its next work item and the limits that apply to it. getItemBundle asks the
 * asset manager's download queue for its next entry. For a file, it regenerates the stored path
 * and writes the entry back to the queue. It then refreshes storage info and packs the entry, the
 * progress-reporting settings, and the cellular and storage allowances into a Bundle. When the
 * queue yields nothing, it reports through flags whether every queued item is blocked by errors or
 * denials, and it sets noMoreItemsAfterItemBundle. The remaining methods return the same quotas
 * and settings on demand.
 */
package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProvider;
import com.briridor.virtuososdk.internal.interfaces.downloader.IFastPlayDownloadManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * A class used to provide the information required by the downloader to perform downloads.
 */
public class DownloadAssetProvider implements IDownloadProvider
{
	private final Context appContext;
    private final IInternalAssetManager assetManager;
    private final IInternalSettings settings;
    private final IRegistryInstance registryInstance;
    private final ClientStorageInfo storageInfo;
    /**
     * Reset to false at the start of every getItemBundle call and set to true only when the queue
     * gives no next download, so it describes the most recent call only.
     */
    protected boolean noMoreItemsAfterItemBundle;
    /**
     * Stays null unless setFastPlayDownloadManager is called, in which case getItemBundle skips
     * the newItem notification.
     */
    private IFastPlayDownloadManager downloadManager = null;

    public DownloadAssetProvider(Context appContext, IInternalAssetManager assetManager, IInternalSettings settings, IRegistryInstance registryInstance, ClientStorageInfo storageInfo)
    {
        this.appContext = appContext;
        this.assetManager = assetManager;
        this.settings = settings;
        this.registryInstance = registryInstance;
        this.storageInfo = storageInfo;
    }

    /**
     * Only affects later getItemBundle calls that find no next download; those then call newItem
     * on this manager.
     */
    public void setFastPlayDownloadManager(IFastPlayDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
	public Bundle getItemBundle()
    {
        // grab the highest priority downloadable file
        IIdentifier file = assetManager.getDownloadQueue().getNextDownload();
        // Cleared before branching so a value left by an earlier call cannot leak into this one.
        noMoreItemsAfterItemBundle = false;
        // Remains null when the queue is empty or not fully blocked, so the caller receives null
        // rather than a Bundle.
        Bundle bundle = null;

        //If we don't have a file and we have items in the queue check-- if the number of files errored is equal to
        //the queue size
        if(file == null)
        {
            // newItem is called whenever no file comes back, including when the queue size is
            // zero.
            if (downloadManager != null) {
                downloadManager.newItem();

            }
            int qSize, maxErroredCount, deniedAssetCount, deniedAccountCount, deniedAssetCopiesCount, unavailableFastPlayDownloadsCount;
            qSize = assetManager.getDownloadQueue().size();
            maxErroredCount = assetManager.getDownloadQueue().maxErroredCount();
            deniedAccountCount = assetManager.getDownloadQueue().deniedAccountCount();
            deniedAssetCount = assetManager.getDownloadQueue().deniedAssetCount();
            deniedAssetCopiesCount = assetManager.getDownloadQueue().deniedAssetCopiesCount();
            unavailableFastPlayDownloadsCount = assetManager.getDownloadQueue().unavailableFastPlayDownloadsCount();
            // True only when the queue is non-empty and the blocked counts cover all of it.
            // Example: size 5 with 2 errored, 1 account-denied and 2 unavailable gives 5 <= 5, so
            // the flag Bundle is built. Size 0 always skips it and returns null. Because the test
            // is <=, a sum larger than the size also passes.
            if ((qSize <= (maxErroredCount + deniedAccountCount + deniedAssetCount + deniedAssetCopiesCount + unavailableFastPlayDownloadsCount)) && qSize !=0)
            {

                // Only the errored count is logged here; the denial and unavailable counts are
                // not.
                CnCLogger.Log.w("no downloads or all errored, qsize: " + qSize+ " errored: "+maxErroredCount);
                bundle = new Bundle();
                //Set the flag for the event thrown
                bundle.putBoolean("JUST_MAX_ERRED_ITEMS", true);
                // Each count above zero adds its own flag, so several of these keys can appear
                // together with JUST_MAX_ERRED_ITEMS.
                if (deniedAccountCount > 0)
                {
                    bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MDA", true);
                }
                if(deniedAssetCount > 0)
                {
                    bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAD", true);
                }
                if(deniedAssetCopiesCount > 0)
                {
                    bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAC", true);
                }
                if(unavailableFastPlayDownloadsCount > 0)
                {
                    bundle.putBoolean("JUST_BLOCKED_FP_ITEMS", true);
                }
            }

            // Set in both empty-queue outcomes, whether a flag Bundle was built or null is
            // returned.
            noMoreItemsAfterItemBundle = true;
        }
        else
        {
        		// if we have a file, update its resume pathurl
            if (file.getType() == 1)
            {
                // Type 1 entries are treated as plain files. The regenerated path is written back
                // through updateFromDownloader so the queue holds the same path the downloader is
                // given.
                IEngVFile f = ((IEngVFile)file);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("updating file path.");
                 f.regenerateFilePath(settings, registryInstance, appContext);
                assetManager.getDownloadQueue().updateFromDownloader(f, true);
            }
            else if (file.getType() == 4)
            {
                // Type 4 entries get the same path refresh and write-back as segmented files.
                // Entries of any other type skip this and go into the Bundle unchanged.
                IEngVSegmentedFile f = ((IEngVSegmentedFile)file);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("updating file path hls.");
                    f.regenerateFilePath(settings, registryInstance, appContext);
                assetManager.getDownloadQueue().updateFromDownloader(f, true);
            }

            //Now calculate storage info in our storage manager
            this.storageInfo.update();
            bundle = new Bundle();
            // Progress keys are copied in first; the file and the two size limits are added
            // alongside them in the same Bundle.
            bundle.putAll(this.getProgressUpdateConfiguration());
            bundle.putParcelable("download_file_data", file);
    		// A negative cellular quota is treated as unlimited and becomes Double.MAX_VALUE.
    		// Otherwise the remaining allowance comes from availableCellQuota, the same rule
    		// getAllowedCellQuota uses.
    		bundle.putDouble("max_download_size_cellular", settings.getCellularDataQuota() < 0 ? Double.MAX_VALUE : CommonUtil.availableCellQuota(registryInstance, settings));
    		bundle.putDouble("max_download_size", this.storageInfo.getAvailable());
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("-getItemBundle: done "+noMoreItemsAfterItemBundle);
        return bundle;
    }

    @Override
	public boolean itemsQueued()
    {
        // Unlike getItemBundle, this only checks for a next entry; it regenerates no path and
        // leaves storage info and the no-more-items flag untouched.
        return assetManager.getDownloadQueue().getNextDownload() != null;
    }


    @Override
	public Bundle getProgressUpdateConfiguration()
    {
        Bundle bundle = new Bundle();
        // The time interval is stored as a long and the percent step as an int, each read fresh
        // from settings on every call.
        bundle.putLong("virtuososdk.progressupdate.onMillisecond", settings.getProgressUpdateByTime());
        bundle.putInt("virtuososdk.progressupdate.onPercent", settings.getProgressUpdateByPercent());
        return bundle;
    }

    @Override
	public double getAllowedStorageQuota()
    {
        // Updated before reading, as in getItemBundle, so each call reports the current available
        // space.
        this.storageInfo.update();
    	return this.storageInfo.getAvailable();
    }

    @Override
	public double getAllowedCellQuota()
    {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.v("getAllowedCellQuota.");
        // A negative quota setting means no cellular limit, so Double.MAX_VALUE is returned
        // instead of a computed allowance.
        return this.settings.getCellularDataQuota() < 0 ? Double.MAX_VALUE : CommonUtil.availableCellQuota(this.registryInstance, this.settings);
    }

	@Override
	public int getMaxSegmentErrors() {
		// Returned straight from settings, with no clamping or default applied.
		return this.settings.getMaxPermittedSegmentErrors();
	}

}
