/*
 * Exposes the asset manager's parser queue as list LiveData and leaves all other behaviour to
 * AssetListLiveData.
 */
package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.androidxsupport.impl.AssetListLiveData;
import com.briridor.virtuososdk.androidxsupport.impl.BackgroundHandlerManager;
import com.briridor.virtuososdk.client.Virtuoso;

public class ParserQueueAssetsLiveData extends AssetListLiveData
{
    ParserQueueAssetsLiveData(@NonNull Virtuoso virtuoso, @NonNull BackgroundHandlerManager handlerManager)
    {
        // The parser queue view is fetched once here, at construction.
        super(virtuoso.getAssetManager().getParserQueue(), handlerManager);
    }
}
