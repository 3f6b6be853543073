/*
 * Converts between bytes and hex text, two characters per byte, in both directions.
 */
package com.evredor.ball.utils.pay;

/**
 * Hex text of byte arrays, as the TECH gateway uses for names and messages.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension. Byte 0xFF is -1 and shifts to -1; & 0x0F then gives
            // 15, so the pair is ff. Without the mask the index would be negative.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Bytes of a hex string (either case); a string of odd length or with a non-hex character is
     * refused with IllegalArgumentException.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for a non-hex character, which the check below refuses.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            // For "Ab" this gives 10 << 4 | 11 = 171, stored as byte -85. An empty string gives an
            // empty array.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
