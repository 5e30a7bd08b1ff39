package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An outbound record being built. Its content is written after room for
 * the header and an explicit nonce; encrypt seals it in place, and write
 * sends it, header first, and leaves the stream empty again.
 */
class BaseRecordStream extends ByteArrayOutputStream {

    static final int HEADER_SIZE = 5;

    /** One AES block: the longest explicit nonce, CBC padding or GCM tag. */
    private static final int BLOCK_SIZE = 16;

    private static final int CONTENT_START = HEADER_SIZE + BLOCK_SIZE;

    static final Debug debug = Debug.getInstance("record");

    /** The version that the records carry. */
    ProtocolVersion protocolVersion = ProtocolVersion.TLS12;

    private final byte contentType;
    private int recordStart = CONTENT_START - HEADER_SIZE;

    BaseRecordStream(byte type, int size) {
        super(CONTENT_START + size);
        contentType = type;
        count = CONTENT_START;
    }

    byte contentType() {
        return contentType;
    }

    boolean isEmpty() {
        return count == CONTENT_START;
    }

    @Override
    public synchronized void reset() {
        count = CONTENT_START;
        recordStart = CONTENT_START - HEADER_SIZE;
    }

    /**
     * Adds the content's MAC and the explicit nonce, and encrypts the
     * record in place.
     */
    void encrypt(SequenceNumber seq, RecordCipher cipher) throws IOException {
        if (seq instanceof MacComputer && ((MacComputer) seq).getMacSize() != 0) {
            byte[] mac = ((MacComputer) seq).computeMac(contentType, buf,
                    CONTENT_START, count - CONTENT_START, false);
            write(mac, 0, mac.length);
        }
        if (cipher.isNullCipher()) {
            return;
        }
        byte[] nonce = cipher.createExplicitNonce(seq, contentType, count - CONTENT_START);
        int from = CONTENT_START - nonce.length;
        System.arraycopy(nonce, 0, buf, from, nonce.length);
        recordStart = from - HEADER_SIZE;

        // a CBC nonce is encrypted as the first block, a GCM nonce is not
        int start = cipher.isAeadMode() ? CONTENT_START : from;
        buf = Arrays.copyOf(buf, count + BLOCK_SIZE);
        ByteBuffer bb = ByteBuffer.wrap(buf, start, count - start);
        cipher.encrypt(bb, buf.length);
        count = bb.limit();
    }

    /**
     * Puts the header in front of the record and sends it, or adds it to
     * the held records when hold is true; held records go first, with the
     * next record that is sent.
     */
    void write(OutputStream out, boolean hold, ByteArrayOutputStream held)
            throws IOException {
        int length = count - recordStart - HEADER_SIZE;
        buf[recordStart] = contentType;
        buf[recordStart + 1] = protocolVersion.major;
        buf[recordStart + 2] = protocolVersion.minor;
        buf[recordStart + 3] = (byte) (length >> 8);
        buf[recordStart + 4] = (byte) length;
        if (hold) {
            held.write(buf, recordStart, count - recordStart);
        } else if (held != null && held.size() != 0) {
            int heldLength = held.size();
            held.write(buf, recordStart, count - recordStart);
            write(out, held.toByteArray(), 0, held.size(), heldLength);
            held.reset();
        } else {
            write(out, buf, recordStart, count - recordStart, 0);
        }
        reset();
    }

    /**
     * Sends whole records: len bytes of b from off, the first heldLength of
     * them held records.
     */
    void write(OutputStream out, byte[] b, int off, int len, int heldLength)
            throws IOException {
        out.write(b, off, len);
        out.flush();
    }
}
