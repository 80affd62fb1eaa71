package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Live data object that returns a list of IAsset objects in the download queue.
 */
public class QueueAssetsLiveData extends AssetListLiveData
{
    QueueAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The download queue subset of the asset manager is the source, so only queued assets
        // appear in the list.
        super(virtuoso.getAssetManager().getQueue(), handlerManager);
    }
}
