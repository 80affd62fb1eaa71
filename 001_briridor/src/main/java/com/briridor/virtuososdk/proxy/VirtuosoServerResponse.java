/*
 * Builds one HTTP response and writes it to a connection. The status line, headers and one of two
 * bodies are set through chained setters, and writeTo then sends them. The body is either a held
 * buffer or a streamed source of fixed length. Each setter that changes the body first releases
 * any earlier streamed source and connection, and writeTo releases them once it is done. So a
 * response that will never be written must be closed to free its stream.
 */
package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.Headers;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;

/**
 * A response written by a {@link VirtuosoWebServer}: status line, headers and a body that is either
 * held in a buffer or streamed from a source of known length.
 */
public final class VirtuosoServerResponse {
    /**
     * The status line starts as 200 OK, so a response whose status is never set is sent as a
     * success.
     */
    private String status = "HTTP/1.1 200 OK";
    private final Headers.Builder headers = new Headers.Builder();
    private Buffer body;
    private BufferedSource continuousSource;
    /**
     * A value of -1 means no streamed body has been set; the length of a real stream is copied
     * into Content-Length.
     */
    private long continuousLength = -1;
    private HttpURLConnection connection;
    private boolean headResponse;

    public String getStatus() {
        return status;
    }

    public VirtuosoServerResponse setStatus(String status) {
        this.status = status;
        return this;
    }

    /**
     * The code is the second space-separated token, so "HTTP/1.1 206 Partial Content" gives 206. A
     * status with no space gives 200, and a token that is not a number throws
     * NumberFormatException.
     */
    public int getResponseCode() {
        String[] parts = status.split(" ", 3);
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 200;
    }

    public VirtuosoServerResponse setResponseCode(int code) {
        return setStatus("HTTP/1.1 " + code + " " + reason(code));
    }

    /**
     * Codes that have no entry get a phrase by range, so 418 gives "Client Error" and 599 gives
     * "Server Error".
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default:
                if (code < 300) return "OK";
                if (code < 400) return "Redirection";
                if (code < 500) return "Client Error";
                return "Server Error";
        }
    }

    public Headers getHeaders() {
        return headers.build();
    }

    public VirtuosoServerResponse addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public VirtuosoServerResponse setHeader(String name, String value) {
        headers.set(name, value);
        return this;
    }

    public VirtuosoServerResponse setBody(Buffer body) {
        // A stream set earlier is closed here so that it is not leaked when the buffer replaces
        // it.
        releaseSource();
        this.body = body;
        headers.set("Content-Length", String.valueOf(body.size()));
        return this;
    }

    public VirtuosoServerResponse setBody(String body) {
        return setBody(new Buffer().writeString(body, StandardCharsets.UTF_8));
    }

    /**
     * Streams exactly contentLength bytes of source as the body; the source is closed and the
     * connection, if any, disconnected once they are written.
     */
    public VirtuosoServerResponse setContinuousBody(BufferedSource source, long contentLength, HttpURLConnection connection) {
        // Any earlier stream is released and the buffer cleared, so that writeTo sends this stream
        // and nothing else.
        releaseSource();
        this.body = null;
        this.continuousSource = source;
        this.continuousLength = contentLength;
        this.connection = connection;
        headers.set("Content-Length", String.valueOf(contentLength));
        return this;
    }

    /** Headers only: the body, if any, is not sent. */
    public VirtuosoServerResponse setHeadResponse() {
        this.headResponse = true;
        return this;
    }

    public boolean isHeadResponse() {
        return headResponse;
    }

    /** Releases a streamed body's source and connection that will not be sent. */
    public void close() {
        releaseSource();
    }

    /**
     * The fields are nulled after release, so repeated calls and the release in writeTo's finally
     * do nothing further.
     */
    private void releaseSource() {
        if (continuousSource != null) {
            try {
                continuousSource.close();
            } catch (IOException ignore) {
                // nothing more to read
            }
            continuousSource = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** Writes status line, headers and body (unless a HEAD response) to sink. */
    void writeTo(BufferedSink sink) throws IOException {
        Headers h = headers.build();
        // Without a Content-Length, a keep-alive client could not tell where the body ends, so an
        // absent length is sent as 0.
        if (h.get("Content-Length") == null) {
            h = h.newBuilder().set("Content-Length", "0").build();
        }
        sink.writeUtf8(status).writeUtf8("\r\n");
        for (int i = 0; i < h.size(); i++) {
            sink.writeUtf8(h.name(i)).writeUtf8(": ").writeUtf8(h.value(i)).writeUtf8("\r\n");
        }
        sink.writeUtf8("\r\n");
        try {
            if (!headResponse) {
                if (body != null) {
                    // A clone is written, so the held buffer is not consumed and the same response
                    // can be written again.
                    sink.write(body.clone(), body.size());
                } else if (continuousSource != null) {
                    // Each read asks for at most 8192 bytes and may return fewer. For a length of
                    // 20000, the reads could return 8192, 8192 and 3616 bytes. If the source ends
                    // early, an exception is thrown, because the client was already promised the
                    // full Content-Length.
                    long remaining = continuousLength;
                    Buffer chunk = new Buffer();
                    while (remaining > 0) {
                        long read = continuousSource.read(chunk, Math.min(remaining, 8192L));
                        if (read == -1) {
                            throw new IOException("body source ended " + remaining + " bytes short");
                        }
                        sink.write(chunk, read);
                        remaining -= read;
                    }
                }
            }
            sink.flush();
        } finally {
            // The stream is released even when the write fails or the response is HEAD only, so a
            // source is never left open after writeTo.
            releaseSource();
        }
    }
}
