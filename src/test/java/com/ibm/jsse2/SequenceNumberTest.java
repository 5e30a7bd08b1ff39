/*
 * Checks the header bytes that SequenceNumber.nextRecord returns for each record. The header is
 * the 8-byte sequence, the content type, the version (for TLS, not for SSLv3), and the 2-byte
 * length. Each call uses the current count and then advances it.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SequenceNumberTest {

    @Test
    void sslv3HeaderHasNoVersionAndTheCounterCarries() {
        SequenceNumber seq = new SequenceNumber(ProtocolVersion.SSL30);
        // The length 0x102 is written big-endian as 1, 2 after the type.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 23, 1, 2},
                seq.nextRecord((byte) 23, 0x102));
        for (int i = 1; i < 256; i++) {
            seq.nextRecord((byte) 23, 0);
        }
        // One call plus 255 more make 256 records, so the next sequence is 256 and the count has
        // carried into the second-lowest byte.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, seq.getSequence());
    }

    @Test
    void tlsHeaderCarriesTheVersion() {
        SequenceNumber seq = new SequenceNumber(ProtocolVersion.TLS10);
        seq.nextRecord((byte) 22, 5);
        // The second record uses sequence 1; TLS 1.0 adds its version bytes 3, 1 before the length
        // 5.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 22, 3, 1, 0, 5},
                seq.nextRecord((byte) 22, 5));
    }

    @Test
    void noSequenceKeptGivesNoHeader() {
        // Built with no version, it keeps no sequence and returns an empty header.
        assertEquals(0, new SequenceNumber().nextRecord((byte) 23, 5).length);
    }
}
