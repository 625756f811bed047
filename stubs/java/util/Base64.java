// Stand-in for the Base64 codec class that the SDK imports as util.Base64 (not served by any
// registry under this package). It hands on to java.util.Base64: standard alphabet, MIME lines
// of 76 characters when lineSep is set; decode skips characters outside the alphabet.
package util;

import java.nio.charset.StandardCharsets;

public final class Base64 {
    private Base64() {
    }

    public static byte[] encodeToByte(byte[] data, boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    public static String encodeToString(byte[] data, boolean lineSep) {
        return new String(encodeToByte(data, lineSep), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
