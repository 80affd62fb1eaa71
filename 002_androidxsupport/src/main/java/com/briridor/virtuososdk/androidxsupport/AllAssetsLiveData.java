package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Live data object that returns a list of all IAsset objects from the asset manager.
 */
public class AllAssetsLiveData extends AssetListLiveData
{
    AllAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The asset manager itself is the source, so the list covers every asset, not a filtered
        // subset.
        super(virtuoso.getAssetManager(), handlerManager);
    }
}
