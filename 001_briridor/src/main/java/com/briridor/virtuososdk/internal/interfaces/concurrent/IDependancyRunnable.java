package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.List;

/**
 * A task with an identifier and the identifiers of the tasks it depends on.
 */
public interface IDependancyRunnable<D> {
    D TaskIdentifier();

    List<D> TaskDependancies();
}
