package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Live data object that returns a list of all fully downloaded IAsset objects.
 */
public class DownloadedAssetsLiveData extends AssetListLiveData
{
    DownloadedAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The downloaded subset of the asset manager is the source, so only fully downloaded
        // assets appear.
        super(virtuoso.getAssetManager().getDownloaded(), handlerManager);
    }
}
