package com.core.cbx.common.util;

/**
 * Hex encoding of byte arrays.
 */
public final class ByteArrayHexUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ByteArrayHexUtil() {
    }

    /**
     * Writes each byte as two lower-case hex digits, so {0x0A, (byte) 0xFF} gives "0aff".
     *
     * @param bytes the bytes to encode
     * @return the hex text, empty for an empty array
     */
    public static String byte2hex(final byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because a negative byte shifts in sign bits: (byte) 0xFF >> 4 is
            // -1, masked to 15.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
