package com.ibm.jsse2;

import java.util.HexFormat;

import javax.net.ssl.SSLProtocolException;

/**
 * The id of a session, as a hello carries it: up to 32 bytes (RFC 5246,
 * 7.4.1.2).
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    byte[] getEncoded() {
        return id.clone();
    }

    /** The length of the id, without its length byte. */
    int getEncodedLength() {
        return id.length;
    }

    /**
     * Checks the id against the version it came with: from SSLv3 on, an id
     * has at most 32 bytes.
     */
    void setVersion(ProtocolVersion version) throws SSLProtocolException {
        if (version.value >= ProtocolVersion.SSL30.value && id.length > 32) {
            throw new SSLProtocolException("Session id longer than 32 bytes: " + id.length);
        }
    }

    @Override
    public String toString() {
        return "{" + HexFormat.ofDelimiter(", ").formatHex(id) + "}";
    }
}
