/*
 * Drives the record layer end to end. RecordOutputStream writes records, either to the socket
 * through the TlsConnection's writer or into a RecordBuffer. InputRecord reads them back with
 * readRecord and decrypts them with decryptRecord to get the plaintext. Each direction gets its
 * own RecordCipher and SequenceNumber, built the same way, so writer and reader start at the same
 * count with the same key. The socket is a ByteArrayOutputStream shared by all tests in an
 * instance, so tests that inspect it reset it first. The remaining tests cover packet-length
 * detection and SSLv2-format hellos.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordLayerTest {

    /**
     * The same AES key is used for writing and reading, so a record encrypted here decrypts with a
     * second cipher built from it.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

    private final ByteArrayOutputStream socket = new ByteArrayOutputStream();
    /**
     * Whatever the record layer writes to the connection ends up in socket.
     */
    private final TlsConnection connection = new TlsConnection(socket);

    private static RecordCipher cipher(String transformation, ProtocolVersion version,
            boolean encrypt) throws Exception {
        if (transformation == null) {
            return RecordCipher.NULL;
        }
        // GCM gets a 4-byte IV and CBC a 16-byte one, the size of one AES block.
        byte[] iv = new byte[transformation.contains("GCM") ? 4 : 16];
        return new RecordCipher(version, transformation, KEY, iv, new SecureRandom(), encrypt);
    }

    private static byte[] sslv2Hello(int major, int minor) {
        byte[] hello = {(byte) 0x80, 31, 1, (byte) major, (byte) minor, 0, 6, 0, 0, 0, 16,
            7, 0, (byte) 0xC0, 0, (byte) 0xC0, 0x2F};
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 9);
        // The 17 header bytes and a 16-byte challenge of 9s fill the 33-byte buffer exactly.
        return ByteBuffer.allocate(33).put(hello).put(challenge).array();
    }

    @Test
    void packetLengths() throws Exception {
        InputRecord in = new InputRecord(connection);
        // Four bytes are fewer than a five-byte header, so the length is not known yet and -1 is
        // returned.
        assertEquals(-1, in.getPacketLength(ByteBuffer.wrap(new byte[] {22, 3, 3, 0})));
        // An SSLv2-format hello counts its two-byte header plus the 31 bytes the header states, 33
        // in all.
        assertEquals(33, in.getPacketLength(ByteBuffer.wrap(sslv2Hello(3, 3))));
        // Five bytes that form no recognized header are refused.
        assertThrows(SSLException.class,
                () -> in.getPacketLength(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5})));
        // Length bytes 1, 0 give 0x100 body bytes; adding the 5-byte header makes 0x105.
        assertEquals(0x105, in.getPacketLength(ByteBuffer.wrap(new byte[] {22, 3, 3, 1, 0})));
        // A header with version bytes 4, 0 is refused.
        assertThrows(SSLException.class,
                () -> in.getPacketLength(ByteBuffer.wrap(new byte[] {22, 4, 0, 0, 5})));
    }

    @Test
    void handshakeRecordReachesTheSocketAndReadsBack() throws Exception {
        for (String transformation : new String[] {null, "AES/GCM/NoPadding"}) {
            // The socket still holds the previous pass's bytes; resetting it keeps the read-back
            // to this pass's record.
            socket.reset();
            HandshakeOutputStream message = new HandshakeOutputStream();
            new HandshakeMessage.ServerHelloDone().writeMessage(message);
            RecordOutputStream out = new RecordOutputStream((byte) 22, connection);
            out.write(message.toByteArray());
            // writeRecord seals the buffered message with the cipher and sequence and sends it
            // through the connection.
            out.writeRecord(new SequenceNumber(ProtocolVersion.TLS12),
                    cipher(transformation, ProtocolVersion.TLS12, true));
            // The first byte on the wire is the record's content type, 22, as given to
            // RecordOutputStream.
            assertEquals(22, socket.toByteArray()[0]);

            InputRecord in = new InputRecord(connection);
            ByteBuffer wire = ByteBuffer.wrap(socket.toByteArray());
            // readRecord takes one record from the wire, and decryptRecord opens it with a
            // matching cipher and a new sequence that starts at the same count.
            in.decryptRecord(new SequenceNumber(ProtocolVersion.TLS12),
                    cipher(transformation, ProtocolVersion.TLS12, false), in.readRecord(wire));
            assertEquals(22, in.contentType());
            assertArrayEquals(message.toByteArray(), in.readAllBytes());
            // Nothing is left on the wire, so the message went out as a single record.
            assertEquals(0, wire.remaining());
        }
    }

    @Test
    void applicationDataFragmentsReadBack() throws Exception {
        byte[] text = "application data, in records".getBytes(StandardCharsets.UTF_8);
        // Each case gives the transformation, the version, and the number of records the text must
        // arrive in.
        Object[][] cases = {
            {null, ProtocolVersion.TLS12, 1},
            {"AES/GCM/NoPadding", ProtocolVersion.TLS12, 1},
            {"AES/CBC/NoPadding", ProtocolVersion.TLS10, 2},    // the 1/n-1 split
            {"AES/CBC/NoPadding", ProtocolVersion.TLS11, 1},
        };
        for (Object[] c : cases) {
            ProtocolVersion version = (ProtocolVersion) c[1];
            RecordOutputStream out = new RecordOutputStream((byte) 23, connection);
            // The stream's version and the cipher together decide TlsConnection.needsSplit. TLS
            // 1.0 with CBC is split into a one-byte record and the rest, which gives two records.
            // TLS 1.1 with CBC stays whole, as does GCM.
            out.protocolVersion = version;
            RecordBuffer buffer = new RecordBuffer(text);
            out.writeFragments(buffer, new SequenceNumber(version),
                    cipher((String) c[0], version, true));
            // writeFragments leaves the buffer positioned after what it wrote; flipping it makes
            // those bytes readable from the start.
            buffer.data.flip();

            InputRecord in = new InputRecord(connection);
            in.formatVerified = true;
            // One sequence serves the whole loop, so each record read advances it just as the
            // writer's did.
            SequenceNumber seq = new SequenceNumber(version);
            RecordCipher decrypter = cipher((String) c[0], version, false);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int records = 0;
            // Records are read until the buffer is empty, counting them and joining their
            // plaintext.
            while (buffer.data.hasRemaining()) {
                ByteBuffer plain = in.decryptRecord(seq, decrypter, in.readRecord(buffer.data));
                byte[] b = new byte[plain.remaining()];
                plain.get(b);
                received.write(b);
                records++;
            }
            assertEquals(c[2], records, String.valueOf(c[0]));
            assertArrayEquals(text, received.toByteArray());
        }
    }

    @Test
    void changedGcmRecordIsRefused() throws Exception {
        RecordOutputStream out = new RecordOutputStream((byte) 23, connection);
        // 100 bytes of plaintext make one record.
        RecordBuffer buffer = new RecordBuffer(new byte[100]);
        out.writeFragments(buffer, new SequenceNumber(ProtocolVersion.TLS12),
                cipher("AES/GCM/NoPadding", ProtocolVersion.TLS12, true));
        buffer.data.flip();
        // Byte 20 lies past the 5-byte header, inside the sealed body, so the GCM tag check fails
        // on decryption.
        buffer.data.put(20, (byte) (buffer.data.get(20) ^ 1));

        InputRecord in = new InputRecord(connection);
        in.formatVerified = true;
        // readRecord still accepts the changed record; the change is found only on decryption.
        ByteBuffer record = in.readRecord(buffer.data);
        assertThrows(BadPaddingException.class, () -> in.decryptRecord(
                new SequenceNumber(ProtocolVersion.TLS12),
                cipher("AES/GCM/NoPadding", ProtocolVersion.TLS12, false), record));
    }

    @Test
    void sslv2ClientHelloReadsAsClientHello() throws Exception {
        InputRecord in = new InputRecord(connection);
        // The SSLv2 hello goes through with no cipher and a SequenceNumber that keeps no sequence.
        in.decryptRecord(new SequenceNumber(), RecordCipher.NULL,
                in.readRecord(ByteBuffer.wrap(sslv2Hello(3, 3))));
        // The reader turns the hello into a TLS handshake message: a type byte, a 24-bit length
        // and a ClientHello body.
        HandshakeInputStream message = new HandshakeInputStream(in.readAllBytes());
        assertEquals(HandshakeMessage.TYPE_CLIENT_HELLO, message.readByte());
        HandshakeMessage.ClientHello hello =
                new HandshakeMessage.ClientHello(message, message.readUint24());

        // The hello was built with version bytes 3, 3, and they read as TLS 1.2.
        assertEquals(ProtocolVersion.TLS12, hello.protocolVersion);
        // Of the cipher specs in the hello, only this one suite is kept.
        assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
                hello.getCipherSuites().getNames());
        byte[] random = new byte[32];
        // The 16-byte challenge lands at the end of the 32-byte random, in bytes 16 to 31, with
        // zeros before it.
        Arrays.fill(random, 16, 32, (byte) 9);
        assertArrayEquals(random, hello.random.bytes);
        // The converted message is consumed exactly.
        assertEquals(0, message.available());
    }

    @Test
    void sslv2OnlyHelloIsAnsweredAndRefused() throws Exception {
        InputRecord in = new InputRecord(connection);
        // With version bytes 0, 2 the hello is refused, and before throwing, the reader writes a
        // five-byte reply to the socket.
        assertThrows(SSLException.class,
                () -> in.readRecord(ByteBuffer.wrap(sslv2Hello(0, 2))));
        assertArrayEquals(new byte[] {(byte) 0x80, 3, 0, 0, 1}, socket.toByteArray());
        socket.reset();
        // sendRecord writes the given count of bytes from the offset: here, the three bytes from
        // index 1.
        in.sendRecord(socket, new byte[] {9, 21, 3, 3}, 1, 3);
        assertArrayEquals(new byte[] {21, 3, 3}, socket.toByteArray());

        byte[] serverHello = sslv2Hello(3, 3);
        // The third byte, which is 1 in the hello built above, is set to 4, and the reader refuses
        // the result.
        serverHello[2] = 4;
        assertThrows(SSLException.class,
                () -> new InputRecord(connection).readRecord(ByteBuffer.wrap(serverHello)));
    }
}
