package com.ibm.jsse2;

import java.io.InputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * Reads the fields of handshake messages from their bytes: integers of one,
 * two and three bytes, and vectors with a length of one, two or three bytes
 * in front (RFC 5246, 4). Reading past the end throws an SSLException.
 */
final class HandshakeInputStream extends InputStream {

    private final byte[] data;
    private int pos;

    HandshakeInputStream(byte[] data) {
        this.data = data;
    }

    @Override
    public int read() throws SSLException {
        return readByte();
    }

    @Override
    public int read(byte[] b, int off, int len) throws SSLException {
        need(len);
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }

    @Override
    public int available() {
        return data.length - pos;
    }

    int readByte() throws SSLException {
        need(1);
        return data[pos++] & 0xFF;
    }

    int readShort() throws SSLException {
        return (readByte() << 8) | readByte();
    }

    int readUint24() throws SSLException {
        return (readByte() << 16) | readShort();
    }

    byte[] readVector8() throws SSLException {
        return readBytes(readByte());
    }

    byte[] readVector16() throws SSLException {
        return readBytes(readShort());
    }

    byte[] readVector24() throws SSLException {
        return readBytes(readUint24());
    }

    private byte[] readBytes(int len) throws SSLException {
        need(len);
        pos += len;
        return Arrays.copyOfRange(data, pos - len, pos);
    }

    private void need(int len) throws SSLException {
        if (len > data.length - pos) {
            throw new SSLException("Handshake data too short: " + len
                    + " bytes wanted, " + (data.length - pos) + " left");
        }
    }
}
