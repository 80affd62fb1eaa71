/*
 * Interface for making ILicenseManager objects: a general one for a context, or one bound to a
 * parent asset given either as an IAsset or by its id.
 */
package com.briridor.common.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;

/**
 * Makes license managers (implemented by internal.impl.LicenseManagerFactoryImpl).
 */
public interface LicenseManagerFactory {
    ILicenseManager getInstance(Context context);

    ILicenseManager buildWithAsset(Context context, IAsset parent);

    ILicenseManager buildWithAssetId(Context context, String parentId);
}
