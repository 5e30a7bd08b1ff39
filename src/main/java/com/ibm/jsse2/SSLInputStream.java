/*
 * Serves decrypted application data from an SSLConnection as an InputStream. Each read drains a
 * RecordBase and calls connection.readRecord to refill it when it is empty. The read methods are
 * synchronized per stream. A static block reads a system property in a privileged action; a
 * matching value makes available() also count the connection's buffered bytes. Exceptions during
 * reading go to the connection's handler, and closing the stream closes the connection.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class SSLInputStream extends InputStream {
  /**
   * Scratch space for skip. Its contents are thrown away, and it limits each read in skip to 1024
   * bytes.
   */
  private static final byte[] skipBuffer = new byte[1024];
  private SSLConnection connection;
  RecordBase buffer = new RecordBase();
  /**
   * Reused by read(), which is synchronized, so each call gets its own use of it.
   */
  private final byte[] singleByte = new byte[1];
  private static final Debug debug;
  private static boolean includeBuffered;
  // XOR masks for the obfuscated string table
  private static final int [] xmasks = {33, 62, 91, 58, 8};
  private static final String[] strings;

  static {
    strings = new String[] { xorToString(xorChars("")), xorToString(xorChars("")) };
    debug = Debug.getInstance(xorToString(xorChars("")));
    String property = (String)
      AccessController.doPrivileged(new PrivilegedAction() { 
        private final String[] strings = { decode(""), decode("") };

        // XORs each char with a mask chosen from a cycle of five by pos % 5, then interns the
        // result.
        private String decode(String s) {
          char[] chars = s.toCharArray();
          int pos = 0;
          do {
            int mask;
            switch (pos % 5) {
              case 0:
                mask = 108;
                break;
              case 1:
                mask = 52;
                break;
              case 2:
                mask = 74;
                break;
              case 3:
                mask = 25;
                break;
              default:
                mask = 69;
                break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
          } while (pos < chars.length);
          return new String(chars).intern();
        }

        @Override
        public Object run() { 
          // Returns the property named by strings[1], or strings[0] when it is not set.
          return System.getProperty(strings[1], strings[0]);
        } 
      });

    // a matching property value makes available() include the connection's buffered bytes
    if (xorToString(xorChars("")).equalsIgnoreCase(property)) {
      if (debug != null && Debug.isOn(xorToString(xorChars("")))) {
        System.out.println(xorToString(xorChars("")));
      }
      includeBuffered = true;
    } else {
      includeBuffered = false;
    }
  }
  
  SSLInputStream(SSLConnection connection) {
    this.connection = connection;
  }

  @Override
  public int available() throws IOException {
    // Returns 0 without reading when the connection is closed or the buffer is not ready.
    if (connection.isClosed() || !buffer.isReady()) {
      return 0;
    } else {
      int retval = buffer.available();
      if (includeBuffered ){
        retval += connection.bytesBuffered();
      }
      return retval;
    }
  }

  @Override
  public synchronized int read() throws IOException {
    int numRead = read(singleByte, 0, 1);
    if (numRead <= 0) {
      return -1;
    } else {
      // Masking keeps the byte in 0 to 255, so a 0xFF byte returns 255 rather than the
      // end-of-stream value -1.
      return singleByte[0] & 0xFF;
    }
  }
  
  @Override
  public synchronized int read(byte[] buf, int offset, int len) throws IOException {
	  
    if (buf == null) {
      throw new NullPointerException();
    }
    // Comparing len with buf.length - offset avoids the overflow that offset + len could cause.
    if (offset<0 || len<0 || len>buf.length-offset){
      throw new IndexOutOfBoundsException();
    }
    if (connection.isClosed()) {
      return -1;
    }
   
    try {
      // Reads a new record whenever the buffer is empty, then copies at most len bytes. With len
      // 100 and 40 bytes held, it returns 40 without waiting. A record that yields nothing sends
      // the loop round again; len 0 with data held returns 0.
      while(true) {
        if (buffer.available() == 0) {
          connection.readRecord(buffer);
          if (connection.isClosed()) {
            return -1;
          }
        } else {
          int canRead = Math.min(len, buffer.available());
          int bytesRead = buffer.read(buf, offset, canRead);
     
          if (len == 0 && bytesRead == 0){
            return 0;
          }
          if (bytesRead == 0 && debug != null && Debug.isOn(strings[0])){
            System.out.println(strings[1]);
          }
          if (bytesRead != 0) {
            return bytesRead;
          }
        }
      }
      
    } catch (Exception e) {
      // Every exception, IOException included, goes to the connection, and -1 is returned if the
      // handler returns.
      connection.handleException(e);
      return -1;
    }
  }
  
  @Override
  public synchronized long skip(long n) throws IOException {
    long totSkipped = 0;
    // Skips in chunks of up to 1024 bytes: for n = 2500 it reads 1024, 1024 and 452. It stops
    // early at end of stream and returns the count actually skipped.
    while (n > 0) {
      int skipped = (int)Math.min(n, skipBuffer.length);
      int numRead = read(skipBuffer, 0, skipped);
      if (numRead <= 0) {
        break;
      }
      n -= numRead;
      totSkipped += numRead;
    }
    return totSkipped;
  }
  
  @Override
  public void close() throws IOException {
    // Closes the whole connection, not just this stream.
    connection.close();
  }
    
  /**
   * Arrays of two or more chars come back unchanged; a single char is first XORed with 8.
   */
  private static char[] xorChars(String s) {
	  char[] chars = s.toCharArray();
	  int i;
	  do {
		  i = chars.length;
		  if (i >= 2)
			  return chars;
	  } while (i == 0);
	  chars[0]^=8;
	  return chars;
  }

  /**
   * XORs each char with xmasks[pos % 5] and interns the result.
   */
  private static String xorToString(char[] chars)
	  {
		  int length = chars.length;
		  int pos=0;
		  do {
		  chars[pos]=(char)(chars[pos]^xmasks[pos%5]);
		  pos++;
		  } while (pos < length);
		  return new String(chars).intern();
	  }
}
