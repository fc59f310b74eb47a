// Stands in for the Telink BLE mesh SDK's com.telink.util.Strings: text helpers for bytes read from the lights.
package com.telink.util;

import java.nio.charset.StandardCharsets;

public final class Strings {

    private Strings() {
    }

    /**
     * UTF-8 text of the bytes, without the zero bytes (and blanks) that pad it, e.g. {'V', '1', '.',
     * '5', 0} gives "V1.5".
     */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }
}
