/*
 * Holds the 32-byte hello random, either made fresh from a SecureRandom or read from a hello, and
 * writes or prints it unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The random of a hello (RFC 5246, 7.4.1.2): four bytes of gmt_unix_time,
 * then 28 random bytes.
 */
final class ClientRandom {

    final byte[] bytes = new byte[32];

    ClientRandom(SecureRandom random) {
        // All 32 bytes are filled first; the loop then overwrites the first four with the seconds,
        // high byte first, so 0x01020304 becomes 01 02 03 04.
        random.nextBytes(bytes);
        int time = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (time >>> (24 - 8 * i));
        }
    }

    ClientRandom(HandshakeInputStream in) throws IOException {
        in.read(bytes);
    }

    void write(HandshakeOutputStream out) {
        out.write(bytes);
    }

    void print(PrintStream out) {
        out.println(HexFormat.ofDelimiter(" ").formatHex(bytes));
    }
}
