/*
 * Stand-in for the provider's outside TLS PRF parameters: it is the JDK's
 * own sun.security.internal.spec.TlsPrfParameterSpec, which the JDK's TLS
 * key generators take.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec
        extends sun.security.internal.spec.TlsPrfParameterSpec {

    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed,
            int outputLength, String prfHashAlg, int prfHashLength,
            int prfBlockSize) {
        super(secret, label, seed, outputLength, prfHashAlg, prfHashLength,
                prfBlockSize);
    }
}
