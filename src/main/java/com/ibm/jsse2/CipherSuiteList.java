/*
 * Holds an ordered list of cipher suites and converts it between forms: caller-supplied suite
 * objects, an array of suite names checked for availability, and the vector of two-byte suite ids
 * read from or written to a handshake stream. Shared default and strong lists are built on first
 * request from all known suites, filtered by enabled flag, priority threshold, availability,
 * support and key-agreement constraints, then sorted and cached under the class lock. Per
 * instance, the name array and the EC flag are computed on first request and cached, and
 * reorderForPolicy can replace the list according to the crypto policy level.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * A list of cipher suites, as read from or written to a handshake message.
 * 
 * @see CipherSuite
 */
final class CipherSuiteList {

    /**
     * Text constants used by index in exception messages and in reorderForPolicy's name
     * comparisons, so the order of the entries matters.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /**
     * Held by reference: the list constructor stores the caller's list as is, and iterator and
     * getSuites hand out this same list.
     */
    private ArrayList<CipherSuite> suites;
    private String[] names;
    /**
     * Cached result of hasEcSuite; null means not yet computed, and volatile makes a value written
     * by one thread visible to the others.
     */
    private volatile Boolean ecAvailable;

    CipherSuiteList(ArrayList<CipherSuite> suites) {
        this.suites = suites;
    }

    /**
     * A suite that CipherSuite.isSupported rejects causes an IllegalArgumentException, so a list
     * built this way always holds exactly one supported suite.
     */
    CipherSuiteList(CipherSuite suite) {
        if (CipherSuite.isSupported(suite)) {
            suites = new ArrayList<CipherSuite>(1);
            suites.add(suite);
        } else {
            throw new IllegalArgumentException(strings[1] + suite.toString() + strings[0]);
        }
    }

    /**
     * Resolves each name with CipherSuite.forName and keeps the given order. The first unavailable
     * suite triggers a single availability-cache refresh through touch for the whole array,
     * followed by a second check. If the suite is still unavailable, the constructor throws. A
     * null array is rejected before any work is done.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException(strings[4]);
        }
        suites = new ArrayList<CipherSuite>(names.length);
        boolean refreshed = false;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            CipherSuite suite = CipherSuite.forName(name);
            if (!suite.isAvailable()) {
                // refresh once, then check the suite again
                if (!refreshed) {
                    touch();
                    refreshed = true;
                }
                if (!suite.isAvailable()) {
                    // Stays empty unless the crypto policy is restricted or limited, so the extra
                    // message fragment appears only in those cases.
                    String supportedAlg = "";
                    if (CryptoPolicy.isRestricted() || CryptoPolicy.isLimited()) {
                        supportedAlg = strings[3];
                    }
                    throw new IllegalArgumentException(strings[5] + name + strings[2] + supportedAlg);
                }
            }
            suites.add(suite);
        }
    }

    /**
     * Reads a vector with a 16-bit length prefix and splits it into byte pairs in wire order. For
     * example, 6 bytes give 3 suites; an odd length such as 5 raises an SSLException.
     */
    CipherSuiteList(HandshakeInputStream s) throws IOException {
        byte[] buffer = s.readVector16();

        /*
         * Every cipher suite is encoded in two bytes.
         */
        if ((buffer.length & 1) != 0) {
            throw new SSLException(strings[10]);
        }
        suites = new ArrayList<CipherSuite>(buffer.length >> 1);
        for (int i = 0; i < buffer.length; i += 2) {
            // Every pair is passed to forId; this constructor does not check those ids for support
            // or availability.
            CipherSuite suite = CipherSuite.forId(buffer[i], buffer[i + 1]);
            suites.add(suite);
        }
    }

    boolean contains(CipherSuite s) {
        return suites.contains(s);
    }

    /**
     * Returns true at the first suite whose key exchange is EC, and false for an empty list. The
     * result is stored in ecAvailable, so the scan runs only while that field is null.
     */
    boolean hasEcSuite() {
        if (ecAvailable == null) {
            for (CipherSuite suite : suites) {
                if (suite.keyExchange.isEC) {
                    ecAvailable = true;
                    return true;
                }
            }
            ecAvailable = false;
        }
        return ecAvailable.booleanValue();
    }

    Iterator<CipherSuite> iterator() {
        return suites.iterator();
    }

    Collection<CipherSuite> getSuites() {
        return suites;
    }

    int size() {
        return suites.size();
    }

    /**
     * Builds the name array once under the instance lock and returns a clone, so a caller's
     * changes to its copy never reach the cache.
     */
    synchronized String[] getNames() {
        if (names == null) {
            String[] s = new String[suites.size()];
            int i = 0;
            for (CipherSuite cs : suites) {
                s[i++] = cs.name;
            }
            names = s;
        }
        return names.clone();
    }

