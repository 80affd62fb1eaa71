/*
 * Exposes the asset manager's expired collection as list LiveData and leaves all other behaviour
 * to AssetListLiveData.
 */
package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Live data object that returns a list of expired IAsset objects.
 */
public class ExpiredAssetsLiveData extends AssetListLiveData
{
    ExpiredAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The expired view is taken once, at construction.
        super(virtuoso.getAssetManager().getExpired(), handlerManager);
    }
}
