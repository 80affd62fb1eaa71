package com.briridor.virtuososdk.client.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.briridor.virtuososdk.client.IAsset;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores offline licence keys for an asset and carries key and provisioning requests to the
 * licence server. {@link LicenseManager} is the default implementation; an app may supply its own.
 */
public interface ILicenseManager {

    ILicenseManager withAsset(IAsset asset);

    ILicenseManager withAssetId(String assetId);

    String getLicenseAcquistionUrl();

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException;

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException;

    int supportedLicenseFlags();

    Map<String, String> getKeyRequestProperties();

    boolean saveKey(Context context, String cacheId, byte[] key);

    byte[] getKey(Context context, String cacheId);

    List<byte[]> getKeys(Context context);

    void removeKey(Context context, String cacheId);

    void removeKeys(Context context);

    void removeAllKeys(Context context);
}
