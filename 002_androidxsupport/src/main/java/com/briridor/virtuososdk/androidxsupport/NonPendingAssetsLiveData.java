package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Live data object that returns a list of deferred (non-pending) IAsset objects.
 */
public class NonPendingAssetsLiveData extends AssetListLiveData
{
    NonPendingAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The deferred subset of the asset manager is the source. This class treats deferred
        // assets as non-pending.
        super(virtuoso.getAssetManager().getDeferred(), handlerManager);
    }
}
