/*
 * Routes broadcast intents received by an Android BroadcastReceiver to registered handler
 * delegates on a background executor. Once every matching delegate has run, it finishes the
 * receiver's PendingResult. Each BaseBroadcastHandler keeps a set of Intent.filterHashCode values;
 * onReceive asks each registered handler canHandleIntent and submits a ReceiveTask for each match.
 * Each task calls handleReceive, which checks the hash again and then calls the subclass's
 * handleMessage. A shared AtomicInteger, seeded with 1 by onReceive, raised by each task's
 * constructor and lowered by each finished task and once by onReceive, decides who calls finish().
 * Handlers need registerMessageHandler and their intents registerIntent before a broadcast
 * arrives.
 */
package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic message handling delegate for use in your Receivers.
 *
 * You can create your own implementations to handle intents for your own processing.
 */
public final class BroadcastReceiverMessageHandler {

    /**
     * Base class to handle intents. Create your own handlers using implementations of this abstract class.
     *
     * Register the handler with the {@link BroadcastReceiverMessageHandler}.
     *
     * @see BroadcastReceiverMessageHandler
     */
    public static abstract class BaseBroadcastHandler {
        /**
         * Holds only filterHashCode values, not the intents themselves, so an incoming intent
         * matches when its filter hash equals one stored here; extras play no part in that hash.
         */
        private final Set<Integer> _handledIntentCodes = new ConcurrentHashSet<>();
        /**
         * Component written into registered intents that lack one; it is null when the intent-only
         * constructor is used, and such intents then stay without a component.
         */
        private final ComponentName _component;
        /**
         * _component is assigned before registerIntent runs because registerIntent reads it; the
         * other order would leave component-less intents unstamped.
         */
        public BaseBroadcastHandler( ComponentName defaultReceiver,
                                     Intent ... intents){
            CnCLogger.Log.dev("Constructing");
            _component = defaultReceiver;
            registerIntent(intents);
        }
        public BaseBroadcastHandler( @NonNull Context packageContext,
                                     @NonNull Class<?> defaultReceiver,
                                     Intent ... intents){
            this( new ComponentName(packageContext, defaultReceiver), intents);
        }
        public BaseBroadcastHandler( Intent ... intents){
            this(null, intents);
        }
        /**
         * Called from ReceiveTask on an executor thread. It repeats the hash lookup instead of
         * relying on the earlier canHandleIntent call, so an intent unregistered after its task
         * was submitted is logged and skipped rather than handled.
         */
        private void handleReceive( Context context,  Intent aIntent) {
            if( aIntent == null ){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("%s Cannot handle a null intent", this.getClass().getSimpleName());
                }
                return;
            }
            int code = aIntent.filterHashCode();
            if( !_handledIntentCodes.contains(code)){
                CnCLogger.Log.w("%s intent hashcode [%s] for %s is not registered.",
                                this.getClass().getSimpleName(), code, aIntent.getAction());
            } else{
                CnCLogger.Log.dev("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .",
                                  code, this.getClass().getSimpleName(), aIntent.getAction());

                handleMessage(context, aIntent);

                CnCLogger.Log.dev("intent hashcode [%s] %s handled by %s.",
                                  code, aIntent.getAction(), this.getClass().getSimpleName());
            }

        }

        /**
         * Method to be implemented to do the actual work on the delegate.
         *
         * @param context context of the delegate
         * @param aIntent the received intent
         */
        protected abstract void handleMessage( Context context,  Intent aIntent);

