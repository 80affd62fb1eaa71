package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IAsset;

/**
 * Pojo to represent an asset permission response.
 */
public class PermissionResult {
    /**
     * Defaults: nothing to add, not queued, not permitted, code 0.
     */
    public IAsset toAdd = null;
    public boolean queued = false;
    public boolean permitted = false;
    public int aAssetPermissionCode;
}
