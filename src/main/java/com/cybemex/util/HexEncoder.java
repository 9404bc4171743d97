/*
 * Turns each byte into two upper-case hex digits, high nibble first; the byte -91 (0xA5) gives
 * "A5", so the output is twice the input length.
 */
package com.cybemex.util;

/** Converts bytes to upper-case hexadecimal digits. */
public final class HexEncoder {
 
  private static char[] hexDigits = "0123456789ABCDEF".toCharArray();

  public static String toHex(final byte[] data) {
    final char[] out = new char[data.length << 1];

    for (int i = 0; i < data.length; i++) {
      int v = data[i] & 0xFF;
      out[i << 1] = hexDigits[v >>> 4];
      out[(i << 1) + 1] = hexDigits[v & 0x0F];
    }
    return new String(out);
  }

}
