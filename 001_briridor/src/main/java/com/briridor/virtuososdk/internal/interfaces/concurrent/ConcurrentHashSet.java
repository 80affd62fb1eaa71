package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread safe set backed by a {@link ConcurrentHashMap}. Iteration is weakly consistent and
 * never throws ConcurrentModificationException. Null elements are not permitted.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E> {
    private final Set<E> items = ConcurrentHashMap.newKeySet();

    public ConcurrentHashSet() {
    }

    public ConcurrentHashSet(Collection<? extends E> c) {
        items.addAll(c);
    }

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        items.clear();
    }
}
