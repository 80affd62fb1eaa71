package com.briridor.virtuoso.net.security;

import android.os.Build;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Handles importing and reading a pkcs12 file and dealing with KeyStore files.
 */
class KeyStoreManager {
    /** The password from which the client store password is derived. */
    private final String password;
    /** Base path for internal cleartext storage. */
    private final String basePath;
    /** The entry for client cert and keys. */
    private KeyStore clientKeyStore;
    /** The entry for trusted certs. */
    private KeyStore trustKeyStore;
    /** If we have a written a client keystore recently */
    private boolean clientWritten = false;
    /** If we have written a trust keystore recently */
    private boolean trustWritten = false;
    /**
     * File observer used so we know if the files have changed or not.
     * We can use this to do automatic reloading for example.
     */
    private FileObserver keyStoreObserver = null;
    /**
     * The TrustManagerFactory, lazy initialised.
     */
    private TrustManagerFactory trustManagerFactory = null;

    /**
     * Get a KeyStoreManager for trusted entries.
     * @param basePath root.
     * @param password secret.
     * @return KeyStoreManager
     * @throws KeyStoreException
     */
    static KeyStoreManager forTrust(String basePath, String password) throws KeyStoreException {
        return new KeyStoreManager(basePath, password, true);
    }

    /**
     * Get a KeyStoreManager for client entries.
     * @param basePath root.
     * @param password secret.
     * @return KeyStoreManager
     * @throws KeyStoreException
     */
    static KeyStoreManager forClient(String basePath, String password) throws KeyStoreException{
        return new KeyStoreManager(basePath, password, false);
    }

    /**
     * Constructor
     * @param basePath root.
     * @param password secret.
     * @param trustStore trusted entries if true,
     * @throws KeyStoreException some errors only
     */
    private KeyStoreManager(final String basePath, final String password, boolean trustStore) throws KeyStoreException {
        // An empty or null password is rejected outright, because every client store password is
        // derived from it.
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Invalid authority");
        }
        this.password = password;
        // With no base path nothing is loaded: both stores stay null and no directory is watched.
        if (TextUtils.isEmpty(basePath)) {
            CnCLogger.Log.w("Invalid root directory");
            this.basePath = "";
            return;
        }
        // This adds a trailing slash so file names can be appended directly. For example,
        // "/data/ks" becomes "/data/ks/", and the stores live at "/data/ks/client" and
        // "/data/ks/trust".
        this.basePath = basePath + (basePath.endsWith("/") ? "" : "/");

        // A missing file yields an empty store of the default type, so a first run starts with
        // empty stores rather than null.
        clientKeyStore = loadKeyStore(false);
        trustKeyStore = loadKeyStore(true);

