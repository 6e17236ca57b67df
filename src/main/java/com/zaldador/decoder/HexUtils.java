/*
 * Byte helpers for frames: an 8-bit wrapping sum, uppercase hex text with an optional separator,
 * and copying a Byte list into an array.
 */
package com.zaldador.decoder;

import java.util.List;

public final class HexUtils {
    /**
     * The plain sum of count bytes from offset, cut to a byte.
     */
    public static byte checksum(byte[] bytes, int offset, int count) {
        // The byte addition wraps, so the result is the total mod 256. For example 03+02+12+34+FF
        // is 0x14A, which is kept as 0x4A. A count of 0 returns 0.
        byte sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[offset + i];
        }
        return sum;
    }

    public static String toHex(byte[] bytes, int offset, int count) {
        return toHex(bytes, offset, count, "");
    }

    public static String toHex(byte[] bytes, String separator) {
        return toHex(bytes, 0, bytes.length, separator);
    }

    public static String toHex(byte[] bytes, int offset, int count, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(separator);
            // With %02X a negative byte prints unsigned, so -1 becomes FF. The separator goes only
            // between bytes.
            sb.append(String.format("%02X", bytes[offset + i]));
        }
        return sb.toString();
    }

    public static byte[] toByteArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
