package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * The work body that a NamedRunnable runs.
 */
public interface ICNCRunnable {
    void run();
}
