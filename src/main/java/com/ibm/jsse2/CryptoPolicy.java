package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * The cryptographic policy in force, each part read once from a system
 * property:
 * <ul>
 * <li>tls.policy.level: 0 for none, 1 or 2 for the two strength levels;</li>
 * <li>tls.policy.restricted: true for the restricted policy;</li>
 * <li>tls.policy.tls10Only: true when only TLSv1 is allowed;</li>
 * <li>tls.policy.strictLevel: 0, or the strict level 1 or 2;</li>
 * <li>tls.policy.tls12Mode: non-zero when only TLSv1.2 is allowed.</li>
 * </ul>
 */
final class CryptoPolicy {

    static final int level = Integer.getInteger("tls.policy.level", 0);

    private static final boolean restricted = Boolean.getBoolean("tls.policy.restricted");
    private static final boolean tls10Only = Boolean.getBoolean("tls.policy.tls10Only");
    private static final int strictLevel = Integer.getInteger("tls.policy.strictLevel", 0);
    private static final int tls12Mode = Integer.getInteger("tls.policy.tls12Mode", 0);

    private CryptoPolicy() {
    }

    static boolean isRestricted() {
        return restricted;
    }

    static boolean isTls10Only() {
        return tls10Only;
    }

    static int getStrictLevel() {
        return strictLevel;
    }

    static int getTls12Mode() {
        return tls12Mode;
    }

    /**
     * True when the JDK's crypto policy caps key lengths below the 256 bits
     * that the strongest suites need.
     */
    static boolean isLimited() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") < 256;
        } catch (NoSuchAlgorithmException e) {
            return true;
        }
    }
}
