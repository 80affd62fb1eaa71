/*
 * Base for manifest parsing jobs that run as an AsyncTask taking URLs and producing T. Subclasses
 * supply queuedExecute, and the IParserLocker given at construction decides whether the task
 * counts as lockable.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.os.AsyncTask;

import java.net.URL;

public abstract class ManifestParserTask<T> extends AsyncTask<URL,Void,T>  {
    protected IParserLocker mLocker;
    private URL urlParam;


    public ManifestParserTask(IParserLocker locker) {
        this.mLocker = locker;
    }

    /////////////////////////////////////////////////////////////
    //abstract stuff down here for the children
    /////////////////////////////////////////////////////////////
    public abstract void queuedExecute();
    /////////////////////////////////////////////////////////////

    public boolean isLockableTask() {
        // A task built with a null locker is never lockable.
        return (this.mLocker !=null);
    }

    public void setUrlParam(URL url) {

        urlParam = url;
    }

    public URL getUrlParam() {

        return urlParam;
    }
}
