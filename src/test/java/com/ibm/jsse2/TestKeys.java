/*
 * Generates a PKCS12 key store for each key algorithm by running the JDK's keytool into a
 * temporary file, then loads and caches it by algorithm name. Both key and certificate lookups go
 * through that cache, so keytool runs again only for algorithms not yet loaded.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Key stores for the tests: one key pair with a self-signed certificate,
 * made by the JDK's keytool, under the alias "key".
 */
final class TestKeys {

    static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Keyed by the algorithm passed to keyStore; guarded by that method's lock and never emptied.
     */
    private static final Map<String, KeyStore> stores = new HashMap<>();

    static synchronized KeyStore keyStore(String keyAlg) throws Exception {
        KeyStore ks = stores.get(keyAlg);
        if (ks == null) {
            File file = File.createTempFile("keys", ".p12");
            // keytool reads an existing file as a key store, so the empty file is removed and only
            // its unique name kept.
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
                    "-alias", "key", "-keyalg", keyAlg, "-dname", "CN=" + keyAlg + " test",
                    "-validity", "2").inheritIO().start();
            // A nonzero exit throws before anything is cached, so the next call retries.
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASSWORD);
            }
            stores.put(keyAlg, ks);
        }
        return ks;
    }

    static PrivateKey privateKey(String keyAlg) throws Exception {
        return (PrivateKey) keyStore(keyAlg).getKey("key", PASSWORD);
    }

    static X509Certificate certificate(String keyAlg) throws Exception {
        return (X509Certificate) keyStore(keyAlg).getCertificate("key");
    }
}
