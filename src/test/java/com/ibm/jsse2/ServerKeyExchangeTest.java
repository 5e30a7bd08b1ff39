/*
 * Checks the TLS 1.2 ServerKeyExchange messages. DH parameters are written unsigned and read with
 * the anonymous reader. They are then signed with a fresh RSA key and read with the reader that
 * checks the signature over the two randoms and the parameters; a changed parameter byte must make
 * that read fail. An EC message is written and taken apart field by field, and its signature is
 * checked with a plain JCA Signature over the same bytes, which ties the signed content to the
 * layout on the wire.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

/**
 * ServerKeyExchange under TLS 1.2: DH anonymous and signed, written, read and
 * verified; EC signed, written.
 */
class ServerKeyExchangeTest {

    private final SecureRandom random = new SecureRandom();
    /**
     * Both randoms come from ClientRandom. The writer and the reader must get the same two arrays
     * in the same order, or the signatures will not match.
     */
    private final byte[] clientRandom = new ClientRandom(random).bytes;
    private final byte[] serverRandom = new ClientRandom(random).bytes;

    @Test
    void dhParamsReadBackAndTheSignedOnesVerify() throws Exception {
        DHParameters dh = new DHParameters(2048, random);
        HandshakeInputStream in = HelloMessagesTest.body(HelloMessagesTest.write(
                new HandshakeMessage.DHServerKeyExchange(dh, ProtocolVersion.TLS12)),
                HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE);
        HandshakeMessage.DHServerKeyExchange anon =
                new HandshakeMessage.DHServerKeyExchange(in, ProtocolVersion.TLS12, false);
        // The anonymous reader gives back p, g and Ys as the DHParameters had them.
        assertEquals(dh.getP(), anon.getDhP());
        assertEquals(dh.getG(), anon.getDhG());
        assertEquals(dh.getPublicValue(), anon.getDhYs());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        // (4, 1) is SHA256withRSA.
        SignatureAndHashAlgorithm sha256WithRsa = SignatureAndHashAlgorithm.of(4, 1, 0);
        byte[] signed = HelloMessagesTest.write(new HandshakeMessage.DHServerKeyExchange(dh,
                rsa.getPrivate(), clientRandom, serverRandom, random, sha256WithRsa, ProtocolVersion.TLS12));
        HandshakeMessage.DHServerKeyExchange read = readSigned(signed, rsa, sha256WithRsa);
        assertEquals(dh.getPublicValue(), read.getDhYs());

        // the last byte of Ys, before the algorithm pair, the length and 256 signature bytes
        signed[signed.length - 261] ^= 1;
        // A 2048-bit RSA key gives a 256-byte signature. After Ys come the 2 algorithm bytes, a
        // 2-byte length and those 256 bytes, 260 in all, so the byte at length minus 261 is the
        // last byte of Ys. The changed Ys may be refused as a key (SSLKeyException) or fail the
        // signature check (SignatureException); either outcome is accepted.
        Exception e = assertThrows(Exception.class,
                () -> readSigned(signed, rsa, sha256WithRsa));
        assertTrue(e instanceof SSLKeyException || e instanceof SignatureException, e.toString());
    }

    private HandshakeMessage.DHServerKeyExchange readSigned(byte[] message, KeyPair rsa,
            SignatureAndHashAlgorithm algorithm) throws Exception {
        // The reader gets the signer's public key, the same two randoms, and an enabled list that
        // holds only the algorithm used to sign.
        return new HandshakeMessage.DHServerKeyExchange(
                HelloMessagesTest.body(message, HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE),
                rsa.getPublic(), clientRandom, serverRandom, 2048, List.of(algorithm),
                ProtocolVersion.TLS12, false);
    }

    @Test
    void signedEcParamsVerifyWithPlainJca() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair signer = generator.generateKeyPair();
        // The message is signed with SHA256withECDSA, (4, 3), by a 256-bit EC key.
        byte[] message = HelloMessagesTest.write(new HandshakeMessage.ECServerKeyExchange(
                new ECKeyHolder(23, random), signer.getPrivate(), clientRandom, serverRandom,
                random, SignatureAndHashAlgorithm.of(4, 3, 0), ProtocolVersion.TLS12));
        HandshakeInputStream in = HelloMessagesTest.body(message, HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE);
        // The body opens with a 3, then the curve id 23 as written, then the point in an 8-bit
        // vector of 65 bytes.
        assertEquals(3, in.readByte());
        assertEquals(23, in.readShort());
        assertEquals(65, in.readVector8().length);
        // The signed parameters start after the 4-byte handshake header and run 3 + 1 + 65 bytes:
        // the type byte, the 2-byte curve id, the point's length byte and the point.
        byte[] params = Arrays.copyOfRange(message, 4, 4 + 3 + 1 + 65);
        // Next come the scheme bytes 4, 3 and then the signature as a 16-bit vector.
        assertEquals(4, in.readByte());
        assertEquals(3, in.readByte());
        byte[] signature = in.readVector16();

        Signature jca = Signature.getInstance("SHA256withECDSA");
        jca.initVerify(signer.getPublic());
        // The signature covers the client random, the server random and the parameters, in that
        // order; any change in content or order makes verify return false.
        jca.update(clientRandom);
        jca.update(serverRandom);
        jca.update(params);
        assertTrue(jca.verify(signature));
    }
}
