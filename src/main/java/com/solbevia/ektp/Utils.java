/*
 * Converts between byte arrays and the hex text that card files and commands use: the tests build
 * card files with bytesToHexString and raw APDUs with hexStringToBytes.
 */
package com.solbevia.ektp;

public class Utils {

    /**
     * Two hex digits per byte, either case, no separators.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last digit: "ABC" gives one byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parsing as int and then narrowing turns "FF" into 255 and then into -1, so the full
            // byte range survives; a pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Uppercase hex, two digits per byte, no separators.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %X prints a negative byte unsigned, so -1 gives "FF" rather than a sign and a value.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
