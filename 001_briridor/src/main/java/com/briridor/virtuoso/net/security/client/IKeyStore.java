/*
 * Defines alias-keyed access to client key material: content is loaded from a PKCS#12 stream, then
 * single entries are fetched, tested, dated or deleted, and each call passes checked JCA
 * exceptions to the caller.
 */
package com.briridor.virtuoso.net.security.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * Key store wrapper.
 */
public interface IKeyStore {

    /**
     * Imports the specified PKCS#12 keystore using the given password.
     */
    void importPKCS12(InputStream stream, String password)
            throws CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException;

    /**
     * Returns the generic KeyStore.Entry type, so callers must check which entry kind they
     * received before using it.
     */
    KeyStore.Entry getEntry(String alias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException;

    boolean containsAlias(String alias)
            throws KeyStoreException;

    Date getCreationDate(String alias)
            throws KeyStoreException;

    /**
     * Unlike the lookups, deletion is also declared to throw IOException, so callers must handle
     * I/O failure here.
     */
    void deleteEntry(String alias)
            throws KeyStoreException, IOException;
}
