/*
 * Generates a fresh EC key pair on the curve that NamedCurves names for a TLS curve id, keeping
 * the pair and handing out only its public key.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * An ephemeral EC key pair on a named curve of TLS.
 */
final class ECKeyHolder {

    private final KeyPair keyPair;

    ECKeyHolder(int curveId, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A curve name that the provider does not know makes initialize throw, so the constructor
        // fails rather than holding no pair.
        generator.initialize(new ECGenParameterSpec(NamedCurves.getCurveName(curveId)), random);
        keyPair = generator.generateKeyPair();
    }

    PublicKey getPublicKey() {
        return keyPair.getPublic();
    }
}
