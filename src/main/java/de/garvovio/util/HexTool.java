/*
 * Converts between byte arrays and strings of two hex digits per byte, writing uppercase digits
 * and reading either case. It also offers small byte-array helpers for stripping leading zeros,
 * hashing and comparing ranges. charValue is the digit decoder that fromHex relies on, and the
 * DIGITS table serves every encoder.
 */
package de.garvovio.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts binary data to its hexadecimal representation (and back).
 */
public class HexTool {

    private HexTool() {
    }

    /**
     * Indexed by a nibble value 0..15; being uppercase, toHex and printHex output never contains
     * a-f.
     */
    private static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Maps one hex digit of either case to 0..15, e.g. 'b' gives 11; any other char throws.
     */
    public static int charValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        throw new IllegalArgumentException("Not a number '" + c + '\'');
    }

    /**
     * Converts hexadecimal string to a byte array.
     *
     * @throws IllegalArgumentException If string length is odd or invalid digits are in the string.
     */
    public static byte[] fromHex(String s) {
        if (null == s) {
            throw new IllegalArgumentException("Hex string must not be null!");
        }
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // The high nibble comes from the even position and the low nibble from the odd one:
            // "7F" gives 7<<4 | 15 = 127.
            b[i] = (byte) (charValue(s.charAt(i * 2)) << 4 | charValue(s.charAt((i * 2) + 1)));
        }
        return b;
    }


    public static String toHex(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "null";
        }
        // A range running past the end is clamped, e.g. offset 6 and length 10 on 8 bytes encodes
        // only 2 bytes.
        if (offset + length > bytes.length) {
            length = bytes.length - offset;
        }
        char[] c = new char[length * 2];
        int j = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift yields
            // nibble 15 rather than a negative index.
            int b = bytes[offset + i] & 0xFF;
            c[j++] = DIGITS[b >> 4];
            c[j++] = DIGITS[b & 0x0F];
        }
        return new String(c);
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return toHex(bytes, 0, bytes.length);
    }

    public static void printHex(byte[] bytes, OutputStream out) throws IOException {
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Each digit is one ASCII char, so write(int) emits exactly one byte per digit.
            out.write(DIGITS[b >> 4]);
            out.write(DIGITS[b & 0x0F]);
        }
    }

    public static byte[] stripZeros(byte[] input) {
        int i;
        for (i = 0; i < input.length; i++) {
            if (input[i] != 0) {
                break;
            }
        }
        // With no leading zero the same array is returned, not a copy; an all-zero input yields an
        // empty array.
        if (i == 0) {
            return input;
        }
        byte[] toReturn = new byte[input.length - i];
        System.arraycopy(input, i, toReturn, 0, toReturn.length);
        return toReturn;
    }

    public static int hashCode(byte[] b) {
        int toReturn = 0;
        for (int i = b.length; --i >= 0; ) {
            // Walks from the last byte to the first, shifting the running value left 8 bits and
            // adding index plus signed byte: {1,2} gives 0+1+2=3, then (3<<8)+0+1=769.
            toReturn = (toReturn << 8) + i + b[i];
        }
        return toReturn;
    }

    public static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        // length becomes the exclusive end index in a, and both offsets advance together; a zero
        // length returns true without reading either array.
        for (length += aOffset; aOffset < length; ) {
            if (a[aOffset++] != b[bOffset++]) {
                return false;
            }
        }
        return true;
    }
}
