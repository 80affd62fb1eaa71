/*
 * Maps an integer runnable type to a concrete NamedRunnable. get builds a ServiceRunnable only for
 * RUNNABLE_TYPE.SERVICE and returns null for every other value, including the other constants
 * declared in RUNNABLE_TYPE.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * The RunnableProvider is responsible for creating NamedRunnable instances for a service's
 * internal threads.
 *
 */
public final class RunnableProvider 
{
    private RunnableProvider()
    {
        
    }

	public static NamedRunnable get(int type, String configDigest, INamedRunnable.AssetDescriptor assetDescriptor, ICNCRunnable runnable)
    {
        switch(type)
        {
            case RUNNABLE_TYPE.SERVICE:
            {
                return new ServiceRunnable(configDigest, assetDescriptor, runnable);
            }
        }
        
        // Reached for any type other than SERVICE; for example DOWNLOADER (2) yields null, so
        // callers must check the result.
        return null;
    }

    /**
     * Enumeration of supported runnable types
     *
     */
    public static final class RUNNABLE_TYPE
    {
        public static final int PROGRESS_UPDATER = 1;
        public static final int DOWNLOADER = 2;
        public static final int NOTIFICATION = 3;
        public static final int CHECKER = 4;
        public static final int COMPLETION = 5;
        public static final int SERVICE = 6;

        private RUNNABLE_TYPE()
        {
        }
    }
}
