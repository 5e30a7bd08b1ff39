/*
 * Computes record message authentication codes, inheriting its sequence-number state from
 * SequenceNumber. The constructor chooses a Mac algorithm from the cipher parameters and from
 * whether the protocol is TLS 1.0 or later, then initializes the Mac with the key. Each computeMac
 * call may first feed a header from nextRecord, which also advances the sequence number, then
 * feeds the payload and finishes the Mac. destroy removes a PKCS#11 key from its token.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * This class computes the MAC (Message Authentication Code) for
 * an SSL packet
 */
final class MacComputer extends SequenceNumber {

    /**
     * Constants used by index as Mac algorithm names, debug option keys and log text.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Shared instance with no Mac and no key. Its implicit no-argument super call leaves the
     * sequence number empty, so nextRecord returns empty headers for it.
     */
    final static MacComputer DEFAULT = new MacComputer();

    final private CipherSuite.CipherParams params;
    final private Mac mac;
    final private SecretKey key;

    /**
     * May be null, so every debug print checks it first.
     */
    private static final Debug debug = Debug.getInstance(decode(""));

    /**
     * Shared zero-length result, returned whenever the MAC size is zero.
     */
    private static final byte[] EMPTY_MAC = new byte[0];

    /**
     * Construct a default Mac computer
     */
    private MacComputer() {
        this.params = CipherSuite.NULL_MAC;
        mac = null;
        key = null;
    }

    /**
     * Construct an instance using the given key
     */
    MacComputer(CipherSuite.CipherParams params, ProtocolVersion version,
                SecretKey key) throws NoSuchAlgorithmException, InvalidKeyException {
        super(version);
        this.params = params;
        this.key = key;
        // Versions at or above TLS 1.0 choose a different algorithm for the two versioned
        // parameter sets; the fixed sets use the same algorithm for every version.
        boolean tls = (version.value >= ProtocolVersion.TLS10.value);
        String algorithm;
        if (params == CipherSuite.VERSIONED_MAC) {
            algorithm = tls ? strings[2] : strings[4];
        } else if (params == CipherSuite.OTHER_VERSIONED_MAC) {
            algorithm = tls ? strings[7] : strings[5];
        } else if (params == CipherSuite.FIXED_MAC) {
            algorithm = strings[3];
        } else if (params == CipherSuite.OTHER_FIXED_MAC) {
            algorithm = strings[8];
        } else {
            // Any other parameter object ends construction with an exception, so an instance built
            // here always has a Mac.
            throw new RuntimeException(strings[0] + params); // unrecognized mac
        }
        this.mac = CryptoFactory.getMac(algorithm);
        // The Mac must be initialized before any update; an unsuitable key surfaces to the caller
        // as an InvalidKeyException.
        mac.init(key);
        if (debug != null && Debug.isOn(strings[6])) {
            System.out.println(strings[9] + algorithm + strings[1] + mac.getProvider());
        }
    }

    /**
     * Return the MAC(Message Authentication Code) block size
     */
    int getMacSize() {
        return params.macSize;
    }

    /**
     * Return the length of keys for this cipher
     */
    int getKeySize() {
        return params.keySize;
    }

    /**
     * Return the size of the block cipher block
     */
    int getBlockSize() {
        return params.blockSize;
    }

    /**
     * Compute the MAC using the packet and the sequence number
     */
    final byte[] computeMac(byte type, byte[] frag, int offset, int len, boolean hasHeader) {
        // A MAC size of zero returns before mac is touched. Otherwise, unless frag already carries
        // the header, the 11- or 13-byte header for length len is fed first. Building that header
        // consumes one sequence number, while a call with hasHeader set leaves the number
        // unchanged. doFinal resets the Mac for the next record.
        try {
            if (params.macSize == 0) {
                return EMPTY_MAC;
            }

            if (!hasHeader) {
                mac.update(nextRecord(type, len));
            }
            mac.update(frag, offset, len);
            return mac.doFinal();
        } catch (RuntimeException kse) {
            throw kse;
        }
    }

    /**
     * Works like the array form, but the header length is bb.remaining() taken before the update,
     * and the update consumes the buffer up to its limit.
     */
    final byte[] computeMac(byte type, final ByteBuffer bb, boolean hasHeader) {
        try {
            if (params.macSize == 0) {
                return EMPTY_MAC;
            }

            if (!hasHeader) {
                mac.update(nextRecord(type, bb.remaining()));
            }
            mac.update(bb);
            return mac.doFinal();
        } catch (RuntimeException kse) {
            throw kse;
        }
    }

    /**
     * Only a PKCS#11 key is removed from its token; a null key or any other key is left alone. Any
     * Exception raised during removal is swallowed.
     */
    void destroy() {
        try {
            if (key == null) {
                return;
            }

            if (key instanceof P11Key) {
                // remove the PKCS#11 token object
                if (debug != null && Debug.isOn(strings[10])) {
                    System.out.println(strings[11]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    // Restores the string constants of this class.
    private static String decode(String s) {
        // XORs each character with one of five masks chosen by its position modulo 5 and interns
        // the result.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
