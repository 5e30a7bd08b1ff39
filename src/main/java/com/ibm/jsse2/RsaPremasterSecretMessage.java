/*
 * Builds and parses the client key exchange handshake message that carries a premaster secret. On
 * the sending side, a constructor generates a premaster secret tagged with the client's offered
 * version and wraps it under the server's public key. When that first attempt fails, it retries
 * with alternate generators and ciphers. On the receiving side, a constructor reads the wrapped
 * bytes and unwraps them with the private key, then passes the result to derivePremasterSecret,
 * which substitutes random bytes whenever the decryption, length or version checks fail and turns
 * the chosen bytes into a key through generateFallbackSecret. The stored protocolVersion then
 * decides whether writeBody and getBodyLength frame the bytes with a two-byte length.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaPremasterSecretMessage extends HandshakeMessage
{
    /**
     * Result of either constructor, set once construction finishes without an exception.
     */
    SecretKey premasterSecret;
    
    /**
     * Version whose rules frame the body. The sending constructor stores the negotiated version,
     * while the receiving side stores the client's version unless derivePremasterSecret accepts
     * the negotiated version found in the secret.
     */
    private ProtocolVersion protocolVersion;
    /**
     * Wrapped secret without its length prefix: it comes from the stream on the receiving side and
     * from the cipher on the sending side.
     */
    private byte[] encryptedSecret;
    /**
     * Lookup table of algorithm names, debug option names and messages, filled once when the class
     * loads and shared by every method.
     */
    private static final String[] strings;
    
    static {
        final String[] decoded = new String[45];
        for (int index = 0; index < decoded.length; index++) {
            final String s = "";
            final char[] charArray = s.toCharArray();
            int pos = 0;
            // each character is XORed with a repeating five-value key
            do {
                final char c = charArray[pos];
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 92;
                        break;
                    }
                    case 1: {
                        mask = 106;
                        break;
                    }
                    case 2: {
                        mask = 120;
                        break;
                    }
                    case 3: {
                        mask = 119;
                        break;
                    }
                    default: {
                        mask = 14;
                        break;
                    }
                }
                charArray[pos] = (char)(c ^ mask);
                ++pos;
            } while (pos < charArray.length);
            decoded[index] = new String(charArray).intern();
        }
        strings = decoded;
    }
    
    RsaPremasterSecretMessage(final ProtocolVersion protocolVersion, final ProtocolVersion clientVersion, final SecureRandom secureRandom, final PublicKey publicKey) throws IOException {
        // The key algorithm is compared case-sensitively here but case-insensitively in the
        // receiving constructor.
        if (!publicKey.getAlgorithm().equals(RsaPremasterSecretMessage.strings[27])) {
            throw new SSLKeyException(RsaPremasterSecretMessage.strings[22]);
        }
        this.protocolVersion = protocolVersion;
        final byte major = clientVersion.major;
        final byte minor = clientVersion.minor;
        final String algorithm;
        // TLS 1.2 and later use a different generator algorithm than earlier versions;
        // generateFallbackSecret makes the same split.
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            algorithm = RsaPremasterSecretMessage.strings[17];
        }
        else {
            algorithm = RsaPremasterSecretMessage.strings[19];
        }
        try {
            KeyGenerator keyGenerator = null;
            // Only TLS 1.1 goes straight to the alternate generator; every other version tries the
            // default factory first.
            if (protocolVersion.value == ProtocolVersion.TLS11.value) {
                keyGenerator = CryptoFactory.getAlternateKeyGenerator(algorithm);
            }
            else {
                keyGenerator = CryptoFactory.getKeyGenerator(algorithm);
            }
            // The secret carries the client's offered version, not the negotiated one, and that is
            // what the receiving side checks against.
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), secureRandom);
            this.premasterSecret = keyGenerator.generateKey();
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecretMessage.strings[31]);
            cipher.init(Cipher.WRAP_MODE, publicKey, secureRandom);
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[25])) {
                System.out.println(RsaPremasterSecretMessage.strings[24] + cipher.getProvider());
            }
            // encryptedSecret is set only here or in the fallback below, so getBodyLength and
            // writeBody need one of the two paths to succeed.
            this.encryptedSecret = cipher.wrap(this.premasterSecret);
        }
        catch (RuntimeException | GeneralSecurityException ex) {
            // Any runtime or security failure in generation, cipher setup or wrapping lands here.
            try {
                // a secret generated before the failure is kept, otherwise one comes from the alternate generator
                if (this.premasterSecret == null) {
                    if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[26])) {
                        System.out.println(RsaPremasterSecretMessage.strings[28]);
                    }
                    final KeyGenerator fallbackGenerator = CryptoFactory.getAlternateKeyGenerator(algorithm);
                    fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(major, minor), secureRandom);
                    this.premasterSecret = fallbackGenerator.generateKey();
                }
                if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[29])) {
                    System.out.println(RsaPremasterSecretMessage.strings[20]);
                }
                // Wrapping is always retried with the alternate cipher, even when the first
                // failure came from generating the secret.
                final Cipher fallbackCipher = CryptoFactory.getAlternateCipher(RsaPremasterSecretMessage.strings[21]);
                fallbackCipher.init(Cipher.WRAP_MODE, publicKey, secureRandom);
                if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[23])) {
                    System.out.println(RsaPremasterSecretMessage.strings[30] + fallbackCipher.getProvider());
                }
                this.encryptedSecret = fallbackCipher.wrap(this.premasterSecret);
            }
            catch (Exception fallbackError) {
                // The thrown exception keeps the first failure as its cause, and the fallback's
                // own error is dropped.
                throw (SSLKeyException)new SSLKeyException(RsaPremasterSecretMessage.strings[18]).initCause(ex);
            }
        }
    }
    
    RsaPremasterSecretMessage(final ProtocolVersion protocolVersion, final ProtocolVersion clientVersion, final SecureRandom secureRandom, final HandshakeInputStream handshakeInputStream, final int n, final PrivateKey key) throws IOException {
        byte[] decryptedSecret = null;
        if (!key.getAlgorithm().equalsIgnoreCase(RsaPremasterSecretMessage.strings[7])) {
            throw new SSLKeyException(RsaPremasterSecretMessage.strings[4]);
        }
        // From TLS 1.0 on, the secret is read as a vector with a two-byte length. Before that it
        // is exactly n raw bytes, so a short read fails the handshake.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            this.encryptedSecret = handshakeInputStream.readVector16();
        }
        else {
            this.encryptedSecret = new byte[n];
            if (handshakeInputStream.read(this.encryptedSecret) != n) {
                throw new SSLProtocolException(RsaPremasterSecretMessage.strings[9]);
            }
        }
        // A padding failure is recorded rather than thrown, so construction still completes and
        // derivePremasterSecret replaces the secret with random bytes.
        BadPaddingException ex = null;
        try {
            final Cipher cipher = CryptoFactory.getCipher(RsaPremasterSecretMessage.strings[5]);
            cipher.init(Cipher.DECRYPT_MODE, key);
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[3])) {
                System.out.println(RsaPremasterSecretMessage.strings[1] + cipher.getProvider());
            }
            decryptedSecret = cipher.doFinal(this.encryptedSecret);
        }
        catch (BadPaddingException e) {
            ex = e;
        }
        catch (IllegalBlockSizeException e) {
            throw new SSLProtocolException(RsaPremasterSecretMessage.strings[8]);
        }
        catch (Exception e) {
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[2])) {
                System.out.println(RsaPremasterSecretMessage.strings[6]);
                e.printStackTrace(System.out);
            }
            throw new RuntimeException(RsaPremasterSecretMessage.strings[0], e);
        }
        this.premasterSecret = this.derivePremasterSecret(protocolVersion, clientVersion, secureRandom, decryptedSecret, ex);
    }
    
    /**
     * Chooses the 48 bytes behind the final key and sets protocolVersion as a side effect. Every
     * path returns a key built from either the decrypted bytes or fresh random bytes; none throws
     * for bad input.
     */
    private SecretKey derivePremasterSecret(final ProtocolVersion protocolVersion, final ProtocolVersion clientVersion, SecureRandom secureRandom, byte[] decryptedSecret, final Exception ex) {
        // Defaults to the client's version; only the older-version branch below overrides it.
        this.protocolVersion = clientVersion;
        if (secureRandom == null) {
            secureRandom = CryptoFactory.getSecureRandom();
        }
        // The random bytes are drawn before any check, so they are ready on every path.
        final byte[] fallbackSecret = new byte[48];
        secureRandom.nextBytes(fallbackSecret);
        // Only the exception is printed under debug; a null result without an exception falls back
        // to random bytes silently.
        if (ex != null || decryptedSecret == null) {
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[16]) && ex != null) {
                System.out.println(RsaPremasterSecretMessage.strings[14]);
                ex.printStackTrace(System.out);
            }
            return generateFallbackSecret(clientVersion, fallbackSecret, secureRandom);
        }
        // For example, a 47-byte or 49-byte result is replaced by the random bytes before its
        // version bytes are ever examined.
        if (decryptedSecret.length != 48) {
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[11])) {
                System.out.println(RsaPremasterSecretMessage.strings[12] + decryptedSecret.length);
            }
            return generateFallbackSecret(clientVersion, fallbackSecret, secureRandom);
        }
        // when the version bytes in the secret match neither allowed version, the random secret is used instead
        if (clientVersion.major != decryptedSecret[0] || clientVersion.minor != decryptedSecret[1]) {
            // For clients offering TLS 1.0 or older, a secret carrying the negotiated version is
            // also accepted. For example, a client offering (3,1) with (3,0) negotiated and a
            // secret starting 3,0 keeps its bytes, and protocolVersion becomes the negotiated one.
            // A client offering (3,3) whose secret starts 3,1 gets the random bytes.
            if (clientVersion.value <= ProtocolVersion.TLS10.value && protocolVersion.major == decryptedSecret[0] && protocolVersion.minor == decryptedSecret[1]) {
                this.protocolVersion = protocolVersion;
            }
            else {
                if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[13])) {
                    System.out.println(RsaPremasterSecretMessage.strings[10] + clientVersion + RsaPremasterSecretMessage.strings[15] + ProtocolVersion.valueOf(decryptedSecret[0], decryptedSecret[1]));
                }
                decryptedSecret = fallbackSecret;
            }
        }
        // The key is always built with the client's version, even when the negotiated version was
        // accepted above.
        return generateFallbackSecret(clientVersion, decryptedSecret, secureRandom);
    }
    
    /**
     * Turns the given secret bytes into a key tagged with the given version, using the same
     * generator choice as the sending constructor. It serves both the random bytes and
     * successfully decrypted bytes.
     */
    static SecretKey generateFallbackSecret(final ProtocolVersion protocolVersion, final byte[] secret, final SecureRandom secureRandom) {
        if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[40])) {
            System.out.println(RsaPremasterSecretMessage.strings[33]);
        }
        final String algorithm;
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            algorithm = RsaPremasterSecretMessage.strings[41];
        }
        else {
            algorithm = RsaPremasterSecretMessage.strings[35];
        }
        try {
            KeyGenerator keyGenerator = null;
            if (protocolVersion.value == ProtocolVersion.TLS11.value) {
                keyGenerator = CryptoFactory.getAlternateKeyGenerator(algorithm);
            }
            else {
                keyGenerator = CryptoFactory.getKeyGenerator(algorithm);
            }
            keyGenerator.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secret), secureRandom);
            return keyGenerator.generateKey();
        }
        catch (InvalidAlgorithmParameterException ex) {
            try {
                if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[34])) {
                    System.out.println(RsaPremasterSecretMessage.strings[37]);
                }
                final KeyGenerator fallbackGenerator = CryptoFactory.getAlternateKeyGenerator(algorithm);
                fallbackGenerator.init(new TlsRsaPremasterSecretParameterSpec(protocolVersion.major, protocolVersion.minor, secret), secureRandom);
                return fallbackGenerator.generateKey();
            }
            catch (Exception fallbackError) {
                if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[32])) {
                    System.out.println(RsaPremasterSecretMessage.strings[38]);
                    ex.printStackTrace(System.out);
                }
                throw new RuntimeException(RsaPremasterSecretMessage.strings[39], ex);
            }
        }
        catch (NoSuchAlgorithmException ex) {
            if (HandshakeMessage.debug != null && Debug.isOn(RsaPremasterSecretMessage.strings[43])) {
                System.out.println(RsaPremasterSecretMessage.strings[42]);
                ex.printStackTrace(System.out);
            }
            throw new RuntimeException(RsaPremasterSecretMessage.strings[36], ex);
        }
    }
    
    @Override
    int getMessageType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }
    
    @Override
    int getBodyLength() {
        try {
            // The two extra bytes count the length prefix that writeBody adds from TLS 1.0 on; for
            // example, a 256-byte wrapped secret gives a body of 258.
            if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
                return this.encryptedSecret.length + 2;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return this.encryptedSecret.length;
    }
    
    @Override
    void writeBody(final HandshakeOutputStream handshakeOutputStream) throws IOException {
        try {
            // Must match getBodyLength: a vector with a two-byte prefix from TLS 1.0 on, bare
            // bytes before.
            if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
                handshakeOutputStream.writeVector16(this.encryptedSecret);
                return;
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        handshakeOutputStream.write(this.encryptedSecret);
    }
    
    @Override
    void printContents(final PrintStream printStream) throws IOException {
        // Prints only the stored version, never the secret or its wrapped bytes.
        printStream.println(RsaPremasterSecretMessage.strings[44] + this.protocolVersion);
    }
}
