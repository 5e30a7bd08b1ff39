package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * A privileged action to retrieve a file as a URI.
 */
final class FileUriAction implements PrivilegedExceptionAction {
    final File file;

    FileUriAction(final File f) {
        file = f;
    }

    @Override
    public Object run() throws IOException {
        return file.toURI();
    }
}
