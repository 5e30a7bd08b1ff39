package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of handshake messages: integers of one, two and three
 * bytes, and vectors with a length of one, two or three bytes in front
 * (RFC 5246, 4). toByteArray() gives the bytes written.
 */
final class HandshakeOutputStream extends OutputStream {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Override
    public void write(int b) {
        bytes.write(b);
    }

    @Override
    public void write(byte[] b) {
        bytes.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        bytes.write(b, off, len);
    }

    void writeByte(int b) {
        write(b);
    }

    void writeShort(int v) {
        write(v >> 8);
        write(v);
    }

    void writeUint24(int v) {
        write(v >> 16);
        writeShort(v);
    }

    void writeVector8(byte[] b) {
        writeByte(b.length);
        write(b);
    }

    void writeVector16(byte[] b) throws IOException {
        writeShort(b.length);
        write(b);
    }

    void writeVector24(byte[] b) {
        writeUint24(b.length);
        write(b);
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
