/*
 * Implements LicenseManagerFactory by passing each call unchanged to the matching static method of
 * LicenseManager, so callers holding only the interface get ILicenseManager instances through it.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.common.internal.interfaces.LicenseManagerFactory;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;

public class LicenseManagerFactoryImpl implements LicenseManagerFactory
{
    public ILicenseManager getInstance(Context context)
    {
        return LicenseManager.getInstance(context);
    }

    public ILicenseManager buildWithAsset(Context context, IAsset parent)
    {
        return LicenseManager.buildWithAsset(context, parent);
    }

    /**
     * Like buildWithAsset, except the parent asset is given by its id string rather than as an
     * IAsset.
     */
    public ILicenseManager buildWithAssetId(Context context, String parentId)
    {
        return LicenseManager.buildWithAssetId(context, parentId);
    }
}
