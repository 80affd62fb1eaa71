/*
 * Holds a task's name, priority, asset descriptor and work body, all fixed at construction. Both
 * compareTo and compare go to CnCPrioritizedExecutor.PriorityComparer, so sorting a queue and
 * comparing two tasks directly give the same order. A subclass can change the run() body and ask
 * for the executor's hook by overriding requiresHook().
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A named, prioritised runnable for an asset. run() runs the given work body; subclasses may
 * override run() instead. Equal priorities compare equal (unEqualizer 0), so the queue keeps
 * them in submission order.
 */
public abstract class NamedRunnable<T> implements INamedRunnable<T>, IPrioritizedRunnable {
    private final String name;
    private final int priority;
    private final INamedRunnable.AssetDescriptor descriptor;
    private final ICNCRunnable runnable;

    protected NamedRunnable(String name, int priority, INamedRunnable.AssetDescriptor descriptor, ICNCRunnable runnable) {
        this.name = name;
        this.priority = priority;
        this.descriptor = descriptor;
        this.runnable = runnable;
    }

    @Override
    public String Name() {
        return name;
    }

    @Override
    public INamedRunnable.AssetDescriptor AssetDescriptor() {
        return descriptor;
    }

    @Override
    public boolean requiresHook() {
        // A plain NamedRunnable never asks for the executor's hook; a subclass that wants one must
        // override this.
        return false;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public int unEqualizer() {
        return 0;
    }

    @Override
    public int compareTo(IPrioritizedRunnable another) {
        // Both comparison methods share one comparer, so compareTo and compare cannot disagree
        // about order.
        return CnCPrioritizedExecutor.PriorityComparer.compare(this, another);
    }

    @Override
    public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
        return CnCPrioritizedExecutor.PriorityComparer.compare(lhs, rhs);
    }

    @Override
    public void run() {
        // A null work body makes run() do nothing, which leaves it to subclasses that override
        // run().
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public String toString() {
        return "NamedRunnable{" + name + ", priority=" + priority + ", " + descriptor + '}';
    }
}