        // This watches the directory, not the files, so a store that is deleted and later
        // recreated is still seen. onEvent runs on the FileObserver's own thread, not the
        // caller's.
        keyStoreObserver = new FileObserver(this.basePath,
                FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.DELETE_SELF) {
            @Override
            public void onEvent(int event, String path) {
                // The whole directory went away, so both stores are reloaded; that gives empty
                // stores since their files are gone.
                if (event == FileObserver.DELETE_SELF) {
                    try {
                        clientKeyStore = loadKeyStore(false);
                        trustKeyStore = loadKeyStore(true);
                    } catch (KeyStoreException e) {
                        CnCLogger.Log.e("problem reloading KeyStore", e);
                    }
                    return;
                }
                // we'll reload in response to changes or deletes
                if (event == FileObserver.CLOSE_WRITE || event == FileObserver.DELETE) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Handling keystore observer event");
                    }
                    // don't duplicate work after we've just written it
                    boolean doLoad = true;
                    boolean isTrust = false;
                    // path is the name relative to the watched directory, so the suffix picks the
                    // store. Any other file in the directory is ignored.
                    if (path.endsWith("trust")) {
                        isTrust = true;
                        // The flag was set by saveKeyStore just before writing; consuming it here
                        // stops our own write from being read back. It is one-shot, so the next
                        // event for this file reloads.
                        if (trustWritten) {
                            trustWritten = false;
                            doLoad = false;
                        }
                    } else if (path.endsWith("client")) {
                        isTrust = false;
                        if (clientWritten) {
                            clientWritten = false;
                            doLoad = false;
                        }
                    } else {
                        doLoad = false;
                    }
                    if (doLoad) {
                        try {
                            // A deleted file reloads as an empty store.
                            if (isTrust) {
                                trustKeyStore = loadKeyStore(true);
                            } else {
                                clientKeyStore = loadKeyStore(false);
                            }
                        } catch (KeyStoreException e) {
                            CnCLogger.Log.e("problem reloading KeyStore", e);
                        }
                    }
                }
            }
        };

        keyStoreObserver.startWatching();
    }

    /**
     * Load a KeyStore.
     * @param trustStore  trusted entries if true, otherwise stores client entries.
     * @return KeyStore
     * @throws KeyStoreException
     */
    private KeyStore loadKeyStore(boolean trustStore) throws KeyStoreException {
        // Returns an empty store when the file does not exist, and also after any logged read
        // failure such as a wrong password or a corrupt file. A KeyStoreException still
        // propagates.
        InputStream fin = null;
        final File file = getFile(trustStore);
        try {
            if (file != null && file.exists()) {
                fin = new FileInputStream(file);
            }
            return readKeyStore(fin, trustStore);
        } catch (NoSuchAlgorithmException e) {
            CnCLogger.Log.e("alg problem loading", e);
        } catch (CertificateException e) {
            CnCLogger.Log.e("ce problem loading", e);
        } catch (FileNotFoundException e) {
            CnCLogger.Log.e("fnf problem loading", e);
        } catch (IOException e) {
            CnCLogger.Log.e("io problem loading", e);
            try {
                checkKeyStore(trustStore ? trustKeyStore : clientKeyStore, getPasswordChars(trustStore));
            } catch (Exception e1) {
                /*ignored*/
            }
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    CnCLogger.Log.e("problem closing fin", e);
                }
            }
        }

        try {
            return readKeyStore(null, trustStore);
        } catch (Exception e) {
            CnCLogger.Log.e("problem creating empty KeyStore", e);
        }
        return null;
    }

    /**
     * Import the entries of the given KeyStore. Private keys, secret keys and trusted certs
     * are all added to {@link #trustKeyStore} if trust is set, otherwise to {@link #clientKeyStore}.
     * @param entries to import
     * @throws UnrecoverableKeyException problem
     * @throws KeyStoreException issue
     * @throws NoSuchAlgorithmException issue
     * @throws CertificateException issue
     * @throws IOException issue
     */
    private void copyEntries(KeyStore entries, char[] passwordChars, boolean trust) throws
            UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Entries are read from the source with its own password and re-protected with this
        // manager's store password. An imported PKCS12 therefore ends up in the default keystore
        // type.
        KeyStore keyStore = trust ? trustKeyStore : clientKeyStore;
        if (entries != null) {
            Enumeration<String> es = entries.aliases();
            while (es.hasMoreElements()) {
                String alias = es.nextElement();
                // Aliases already present are overwritten. Each entry kind is checked separately,
                // and entries of other kinds are skipped.
                if (entries.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    keyStore.setKeyEntry(alias, entries.getKey(alias, passwordChars),
                            getPasswordChars(trust), entries.getCertificateChain(alias));
                }
                if (entries.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.i("secretkey = " + entries.getKey(alias, passwordChars).getAlgorithm());
                    }
                    final KeyStore.SecretKeyEntry sk =
                            new KeyStore.SecretKeyEntry((SecretKey) entries.getKey(alias, passwordChars));
                    keyStore.setEntry(alias, sk, new KeyStore.PasswordProtection(getPasswordChars(trust)));
                }
                if (entries.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                    final KeyStore.TrustedCertificateEntry tce =
                            new KeyStore.TrustedCertificateEntry(entries.getCertificate(alias));
                    keyStore.setEntry(alias, tce, null);
                }
            }
            // The store is saved once after all aliases are copied, not per entry. A null source
            // leaves both memory and disk untouched.
            saveKeyStore(keyStore, trust);
        } else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("no key store provided");
        }
    }

    /**
     * Save a KeyStore.
     * @param keyStore to handle
     * @param trust trusted entries if true, otherwise stores client entries.
     * @throws KeyStoreException issue
     * @throws NoSuchAlgorithmException issue
     * @throws CertificateException issue
     * @throws IOException issue
     */
    private void saveKeyStore(KeyStore keyStore, boolean trust)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        final File file = getFile(trust);
        FileOutputStream fos = null;
        if (file != null) {
            try {
                // Opening with append false truncates the file, so the whole store is rewritten on
                // each save.
                fos = new FileOutputStream(file, false);
            } catch (FileNotFoundException e) {
                CnCLogger.Log.w("wait and retry - keystore file not found.");
                // we may have deleted a file and now retry...so sleep
                try {
                    Thread.sleep(100); // just wait 100 ms, quickly :)
                    // There is only one retry. If it also fails, nothing is written and the caller
                    // sees no exception, while the in-memory store keeps the change.
                    fos = new FileOutputStream(file, false);
                } catch (Exception e1) {
                    CnCLogger.Log.w("wait and retry - no access to file.", e1);
                    // ignored
                }
            }
        }

        // The flag must be set before store() so that the observer skips the CLOSE_WRITE event
        // this write triggers.
        if (fos != null) {
            // update this, so we can ignore certain key store change event
            if (trust) {
                trustWritten = true;
            } else {
                clientWritten = true;
            }
            keyStore.store(fos, getPasswordChars(trust));
            try {
                fos.close();
            } catch (Exception e) {
                CnCLogger.Log.w("issue closing fos");
                // nothing
            }
        }
    }

    /**
     * Calculate the password for the key store.
     * @param trust if for trust entries.
     * @return the trust store has no password, the client store's password is the hash of the password.
     */
    private String passwordFor(boolean trust) {
        // The trust store gets no password. The client store uses the hex hash of the manager
        // password, not the password itself.
        return trust ? null : hashPassword(password);
    }


    /**
     * Calculate the password for the key store in an appropriate form for the store.
     * @param trust if for trust entries.
     * @return null to be default entries or the appropriate password.
     */
    private char[] getPasswordChars(boolean trust) {
        // A null char array means the trust store is loaded and saved with no password.
        return trust ? null : passwordFor(trust).toCharArray();
    }

    /**
     * @param fin      opened.
     * @param password for the file, which may be null - which is assumed for the truststore.
     * @return PKCS12 KeyStore.
     * @throws CertificateException unable to create appropriate cert
     * @throws KeyStoreException    errors criminal
     */
    private KeyStore readPkcs12(InputStream fin, char[] password)
            throws CertificateException, KeyStoreException {
        // This is used only for importing. A wrong import password or a malformed file surfaces as
        // an IOException, which is logged and turned into null, so the import then copies nothing.
        try {
            return loadKeyStoreOfType(fin, "PKCS12", password);
        } catch (NoSuchAlgorithmException e) {
            CnCLogger.Log.e("problem create alg", e);
        } catch (IOException e) {
            CnCLogger.Log.e("problem create io", e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    CnCLogger.Log.e("problem closing input", e);
                }
            }
        }
        return null;
    }

    /**
     *
     * @param fin optional stream
     * @param trust or not
     * @return KeyStore
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private KeyStore readKeyStore(InputStream fin, boolean trust)
            throws  KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Stores on disk use the platform default keystore type, not PKCS12.
        return loadKeyStoreOfType(fin, KeyStore.getDefaultType(), getPasswordChars(trust));
    }

    /**
     *
     * @param fin to load from
     * @param type keystore type
     * @param password if any
     * @return populated KeyStore
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    private KeyStore loadKeyStoreOfType(InputStream fin, String type, char[] password)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.i("requested KeyStore Type is: " + type);
            CnCLogger.Log.i("Default KeyStore Type is: " + KeyStore.getDefaultType());
        }

        try {
            // KeyStore.load with a null stream initialises an empty store instead of reading one.
            // The stream is always closed here, so callers must not reuse it.
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(fin, password);
            return keyStore;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    CnCLogger.Log.e("problem closing input on load", e);
                }
            }
        }
    }


    /**
     * @param trust if for trust entries.
     * @return the full path for the specified store.
     */
    private String getFilePath(boolean trust) {
        // For example, basePath "/data/ks/" with trust true gives "/data/ks/trust". An empty
        // basePath gives a bare relative name.
        StringBuilder b = new StringBuilder();
        b.append(basePath);
        b.append(trust ? "trust" : "client");
        return b.toString();
    }

    /**
     * @param trust if for trust entries.
     * @return the file for the specified store.
     */
    private File getFile(boolean trust) {
        return new File(getFilePath(trust));
    }

    /**
     * @param pass
     * @return hashed password.
     */
    static String hashPassword(String pass) {
        // Null in gives null out.
        if (pass == null) {
            return null;
        }
        byte[] bytes;
        // get MD5 hash of clear
        try {
            // MD5 gives 16 bytes, so the result is 32 lower-case hex characters. The string is
            // encoded with the platform default charset before hashing.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pass.getBytes());
            bytes = md5.digest();
        } catch (NoSuchAlgorithmException e) { // no such algorithm! Just obfuscate...
            // The fallback hex-encodes the Base64 text, so its length grows with the password
            // instead of staying at 32.
            bytes = Base64.encode(pass.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return toHex(bytes);
    }

    /**
     * Convert byte array to hex string.
     *
     * @param bytes to convert
     * @return hexified
     */
    static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255; for example, -1 becomes 255 and prints
            // "ff". Values below 16 get a leading zero so every byte takes two characters; for
            // example, 10 prints "0a".
            int half = b & 0xff;
            if (half < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(half));
        }
        return hexString.toString();
    }


    /**
     * Check the store. Currently performs no checks.
     *
     * @param keyStore manage
     * @throws KeyStoreException         something bad
     * @throws UnrecoverableKeyException ugh
     * @throws NoSuchAlgorithmException  nope
     */
    static void checkKeyStore(KeyStore keyStore, char[] password) throws KeyStoreException,
            UnrecoverableKeyException, NoSuchAlgorithmException {
    }
    /**
     * Get a TrustManagerFactory set up with the default system trust managers, created lazily.
     *
     * @return the factory, or null if none could be created.
     */
    public TrustManagerFactory getTrustManagerFactory() {
        // The factory is created once and cached. A null KeyStore makes it use the system's
        // default trusted certificates. On failure it stays null, and the next call tries again.
        if (trustManagerFactory == null) {
            try {
                trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // ignored
            }
        }

        return trustManagerFactory;
    }

    /**
     * Import the pkcs12 from an input stream  and convert to X509 with given password.
     *
     * @param p12In    to import (closed here)
     * @param password of pkc12 file, set to import.
     * @throws CertificateException      ugh
     * @throws KeyStoreException         bugh
     * @throws UnrecoverableKeyException wuh
     * @throws NoSuchAlgorithmException  BLAH!
     * @throws IOException               your fault
     */
    void importKeyStore(InputStream p12In, String password) throws CertificateException,
            KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException {
        // A null import password becomes an empty array, so the PKCS12 load always gets a non-null
        // password.
        char[] systemPassword = password == null ? new char[]{} : password.toCharArray();
        // Imports always go to the client store. p12In is closed by the read whether or not it
        // succeeds.
        copyEntries(readPkcs12(p12In, systemPassword), systemPassword, false);
    }

    /**
     * Get a store entry.
     * @param alias to get
     * @param trust if this is the truststore or not.
     * @return entry
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException
     */
    public KeyStore.Entry getEntry(String alias, boolean trust) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException {
        // Returns null for an unknown alias instead of throwing.
        KeyStore keyStore = trust ? trustKeyStore : clientKeyStore;
        return keyStore.containsAlias(alias) ? keyStore.getEntry(alias,
                new KeyStore.PasswordProtection(getPasswordChars(trust))) : null;
    }

    /**
     * Convenience.
     * @param alias
     * @return
     * @throws KeyStoreException
     */
    public boolean containsAlias2(String alias, boolean trust) throws KeyStoreException {
        return  (trust ? trustKeyStore : clientKeyStore).containsAlias(alias);
    }

    /**
     * Convenience.
     * @param alias
     * @return
     * @throws KeyStoreException
     */
    public Date getCreationDate2(String alias, boolean trust) throws KeyStoreException {
        return  (trust ? trustKeyStore : clientKeyStore).getCreationDate(alias);
    }

    /**
     * Convenience
     * @param alias
     * @throws KeyStoreException
     */
    public void deleteEntry(String alias) throws KeyStoreException, IOException {
        // Only the client store is affected, and the change is written to disk immediately.
        // Algorithm and certificate errors on save are logged, not thrown; an IOException
        // propagates.
        clientKeyStore.deleteEntry(alias);
        try {
            saveKeyStore(clientKeyStore, false);
        } catch (NoSuchAlgorithmException e) {
            CnCLogger.Log.e("Alg Issue in removing entry", e);
        } catch (CertificateException e) {
            CnCLogger.Log.e("Cert Issue in removing entry", e);
        }
    }

    /**
     * Create an SSLSocket factory, using the client keystore and truststore if the truststore
     * has entries, otherwise the system defaults.
     * @return SSLSocketFactory
     * @throws NoSuchAlgorithmException if cipher is broken.
     * @throws KeyManagementException if how you interact with keys is no kosher.
     * @throws KeyStoreException if your key store is in a bad way.
     */
    SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException,
            IOException {
        // Trusted list of certs, assume they want this type, if any at all ;)
        if (trustKeyStore.size() > 0) {
            // Any trusted entry switches to the custom context built from both stores, with the
            // client store opened by its hashed password.
            return new SslContextHolder(clientKeyStore, passwordFor(false), trustKeyStore).getSocketFactory();
        } else { // just do default stuff.
            // TLSv1.2 is requested explicitly. The key managers come from a factory given no
            // keystore, so no client certificate is offered.
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(null, null);

            TrustManagerFactory tmf = getTrustManagerFactory();
            context.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            // This replaces the process-wide default SSLContext. It affects every later user of
            // SSLContext.getDefault(), not only this factory.
            SSLContext.setDefault(context);


            // device has some support but for some reason doesn't have TLS 1.2
            // so force it
            if (Build.VERSION.SDK_INT >= 16 &&
                    Build.VERSION.SDK_INT < 22) {
                // On API 16 to 21 the platform supports TLS 1.2 but does not enable it on sockets
                // by default, so the factory is wrapped for those versions only.
                return new VirtuosoTls2SocketFactory(context.getSocketFactory());
            }
            return context.getSocketFactory();
        }
    }
}
