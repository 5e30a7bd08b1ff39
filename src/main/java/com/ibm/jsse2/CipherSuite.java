package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * A TLS cipher suite: its IANA name and id, its key exchange, bulk cipher
 * and TLS 1.2 PRF (RFC 5246, 4492, 5288, 5289). The key
 * exchange, cipher and hash are read from the name.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /** The key exchange of a suite; NULL is that of a stand-in for an unknown id. */
    enum KeyExchange {
        NULL(false, null), RSA(false, null), DHE_RSA(false, "DH"), DHE_DSS(false, "DH"),
        DH_anon(false, "DH"), ECDHE_RSA(true, "ECDH"), ECDHE_ECDSA(true, "ECDH");

        final boolean isEC;
        private final String agreement;

        KeyExchange(boolean isEC, String agreement) {
            this.isEC = isEC;
            this.agreement = agreement;
        }

        /** The providers offer the key agreement, or the RSA cipher for key transport. */
        private boolean isAvailable() {
            try {
                if (agreement == null) {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding");
                } else {
                    KeyAgreement.getInstance(agreement);
                }
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    /** The PRF of TLS 1.2; P_NONE before TLS 1.2. */
    enum CipherSpec {
        P_NONE(null, 0, 0), P_SHA256("SHA-256", 32, 64), P_SHA384("SHA-384", 48, 128);

        private final String prfAlgorithm;
        private final int prfHashLength;
        private final int prfBlockSize;

        CipherSpec(String prfAlgorithm, int prfHashLength, int prfBlockSize) {
            this.prfAlgorithm = prfAlgorithm;
            this.prfHashLength = prfHashLength;
            this.prfBlockSize = prfBlockSize;
        }

        String getPrfAlgorithm() {
            return prfAlgorithm;
        }

        int getPrfHashLength() {
            return prfHashLength;
        }

        int getPrfBlockSize() {
            return prfBlockSize;
        }
    }

    /** The record MAC: its length, key length and the hash's block size. */
    static final class CipherParams {
        private final String hash;
        final int macSize;
        final int keySize;
        final int blockSize;

        private CipherParams(String hash, int macSize, int blockSize) {
            this.hash = hash;
            this.macSize = macSize;
            this.keySize = macSize;
            this.blockSize = blockSize;
        }

        @Override
        public String toString() {
            return hash + " MAC (" + macSize + " bytes)";
        }
    }

    static final CipherParams NULL_MAC = new CipherParams("NULL", 0, 0);
    static final CipherParams VERSIONED_MAC = new CipherParams("MD5", 16, 64);
    static final CipherParams OTHER_VERSIONED_MAC = new CipherParams("SHA-1", 20, 64);
    static final CipherParams FIXED_MAC = new CipherParams("SHA-256", 32, 64);
    static final CipherParams OTHER_FIXED_MAC = new CipherParams("SHA-384", 48, 128);

    /** The bulk cipher: its JCA transformation and key size in bits. */
    private enum Bulk {
        NULL(null, 0), AES_128_CBC("AES/CBC/NoPadding", 128), AES_256_CBC("AES/CBC/NoPadding", 256),
        AES_128_GCM("AES/GCM/NoPadding", 128), AES_256_GCM("AES/GCM/NoPadding", 256);

        private final String transformation;
        private final int keySize;

        Bulk(String transformation, int keySize) {
            this.transformation = transformation;
            this.keySize = keySize;
        }

        private boolean isAvailable() {
            if (transformation == null) {
                return true;
            }
            try {
                Cipher.getInstance(transformation);
                return Cipher.getMaxAllowedKeyLength(transformation) >= keySize;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    private static final Map<String, CipherSuite> byName = new LinkedHashMap<>();
    private static final Map<Integer, CipherSuite> byId = new HashMap<>();

    /*
     * Priority 300 and up: the strong list (ECDHE and DHE with AES-GCM or
     * SHA-2 CBC); 1 and up: the default list; 0: not enabled (NULL, anon).
     */
    static {
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, 316);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, 315);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, 314);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, 313);
        add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F, 312);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, 311);
        add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 0x00A3, 310);
        add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00A2, 309);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024, 308);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023, 307);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028, 306);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027, 305);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B, 304);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, 303);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006A, 302);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, 301);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D, 20);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, 19);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, 18);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, 17);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A, 16);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009, 15);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014, 14);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, 13);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, 12);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, 11);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, 10);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, 9);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, 8);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, 7);
        add("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 0x00A7, 0);
        add("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 0x00A6, 0);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006D, 0);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006C, 0);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003A, 0);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, 0);
        add("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0xC006, 0);
        add("TLS_ECDHE_RSA_WITH_NULL_SHA", 0xC010, 0);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003B, 0);
        add("TLS_RSA_WITH_NULL_SHA", 0x0002, 0);
    }

    final String name;
    final int id;
    final boolean enabled;
    final int priority;
    final KeyExchange keyExchange;
    final CipherSpec cipherSpec;
    private final Bulk bulk;
    private volatile Boolean available;

    /** A table suite; its parts are read from its name. */
    private CipherSuite(String name, int id, int priority) {
        int with = name.indexOf("_WITH_");
        int last = name.lastIndexOf('_');
        String hash = name.substring(last + 1);
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.enabled = priority > 0;
        this.keyExchange = KeyExchange.valueOf(name.substring(4, with));
        this.bulk = Bulk.valueOf(name.substring(with + 6, last));
        this.cipherSpec = hash.equals("SHA384") ? CipherSpec.P_SHA384 : CipherSpec.P_SHA256;
    }

    /** A stand-in for an id this code does not speak. */
    private CipherSuite(int id) {
        this.name = String.format("Unknown 0x%02X:0x%02X", id >> 8, id & 0xFF);
        this.id = id;
        this.priority = 0;
        this.enabled = false;
        this.keyExchange = KeyExchange.NULL;
        this.cipherSpec = CipherSpec.P_NONE;
        this.bulk = null;
        this.available = false;
    }

    private static void add(String name, int id, int priority) {
        CipherSuite s = new CipherSuite(name, id, priority);
        byName.put(name, s);
        byId.put(id, s);
    }

    /**
     * True when the installed providers offer the bulk cipher at its key
     * size and the key exchange; cached until clearAvailableCache().
     */
    boolean isAvailable() {
        Boolean a = available;
        if (a == null) {
            a = bulk.isAvailable() && keyExchange.isAvailable();
            available = a;
        }
        return a;
    }

    /** Forgets what isAvailable() found, so the providers are asked again. */
    static void clearAvailableCache() {
        for (CipherSuite s : byName.values()) {
            s.available = null;
        }
    }

    /** True for a suite of the table, false for a stand-in. */
    static boolean isSupported(CipherSuite s) {
        return s != null && byId.get(s.id) == s;
    }

    static CipherSuite forName(String name) {
        CipherSuite s = byName.get(name);
        if (s == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return s;
    }

    /** The suite of the two id bytes; an unknown id gives a stand-in. */
    static CipherSuite forId(int b1, int b2) {
        int id = ((b1 & 0xFF) << 8) | (b2 & 0xFF);
        CipherSuite s = byId.get(id);
        return s != null ? s : new CipherSuite(id);
    }

    static Collection<CipherSuite> allSuites() {
        return Collections.unmodifiableCollection(byName.values());
    }

    /** The higher priority first. */
    @Override
    public int compareTo(CipherSuite other) {
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
