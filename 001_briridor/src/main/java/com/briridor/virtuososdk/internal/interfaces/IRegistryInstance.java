package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

/**
 * This interface is used for matching up the big classes that have async registry requirements
 * with the Registry. The interface also provide access to other methods we would like a mock
 * implementation to return
 *
 * @hide
 */
public interface IRegistryInstance {

    /**
     * returns the value from the registry that matches the supplied key
     *
     * @param key a string to identify the key
     *
     * @return  the value corresponding to the key
     */
    public String get(String key);

    /**
     * updates the registry stored value for the supplied key with a value
     *
     * @param key a string to identify the key
     * @param value String
     */
    public void set(String key, String value);


    /**
     * removes the key/value from the registry
     */
    public void remove(String key);


    /**
     *  Supply a way of indicating that the Registry has loaded or not loaded
     *  into memory from disk
     *
     * @return  true if the registry has loaded from disk, false otherwise
     */
    public boolean isLoaded();

    /**
     * This enables observers to add a callback that will be called
     * when the registry is loaded from disk.
     *
     * @param observer the observer to notify
     */
    void addObserver(RegistryLoadedObserver observer);

    /**
     *
     * This interface is used to expose a callback to indicate that
     * the registry has been loaded
     */
    public interface RegistryLoadedObserver {
        /**
         * This method is called when the Registry is loaded from disk
         *
         */
        public void registryLoaded();

    }

    /**
     * This method is used to provide the ContentManager with the remotePath information
     * necessary to generate the initial destination path for an asset when the asset
     * is queued.
     *
     * @return  the path to the directory where the base assets will be downloaded to
     */
    public String GetRegistryBaseDestinationPath(Context mContext, IInternalSettings settings);

    /**
     * This method is used to provide the ContentManager with the remotePath information
     * necessary to generate the initial destination path for an asset when the asset
     * is queued.
     *
     * @return  the path to the directory where the advert assets will be downloaded to
     */
    public String GetRegistryAdvertDestinationPath(Context mContext, IInternalSettings settings);

}
