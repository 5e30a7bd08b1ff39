package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Refuses the algorithms of a disabled-algorithm list: a cipher suite or
 * algorithm name is refused when a listed name is one or more whole
 * "_"-separated parts of it (so "anon" refuses TLS_DH_anon_WITH_..., but
 * "ECDH" does not refuse ECDHE suites). Entries with constraints, such as
 * "DH keySize &lt; 1024" or "include ...", name no algorithm and are skipped.
 */
final class AlgorithmChecker implements AlgorithmConstraints {

    private final Set<String> disabled = new HashSet<>();

    /**
     * @param list the comma-separated disabled algorithms; null for the
     *             jdk.tls.disabledAlgorithms security property
     */
    AlgorithmChecker(String list) {
        if (list == null) {
            list = Security.getProperty("jdk.tls.disabledAlgorithms");
        }
        if (list != null) {
            for (String entry : list.split(",")) {
                entry = entry.trim();
                if (entry.matches("\\S+")) {
                    disabled.add("_" + entry.toUpperCase(Locale.ENGLISH) + "_");
                }
            }
        }
    }

    private boolean allows(String algorithm) {
        String parts = "_" + algorithm.toUpperCase(Locale.ENGLISH) + "_";
        for (String d : disabled) {
            if (parts.contains(d)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
            AlgorithmParameters parameters) {
        return allows(algorithm);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        return allows(key.getAlgorithm());
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
            Key key, AlgorithmParameters parameters) {
        return (algorithm == null || allows(algorithm)) && allows(key.getAlgorithm());
    }
}
