package com.ibm.jsse2;

/**
 * A pair of a hash and a signature algorithm, by their TLS ids
 * (RFC 5246, 7.4.1.4.1), with the place it had in its list. Two of the same
 * pair are equal, whatever their places.
 */
final class SignatureAndHashAlgorithm {

    private static final String[] HASHES = {"NONE", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};
    private static final String[] SIGNATURES = {"NONE", "RSA", "DSA", "ECDSA"};

    private final int hash;
    private final int signature;
    /** The place in its list, from 1; 0 when it came alone. */
    final int sequence;

    private SignatureAndHashAlgorithm(int hash, int signature, int sequence) {
        this.hash = hash;
        this.signature = signature;
        this.sequence = sequence;
    }

    static SignatureAndHashAlgorithm of(int hash, int signature, int sequence) {
        return new SignatureAndHashAlgorithm(hash & 0xFF, signature & 0xFF, sequence);
    }

    /** The length of a pair on the wire. */
    static int getEncodedLength() {
        return 2;
    }

    int getHash() {
        return hash;
    }

    int getSignature() {
        return signature;
    }

    /** The JCA name of the signature, such as SHA256withRSA. */
    String getName() {
        return name(HASHES, hash) + "with" + name(SIGNATURES, signature);
    }

    private static String name(String[] names, int id) {
        return id < names.length ? names[id] : "Unknown" + id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignatureAndHashAlgorithm a && a.hash == hash && a.signature == signature;
    }

    @Override
    public int hashCode() {
        return hash << 8 | signature;
    }

    @Override
    public String toString() {
        return getName();
    }
}
