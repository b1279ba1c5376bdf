package com.zcs.sdk.util;

import java.util.HexFormat;

/**
 * Stand-in for the ZCS terminal driver's hex helpers: uppercase hex both ways, no separators. A
 * last odd digit makes no byte.
 */
public class StringUtils {

    public static byte[] convertHexToBytes(String hex) {
        return HexFormat.of().parseHex(hex, 0, hex.length() & ~1);
    }

    public static String convertBytesToHex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
