/*
 * Checks that DelegatingKeyManager gives the same answers as the SunX509 key manager it wraps,
 * over a key store with one RSA entry. It also checks that FileUriAction, FileExistsAction and
 * UrlStreamOpener work on a temporary file while it exists and after it is deleted. Each action's
 * run() returns Object, so results are cast or compared as boxed values.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

class KeyManagerAndActionsTest {

    @Test
    void delegatingKeyManagerAnswersAsItsDelegate() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(TestKeys.keyStore("RSA"), TestKeys.PASSWORD);
        // The factory's first key manager, cast to X509KeyManager, is the delegate.
        X509KeyManager real = (X509KeyManager) factory.getKeyManagers()[0];
        DelegatingKeyManager keyManager = new DelegatingKeyManager(real);

        String alias = keyManager.chooseServerAlias("RSA", null, null);
        // The key store's one entry is under the alias "key", so both choose methods return it.
        assertEquals("key", alias);
        assertEquals(alias, keyManager.chooseClientAlias(new String[] {"RSA"}, null, null));
        assertArrayEquals(real.getServerAliases("RSA", null), keyManager.getServerAliases("RSA", null));
        assertArrayEquals(real.getClientAliases("RSA", null), keyManager.getClientAliases("RSA", null));
        // The chain is the single RSA test certificate.
        assertArrayEquals(new Object[] {TestKeys.certificate("RSA")},
                keyManager.getCertificateChain(alias));
        assertEquals(TestKeys.privateKey("RSA"), keyManager.getPrivateKey(alias));
    }

    @Test
    void fileActionsOnPresentAndAbsentFiles() throws Exception {
        File file = File.createTempFile("action", ".txt");
        Files.writeString(file.toPath(), "content");
        // The URI of the file, later turned into a URL for the stream opener.
        URI uri = (URI) new FileUriAction(file).run();
        assertEquals(true, new FileExistsAction(file).run());
        // Try-with-resources closes the stream before the file is deleted.
        try (InputStream in = (InputStream) new UrlStreamOpener(uri.toURL()).run()) {
            assertEquals("content", new String(in.readAllBytes()));
        }

        file.delete();
        // A new FileExistsAction answers false once the file is gone.
        assertEquals(false, new FileExistsAction(file).run());
        // Opening a stream on the deleted file's URL fails with IOException.
        assertThrows(IOException.class, () -> new UrlStreamOpener(uri.toURL()).run());
    }
}
