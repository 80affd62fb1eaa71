/*
 * Holds one HTTP request as read from a connection, keeping the raw request line, headers and body
 * and taking the method and target from the request line.
 */
package com.briridor.virtuososdk.proxy;

import okhttp3.Headers;

/**
 * A request read by a {@link VirtuosoWebServer}: request line, headers and body.
 */
public final class RecordedRequest {
    private final String requestLine;
    private final String method;
    private final String path;
    private final Headers headers;
    private final byte[] body;

    public RecordedRequest(String requestLine, Headers headers, byte[] body) {
        this.requestLine = requestLine;
        this.headers = headers;
        this.body = body;
        // A limit of 3 leaves the version as the last piece: "GET /a?b=1 HTTP/1.1" gives method
        // "GET" and path "/a?b=1", and a line with no space gives a null path.
        String[] parts = requestLine.split(" ", 3);
        this.method = parts[0];
        this.path = parts.length > 1 ? parts[1] : null;
    }

    public String getRequestLine() {
        return requestLine;
    }

    public String getMethod() {
        return method;
    }

    /** The raw request target, query included (not decoded). */
    public String getPath() {
        return path;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Headers getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        return requestLine;
    }
}
