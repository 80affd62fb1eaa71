/*
 * Builds a PKCS12 holding one AES secret key in memory and imports it into a VSClientExtension
 * rooted in a temporary folder. It then checks that the entry is found, has a creation date, reads
 * back byte for byte, is seen by a second instance over the same folder, and can be deleted. The
 * application context is set before anything else, and the password given to importPKCS12 is the
 * one the PKCS12 was stored with.
 */
package com.briridor.virtuoso.net.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuoso.net.security.client.IKeyStore;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

/**
 * The client key store: a PKCS12 the test makes is imported, read back under the SDK's own password
 * and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientKeyStoreTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void importedEntriesCanBeReadAndDeleted() throws Exception {
        // Done first, so SDK code that reads the shared application context finds the Robolectric
        // application.
        CommonUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        char[] pkcsPassword = "export-pw".toCharArray();
        byte[] secret = "0123456789abcdef".getBytes("UTF-8");
        KeyStore source = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and password creates an empty keystore; without it, setEntry
        // and store would throw on an uninitialized KeyStore.
        source.load(null, null);
        // Entry and store share one password, the same one later passed to importPKCS12 as a
        // string.
        source.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(secret, "AES")),
                new KeyStore.PasswordProtection(pkcsPassword));
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        source.store(p12, pkcsPassword);

        // The folder and authority string fix where the store lives; the alias is absent at first,
        // so the later hits can only come from the import.
        IKeyStore store = new VSClientExtension(dir.getRoot().getPath(), "com.briridor.test.authority");
        assertFalse(store.containsAlias("client"));
        store.importPKCS12(new ByteArrayInputStream(p12.toByteArray()), "export-pw");

        assertTrue(store.containsAlias("client"));
        assertNotNull(store.getCreationDate("client"));
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) store.getEntry("client");
        // The 16 UTF-8 bytes come back unchanged after export, import and re-storing under the
        // SDK's password.
        assertArrayEquals(secret, entry.getSecretKey().getEncoded());

        // a second manager over the same folder reads what the first one wrote
        assertTrue(new VSClientExtension(dir.getRoot().getPath(), "com.briridor.test.authority").containsAlias("client"));

        store.deleteEntry("client");
        assertFalse(store.containsAlias("client"));
        // After deletion, getEntry returns null rather than throwing.
        assertNull(store.getEntry("client"));
    }
}
