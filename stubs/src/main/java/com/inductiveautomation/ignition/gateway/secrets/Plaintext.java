/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.secrets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A secret in clear; close wipes it. */
public class Plaintext implements AutoCloseable {
    private final byte[] bytes;

    private Plaintext(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Plaintext fromString(String value) {
        return new Plaintext(value.getBytes(StandardCharsets.UTF_8));
    }

    public static Plaintext fromBytes(byte[] value) {
        return new Plaintext(value);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getAsString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        Arrays.fill(bytes, (byte) 0);
    }
}
