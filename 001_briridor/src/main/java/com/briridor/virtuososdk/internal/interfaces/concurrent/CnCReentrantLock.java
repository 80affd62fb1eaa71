package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.common.utility.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility extension of a Reentrant Lock.
 * Supports predicate based wait operations off the lock.
 */
public class CnCReentrantLock extends ReentrantLock {

	/**
	 * Supplies a null finalizer, so a condition built from a predicate alone runs nothing extra
	 * when signalled.
	 */
	private static final PredicateCompletionFactory defaultFactory = new PredicateCompletionFactory() {

                        @Override
                        public PredicateFinalizer predicateFinalizer() {
                            return null;
                        }
                    };

    /**
     * Basic reentrant lock constructor.
     */
    public CnCReentrantLock() {}

    public CnCReentrantLock(boolean fair) {
        super(fair);
    }

    /**
     * Additional interface for creating a condition object which offers blocking on CnC predicates.
     * @param predicate The predicate logic to block on
     * @param finalizer The finalizer to call when the block is cleared
     * @param <T> The type of the argument passed in during the wait operation
     * @return AwaitableCondition>
     */
    public <T> AwaitableCondition<T> newCondition(Predicate<T> predicate, PredicateFinalizer finalizer) {
        return new ConditionWrapper<>(super.newCondition(), predicate, finalizer);
    }

    /**
     * Additional interface for creating a condition object which offers blocking on CnC predicates.
     * @param predicate The  predicate logic to block on
     * @param factoryMethod The factory object to construct the finalizer method to call when the block is cleared
     * @param <T> The type of the argument passed in during the wait operation
     * @return AwaitableCondition>
     */
    public <T> AwaitableCondition<T> newCondition(Predicate<T> predicate, PredicateCompletionFactory factoryMethod) {
        return newCondition(predicate, factoryMethod.predicateFinalizer());
    }

    /**
     * Additional interface for creating a condition object which offers blocking on CnC predicates.
     * An null predicate finalizer is supplied.
     * @param predicate The  predicate logic to block on
     * @param <T> The type of the argument passed in during the wait operation
     * @return AwaitableCondition>
     */
    public <T> AwaitableCondition<T> newCondition(Predicate<T> predicate) {
        return newCondition(predicate, defaultFactory);
    }

    /**
     * Additional interface for creating a condition object which offers blocking on CnC predicates.
     * This operation provides a block without a predicate, and without a finalizer.
     * The signalling operation should be changed such that blocks and signalling behaviour are matched
     * and will not block forever.
     * @return AwaitableCondition>
     */
    public AwaitableCondition newAwaitableCondition() {
        return newCondition((Predicate)null);
    }

    /**
     * @return Condition
     * The interface that provides the standard predicate-less behaviour.
     */
    @Override
    public Condition newCondition() {
        // Returns a wrapper with no predicate and no finalizer. Its await() waits for exactly one
        // wake-up and does not re-check anything.
        return newCondition(null);
    }

    public interface Predicate<T> {
		boolean complete(T param);
	}

    public interface AwaitableConditionSignaller {
        void signalAwaitableConditon();
    }

    public interface PredicateCompletionFactory {
        public PredicateFinalizer predicateFinalizer();
    }
	
	public interface PredicateFinalizer {
		void finalizePredicate();
	}

    public interface AwaitableCondition<T> extends Condition, PredicateCompletionFactory, AwaitableConditionSignaller {

        public void awaitUntil(final Predicate predicate, final T arg) throws InterruptedException;
        public void awaitUntil(final T arg) throws InterruptedException;

        /**
         * Runs the given finalizer, if any, and then signals the condition.
         *
         * @param predicate The finalizer to run before signalling, may be null.
         */
        void signal(PredicateFinalizer predicate);
    }
	
	/**
	 * Condition bound to this lock. As with any ReentrantLock condition, await and signal calls
	 * need the lock held by the calling thread, or they throw IllegalMonitorStateException.
	 */
	private class ConditionWrapper<T> implements AwaitableCondition<T> {
		
		final CnCReentrantLock owner;
		private final Condition condition;
		private final Predicate<T> predicate;
		private final PredicateFinalizer finalizer;

        ConditionWrapper(Condition condition, Predicate<T> predicate, PredicateFinalizer finalizer) {
			this.owner = CnCReentrantLock.this;
			this.condition = condition;
			this.predicate = predicate;
			this.finalizer = finalizer;
		}

        @Override
        public void awaitUntil(T arg) throws InterruptedException {
            awaitUntil(predicate, arg);
        }

        @Override
        public void awaitUntil(final Predicate predicate, final T arg) throws InterruptedException {


            while (predicate != null && !predicate.complete(arg)) {

                Logger.dev("Awaiting on predicate");

                condition.await();
            }

            if (predicate == null) {

                Logger.dev("Awaiting on unknown predicate");

                condition.await();
            }
            else {

                Logger.dev("predicate released");

            }
		}
		
		@Override
		public void await() throws InterruptedException {
			// Uses the stored predicate with a null argument, so that predicate must accept null.
			awaitUntil(predicate, null);
		}

		@Override
		public void awaitUninterruptibly() {
			// The uninterruptible and timed forms go straight to the underlying condition and
			// ignore the predicate.
			condition.awaitUninterruptibly();
		}

		@Override
		public long awaitNanos(long nanosTimeout) throws InterruptedException {
			return condition.awaitNanos(nanosTimeout);
		}

		@Override
		public boolean await(long time, TimeUnit unit) throws InterruptedException {
			return condition.await(time, unit);
		}

		@Override
		public boolean awaitUntil(Date deadline) throws InterruptedException {
			return condition.awaitUntil(deadline);
		}

        @Override
        public void signalAwaitableConditon() {
            signal(finalizer);
        }

        @Override
		public void signal(PredicateFinalizer finalizer) {
			if (finalizer != null) {

				Logger.dev("finalizing predicate");

				finalizer.finalizePredicate();
			}
			else {

				Logger.dev("no predicate to finalize");
			}
			signal();
		}
		
		@Override
		public void signal() {
			condition.signal();
		}

		@Override
		public void signalAll() {
			condition.signalAll();
		}

        @Override
        public PredicateFinalizer predicateFinalizer() {
            return null;
        }
    }
}
