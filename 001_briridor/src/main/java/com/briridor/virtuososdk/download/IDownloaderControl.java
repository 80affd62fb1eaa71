package com.briridor.virtuososdk.download;

import android.os.Bundle;

/**
 * Interface used by the downloader to control itself from the internal handler.
 */
public interface IDownloaderControl {

    public void requestPermissionChecks();
    public void removeHandlerPermissionCheck();
    public VirtuosoEngineStatus getStatus();
    /**
     * Takes a raw int status code plus a Bundle of details, the counterpart of getStatus.
     */
    public void setStatus(int status, Bundle b);
    public void setIdleNoStopNotification();
    public void reportErrorStatus(Bundle b);
    public void InternalResume();
    public void delayedInternalResume();
    public void requestNextMessage();

}
