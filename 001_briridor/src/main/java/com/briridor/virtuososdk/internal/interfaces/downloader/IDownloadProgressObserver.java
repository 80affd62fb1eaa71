package com.briridor.virtuososdk.internal.interfaces.downloader;

/**
 * Storage and fastplay callbacks from the download side; implementers are expected to provide the
 * storage methods.
 */
public interface IDownloadProgressObserver
{
    /**
     * IMPLEMENTERS SHOULD IMPLEMENT THIS 
     *
     * Called to update the storage state.
     */
    public void updateStorage();

    /**
     * IMPLEMENTERS SHOULD IMPLEMENT THIS 
     *
     * Called to check storage for a retry.
     */
    public void checkStorageForRetry();
    
    /** 
     * Called when a fastplay asset blocks the download.
     */
    public void fastplayAssetBlocksDownload();
}
