/*
 * Builds the body of the ALPN hello extension: each protocol name is checked and collected into
 * one list, which is then prefixed with the list's total length.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

/**
 * The application_layer_protocol_negotiation extension (RFC 7301, 3.1): the
 * protocol names, each of 1 to 255 bytes.
 */
final class AlpnExtension extends HelloExtension {

    AlpnExtension(String[] protocols) throws SSLException {
        super(16, encode(protocols));
    }

    private static byte[] encode(String[] protocols) throws SSLException {
        HandshakeOutputStream list = new HandshakeOutputStream();
        for (String protocol : protocols) {
            byte[] name = protocol.getBytes(StandardCharsets.UTF_8);
            // The limit counts UTF-8 bytes, not characters, so a 200-character name of two-byte
            // characters is 400 bytes and is refused.
            if (name.length == 0 || name.length > 255) {
                throw new SSLException("Bad application protocol name: \"" + protocol + "\"");
            }
            list.writeVector8(name);
        }
        HandshakeOutputStream out = new HandshakeOutputStream();
        byte[] names = list.toByteArray();
        // This length counts every byte the loop wrote into list; an empty protocols array gives
        // only a zero length.
        out.writeShort(names.length);
        out.write(names);
        return out.toByteArray();
    }
}
