package com.briridor.virtuososdk.androidxsupport.impl;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for AndroidX Support asset list handling live data
 */
public class AssetListLiveData extends LiveData<List<ISegmentedAsset>> {
    /**
     * Reference to the asset provider
     */
    @SuppressWarnings("WeakerAccess")
    protected final IAssetProvider assetProvider;

    /**
     * Cursor for the ongoing processing of the data
     */
    protected Cursor assetsCursor = null;

    /**
     * Observer for the cursor
     */
    protected CursorContentObserver contentObserver = null;

    /**
     * Handler to use for the background queue operations
     */
    protected BackgroundHandlerManager handlerManager;

    /**
     * AtomicInteger to keep track of the number of active references.
     */
    private final AtomicInteger referenceCount;

    /**
     * Boolean that keep track of whether the cursor is active or not.
     */
    private final AtomicBoolean isActive;

    /**
     * Create an instance of this object
     */
    public AssetListLiveData(@NonNull IAssetProvider provider, @NonNull BackgroundHandlerManager backgroundHandlerManager){
        // referenceCount starts at zero and isActive at false. onActive and onInactive calls must
        // pair up for the count to return to zero.
        super();
        assetProvider = provider;
        handlerManager = backgroundHandlerManager;
        referenceCount = new AtomicInteger();
        isActive = new AtomicBoolean(false);
    }

    /**
     * Called when s single observer on a live data structure becomes active
     */
    @Override
    protected void onActive() {
        super.onActive();

        // This method might get called 2 times when changing the configuration of the device
        // (for ex. by rotating the screen). To prevent these 2 calls from messing up the internal
        // logic, we use a reference counter. Only the first call gets 0 back from
        // referenceCount.getAndIncrement(); later calls get a higher value, which makes the
        // condition fail, meaning that we won't be uselessly creating another observer.
        if (referenceCount.getAndIncrement() == 0 ) {
            // isActive gates swapCursor's registration of the observer on a new cursor. It is set
            // before the first refresh so that refresh registers.
            isActive.set(true);
            synchronized (this) {
                if (contentObserver == null) {
                    // Created once and reused across later activations. Its onChange callbacks run
                    // on the background handler's thread.
                    contentObserver = new CursorContentObserver(handlerManager.fetchBackgroundHandler());
                }
            }
        }

        //Post a refresh in case asset info was changed while paused
        if (contentObserver!=null){
            // The refresh runs off the main thread, so updateCursor and createList never query on
            // the UI thread. Results reach observers through postValue.
            handlerManager.fetchBackgroundHandler().post(() -> contentObserver.onChange(false, null));
        }
    }

    /**
     * Called when there are no more active observers on a live data structure.
     */
    @Override
    protected void onInactive() {
        super.onInactive();

        // Decrement the reference counter, and if it's 0 then we should close everything related
        // to the contentObserver
        if (referenceCount.decrementAndGet() == 0)
        {
            // Cleared first so a refresh that swaps in a cursor afterwards does not register the
            // observer on it.
            isActive.set(false);
            synchronized (this) {
                // If no refresh ever produced a cursor, nothing is unregistered, released or
                // closed here.
                if (assetsCursor != null) {
                    try {
                        // The observer may not be registered on this cursor, for example one
                        // swapped in while inactive. Unregistering then throws, so the exception
                        // is ignored.
                        assetsCursor.unregisterContentObserver(contentObserver);
                    } catch (Exception ignore) { }

                    // Going to close the handler, as we'll stop listening for changes from this
                    // cursor.
                    handlerManager.releaseBackgroundHandler();
                    // Closed and nulled so the next activation's refresh starts from a fresh
                    // query.
                    assetsCursor.close();
                    assetsCursor = null;
                }
            }
        }
    }

    /**
     * Creates the list as an array list.
     */
    @NonNull
    synchronized ArrayList<ISegmentedAsset> createList(){
        // Returns an empty list when no cursor exists yet and null when reading fails. onChange
        // skips posting on null, so observers keep the last good list.
        ArrayList<ISegmentedAsset> assets = new ArrayList<>();
        if (assetsCursor!=null) {
            try {
                boolean viToCreate = assetsCursor.moveToFirst();
                int ct_index = assetsCursor.getColumnIndex("contentType");
                while (viToCreate) {
                    int contentType = assetsCursor.getInt(ct_index);

                    // only segmented assets are expanded into the list
                    if (contentType == 4) {
                        ISegmentedAsset vi = (ISegmentedAsset) InterfaceFactory.virtuosoSegmented(assetsCursor);
                        assets.add(vi);
                    }

                    viToCreate = assetsCursor.moveToNext();
                }

            } catch (Exception e) {
                Logger.w("Could not expand SDK assets into live data from " + assetProvider.CONTENT_URI().toString() + " : " + e.toString());
                return null;
            }
        }
        return assets;
    }

    /**
     * Replace the existing cursor with the new cursor.
     * @param newCursor the new cursor
     * @return returns the "old cursor".
     */
    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public Cursor swapCursor(Cursor newCursor){
        // Swapping in the current cursor does nothing and returns null, leaving the caller nothing
        // to close.
        if (newCursor == assetsCursor) {
            return null;
        }

        Cursor oldCursor = assetsCursor;

        if (oldCursor!=null && contentObserver!=null) {
            try {
                oldCursor.unregisterContentObserver(contentObserver);
            } catch (Exception ignore) { }
        }

        // The old cursor is returned unclosed; closing it is the caller's job.
        assetsCursor = newCursor;

        // The observer is registered only while active. An inactive list still holds the cursor
        // but gets no change callbacks.
        if (newCursor!=null && contentObserver!=null && isActive.get()) {
            //register an observer to get database updates
            newCursor.registerContentObserver(contentObserver);
        }

        return oldCursor;
    }

    /**
     * Internal method to regenerate the cursor and close the one it replaces.
     */
    private synchronized void updateCursor(){
        // Synchronized with createList and onInactive so the cursor is not replaced or closed in
        // the middle of a read.
        Cursor c = null;
        try{
            c = assetProvider.getCursor(File.FULL_PROJECTION,null,null);
            // After the swap, c holds the replaced cursor or null, and the finally block closes
            // it. If the query throws, c stays null.
            c = swapCursor(c);
        }
        catch (Exception e){
            Logger.w("Handled exception updating data within LiveData list: " + e.getMessage());
        }
        finally {
            if (c!=null && !c.isClosed()){
                c.close();
            }
        }
    }

    /**
     * Content observer for database changes
     */
    class CursorContentObserver extends ContentObserver {

        /**
         * Constructor
         * @param handler handler, must be non-null
         */
        public CursorContentObserver(Handler handler){
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Every change requeries the full projection and rebuilds the whole list rather than
            // applying a delta.
            updateCursor();
            List<ISegmentedAsset> updatedList = createList();
            if (updatedList != null) {
                postValue(updatedList);
            }
        }
    }



}
