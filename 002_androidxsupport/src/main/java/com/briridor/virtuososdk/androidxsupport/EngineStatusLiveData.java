/*
 * Publishes the downloader engine's integer status as LiveData. While it has active observers, one
 * inner observer is registered both as an engine observer and as a service-binding observer.
 * Engine status callbacks are forwarded unchanged, and each successful bind pulls the current
 * status from the service, so a value appears without waiting for a change. Registrations are made
 * in onActive and undone in onInactive with the same object.
 */
package com.briridor.virtuososdk.androidxsupport;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.androidxsupport.impl.ServiceManager;
import com.briridor.virtuososdk.androidxsupport.impl.VirtuosoServiceProvider;
import com.briridor.virtuososdk.androidxsupport.impl.VirtuosoLifecycleObserver;
import com.briridor.virtuososdk.client.EngineObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * LiveData object that provides the engine status of the Virtuoso downloader engine.
 */
public class EngineStatusLiveData extends LiveData<Integer>
{
    private final Virtuoso virtuoso;
    private final VirtuosoServiceProvider serviceProvider;
    /**
     * Created once in the constructor, so the instance detached in onInactive is the same one
     * attached in onActive.
     */
    private final EngineStatusObserver engineStatusObserver;

    EngineStatusLiveData(@NonNull Virtuoso virtuoso, @NonNull VirtuosoServiceProvider serviceProvider)
    {
        this.virtuoso = virtuoso;
        this.serviceProvider = serviceProvider;
        engineStatusObserver = new EngineStatusObserver();
    }

    @Override
    protected void onActive()
    {
        super.onActive();
        VirtuosoLifecycleObserver.attach(virtuoso, engineStatusObserver);
        serviceProvider.attachService(engineStatusObserver);
    }

    @Override
    protected void onInactive()
    {
        super.onInactive();
        VirtuosoLifecycleObserver.detach(virtuoso, engineStatusObserver);
        serviceProvider.detachService(engineStatusObserver);
    }


    class EngineStatusObserver extends EngineObserver implements ServiceManager.VirtuosoServiceObserver
    {
        @Override
        public void engineStatusChanged(int status) {
            // postValue is used rather than setValue, so the status can be forwarded from whatever
            // thread delivers the callback.
            postValue(status);
        }

        @Override
        public void serviceBound(boolean bound) {
            if (bound)
            {
                try
                {
                    IService service = serviceProvider.getService();
                    if (service.isBound()) {
                        // The status is read only when the service reports itself bound. A
                        // ServiceException is logged and leaves the last posted value in place.
                        int currentStatus = service.getStatus();
                        postValue(currentStatus);
                    }

                } catch (ServiceException exception)
                {
                    Logger.d("Service exception on fetching status");
                }
            }

        }
    }
}
