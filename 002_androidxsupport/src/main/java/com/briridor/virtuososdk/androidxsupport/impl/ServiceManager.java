package com.briridor.virtuososdk.androidxsupport.impl;

import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Single service connection used by AndroidX Support services
 */
public class ServiceManager implements IService.IConnectionObserver, VirtuosoServiceProvider {

    /**
     * Reference to connected instance of the virtuoso service handler
     */
    private IService service = null;
    /**
     * Reference to virtuoso
     */
    private final Virtuoso virtuoso;
    /**
     * Collection of observers
     */
    private ConcurrentHashSet<VirtuosoServiceObserver> observers;

    /**
     * Create a new ServiceManager
     * @param virtuoso the virtuoso instance to associate with
     */
    public ServiceManager(Virtuoso virtuoso){
        this.virtuoso = virtuoso;
        observers = new ConcurrentHashSet<>();
    }

    /**
     * Each observer will be associated with a single service connection that is shared
     * between all of the LiveData instances that have access to it.  Via this method users
     * request to attach to the service so that their methods (play, pause, etc), return
     * expected values.
     * @param observer to handle.
     */
    @Override
    public void attachService(VirtuosoServiceObserver observer){
        // The observer is added before the lock, so it is already in the set when connected()
        // fires for a bind started below.
        observers.add(observer);
        synchronized (observers) {
            // Only the first attach binds. Every observer in the set learns of the result later
            // through connected().
            if (service == null) {
                try {
                    service = virtuoso.getService();
                    service.setConnectionObserver(this);
                    service.bind();
                }
                catch (Exception e){
                    // Failures are only logged. If getService() threw, service stays null and the
                    // next attach retries.
                    Logger.w("Could not attach service");
                }
            }
            else{
                // A late observer missed the earlier connected() callback, so it is told at once
                // if already bound. Otherwise it waits for connected().
                try{
                    if (service.isBound()) {
                        observer.serviceBound(true);
                    }
                }
                catch (Exception ignore){}
            }
        }
    }

    /**
     * Disconnect a service.  If no further observers are connected we will completely unbind
     * and clean up the service.
     * @param observer to remove.
     */
    @Override
    public void detachService(VirtuosoServiceObserver observer){
        observers.remove(observer);
        synchronized (observers) {
            // The service is unbound only when the last observer detaches, and a later attach
            // binds again.
            if (observers.size() == 0 && service != null) {
                service.unbind();
                service = null;
            }
        }
    }

    /**
     * Get the service to be shared with LiveData objects.
     * @return the Virtuoso service handler.
     */
    @Override
    public IService getService(){
        return service;
    }

    @Override
    public void connected() {
        // Runs without the observers lock. One observer throwing does not stop the rest from being
        // told.
        for(VirtuosoServiceObserver observer : observers){
            try {
                observer.serviceBound(true);
            }
            catch (Exception ignore){}
        }
    }

    @Override
    public void disconnected() {
        for(VirtuosoServiceObserver observer : observers){
            try {
                observer.serviceBound(false);
            }
            catch (Exception ignore){}
        }
    }

    /**
     * Methods implementing this interface are associated with live data elements that need
     * to connect to the Virtuoso service.
     */
    public interface VirtuosoServiceObserver{
        /**
         * Service bound to the system for this object
         * @param isBound true if bound, false if an unbinding has occurred.
         */
        void serviceBound(boolean isBound);
    }
}
