package com.briridor.virtuososdk.internal.impl.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Provides a simple way to decouple the caller but bind the service and execute a command.
 */
@SuppressWarnings("WeakerAccess")
public final class DownloaderServiceClient {

    @NonNull
    final Context context;

    @NonNull
    final Executor executor;

    /**
     * The binding behind each future from getIVirtuosoService, kept until execute unbinds it.
     */
    final Map<ListenableFuture<IVirtuosoService>, DownloaderServiceConnection> connections = new ConcurrentHashMap<>();

    /**
     * Create a new client and provide an executor which will be used to execute client commands after the service binding is done.
     *
     * @param context context for client process
     * @param executor executor to execute callbacks
     */
    public DownloaderServiceClient(@NonNull Context context, @NonNull Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Settles the connection's future with the error so waiters fail instead of waiting for a
     * callback that will not come.
     */
    private void reportBindFailure(@NonNull DownloaderServiceConnection connection, @NonNull Throwable t) {
        CnCLogger.Log.e("Unable to bind to service", t);
        connection.connectedFuture.setException(t);
    }

    /**
     * Returns a future from which the {@link IVirtuosoService} reference can be obtained.
     *
     * @return a future containing the {@link IVirtuosoService}
     *          reference when service is bound
     */
    @NonNull
    public ListenableFuture<IVirtuosoService> getIVirtuosoService() {
        CnCLogger.Log.d("Binding to download service");
        // A new connection per call, so each returned future is settled only by its own binding.
        DownloaderServiceConnection connection = new DownloaderServiceConnection();
        try {
            Intent serviceIntent = new Intent(context, VirtuosoService.class);

            serviceIntent.setAction("com.briridor.virtuososdk.intent.action.RUN_DOWNLOADER");

            // A false return means no connection callback will follow, so the future has to be
            // failed here.
            if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                reportBindFailure(connection, new RuntimeException("Unable to bind to service"));
            }
            // Bound or not, the connection is held by the system until it is unbound.
            connections.put(connection.connectedFuture, connection);
        } catch (Throwable t) {
            reportBindFailure(connection, t);
        }

        return connection.connectedFuture;
    }

    /**
     * Bind to the service and execute the dispatcher, which will perform an operation on the exposed service.
     *
     * @param dispatcher dispatcher to execute
     * @return a future which will provide the service result.
     */
    @NonNull
    public ListenableFuture<ServiceResult> execute(@NonNull VirtuosoServiceDispatcher<IVirtuosoService> dispatcher) {
        return execute(getIVirtuosoService(), dispatcher, new ServiceCallback());
    }

    /**
     * Bind to the service and execute the dispatcher, which will perform an operation on the exposed service.
     *
     * @param future future to bind to get service interface
     * @param dispatcher dispatcher to execute
     * @param callback callback to inform on outcome
     * @return a future which will provide the service result and contain data (or an error) provided by
     *          the result callback
     */
    @NonNull
    public ListenableFuture<ServiceResult> execute(@NonNull ListenableFuture<IVirtuosoService> future, @NonNull VirtuosoServiceDispatcher<IVirtuosoService> dispatcher, @NonNull ServiceCallback callback) {
        // The listener runs on the client executor once binding completes, with success or
        // failure; ServiceBindTask handles both. Callers get the callback's future, not the
        // binding future. Once the callback has its result, the binding made for the future is
        // released.
        future.addListener(new ServiceBindTask(this, future, callback, dispatcher), executor);
        callback.getFuture().addListener(new Runnable() {
            @Override
            public void run() {
                DownloaderServiceConnection connection = connections.remove(future);
                if (connection != null) {
                    context.unbindService(connection);
                }
            }
        }, MoreExecutors.directExecutor());
        return callback.getFuture();
    }

    /**
     * failure is true only through the three-argument constructor. The code alone does not mark a
     * failure.
     */
    public static class ServiceResult {

        public final int code;

        @NonNull
        public final String message;

        public final boolean failure;

        /**
         * Create a new download service result object.
         * @param code result code
         * @param message result message
         */
        public ServiceResult(int code, @NonNull String message) {
            this(code, message, false);
        }

        /**
         * Create a new download service result object.
         * @param code result code
         * @param message result message
         * @param failure failure flag.
         */
        public ServiceResult(int code, @NonNull String message, boolean failure) {
            this.code = code;
            this.message = message;
            this.failure = failure;
        }
    }

    /**
     * Service connection that provides a {@link ListenableFuture} with a type of {@link IVirtuosoService}
     * which can be used to get the {@link IVirtuosoService} reference directly.
     */
    public static class DownloaderServiceConnection implements ServiceConnection {

        /**
         * Future which will contain service reference.
         */
        final SettableFuture<IVirtuosoService> connectedFuture;

        public DownloaderServiceConnection() {
            CnCLogger.Log.d("Create DownloaderServiceConnection");
            this.connectedFuture = SettableFuture.create();
        }

        @Override
        public void onServiceConnected(@NonNull ComponentName componentName, @NonNull IBinder binder) {
            CnCLogger.Log.d("Download service connected");
            IVirtuosoService service = IVirtuosoService.Stub.asInterface(binder);
            // SettableFuture keeps its first outcome. A later disconnect or death after this set
            // has no effect on the future.
            connectedFuture.set(service);
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName componentName) {
            CnCLogger.Log.w("Download service disconnected");
            // Only matters if the connection never came up; once set, the future ignores this.
            connectedFuture.setException(new RuntimeException("Service disconnected"));
        }

        @Override
        public void onBindingDied(@NonNull ComponentName name) {
            CnCLogger.Log.w("Binding died");
            connectedFuture.setException(new RuntimeException("Binding died"));
        }

        @Override
        public void onNullBinding(@NonNull ComponentName name) {
            CnCLogger.Log.e("Unable to bind to service");
            // Reached when the service returns a null binder.
            connectedFuture.setException(new RuntimeException(String.format(Locale.US, "Cannot bind to service %s", name)));
        }
    }
}
