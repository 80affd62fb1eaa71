/*
 * Runs the JDK's keytool in a child process to make a PKCS12 with one RSA key pair under the alias
 * client, then loads it and wraps it in a KeyManagerSet. The first key manager from the set must
 * be a ClientKeyManager. For RSA it must choose the client alias even when the server's accepted
 * issuers do not include CN=client, and it must return that alias's private key and certificate.
 * For EC it must choose nothing.
 */
package com.briridor.virtuoso.net.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * The key managers built over the client key store offer its client key, also to a server that
 * names other issuers, and none of a type the store lacks.
 */
public class KeyManagerSetTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void theStoresClientKeyIsOffered() throws Exception {
        File p12 = new File(dir.getRoot(), "client.p12");
        // keytool is looked up under the running JVM's home, so the test needs a runtime whose bin
        // directory holds it.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=client", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // Draining all output before waitFor keeps the child from blocking on a full pipe; with
        // stderr merged there is only one stream to read.
        p.getInputStream().readAllBytes();
        // The file is loaded only after keytool exits with 0.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            store.load(in, "secret".toCharArray());
        }

        // KeyManagerSet takes the loaded store and its password as a string; only the first
        // manager it returns is checked.
        X509KeyManager km = (X509KeyManager) new KeyManagerSet(store, "secret").getKeyManagers()[0];
        assertTrue(km instanceof ClientKeyManager);
        Principal[] otherIssuers = {new X500Principal("CN=some other authority")};
        // The issuer list names an authority that did not sign the self-signed CN=client
        // certificate, yet the alias is still chosen; the socket argument is null.
        String alias = km.chooseClientAlias(new String[]{"RSA"}, otherIssuers, null);
        assertEquals("client", alias);
        assertNotNull(km.getPrivateKey(alias));
        assertEquals("CN=client", km.getCertificateChain(alias)[0].getSubjectX500Principal().getName());
        // The store holds only an RSA key, so a request for EC yields null.
        assertNull(km.chooseClientAlias(new String[]{"EC"}, null, null));
    }
}
