/*
 * Stand-in for the provider's outside key utilities: validate hands on to
 * the JDK's own sun.security.util.KeyUtil.
 */
package com.ibm.security.util;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public final class KeyUtil {

    private KeyUtil() {
    }

    public static void validate(KeySpec keySpec) throws InvalidKeyException {
        sun.security.util.KeyUtil.validate(keySpec);
    }
}
