/*
 * Stand-in for the provider's outside RSA premaster secret parameters: it is
 * the JDK's own sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec,
 * with the client version given as its major and minor bytes.
 */
package ibm.security.internal.spec;

public class TlsRsaPremasterSecretParameterSpec
        extends sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec {

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor) {
        super(version(major, minor), version(major, minor));
    }

    public TlsRsaPremasterSecretParameterSpec(byte major, byte minor,
            byte[] encodedSecret) {
        super(version(major, minor), version(major, minor), encodedSecret);
    }

    private static int version(byte major, byte minor) {
        return ((major & 0xFF) << 8) | (minor & 0xFF);
    }
}
