/*
 * Adapts ISettings to the shared CommonSettings interface by forwarding each getter to the wrapped
 * settings. The one exception is the Android O DRM license flag, which is read from CommonUtil's
 * settings helper instead.
 */
package com.briridor.virtuososdk.internal.impl;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.briridor.common.utility.CommonSettings;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Map;

public class CommonSettingsImpl implements CommonSettings {

        private final ISettings settings;

        public CommonSettingsImpl(ISettings settings) {
            this.settings = settings;
        }

        @NonNull
        public Map<String, String> getPlatformDRMProperties() {
            return settings.getPlatformDRMProperties();
        }

        public int getDrmSecurityLevel() {
            return settings.getDrmSecurityLevel();
        }

        public boolean getFixAndroidODrmLicense() {
            return CommonUtil.getSettingsHelper().fixDrmLicenseAndroidO;
        }

        /**
         * The default request headers are the wrapped settings' global request headers, returned
         * under a different name.
         */
        public Bundle getDefaultRequestHeaders() {
            return settings.getGlobalRequestHeaders();
        }
    }
