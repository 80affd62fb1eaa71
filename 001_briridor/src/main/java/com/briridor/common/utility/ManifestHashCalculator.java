package com.briridor.common.utility;

import com.briridor.virtuososdk.utility.HashProcessor;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The SHA-256 hash (upper-case hex, see HashProcessor) of the manifest a URL serves. Blocks while it
 * fetches the manifest.
 */
public class ManifestHashCalculator {
    private final OkHttpClient client;

    public ManifestHashCalculator() {
        this(new OkHttpClient());
    }

    ManifestHashCalculator(OkHttpClient client) {
        this.client = client;
    }

    /**
     * @throws IOException when the manifest cannot be fetched or the server does not answer 2xx.
     */
    public String calculateHashForManifestUrl(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Manifest request failed with HTTP " + response.code() + " for " + url);
            }
            HashProcessor processor = new HashProcessor();
            processor.update(body.bytes());
            return processor.hash();
        }
    }
}
