/*
 * STAND-IN, not the real service: a small loopback HTTP server that plays the backplane for tests and
 * the example host. It checks each request's signature with the key pairs it was started with, answers
 * each endpoint the library calls from the request's inputs and its own in-memory state
 * (BackplaneState), and sends a Date header. It is also the licence server, and it always refuses the
 * licence: it never issues a license_key or license_signature.
 */
package com.briridor.stubs.backplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackplaneStandIn {

    /** Response code of a request from a device that is not registered. */
    public static final int CODE_UNREGISTERED = -5;
    /** Response code of a request the stand-in can't read (missing fields). */
    public static final int CODE_BAD_REQUEST = -1;

    /** One request as the stand-in saw it. */
    public static final class Seen {
        public final String path;
        public final JSONObject body;
        public final boolean signatureValid;

        Seen(String path, JSONObject body, boolean signatureValid) {
            this.path = path;
            this.body = body;
            this.signatureValid = signatureValid;
        }
    }

    private final Map<String, String> privateKeyByPublicKey = new HashMap<>();
    private final BackplaneState state = new BackplaneState();
    private final List<Seen> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** @param keys public key to private key, as the host passes them to startup() */
    public BackplaneStandIn(Map<String, String> keys) {
        privateKeyByPublicKey.putAll(keys);
    }

    public BackplaneStandIn(String publicKey, String privateKey) {
        privateKeyByPublicKey.put(publicKey, privateKey);
    }

    /** Starts on 127.0.0.1 at a free port. */
    public BackplaneStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The backplane URL to give the library. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public BackplaneState state() {
        return state;
    }

    /** Requests seen so far, in order. */
    public List<Seen> seen() {
        return seen;
    }

    /** The last request seen at a path ending with the endpoint, or null. */
    public Seen last(String endpoint) {
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (seen.get(i).path.endsWith(endpoint))
                return seen.get(i);
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String bodyText = readAll(ex.getRequestBody());
            if (path.endsWith("/heartbeat")) {
                // unsigned: only the Date header matters
                seen.add(new Seen(path, null, false));
                reply(ex, 200, "{}");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "{}");
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(bodyText);
            } catch (JSONException e) {
                seen.add(new Seen(path, null, false));
                reply(ex, 400, "{}");
                return;
            }
            boolean valid = signatureValid(ex, path, bodyText, body);
            seen.add(new Seen(path, body, valid));
            if (!valid) {
                reply(ex, 401, header(-3, "signature check failed").toString());
                return;
            }
            JSONObject answer = state.answer(endpoint(path), body);
            answer.getJSONObject("response_header").put("timestamp", System.currentTimeMillis() / 1000);
            reply(ex, 200, answer.toString());
        } catch (Exception e) {
            reply(ex, 500, "{}");
        } finally {
            ex.close();
        }
    }

    /** "Analytics/client/sync" from ".../Analytics/client/sync", whatever base path the URL has. */
    private static String endpoint(String path) {
        for (String ctx : new String[]{"/Analytics/", "/Subscriptions/"}) {
            int i = path.lastIndexOf(ctx);
            if (i >= 0)
                return path.substring(i + 1);
        }
        return path;
    }

    /**
     * The library signs "POST\n" + host + "\n" + url + "\n" + body + "\n" + Base64(private key) with
     * HMAC-SHA256 keyed by the private key, and sends the lowercase hex as ?sig=. The private key is
     * found from the Base64 public key in request_header.key.
     */
    private boolean signatureValid(HttpExchange ex, String path, String bodyText, JSONObject body) {
        JSONObject rh = body.optJSONObject("request_header");
        String sig = queryParam(ex.getRequestURI().getRawQuery(), "sig");
        String host = ex.getRequestHeaders().getFirst("Host");
        if (rh == null || sig == null || host == null)
            return false;
        String pub;
        try {
            pub = new String(Base64.getDecoder().decode(rh.optString("key")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String priv = privateKeyByPublicKey.get(pub);
        if (priv == null)
            return false;
        String url = "http://" + host + path;
        String base = "POST\n" + host + "\n" + url + "\n" + bodyText + "\n"
                + Base64.getEncoder().encodeToString(priv.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(priv.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] out = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out)
                hex.append(String.format("%02x", b & 0xff));
            return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                    sig.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    private static String queryParam(String query, String name) {
        if (query == null)
            return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name))
                return part.substring(eq + 1);
        }
        return null;
    }

    static JSONObject header(int code, String text) {
        JSONObject o = new JSONObject();
        try {
            JSONObject h = new JSONObject();
            h.put("response_code", code);
            h.put("response_string", text);
            o.put("response_header", h);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Date", fmt.format(new Date()));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