        /**
         * Use this to add an intent to be handled by this listener.
         *
         * @param intents the intents
         */
        public void registerIntent(Intent ... intents){
            if( intents != null ) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("%s Trying to add [%s] intents.", this.getClass().getSimpleName(), intents.length);
                }
                int count = 0;
                for (int i = 0; i < intents.length; i++) {
                    Intent intent = intents[i];
                    // Stamping the default component changes the caller's Intent object and its
                    // filter hash, since filterHashCode includes the component; a later broadcast
                    // then matches only if it names that same component. Intents that already
                    // carry a component keep it.
                    if (intent.getComponent() == null) {
                        intent.setComponent(_component);
                    }
                    final int code = intent.filterHashCode();
                    // add returns false for a hash already in the set, so duplicates are logged
                    // and not counted. Registering the same intent twice gives count 1.
                    if (!_handledIntentCodes.add(code)) {
                        CnCLogger.Log.dev("%s Ignored hash %s for %s.", this.getClass().getSimpleName(), code, intent);
                    } else {
                        CnCLogger.Log.dev("%s Added hash[%s] for %s.", this.getClass().getSimpleName(), code, intent);
                        count++;
                    }
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("%s Managed to add [%s] intents.", this.getClass().getSimpleName(), count);
                }
            }
        }

        /**
         * If an intent is no longer required the handler can remove it from the listening pool with this.
         * @param intents the options to remove
         */
        public void unregisterIntent( Intent  ... intents){
            if( intents != null ) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("%s Trying to remove [%s] intents.", this.getClass().getSimpleName(), intents.length);
                }
                int count = 0;
                for (int i = 0; i < intents.length; i++) {
                    Intent intent = intents[i];
                    // No default component is applied here, so the hash removed is that of the
                    // intent exactly as passed; to remove a hash registered with the default
                    // component, the intent must already carry that component.
                    int key = intent.filterHashCode();
                    if (!_handledIntentCodes.remove(key)) {
                        CnCLogger.Log.w("%s Failed removing hash[%s] for %s. Registered????", this.getClass().getSimpleName(), key, intent);
                    } else {
                        CnCLogger.Log.dev("%s removed hash[%s] for %s.", this.getClass().getSimpleName(), key, intent);
                        count++;
                    }
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("%s Managed to remove [%s] intents.", this.getClass().getSimpleName(), count);
                }
            }
        }

        /**
         * Empties the registered hashes but keeps the default component, so canHandleIntent
         * returns false for every intent until registerIntent is called again.
         */
        public void clear(){
            this._handledIntentCodes.clear();
        }

        /**
         * Helper method to confirm if this delegate can handle a specific {@link Intent}.
         *
         * @param intent the intent to check
         * @return {@code true} if it can handle it, else {@code false}
         */
        public boolean canHandleIntent( Intent intent ) {
            if (intent == null) {
                CnCLogger.Log.w("%s intent is null - cannot handle.", this.getClass().getSimpleName());
                return false;
            }
            // onReceive uses this result to decide whether to schedule a task; handleReceive
            // repeats the same lookup when the task runs.
            int code = intent.filterHashCode();
            if (!_handledIntentCodes.contains(code)) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("%s cannot handle %s with code: %s.", this.getClass().getSimpleName(), intent, code);
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Stores the delegates for the handler.
     */
    private final Set<BaseBroadcastHandler> _handlers = new ConcurrentHashSet<>();

    // single core thread, up to max concurrency
    private final CnCThreadPoolExecutor _executor;
    /**
     * Upper thread bound handed to the executor; the constructor keeps it at 1 or more.
     */
    private final int _concurrency;

    /**
     * Default constructor defaulting to a single thread.
     */
    public BroadcastReceiverMessageHandler(){
        this(1);
    }

    /**
     * Constructor to enable custom concurrency, to allow parallel processing.
     * @param maxConcurrency the number of tasks to process in parallel.
     */
    public BroadcastReceiverMessageHandler(int maxConcurrency){
        // Values below 1 are clamped, so maxConcurrency 0 or -3 gives a concurrency of 1, the same
        // as the default constructor.
        _concurrency = Math.max(1,maxConcurrency);
        _executor = new CnCThreadPoolExecutor(1, _concurrency, new CnCThreadFactory("msg_handler") );
    }

    /**
     * onReceive is called when the Intent is received by the original BroadcastReceiver.
     * @param context the Context in which the receiver is running.
     * @param aIntent the Intent being received.
     * @param result the pending result, finished once all matching handlers are done.
     */
    public void onReceive( @NonNull final Context context,
                           @NonNull final Intent aIntent,
                           final BroadcastReceiver.PendingResult result) {
        CnCLogger.Log.dev("checking handlers[total:%s] for handling of : %s ", _handlers.size(), aIntent);
        // Starts at 1 as a guard held by this method. Each ReceiveTask constructor adds 1 and each
        // finished task subtracts 1, so no task can reach 0 while the loop may still submit more.
        // Two matching handlers raise it to 3; the tasks bring it down, and whichever step reaches
        // 0 calls finish() once.
        final AtomicInteger _count = new AtomicInteger(1);
        for (final BaseBroadcastHandler broadcastHandler : _handlers) {
            if (broadcastHandler.canHandleIntent(aIntent)) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.v("found handler[%s] for intent : %s", broadcastHandler.getClass().getSimpleName(), aIntent.getAction());
                }
                // The anonymous subclass hands the captured context and intent to the task.
                // Constructing it increments _count before submit, so the count already includes
                // this task when it starts.
                ReceiveTask task = new ReceiveTask(broadcastHandler,
                                                   result,
                                                   _count) {
                    @Override Context provideContext() {
                        return context;
                    }
                    @Override
                    Intent provideIntent() {
                        return aIntent;
                    }
                };
                _executor.submit(task);
            }
        }

        // Releases the guard taken above. With no matching handler the count goes from 1 to 0 and
        // the result is finished here; otherwise the last task to complete finishes it.
        if (_count.decrementAndGet() == 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("no handler found for intent : %s", aIntent);
            }
            result.finish();
        }

    }

    /**
     * Method to register delegates with this handler.
     * @param handlers the delegates
     */
    public void registerMessageHandler( BaseBroadcastHandler ... handlers) {
        // A null array is ignored. When add returns false the handler is logged as ignored and
        // left out of the count.
        if( handlers != null ) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("Trying to add [%s] handlers.", handlers.length);
            }
            int count = 0;
            for (int i = 0; i < handlers.length; i++) {
                final BaseBroadcastHandler handler = handlers[i];
                if (!_handlers.add(handler)) {
                    CnCLogger.Log.dev("Ignored handler[%s].", handler.getClass().getSimpleName());
                } else {
                    CnCLogger.Log.dev("Added handler[%s].", handler.getClass().getSimpleName());
                    count++;
                }
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("Managed to add [%s] handlers. Total registered now %s", count, _handlers.size());
            }
        }
    }

    /**
     * Method to unregister delegates from this handler.
     * @param handlers the delegates
     */
    public void unregisterMessageHandler( BaseBroadcastHandler ... handlers){
        if( handlers != null ) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("Trying to remove [%s] handlers.", handlers.length);
            }
            int count = 0;
            for (int i = 0; i < handlers.length; i++) {
                final BaseBroadcastHandler handler = handlers[i];
                // A handler not in the set only produces a warning; removing a handler leaves its
                // own registered intent hashes in place, unlike clear().
                if (!_handlers.remove(handler)) {
                    CnCLogger.Log.w("Failed removing handler[%s]. Registered????", handler.getClass().getSimpleName());
                } else {
                    CnCLogger.Log.dev("removed handler[%s].", handler.getClass().getSimpleName());
                    count++;
                }
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("Managed to remove [%s] handlers. Total registered now %s", count, _handlers.size());
            }
        }
    }

    /**
     * Removes all registered delegates.
     */
    public void clear(){
        // Each handler's intent hashes are emptied before the set itself, so a handler still
        // referenced elsewhere also stops matching intents.
        for (BaseBroadcastHandler handler : _handlers) {
            handler.clear();
        }
        _handlers.clear();
    }

    /**
     * Executes a task to pass a message down.
     */
    private abstract class ReceiveTask implements Runnable {

        private BaseBroadcastHandler handler;
        private BroadcastReceiver.PendingResult result;
        /**
         * The same counter instance is shared with onReceive and every other task created for the
         * same broadcast.
         */
        private AtomicInteger pendingCount;

        private ReceiveTask( @NonNull BaseBroadcastHandler handler,
                             @NonNull BroadcastReceiver.PendingResult result,
                             AtomicInteger pendingCount){
            this.handler = handler;
            this.result = result;
            this.pendingCount = pendingCount;
            // Incrementing here, on the thread running onReceive rather than in run(), stops the
            // count from dropping to 0 before later tasks exist.
            pendingCount.incrementAndGet();
        }
        @Override
        public void run() {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.v("trying task for [%s] handler.", handler.getClass().getSimpleName());
            }
            try {
                // Any Throwable from the handler is caught and logged, so the finally block still
                // lowers the count and the broadcast is finished even when a delegate fails.
                handler.handleReceive(provideContext(), provideIntent());
            } catch (Throwable t) {
                CnCLogger.Log.e("handler[%s] failed handling intent: %s", handler.getClass().getSimpleName(), provideIntent().getAction(), t);
            } finally {
                try {
                    // Only the task that brings the shared count to 0 finishes the result.
                    // PendingResult.finish() throws IllegalStateException if the broadcast was
                    // already finished; that is logged here instead of escaping the executor task.
                    if (pendingCount.decrementAndGet() == 0) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                            CnCLogger.Log.v("Finishing pending result " + result.toString());
                        }
                        result.finish();
                    }
                }catch (IllegalStateException ise) {
                    CnCLogger.Log.w("Illegal state on broadcast finishing broadcast receiver");
                }
            }
        }

        /**
         * Implemented inline by onReceive to return the context and intent it received.
         */
        abstract Context provideContext();
        abstract Intent provideIntent();

    }
}
