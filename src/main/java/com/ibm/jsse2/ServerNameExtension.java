/*
 * Encodes a list of SNI names as server_name extension_data: each name becomes its type byte and
 * its encoded value behind a two-byte length, and the whole list sits behind a second two-byte
 * length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLProtocolException;

/**
 * The server_name extension (RFC 6066, 3): the names of the server, at most
 * one of each name type.
 */
final class ServerNameExtension extends HelloExtension {

    ServerNameExtension(List<SNIServerName> names) throws IOException {
        super(0, encode(names));
    }

    private static byte[] encode(List<SNIServerName> names) throws IOException {
        HandshakeOutputStream list = new HandshakeOutputStream();
        Set<Integer> types = new HashSet<>();
        for (SNIServerName name : names) {
            // Set.add gives false for a type already seen, so two names of the same type throw
            // before anything is written.
            if (!types.add(name.getType())) {
                throw new SSLProtocolException("Two server names of type " + name.getType());
            }
            list.writeByte(name.getType());
            list.writeVector16(name.getEncoded());
        }
        HandshakeOutputStream out = new HandshakeOutputStream();
        out.writeVector16(list.toByteArray());
        return out.toByteArray();
    }
}
