package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The few members of the old ExoPlayer Util that the DRM classes call and ExoPlayer 2.19.1 lacks.
 */
public final class Util {

    public static final int SDK_INT = com.google.android.exoplayer2.util.Util.SDK_INT;

    private Util() {}

    /**
     * Posts the data to the url and returns the response body.
     *
     * @throws IOException on a connection failure or a response code the server refuses with
     */
    public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(data != null);
            connection.setDoInput(true);
            if (requestProperties != null) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (data != null) {
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(data);
                out.close();
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                return com.google.android.exoplayer2.util.Util.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The platform's default HTTP user agent. */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return TextUtils.isEmpty(agent) ? "Dalvik (Linux; Android " + Build.VERSION.RELEASE + ")" : agent;
    }

    /**
     * On API 19 and 20 closing a partly read HTTP stream can block until it is drained; this ends
     * the stream's input first. Does nothing on other API levels or when the stream was read fully.
     */
    public static void maybeTerminateInputStream(HttpURLConnection connection, long bytesRemaining) {
        if (connection == null || SDK_INT < 19 || SDK_INT > 20) {
            return;
        }
        try {
            InputStream inputStream = connection.getInputStream();
            if (bytesRemaining == -1) {
                if (inputStream.read() == -1) {
                    return;
                }
            } else if (bytesRemaining <= 2048) {
                return;
            }
            String className = inputStream.getClass().getName();
            if ("com.android.okhttp.internal.http.HttpTransport$ChunkedInputStream".equals(className)
                    || "com.android.okhttp.internal.http.HttpTransport$FixedLengthInputStream".equals(className)) {
                Class<?> superclass = inputStream.getClass().getSuperclass();
                Method unexpectedEndOfInput = superclass.getDeclaredMethod("unexpectedEndOfInput");
                unexpectedEndOfInput.setAccessible(true);
                unexpectedEndOfInput.invoke(inputStream);
            }
        } catch (Exception e) {
            // The stream is closed next either way.
        }
    }
}
