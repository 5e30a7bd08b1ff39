package com.ibm.jsse2;

/**
 * The renegotiation_info extension of an initial handshake (RFC 5746, 3.2):
 * an empty renegotiated_connection.
 */
final class EmptyExtension extends HelloExtension {

    EmptyExtension() {
        super(0xff01, new byte[1]);
    }
}
