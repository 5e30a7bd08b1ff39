package com.ibm.jsse2;

/**
 * One extension of a hello (RFC 5246, 7.4.1.4): its type and its
 * extension_data, known or not.
 */
class HelloExtension {

    final int type;
    final byte[] data;

    HelloExtension(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
