package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hashes of the handshake messages so far: running MD5 and SHA-1 (for
 * SSLv3 to TLS 1.1), and the bytes themselves, which TLS 1.2 hashes under
 * the hash of its PRF or of its signature.
 */
final class HandshakeHashes {

    private final CipherSuite.CipherSpec prf;
    private final MessageDigest md5;
    private final MessageDigest sha;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    HandshakeHashes(CipherSuite.CipherSpec prf) throws NoSuchAlgorithmException {
        this.prf = prf;
        md5 = MessageDigest.getInstance("MD5");
        sha = MessageDigest.getInstance("SHA-1");
    }

    void update(byte[] message) {
        md5.update(message);
        sha.update(message);
        data.write(message, 0, message.length);
    }

    MessageDigest getMd5() {
        return copy(md5);
    }

    MessageDigest getSha() {
        return copy(sha);
    }

    byte[] getHash() {
        return data.toByteArray();
    }

    /** The bytes so far, hashed under the hash of the PRF. */
    byte[] getVerifyHash() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(prf.getPrfAlgorithm()).digest(getHash());
    }

    private static MessageDigest copy(MessageDigest md) {
        try {
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
