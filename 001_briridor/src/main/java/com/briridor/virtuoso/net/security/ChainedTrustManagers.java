/*
 * Builds trust managers from the platform's default TrustManagerFactory, wrapping each X509 one in
 * a FallbackX509TrustManager that asks the default manager first and, on rejection, a manager
 * built from the given custom store. Non-X509 managers keep their positions unchanged. A null
 * custom store gives wrappers a null fallback. All the work happens in the constructor, and
 * getTrustManagers returns the result.
 */
package com.briridor.virtuoso.net.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Wrap android's default TrustManagers so that a custom trust store is used as a fallback
 * when the default ones can't determine things.
 */
class ChainedTrustManagers {

    private final TrustManager[] trustManagers;

    public ChainedTrustManagers(KeyStore customTrustStore)
            throws NoSuchAlgorithmException, KeyStoreException {

        TrustManagerFactory defaultTrustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // setting the keystore to null tells TrustManagerFactory to look for the default
        defaultTrustManagerFactory.init((KeyStore) null);
        TrustManager[] defaultTrustManagers = defaultTrustManagerFactory.getTrustManagers();

        int last = defaultTrustManagers.length;
        // An empty default array is reported as NoSuchAlgorithmException, so the result is never
        // empty.
        if (last == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        X509TrustManager customTrustManager = null;

        if (customTrustStore != null) {
            TrustManagerFactory customysTrustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            customysTrustManagerFactory.init(customTrustStore);
            TrustManager[] customTrustManagers = customysTrustManagerFactory.getTrustManagers();
            // Only the first X509TrustManager is kept; if there is none, customTrustManager stays
            // null.
            for (int i = 0; i < customTrustManagers.length; i++) {
                if (customTrustManagers[i] instanceof X509TrustManager) {
                    customTrustManager = (X509TrustManager) customTrustManagers[i];
                    break;
                }
            }
        }

        // Keeps the default array's length and order, e.g. [X509, other] becomes [wrapped X509,
        // other].
        trustManagers = new TrustManager[last];
        for (int i = 0; i < trustManagers.length; i++) {
            TrustManager trustManager = defaultTrustManagers[i];
            if (trustManager instanceof X509TrustManager) {
                trustManager = new FallbackX509TrustManager(
                        (X509TrustManager) trustManager, customTrustManager);
            }

            trustManagers[i] = trustManager;
        }
    }

    public final TrustManager[] getTrustManagers() {
        // Returns the same internal array on every call.
        return trustManagers;
    }
}
