/*
 * Builds and holds sets of TLS protocol versions, checking requested protocol names against
 * provider flags and the active CryptoPolicy mode. A class initializer reads a system property
 * into requestedNames and, depending on the policy, builds the shared default, preferred and
 * alternate lists; only the alternate list is narrowed to the requested names, through
 * filterSupported. Each instance runs caller names through normalizeNames, which expands aliases
 * and drops SSLv3 when it is disabled, then toVersions, which applies the policy limits, and
 * finally the constructor, which sorts the versions and records the lowest and highest. A bad
 * property value is kept in configError, and every later construction throws it.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

/**
 * A ProtocolList represents a list of ProtocolVersions.
 *
 * Note that the internal APIs here all use ProtocolVersion, but
 * the TLS APIs use strings.
 */
final class ProtocolList {

    /**
     * Holds the 28 decoded text constants for messages, debug options and alias names. It must be
     * filled before the second static block and the methods read it, and static blocks run in
     * source order.
     */
    private static final String strings[] = new String[28];
    static {
        // The two indices always add up to the slot that the next case writes. Each case sets
        // firstDecoedIndex to 0 and secondDecoedIndex to the case number that comes next, so case
        // k stores into strings[k].
        int firstDecoedIndex = 0, secondDecoedIndex = 0;
        int decoders = 0;
        String decoderString = "";
        // Each pass decodes one constant and the switch on decoders stores it in the next slot.
        // The continue starts the next pass. After case 27 the switch break is followed by the
        // loop break, so the slots are filled once each, in order 0 to 27.
        while (true) {
            String decodedString = decode(toChars(decoderString));
            switch (decoders) {
                case 0:
                    strings[0] = decodedString;
                    decoders = 1;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 1;
                    continue;
                case 1:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 2;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 2;
                    continue;
                case 2:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 3;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 3;
                    continue;
                case 3:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 4;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 4;
                    continue;
                case 4:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 5;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 5;
                    continue;
                case 5:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 6;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 6;
                    continue;
                case 6:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 7;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 7;
                    continue;
                case 7:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 8;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 8;
                    continue;
                case 8:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 9;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 9;
                    continue;
                case 9:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 10;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 10;
                    continue;
                case 10:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 11;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 11;
                    continue;
                case 11:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 12;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 12;
                    continue;
                case 12:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 13;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 13;
                    continue;
                case 13:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 14;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 14;
                    continue;
                case 14:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 15;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 15;
                    continue;
                case 15:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 16;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 16;
                    continue;
                case 16:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 17;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 17;
                    continue;
                case 17:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 18;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 18;
                    continue;
                case 18:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 19;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 19;
                    continue;
                case 19:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 20;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 20;
                    continue;
                case 20:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 21;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 21;
                    continue;
                case 21:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 22;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 22;
                    continue;
                case 22:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 23;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 23;
                    continue;
                case 23:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 24;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 24;
                    continue;
                case 24:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 25;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 25;
                    continue;
                case 25:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 26;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 26;
                    continue;
                case 26:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    decoders = 27;
                    decoderString = "";
                    firstDecoedIndex = 0;
                    secondDecoedIndex = 27;
                    continue;
                case 27:
                    strings[firstDecoedIndex + secondDecoedIndex++] = decodedString;
                    break;
            }
            break;
        }
    }

    /**
     * Sorted in ascending order by the constructor, which floorVersion relies on. getVersions
     * hands out this same list, not a copy.
     */
    private final ArrayList<ProtocolVersion> versions;
    /**
     * For an empty list, minVersion, maxVersion and lowestVersion are all ProtocolVersion.NONE.
     */
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    /**
     * Always set to the same element as minVersion.
     */
    final ProtocolVersion lowestVersion;

    /**
     * Null means debugging is off, so every trace below checks for null before calling Debug.isOn.
     */
    static final Debug debug = Debug.getInstance(decode(toChars("")));

