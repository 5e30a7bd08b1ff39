/*
 * Copies five system properties into a caller-supplied map under keys taken from a decoded string
 * table, so a caller can read them all in one privileged run. The first two entries hold null when
 * their property is unset, the third falls back to KeyStore.getDefaultType(), and the last two
 * fall back to an empty string.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

/**
 * A privileged action that reads system properties into the given map.
 */
final class SystemPropertiesAction implements PrivilegedExceptionAction
{
    /**
     * Shared with the caller: run writes into this map and returns null, so results are read from
     * the map afterwards.
     */
    final HashMap props;

    SystemPropertiesAction(final HashMap map)
    {
        props = map;
    }

    @Override
    public Object run() throws Exception
    {
        props.put(stringTable[1], System.getProperty(stringTable[5]));
        props.put(stringTable[8], System.getProperty(stringTable[6]));
        props.put(stringTable[2],
                System.getProperty(stringTable[0], KeyStore.getDefaultType()));
        props.put(stringTable[7], System.getProperty(stringTable[3], ""));
        props.put(stringTable[4], System.getProperty(stringTable[9], ""));

        return null;
    }

    // Decoded string table
    private static final String stringTable[];

    static {
        // Each entry is decoded once, when the class is initialised.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        String[] tempTable = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            tempTable[index] = decode(encoded[index]);
        }
        stringTable = tempTable;
    }

    // Each character is XOR-ed with a key that repeats every five characters
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses the case for 7 % 5 = 2, the
            // mask 124; XOR is its own inverse, so decoding twice gives back the input.
            switch (i % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
