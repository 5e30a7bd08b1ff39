package com.ibm.jsse2;

/**
 * The provider's switches, each read once from a system property:
 * <ul>
 * <li>tls.provider.sslNamesEnableAll: true to let the protocol names that
 * ProtocolList checks it for enable every version;</li>
 * <li>tls.provider.disableSSLv3: true to remove SSLv3 from every list.</li>
 * </ul>
 */
final class IBMJSSEProvider2 {

    static final boolean sslNamesEnableAll = Boolean.getBoolean("tls.provider.sslNamesEnableAll");
    static final boolean disableSSLv3 = Boolean.getBoolean("tls.provider.disableSSLv3");

    private IBMJSSEProvider2() {
    }
}
