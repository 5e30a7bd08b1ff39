package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes outbound records to the connection's output stream.
 */
final class SocketWriter {

    private final OutputStream out;

    SocketWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the buffer's remaining bytes and flushes them.
     */
    void write(ByteBuffer data) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        out.write(bytes);
        out.flush();
    }
}
