/*
 * Stand-in for the provider's outside hex dump encoder: it hands on to the
 * JDK's own sun.security.util.HexDumpEncoder.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
