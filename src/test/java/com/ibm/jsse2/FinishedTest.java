/*
 * Builds SSLv3 Finished messages from a HandshakeHashes and a fixed master secret, writes each
 * one, reads it back and verifies it against the hashes. The steps follow a handshake's order: the
 * client's Finished is checked over the transcript before it and then hashed in. The server's
 * Finished is then made and checked over the longer transcript.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Finished under SSLv3: computed from the handshake hashes and the master
 * secret, written, read and verified, the client's and then the server's.
 */
class FinishedTest {

    /**
     * 48 bytes, the length of a master secret.
     */
    private static final SecretKey MASTER = new SecretKeySpec(new byte[48], "TlsMasterSecret");
    private static final int CLIENT = HandshakeMessage.Finished.SIDE_CLIENT;
    private static final int SERVER = HandshakeMessage.Finished.SIDE_SERVER;

    private static byte[] write(HandshakeHashes hashes, int side) throws Exception {
        return HelloMessagesTest.write(
                new HandshakeMessage.Finished(ProtocolVersion.SSL30, hashes, side, MASTER, null));
    }

    private static HandshakeMessage.Finished read(byte[] message) throws Exception {
        HandshakeMessage.Finished read = new HandshakeMessage.Finished(ProtocolVersion.SSL30,
                HelloMessagesTest.body(message, HandshakeMessage.TYPE_FINISHED), null);
        // SSLv3 verify data is an MD5 digest (16 bytes) followed by a SHA-1 digest (20 bytes), 36
        // bytes in all.
        assertEquals(36, read.getVerifyData().length);
        return read;
    }

    @Test
    void eachSideVerifiesOverTheHandshakeBeforeIt() throws Exception {
        HandshakeHashes hashes = new HandshakeHashes(CipherSuite.CipherSpec.P_NONE);
        // Some handshake bytes go into the hashes first, so the first Finished covers a non-empty
        // transcript.
        hashes.update(new byte[] {14, 0, 0, 0});
        byte[] clientMessage = write(hashes, CLIENT);
        HandshakeMessage.Finished client = read(clientMessage);
        assertTrue(client.verify(hashes, CLIENT, MASTER));

        hashes.update(clientMessage);
        // Once the client's own message is in the hashes, the transcript has changed and its
        // verify data no longer matches.
        assertFalse(client.verify(hashes, CLIENT, MASTER));
        // The server's Finished is computed over the transcript that now includes the client's
        // Finished, and it checks at SERVER.
        assertTrue(read(write(hashes, SERVER)).verify(hashes, SERVER, MASTER));
    }
}
