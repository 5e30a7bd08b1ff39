/*
 * Models the TLS handshake messages this endpoint sends and receives, from hellos through
 * certificates and key exchange to Finished. Each message is either built from local keys, randoms
 * and parameters, or parsed from a HandshakeInputStream and then checked. Sending always goes
 * through writeMessage, which writes a one-byte type, a 24-bit body length taken from
 * getBodyLength, and then the bytes from writeBody, so each subclass must keep those two methods
 * in exact agreement. ProtocolVersion comparisons choose between keyed MD5/SHA digests below TLS
 * 1.0, the PRF over MD5 and SHA-1 for TLS 1.0 and 1.1, and explicit signature-and-hash fields from
 * TLS 1.2. The static pads, the debug handle and toUnsignedBytes are shared by the nested classes.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

public abstract class HandshakeMessage {

    /**
     * Type codes written as the first header byte by writeMessage; each subclass returns exactly
     * one of these from getMessageType.
     */
    static final byte TYPE_HELLO_REQUEST = 0;
    static final byte TYPE_CLIENT_HELLO = 1;
    static final byte TYPE_SERVER_HELLO = 2;
    static final byte TYPE_CERTIFICATE = 11;
    static final byte TYPE_SERVER_KEY_EXCHANGE = 12;
    static final byte TYPE_CERTIFICATE_REQUEST = 13;
    static final byte TYPE_SERVER_HELLO_DONE = 14;
    static final byte TYPE_CERTIFICATE_VERIFY = 15;
    static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;
    static final byte TYPE_FINISHED = 20;

    /**
     * Every printContents checks this for null before calling Debug.isOn, so a null value turns
     * off all detailed trace output and leaves only the one-line summaries.
     */
    public static final Debug debug;
    /**
     * Text used by writeMessage when it rejects an oversized body; filled once by the static block
     * before any message can be written.
     */
    private static final String[] strings;

    static {
        // Both calls use the same five key values; decodeAll keeps input order, so each strings[i]
        // matches the i-th literal given here.
        strings = decodeAll(22, 51, 93, 25, 110, "", "");
        debug = Debug.getInstance(decode("", 22, 51, 93, 25, 110));
    }

    /**
     * Pads of 0x36 and 0x5c bytes, 48 long for MD5 and 40 long for SHA, used by
     * updateDigestWithKey for keyed digests below TLS 1.0 in Finished and CertificateVerify. The
     * arrays are static and shared by every message, so code must only read them.
     */
    static final byte[] md5InnerPad = newFilledArray(0x36, 48);
    static final byte[] md5OuterPad = newFilledArray(0x5c, 48);
    static final byte[] shaInnerPad = newFilledArray(0x36, 40);
    static final byte[] shaOuterPad = newFilledArray(0x5c, 40);

    /** XOR-decodes an obfuscated string literal with a repeating five-value key. */
    private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
        // The key value cycles with the character index modulo 5: index 0 uses k0, index 4 uses
        // k4, index 5 wraps back to k0. The result is interned, so equal text shares one String
        // instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Decodes each obfuscated literal in order with the same key. */
    private static String[] decodeAll(int k0, int k1, int k2, int k3, int k4, String... encoded) {
        // Decoding is in order, so position i of the result belongs to position i of the varargs
        // list.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i], k0, k1, k2, k3, k4);
        }
        return decoded;
    }

    /**
     * BigInteger.toByteArray gives two's complement and adds a leading zero byte when a positive
     * value has its top bit set; that byte is dropped to get the unsigned big-endian form used in
     * TLS vectors. Example: 255 gives {0x00, 0xFF}, which becomes {0xFF}, while 127 stays {0x7F}.
     * The length check keeps a lone {0x00} for zero, so the result is never empty.
     */
    static byte[] toUnsignedBytes(BigInteger i) {
        byte[] b = i.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] newb = new byte[b.length - 1];
            System.arraycopy(b, 1, newb, 0, newb.length);
            b = newb;
        }
        return b;
    }

    /**
     * Builds a byte array of the given length with every element set to the low byte of value.
     */
    private static byte[] newFilledArray(int value, int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    HandshakeMessage() {
    }

    /**
     * The length field holds 24 bits, so a body of 0x1000000 (16,777,216) bytes or more is
     * rejected before any byte is written, leaving the stream untouched. The order type, length,
     * body is the wire layout; a writeBody that emits a different count than getBodyLength
     * reported breaks the framing of every later message.
     */
    final void writeMessage(HandshakeOutputStream out) throws IOException {
        int bodyLen = getBodyLength();
        if (bodyLen >= 0x1000000) {
            throw new SSLException(strings[0] + getMessageType() + strings[1] + bodyLen);
        }
        out.write(getMessageType());
        out.writeUint24(bodyLen);
        writeBody(out);
    }

    /**
     * Returns one of the TYPE_ constants; writeMessage writes it as a single byte.
     */
    abstract int getMessageType();

    /**
     * Must equal exactly the number of bytes writeBody emits, without the four header bytes that
     * writeMessage adds.
     */
    abstract int getBodyLength();

    abstract void writeBody(HandshakeOutputStream out) throws IOException;

    /**
     * Prints a one-line summary and, when debugging is on, more detail; it does not change the
     * message.
     */
    abstract void printContents(PrintStream out) throws IOException;

    /**
     * Carries the verify data that closes a handshake. The sending side computes it at
     * construction from the handshake hashes and master secret; the receiving side reads it and
     * calls verify, which recomputes the expected value for the peer's side and compares. The
     * protocol version and cipher suite kept here pick which of three derivations
     * computeVerifyData uses.
     */
    static final class Finished extends HandshakeMessage {

        /**
         * Side codes for computeVerifyData; any other value makes it throw RuntimeException.
         */
        static final int SIDE_CLIENT = 1;
        static final int SIDE_SERVER = 2;
        /**
         * Labels mixed into the keyed digests only in the derivation for versions below TLS 1.0;
         * newer versions use the text labels from strings instead.
         */
        private static final byte[] clientLabel;
        private static final byte[] serverLabel;
        private byte[] verifyData;
        private ProtocolVersion protocolVersion;
        private CipherSuite cipherSuite;
        private static final String[] strings;

        static {
            strings = decodeAll(20, 8, 119, 106, 51,
                    "", "", "", "", "", "", "", "", "", "", "", "", "");
            clientLabel = new byte[]{};
            serverLabel = new byte[]{};
        }

        @Override
        int getMessageType() {
            return TYPE_FINISHED;
        }

        /**
         * Verify data is computed at once from the current state of handshakeHashes, so the hashes
         * must already cover every message that precedes this Finished.
         */
        Finished(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, int side, SecretKey masterKey, CipherSuite cipherSuite) {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            this.verifyData = this.computeVerifyData(handshakeHashes, side, masterKey);
        }

        Finished(ProtocolVersion protocol, HandshakeInputStream input, CipherSuite cipherSuite) throws IOException {
            this.protocolVersion = protocol;
            this.cipherSuite = cipherSuite;
            // 12 bytes for TLS 1.0 and later, matching the PRF output length requested in
            // computeVerifyData, and 36 bytes (16 MD5 plus 20 SHA-1) for older versions.
            int len = protocol.value >= ProtocolVersion.TLS10.value ? 12 : 36;
            this.verifyData = new byte[len];
            input.read(this.verifyData);
        }

        /**
         * Recomputes the value the given side should have sent and compares it with the received
         * bytes; arrays of different length compare as not equal.
         */
        boolean verify(HandshakeHashes handshakeHashes, int side, SecretKey masterKey) {
            byte[] myVerifyData = this.computeVerifyData(handshakeHashes, side, masterKey);
            return MessageDigest.isEqual(myVerifyData, this.verifyData);
        }

        byte[] getVerifyData() {
            return this.verifyData;
        }

        /**
         * Chooses a label for the side, then one of three paths: TLS 1.2 and later run the cipher
         * suite's PRF over the single verify hash; TLS 1.0 and 1.1 run the PRF selected by
         * strings[11] over the MD5 and SHA-1 hashes joined together; older versions compute keyed
         * MD5 and SHA digests directly. Crypto failures surface as unchecked RuntimeException, so
         * callers see no checked exception.
         */
        private byte[] computeVerifyData(HandshakeHashes handshakeHashes, int side, SecretKey masterKey) {
            byte[] sslLabel;
            String tlsLabel;
            if (side == SIDE_CLIENT) {
                sslLabel = clientLabel;
                tlsLabel = strings[4];
            } else {
                // A side that is neither SIDE_CLIENT nor SIDE_SERVER is a caller error and fails
                // fast with the bad value in the message.
                if (side != SIDE_SERVER) {
                    throw new RuntimeException(strings[6] + side);
                }
                sslLabel = serverLabel;
                tlsLabel = strings[5];
            }
            if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
                try {
                    byte[] hash;
                    String prf;
                    CipherSuite.CipherSpec spec;
                    if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                        // From TLS 1.2 the PRF algorithm, hash length and block size come from the
                        // negotiated cipher suite's spec.
                        hash = handshakeHashes.getVerifyHash();
                        prf = strings[7];
                        spec = this.cipherSuite.cipherSpec;
                    } else {
                        MessageDigest md5Clone = handshakeHashes.getMd5();
                        MessageDigest shaClone = handshakeHashes.getSha();
                        // Layout is MD5 in bytes 0 to 15 and SHA-1 in bytes 16 to 35; P_NONE
                        // supplies the PRF settings for these versions instead of the cipher
                        // suite.
                        hash = new byte[36];
                        md5Clone.digest(hash, 0, 16);
                        shaClone.digest(hash, 16, 20);
                        prf = strings[11];
                        spec = CipherSuite.CipherSpec.P_NONE;
                    }
                    String prfAlg = spec.getPrfAlgorithm();
                    int prfHash = spec.getPrfHashLength();
                    int prfBytes = spec.getPrfBlockSize();
                    // The requested output length of 12 is what the parsing constructor reads for
                    // TLS 1.0 and later.
                    TlsPrfParameterSpec params = new TlsPrfParameterSpec(masterKey, tlsLabel, hash, 12, prfAlg, prfHash, prfBytes);
                    KeyGenerator prfGen = CryptoFactory.getKeyGenerator(prf);
                    prfGen.init(params);
                    // Provider output goes to standard output and only when the debug handle
                    // exists and the option named by strings[8] is on.
                    if (debug != null && Debug.isOn(strings[8])) {
                        System.out.println(strings[9] + prfGen.getProvider());
                    }
                    SecretKey prfKey = prfGen.generateKey();
                    // The PRF result is delivered as a generated key; its encoded bytes are the
                    // verify data.
                    return prfKey.getEncoded();
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(strings[12], e);
                }
            }
            // Path for versions below TLS 1.0: each running hash gets the side label, then
            // updateDigestWithKey adds the keyed inner round and prepares the outer one, so the
            // final digest calls below yield the outer hashes.
            MessageDigest md5Clone = handshakeHashes.getMd5();
            MessageDigest shaClone = handshakeHashes.getSha();
            updateDigest(md5Clone, sslLabel, md5InnerPad, md5OuterPad, masterKey);
            updateDigest(shaClone, sslLabel, shaInnerPad, shaOuterPad, masterKey);
            // 16 bytes of MD5 followed by 20 bytes of SHA, giving the 36-byte length the parser
            // expects for these versions.
            byte[] digest = new byte[36];
            try {
                md5Clone.digest(digest, 0, 16);
                shaClone.digest(digest, 16, 20);
            } catch (DigestException digestException) {
                throw new RuntimeException(strings[10], digestException);
            }
            return digest;
        }

        /**
         * The label is added before the key material so it falls inside the inner hash of
         * updateDigestWithKey.
         */
        private static void updateDigest(MessageDigest md, byte[] sslLabel, byte[] pad1, byte[] pad2, SecretKey masterKey) {
            md.update(sslLabel);
            CertificateVerify.updateDigestWithKey(md, pad1, pad2, masterKey);
        }

        @Override
        int getBodyLength() {
            // 12 or 36 depending on version, as set by either constructor.
            return this.verifyData.length;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            // The body is the raw verify data with no length prefix; the receiver derives the
            // length from the version.
            out.write(this.verifyData);
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            // Prints the summary; the verify data bytes are dumped only when the option named by
            // strings[2] is on.
            out.println(strings[0]);
            if (debug != null && Debug.isOn(strings[2])) {
                Debug.println(out, strings[3], this.verifyData);
                out.println(strings[1]);
            }
        }
    }

    /**
     * Proves possession of the private key for a sent certificate by signing the handshake hashes.
     * The builder signs at construction; the parser only reads the fields, and verify later
     * recomputes the digest input with the peer's public key. From TLS 1.2 the message also
     * carries the hash and signature algorithm bytes, which the parser checks against the enabled
     * set.
     */
    static final class CertificateVerify extends HandshakeMessage {

        private byte[] signature;
        /**
         * Decides both the wire layout (algorithm pair present from TLS 1.2) and how
         * updateSignature feeds the hashes.
         */
        ProtocolVersion protocolVersion;
        /**
         * Set only for TLS 1.2 and later; stays null for older versions, where getBodyLength and
         * writeBody skip it.
         */
        private SignatureAndHashAlgorithm signatureAlgorithm = null;
        private static final String[] strings;

        static {
            strings = decodeAll(106, 22, 115, 42, 79,
                    "", "", "", "", "", "", "", "", "", "", "", "");
        }

        @Override
        int getMessageType() {
            return TYPE_CERTIFICATE_VERIFY;
        }

        /**
         * From TLS 1.2 the signer is named by sigAlgo, which must then be non-null; for older
         * versions it is chosen from the private key's algorithm by createSignature, which throws
         * SignatureException for an unrecognized key. The signature is finished within the
         * constructor, so the hashes must be complete when it runs.
         */
        CertificateVerify(ProtocolVersion version, HandshakeHashes handshakeHashes, PrivateKey privateKey, SecretKey masterKey, SecureRandom random, SignatureAndHashAlgorithm sigAlgo) throws GeneralSecurityException {
            this.protocolVersion = version;
            String algorithm = privateKey.getAlgorithm();
            TlsSignature signature;
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = sigAlgo;
                signature = new TlsSignature(this.signatureAlgorithm.getName(), version);
            } else {
                signature = CertificateVerify.createSignature(version, algorithm);
            }
            signature.initSign(privateKey, random);
            updateSignature(signature, version, handshakeHashes, algorithm, masterKey);
            this.signature = signature.sign();
        }

        CertificateVerify(HandshakeInputStream in, Collection<SignatureAndHashAlgorithm> enabledSignatureAlgorithms, ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            // Hash byte first, then signature byte, matching the order writeBody uses; an unlisted
            // pair is rejected before the signature is read.
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                int hash = in.readByte();
                int sign = in.readByte();
                this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hash, sign, 0);
                if (!enabledSignatureAlgorithms.contains(this.signatureAlgorithm)) {
                    throw new SSLHandshakeException(strings[0]);
                }
            }
            // The signature is a 16-bit length-prefixed vector in every version.
            this.signature = in.readVector16();
        }

        SignatureAndHashAlgorithm getSignatureAlgorithm() {
            return this.signatureAlgorithm;
        }

        /**
         * Mirrors the signing constructor with the public key. From TLS 1.2 it uses the algorithm
         * parsed from the message, not one chosen by the caller, so it relies on the message
         * having been parsed with a TLS 1.2 or later version; otherwise signatureAlgorithm is null
         * and getName cannot be called.
         */
        boolean verify(ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, PublicKey publicKey, SecretKey masterKey) throws GeneralSecurityException {
            String algorithm = publicKey.getAlgorithm();
            TlsSignature signature;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                signature = new TlsSignature(this.signatureAlgorithm.getName(), protocolVersion);
            } else {
                signature = CertificateVerify.createSignature(protocolVersion, algorithm);
            }
            signature.initVerify(publicKey);
            updateSignature(signature, protocolVersion, handshakeHashes, algorithm, masterKey);
            return signature.verify(this.signature);
        }

        /**
         * Maps a key algorithm name to a signature name: the hash switch narrows the candidates
         * and equals confirms the match, so a hash collision with a different name still falls
         * through to index -1. Only the three names held in strings[8], strings[5] and strings[9]
         * are accepted; anything else throws SignatureException naming the algorithm.
         */
        private static TlsSignature createSignature(ProtocolVersion protocolVersion, String algorithm) throws GeneralSecurityException {
            int index = -1;
            switch (algorithm.hashCode()) {
                case 81440:
                    if (algorithm.equals(strings[8])) {
                        index = 0;
                    }
                    break;
                case 67986:
                    if (algorithm.equals(strings[5])) {
                        index = 1;
                    }
                    break;
                case 2206:
                    if (algorithm.equals(strings[9])) {
                        index = 2;
                    }
                    break;
                default:
                    break;
            }
            switch (index) {
                case 0:
                    return new TlsSignature(strings[6], protocolVersion);
                case 1:
                    return new TlsSignature(strings[10], protocolVersion);
                case 2:
                    return new TlsSignature(strings[11], protocolVersion);
                default:
                    throw new SignatureException(strings[7] + algorithm);
            }
        }

        /**
         * Feeds the digest input for the signature. For the algorithm named by strings[4] and
         * versions below TLS 1.2, both the MD5 and SHA hashes are handed over through setDigests;
         * for other algorithms below TLS 1.2, only the finished SHA digest is fed through update.
         * Below TLS 1.0 the hashes are keyed with the master secret first. From TLS 1.2 every
         * algorithm takes the single getHash result.
         */
        private static void updateSignature(TlsSignature signature, ProtocolVersion protocolVersion, HandshakeHashes handshakeHashes, String algorithm, SecretKey masterKey) throws SignatureException {
            if (algorithm.equals(strings[4])) {
                if (protocolVersion.value < ProtocolVersion.TLS12.value) {
                    MessageDigest md5Clone = handshakeHashes.getMd5();
                    MessageDigest shaClone = handshakeHashes.getSha();
                    if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                        CertificateVerify.updateDigestWithKey(md5Clone, md5InnerPad, md5OuterPad, masterKey);
                        CertificateVerify.updateDigestWithKey(shaClone, shaInnerPad, shaOuterPad, masterKey);
                    }
                    signature.setDigests(md5Clone, shaClone);
                } else {
                    signature.update(handshakeHashes.getHash());
                }
            } else if (protocolVersion.value < ProtocolVersion.TLS12.value) {
                MessageDigest shaClone = handshakeHashes.getSha();
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    CertificateVerify.updateDigestWithKey(shaClone, shaInnerPad, shaOuterPad, masterKey);
                }
                signature.update(shaClone.digest());
            } else {
                signature.update(handshakeHashes.getHash());
            }
        }

        /**
         * Two-round keyed digest: master secret, pad1, then digest(), which finishes and resets
         * md; then master secret, pad2 and the inner result are added but not finished. The
         * caller's next digest call therefore returns hash(secret, pad2, hash(prior input, secret,
         * pad1)). The pads must match the digest, 48 bytes for MD5 and 40 for SHA.
         */
        static void updateDigestWithKey(MessageDigest md, byte[] pad1, byte[] pad2, SecretKey masterKey) {
            byte[] masterSecret = masterKey.getEncoded();
            md.update(masterSecret);
            md.update(pad1);
            byte[] temp = md.digest();
            md.update(masterSecret);
            md.update(pad2);
            md.update(temp);
        }

        @Override
        int getBodyLength() {
            // Starts at 2 for the 16-bit length prefix that writeVector16 puts before the
            // signature.
            int len = 2;
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // From TLS 1.2 adds the encoded hash and signature byte pair that writeBody writes
                // first.
                len += SignatureAndHashAlgorithm.getEncodedLength();
            }
            return len + this.signature.length;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                out.writeByte(this.signatureAlgorithm.getHash());
                out.writeByte(this.signatureAlgorithm.getSignature());
            }
            out.writeVector16(this.signature);
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[1]);
            if (debug != null && Debug.isOn(strings[2])) {
                // The algorithm name is printed only from TLS 1.2, the only case where
                // signatureAlgorithm is set.
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    out.println(strings[3] + this.signatureAlgorithm.getName());
                }
            }
        }
    }

    /**
     * Empty-bodied message that ends the server's part of the hello exchange; parsing reads
     * nothing and writing emits nothing.
     */
    static final class ServerHelloDone extends HandshakeMessage {
        private static final String text;

        static {
            text = decode("", 74, 98, 111, 21, 108);
        }

        @Override
        int getMessageType() {
            return TYPE_SERVER_HELLO_DONE;
        }

        ServerHelloDone() {
        }

        /**
         * The body is empty, so nothing is read from the stream.
         */
        ServerHelloDone(HandshakeInputStream input) {
        }

        @Override
        int getBodyLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(text);
        }
    }

    /**
     * Asks the client for a certificate, listing accepted certificate types, from TLS 1.2 accepted
     * signature algorithms, and the distinguished names of acceptable authorities. One constructor
     * builds it from local CA certificates and policy; the other parses it with length checks that
     * throw SSLProtocolException on any mismatch. getBodyLength and writeBody both walk the same
     * fields in wire order.
     */
    static final class CertificateRequest extends HandshakeMessage {

        /**
         * Certificate type codes; the building constructor sends only some of them, and
         * printContents knows them all.
         */
        static final int TYPE_RSA_SIGN = 1;
        static final int TYPE_DSS_SIGN = 2;
        static final int TYPE_RSA_FIXED_DH = 3;
        static final int TYPE_DSS_FIXED_DH = 4;
        static final int TYPE_RSA_EPHEMERAL_DH = 5;
        static final int TYPE_DSS_EPHEMERAL_DH = 6;
        static final int TYPE_ECDSA_SIGN = 64;
        static final int TYPE_RSA_FIXED_ECDH = 65;
        static final int TYPE_ECDSA_FIXED_ECDH = 66;
        private static final byte[] rsaDssCertTypes;
        private static final byte[] emptyCertTypes;
        private static final byte[] ecdsaCertTypes;
        private static final byte[] noCertTypes;
        /**
         * The certificate type list, one byte per type, written as an 8-bit length-prefixed
         * vector.
         */
        byte[] certTypes;
        DistinguishedName[] authorities;
        ProtocolVersion protocolVersion;
        private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
        /**
         * Byte length of the algorithm list as written on the wire, two bytes per entry; stays 0
         * below TLS 1.2.
         */
        private int signatureAlgorithmsLength;
        private static final String[] strings;

        static {
            strings = decodeAll(36, 19, 102, 73, 55,
                    "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "");
            rsaDssCertTypes = new byte[]{TYPE_RSA_SIGN, TYPE_DSS_SIGN};
            emptyCertTypes = new byte[]{};
            ecdsaCertTypes = new byte[]{TYPE_ECDSA_SIGN};
            noCertTypes = new byte[]{};
        }

        CertificateRequest(X509Certificate[] ca, CipherSuite.KeyExchange keyExchangeAlgo, Collection<SignatureAndHashAlgorithm> signatureSchemes, ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            // Authorities keep the order of the given CA certificates and hold each subject in
            // encoded form.
            this.authorities = new DistinguishedName[ca.length];
            for (int i = 0; i < ca.length; ++i) {
                X500Principal x500Principal = ca[i].getSubjectX500Principal();
                this.authorities[i] = new DistinguishedName(x500Principal);
            }
            // Crypto policy levels 1 and 2 request ECDSA certificates only; otherwise FIPS mode
            // requests no types, and the default requests RSA and DSS signing certificates.
            if (CryptoPolicy.level == 1 || CryptoPolicy.level == 2) {
                this.certTypes = ecdsaCertTypes;
            } else if (CryptoFactory.isFipsMode()) {
                this.certTypes = emptyCertTypes;
            } else {
                this.certTypes = rsaDssCertTypes;
            }
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // From TLS 1.2 a request without any signature algorithm cannot be encoded, so a
                // null or empty collection throws SSLProtocolException.
                if (signatureSchemes == null || signatureSchemes.isEmpty()) {
                    throw new SSLProtocolException(strings[3]);
                }
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(signatureSchemes);
                // Example: 5 algorithms with a 2-byte encoding give 10, the value writeBody puts
                // in the length field.
                this.signatureAlgorithmsLength = SignatureAndHashAlgorithm.getEncodedLength() * this.signatureAlgorithms.size();
            } else {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
            }
        }

        CertificateRequest(HandshakeInputStream input, ProtocolVersion protoVer) throws IOException {
            this.protocolVersion = protoVer;
            this.certTypes = input.readVector8();
            if (protoVer.value >= ProtocolVersion.TLS12.value) {
                // The 16-bit length must be at least 2, which forces at least one algorithm; pairs
                // are then read while two or more bytes remain.
                this.signatureAlgorithmsLength = input.readShort();
                if (this.signatureAlgorithmsLength < 2) {
                    throw new SSLProtocolException(strings[0]);
                }
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                int algorithmsLen = this.signatureAlgorithmsLength;
                int count = 0;
                while (algorithmsLen > 1) {
                    int hi = input.readByte();
                    int si = input.readByte();
                    ++count;
                    // count passes the 1-based position of each pair in the peer's list.
                    SignatureAndHashAlgorithm sigAlg = SignatureAndHashAlgorithm.of(hi, si, count);
                    this.signatureAlgorithms.add(sigAlg);
                    algorithmsLen -= 2;
                }
                // An odd length leaves one byte unread. Example: 6 yields three pairs and 0 left,
                // but 5 yields two pairs and 1 left, which throws.
                if (algorithmsLen != 0) {
                    throw new SSLProtocolException(strings[1]);
                }
            } else {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
            }
            // Each authority takes 2 length bytes plus its encoding, and getLength reports both.
            // The loop runs while at least 3 bytes remain, so 1 or 2 stray bytes, or a name that
            // runs past the declared total and drives len below zero, end with len not 0 and
            // throw. Example: total 12 with one 10-byte name gives 12 - 12 = 0.
            int len = input.readShort();
            ArrayList<DistinguishedName> v = new ArrayList<DistinguishedName>();
            while (len >= 3) {
                DistinguishedName dn = new DistinguishedName(input);
                v.add(dn);
                len -= dn.getLength();
            }
            if (len != 0) {
                throw new SSLProtocolException(strings[2]);
            }
            this.authorities = v.toArray(new DistinguishedName[v.size()]);
        }

        /**
         * Each name is converted on demand; malformed encoded bytes throw SSLProtocolException
         * from toPrincipal.
         */
        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] ret = new X500Principal[this.authorities.length];
            for (int i = 0; i < this.authorities.length; ++i) {
                ret[i] = this.authorities[i].toPrincipal();
            }
            return ret;
        }

        /**
         * Returns the internal list itself, not a copy, so changes by the caller are seen by this
         * message.
         */
        Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms() {
            return this.signatureAlgorithms;
        }

        @Override
        int getMessageType() {
            return TYPE_CERTIFICATE_REQUEST;
        }

        @Override
        int getBodyLength() {
            // 1 is the type list's length byte and 2 is the authorities list's length field.
            int len = 1 + this.certTypes.length + 2;
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // From TLS 1.2, 2 bytes for the algorithm list length plus the list itself.
                len += 2 + this.signatureAlgorithmsLength;
            }
            for (int i = 0; i < this.authorities.length; ++i) {
                // getLength already includes each name's own 2-byte prefix.
                len += this.authorities[i].getLength();
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeVector8(this.certTypes);
            if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                // Writes the stored length rather than recomputing it; both constructors keep it
                // equal to the list size times two.
                out.writeShort(this.signatureAlgorithmsLength);
                for (SignatureAndHashAlgorithm sigAlg : this.signatureAlgorithms) {
                    out.writeByte(sigAlg.getHash());
                    out.writeByte(sigAlg.getSignature());
                }
            }
            // The authorities total is recomputed here from getLength, so it always agrees with
            // what getBodyLength counted.
            int len = 0;
            for (int i = 0; i < this.authorities.length; ++i) {
                len += this.authorities[i].getLength();
            }
            out.writeShort(len);
            for (int i = 0; i < this.authorities.length; ++i) {
                this.authorities[i].write(out);
            }
        }

        /**
         * Prints the summary and, when the option named by strings[11] is on, the type names,
         * algorithm names and authorities.
         */
        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[12]);
            if (debug != null && Debug.isOn(strings[11])) {
                out.print(strings[17]);
                for (int i = 0; i < this.certTypes.length; ++i) {
                    switch (this.certTypes[i]) {
                        case TYPE_RSA_SIGN: {
                            out.print(strings[13]);
                            break;
                        }
                        case TYPE_DSS_SIGN: {
                            out.print(strings[10]);
                            break;
                        }
                        case TYPE_RSA_FIXED_DH: {
                            out.print(strings[18]);
                            break;
                        }
                        case TYPE_DSS_FIXED_DH: {
                            out.print(strings[5]);
                            break;
                        }
                        case TYPE_RSA_EPHEMERAL_DH: {
                            out.print(strings[4]);
                            break;
                        }
                        case TYPE_DSS_EPHEMERAL_DH: {
                            out.print(strings[21]);
                            break;
                        }
                        case TYPE_ECDSA_SIGN: {
                            out.print(strings[8]);
                            break;
                        }
                        case TYPE_RSA_FIXED_ECDH: {
                            out.print(strings[20]);
                            break;
                        }
                        case TYPE_ECDSA_FIXED_ECDH: {
                            out.print(strings[14]);
                            break;
                        }
                        default: {
                            // Unknown codes are printed twice, first as the signed byte and then
                            // masked to 0 to 255; example: byte 0xC8 prints -56 and then 200.
                            out.print(strings[22] + this.certTypes[i]);
                            out.print(strings[7] + (this.certTypes[i] & 0xFF));
                        }
                    }
                    // Skips the separator after the last type so it only appears between entries.
                    if (i == this.certTypes.length - 1) continue;
                    out.print(strings[19]);
                }
                out.println();
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    // opened puts the separator before every name except the first; an empty list
                    // prints only the label.
                    boolean opened = false;
                    StringBuffer sb = new StringBuffer();
                    for (SignatureAndHashAlgorithm sigAlg : this.signatureAlgorithms) {
                        if (opened) {
                            sb.append(strings[16] + sigAlg.getName());
                            continue;
                        }
                        sb.append(sigAlg.getName());
                        opened = true;
                    }
                    out.println(strings[6] + sb);
                }
                out.println(strings[9]);
                // A zero-length authority list gets its own line rather than printing nothing.
                if (this.authorities.length == 0) {
                    out.println(strings[15]);
                } else {
                    for (int i = 0; i < this.authorities.length; ++i) {
                        this.authorities[i].print(out);
                    }
                }
            }
        }
    }

    /**
     * Holds one distinguished name in encoded form, either read from a 16-bit vector or taken from
     * an X500Principal, and writes it back the same way.
     */
    static final class DistinguishedName {

        byte[] encoded;

        DistinguishedName(HandshakeInputStream input) throws IOException {
            this.encoded = input.readVector16();
        }

        DistinguishedName(X500Principal dn) {
            this.encoded = dn.getEncoded();
        }

        /**
         * Turns malformed encoded bytes, which make X500Principal throw IllegalArgumentException,
         * into an SSLProtocolException that keeps the original as its cause.
         */
        X500Principal toPrincipal() throws IOException {
            try {
                return new X500Principal(this.encoded);
            } catch (IllegalArgumentException e) {
                SSLProtocolException ex = new SSLProtocolException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        }

        int getLength() {
            // Includes the 2-byte length prefix that write emits before the encoding.
            return 2 + this.encoded.length;
        }

        void write(HandshakeOutputStream out) throws IOException {
            out.writeVector16(this.encoded);
        }

        void print(PrintStream out) throws IOException {
            // Unlike toPrincipal, malformed bytes here escape as an unchecked
            // IllegalArgumentException.
            X500Principal dn = new X500Principal(this.encoded);
            out.println("" + dn.toString() + "");
        }
    }

    /**
     * Carries the server's ephemeral EC public key for a named curve, signed over both hello
     * randoms unless the key exchange is anonymous. The building constructor encodes the point and
     * signs when given a private key; the parsing constructor rebuilds the key and verifies the
     * signature when given the server's certified public key. Only the named-curve form is written
     * or accepted.
     */
    static final class ECServerKeyExchange extends ServerKeyExchange {

        private static final int EXPLICIT_PRIME = 1;
        private static final int EXPLICIT_CHAR2 = 2;
        private static final int NAMED_CURVE = 3;
        private int namedCurve;
        private byte[] publicPoint;
        private byte[] signature;
        /**
         * The ephemeral EC key: taken from the key holder when building, rebuilt from the curve
         * and point when parsing.
         */
        private ECPublicKey publicKey;
        ProtocolVersion protocolVersion;
        /**
         * Set only when a signature exists and the version is TLS 1.2 or later.
         */
        private SignatureAndHashAlgorithm signatureAlgorithm;
        private static final String[] strings;

        static {
            strings = decodeAll(97, 108, 87, 82, 108,
                    "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "");
        }

        ECServerKeyExchange(ECKeyHolder keyHolder, PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm sigAlgo, ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.publicKey = (ECPublicKey) keyHolder.getPublicKey();
            ECParameterSpec params = this.publicKey.getParams();
            ECPoint point = this.publicKey.getW();
            // The encoded point is kept so the same bytes are signed, counted and written.
            this.publicPoint = CryptoFactory.encodePoint(point, params.getCurve());
            this.namedCurve = NamedCurves.getCurveId(params);
            // A null private key means no signature, so getBodyLength and writeBody end after the
            // point.
            if (privateKey != null) {
                TlsSignature signer;
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    this.signatureAlgorithm = sigAlgo;
                    signer = new TlsSignature(this.signatureAlgorithm.getName(), protocolVersion);
                } else {
                    String algorithm = privateKey.getAlgorithm();
                    signer = ECServerKeyExchange.createSignature(algorithm, protocolVersion);
                }
                signer.initSign(privateKey);
                this.updateSignature(signer, clientRandom, serverRandom);
                this.signature = signer.sign();
            }
        }

        /**
         * Validates in order: curve type must be the named form, the id must be supported and have
         * a name, the name must have parameters, and then the point is decoded into a key. The
         * parameter publicKey hides the field; the null check below tests the caller's certified
         * key, so a null argument skips reading and checking any signature.
         */
        ECServerKeyExchange(HandshakeInputStream input, PublicKey publicKey, byte[] clientRandom, byte[] serverRandom, Collection<SignatureAndHashAlgorithm> enabledSignatureAlgorithms, ProtocolVersion protocolVersion) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            int curveType = input.readByte();
            if (curveType != NAMED_CURVE) {
                throw new SSLHandshakeException(strings[16] + curveType);
            }
            this.namedCurve = input.readShort();
            if (!NamedCurves.isSupported(this.namedCurve)) {
                throw new SSLHandshakeException(strings[11] + this.namedCurve);
            }
            String oid = NamedCurves.getCurveName(this.namedCurve);
            if (oid == null) {
                throw new SSLHandshakeException(strings[13] + this.namedCurve);
            }
            ECParameterSpec params = CryptoFactory.getEcParameterSpec(oid);
            if (params == null) {
                throw new SSLHandshakeException(strings[14] + oid);
            }
            this.publicPoint = input.readVector8();
            ECPoint point = CryptoFactory.decodePoint(this.publicPoint, params.getCurve());
            // The key factory is named by strings[15].
            KeyFactory kf = CryptoFactory.getKeyFactory(strings[15]);
            this.publicKey = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(point, params));
            if (publicKey != null) {
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    int hi = input.readByte();
                    int si = input.readByte();
                    // The pair is checked against the enabled set before the signature bytes are
                    // read.
                    this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hi, si, 0);
                    if (!enabledSignatureAlgorithms.contains(this.signatureAlgorithm)) {
                        throw new SSLHandshakeException(strings[12]);
                    }
                }
                this.signature = input.readVector16();
                TlsSignature signature;
                // The verifier is named by the parsed algorithm from TLS 1.2, otherwise chosen
                // from the certified key's algorithm.
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    signature = new TlsSignature(this.signatureAlgorithm.getName(), protocolVersion);
                } else {
                    String algorithm = publicKey.getAlgorithm();
                    signature = ECServerKeyExchange.createSignature(algorithm, protocolVersion);
                }
                signature.initVerify(publicKey);
                this.updateSignature(signature, clientRandom, serverRandom);
                // A failed check throws SSLKeyException rather than returning, so a constructed
                // object with a key always passed verification.
                if (!signature.verify(this.signature)) {
                    throw new SSLKeyException(strings[10]);
                }
            }
        }

        ECPublicKey getPublicKey() {
            return this.publicKey;
        }

        /**
         * Maps a key algorithm to a signature name by hash, then equals; only the names in
         * strings[4] and strings[3] are accepted, and others throw NoSuchAlgorithmException.
         */
        private static TlsSignature createSignature(String algorithm, ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
            int index = -1;
            switch (algorithm.hashCode()) {
                case 2206:
                    if (algorithm.equals(strings[4])) {
                        index = 0;
                    }
                    break;
                case 81440:
                    if (algorithm.equals(strings[3])) {
                        index = 1;
                    }
                    break;
                default:
                    break;
            }
            switch (index) {
                case 0:
                    return new TlsSignature(strings[0], protocolVersion);
                case 1:
                    return new TlsSignature(strings[2], protocolVersion);
                default:
                    throw new NoSuchAlgorithmException(strings[1]);
            }
        }

        /**
         * Signs the randoms followed by the parameter bytes exactly as writeBody lays them out:
         * curve type, the 2-byte id high byte first, the 1-byte point length and the point.
         * Example: id 0x0117 feeds 0x01 then 0x17.
         */
        private void updateSignature(TlsSignature sig, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            sig.update(clientRandom);
            sig.update(serverRandom);
            sig.update((byte) NAMED_CURVE);
            sig.update((byte) (this.namedCurve >> 8));
            sig.update((byte) this.namedCurve);
            sig.update((byte) this.publicPoint.length);
            sig.update(this.publicPoint);
        }

        @Override
        int getBodyLength() {
            int sigLen = 0;
            if (this.signature != null) {
                sigLen = 2 + this.signature.length;
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    sigLen += SignatureAndHashAlgorithm.getEncodedLength();
                }
            }
            // 4 counts the curve type byte, the 2 id bytes and the point's 1-byte length prefix.
            return 4 + this.publicPoint.length + sigLen;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeByte(NAMED_CURVE);
            out.writeShort(this.namedCurve);
            out.writeVector8(this.publicPoint);
            if (this.signature != null) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    out.writeByte(this.signatureAlgorithm.getHash());
                    out.writeByte(this.signatureAlgorithm.getSignature());
                }
                out.writeVector16(this.signature);
            }
        }

        /**
         * When the option named by strings[7] is on, prints whether the message is unsigned, the
         * algorithm from TLS 1.2, and the key.
         */
        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[6]);
            if (debug != null && Debug.isOn(strings[7])) {
                if (this.signature == null) {
                    out.println(strings[8]);
                } else if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    out.println(strings[9] + this.signatureAlgorithm.getName());
                }
                out.println(strings[5] + this.publicKey);
            }
        }
    }

    /**
     * Carries Diffie-Hellman prime, generator and server public value as 16-bit vectors,
     * optionally followed by a signature over the hello randoms and those values. Two constructors
     * build it, unsigned or signed, and two parse it, without or with signature checking. Parsed
     * values are validated against each other with KeyUtil.validate before being accepted.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange {

        /**
         * Unsigned big-endian bytes with no sign byte, so signed, counted and written lengths all
         * match.
         */
        private byte[] dhP;
        private byte[] dhG;
        private byte[] dhYs;
        private byte[] signature;
        private boolean paramsFlag;
        ProtocolVersion protocolVersion;
        private SignatureAndHashAlgorithm signatureAlgorithm;
        private static final String[] strings;

        static {
            strings = decodeAll(31, 61, 3, 80, 39,
                    "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "");
        }

        /**
         * Unsigned form: no signature is computed, so the body ends after the public value.
         */
        DHServerKeyExchange(DHParameters params, ProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
            this.signatureAlgorithm = null;
            this.initParams(params);
            this.signature = null;
        }

        /**
         * From TLS 1.2 the signer is named by sigAlgo; for older versions a key whose algorithm
         * matches strings[1] ignoring case uses strings[0], and any other key uses strings[2].
         */
        DHServerKeyExchange(DHParameters params, PrivateKey privateKey, byte[] clientRandom, byte[] serverRandom, SecureRandom random, SignatureAndHashAlgorithm sigAlgo, ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.initParams(params);
            TlsSignature signature;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithm = sigAlgo;
                signature = new TlsSignature(this.signatureAlgorithm.getName(), protocolVersion);
            } else {
                this.signatureAlgorithm = null;
                String keyAlgo = privateKey.getAlgorithm();
                if (keyAlgo.equalsIgnoreCase(strings[1])) {
                    signature = new TlsSignature(strings[0]);
                } else {
                    signature = new TlsSignature(strings[2]);
                }
            }
            signature.initSign(privateKey, random);
            this.updateSignature(signature, clientRandom, serverRandom);
            this.signature = signature.sign();
        }

        /**
         * Parses the three values and rejects a public value that KeyUtil.validate finds invalid
         * for the given prime and generator; no signature is read, so this form suits exchanges
         * without a server signature.
         */
        DHServerKeyExchange(HandshakeInputStream input, ProtocolVersion protocolVersion, boolean paramsFutureFlag) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.signatureAlgorithm = null;
            this.dhP = input.readVector16();
            this.dhG = input.readVector16();
            this.dhYs = input.readVector16();
            DHPublicKeySpec dhSpec = new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG));
            KeyUtil.validate(dhSpec);
            this.signature = null;
            this.paramsFlag = paramsFutureFlag;
        }

        /**
         * Reads and validates the values, then from TLS 1.2 the algorithm pair, then the
         * signature, and verifies it with the certified key. The signature is kept in a local
         * only, so the signature field stays null and getBodyLength on the parsed object counts
         * only the three values.
         */
        DHServerKeyExchange(HandshakeInputStream input, PublicKey publicKey, byte[] clientRandom, byte[] serverRandom, int keySize, Collection<SignatureAndHashAlgorithm> enabledSignatureAlgorithms, ProtocolVersion protocolVersion, boolean paramsFutureFlag) throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.dhP = input.readVector16();
            this.dhG = input.readVector16();
            this.dhYs = input.readVector16();
            DHPublicKeySpec dhSpec = new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG));
            KeyUtil.validate(dhSpec);
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                int hash = input.readByte();
                int sign = input.readByte();
                this.signatureAlgorithm = SignatureAndHashAlgorithm.of(hash, sign, 0);
                if (!enabledSignatureAlgorithms.contains(this.signatureAlgorithm)) {
                    throw new SSLHandshakeException(strings[7]);
                }
            } else {
                this.signatureAlgorithm = null;
            }
            byte[] signature = input.readVector16();
            String algorithm = publicKey.getAlgorithm();
            TlsSignature signatureObject;
            if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                signatureObject = new TlsSignature(this.signatureAlgorithm.getName(), protocolVersion);
            } else {
                // Below TLS 1.2 the verifier comes from the key algorithm: strings[5] maps to
                // strings[6], strings[4] to strings[3], and any other key throws SSLKeyException.
                int index = -1;
                switch (algorithm.hashCode()) {
                    case 67986:
                        if (algorithm.equals(strings[5])) {
                            index = 0;
                        }
                        break;
                    case 81440:
                        if (algorithm.equals(strings[4])) {
                            index = 1;
                        }
                        break;
                    default:
                        break;
                }
                switch (index) {
                    case 0:
                        signatureObject = new TlsSignature(strings[6]);
                        break;
                    case 1:
                        signatureObject = new TlsSignature(strings[3]);
                        break;
                    default:
                        throw new SSLKeyException(strings[8]);
                }
            }
            signatureObject.initVerify(publicKey);
            this.updateSignature(signatureObject, clientRandom, serverRandom);
            // Verification failure throws instead of returning, so a constructed object has passed
            // the check.
            if (!signatureObject.verify(signature)) {
                throw new SSLKeyException(strings[9]);
            }
        }

        /**
         * Signum 1 reads the bytes as positive, so a first byte of 0x80 or more is not taken as
         * negative.
         */
        BigInteger getDhP() {
            return new BigInteger(1, this.dhP);
        }

        BigInteger getDhG() {
            return new BigInteger(1, this.dhG);
        }

        BigInteger getDhYs() {
            return new BigInteger(1, this.dhYs);
        }

        /**
         * Feeds both randoms and then each value behind its 2-byte big-endian length, the same
         * bytes writeVector16 produces. Example: a 256-byte prime feeds 0x01, 0x00 and then the
         * prime.
         */
        private void updateSignature(TlsSignature sig, byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            sig.update(clientRandom);
            sig.update(serverRandom);
            int tmp = this.dhP.length;
            sig.update((byte) (tmp >> 8));
            sig.update((byte) (tmp & 0xFF));
            sig.update(this.dhP);
            tmp = this.dhG.length;
            sig.update((byte) (tmp >> 8));
            sig.update((byte) (tmp & 0xFF));
            sig.update(this.dhG);
            tmp = this.dhYs.length;
            sig.update((byte) (tmp >> 8));
            sig.update((byte) (tmp & 0xFF));
            sig.update(this.dhYs);
        }

        /**
         * toUnsignedBytes drops the sign byte, so a 2048-bit prime gives 256 bytes, not 257.
         */
        private void initParams(DHParameters params) {
            this.dhP = HandshakeMessage.toUnsignedBytes(params.getP());
            this.dhG = HandshakeMessage.toUnsignedBytes(params.getG());
            this.dhYs = HandshakeMessage.toUnsignedBytes(params.getPublicValue());
        }

        @Override
        int getBodyLength() {
            // Each of the three values carries a 2-byte length prefix.
            int len = 2 + this.dhP.length + 2 + this.dhG.length + 2 + this.dhYs.length;
            if (this.signature != null) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    len += SignatureAndHashAlgorithm.getEncodedLength();
                }
                len += this.signature.length;
                // The signature's own 2-byte prefix, added only when a signature exists.
                len += 2;
            }
            return len;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeVector16(this.dhP);
            out.writeVector16(this.dhG);
            out.writeVector16(this.dhYs);
            if (this.signature != null) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    out.writeByte(this.signatureAlgorithm.getHash());
                    out.writeByte(this.signatureAlgorithm.getSignature());
                }
                out.writeVector16(this.signature);
            }
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[15]);
            if (debug != null && Debug.isOn(strings[11])) {
                Debug.println(out, strings[13], this.dhP);
                Debug.println(out, strings[14], this.dhG);
                Debug.println(out, strings[16], this.dhYs);
                if (this.signature == null) {
                    out.println(strings[17]);
                } else {
                    if (this.protocolVersion.value >= ProtocolVersion.TLS12.value) {
                        out.println(strings[10] + this.signatureAlgorithm.getName());
                    }
                    out.println(strings[12]);
                }
            }
        }
    }

    /**
     * Carries an ephemeral RSA public key as modulus and exponent, signed over the hello randoms.
     * The builder signs at once; the parser keeps the bytes and a prepared signer, and verify
     * checks them later against the certified key. signer is shared between building, parsing and
     * verify, so its state depends on which was called last.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange {

        private byte[] modulus;
        private byte[] exponent;
        private TlsSignature signer;
        private byte[] signature;
        private static final String[] strings;

        static {
            strings = decodeAll(107, 66, 34, 105, 49,
                    "", "", "", "", "", "", "", "", "", "");
        }

        RSAServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey, ClientRandom clientRandom, ClientRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            RSAPublicKeySpec rsaKey = CryptoFactory.getRsaPublicKeySpec(ephemeralKey);
            this.modulus = HandshakeMessage.toUnsignedBytes(rsaKey.getModulus());
            this.exponent = HandshakeMessage.toUnsignedBytes(rsaKey.getPublicExponent());
            // A private key whose algorithm matches strings[7] ignoring case signs with
            // strings[6]; any other signs with strings[8].
            if (privateKey.getAlgorithm().equalsIgnoreCase(strings[7])) {
                this.signer = new TlsSignature(strings[6]);
            } else {
                this.signer = new TlsSignature(strings[8]);
            }
            this.signer.initSign(privateKey, random);
            this.updateSignature(clientRandom.bytes, serverRandom.bytes);
            this.signature = this.signer.sign();
        }

        RSAServerKeyExchange(HandshakeInputStream input, PublicKey currentKey) throws IOException, NoSuchAlgorithmException {
            // The verifier is chosen from the key type: a DSA public key uses strings[1], any
            // other key strings[0].
            if (currentKey instanceof DSAPublicKey) {
                this.signer = new TlsSignature(strings[1]);
            } else {
                this.signer = new TlsSignature(strings[0]);
            }
            this.modulus = input.readVector16();
            this.exponent = input.readVector16();
            // Only reads; nothing is checked until verify is called.
            this.signature = input.readVector16();
        }

        /**
         * Rebuilds the key from the stored bytes on each call, reading them as positive; any
         * failure is rethrown unchecked.
         */
        PublicKey getPublicKey() {
            try {
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.exponent));
                return CryptoFactory.getKeyFactory(strings[9]).generatePublic(publicKeySpec);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * initVerify prepares the signer from the parsing constructor for checking; the bytes fed
         * must match what the server signed, so the randoms must be the ones from this handshake.
         */
        boolean verify(PublicKey certifiedKey, ClientRandom clientRandom, ClientRandom serverRandom) throws GeneralSecurityException {
            this.signer.initVerify(certifiedKey);
            this.updateSignature(clientRandom.bytes, serverRandom.bytes);
            return this.signer.verify(this.signature);
        }

        /**
         * Same layout as the Diffie-Hellman form: both randoms, then each value behind its 2-byte
         * big-endian length.
         */
        private void updateSignature(byte[] clientRandom, byte[] serverRandom) throws SignatureException {
            this.signer.update(clientRandom);
            this.signer.update(serverRandom);
            int tmp = this.modulus.length;
            this.signer.update((byte) (tmp >> 8));
            this.signer.update((byte) (tmp & 0xFF));
            this.signer.update(this.modulus);
            tmp = this.exponent.length;
            this.signer.update((byte) (tmp >> 8));
            this.signer.update((byte) (tmp & 0xFF));
            this.signer.update(this.exponent);
        }

        @Override
        int getBodyLength() {
            // Three 16-bit vectors: modulus, exponent and signature, each with a 2-byte prefix.
            return 2 + this.modulus.length + 2 + this.exponent.length + 2 + this.signature.length;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeVector16(this.modulus);
            out.writeVector16(this.exponent);
            out.writeVector16(this.signature);
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[2]);
            if (debug != null && Debug.isOn(strings[3])) {
                Debug.println(out, strings[4], this.modulus);
                Debug.println(out, strings[5], this.exponent);
            }
        }
    }

    /**
     * Common parent of the three server key exchange forms, which share one type code and differ
     * only in body.
     */
    static abstract class ServerKeyExchange extends HandshakeMessage {
        @Override
        int getMessageType() {
            return TYPE_SERVER_KEY_EXCHANGE;
        }
    }

    /**
     * Carries a certificate chain as a 24-bit list of 24-bit-length DER encodings. Parsing decodes
     * each entry with a certificate factory; sending encodes lazily in getBodyLength, whose cached
     * encodings writeBody then writes, so both share encodedCertificates and totalLength.
     */
    static final class CertificateMessage extends HandshakeMessage {

        private X509Certificate[] certificates;
        private List<byte[]> encodedCertificates;
        private int totalLength;
        private static final String[] strings;

        static {
            strings = decodeAll(36, 101, 101, 113, 28,
                    "", "", "", "", "", "", "", "");
        }

        @Override
        int getMessageType() {
            return TYPE_CERTIFICATE;
        }

        /**
         * Keeps the given array itself; encoding happens later, on the first getBodyLength call.
         */
        CertificateMessage(X509Certificate[] certificates) {
            this.certificates = certificates;
        }

        CertificateMessage(HandshakeInputStream input) throws IOException {
            // Each entry costs 3 length bytes plus its encoding. Example: a total of 2006 with
            // entries of 1000 and 1000 bytes reaches 0 after two rounds.
            int certsLen = input.readUint24();
            ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>(4);
            CertificateFactory cf = null;
            while (certsLen > 0) {
                byte[] encoded = input.readVector24();
                certsLen -= 3 + encoded.length;
                try {
                    // The factory, named by strings[6] and provider strings[5], is created once on
                    // the first entry and reused.
                    if (cf == null) {
                        cf = CertificateFactory.getInstance(strings[6], strings[5]);
                    }
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
                    certList.add(cert);
                } catch (CertificateException e) {
                    SSLProtocolException ex = new SSLProtocolException(e.getMessage());
                    ex.initCause(e);
                    throw ex;
                } catch (NoSuchProviderException e) {
                    SSLException ex = new SSLException(e.getMessage());
                    ex.initCause(e);
                    throw ex;
                }
            }
            this.certificates = certList.toArray(new X509Certificate[certList.size()]);
        }

        @Override
        int getBodyLength() {
            // Encodes once and caches; totalLength starts at 3 for the list's own length field and
            // each certificate adds 3 plus its length. Example: two 1000-byte certificates give 3
            // + 1003 + 1003 = 2009.
            if (this.encodedCertificates == null) {
                this.totalLength = 3;
                this.encodedCertificates = new ArrayList<byte[]>(this.certificates.length);
                try {
                    for (X509Certificate cert : this.certificates) {
                        byte[] encoded = cert.getEncoded();
                        this.encodedCertificates.add(encoded);
                        this.totalLength += encoded.length + 3;
                    }
                } catch (CertificateEncodingException e) {
                    // Clears the cache on failure so a later call encodes again instead of using a
                    // partial list.
                    this.encodedCertificates = null;
                    throw new RuntimeException(strings[7], e);
                }
            }
            return this.totalLength;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            // Calls getBodyLength first so the cache is filled even when writeBody runs alone;
            // subtracting 3 leaves the list length without its own field.
            out.writeUint24(this.getBodyLength() - 3);
            for (byte[] encoded : this.encodedCertificates) {
                out.writeVector24(encoded);
            }
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[2]);
            if (debug != null && Debug.isOn(strings[1])) {
                for (int i = 0; i < this.certificates.length; ++i) {
                    out.println(strings[4] + i + strings[3] + this.certificates[i]);
                }
                out.println(strings[0]);
            }
        }

        X509Certificate[] getCertificates() {
            // Clones the array so callers cannot replace entries, while the certificate objects
            // are shared.
            return this.certificates.clone();
        }
    }

    /**
     * The server's hello: version, random, session id, chosen cipher suite, compression method and
     * optional extensions. Parsing decides whether extensions follow by comparing the length
     * without them to the received body length.
     */
    static final class ServerHello extends HandshakeMessage {

        ProtocolVersion protocolVersion;
        ClientRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        /**
         * Starts as an empty set, so a hello without extension bytes still has a usable extensions
         * object.
         */
        HelloExtensions extensions = new HelloExtensions();
        int reserved;
        private static final String[] strings;

        static {
            strings = decodeAll(36, 103, 67, 44, 26,
                    "", "", "", "", "", "", "");
        }

        @Override
        int getMessageType() {
            return TYPE_SERVER_HELLO;
        }

        ServerHello() {
        }

        ServerHello(HandshakeInputStream input, int messageLen) throws IOException {
            this.protocolVersion = ProtocolVersion.valueOf(input.readByte(), input.readByte());
            this.random = new ClientRandom(input);
            this.sessionId = new SessionId(input.readVector8());
            this.sessionId.setVersion(this.protocolVersion);
            this.cipherSuite = CipherSuite.forId(input.readByte(), input.readByte());
            this.compressionMethod = (byte) input.readByte();
            // getBodyLength here counts the default extensions; if it already equals messageLen,
            // no extension block follows and the default is kept.
            if (this.getBodyLength() != messageLen) {
                this.extensions = new HelloExtensions(input);
            }
        }

        @Override
        int getBodyLength() {
            // 38 counts 2 version bytes, 32 random bytes, the session id length byte, 2 cipher
            // suite bytes and the compression byte.
            return 38 + this.sessionId.getEncodedLength() + this.extensions.getLength();
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeByte(this.protocolVersion.major);
            out.writeByte(this.protocolVersion.minor);
            this.random.write(out);
            out.writeVector8(this.sessionId.getEncoded());
            // The suite id is written big-endian, high byte then low byte, matching the order read
            // by CipherSuite.forId.
            out.writeByte(this.cipherSuite.id >> 8);
            out.writeByte(this.cipherSuite.id & 0xFF);
            out.writeByte(this.compressionMethod);
            this.extensions.write(out);
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[4] + this.protocolVersion);
            // Detailed fields print only when the option named by strings[6] is on.
            if (debug != null && Debug.isOn(strings[6])) {
                out.print(strings[2]);
                this.random.print(out);
                out.print(strings[0]);
                out.println(this.sessionId);
                out.println(strings[3] + this.cipherSuite);
                out.println(strings[5] + this.compressionMethod);
                this.extensions.print(out);
                out.println(strings[1]);
            }
        }
    }

    /**
     * The client's hello: version, random, session id, offered cipher suites, compression methods
     * and extensions. The add methods append extensions before sending, and getBodyLength counts
     * whatever has been added; parsing uses the same length comparison as ServerHello to detect
     * extensions.
     */
    static final class ClientHello extends HandshakeMessage {

        ProtocolVersion protocolVersion;
        ClientRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        HelloExtensions extensions = new HelloExtensions();
        /**
         * A single zero byte, the null compression method, as the only method offered.
         */
        private static final byte[] NULL_COMPRESSION;
        private static final String[] strings;

        static {
            strings = decodeAll(103, 39, 1, 69, 84,
                    "", "", "", "", "", "", "");
            NULL_COMPRESSION = new byte[]{0};
        }

        @Override
        int getMessageType() {
            return TYPE_CLIENT_HELLO;
        }

        /**
         * The random is drawn from generator here, so each new hello gets fresh random bytes.
         */
        ClientHello(SecureRandom generator, ProtocolVersion protocolVersion, SessionId sessionId, CipherSuiteList cipherSuites) {
            this.protocolVersion = protocolVersion;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            this.random = new ClientRandom(generator);
            this.compressionMethods = NULL_COMPRESSION;
        }

        ClientHello(HandshakeInputStream input, int messageLen) throws IOException {
            this.protocolVersion = ProtocolVersion.valueOf(input.readByte(), input.readByte());
            this.random = new ClientRandom(input);
            this.sessionId = new SessionId(input.readVector8());
            this.sessionId.setVersion(this.protocolVersion);
            this.cipherSuites = new CipherSuiteList(input);
            this.compressionMethods = input.readVector8();
            // Extensions are read only when the body is longer than the fields already parsed.
            if (this.getBodyLength() != messageLen) {
                this.extensions = new HelloExtensions(input);
            }
        }

        CipherSuiteList getCipherSuites() {
            return this.cipherSuites;
        }

        /**
         * An IOException while building the server name extension is dropped, so the hello is sent
         * without it.
         */
        void addServerNameExtension(List<SNIServerName> serverNames) {
            try {
                this.extensions.add(new ServerNameExtension(serverNames));
            } catch (IOException e) {
            }
        }

        void setCipherSuites(CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }

        void addSignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
            SignatureAlgorithmsExtension algorithmsExtension = new SignatureAlgorithmsExtension(algorithms);
            this.extensions.add(algorithmsExtension);
        }

        void addEmptyExtension() {
            this.extensions.add(new EmptyExtension());
        }

        void addAlpnExtension(String[] protocols) throws SSLException {
            this.extensions.add(new AlpnExtension(protocols));
        }

        @Override
        int getBodyLength() {
            // 38 counts 2 version bytes, 32 random bytes, the session id length byte, the 2-byte
            // cipher list length and the compression list length byte; each suite adds 2 bytes.
            return 38 + this.sessionId.getEncodedLength() + this.cipherSuites.size() * 2 + this.compressionMethods.length + this.extensions.getLength();
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
            out.writeByte(this.protocolVersion.major);
            out.writeByte(this.protocolVersion.minor);
            this.random.write(out);
            out.writeVector8(this.sessionId.getEncoded());
            // Writes the suite list with its own length prefix, which getBodyLength counts as part
            // of the fixed 38.
            this.cipherSuites.writeTo(out);
            out.writeVector8(this.compressionMethods);
            this.extensions.write(out);
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(strings[0] + this.protocolVersion);
            if (debug != null && Debug.isOn(strings[5])) {
                out.print(strings[3]);
                this.random.print(out);
                out.print(strings[6]);
                out.println(this.sessionId);
                out.println(strings[2] + this.cipherSuites);
                Debug.println(out, strings[1], this.compressionMethods);
                this.extensions.print(out);
                out.println(strings[4]);
            }
        }
    }

    /**
     * Empty-bodied request from a server for a new handshake; parsing reads nothing and writing
     * emits nothing.
     */
    static final class HelloRequest extends HandshakeMessage {
        private static final String text;

        static {
            text = decode("", 121, 12, 36, 41, 37);
        }

        @Override
        int getMessageType() {
            return TYPE_HELLO_REQUEST;
        }

        HelloRequest() {
        }

        /**
         * The body is empty, so the stream is not read.
         */
        HelloRequest(HandshakeInputStream input) throws IOException {
        }

        @Override
        int getBodyLength() {
            return 0;
        }

        @Override
        void writeBody(HandshakeOutputStream out) throws IOException {
        }

        @Override
        void printContents(PrintStream out) throws IOException {
            out.println(text);
        }
    }
}