    public String toString() {
        return suites.toString();
    }

    /**
     * Writes each 16-bit id as its high byte followed by its low byte. For example, id 0x002F
     * becomes 0x00, 0x2F. The buffer is twice the suite count and is written with a 16-bit length
     * prefix.
     */
    void writeTo(HandshakeOutputStream s) throws IOException {
        byte[] buffer = new byte[suites.size() * 2];
        int i = 0;
        for (CipherSuite suite : suites) {
            buffer[i] = (byte) (suite.id >> 8);
            buffer[i + 1] = (byte) suite.id;
            i += 2;
        }
        s.writeVector16(buffer);
    }

    /**
     * Clears only CipherSuite's availability cache so that the next isAvailable calls recompute;
     * the cached default and strong lists are kept.
     */
    static synchronized void touch() {
        CipherSuite.clearAvailableCache();
    }

    /**
     * Checked by buildSuites: only suite names that it permits for key agreement are kept.
     */
    private static AlgorithmConstraints constraints = new AlgorithmChecker(null);

    /**
     * Keeps suites that are enabled, have a priority of at least pv, are available and supported,
     * and pass the constraints, then sorts them by CipherSuite's natural order. For example, a
     * suite with priority 299 passes with pv 1 but not with pv 300.
     */
    private static CipherSuiteList buildSuites(int pv) {
        ArrayList<CipherSuite> list = new ArrayList<CipherSuite>();

        for (CipherSuite s : CipherSuite.allSuites()) {
            if (s.enabled && (s.priority >= pv) && s.isAvailable()
                && CipherSuite.isSupported(s)) {
                if (constraints.permits(
                        EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), s.name, null)) {
                    list.add(s);
                }
            }
        }
        Collections.sort(list);
        return new CipherSuiteList(list);
    }

    private static CipherSuiteList defaultSuites;
    private static CipherSuiteList strongSuites;

    /**
     * Builds the list once with threshold 1 under the class lock, so concurrent first calls share
     * a single instance.
     */
    static synchronized CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            defaultSuites = buildSuites(1);
        }
        return defaultSuites;
    }

    /**
     * Same as getDefault, with threshold 300, which keeps a subset of the suites that threshold 1
     * keeps.
     */
    static synchronized CipherSuiteList getStrong() {
        if (strongSuites == null) {
            strongSuites = buildSuites(300);
        }
        return strongSuites;
    }

    void reorderForPolicy() {

        CipherSuite cs;
        // Positions are looked up in a copy, and -1 marks a name that was not found. Matching is
        // case-insensitive against each suite's toString.
        ArrayList<CipherSuite> tmpSuites = new ArrayList<CipherSuite>(suites);
        ArrayList<CipherSuite> reorderedSuites = new ArrayList<CipherSuite>();
        int sharedIndex = -1;
        int otherRecognizedIndex = -1;
        int recognizedIndex = -1;
        int levelOneIndex = -1;

        if (CryptoPolicy.level != 0) {

            // If a name occurs more than once, the last matching position wins.
            for (int i = 0; i < tmpSuites.size(); i++) {
                cs = tmpSuites.get(i);
                if (cs.toString().equalsIgnoreCase(strings[8])) {
                    sharedIndex = i;
                } else if (cs.toString().equalsIgnoreCase(strings[7])) {
                    recognizedIndex = i;
                } else if (cs.toString().equalsIgnoreCase(strings[6])) {
                    levelOneIndex = i;
                } else if (cs.toString().equalsIgnoreCase(strings[9])) {
                    otherRecognizedIndex = i;
                }
            }

            int count = 0;

            // At level 1, the list becomes the suite matching strings[6] followed by the one
            // matching strings[8]; either is left out if absent.
            if (CryptoPolicy.level == 1) {

                if (levelOneIndex != -1) {
                    cs = tmpSuites.get(levelOneIndex);
                    reorderedSuites.add(count++, cs);
                }
                if (sharedIndex != -1) {
                    cs = tmpSuites.get(sharedIndex);
                    reorderedSuites.add(count++, cs);
                }

            } else if (CryptoPolicy.level == 2) {

                // At level 2, only the suite matching strings[8] is kept, if present.
                if (sharedIndex != -1) {
                    cs = tmpSuites.get(sharedIndex);
                    reorderedSuites.add(count++, cs);
                }
            }
            suites = reorderedSuites;
        }
    }

    // Restores the string constants of this class.
    private static String decode(String s) {
        // XORs each character with one of five masks chosen by its position modulo 5 and interns
        // the result; applying it twice returns the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 79;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
