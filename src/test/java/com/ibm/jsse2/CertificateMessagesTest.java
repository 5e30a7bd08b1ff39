/*
 * Checks the certificate messages by writing each one through HelloMessagesTest.write and getting
 * its body back with HelloMessagesTest.body, which has already checked the type byte and the
 * length. Each body is then parsed with the message's reading constructor. A CertificateRequest
 * keeps its certificate types, signature schemes and authority names across the round trip, and it
 * is refused when it has no schemes. A Certificate message holds the certificate's encoding.
 * ServerHelloDone and HelloRequest have empty bodies, and their readers accept them.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/**
 * CertificateRequest under TLS 1.2, the Certificate message, and the empty
 * ServerHelloDone and HelloRequest.
 */
class CertificateMessagesTest {

    @Test
    void certificateRequestCarriesSchemesAndAuthorities() throws Exception {
        X509Certificate[] ca = {TestKeys.certificate("RSA")};
        // By the tables in SignatureAndHashAlgorithm, (4, 1) names SHA256withRSA and (6, 3) names
        // SHA512withECDSA; places 1 and 2 give their order in the list.
        List<SignatureAndHashAlgorithm> schemes = List.of(
                SignatureAndHashAlgorithm.of(4, 1, 1), SignatureAndHashAlgorithm.of(6, 3, 2));
        HandshakeMessage.CertificateRequest request = new HandshakeMessage.CertificateRequest(
                ca, CipherSuite.KeyExchange.ECDHE_RSA, schemes, ProtocolVersion.TLS12);
        HandshakeInputStream in = HelloMessagesTest.body(HelloMessagesTest.write(request),
                HandshakeMessage.TYPE_CERTIFICATE_REQUEST);
        HandshakeMessage.CertificateRequest read =
                new HandshakeMessage.CertificateRequest(in, ProtocolVersion.TLS12);
        assertArrayEquals(request.certTypes, read.certTypes);
        // List equality uses SignatureAndHashAlgorithm.equals, which compares only the hash and
        // signature ids, so the places the reader assigns do not matter.
        assertEquals(schemes, new ArrayList<>(read.getSignatureAlgorithms()));
        // The one authority sent is the subject of the CA certificate given to the constructor.
        assertArrayEquals(new X500Principal[] {ca[0].getSubjectX500Principal()}, read.getAuthorities());

        // Under TLS 1.2 an empty scheme list is refused when the request is built, before anything
        // is written.
        assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(
                ca, CipherSuite.KeyExchange.ECDHE_RSA, List.of(), ProtocolVersion.TLS12));
    }

    @Test
    void certificateMessageCarriesTheEncoding() throws Exception {
        X509Certificate cert = TestKeys.certificate("RSA");
        HandshakeInputStream in = HelloMessagesTest.body(HelloMessagesTest.write(
                new HandshakeMessage.CertificateMessage(new X509Certificate[] {cert})),
                HandshakeMessage.TYPE_CERTIFICATE);
        // The body starts with a three-byte length of the certificate list; with one certificate,
        // that length covers everything after it.
        assertEquals(in.available() - 3, in.readUint24());
        // The single entry is itself a 24-bit vector that holds the certificate's encoding.
        assertArrayEquals(cert.getEncoded(), in.readVector24());
    }

    @Test
    void emptyMessagesHaveEmptyBodies() throws Exception {
        HandshakeInputStream done = HelloMessagesTest.body(HelloMessagesTest.write(
                new HandshakeMessage.ServerHelloDone()), HandshakeMessage.TYPE_SERVER_HELLO_DONE);
        assertEquals(0, done.available());
        // Parsing an empty body must not throw.
        new HandshakeMessage.ServerHelloDone(done);
        HandshakeInputStream request = HelloMessagesTest.body(HelloMessagesTest.write(
                new HandshakeMessage.HelloRequest()), HandshakeMessage.TYPE_HELLO_REQUEST);
        assertEquals(0, request.available());
        new HandshakeMessage.HelloRequest(request);
    }
}
