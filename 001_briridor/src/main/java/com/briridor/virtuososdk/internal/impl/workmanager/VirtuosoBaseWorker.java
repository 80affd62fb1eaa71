/*
 * Base for synchronous SDK workers that fills the protected fields below by dependency injection
 * during construction, so subclasses can use the asset manager, settings, file manager and other
 * services from doWork.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.dagger.ContextModule;
import com.briridor.virtuososdk.dagger.DaggerVirtuosoContextComponent;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.internal.interfaces.IFileManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;
import javax.inject.Named;

public abstract class VirtuosoBaseWorker extends Worker {

    protected @Inject IInternalAssetManager assetManager;
    protected @Inject IRegistryInstance registryInstance;
    protected @Inject IInternalSettings settings;
    protected @Inject IInternalBackplaneSettings backplaneSettings;
    protected @Inject IManifestParseManager manifestParseManager;
    /**
     * Injected separately from the Context given to the constructor, under the ApplicationContext
     * name.
     */
    protected @Named("ApplicationContext") @Inject Context appContext;
    protected @Inject IFileManager fileManager;
    protected @Inject IVirtuosoClock clock;
    protected @Inject @Named("AppAuthority") String authority;

    public VirtuosoBaseWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        // The SDK is initialized before the shared DI component is looked up.
        CommonUtil.initializeSDK(getApplicationContext());
        VirtuosoContextComponent context = CommonUtil.getDIContextComponent();
        // Without a shared component a new one is built around the constructor's Context;
        // injection then happens either way, before any subclass constructor body runs.
        if (context == null) {
            context = DaggerVirtuosoContextComponent.builder()
                    .contextModule(new ContextModule(appContext))
                    .build();
        }
        context.inject(this);
    }
}
