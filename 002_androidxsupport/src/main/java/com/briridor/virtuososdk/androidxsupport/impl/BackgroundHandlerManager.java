package com.briridor.virtuososdk.androidxsupport.impl;

import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.common.utility.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reference-counted owner of one HandlerThread shared by live data lists. The thread exists only
 * while at least one reference is held.
 */
public class BackgroundHandlerManager {

    /**
     * Thread to be used by Content provider updates
     */
    private HandlerThread handlerThread = null;

    /**
     * Handler to use for the queue operations
     */
    private Handler backgroundHandler = null;

    /**
     * AtomicInteger to keep track of the number of active references.
     */
    private final AtomicInteger referenceCount;

    public BackgroundHandlerManager(){
        referenceCount = new AtomicInteger();
    }

    /**
     * Get a working reference to the background handler from the application.
     * This method is partnered with {@link #releaseBackgroundHandler()}
     * If the cursor is no longer being used then the manager may
     * release any related resources.
     * @return handler to allow for background processing.
     */
    public Handler fetchBackgroundHandler(){
        // Only the fetch that moves the count from 0 to 1 starts the thread. Later fetches return
        // the same handler.
        if (referenceCount.getAndIncrement() == 0){
            startupHandler();
        }

        return backgroundHandler;
    }

    /**
     * Release a reference to the background handler.  This method
     * is depending on {@link #fetchBackgroundHandler()}
     * If the cursor is no longer being used then the manager may
     * release any related resources.
     */
    public void releaseBackgroundHandler(){
        // Decrement the reference counter, and if it's 0 then we should close everything related
        // to this handler
        if (referenceCount.decrementAndGet() == 0)
        {
            // When the count reaches zero, the thread stops and pending posts are dropped. A later
            // fetch starts a new thread.
            closeHandler();
        }
    }

    //start resources
    private synchronized void startupHandler(){
        if (backgroundHandler == null) {
            //shared handler garantees exclusive access to database cursors for ContentObservers

            handlerThread = new HandlerThread("VirtuosoLiveDataUpdate");
            try {
                handlerThread.start();
            }
            catch (IllegalStateException ise){
                Logger.a("Failed to start message handler thread on live data. Virtuoso live data will not update.");
            }

            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    //release resources
    private synchronized void closeHandler(){
        if (backgroundHandler!=null){
            // Pending refreshes are removed before quitting, so they never run after the handler
            // is released.
            backgroundHandler.removeCallbacksAndMessages(null);
        }
        backgroundHandler = null;
        handlerThread.quit();
        handlerThread = null;
    }

}
