/*
 * Stand-in for the outside DRM licence server: a loopback HTTP server that ALWAYS refuses. Every
 * request (key or provisioning) is answered with 403 Forbidden and no licence; it issues no key,
 * licence or signature. It records what it received so a test can see the request arrive.
 */
package com.briridor.stubs.drm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseServerStandIn {

    /** One request the stand-in received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String contentType;
        public final byte[] body;

        Received(String method, String path, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on 127.0.0.1 at a free port. */
    public LicenseServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body));
            byte[] answer = "licence refused".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The URL of the licence endpoint, e.g. http://127.0.0.1:PORT/license. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
    }

    /** The requests received so far, in order. */
    public List<Received> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
