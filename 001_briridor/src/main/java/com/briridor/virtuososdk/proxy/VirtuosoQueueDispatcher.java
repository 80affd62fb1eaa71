package com.briridor.virtuososdk.proxy;

import java.util.concurrent.Executor;

/**
 * Answers the requests that reach a {@link VirtuosoWebServer}.
 */
public abstract class VirtuosoQueueDispatcher {

    /**
     * Returns the response for one request.
     *
     * @param request  the request as read from the connection
     * @param executor the server's executor for background work that outlives the response
     */
    public abstract VirtuosoServerResponse dispatch(RecordedRequest request, Executor executor);

    /**
     * Called when the server closes.
     */
    public void shutdown() {
    }
}
