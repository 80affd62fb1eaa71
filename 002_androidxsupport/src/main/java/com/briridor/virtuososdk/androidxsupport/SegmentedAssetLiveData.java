/*
 * Tracks one segmented asset, chosen by asset id, as LiveData. On activation the asset is fetched
 * from the asset manager and posted, a queue observer is attached depending on that result, and an
 * engine observer is always attached. Queue callbacks for the matching id post the supplied object
 * directly. Parse errors and deletions trigger a fresh fetch instead, which posts null when no
 * segmented asset is found.
 */
package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.briridor.virtuososdk.androidxsupport.impl.VirtuosoLifecycleObserver;
import com.briridor.virtuososdk.client.EngineObserver;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

import java.util.List;

/**
 * LiveData object that provides a ISegmentedAsset object with the provided assetId, if available.
 */
public class SegmentedAssetLiveData extends LiveData<ISegmentedAsset>
{
    private final Virtuoso virtuoso;
    private final String assetId;
    private final IAssetManager assetManager;
    private AssetQueueObserver queueObserver = null;
    /**
     * Both observers stay null until onActive; onInactive detaches only the ones that were
     * created.
     */
    private EngineStatusObserver engineStatusObserver = null;

    SegmentedAssetLiveData(@NonNull Virtuoso virtuoso, String assetId)
    {
        this.virtuoso = virtuoso;
        this.assetId = assetId;
        this.assetManager = virtuoso.getAssetManager();
    }

    @Override
    protected void onActive()
    {
        super.onActive();

        ISegmentedAsset asset = fetchAsset();
        // Queue updates are only observed if the asset is missing or its download status is not 10
        if (asset == null || asset.getDownloadStatus() != 10) {
            queueObserver = new AssetQueueObserver();
            VirtuosoLifecycleObserver.attach(virtuoso, queueObserver);
        }
        // This observer is attached in every case, because deletion and expiry are reported
        // through it whatever the download status is.
        engineStatusObserver = new EngineStatusObserver();
        VirtuosoLifecycleObserver.attach(virtuoso, engineStatusObserver);
    }

    @Override
    protected void onInactive()
    {
        super.onInactive();
        if (queueObserver != null) VirtuosoLifecycleObserver.detach(virtuoso, queueObserver);
        if (engineStatusObserver != null) VirtuosoLifecycleObserver.detach(virtuoso, engineStatusObserver);
    }

    /**
     * Uses only the first identifier returned for the id. It posts that asset as a side effect and
     * also returns it for onActive's check. A null or empty list, or a first entry that is not an
     * ISegmentedAsset, posts and returns null. For example, a list whose single entry is an IAsset
     * that is not segmented yields null.
     */
    ISegmentedAsset fetchAsset()
    {
        List<IIdentifier> assetList = assetManager.getByAssetId(assetId);
        if (assetList != null && assetList.size() >= 1 && assetList.get(0) instanceof ISegmentedAsset) {
            ISegmentedAsset asset = (ISegmentedAsset) assetList.get(0);
            postValue(asset);
            return asset;
        }
        // If we don't find it or the object isn't a segmented asset, post null
        postValue(null);
        return null;
    }

    class AssetQueueObserver implements Observers.IQueueObserver
    {
        @Override
        public void engineStartedDownloadingAsset(IIdentifier aAsset) {
            // Matches on asset id; identifiers that are not IAsset are ignored.
            if (aAsset instanceof IAsset && ((IAsset) aAsset).getAssetId().equals(assetId)) {
                postValue((ISegmentedAsset) aAsset);
            }
        }

        @Override
        public void enginePerformedProgressUpdateDuringDownload(IIdentifier aAsset) {
            if (aAsset instanceof IAsset && ((IAsset) aAsset).getAssetId().equals(assetId)) {
                postValue((ISegmentedAsset) aAsset);
            }
        }

        @Override
        public void engineCompletedDownloadingAsset(IIdentifier aAsset) {
            if (aAsset instanceof IAsset && ((IAsset) aAsset).getAssetId().equals(assetId)) {
                postValue((ISegmentedAsset) aAsset);
            }
        }

        @Override
        public void engineEncounteredErrorDownloadingAsset(IIdentifier aAsset) {
            if (aAsset instanceof IAsset && ((IAsset) aAsset).getAssetId().equals(assetId)) {
                postValue((ISegmentedAsset) aAsset);
            }
        }

        @Override
        public void engineEncounteredErrorParsingAsset(String aAssetId) {
            // A parse error carries only an id, so the asset is re-read from the manager instead
            // of being posted from the callback.
            if (aAssetId.equals(assetId)) fetchAsset();
        }

        @Override
        public void engineUpdatedQueue() {}
    }

    class EngineStatusObserver extends EngineObserver
    {
        @Override
        public void assetDeleted(String aUuid, String aAssetId) {
            // Re-fetching after a deletion posts null if the manager no longer returns a segmented
            // asset for the id.
            if (aAssetId.equals(assetId)) fetchAsset();
        }

        @Override
        public void assetExpired(IIdentifier aAsset) {
            if  (aAsset instanceof IAsset && ((IAsset) aAsset).getAssetId().equals(assetId))
                postValue((ISegmentedAsset) aAsset);
        }
    }
}
