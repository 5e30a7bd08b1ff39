/*
 * Runs a TLS 1.2 exchange end to end in one process: each handshake message is written, framed as
 * a record onto an in-memory wire, read back by the receiving InputRecord and parsed again, and
 * the parsed client hello's suite list decides the server's suite. After a DH key exchange signed
 * by a fresh RSA key, a fresh AES key protects one record of text, which the server side decrypts
 * and prints.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A short example of the library as its callers join it: a client's and a
 * server's hellos and a signed DH key exchange, each sent in a handshake
 * record and read back by the peer, then one line of application data
 * under AES-GCM. The line is the command line's, or a default.
 */
final class Example {

    /**
     * The connection writes every record into this one buffer; send drains it after each message,
     * so no two messages mix.
     */
    private static final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private static final TlsConnection connection = new TlsConnection(wire);

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? String.join(" ", args) : "Hello, TLS records";
        SecureRandom random = new SecureRandom();
        ProtocolVersion tls12 = ProtocolVersion.TLS12;
        // Both readers share the connection; their names only say which side is reading.
        InputRecord client = new InputRecord(connection);
        InputRecord server = new InputRecord(connection);

        HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(
                random, tls12, new SessionId(new byte[0]), CipherSuiteList.getDefault());
        HandshakeInputStream in = send(clientHello, server);
        // Reads the 24-bit handshake length that follows the type byte send skipped.
        HandshakeMessage.ClientHello clientHelloRead = new HandshakeMessage.ClientHello(in, in.readUint24());
        clientHelloRead.printContents(System.out);

        HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();
        serverHello.protocolVersion = tls12;
        serverHello.random = new ClientRandom(random);
        // The session id reuses the server random's 32 bytes.
        serverHello.sessionId = new SessionId(serverHello.random.bytes);
        for (CipherSuite suite : clientHelloRead.getCipherSuites().getSuites()) {
            // The null check keeps the first matching suite in the client's order; with no match
            // cipherSuite stays null.
            if (serverHello.cipherSuite == null && suite.name.contains("_DHE_RSA_WITH_AES_128_GCM_")) {
                serverHello.cipherSuite = suite;
            }
        }
        in = send(serverHello, client);
        new HandshakeMessage.ServerHello(in, in.readUint24()).printContents(System.out);

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048, random);
        KeyPair serverKey = rsa.generateKeyPair();
        SignatureAndHashAlgorithm sha256WithRsa = SignatureAndHashAlgorithm.of(4, 1, 0);
        in = send(new HandshakeMessage.DHServerKeyExchange(new DHParameters(2048, random),
                serverKey.getPrivate(), clientHello.random.bytes, serverHello.random.bytes,
                random, sha256WithRsa, tls12), client);
        // The length is read and dropped, since this constructor is given no length.
        in.readUint24();
        // the client's reading verifies the signature, and refuses a bad one
        new HandshakeMessage.DHServerKeyExchange(in, serverKey.getPublic(),
                clientHello.random.bytes, serverHello.random.bytes, 2048,
                List.of(sha256WithRsa), tls12, false).printContents(System.out);
        System.out.println("DH ServerKeyExchange verified with " + sha256WithRsa.getName());

        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        // Writer and reader get the same key and fixedIv; their two RecordCiphers differ only in
        // the last flag.
        byte[] fixedIv = new byte[4];
        random.nextBytes(fixedIv);
        RecordBuffer buffer = new RecordBuffer(text.getBytes(StandardCharsets.UTF_8));
        new RecordOutputStream((byte) 23, connection).writeFragments(buffer,
                new SequenceNumber(tls12),
                new RecordCipher(tls12, "AES/GCM/NoPadding", key, fixedIv, random, true));
        // Flip makes what was put into buffer.data readable from its start for the server's
        // readRecord.
        buffer.data.flip();
        ByteBuffer plain = server.decryptRecord(new SequenceNumber(tls12),
                new RecordCipher(tls12, "AES/GCM/NoPadding", key, fixedIv, random, false),
                server.readRecord(buffer.data));
        System.out.println("Application data received under "
                + serverHello.cipherSuite + ": " + StandardCharsets.UTF_8.decode(plain));
    }

    /**
     * Sends the message in a handshake record, and reads the record as the
     * receiver does: gives the message's bytes after its type.
     */
    private static HandshakeInputStream send(HandshakeMessage message, InputRecord receiver)
            throws IOException, BadPaddingException {
        HandshakeOutputStream bytes = new HandshakeOutputStream();
        message.writeMessage(bytes);
        RecordOutputStream record = new RecordOutputStream((byte) 22, connection);
        record.write(bytes.toByteArray());
        record.writeRecord(new SequenceNumber(), RecordCipher.NULL);
        // Takes all bytes written for this message, then resets the wire so the next send sees
        // only its own record.
        ByteBuffer received = ByteBuffer.wrap(wire.toByteArray());
        wire.reset();
        // The NULL cipher and a new SequenceNumber serve because no keys exist yet when these
        // messages are sent.
        receiver.decryptRecord(new SequenceNumber(), RecordCipher.NULL, receiver.readRecord(received));
        HandshakeInputStream in = new HandshakeInputStream(receiver.readAllBytes());
        // Drops the message type byte, leaving the 24-bit length as the caller's first read.
        in.readByte();
        return in;
    }
}
