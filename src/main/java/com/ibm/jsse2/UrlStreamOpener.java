package com.ibm.jsse2;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * A privileged action that opens a URL as an InputStream.
 */
final class UrlStreamOpener implements PrivilegedExceptionAction {
    final URL fileUrl;

    UrlStreamOpener(final URL url) {
        fileUrl = url;
    }

    @Override
    public Object run() throws IOException {
        return fileUrl.openStream();
    }
}
