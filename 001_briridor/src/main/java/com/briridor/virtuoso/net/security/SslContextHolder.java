/*
 * Builds one TLS SSLContext when it is constructed, from a KeyManagerSet for the key store and
 * password and a ChainedTrustManagers for the trust store, then hands out its socket factory. The
 * fields are only inputs to that one build and are not read again. Equality ignores those inputs,
 * so any two holders compare equal and share one hash code.
 */
package com.briridor.virtuoso.net.security;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple wrapper around an SSLContext built from a key store and a trust store.
 * Creation failures are logged and rethrown as IOException.
 */
class SslContextHolder {

    /**
     * Assigned once by a constructor; getSocketFactory reads it and assumes construction
     * succeeded.
     */
    private SSLContext sslContext = null;

    private KeyStore keyStore = null;
    private String password = null;
    private KeyStore trustStore = null;


    /**
     * All three inputs stay null here, so KeyManagerSet gets a null store and password and
     * ChainedTrustManagers gets a null trust store.
     */
    public SslContextHolder() throws IOException {
        sslContext = createSslContext();
    }

    public SslContextHolder(KeyStore keyStore, String password, KeyStore trustStore) throws
            NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException, IOException {
        // These must be assigned before createSslContext runs, because it reads the fields rather
        // than parameters.
        this.keyStore = keyStore;
        this.password = password;
        this.trustStore = trustStore;
        sslContext = createSslContext();
    }

    private SSLContext createSslContext() throws IOException {
        try {
            // The null third argument to init lets JSSE pick its default SecureRandom.
            SSLContext result = SSLContext.getInstance("TLS");

            result.init(new KeyManagerSet(keyStore, password).getKeyManagers(),
                    new ChainedTrustManagers(trustStore).getTrustManagers(), null);

            return result;
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("This exception was caught and handled.  Throwing new IOException.", e);
            }
            // Only the message is kept and the cause is not chained, so the original stack trace
            // appears only in the debug log when that level is enabled.
            throw new IOException(e.getMessage());
        }
    }

    SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }

    @Override
    public boolean equals(Object another) {
        // Compares the exact runtime class only, so holders built from different key stores or
        // passwords are still equal, and a subclass instance is not.
        return another != null
                && another.getClass().equals(SslContextHolder.class);
    }

    @Override
    public int hashCode() {
        // all instances are equal, so the class hash is used
        return SslContextHolder.class.hashCode();
    }
}
