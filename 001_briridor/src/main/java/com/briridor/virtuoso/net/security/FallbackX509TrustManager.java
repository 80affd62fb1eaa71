package com.briridor.virtuoso.net.security;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This class implements {@link javax.net.ssl.X509TrustManager}
 * and will use the system TrustManager as the primary TrustManager, and if that should fail
 * then it will choose the fallback TrustManager.  
 */
class FallbackX509TrustManager implements X509TrustManager {

	/**
	 *  The default system X509TrustManager
	 */
	private final X509TrustManager primary;
	
	/**
	 * The fallback X509TrustManager - this is for our custom SSL Certificates.
	 */
	private final X509TrustManager fallback;
	
	/**
	 * Construct a FallbackX509TrustManager.  The TrustManagers must be sourced from TreustManagerFactory 
	 * instances that have been initialised with a TrustStore.
	 * <p><ul>
	 * <li>The primary TrustManager should be from a TrustManagerFactory that has been initialised with a
	 * null KeyStore i.e. the system keystore
	 * <li>The fallback TrustManager should be a from a TrustManagerFactory that has been initialised with the SDK TrustStore.
	 * 
	 * @param system
	 * 		The primary X509TrustManager.  This must not be null.
	 * @param custom
	 * 		The fallback X509TrustManager. This may be null.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public FallbackX509TrustManager(X509TrustManager system, X509TrustManager custom)
			throws NoSuchAlgorithmException, KeyStoreException {
	
			primary = system;
			fallback = custom;
	}

	/**
	 * @param	chain
	 * 			the peer certificate chain
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// Only a CertificateException from the primary triggers the fallback. If the fallback also
		// rejects, its exception is thrown and the primary's is lost.
		try {
			primary.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// With no fallback, the primary's rejection is rethrown unchanged.
			if (fallback == null)
				throw e;
			fallback.checkClientTrusted(chain, authType);
		}
	}

	/**
	 * @param	chain
	 * 			the peer certificate chain
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// The order is the same as for clients: system trust first, and the custom store only
		// after the system rejects the chain.
		try {
			primary.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (fallback == null)
				throw e;
			fallback.checkServerTrusted(chain, authType);
		}
	}

	/**
	 * Combines the accepted issuers of the fallback and the primary TrustManager, fallback first.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {

		X509Certificate[] superIssuer = primary.getAcceptedIssuers();
		if (fallback != null) {
			X509Certificate[] ff = fallback.getAcceptedIssuers();
			
			// Either side may return null, which counts as zero. For example, 2 fallback and 3
			// system issuers give an array of 5, with the fallback's at indexes 0 and 1.
			int length = (ff != null ? ff.length : 0) + (superIssuer != null ? superIssuer.length : 0);
		
			// When both sides are empty or null, the primary's own result is returned, which may
			// be null.
			if (length > 0) {
				X509Certificate[] certificates = new X509Certificate[length];
	
				int index = 0;
				if (ff != null) {
					for (int k = 0; k < ff.length; k++)
						certificates[k] = ff[k];
					index = ff.length;
				}
				if (superIssuer != null) {
					for (int k = 0; k < superIssuer.length; k++)
						certificates[index++] = superIssuer[k];
				}
			
				return certificates;
			}
		}
		return superIssuer;
	}

}
