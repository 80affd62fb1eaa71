/*
 * Publishes engine throughput figures as LiveData. While it is active, one inner observer is
 * registered for queue events and for service-binding changes. Download progress, download
 * completion and each successful bind all read the overall, windowed and current throughput from
 * the service. They post the three together as a new EngineThroughput. Registrations are added in
 * onActive and removed in onInactive using the same object.
 */
package com.briridor.virtuososdk.androidxsupport;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.androidxsupport.impl.ServiceManager;
import com.briridor.virtuososdk.androidxsupport.impl.VirtuosoServiceProvider;
import com.briridor.virtuososdk.androidxsupport.impl.VirtuosoLifecycleObserver;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.QueueObserver;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * LiveData object that provides throughput metrics of the Virtuoso downloader engine.
 */
public class ThroughputLiveData extends LiveData<EngineThroughput>
{
    private final Virtuoso virtuoso;
    private final VirtuosoServiceProvider serviceProvider;
    private final EngineThroughputObserver throughputObserver;

    ThroughputLiveData(@NonNull Virtuoso virtuoso, @NonNull VirtuosoServiceProvider serviceProvider)
    {
        this.virtuoso = virtuoso;
        this.serviceProvider = serviceProvider;
        throughputObserver = new EngineThroughputObserver();
    }

    @Override
    protected void onActive()
    {
        super.onActive();
        VirtuosoLifecycleObserver.attach(virtuoso, throughputObserver);
        serviceProvider.attachService(throughputObserver);
    }

    @Override
    protected void onInactive()
    {
        super.onInactive();
        VirtuosoLifecycleObserver.detach(virtuoso, throughputObserver);
        serviceProvider.detachService(throughputObserver);
    }

    /**
     * Combines queue callbacks and binding notifications in one object, so a single instance can
     * be attached and detached in both places.
     */
    class EngineThroughputObserver extends QueueObserver implements ServiceManager.VirtuosoServiceObserver
    {
        @Override
        public void enginePerformedProgressUpdateDuringDownload(IIdentifier aAsset)
        {
            updateThroughput();
        }

        @Override
        public void engineCompletedDownloadingAsset(IIdentifier aAsset)
        {
            updateThroughput();
        }

        @Override
        public void serviceBound(boolean bound)
        {
            // A bind triggers an immediate reading, so observers get figures before any download
            // progress arrives.
            if (bound) updateThroughput();
        }

        void updateThroughput()
        {
            IService service = serviceProvider.getService();
            // Nothing is posted while the service is unbound, so the last value stays.
            if (service.isBound())
            {
                try
                {
                    // The arguments follow the constructor's order: overall, windowed, current.
                    postValue(new EngineThroughput(service.getOverallThroughput(),
                            service.getWindowedThroughput(),
                            service.getCurrentThroughput()));
                } catch (ServiceException se)
                {
                    // A ServiceException drops this sample; the message is logged only when debug
                    // logging is enabled.
                    if (Logger.shouldLog(Log.DEBUG))
                    {
                        Logger.d("Service exception while reporting throughput");
                    }
                }
            }
        }
    }
}
