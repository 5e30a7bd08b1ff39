package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;

/**
 * The bulk cipher of one direction of a connection: the null cipher,
 * AES-CBC (an implicit IV before TLS 1.1, an explicit one from TLS 1.1 on)
 * or AES-GCM (TLS 1.2: a 4-byte fixed IV and an 8-byte explicit nonce,
 * RFC 5288). CBC records are padded as TLS pads them (RFC 5246, 6.2.3.2).
 */
final class RecordCipher {

    static final RecordCipher NULL = new RecordCipher();

    private static final int TAG_SIZE = 16;
    private static final int NONCE_SIZE = 8;

    private final Cipher cipher;
    private final int mode;
    private final boolean aead;
    private final ProtocolVersion version;
    private final SecretKey key;
    private final byte[] fixedIv;
    private final SecureRandom random;

    private RecordCipher() {
        cipher = null;
        mode = 0;
        aead = false;
        version = ProtocolVersion.NONE;
        key = null;
        fixedIv = null;
        random = null;
    }

    /**
     * A cipher of the given transformation, "AES/CBC/NoPadding" or
     * "AES/GCM/NoPadding"; iv is the CBC IV or the GCM fixed IV.
     */
    RecordCipher(ProtocolVersion version, String transformation, SecretKey key,
            byte[] iv, SecureRandom random, boolean encrypt)
            throws GeneralSecurityException {
        this.cipher = CryptoFactory.getCipher(transformation);
        this.mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        this.aead = transformation.contains("/GCM/");
        this.version = version;
        this.key = key;
        this.fixedIv = iv.clone();
        this.random = random;
        if (!aead) {
            // the cipher keeps chaining from record to record
            cipher.init(mode, key, new IvParameterSpec(iv), random);
        }
    }

    boolean isNullCipher() {
        return cipher == null;
    }

    boolean isCbcMode() {
        return cipher != null && !aead;
    }

    boolean isAeadMode() {
        return aead;
    }

    /**
     * The length of the nonce that goes in front of each record's data.
     */
    int getExplicitNonceSize() {
        if (aead) {
            return NONCE_SIZE;
        }
        if (isCbcMode() && version.value >= ProtocolVersion.EXPLICIT_NONCE_MIN.value) {
            return cipher.getBlockSize();
        }
        return 0;
    }

    /**
     * The explicit nonce of the next outbound record of the given type and
     * plaintext length. For GCM it is the record's sequence number, and the
     * cipher is set up for the record with the record's additional data; a
     * CBC nonce is a random block, encrypted as the record's first block.
     */
    byte[] createExplicitNonce(SequenceNumber seq, byte type, int length)
            throws SSLException {
        if (aead) {
            byte[] nonce = seq.getSequence();
            startRecord(nonce, seq.nextRecord(type, length));
            return nonce;
        }
        byte[] nonce = new byte[getExplicitNonceSize()];
        if (nonce.length != 0) {
            random.nextBytes(nonce);
        }
        return nonce;
    }

    /**
     * Takes the explicit nonce of an inbound record, which starts at the
     * buffer's position, and gives where its plaintext starts. For GCM the
     * cipher is set up for the record with the record's additional data.
     */
    int applyExplicitNonce(SequenceNumber seq, byte type, ByteBuffer bb)
            throws BadPaddingException {
        if (!aead) {
            return getExplicitNonceSize();
        }
        if (bb.remaining() < NONCE_SIZE + TAG_SIZE) {
            throw new BadPaddingException("Record too short: " + bb.remaining() + " bytes");
        }
        byte[] nonce = new byte[NONCE_SIZE];
        bb.duplicate().get(nonce);
        try {
            startRecord(nonce, seq.nextRecord(type, bb.remaining() - NONCE_SIZE - TAG_SIZE));
        } catch (SSLException e) {
            throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
        }
        return NONCE_SIZE;
    }

    private void startRecord(byte[] nonce, byte[] additionalData) throws SSLException {
        byte[] iv = new byte[fixedIv.length + NONCE_SIZE];
        System.arraycopy(fixedIv, 0, iv, 0, fixedIv.length);
        System.arraycopy(nonce, 0, iv, fixedIv.length, NONCE_SIZE);
        try {
            cipher.init(mode, key, new GCMParameterSpec(TAG_SIZE * 8, iv), random);
        } catch (GeneralSecurityException e) {
            throw new SSLException("Record cipher not set up", e);
        }
        cipher.updateAAD(additionalData);
    }

    /**
     * Encrypts in place the bytes from the buffer's position to its limit,
     * which may grow up to the given limit by CBC padding or the GCM tag.
     * Leaves the buffer's position and limit at the end of the ciphertext.
     */
    void encrypt(ByteBuffer bb, int limit) throws SSLException {
        ByteBuffer in = bb.duplicate();
        if (aead) {
            bb.limit(limit);
        } else {
            int end = bb.limit();
            int padding = cipher.getBlockSize() - 1 - bb.remaining() % cipher.getBlockSize();
            bb.limit(end + padding + 1);
            for (int i = end; i < bb.limit(); i++) {
                bb.put(i, (byte) padding);
            }
            in.limit(bb.limit());
        }
        try {
            if (aead) {
                cipher.doFinal(in, bb);
            } else {
                cipher.update(in, bb);
            }
        } catch (GeneralSecurityException e) {
            throw new SSLException("Record not encrypted", e);
        }
        bb.limit(bb.position());
    }

    /**
     * Decrypts in place the bytes from the buffer's position to its limit,
     * and leaves the limit at the end of the plaintext (the MAC of the
     * given length included). Throws BadPaddingException when the record
     * does not decrypt: a bad tag, length or padding.
     */
    void decrypt(ByteBuffer bb, int macLength) throws BadPaddingException {
        int start = bb.position();
        int length = bb.remaining();
        int blockSize = cipher.getBlockSize();
        if (!aead && (length % blockSize != 0 || length < blockSize)) {
            throw new BadPaddingException("Record length " + length
                    + " is not a positive multiple of " + blockSize);
        }
        try {
            length = aead ? cipher.doFinal(bb.duplicate(), bb) : cipher.update(bb.duplicate(), bb);
        } catch (BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
        }
        bb.position(start);
        bb.limit(start + length);
        if (!aead) {
            int padding = bb.get(bb.limit() - 1) & 0xFF;
            boolean good = padding + 1 + macLength <= length;
            if (version.value < ProtocolVersion.TLS10.value) {
                // SSLv3 padding is shorter than a block and of any value
                good &= padding < blockSize;
            } else {
                for (int i = 1; good && i <= padding; i++) {
                    good = bb.get(bb.limit() - 1 - i) == (byte) padding;
                }
            }
            if (!good) {
                throw new BadPaddingException("Bad record padding");
            }
            bb.limit(bb.limit() - padding - 1);
        }
    }
}
