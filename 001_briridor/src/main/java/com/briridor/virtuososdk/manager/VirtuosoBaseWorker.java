package com.briridor.virtuososdk.manager;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.dagger.ContextModule;
import com.briridor.virtuososdk.dagger.DaggerVirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;
import javax.inject.Named;

/*
    Worker that provides an Abstract base class that all other workers within the SDK derive from.
    Dependency injection of common members such as the settings, appcontext etc is done in the constructor.
    Implementation of the doWork() method is provided by derived classes
 */
public abstract class VirtuosoBaseWorker extends Worker {


    /**
     * The application context.
     */
    @Inject
    @Named("ApplicationContext")
    protected Context appContext;

    /**
     * An internal settings reference.
     */
    @Inject
    protected IInternalSettings settings;

    @Inject
    protected IInternalAssetManager assetManager;

    @Inject
    protected IInternalBackplaneSettings backplaneSettings;

    /**
     * the registry instance.
     */
    @Inject
    protected IRegistryInstance registryInstance;

    /**
     * the manifest parse manager.
     */
    @Inject
    protected IManifestParseManager manifestParseManager;

    /**
     * Object for the system clock.
     */
    @Inject
    protected IVirtuosoClock clock;

    /**
     * Injected under the "AppAuthority" qualifier, which must match the binding the component
     * provides.
     */
    @Inject
    @Named("AppAuthority")
    protected String authority;

    /**
     * Public Constructor.
     * @param context The application context
     * @param params The worker parameters
     */
    public VirtuosoBaseWorker(Context context, WorkerParameters params) {
        // The superclass call must come first, so every injected field stays null until
        // component.inject(this) runs at the end of this constructor.
        super(context, params);
        //use Dagger Application context to get back any interesting dependencies
        VirtuosoContextComponent component = CommonUtil.getDIContextComponent();
        // now if the component is not present we need to create one.
        if (component == null) {

            // Create the component manually.
            ContextModule module = new ContextModule(context);
            // Without a shared component, a fresh one is built from the context passed to this
            // worker.
            component = DaggerVirtuosoContextComponent.builder()
                    .contextModule(module)
                    .build();
        }

        // Fills the @Inject fields declared here, so they are set before doWork() can run.
        component.inject(this);
    }
}
