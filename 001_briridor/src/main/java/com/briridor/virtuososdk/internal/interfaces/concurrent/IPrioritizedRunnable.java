package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.Comparator;

/**
 * A runnable with a priority. A higher priority sorts first; among equal priorities the larger
 * unEqualizer sorts first (see CnCPrioritizedExecutor.PriorityComparer).
 */
public interface IPrioritizedRunnable extends Runnable, Comparable<IPrioritizedRunnable>, Comparator<IPrioritizedRunnable> {
    int priority();

    int unEqualizer();
}
