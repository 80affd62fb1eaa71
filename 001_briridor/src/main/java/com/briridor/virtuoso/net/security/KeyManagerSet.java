/*
 * Builds the key managers for a key store with the platform's default KeyManagerFactory algorithm,
 * and wraps each X509KeyManager it returns in a ClientKeyManager that gets the same key store and
 * password. The String constructor forwards to the char[] one, and the result array is built once
 * in the constructor.
 */
package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

class KeyManagerSet {

    private final KeyManager[] keyManagers;

    public KeyManagerSet(KeyStore keyStore, String password) throws NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException, CertificateException, IOException {
        // A null String password stays null rather than failing, so the factory is initialised
        // with a null password.
        this(keyStore, password == null ? null : password.toCharArray());
    }
    public KeyManagerSet(KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException, CertificateException, IOException {
        KeyManagerFactory keyFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFact.init(keyStore, password);

        KeyManager[] kms = keyFact.getKeyManagers();

        int length = kms.length;
        // An empty manager array is treated as failure, so a constructed set never holds zero
        // managers.
        if (length == 0) {
            throw new NoSuchAlgorithmException("no manager found");
        } else {
            keyManagers = new KeyManager[length];

            for (int i = 0; i < length; i++) {
                KeyManager km = kms[i];
                // Only X509 managers are wrapped; any other kind is kept unchanged at the same
                // index, so order and count match the factory's output.
                if (km instanceof X509KeyManager) {
                    km = new ClientKeyManager((X509KeyManager)km, keyStore, password);
                }
                keyManagers[i] = km;
            }

        }
    }
    public final KeyManager[] getKeyManagers() {
        // Returns the internal array itself, so a caller that changes an element changes this set.
        return keyManagers;
    }
}
