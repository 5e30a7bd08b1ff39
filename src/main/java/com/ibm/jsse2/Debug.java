package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Debug output, selected by the javax.net.debug system property: an option
 * is on when the property names it, or names all.
 */
final class Debug {

    private static final String args = System.getProperty("javax.net.debug", "")
            .toLowerCase(Locale.ENGLISH);

    private Debug() {
    }

    /**
     * An instance when the option is on, else null.
     */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        return args.length() != 0 && (args.contains("all")
                || args.contains(option.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Prints the label and the bytes in hex.
     */
    static void println(PrintStream out, String label, byte[] data) {
        out.println(label + ": { " + HexFormat.ofDelimiter(" ").formatHex(data) + " }");
    }
}
