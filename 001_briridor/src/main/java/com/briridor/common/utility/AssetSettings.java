package com.briridor.common.utility;

import java.util.List;

/**
 * The asset facts the backplane sync needs (implemented by internal.impl.AssetSettingsImpl).
 */
public interface AssetSettings {
    List<String> getCurrentAssetUuids();

    List<String> getPermittedAssets();

    void deleteRemoteAssets(List<String> assets);

    void resetOnUnregister();
}
