package com.briridor.virtuoso.net.security;

import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.utility.CommonUtil;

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
 * The VSClientExtension provides functionality for managing certificates and keys used to authenticate the client.
 * This extension may be used to import new client certificates and keys.
 */
public class VSClientExtension implements IKeyStore
{
    private final KeyStoreManager manager;

    public VSClientExtension(String rootSecurityPath, String authority) throws KeyStoreException {
        // Opened once for the client side; every method below goes through this manager, so
        // failing to open it throws from the constructor.
        manager = KeyStoreManager.forClient(rootSecurityPath, authority);
    }

    /**
     * Imports the PKCS12 key from the provided stream and password.
     * @param input The stream to import.
     * @param password The password to decrypt the keys and certs contained in the keystore.
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    @Override
    public void importPKCS12(InputStream input, String password) throws CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException
    {
        manager.importKeyStore(input, password);
        // Runs only after importKeyStore returns normally, so a failed import never triggers the
        // refresh.
        CommonUtil.refreshSharedSSLSocketFactory();
    }

    /**
     * @see java.security.KeyStore#getEntry(String, KeyStore.ProtectionParameter)
     */
    @Override
    public KeyStore.Entry getEntry(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // Passes false as the second argument, as containsAlias and getCreationDate also do; keep
        // the three in step.
        return manager.getEntry(alias, false);
    }

    /**
     * @see java.security.KeyStore#containsAlias(String)
     */
    @Override
    public boolean containsAlias(String alias) throws KeyStoreException {
        return manager.containsAlias2(alias, false);
    }

    /**
     * @see java.security.KeyStore#getCreationDate(String)
     */
    @Override
    public Date getCreationDate(String alias) throws KeyStoreException {
        return manager.getCreationDate2(alias, false);
    }

    /**
     * @see java.security.KeyStore#deleteEntry(String)
     */
    @Override
    public void deleteEntry(String alias) throws KeyStoreException, IOException {
        // As with importPKCS12, deleting an entry refreshes the shared SSL socket factory.
        manager.deleteEntry(alias);
        CommonUtil.refreshSharedSSLSocketFactory();
    }

}
