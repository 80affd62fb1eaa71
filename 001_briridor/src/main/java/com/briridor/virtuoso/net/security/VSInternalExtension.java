package com.briridor.virtuoso.net.security;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** 
 * The VSInternalExtension provides access to an {@code SSLSocketFactory} that may be applied to any HTTPS transport,
 * configured with the certificates and keys that were provided to the SDK.
 */
public class VSInternalExtension 
{
    private final KeyStoreManager manager;

    public VSInternalExtension(String rootSecurityPath, String authority) throws KeyStoreException {
        // Uses forTrust where VSClientExtension uses forClient, so the two classes can share one
        // root path and authority.
        manager = KeyStoreManager.forTrust(rootSecurityPath, authority);
    }

    /**
     * Creates an {@code SSLSocketFactory} for use in SSL client communication.
     * @return An instance of {@code SSLSocketFactory}
     * @throws KeyManagementException
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    public SocketFactory getSSLSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, IOException
    {
        // A new factory comes from the manager on each call, and key or trust store errors pass
        // through unchanged.
        return manager.createSocketFactory();
    }

    /**
     * Gets the {@code TrustManagerFactory} that manages the internal trusted certificates.
     * @return A trust store manager
     */
    public TrustManagerFactory getTrustManagerFactory()
    {
        // Declares no checked exceptions, unlike getSSLSocketFactory.
        return manager.getTrustManagerFactory();
    }
}
