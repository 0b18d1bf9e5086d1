package com.valtanix.behringer.helpers;

/**
 * Conversions between bytes, hex strings and the integer forms the packets use.
 */
public class ByteHelpers {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hexChars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            hexChars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(hexChars);
    }

    /**
     * Reads two hex digits a byte, in either case.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    /**
     * Keeps the low 8 bits, so -1 and 255 both give 0xFF.
     */
    public static byte IntToSignedByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * Reads the bytes as one unsigned big-endian number; the callers pass four.
     */
    public static long getUnsignedLong(byte[] bytes) {
        long value = 0L;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
