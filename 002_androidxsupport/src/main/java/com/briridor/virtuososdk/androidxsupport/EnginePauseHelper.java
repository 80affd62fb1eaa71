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
 * LiveData object that provides an enum value indicating the pause / resume state of the Virtuoso
 * downloader engine, and an interface to pause and resume downloads.
 */
public class EnginePauseHelper extends LiveData<EnginePauseHelper.EnginePauseState>
{
    /**
     * Enum indicating the status of the downloads engine
     *
     */
    public enum EnginePauseState
    {
        /**
         * The engine is not paused
         */
        RESUMED,
        /**
         * A pause has been requested, but the engine has not yet confirmed it
         */
        PAUSING,
        /**
         * The engine is paused
         */
        PAUSED,
        /**
         * A resume has been requested, but the engine has not yet confirmed it
         */
        RESUMING,
        /**
         * The engine status has not yet been received
         */
        UNSET
    }

    private final Virtuoso virtuoso;
    private final VirtuosoServiceProvider serviceProvider;
    private final EngineStatusObserver engineStatusObserver;

    /**
     * Starts as UNSET and becomes PAUSED or RESUMED on the first engine status. Until then, both
     * pause and resume requests return false.
     */
    private EnginePauseState internalState;

    EnginePauseHelper(@NonNull Virtuoso virtuoso, @NonNull VirtuosoServiceProvider serviceProvider)
    {
        this.virtuoso = virtuoso;
        this.serviceProvider = serviceProvider;
        engineStatusObserver = new EngineStatusObserver();
        internalState = EnginePauseState.UNSET;
    }

    /**
     * Requests the engine to pause downloads.
     *
     * @return true if pause is successfully requested, false if the engine is not resumed or
     * resuming, or the service is currently unavailable.
     */
    public boolean pauseDownloads()
    {
        // Only a running or resuming engine can be paused. A repeated pause while PAUSING or
        // PAUSED returns false without calling the service.
        if (internalState == EnginePauseState.RESUMED ||
                internalState == EnginePauseState.RESUMING)
        {
            IService service = serviceProvider.getService();
            if (service != null) {
                try {
                    service.pauseDownloads();
                    // The state moves to PAUSING only after the service call succeeds. A later
                    // status callback confirms PAUSED.
                    internalState = EnginePauseState.PAUSING;
                    postValue(internalState);
                    return true;
                } catch (ServiceException se)
                {
                    Logger.i("Failed to pause downloads, service unavailable");
                }
            }
        }
        return false;
    }

    /**
     * Requests the engine to resume downloads.
     *
     * @return true if resume is successfully requested, false if the engine is not paused or
     * pausing, or the service is currently unavailable.
     */
    public boolean resumeDownloads()
    {
        // Only a paused or pausing engine can be resumed. A repeated resume while RESUMING or
        // RESUMED returns false without calling the service.
        if (internalState == EnginePauseState.PAUSED ||
                internalState == EnginePauseState.PAUSING)
        {
            IService service = serviceProvider.getService();
            if (service != null) {
                try {
                    service.resumeDownloads();
                    internalState = EnginePauseState.RESUMING;
                    postValue(internalState);
                    return true;
                } catch (ServiceException se)
                {
                    Logger.i("Failed to resume downloads, service unavailable");
                }
            }
        }
        return false;
    }

    @Override
    protected void onActive()
    {
        super.onActive();
        // Both registrations are undone in onInactive, so internalState is not updated while there
        // are no active observers. It may be stale until the next status arrives.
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
            // Engine status 2 means the engine is paused
            boolean paused = status == 2;
            boolean update = false;
            // The state moves only to a confirmed state. RESUMED or PAUSING becomes PAUSED on a
            // paused status, and PAUSED or RESUMING becomes RESUMED on any other status. Other
            // combinations post nothing, so observers get no repeated values.
            switch (internalState)
            {
                case UNSET:
                    internalState = paused ? EnginePauseState.PAUSED : EnginePauseState.RESUMED;
                    update = true;
                    break;
                case RESUMED:
                case PAUSING:
                    if (paused)
                    {
                        internalState = EnginePauseState.PAUSED;
                        update = true;
                    }
                    break;
                case PAUSED:
                case RESUMING:
                    if (!paused)
                    {
                        internalState = EnginePauseState.RESUMED;
                        update = true;
                    }
                    break;
            }
            if (update) postValue(internalState);
        }

        @Override
        public void serviceBound(boolean bound) {
            if (bound)
            {
                try
                {
                    IService service = serviceProvider.getService();
                    // When the service binds, the current status is pulled at once so UNSET
                    // resolves without waiting for the next status change.
                    if (service.isBound()) engineStatusChanged(service.getStatus());
                } catch (ServiceException exception)
                {
                    Logger.d("Service exception on fetching status");
                }
            }
        }
    }

}
