package com.briridor.virtuososdk.androidxsupport.impl;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to handle connecting the SDK to a given lifecyle
 */
public class VirtuosoLifecycleObserver implements  LifecycleObserver{

    /**
     * The SDK observers of the active LiveData, with the Virtuoso each observes. Virtuoso.onPause
     * drops every observer, so connectSDK adds these again.
     */
    private static final Map<Observers.IObserver, Virtuoso> sdkObservers = new ConcurrentHashMap<>();

    /**
     * Adds a LiveData's observer to the SDK, and again each time the SDK resumes.
     */
    public static void attach(Virtuoso virtuoso, Observers.IObserver observer){
        virtuoso.addObserver(observer);
        sdkObservers.put(observer, virtuoso);
    }

    /**
     * Removes a LiveData's observer from the SDK.
     */
    public static void detach(Virtuoso virtuoso, Observers.IObserver observer){
        virtuoso.removeObserver(observer);
        sdkObservers.remove(observer);
    }

    /**
     * Lifecycle owner associated with this object
     */
    private final LifecycleOwner lifecycleOwner;

    /**
     * The virtuoso instance to use
     */
    private final Virtuoso virtuoso;

    /**
     * Context is optional since we can provide either a Virtuoso or context to
     * build this object.  In case if we build it with a virtuoso we will not have a context
     * to associate to for checking uniqueness.
     */
    private Context context;

    /**
     * Create an instance of this object.  This should only be done once for a given LifecycleOwner
     * Lifecycle, with the returned VirtuosoLifecycle.getVirtuoso()  should be cached and associated with
     * the LifecycleOwner so that it can be retrieved at a later time
     * @param lifecycleOwner to associate with.
     * @param context to obtain a virtuoso instance with.
     */
    public VirtuosoLifecycleObserver(LifecycleOwner lifecycleOwner, Context context){
        // Every observer built this way makes its own Virtuoso. The context is stored afterwards
        // so the factory can compare contexts when the owner changes.
        this(lifecycleOwner, new Virtuoso(context));
        this.context=context;
    }

    /**
     * Alternative construction method for when you already manage a Virtuoso instance yourself.
     * @param lifecycleOwner to associate with
     * @param virtuoso to use
     */
    public VirtuosoLifecycleObserver(LifecycleOwner lifecycleOwner, Virtuoso virtuoso){
        this.lifecycleOwner = lifecycleOwner;
        this.virtuoso = virtuoso;
        // Null marks an observer built from a supplied Virtuoso. The factory's context comparison
        // never matches it.
        context = null;
        // Registering here ties the SDK to this owner's resume and pause from construction on.
        // Nothing here removes the observer, so one replaced in the factory stays attached to its
        // owner.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * Get the virtuoso instance captured by this wrapper
     * @return the instance.
     */
    public Virtuoso getVirtuoso(){
        return virtuoso;
    }

    /**
     * Get the original context used to generate the Virtuoso instance in this class
     * @return the context of the instance that will match for any Virtuoso instance this associates
     * with.
     */
    public Context getContext(){
        return context;
    }

    /**
     * Executed when the associated lifecycle has been resumed.  This will
     * connect the SDK and wake the engine for any background operations.
     * This method will be called from the Android Lifecycle thread
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void connectSDK(){
        // Paired with disconnectSDK, so the SDK is awake only between this owner's ON_RESUME and
        // ON_PAUSE.
        virtuoso.onResume();
        for (Map.Entry<Observers.IObserver, Virtuoso> entry : sdkObservers.entrySet()){
            if (entry.getValue() == virtuoso) virtuoso.addObserver(entry.getKey());
        }
    }

    /**
     * Executed when the associated lifecycle has been paused.  This will
     * disconnect the SDK and sleep the engine for any background operations.
     * This method will be called from the Android Lifecycle thread
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnectSDK(){
        // Runs on every pause, including configuration changes, and is balanced by the onResume
        // that follows.
        virtuoso.onPause();
    }
}
