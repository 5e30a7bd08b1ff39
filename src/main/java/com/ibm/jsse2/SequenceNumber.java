package com.ibm.jsse2;

import java.util.Arrays;

class SequenceNumber {

    private static final int SHORT_LENGTH = 8 + 1 + 2;
    private static final int LONG_LENGTH = 8 + 1 + 2 + 2;

    /*
     * Record header prefix: 8 bytes sequence number (initially 0), 1 byte
     * record type, 2 bytes protocol version (long form only) and 2 bytes
     * length. An empty array means that no sequence number is kept.
     */
    private final byte bytes[];

    SequenceNumber() {
        this.bytes = new byte[0];
    }

    SequenceNumber(ProtocolVersion v) {
        if (v.value >= ProtocolVersion.TLS10.value) {
            bytes = new byte[LONG_LENGTH];
            bytes[9] = v.major;
            bytes[10] = v.minor;
        } else {
            bytes = new byte[SHORT_LENGTH];
        }
    }

    /*
     * True when the top seven bytes of the sequence number are all set.
     */
    final boolean isExhausted()
    {
        if (bytes.length == 0) {
            return false;
        }
        return (bytes[0] == (byte) 0xFF &&
                bytes[1] == (byte) 0xFF &&
                bytes[2] == (byte) 0xFF &&
                bytes[3] == (byte) 0xFF &&
                bytes[4] == (byte) 0xFF &&
                bytes[5] == (byte) 0xFF &&
                bytes[6] == (byte) 0xFF);
    }

    /*
     * True when the top two bytes of the sequence number are all set.
     */
    final boolean hasMaxPrefix()
    {
        if (bytes.length == 0) {
            return false;
        }
        return (bytes[0] == (byte) 0xFF &&
                bytes[1] == (byte) 0xFF);
    }

    // get the sequence number
    final byte[] getSequence() {
        return Arrays.copyOf(bytes, 8);
    }

    /*
     * The next record header, then advances the sequence number. The type is
     * the content type of the record
     */
    final byte[] nextRecord(byte type, int length)
    {
        byte[] rec = bytes.clone();
        if (bytes.length == 0) {
            return rec;
        }
        rec[8] = type;
        rec[rec.length - 2] = (byte) (length >> 8);
        rec[rec.length - 1] = (byte) (length);

        for (int i = 7; i >= 0; i--) {
            ++bytes[i];
            if (bytes[i] != 0) {
                break;
            }
        }

        return rec;
    }
}
