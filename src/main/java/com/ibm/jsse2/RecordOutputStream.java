/*
 * Frames outgoing TLS record content into records, computing a MAC and encrypting in place where
 * the cipher needs it. writeRecord serves content types 20 to 22: it encrypts the bytes held by
 * the base class and writes them out. writeFragments serves type 23 data held in a caller's
 * RecordBuffer and hands each record to writeFragment. writeFragment lays out the header, explicit
 * nonce, data and MAC in that buffer, encrypts them, then fills in the header. The overridden
 * write copies bytes to the connection's SocketWriter, and markPending sets a flag that only flush
 * clears.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class RecordOutputStream extends BaseRecordStream {
  
  private SocketWriter socketWriter;
  private TlsConnection state;
  /**
   * Set by markPending and cleared only by flush, which sends no bytes itself.
   */
  private boolean pending = false;

  // XOR masks for the obfuscated string table
  private static final int[] masks = {127, 42, 105, 21, 79};
  private static final String[] strings;

  static {
    strings = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
  }

  /**
   * Each char is XORed with masks[pos % 5], so the mask pattern repeats every five chars; the
   * result is interned.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int pos = 0;
    while (pos < chars.length) {
      chars[pos] = (char) (chars[pos] ^ masks[pos % 5]);
      pos++;
    }
    return new String(chars).intern();
  }

  RecordOutputStream(byte recordType, TlsConnection state) {
    super(recordType, sizeFor(recordType));
    this.socketWriter = state.socketWriter;
    this.state = state;
  }
  
  /**
   * Chooses the base-class buffer size: 539 for types 20 and 21, 16921 for 22, and 0 for 23, whose
   * data goes through writeFragments instead. Any other type throws.
   */
  private static int sizeFor(byte recordType) {
    switch(recordType) {
      case 20:
      case 21:
        return 539;
      case 22:
        return 16921;
      case 23:
        return 0;
      default:
        throw new RuntimeException(strings[5]+recordType);
    }
  }

  void markPending() {
    pending = true;
  }

  @Override
  public void flush() throws IOException {
    pending = false;
  }
  
  boolean isPending() {
    return pending;
  }
  
  @Override
  void write(OutputStream dataStream, byte[] buffer,
    int offset, int length, int heldLength) throws IOException {
 
    // Copies the range into a new buffer, so the caller's array may be reused once this returns;
    // flip makes bytes 0 to length readable.
    ByteBuffer data = ByteBuffer.allocate(length)
      .put(buffer, offset, length).flip();
    socketWriter.write(data);
  }

  void writeRecord(SequenceNumber seqNumber, RecordCipher cipher)
    throws IOException {
    
    // Only types 20, 21 and 22 may be sent this way; type 23 must use writeFragments.
    switch(contentType()) {
      case 20:
      case 21:
      case 22:
        break;
      default:
        throw new RuntimeException(strings[0]);
    }

    // With nothing held, no record is encrypted or sent.
    if (!isEmpty()) {
      encrypt(seqNumber, cipher);
      write(null, false, null);
    }
  }
    
  void writeFragments(RecordBuffer buffer, SequenceNumber seqNumber, RecordCipher cipher)
    throws IOException {
    assert contentType() == 23;
    // An identity match with MacComputer.DEFAULT writes nothing.
    if (seqNumber == MacComputer.DEFAULT) {
      return;
    }
    if (buffer.remaining() == 0) {
      return;
    }
    int rem;
    // When a split is needed, a one-byte record goes out first and the rest is capped at 15846
    // bytes instead of 16384. With 20000 bytes waiting and no split, this call frames 16384 of
    // them.
    if (state.needsSplit(cipher, protocolVersion)) {
      // a one-byte fragment goes out first, then the rest in one record
      writeFragment(buffer, seqNumber, cipher, 1);
      buffer.compact();
      rem = Math.min(buffer.remaining(), 15846);
    } else {
      rem = Math.min(buffer.remaining(), 16384);
    }

    // After the one-byte fragment there may be nothing left to send.
    if (rem > 0) {
      writeFragment(buffer, seqNumber, cipher, rem);
    }
  }

  void writeFragment(RecordBuffer buffer, SequenceNumber seqNumber,
    RecordCipher crypto, int fragmentLen) throws IOException {
    
    ByteBuffer bb = buffer.data;
    int pos = bb.position();
    int lim = bb.limit();

    // 5-byte record header, then the cipher's explicit nonce, then the data
    int dataStart = pos + HEADER_SIZE + crypto.getExplicitNonceSize();
    bb.position(dataStart);
    buffer.fill(fragmentLen);
    bb.limit(bb.position());
    bb.position(dataStart);
    
    // The MAC goes right after the data by raising the limit. The position then returns to
    // dataStart, so the MAC is encrypted along with the data.
    if (seqNumber instanceof MacComputer) {
      MacComputer macComputer = (MacComputer)seqNumber;
      if (macComputer.getMacSize() != 0) {
        byte[] mac = macComputer.computeMac(contentType(), bb, false);
        bb.limit(bb.limit() + mac.length);
        bb.put(mac);
        bb.limit(bb.position());
        bb.position(dataStart);
      }
    }
        
    // With a null cipher the data stays as plaintext, and the position moves to the limit.
    if (crypto.isNullCipher()) {
      bb.position(bb.limit());

    } else {
      // A nonce is written only for versions at or above EXPLICIT_NONCE_MIN with a CBC or AEAD
      // cipher. For CBC the position goes back to the nonce, so it is encrypted with the data; for
      // AEAD it stays after the nonce.
      if (!(protocolVersion.value < ProtocolVersion.EXPLICIT_NONCE_MIN.value || 
        (!crypto.isCbcMode() && !crypto.isAeadMode()))) {
        
        // write the explicit nonce right after the header
        byte[] nonce = crypto.createExplicitNonce(
          seqNumber, contentType(), bb.remaining());
        bb.position(pos + HEADER_SIZE);
        bb.put(nonce);
        if (! crypto.isAeadMode()) {
          bb.position(pos + HEADER_SIZE);
        }

      }
  
      crypto.encrypt(bb, lim);

      if (debug!=null && (Debug.isOn(strings[2]) ||
        (Debug.isOn(strings[4]) && contentType() == 20)))
        System.out.println(Thread.currentThread().getName()
          + strings[1] + protocolVersion
          + " " + RecordBase.contentName(contentType())
          + strings[3] + fragmentLen);
    }

    int post = bb.limit();
  
    // The length field excludes the 5-byte header. For example, pos 0 and a final limit of 1050
    // give 1045, stored as bytes 0x04 and 0x15.
    int recordSize = post - pos - HEADER_SIZE;

    //put header
    bb.put(pos, contentType());
    bb.put(pos+1, protocolVersion.major);
    bb.put(pos+2, protocolVersion.minor);
    bb.put(pos+3, (byte)(recordSize >> 8));
    bb.put(pos+4, (byte)recordSize);

    // Restores the original limit, so bytes after this record stay visible in the buffer.
    bb.limit(lim);
  }
}
