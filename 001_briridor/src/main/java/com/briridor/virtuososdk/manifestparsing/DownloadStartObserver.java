package com.briridor.virtuososdk.manifestparsing;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

/**
 * Told by a populate task when its asset is ready to be queued for download.
 */
public interface DownloadStartObserver {

    PermissionResult signalDownloadReady(@NonNull IEngVSegmentedFile asset, @NonNull AssetParams params);
}
