/*
 * Wraps an ICNCRunnable as a named runnable with the fixed priority 6, and hands back itself as
 * the typed runnable.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Named runnable created with a fixed priority of 6.
 */
class PrioritizedNamedRunnable extends NamedRunnable<PrioritizedNamedRunnable> {

	public PrioritizedNamedRunnable(String name, INamedRunnable.AssetDescriptor descriptor, ICNCRunnable runnable) {
		super(name, 6, descriptor, runnable);
	}

    @Override
    public PrioritizedNamedRunnable Runnable()
    {
        // Returns this same instance, so callers get it typed as the subclass.
        return this;
    }

}
