package com.ibm.jsse2;

import java.io.IOException;

/**
 * The connection that an SSLInputStream reads its records from.
 */
interface SSLConnection {

    boolean isClosed();

    /**
     * The bytes received but not yet read into a record.
     */
    int bytesBuffered();

    /**
     * Reads the next record into the given one, decrypted.
     */
    void readRecord(RecordBase record) throws IOException;

    void handleException(Exception e) throws IOException;

    void close() throws IOException;
}
