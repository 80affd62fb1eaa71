/*
 * Serves HTTP/1.1 on a bound socket. start binds and runs an accept loop on the connection pool.
 * Each accepted socket gets its own thread, which reads requests one after another while the
 * connection stays alive. serveRequest parses the request line, headers and a Content-Length body
 * into a RecordedRequest, asks the dispatcher for a response and writes it. close stops accepting,
 * closes every live socket, shuts both pools down and tells the dispatcher.
 */
package com.briridor.virtuososdk.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A small HTTP/1.1 server: it reads requests from each connection (keep-alive, one thread a
 * connection), hands them to its dispatcher and writes the responses back.
 */
public final class VirtuosoWebServer implements Closeable {
    /**
     * Longest header line that is accepted; a longer one ends the connection through the exception
     * thrown while reading it.
     */
    private static final int MAX_LINE = 64 * 1024;

    private VirtuosoQueueDispatcher dispatcher;
    private ServerSocket serverSocket;
    private ExecutorService connectionExecutor;
    private ExecutorService backendExecutor;
    /**
     * A concurrent set, because connection threads add and remove sockets while close iterates
     * over them from another thread.
     */
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Volatile, so the accept loop and the connection threads see close without holding the lock.
     */
    private volatile boolean closed;

    public void setDispatcher(VirtuosoQueueDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Binds to address:port (port 0 lets the system choose) and starts serving.
     *
     * @throws IOException when the address cannot be bound
     */
    public synchronized void start(InetAddress address, int port) throws IOException {
        // A server can be started once, and the same check keeps a second bind from leaking the
        // first socket.
        if (serverSocket != null) {
            throw new IllegalStateException("start() already called");
        }
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(address, port), 50);
        } catch (IOException e) {
            // The unbound socket is closed before the failure is rethrown, and serverSocket stays
            // null so start may be tried again.
            socket.close();
            throw e;
        }
        serverSocket = socket;
        connectionExecutor = Executors.newCachedThreadPool(daemonFactory("VirtuosoWebServer-conn"));
        backendExecutor = Executors.newCachedThreadPool(daemonFactory("VirtuosoWebServer-backend"));
        // The accept loop takes one thread of the connection pool for as long as the server runs.
        connectionExecutor.execute(this::acceptConnections);
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    @Override
    public synchronized void close() throws IOException {
        // Returns early when the server was never started or is already closed, so a second close
        // does nothing.
        if (serverSocket == null || closed) {
            return;
        }
        closed = true;
        // Closing the server socket makes the blocked accept throw, which ends acceptConnections.
        serverSocket.close();
        // Closing each live socket makes the blocked reads in serveConnection fail, so those
        // threads exit and remove their sockets.
        for (Socket s : openSockets) {
            try {
                s.close();
            } catch (IOException ignore) {
                // already gone
            }
        }
        connectionExecutor.shutdown();
        backendExecutor.shutdown();
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }

    /**
     * Daemon threads do not keep the process alive; they are numbered per pool, giving names such
     * as "VirtuosoWebServer-conn-1".
     */
    private static ThreadFactory daemonFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private void acceptConnections() {
        while (!closed) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return; // closed
            }
            // The socket is registered before its thread starts, so a close that comes at once
            // still reaches it.
            openSockets.add(socket);
            try {
                connectionExecutor.execute(() -> serveConnection(socket));
            } catch (RuntimeException e) {
                closeQuietly(socket);
            }
        }
    }

    private void serveConnection(Socket socket) {
        try {
            BufferedSource in = Okio.buffer(Okio.source(socket));
            BufferedSink out = Okio.buffer(Okio.sink(socket));
            while (!closed && serveRequest(in, out)) {
                // next request on this connection
            }
        } catch (SocketException ignore) {
            // the client closed the connection
        } catch (IOException ignore) {
            // the client went away mid-request or mid-response
        } finally {
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /** Serves one request; false when the connection is done. */
    private boolean serveRequest(BufferedSource in, BufferedSink out) throws IOException {
        // A null line means the client closed the stream between requests, which ends the
        // connection.
        String requestLine = in.readUtf8Line();
        if (requestLine == null) {
            return false;
        }
        if (requestLine.isEmpty()) {
            return true; // stray line break between requests
        }
        Headers.Builder headers = new Headers.Builder();
        String line;
        // Header lines are read until the blank line that ends them; a line with no newline within
        // MAX_LINE bytes throws EOFException.
        while ((line = in.readUtf8LineStrict(MAX_LINE)).length() != 0) {
            int colon = line.indexOf(':');
            // A line with no colon, or one that starts with a colon, has no name and is skipped.
            if (colon > 0) {
                try {
                    headers.addUnsafeNonAscii(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                } catch (IllegalArgumentException ignore) {
                    // a header name that is not a token is dropped
                }
            }
        }
        Headers h = headers.build();
        byte[] body = new byte[0];
        String length = h.get("Content-Length");
        if (length != null) {
            long n;
            try {
                // A value such as "abc" becomes -1, so it is handled the same way as a negative
                // length.
                n = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                n = -1;
            }
            if (n < 0) {
                // malformed Content-Length: answer 400 and close the connection
                new VirtuosoServerResponse().setResponseCode(400).setHeader("Connection", "close").writeTo(out);
                return false;
            }
            // Reads exactly n bytes, or throws EOFException if the client closes before sending
            // them all.
            body = in.readByteArray(n);
        }
        RecordedRequest request = new RecordedRequest(requestLine, h, body);

        VirtuosoServerResponse response;
        try {
            // A null dispatcher or a null response is answered with 404, and a RuntimeException
            // thrown by the dispatcher with 500.
            response = dispatcher != null ? dispatcher.dispatch(request, backendExecutor) : null;
            if (response == null) {
                response = new VirtuosoServerResponse().setResponseCode(404);
            }
        } catch (RuntimeException e) {
            response = new VirtuosoServerResponse().setResponseCode(500);
        }
        // "GET / HTTP/1.0" or a "Connection: close" header makes keepAlive false, so the response
        // says so and the loop in serveConnection stops after it.
        boolean keepAlive = !requestLine.endsWith("HTTP/1.0") && !"close".equalsIgnoreCase(h.get("Connection"));
        if (!keepAlive) {
            response.setHeader("Connection", "close");
        }
        response.writeTo(out);
        return keepAlive;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
            // already closed
        }
    }
}
