package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The extensions of a hello (RFC 5246, 7.4.1.4), in their order; those read
 * from a peer are all kept, known or not.
 */
final class HelloExtensions {

    final List<HelloExtension> list = new ArrayList<>();

    HelloExtensions() {
    }

    HelloExtensions(HandshakeInputStream in) throws IOException {
        HandshakeInputStream extensions = new HandshakeInputStream(in.readVector16());
        while (extensions.available() > 0) {
            list.add(new HelloExtension(extensions.readShort(), extensions.readVector16()));
        }
    }

    void add(HelloExtension extension) {
        list.add(extension);
    }

    /** The encoded length: 0 when there is none, else with its two length bytes. */
    int getLength() {
        int len = 0;
        for (HelloExtension e : list) {
            len += 4 + e.data.length;
        }
        return len == 0 ? 0 : 2 + len;
    }

    void write(HandshakeOutputStream out) throws IOException {
        if (!list.isEmpty()) {
            out.writeShort(getLength() - 2);
            for (HelloExtension e : list) {
                out.writeShort(e.type);
                out.writeVector16(e.data);
            }
        }
    }

    void print(PrintStream out) {
        for (HelloExtension e : list) {
            Debug.println(out, "Extension " + e.type, e.data);
        }
    }
}
