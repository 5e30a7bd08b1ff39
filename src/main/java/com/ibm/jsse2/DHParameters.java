package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

/**
 * An ephemeral Diffie-Hellman key pair in the JDK's group of the given size
 * of p (2048 bits, say): the group's p and g and the public value.
 */
final class DHParameters {

    private final DHPublicKey publicKey;

    DHParameters(int keySize, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(keySize, random);
        publicKey = (DHPublicKey) generator.generateKeyPair().getPublic();
    }

    BigInteger getP() {
        return publicKey.getParams().getP();
    }

    BigInteger getG() {
        return publicKey.getParams().getG();
    }

    BigInteger getPublicValue() {
        return publicKey.getY();
    }
}