    /**
     * Set to true only when the system property is present and non-empty, whether or not its names
     * were valid.
     */
    private static boolean restricted = false;
    /**
     * Starts empty. The static block fills it with either the names from the property or a policy
     * default, and filterSupported later treats it as the allow-list.
     */
    private static ArrayList<String> requestedNames = new ArrayList<>();
    /**
     * Keeps only the last invalid name found. The constructor rethrows this same exception object,
     * so once it is set every list built afterwards, including the static lists below, fails.
     */
    private static IllegalArgumentException configError = null;

    /**
     * These three shared lists are built once, in the static block below. getDefault, select and
     * containsVersions read them without locking.
     */
    private static ProtocolList defaultList;
    private static ProtocolList alternateList;
    private static ProtocolList preferredList;

    static {
        // The read runs in a privileged block so that the lookup works under a security manager. A
        // missing property gives null.
        String m = AccessController.doPrivileged(
                    new GetPropertyAction(strings[24]));

        // report the configured property value before it is parsed
        boolean debugOn = (debug == null) ? false : Debug.isOn(decode(toChars("")));
        if (debugOn) {
            System.out.println(decode(toChars("")) + m);
        }

        // A value wrapped in double quotes has the quotes removed before it is split.
        if (m != null && m.length() != 0) {
            if ((m.charAt(0) == '"') && (m.charAt(m.length()-1) == '"')) {
                m = m.substring(1, m.length()-1);
            }
            String[] protocolNames = m.split("");
            for (int i = 0; i < protocolNames.length; i++) {
                protocolNames[i] = protocolNames[i].trim();
                try {
                    // valueOf is used only as a check. An unknown name throws, and the name is
                    // then left out of requestedNames.
                    ProtocolVersion.valueOf(protocolNames[i]);
                    requestedNames.add(protocolNames[i]);
                } catch (IllegalArgumentException e) {
                    // This runs per bad name, so a later bad name replaces an earlier error
                    // message.
                    configError = new IllegalArgumentException(strings[26]
                            + protocolNames[i] + strings[27], e);
                }
            }

            // in TLSv1-only mode the hello and SSLv3 names are rejected
            if (configError == null && CryptoPolicy.isTls10Only()) {
                for (String protocolname : requestedNames) {
                    if (ProtocolVersion.SSL20Hello.name.equals(protocolname)
                            || ProtocolVersion.SSL30.name.equals(protocolname))
                        configError = new IllegalArgumentException(
                                strings[25] + protocolname + strings[23]);
                }
            }
            // The property was given, so requestedNames now holds only what the user asked for,
            // even if that turned out empty.
            restricted = true;
        } else if (CryptoPolicy.isTls10Only()) {
            // With no property, TLSv1.0-only mode allows just TLSv1 as the requested set;
            // otherwise SSLv3 through TLSv1.2 are allowed.
            requestedNames.add(ProtocolVersion.TLS10.name);
        } else {
            requestedNames.add(ProtocolVersion.SSL30.name);
            requestedNames.add(ProtocolVersion.TLS10.name);
            requestedNames.add(ProtocolVersion.TLS11.name);
            requestedNames.add(ProtocolVersion.TLS12.name);
        }

        // Each branch picks fixed default and preferred names for the policy. For example, with
        // strict level 1 or a non-zero TLS 1.2 mode, both lists hold only TLSv1.2. If configError
        // is set, the first constructor call here throws and class initialization fails.
        if (CryptoPolicy.isTls10Only()) {
            defaultList = new ProtocolList(new String[] {ProtocolVersion.TLS10.name});
            preferredList = new ProtocolList(new String[] {ProtocolVersion.TLS10.name});
            alternateList = new ProtocolList(filterSupported(new String[] {ProtocolVersion.TLS10.name}));
        }  else if ((CryptoPolicy.getStrictLevel() == 1)
                        || (CryptoPolicy.getTls12Mode() != 0)) {
            // Strict level 1 is tested before level 2, and TLS 1.2 mode wins over any strict level
            // except the TLSv1.0-only case above.
            defaultList = new ProtocolList(new String[] {ProtocolVersion.TLS12.name});
            preferredList = new ProtocolList(new String[] {ProtocolVersion.TLS12.name});
            alternateList = new ProtocolList(filterSupported(new String[] {ProtocolVersion.TLS12.name}));
        }  else if (CryptoPolicy.getStrictLevel() == 2) {
            // Strict level 2 allows TLSv1 through TLSv1.2 and leaves out SSLv3.
            defaultList = new ProtocolList(
                              new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
            preferredList = new ProtocolList(
                                new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
            alternateList = new ProtocolList(filterSupported(
                                 new String[] {ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
        } else {
            // In the unrestricted case, normalizeNames still drops SSLv3 here when the provider's
            // disableSSLv3 flag is set.
            defaultList = new ProtocolList(
                              new String[] {ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
            // This shares one object, so the preferred and default lists are the same instance
            // only in this branch.
            preferredList = defaultList;
            // The alternate list keeps only the names that are also in requestedNames. If none
            // match, filterSupported returns null and parseVersions throws.
            alternateList = new ProtocolList(filterSupported(
                               new String[]{ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
        }

        // Prints the three built lists using toString, which is the sorted version list.
        if (debug != null) {
            debugOn = Debug.isOn(decode(toChars("")));
            if (debugOn) {
                System.out.println(decode(toChars("")) + defaultList);
                System.out.println(decode(toChars("")) + preferredList);
                System.out.println(decode(toChars("")) + alternateList);
            }
        }
    }

    /**
     * The names are parsed before the delegated constructor runs, so name errors are reported
     * before configError is checked.
     */
    ProtocolList(String[] protocolNames) {
        this(parseVersions(protocolNames));
    }

    /**
     * The given list becomes the instance's own list and is sorted in place, so the caller's list
     * is reordered as well.
     */
    ProtocolList(ArrayList<ProtocolVersion> protocolVersions) {
        // Any error recorded while reading the property stops every construction, whatever
        // versions are passed in.
        if (configError != null)
            throw configError;

        this.versions = protocolVersions;

        // A list whose only entry is the SSLv2 hello pseudo-version is rejected. Mixed with real
        // versions, it is accepted.
        if (this.versions.size() == 1 && this.versions.contains(ProtocolVersion.SSL20Hello)) {
            throw new IllegalArgumentException(strings[14]);
        }

        if (this.versions.size() != 0) {
            // Sorting puts the lowest version first, so index 0 is the minimum and the last index
            // is the maximum.
            Collections.sort(this.versions);
            this.minVersion = this.versions.get(0);
            this.maxVersion = this.versions.get(this.versions.size() - 1);
            this.lowestVersion = this.versions.get(0);
        } else {
            // An empty list is allowed and takes the NONE marker for all three bounds.
            this.minVersion = ProtocolVersion.NONE;
            this.maxVersion = ProtocolVersion.NONE;
            this.lowestVersion = ProtocolVersion.NONE;
        }
    }

    /**
     * Turns the caller's names into canonical version names in two passes. The first pass rejects
     * null entries and decides whether all four versions are enabled. The second maps each name or
     * alias, throwing on unknown ones. For example, with disableSSLv3 off, the alias in strings[5]
     * yields SSLv3 and TLSv1.
     */
    private static ArrayList<String> normalizeNames(String[] protocolNames) {
        boolean enableAll = false;
        ArrayList<String> normalizedNames = new ArrayList<>();
        for (int i=0; i<protocolNames.length; i++) {
            String pName = protocolNames[i];

            // A null entry is checked here, before the second loop, which calls equalsIgnoreCase
            // on every entry without a null check.
            if (pName == null) {
                throw new IllegalArgumentException(strings[13]);
            }

            // The name in strings[7] turns on all four versions no matter what the provider flags
            // say.
            if (pName.equalsIgnoreCase(strings[7]) ) {
                enableAll = true;
            }

            // These three names also enable all versions, but only when the provider's
            // sslNamesEnableAll flag is set.
            boolean protocolPresent = pName.equalsIgnoreCase(strings[12]) ||
                pName.equalsIgnoreCase(strings[2]) ||
                pName.equalsIgnoreCase(strings[1]) ;

            if (protocolPresent && IBMJSSEProvider2.sslNamesEnableAll) {
               enableAll = true;
            }
        }

        // Adding the full set first puts the versions in ascending order before any explicitly
        // named ones.
        if (enableAll) {
            if (!normalizedNames.contains(ProtocolVersion.SSL30.name)) {
                normalizedNames.add(ProtocolVersion.SSL30.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLS10.name)) {
                normalizedNames.add(ProtocolVersion.TLS10.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLS11.name)) {
                normalizedNames.add(ProtocolVersion.TLS11.name);
            }
            if (!normalizedNames.contains(ProtocolVersion.TLS12.name)) {
                normalizedNames.add(ProtocolVersion.TLS12.name);
            }
        }

        // Each name is checked once here. Duplicates and names that overlap with earlier
        // expansions are skipped by the contains checks.
        for (int i=0; i<protocolNames.length; i++) {
            String pName = protocolNames[i];
            if (pName.equalsIgnoreCase(ProtocolVersion.SSL30.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS10.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS11.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {

                // A matching name is stored exactly as the caller spelled it. The contains check
                // is case-sensitive, so two spellings that differ only in case can both end up in
                // the list.
                if (!normalizedNames.contains(pName))
                    normalizedNames.add(pName);
            } else if (pName.equalsIgnoreCase(strings[9])) {

                    // The alias in strings[9] stands for TLSv1 alone.
                    if (!normalizedNames.contains(ProtocolVersion.TLS10.name))
                        normalizedNames.add(ProtocolVersion.TLS10.name);
            } else if (pName.equalsIgnoreCase(strings[5])) {

                    // The alias in strings[5] expands to SSLv3 and TLSv1, in that order.
                    if (!normalizedNames.contains(ProtocolVersion.SSL30.name))
                        normalizedNames.add(ProtocolVersion.SSL30.name);

                    if (!normalizedNames.contains(ProtocolVersion.TLS10.name))
                        normalizedNames.add(ProtocolVersion.TLS10.name);
            } else if (pName.equalsIgnoreCase(strings[10])) {

                    // The alias in strings[10] expands to all four versions.
                    if (!normalizedNames.contains(ProtocolVersion.SSL30.name))
                        normalizedNames.add(ProtocolVersion.SSL30.name);

                    if (!normalizedNames.contains(ProtocolVersion.TLS10.name))
                        normalizedNames.add(ProtocolVersion.TLS10.name);

                    if (!normalizedNames.contains(ProtocolVersion.TLS11.name))
                        normalizedNames.add(ProtocolVersion.TLS11.name);

                    if (!normalizedNames.contains(ProtocolVersion.TLS12.name))
                        normalizedNames.add(ProtocolVersion.TLS12.name);

            } else if (pName.equalsIgnoreCase(strings[8])) {
                // The name in strings[8] is accepted but adds nothing to the list.
                continue;
            } else {
                // Any name not matched above fails the whole call, even if the other names are
                // valid.
                throw new IllegalArgumentException(pName + strings[6]);
            }
        }

        // When SSLv3 is disabled at the provider, it is removed after expansion. For example,
        // {SSLv3, TLSv1} becomes {TLSv1}.
        if (IBMJSSEProvider2.disableSSLv3 &&
                 normalizedNames.contains(ProtocolVersion.SSL30.name)) {
            if (debug != null) {
                if (Debug.isOn(strings[11])) {
                    System.out.println(strings[3]);
                }
            }

            boolean removed = normalizedNames.remove(ProtocolVersion.SSL30.name);
            // The call fails only if removing SSLv3 is what left the list empty. A list that was
            // empty before this step is returned empty.
            if (normalizedNames.size() == 0 && removed) {
                throw new IllegalArgumentException(strings[4]);
            }
        }
        return normalizedNames;
    }

    /**
     * Turns the normalized names into ProtocolVersion objects in list order and enforces the
     * policy limits. Under TLS 1.2 mode, for example, a TLSv1 entry throws instead of being
     * dropped, so one disallowed name rejects the whole request.
     */
    private static ArrayList<ProtocolVersion> toVersions(
            ArrayList<String> normalizedProtocols) {
        // The result has no duplicates, because a version is added only if it is not already
        // present.
        ArrayList<ProtocolVersion> allowedVersions = new ArrayList<>();

        for (int i=0; i<normalizedProtocols.size(); i++) {

            String pName = normalizedProtocols.get(i);
            // The names come from normalizeNames, which never adds null, so this check only guards
            // other callers.
            if (pName == null) {
                throw new IllegalArgumentException(strings[20]);
            }

            // the active policy limits which versions may be named
            if (CryptoPolicy.isTls10Only()) {
                // The policy checks compare with equals, so they are case-sensitive.
                if (!pName.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(strings[17]);
                }
            } else if (CryptoPolicy.getTls12Mode() != 0) {
                if (!pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[21]);
                }
            } else if (CryptoPolicy.getStrictLevel() == 1) {
                if (!pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[22]);
                }
            } else if (CryptoPolicy.getStrictLevel() == 2) {
                if (!pName.equals(ProtocolVersion.TLS10.name) &&
                    !pName.equals(ProtocolVersion.TLS11.name) &&
                    !pName.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(strings[18]);
                }
            }

            // Only the four version names are accepted. Anything else, including the SSLv2 hello
            // name, throws.
            if (pName.equalsIgnoreCase(ProtocolVersion.SSL30.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS10.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS11.name) ||
                pName.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                // valueOf is given the name as written here, so it runs on the caller's spelling.
                if (!allowedVersions.contains(ProtocolVersion.valueOf(pName))) {
                    allowedVersions.add(ProtocolVersion.valueOf(pName));
                }

            } else {
              throw new IllegalArgumentException(pName + strings[19]);
            }
        }
        return allowedVersions;
    }

    /**
     * The only parsing path used by the String[] constructor. It rejects a null array itself and
     * leaves null entries to normalizeNames.
     */
    private static ArrayList<ProtocolVersion> parseVersions(
            String[] supportedProtocols) {
        if (supportedProtocols == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        ArrayList<String> normalizedProtocols =
            normalizeNames(supportedProtocols);
        return toVersions(normalizedProtocols);
    }

    /**
     * Answers whether the list holds the given version, with the SSLv2 hello pseudo-version always
     * reported as absent even when it is in the list.
     */
    boolean contains(ProtocolVersion protocolVersion) {
        if (protocolVersion == ProtocolVersion.SSL20Hello)
            return false;
        return this.versions.contains(protocolVersion);
    }

    /**
     * Returns the internal list itself, so a change made by the caller also changes this object's
     * versions.
     */
    Collection<ProtocolVersion> getVersions() {
        return this.versions;
    }

    /**
     * Returns the highest version in the list whose value is at most pv's value, or null if every
     * entry is higher. This depends on the list being sorted ascending. For example, with entries
     * valued 768 and 771 and pv valued 770, the loop keeps 768, stops at 771 and returns the 768
     * entry.
     */
    ProtocolVersion floorVersion(ProtocolVersion pv) {
        ProtocolVersion floor = null;
        for (ProtocolVersion v : this.versions) {
            // The first entry above pv ends the search, because every later entry is higher still.
            if (v.value > pv.value) {
                return floor;
            }
            floor = v;
        }
        return floor;
    }

    /**
     * Maps each version back to its name in ascending order. Versions with values outside 768 to
     * 771 are left out, so the array can be shorter than the list.
     */
    synchronized String[] getProtocolNames() {
        Vector<String> v = new Vector<String>();
        for (ProtocolVersion p : versions) {
            switch (p.value) {
                case 768:
                    v.add(ProtocolVersion.SSL30.name);
                    break;
                case 769:
                    v.add(ProtocolVersion.TLS10.name);
                    break;
                case 770:
                    v.add(ProtocolVersion.TLS11.name);
                    break;
                case 771:
                    v.add(ProtocolVersion.TLS12.name);
                    break;
            }
        }
        // Passing a zero-length array lets toArray allocate a result of the right size.
        return v.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return versions.toString();
    }

    /**
     * A true argument picks the preferred list, which ignores the system property; false picks the
     * alternate list, which is limited to the requested names.
     */
    static ProtocolList select(boolean strict) {
        return (strict) ? preferredList : alternateList;
    }

    /**
     * Treats both lists as sets, ignoring order and duplicates. For example, [TLSv1, TLSv1.2] and
     * [TLSv1.2, TLSv1] match.
     */
    public boolean hasSameVersions(ProtocolList otherList) {
        return this.versions.containsAll(otherList.getVersions())
                                && otherList.getVersions().containsAll(this.versions);
    }

    /**
     * Compares pl with the shared list that select would return for the same strict flag.
     */
    static boolean containsVersions(ProtocolList pl, boolean strict) {
        return (strict ? preferredList.hasSameVersions(pl) : alternateList.hasSameVersions(pl));
    }

    /**
     * Returns the shared instance built in the static block, not a copy.
     */
    static ProtocolList getDefault() {
        return defaultList;
    }

    /**
     * True only when the protocol system property was set to a non-empty value.
     */
    static boolean isRestricted() {
        return restricted;
    }

    /**
     * Keeps the entries of protocols that are also in requestedNames, in the order given. The
     * comparison is exact and case-sensitive.
     */
    public static String[] filterSupported(String[] protocols) {
        ArrayList<String> result = new ArrayList<>();
        for (String req : protocols) {
            if (requestedNames.contains(req))
                result.add(req);
        }
        // The matches are copied element by element into an array of the exact size.
        if (result.size() != 0) {
            String[] ret = new String[result.size()];
            for (int i = 0; i < ret.length; i++)
                ret[i] = result.get(i);
            return ret;
        } else {
            boolean debugOn = (debug == null) ? false : Debug.isOn(strings[16]);
            if (debugOn)
                System.out.println(strings[15]);

            // A null result, not an empty array, means nothing matched, so passing it to the
            // String[] constructor throws.
            return null;
        }
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] toChars(String s) {
        // Strings of two or more characters come back unchanged. A one-character string has its
        // only character XORed with 0x18 on top of the mask that decode applies later.
        char[] chars = s.toCharArray();
        while (chars.length < 2) {
            if (chars.length != 0) {
                chars[0] ^= 0x18;
                break;
            }
        }
        return chars;
    }

    // Removes the repeating five-value mask from an encoded constant.
    private static String decode(char[] s) {
        // XORs each character with a five-value key chosen by its index modulo 5. For example,
        // index 7 gives 7 % 5 = 2 and so uses 0x21. The array passed in is changed in place.
        int n;
        int j;
        char[] chars = s;
        for (n=chars.length, j=0; n>j; j++)
            chars[j] ^= (
                j % 5 == 0 ? 0x17 :
                    j % 5 == 1 ? 0x9 :
                        j % 5 == 2 ? 0x21 :
                            j % 5 == 3 ? 0x28 : 0x18);
        // Interning makes every equal decoded constant share one String instance.
        return new String(chars).intern();
    }
}
