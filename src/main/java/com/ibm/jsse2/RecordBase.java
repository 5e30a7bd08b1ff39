package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * One inbound record, held whole in buf with its header: read from a
 * stream, decrypted in place, then read as a stream of its plaintext.
 * An SSLv2-format ClientHello is held as the TLS ClientHello that it
 * stands for (RFC 5246, E.2).
 */
class RecordBase extends ByteArrayInputStream {

    static final int HEADER_SIZE = 5;

    /** The SSLv2 error message NO-CIPHER-ERROR, as a record. */
    private static final byte[] V2_NO_CIPHER = {(byte) 0x80, 3, 0, 0, 1};

    static final Debug debug = Debug.getInstance("record");

    /** Whether a TLS record header has been seen on this connection. */
    boolean formatVerified;

    private byte contentType;
    private boolean ready;

    RecordBase() {
        super(new byte[0]);
    }

    byte contentType() {
        return contentType;
    }

    static String contentName(byte type) {
        switch (type) {
            case 20:
                return "Change Cipher Spec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                return "contentType = " + type;
        }
    }

    /**
     * True when a record has been read and decrypted and is there to read.
     */
    boolean isReady() {
        return ready;
    }

    /**
     * Refuses a record version that this code does not speak. The version
     * of an SSLv2-format hello is the highest its sender speaks.
     */
    void checkRecordVersion(ProtocolVersion version, boolean sslv2) throws SSLException {
        boolean spoken = version.major == 3
                && (sslv2 || version.value <= ProtocolVersion.TLS12.value);
        if (!spoken && !(sslv2 && version == ProtocolVersion.SSL20Hello)) {
            throw new SSLException("Unsupported record version " + version);
        }
    }

    /**
     * Reads one whole record. An SSLv2-only ClientHello is answered with
     * the SSLv2 NO-CIPHER error on out, and refused.
     */
    void read(InputStream in, OutputStream out) throws IOException {
        ready = false;
        byte[] header = new byte[HEADER_SIZE];
        readFully(in, header, 0, HEADER_SIZE);
        if (header[0] >= 20 && header[0] <= 23) {
            checkRecordVersion(ProtocolVersion.valueOf(header[1], header[2]), false);
            buf = Arrays.copyOf(header, HEADER_SIZE + (((header[3] & 0xFF) << 8) | (header[4] & 0xFF)));
            readFully(in, buf, HEADER_SIZE, buf.length - HEADER_SIZE);
            formatVerified = true;
        } else if ((header[0] & 0x80) != 0) {
            byte[] v2 = Arrays.copyOf(header, 2 + (((header[0] & 0x7F) << 8) | (header[1] & 0xFF)));
            readFully(in, v2, HEADER_SIZE, v2.length - HEADER_SIZE);
            if (header[2] != 1) {
                throw new SSLException("SSLv2 message refused: type " + header[2]);
            }
            ProtocolVersion version = ProtocolVersion.valueOf(header[3], header[4]);
            if (version.value < ProtocolVersion.SSL30.value) {
                sendRecord(out, V2_NO_CIPHER, 0, V2_NO_CIPHER.length);
                throw new SSLException("SSLv2-only ClientHello refused");
            }
            checkRecordVersion(version, true);
            buf = toClientHello(v2, version);
        } else {
            throw new SSLException("Unrecognized record: type " + header[0]);
        }
        contentType = buf[0];
        pos = HEADER_SIZE;
        count = buf.length;
    }

