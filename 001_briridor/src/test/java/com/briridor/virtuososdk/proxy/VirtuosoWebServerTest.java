package com.briridor.virtuososdk.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

import org.junit.After;
import org.junit.Test;

/** The proxy's loopback server: streamed bodies mirrored to a background reader, HEAD, bind failure. */
public class VirtuosoWebServerTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own server.
     */
    private final VirtuosoWebServer server = new VirtuosoWebServer();
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void close() throws IOException {
        server.close();
    }

    @Test
    public void streamsABodyWhileItsMirrorIsStoredOnTheBackend() throws Exception {
        final byte[] segment = new byte[200_000];
        // The cast wraps, so each byte is i mod 256 and any dropped or reordered byte shows up in
        // the array comparison.
        for (int i = 0; i < segment.length; i++) segment[i] = (byte) i;
        final AtomicReference<byte[]> stored = new AtomicReference<>();
        final CountDownLatch storedLatch = new CountDownLatch(1);
        server.setDispatcher(new VirtuosoQueueDispatcher() {
            @Override
            public VirtuosoServerResponse dispatch(RecordedRequest request, Executor executor) {
                // Only the exact path with its query and a Range of "bytes=0-" gets the body.
                // Anything else is a 404, so a changed path or a lost header fails the test.
                if (!request.getPath().equals("/seg/1.ts?x=1") || !"bytes=0-".equals(request.getHeader("Range"))) {
                    return new VirtuosoServerResponse().setResponseCode(404);
                }
                // MirroredSource gives two views of one source: the response streams the original,
                // and the executor task reads the mirror.
                MirroredSource mirrored = new MirroredSource(new Buffer().write(segment));
                VirtuosoServerResponse response = new VirtuosoServerResponse().setResponseCode(206)
                        .setContinuousBody(Okio.buffer(mirrored.original()), segment.length, null);
                final BufferedSource mirror = Okio.buffer(mirrored.mirror());
                // The mirror is read to its end on the server's executor. The latch is released
                // even after an IOException, in which case stored stays null.
                executor.execute(() -> {
                    try {
                        stored.set(mirror.readByteArray());
                    } catch (IOException ignore) {
                    }
                    storedLatch.countDown();
                });
                return response;
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();

        try (Response r = client.newCall(new Request.Builder().url(base + "/seg/1.ts?x=1").header("Range", "bytes=0-").build()).execute()) {
            assertEquals(206, r.code());
            assertArrayEquals(segment, r.body().bytes());
        }
        // The result of await is ignored, so a timeout shows up as a null or a mismatch in the
        // next assertion.
        storedLatch.await(5, TimeUnit.SECONDS);
        assertArrayEquals(segment, stored.get());

        // same connection pool: the next request (HEAD) is served on the kept-alive connection
        try (Response r = client.newCall(new Request.Builder().url(base + "/other").head().build()).execute()) {
            // The path /other does not match, so the dispatcher's 404 comes back with a
            // Content-Length of "0".
            assertEquals(404, r.code());
            assertEquals("0", r.header("Content-Length"));
        }
    }

    @Test
    public void headSendsTheLengthButNoBody() throws Exception {
        server.setDispatcher(new VirtuosoQueueDispatcher() {
            @Override
            public VirtuosoServerResponse dispatch(RecordedRequest request, Executor executor) {
                VirtuosoServerResponse response = new VirtuosoServerResponse();
                // The body is set in both cases. "#EXTM3U\n" is 8 bytes, so a HEAD request gets a
                // Content-Length of 8 and no body bytes.
                if (request.getMethod().equals("HEAD")) response.setHeadResponse();
                return response.setBody("#EXTM3U\n");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try (Response r = client.newCall(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/a.m3u8").head().build()).execute()) {
            assertEquals(200, r.code());
            assertEquals("8", r.header("Content-Length"));
            assertEquals(0, r.body().bytes().length);
        }
    }

    @Test(expected = IOException.class)
    public void aPortInUseFailsTheStart() throws Exception {
        // A socket with a backlog of one holds a system-chosen port open for the whole try block,
        // while start tries to bind that same port. The expected IOException is declared on the
        // test.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.start(InetAddress.getByName("127.0.0.1"), taken.getLocalPort());
        }
    }
}
