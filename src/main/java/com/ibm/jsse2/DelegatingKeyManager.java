/*
 * Adapts any plain X509KeyManager to the X509ExtendedKeyManager type by forwarding each of the six
 * X509KeyManager methods, with arguments and results unchanged, to one wrapped instance. The
 * engine-based alias methods are not overridden, so they keep the X509ExtendedKeyManager defaults,
 * which return null.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

final class DelegatingKeyManager extends X509ExtendedKeyManager
{
    /**
     * The key manager to wrap.
     */
    private final X509KeyManager delegate;

    /**
     * The delegate is stored without a null check, so a null argument only fails later, with a
     * NullPointerException on the first forwarded call.
     */
    DelegatingKeyManager(X509KeyManager delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public String chooseClientAlias(String[] keyType,
                                    Principal[] issuers,
                                    Socket socket)
    {
        // The socket is passed through as given, so any per-connection choice is left entirely to
        // the delegate.
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                Socket socket)
    {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return delegate.getPrivateKey(alias);
    }
}
