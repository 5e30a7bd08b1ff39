package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class InputRecord extends RecordBase
{
    private boolean streamed;

    private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

    private TlsConnection connection;

    InputRecord(TlsConnection c) {
        connection = c;
    }

    @Override
    byte contentType() {
        // Records not read through the stream path are application data
        if (streamed) {
            return super.contentType();
        } else {
            return 23;
        }
    }

    // Returns the length of the record at the buffer's position, or -1
    // if its header is not complete yet
    int getPacketLength(ByteBuffer in) throws SSLException
    {
        if (in.remaining() >= HEADER_SIZE) {
            int pos = in.position();
            if (!formatVerified && in.get(pos) != 22 &&
                    in.get(pos) != 21) {

                boolean is_sslv2;
                if ((in.get(pos) & 0x80) != 0 &&
                        (in.get(pos + 2) == 1 || in.get(pos + 2) == 4)) {
                    is_sslv2 = true;
                } else {
                    throw new SSLException(stringTable[0]);
                }
                ProtocolVersion version =
                    ProtocolVersion.valueOf(in.get(pos + 3), in.get(pos + 4));
                checkRecordVersion(version, true);
                int mask = is_sslv2 ? 0x7F : 0x3F;
                return (((in.get(pos) & mask) << 8)
                        + (in.get(pos + 1) & 0xFF)
                        + (is_sslv2 ? 2 : 3));
            }
            else {
                ProtocolVersion version =
                    ProtocolVersion.valueOf(in.get(pos + 1), in.get(pos + 2));
                checkRecordVersion(version, false);
                formatVerified = true;
                return ((in.get(pos + 3) & 0xFF) << 8)
                        + (in.get(pos + 4) & 0xFF) + HEADER_SIZE;
            }
        }
        return -1;
    }

    ByteBuffer decryptRecord(SequenceNumber seq,
            RecordCipher cipher, ByteBuffer inBuffer)
            throws BadPaddingException
    {
        if (streamed) {
            decrypt(seq, cipher);
            return emptyBuffer;
        }
         else {

            // Decrypt the fragment and extract the MAC
            MacComputer macComputer = null;
            int maclen = 0;
            if (seq instanceof MacComputer) {
                macComputer = (MacComputer)seq;

                // MAC goes immediately after the ciphertext
                maclen = macComputer.getMacSize();
            }


            // Decrypt to get the fragment plus the MAC
            int fragmentEndPos = inBuffer.remaining();

            BadPaddingException badPadding = null;
            if (!cipher.isNullCipher()) {
                try {
                    int newStartPos =
                            cipher.applyExplicitNonce(seq,
                                     contentType(),
                                     inBuffer);

                    // Skip the explicit nonce, if the cipher requires it
                    if (cipher.isAeadMode()) {
                        inBuffer.position(inBuffer.position() + newStartPos);
                    }

                    cipher.decrypt(inBuffer,
                                                       maclen);
                    inBuffer.position(newStartPos);
                } catch (BadPaddingException e) {
                    badPadding = e;
                }
            }

            if ((macComputer != null) && (maclen != 0)) {
                int start = inBuffer.limit() - maclen; // MAC start

                if (inBuffer.remaining() < maclen) {
                    if (badPadding == null) {
                        badPadding = new BadPaddingException(stringTable[1]);
                    }
                    // The message is too short to contain a MAC; still
                    // check the MAC over the whole buffer so that the
                    // padding error is not reported back early.
                    start = fragmentEndPos - maclen;
                    inBuffer.limit(fragmentEndPos);
                }

                //
                // Verify the message's Record MAC
                //
                if (verifyMac(contentType(), inBuffer,
                                             macComputer, false) &&
                        badPadding == null) {
                    badPadding = new BadPaddingException(stringTable[3]);
                }

                if (cipher.isCbcMode()) {
                    int endPos =  removePadding(macComputer, fragmentEndPos, start);

                    if (endPos > buf.length) {
                        throw new RuntimeException(stringTable[2]);
                    }

                    computeMacOnArray(contentType(), buf, 0,
                                             endPos, macComputer, true);

                }
                inBuffer.limit(start);
            }

            // Throw the padding exception now
            if (badPadding != null) {
                throw badPadding;
            }

            return inBuffer.slice();
        }
    }

    /**
     * Check the MAC. Returns true if it is bad.
     */
    private static boolean verifyMac(byte type, ByteBuffer buffer,
                                     MacComputer comp,
                                           boolean hasHeader)
    {
        int beforePos = buffer.position();
        int macLen = comp.getMacSize();

        // slice off a temporary MAC
        int end = buffer.limit();
        int start = end - macLen;
        buffer.limit(start);

        // Compute the MAC over the content before the received MAC
        byte computedMAC[] = comp.computeMac(type, buffer, hasHeader);
        if (computedMAC == null || macLen != computedMAC.length) {
            throw new RuntimeException(stringTable[7]);
        }
        buffer.position(start);
        buffer.limit(end);

        // Finally, compare the MACs without stopping at the first
        // difference.
        boolean diff;
        try {
            int[] results = compareBytes(buffer, computedMAC);
            diff = results[0] != 0;
        } finally {
            buffer.position(beforePos);
            buffer.limit(start);
        }
        return diff;
    }

    /*
     * Returns the number of differing bytes at index 0 and the number of
     * equal bytes at index 1.
     */
    private static int[] compareBytes(ByteBuffer mac1, byte[] mac2) {
        int[] result = { 0, 0 };
        for (int i = 0; i < mac2.length; ++i) {

            if (mac1.get() != mac2[i]) {
                ++result[0];
            } else {
                ++result[1];
            }
        }

        return result;
    }


    @Override
    void sendRecord(OutputStream s, byte[] source,
            int offset, int length) throws IOException
    {
        ByteBuffer recBuffer = ByteBuffer
                .allocate(length).put(source, offset, length).flip();
        connection.socketWriter.write(recBuffer);
    }


    ByteBuffer readRecord(ByteBuffer source) throws IOException {
        if ((!formatVerified) || source.get(source.position()) != 23) {
            // Everything but application data goes through the stream path
            streamed = true;
            read(new ByteBufferInputStream(source), null);
            return emptyBuffer;
        }

        streamed = false;
        int pos = source.position();
        int lim = source.limit();

        // Check the version of this application data record
        ProtocolVersion recordVersion =
            ProtocolVersion.valueOf(source.get(pos + 1),
                    source.get(pos + 2));
        checkRecordVersion(recordVersion, false);
        int recSize = getPacketLength(source);

        // sanity check: application data records are never empty
        assert recSize > 0;

        if (debug != null
                && Debug.isOn(stringTable[6]))
        {
            try {
                // ciphertext hex
                HexDumpEncoder hd = new HexDumpEncoder();
                ByteBuffer dup = source.duplicate();
                dup.limit(pos + recSize);
                System.out.println(stringTable[4] + recSize
                        );

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                hd.encodeBuffer(dup, bos);
                System.out.println(bos.toString(stringTable[5])
                );
            }
            catch (IOException e) {}
        }

        // Slice out the record payload after the 5-byte header.
        source.position(pos + HEADER_SIZE);
        source.limit(pos + recSize);   // limit at the end of the record
        ByteBuffer dup = source.slice();

        // "consume" the record
        source.position(source.limit());
        source.limit(lim);

        return dup;
    }

    // Decoded string table
    private static final String stringTable[];

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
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
            switch (i % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
