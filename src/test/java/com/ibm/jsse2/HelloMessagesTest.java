/*
 * Round-trips the hello messages and provides the write and body helpers that the other message
 * tests use. write runs a message's writeMessage into a HandshakeOutputStream. body opens the
 * bytes, checks the type byte, checks that the 24-bit length equals the bytes left, and leaves the
 * stream at the start of the body for a reading constructor. The test builds a ClientHello with
 * four extensions and reads it back. It then sends those read extensions in a ServerHello and
 * reads that back, so the extensions must keep their order and data through two round trips.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/**
 * ClientHello and ServerHello written and read back as a peer reads them,
 * with server_name, signature_algorithms, renegotiation_info and ALPN.
 */
class HelloMessagesTest {

    private static final String[] NAMES = {
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA"
    };

    static byte[] write(HandshakeMessage m) throws Exception {
        HandshakeOutputStream out = new HandshakeOutputStream();
        m.writeMessage(out);
        return out.toByteArray();
    }

    /** The body of a written message, after its type and length are checked. */
    static HandshakeInputStream body(byte[] message, int type) throws Exception {
        HandshakeInputStream in = new HandshakeInputStream(message);
        assertEquals(type, in.readByte());
        // Java evaluates arguments left to right, so the length is read first and available() then
        // counts only the body; a mismatch means the written length is wrong.
        assertEquals(in.readUint24(), in.available());
        return in;
    }

    @Test
    void hellosReadBackWithTheirExtensions() throws Exception {
        SecureRandom random = new SecureRandom();
        // A session id of 32 random bytes.
        byte[] id = new byte[32];
        random.nextBytes(id);
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(
                random, ProtocolVersion.TLS12, new SessionId(id), new CipherSuiteList(NAMES));
        // Extensions are added in this order: server_name, signature_algorithms, the empty
        // renegotiation_info, then ALPN. This is the type order 0, 13, 0xff01, 16 that
        // assertSameExtensions expects.
        hello.addServerNameExtension(List.of(new SNIHostName("www.example.com")));
        // (4, 1) is SHA256withRSA and (4, 3) is SHA256withECDSA.
        hello.addSignatureAlgorithmsExtension(List.of(
                SignatureAndHashAlgorithm.of(4, 1, 1), SignatureAndHashAlgorithm.of(4, 3, 2)));
        hello.addEmptyExtension();
        hello.addAlpnExtension(new String[] {"h2", "http/1.1"});
        // An empty protocol name is refused with SSLException; the hello still holds four
        // extensions afterwards, as the read-back check shows.
        assertThrows(SSLException.class, () -> hello.addAlpnExtension(new String[] {""}));

        HandshakeInputStream in = body(write(hello), HandshakeMessage.TYPE_CLIENT_HELLO);
        // The reading constructor is given the body length, which is all that remains in the
        // stream.
        HandshakeMessage.ClientHello readHello = new HandshakeMessage.ClientHello(in, in.available());
        assertSame(ProtocolVersion.TLS12, readHello.protocolVersion);
        assertArrayEquals(hello.random.bytes, readHello.random.bytes);
        assertArrayEquals(id, readHello.sessionId.getEncoded());
        assertArrayEquals(NAMES, readHello.getCipherSuites().getNames());
        assertSameExtensions(hello.extensions, readHello.extensions);

        HandshakeMessage.ServerHello server = new HandshakeMessage.ServerHello();
        server.protocolVersion = ProtocolVersion.TLS12;
        // ClientRandom supplies the 32 random bytes for the server too.
        server.random = new ClientRandom(random);
        server.sessionId = new SessionId(id);
        server.cipherSuite = CipherSuite.forName(NAMES[0]);
        // The server echoes the extensions it read from the client, so the second round trip
        // starts from parsed data rather than built data.
        server.extensions = readHello.extensions;
        in = body(write(server), HandshakeMessage.TYPE_SERVER_HELLO);
        HandshakeMessage.ServerHello readServer = new HandshakeMessage.ServerHello(in, in.available());
        assertSame(ProtocolVersion.TLS12, readServer.protocolVersion);
        assertArrayEquals(server.random.bytes, readServer.random.bytes);
        assertArrayEquals(id, readServer.sessionId.getEncoded());
        assertSame(server.cipherSuite, readServer.cipherSuite);
        // The result is compared with the client's original extensions, so a change made in either
        // round trip shows up.
        assertSameExtensions(hello.extensions, readServer.extensions);
    }

    private static void assertSameExtensions(HelloExtensions expected, HelloExtensions actual) {
        // The type ids must match in number and order; after that, each extension's data is
        // compared by index.
        assertEquals(List.of(0, 13, 0xff01, 16), actual.list.stream().map(e -> e.type).toList());
        for (int i = 0; i < expected.list.size(); i++) {
            assertArrayEquals(expected.list.get(i).data, actual.list.get(i).data);
        }
    }
}
