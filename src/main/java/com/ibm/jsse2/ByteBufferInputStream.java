/*
 * Lets stream-based parsers read a ByteBuffer's remaining bytes; the buffer is shared, not copied,
 * so its position afterwards shows how much was consumed.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over the remaining bytes of a ByteBuffer; reading
 * advances the buffer's position.
 */
final class ByteBufferInputStream extends InputStream {

    private final ByteBuffer bb;

    ByteBufferInputStream(ByteBuffer bb) {
        this.bb = bb;
    }

    @Override
    public int read() {
        // The mask turns a negative byte into 0 to 255, so -1 only ever means the end.
        return bb.hasRemaining() ? bb.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A request for zero bytes gives 0 even at the end, as the InputStream contract requires.
        if (len == 0) {
            return 0;
        }
        if (!bb.hasRemaining()) {
            return -1;
        }
        int n = Math.min(len, bb.remaining());
        bb.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        return bb.remaining();
    }
}
