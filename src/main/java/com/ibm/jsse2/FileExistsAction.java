package com.ibm.jsse2;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * A privileged action to determine whether a file exists.
 */
final class FileExistsAction implements PrivilegedAction {
    final File file;

    FileExistsAction(final File f) {
        file = f;
    }

    @Override
    public Object run() {
        return file.exists() ? new Boolean(true) : new Boolean(false);
    }
}
