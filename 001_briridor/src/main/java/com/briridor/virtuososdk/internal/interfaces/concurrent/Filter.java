package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * A function from T to R, used to select or replace queued tasks.
 */
public interface Filter<R, T> {
    R apply(T t);
}
