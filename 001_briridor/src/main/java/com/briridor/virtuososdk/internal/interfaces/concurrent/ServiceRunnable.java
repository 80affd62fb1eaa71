package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A NamedRunnable of the SERVICE runnable type.
 */
class ServiceRunnable extends NamedRunnable<ServiceRunnable> 
{
    /**
     * @param configDigest name of the runnable
     * @param assetDescriptor
     * @param runnable
     */
    public ServiceRunnable(String configDigest, INamedRunnable.AssetDescriptor assetDescriptor, ICNCRunnable runnable)
    {
        // The type is fixed to SERVICE here, so callers cannot pick another type.
        super(configDigest, RunnableProvider.RUNNABLE_TYPE.SERVICE, assetDescriptor, runnable);
    }

    /**
     * Returns itself so callers get the concrete ServiceRunnable type without a cast.
     */
    @Override
    public ServiceRunnable Runnable()
    {
        return this;
    }
}
