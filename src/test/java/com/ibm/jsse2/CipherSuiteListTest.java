/*
 * Checks CipherSuiteList in four ways: names go in and come out in the same order, a list survives
 * a write and read through the handshake streams, the default list has the right ordering and
 * content, and EC suites are detected. Each test builds its own lists; only the two names are
 * shared.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/**
 * Cipher-suite lists as the handshake uses them: from names, on the wire,
 * the default and strong lists, and EC detection.
 */
class CipherSuiteListTest {

    private static final String[] NAMES = {
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA"
    };

    @Test
    void buildsFromNamesAndRefusesUnknownName() {
        // The names come back in the order they were given.
        assertArrayEquals(NAMES, new CipherSuiteList(NAMES).getNames());
        // An unknown name fails at construction with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(new String[] {"TLS_NO_SUCH_SUITE"}));
    }

    @Test
    void readsBackWhatItWritesAndRefusesOddLength() throws Exception {
        HandshakeOutputStream out = new HandshakeOutputStream();
        new CipherSuiteList(NAMES).writeTo(out);
        // The reader takes the length-prefixed list that writeTo produced.
        CipherSuiteList read = new CipherSuiteList(new HandshakeInputStream(out.toByteArray()));
        assertArrayEquals(NAMES, read.getNames());

        // The length prefix says 3 bytes follow, and three bytes do follow, but each suite id
        // takes two bytes, so an odd length is refused.
        byte[] odd = {0, 3, (byte) 0xC0, 0x2F, 0};
        assertThrows(SSLException.class,
                () -> new CipherSuiteList(new HandshakeInputStream(odd)));
    }

    @Test
    void defaultListIsSortedAndPermittedAndHoldsTheStrongList() {
        List<CipherSuite> suites = new ArrayList<>(CipherSuiteList.getDefault().getSuites());
        assertFalse(suites.isEmpty());
        // With a null argument, the checker still answers permits for each suite name.
        AlgorithmChecker checker = new AlgorithmChecker(null);
        for (int i = 0; i < suites.size(); i++) {
            CipherSuite s = suites.get(i);
            // Priorities must not rise along the list: each suite's priority is at most that of
            // the suite before it.
            assertTrue(i == 0 || suites.get(i - 1).priority >= s.priority, s.name);
            // Each default suite must be allowed for key agreement.
            assertTrue(checker.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), s.name, null), s.name);
            // No default suite has a null cipher or anonymous key exchange in its name.
            assertFalse(s.name.contains("_NULL_") || s.name.contains("_anon_"), s.name);
        }
        CipherSuiteList strong = CipherSuiteList.getStrong();
        // The strong list is not empty, and each of its suites is also in the default list.
        assertTrue(strong.size() > 0 && suites.containsAll(strong.getSuites()));
    }

    @Test
    void detectsEcSuites() {
        // The ECDHE suite in NAMES makes the list count as having an EC suite; a list with only a
        // DHE suite does not.
        assertTrue(new CipherSuiteList(NAMES).hasEcSuite());
        assertFalse(new CipherSuiteList(new String[] {"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"}).hasEcSuite());
    }
}
