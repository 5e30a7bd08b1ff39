/*
 * Signs a CertificateVerify over a HandshakeHashes transcript with the RSA test key. It then reads
 * the message with a list of enabled schemes and verifies it with the matching certificate's
 * public key over the same hashes. A read whose enabled list lacks the scheme named in the message
 * fails with SSLHandshakeException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * CertificateVerify under TLS 1.2: signed over the handshake so far, read
 * and verified; an algorithm not enabled is refused.
 */
class CertificateVerifyTest {

    @Test
    void signedReadAndVerifiedUnlessNotEnabled() throws Exception {
        HandshakeHashes hashes = new HandshakeHashes(CipherSuite.CipherSpec.P_SHA256);
        hashes.update(new byte[] {1, 0, 0, 2, 3, 3});
        // By the SignatureAndHashAlgorithm tables, (4, 1) is SHA256withRSA; place 0 marks a pair
        // that came alone.
        SignatureAndHashAlgorithm sha256WithRsa = SignatureAndHashAlgorithm.of(4, 1, 0);
        byte[] message = HelloMessagesTest.write(new HandshakeMessage.CertificateVerify(
                ProtocolVersion.TLS12, hashes, TestKeys.privateKey("RSA"), null,
                new SecureRandom(), sha256WithRsa));

        // The enabled list holds SHA512withRSA and SHA256withRSA at places 1 and 2; the message's
        // pair matches the second because equality ignores the place.
        HandshakeMessage.CertificateVerify read = new HandshakeMessage.CertificateVerify(
                HelloMessagesTest.body(message, HandshakeMessage.TYPE_CERTIFICATE_VERIFY),
                List.of(SignatureAndHashAlgorithm.of(6, 1, 1), sha256WithRsa), ProtocolVersion.TLS12);
        PublicKey key = TestKeys.certificate("RSA").getPublicKey();
        // The same hashes object serves both signing and verifying, so both sides see the same
        // transcript.
        assertTrue(read.verify(ProtocolVersion.TLS12, hashes, key, null));

        // Only SHA512withRSA is enabled here, so the SHA256withRSA that the message carries is
        // refused while reading.
        assertThrows(SSLHandshakeException.class, () -> new HandshakeMessage.CertificateVerify(
                HelloMessagesTest.body(message, HandshakeMessage.TYPE_CERTIFICATE_VERIFY),
                List.of(SignatureAndHashAlgorithm.of(6, 1, 1)), ProtocolVersion.TLS12));
    }
}
