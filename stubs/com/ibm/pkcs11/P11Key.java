/*
 * Plain stand-in for a PKCS#11 token key: the token is a device, which this
 * library does not reach. rm() removes the key's object from its token.
 */
package com.ibm.pkcs11;

public interface P11Key {

    void rm();
}
