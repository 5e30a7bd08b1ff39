package com.ibm.jsse2;

/**
 * A version of SSL or TLS as it is carried in records and hellos: the
 * major and minor version bytes, their value as one number, and the
 * standard name of the version.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    /** The first version whose block cipher records carry an explicit IV. */
    static final ProtocolVersion EXPLICIT_NONCE_MIN = TLS11;

    private static final ProtocolVersion[] KNOWN = {
        SSL20Hello, SSL30, TLS10, TLS11, TLS12
    };

    /** The major version in the high byte, the minor in the low byte. */
    final int value;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
        this.name = name;
    }

    /**
     * The version of the given bytes; a pair that names no known version
     * gives a new instance.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        int value = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion v : KNOWN) {
            if (v.value == value) {
                return v;
            }
        }
        return new ProtocolVersion(value,
                "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    /**
     * The version of the given standard name.
     */
    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion v : KNOWN) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
