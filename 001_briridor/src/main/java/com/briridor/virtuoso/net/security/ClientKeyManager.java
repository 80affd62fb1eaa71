/*
 * Offers client keys for TLS from a key store. Each lookup asks the wrapped X509KeyManager first
 * and reads the store directly only when that returns null. Server-side alias calls and
 * getClientAliases pass straight through. getCertificateChain and getPrivateKey use the same
 * fallback, so an alias picked from the store but unknown to the delegate still yields a chain and
 * a key.
 */
package com.briridor.virtuoso.net.security;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager of the SDK's client key store: answers from the default manager built over the store
 * and, where that finds no client key, picks the store's own private key entry of a requested
 * type, so a client certificate imported by the host is offered to any server that asks for one.
 */
class ClientKeyManager implements X509KeyManager {

    private final X509KeyManager delegate;
    private final KeyStore keyStore;
    /**
     * Used only to read key entries in getPrivateKey.
     */
    private final char[] password;

    ClientKeyManager(X509KeyManager delegate, KeyStore keyStore, char[] password) {
        this.delegate = delegate;
        this.keyStore = keyStore;
        this.password = password;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        String alias = delegate.chooseClientAlias(keyTypes, issuers, socket);
        // The fallback ignores the requested issuers. It returns the first key entry, in the
        // store's alias order, whose certificate public key algorithm is one of keyTypes; with
        // keyTypes ["EC"], an RSA entry is passed over.
        if (alias != null || keyStore == null || keyTypes == null)
            return alias;
        try {
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                String candidate = e.nextElement();
                if (!keyStore.isKeyEntry(candidate))
                    continue;
                Certificate cert = keyStore.getCertificate(candidate);
                if (cert != null && Arrays.asList(keyTypes).contains(cert.getPublicKey().getAlgorithm()))
                    return candidate;
            }
        } catch (KeyStoreException e) {
            // A store error gives no alias, as does a store with no matching key entry.
            return null;
        }
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] chain = delegate.getCertificateChain(alias);
        if (chain != null || keyStore == null || alias == null)
            return chain;
        try {
            // Each certificate must be an X509Certificate; one of another kind makes the cast fail
            // and the method return null.
            Certificate[] certs = keyStore.getCertificateChain(alias);
            if (certs == null)
                return null;
            X509Certificate[] result = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                result[i] = (X509Certificate) certs[i];
            return result;
        } catch (KeyStoreException | ClassCastException e) {
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = delegate.getPrivateKey(alias);
        if (key != null || keyStore == null || alias == null)
            return key;
        try {
            // A key entry that is not a private key, a wrong password or any other failure gives
            // null.
            Key k = keyStore.getKey(alias, password);
            return k instanceof PrivateKey ? (PrivateKey) k : null;
        } catch (Exception e) {
            return null;
        }
    }
}
