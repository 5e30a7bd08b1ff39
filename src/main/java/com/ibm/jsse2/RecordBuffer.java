package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data on its way out, and the network buffer that its records
 * are written into.
 */
final class RecordBuffer {

    /** The largest record on the wire: 2^14 bytes of data and 2048 of protection (RFC 5246, 6.2.3). */
    private static final int MAX_RECORD = 5 + 16384 + 2048;

    /** The network buffer: room for two records, as the 1/n-1 split writes them. */
    final ByteBuffer data = ByteBuffer.allocate(2 * MAX_RECORD);

    private ByteBuffer application;

    RecordBuffer(byte[] application) {
        this.application = ByteBuffer.wrap(application);
    }

    /**
     * The application bytes not yet written into a record.
     */
    int remaining() {
        return application.remaining();
    }

    /**
     * Copies the next n application bytes into the network buffer.
     */
    void fill(int n) {
        data.put(application.slice().limit(n));
        application.position(application.position() + n);
    }

    /**
     * Drops the application bytes already written into records.
     */
    void compact() {
        application = application.slice();
    }
}
