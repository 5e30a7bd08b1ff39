package com.ibm.jsse2;

import java.io.OutputStream;

/**
 * The parts of a connection that its records use: the writer to the
 * connection's output stream, and the choice of the 1/n-1 record split.
 */
final class TlsConnection {

    final SocketWriter socketWriter;

    TlsConnection(OutputStream out) {
        socketWriter = new SocketWriter(out);
    }

    /**
     * True when application data is split into a one-byte record and the
     * rest: a CBC cipher before TLS 1.1, whose IV the peer's attacker could
     * otherwise know from the last record.
     */
    boolean needsSplit(RecordCipher cipher, ProtocolVersion version) {
        return cipher.isCbcMode()
                && version.value < ProtocolVersion.EXPLICIT_NONCE_MIN.value;
    }
}