    /**
     * The handshake record of the TLS ClientHello that an SSLv2-format
     * ClientHello stands for: its challenge is the end of the random, and
     * its SSLv2 cipher specs are left out.
     */
    private static byte[] toClientHello(byte[] v2, ProtocolVersion version) throws IOException {
        int specsLength = ((v2[5] & 0xFF) << 8) | (v2[6] & 0xFF);
        int sessionIdLength = ((v2[7] & 0xFF) << 8) | (v2[8] & 0xFF);
        int challengeLength = ((v2[9] & 0xFF) << 8) | (v2[10] & 0xFF);
        int sessionIdStart = 11 + specsLength;
        int challengeStart = sessionIdStart + sessionIdLength;
        if (challengeStart + challengeLength != v2.length || challengeLength > 32) {
            throw new SSLException("Malformed SSLv2 ClientHello");
        }
        HandshakeOutputStream suites = new HandshakeOutputStream();
        for (int i = 11; i < sessionIdStart; i += 3) {
            if (v2[i] == 0) {
                suites.write(v2, i + 1, 2);
            }
        }
        byte[] random = new byte[32];
        System.arraycopy(v2, challengeStart, random, 32 - challengeLength, challengeLength);

        HandshakeOutputStream body = new HandshakeOutputStream();
        body.writeByte(version.major);
        body.writeByte(version.minor);
        body.write(random);
        body.writeVector8(Arrays.copyOfRange(v2, sessionIdStart, challengeStart));
        body.writeVector16(suites.toByteArray());
        body.writeVector8(new byte[] {0});
        byte[] hello = body.toByteArray();

        HandshakeOutputStream record = new HandshakeOutputStream();
        record.writeByte(22);
        record.writeByte(version.major);
        record.writeByte(version.minor);
        record.writeShort(4 + hello.length);
        record.writeByte(HandshakeMessage.TYPE_CLIENT_HELLO);
        record.writeUint24(hello.length);
        record.write(hello);
        return record.toByteArray();
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        if (in.readNBytes(b, off, len) != len) {
            throw new EOFException("Record ends early");
        }
    }

    /**
     * Sends a record to the peer.
     */
    void sendRecord(OutputStream out, byte[] source, int offset, int length) throws IOException {
        out.write(source, offset, length);
        out.flush();
    }

    /**
     * Decrypts the record in place, takes off its explicit nonce and checks
     * its MAC; after that its plaintext is there to read.
     */
    void decrypt(SequenceNumber seq, RecordCipher cipher) throws BadPaddingException {
        MacComputer mac = seq instanceof MacComputer ? (MacComputer) seq : MacComputer.DEFAULT;
        ByteBuffer bb = ByteBuffer.wrap(buf, HEADER_SIZE, count - HEADER_SIZE).slice();
        int start = 0;
        if (!cipher.isNullCipher()) {
            start = cipher.applyExplicitNonce(seq, contentType, bb);
            if (cipher.isAeadMode()) {
                bb.position(start);
            }
            cipher.decrypt(bb, mac.getMacSize());
        }
        int end = bb.limit() - mac.getMacSize();
        if (end < start) {
            throw new BadPaddingException("Record too short for its MAC");
        }
        if (mac.getMacSize() != 0) {
            byte[] expected = computeMacOnArray(contentType, buf, HEADER_SIZE + start,
                    end - start, mac, false);
            if (!MessageDigest.isEqual(expected,
                    Arrays.copyOfRange(buf, HEADER_SIZE + end, HEADER_SIZE + bb.limit()))) {
                throw new BadPaddingException("Bad record MAC");
            }
        }
        pos = HEADER_SIZE + start;
        count = HEADER_SIZE + end;
        ready = true;
    }

    /**
     * The length to MAC again after a record whose padding was taken off,
     * so that the record costs as many hash blocks as its full length would
     * have: the MAC hashes a 13-byte header and the content, and the hash
     * adds at least 9 bytes (17 for a 128-byte block) of its own padding.
     */
    int removePadding(MacComputer mac, int full, int used) {
        int block = mac.getBlockSize();
        int extra = 13 + block / 8 + 1;
        return ((full + extra) / block - (used + extra) / block) * block;
    }

    byte[] computeMacOnArray(byte type, byte[] b, int offset, int length,
            MacComputer mac, boolean hasHeader) {
        return mac.computeMac(type, b, offset, length, hasHeader);
    }
}
