package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/**
 * The named curves of TLS (RFC 4492, 5.1.1) this code speaks: secp256r1
 * (23), secp384r1 (24) and secp521r1 (25).
 */
final class NamedCurves {

    private static final int FIRST = 23;
    private static final String[] OIDS = {"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35"};

    private NamedCurves() {
    }

    static boolean isSupported(int id) {
        return id >= FIRST && id < FIRST + OIDS.length;
    }

    /** The OID of the curve, or null for a curve not supported. */
    static String getCurveName(int id) {
        return isSupported(id) ? OIDS[id - FIRST] : null;
    }

    /** The id of the curve of the parameters, or -1 for a curve not supported. */
    static int getCurveId(ECParameterSpec params) {
        for (int i = 0; i < OIDS.length; i++) {
            ECParameterSpec named = CryptoFactory.getEcParameterSpec(OIDS[i]);
            if (named != null && named.getCurve().equals(params.getCurve())
                    && named.getGenerator().equals(params.getGenerator())) {
                return FIRST + i;
            }
        }
        return -1;
    }
}
