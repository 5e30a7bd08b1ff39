package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * The cryptographic objects of the handshake and the record layer, by JCA
 * name from the first provider that offers them, or the next one after it;
 * and the encodings of EC points.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    /** The key generator of the second provider that offers it. */
    static KeyGenerator getAlternateKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return alternate(algorithm, p -> KeyGenerator.getInstance(algorithm, p));
    }

    /** The cipher of the second provider that offers it. */
    static Cipher getAlternateCipher(String transformation) throws NoSuchAlgorithmException {
        return alternate(transformation, p -> Cipher.getInstance(transformation, p));
    }

    private interface Lookup<T> {
        T get(Provider provider) throws GeneralSecurityException;
    }

    private static <T> T alternate(String algorithm, Lookup<T> lookup) throws NoSuchAlgorithmException {
        boolean first = true;
        for (Provider provider : Security.getProviders()) {
            try {
                T found = lookup.get(provider);
                if (!first) {
                    return found;
                }
                first = false;
            } catch (GeneralSecurityException e) {
                // this provider does not offer it
            }
        }
        throw new NoSuchAlgorithmException("No second provider of " + algorithm);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    static boolean isFipsMode() {
        return Boolean.getBoolean("tls.fips");
    }

    /** The point, uncompressed (X9.62: 4, then x and y at the field's length). */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int n = fieldLength(curve);
        byte[] b = new byte[1 + 2 * n];
        b[0] = 4;
        put(point.getAffineX(), b, 1 + n);
        put(point.getAffineY(), b, 1 + 2 * n);
        return b;
    }

    private static void put(BigInteger i, byte[] b, int end) {
        byte[] v = HandshakeMessage.toUnsignedBytes(i);
        System.arraycopy(v, 0, b, end - v.length, v.length);
    }

    /** The point of an uncompressed encoding; any other is refused. */
    static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int n = fieldLength(curve);
        if (data.length != 1 + 2 * n || data[0] != 4) {
            throw new IOException("Not an uncompressed EC point");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + n)),
                new BigInteger(1, Arrays.copyOfRange(data, 1 + n, data.length)));
    }

    private static int fieldLength(EllipticCurve curve) {
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    /** The parameters of the named curve of the OID, or null when the JDK does not know it. */
    static ECParameterSpec getEcParameterSpec(String oid) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(oid));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static RSAPublicKeySpec getRsaPublicKeySpec(PublicKey key) throws GeneralSecurityException {
        return getKeyFactory("RSA").getKeySpec(key, RSAPublicKeySpec.class);
    }
}
