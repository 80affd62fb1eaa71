/*
 * Gives the player modules settings from the SDK's registry store. getInstance wraps the DI asset
 * helper's registry instance in a new RegistrySettingsRepository on each call. Registry values are
 * read straight through, while getServerSettings returns defaults: not opted out, percentage 1.0.
 */
package com.briridor.common.repository.interfaces;

import android.content.Context;

import com.briridor.common.data.ServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Settings reads for the player modules, over the SDK's registry store.
 */
public interface ISettingsRepository {

    ServerSettings getServerSettings();

    /** The registry value of the key, or null. */
    String getRegistryValue(String key);

    static ISettingsRepository getInstance(Context context) {
        return new RegistrySettingsRepository(CommonUtil.getDIAssetHelper().getRegistryInstance());
    }

    final class RegistrySettingsRepository implements ISettingsRepository {
        private final IRegistryInstance registry;

        public RegistrySettingsRepository(IRegistryInstance registry) {
            this.registry = registry;
        }

        @Override
        public ServerSettings getServerSettings() {
            // Each call makes a new object, so setter changes on one returned instance are not
            // seen by later calls.
            return new ServerSettings();
        }

        @Override
        public String getRegistryValue(String key) {
            return registry.get(key);
        }
    }
}
