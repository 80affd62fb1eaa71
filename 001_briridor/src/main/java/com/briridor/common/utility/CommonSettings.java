package com.briridor.common.utility;

import android.os.Bundle;

import java.util.Map;

/**
 * The DRM and request settings the player modules read (implemented by
 * internal.impl.CommonSettingsImpl over ISettings).
 */
public interface CommonSettings {
    Map<String, String> getPlatformDRMProperties();

    int getDrmSecurityLevel();

    boolean getFixAndroidODrmLicense();

    Bundle getDefaultRequestHeaders();
}
