package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension (RFC 5246, 7.4.1.4.1): the hash and
 * signature pairs a peer accepts, in order of preference.
 */
final class SignatureAlgorithmsExtension extends HelloExtension {

    SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
        super(13, encode(algorithms));
    }

    private static byte[] encode(Collection<SignatureAndHashAlgorithm> algorithms) {
        HandshakeOutputStream out = new HandshakeOutputStream();
        out.writeShort(algorithms.size() * SignatureAndHashAlgorithm.getEncodedLength());
        for (SignatureAndHashAlgorithm a : algorithms) {
            out.writeByte(a.getHash());
            out.writeByte(a.getSignature());
        }
        return out.toByteArray();
    }
}
