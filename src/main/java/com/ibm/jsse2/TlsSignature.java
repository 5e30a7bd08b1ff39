package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A signature of the handshake, made or checked through the JCA Signature
 * of the given name.
 */
final class TlsSignature {

    private final Signature signature;

    TlsSignature(String algorithm) throws NoSuchAlgorithmException {
        signature = Signature.getInstance(algorithm);
    }

    /** The version does not change the JCA signature: its name says all. */
    TlsSignature(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
        this(algorithm);
    }

    void initSign(PrivateKey key) throws InvalidKeyException {
        signature.initSign(key);
    }

    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        signature.initSign(key, random);
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    void update(byte b) throws SignatureException {
        signature.update(b);
    }

    /**
     * Feeds the two finished digests, MD5 then SHA-1, as a raw RSA signature
     * of TLS 1.1 and before signs them.
     */
    void setDigests(MessageDigest md5, MessageDigest sha) throws SignatureException {
        signature.update(md5.digest());
        signature.update(sha.digest());
    }

    byte[] sign() throws SignatureException {
        return signature.sign();
    }

    boolean verify(byte[] sig) throws SignatureException {
        return signature.verify(sig);
    }
}
