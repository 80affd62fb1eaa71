package com.briridor.virtuososdk.service;

import androidx.annotation.RequiresApi;

import java.net.HttpURLConnection;

/**
 * This class must exist because HttpURLConnection has no method returning the length
 * as a long until API level 24. By encapsulating it in a separate class it will not fail when the hosting class is
 * created on devices with a lower API level, but always works on API level >= 24.
 */
@RequiresApi(24)
public class NonLegacyConnectionPropertyChecker {

    private HttpURLConnection connection;

    public NonLegacyConnectionPropertyChecker(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns -1 when the length is unknown. Lengths above Integer.MAX_VALUE are reported
     * correctly, where getContentLength() gives -1.
     */
    public long getLength() {
        return connection.getContentLengthLong();
    }
}
