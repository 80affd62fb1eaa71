package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An unbounded blocking queue kept in the order of its elements' compareTo (for
 * IPrioritizedRunnable: higher priority first). Elements that compare equal, or that are not
 * Comparable, keep their insertion order. Besides the BlockingQueue operations it can remove the
 * elements a filter selects (drainToConditonally) and replace a queued element in place (replace).
 * Iterators work on a snapshot; their remove() removes from the queue.
 */
public class OrderedBlockingDeque<E> extends AbstractQueue<E> implements BlockingQueue<E> {
    private final ArrayList<E> items = new ArrayList<E>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();

    public OrderedBlockingDeque() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Comparable && b instanceof Comparable) {
            try {
                return ((Comparable) a).compareTo(b);
            } catch (ClassCastException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Inserts after every element that does not sort behind e. Call with the lock held. */
    private void insert(E e) {
        int i = items.size();
        while (i > 0 && order(items.get(i - 1), e) > 0) {
            i--;
        }
        items.add(i, e);
        notEmpty.signal();
    }

    @Override
    public boolean offer(E e) {
        if (e == null) throw new NullPointerException();
        lock.lock();
        try {
            insert(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) {
        offer(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        return offer(e);
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            return items.isEmpty() ? null : items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (items.isEmpty()) {
                notEmpty.await();
            }
            return items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (items.isEmpty()) {
                if (nanos <= 0) return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
            return items.remove(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            return items.isEmpty() ? null : items.get(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean remove(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            return items.remove(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean contains(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            return items.contains(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            items.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        lock.lock();
        try {
            return items.toArray();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] a) {
        lock.lock();
        try {
            return items.toArray(a);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        if (c == null) throw new NullPointerException();
        if (c == this) throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = Math.min(maxElements, items.size());
            List<E> head = items.subList(0, Math.max(n, 0));
            c.addAll(head);
            head.clear();
            return Math.max(n, 0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes, in queue order, each element for which the filter answers true and adds it to c.
     * @return the number of elements moved.
     */
    public int drainToConditonally(Collection<? super E> c, Filter<Boolean, ? super E> filter) {
        lock.lock();
        try {
            int moved = 0;
            for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
                E e = it.next();
                Boolean take = filter.apply(e);
                if (take != null && take) {
                    it.remove();
                    c.add(e);
                    moved++;
                }
            }
            return moved;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Offers each queued element, in queue order, to the filter; the first element for which it
     * answers a non-null value is replaced by that value, in the same slot when the ordering allows.
     * @param original the task on whose behalf the replacement is made (for the filter's use).
     * @return true when an element was replaced.
     */
    @SuppressWarnings("unchecked")
    public boolean replace(Object original, Filter<?, ? super E> filter) {
        lock.lock();
        try {
            for (int i = 0; i < items.size(); i++) {
                Object replacement = filter.apply(items.get(i));
                if (replacement != null) {
                    // Keeps the replaced element's slot unless the replacement sorts elsewhere.
                    items.set(i, (E) replacement);
                    if ((i > 0 && order(items.get(i - 1), replacement) > 0)
                            || (i + 1 < items.size() && order(replacement, items.get(i + 1)) > 0)) {
                        items.remove(i);
                        insert((E) replacement);
                    }
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<E> iterator() {
        final Object[] snapshot = toArray();
        return new Iterator<E>() {
            int next = 0;
            int last = -1;

            @Override
            public boolean hasNext() {
                return next < snapshot.length;
            }

            @SuppressWarnings("unchecked")
            @Override
            public E next() {
                if (next >= snapshot.length) throw new NoSuchElementException();
                last = next++;
                return (E) snapshot[last];
            }

            @Override
            public void remove() {
                if (last < 0) throw new IllegalStateException();
                lock.lock();
                try {
                    Object o = snapshot[last];
                    for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
                        if (it.next() == o) {
                            it.remove();
                            break;
                        }
                    }
                } finally {
                    lock.unlock();
                }
                last = -1;
            }
        };
    }
}
