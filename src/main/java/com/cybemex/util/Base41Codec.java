package com.cybemex.util;

/** Encode/decode a byte array using 41-base-encoding.
 * 41 is low enough to use letters and numbers.
 * 41^3 is 68,921, which is greater than 2^16 (65,536), so
 * 3 chars can be used to encode two bytes.
 */
public final class Base41Codec {
  /**
   * The codec depends on this exact 41-character order; changing it breaks data already encoded.
   */
  private static char[] ALPHABET = new char[] { '$', 
    '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
    'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
    'a', 'b', 'h', 'm', 'r'};

  /**
   * Decode a String using Base41 encoding.
   * @param src A String containing base41-encoded data
   * @return A byte array containing the decoded value of src
   */
  public static byte[] decode(String src) {
    final char[] srcc = src.toCharArray();
    final int srccl = srcc.length;
    int desti = 0;
    // srccl / 3 is integer division before ceil, so a trailing group of one or two chars gets no
    // room; each full group of 3 gives 2 bytes.
    byte[] dest = new byte[((int) Math.ceil(srccl / 3)) << 1];
    for (int srci = 0; srci < srccl; srci = srci + 3, desti = desti + 2) {
      int[] charval = new int[] {0, 0, 0 };
      for (int i = 0; i < 3 && srci + i < srccl; i++) {
        int j;
        for (j = 0; j < 41; j++) {
          if (srcc[srci + i] == ALPHABET[j]) break;
        }
        if (j >= 41) {
          // A character outside the alphabet decodes as digit 0.
          j = 0;
        }
        charval[i] = j;
      }
      // Three digits give at most 68,920; values above 65,535 would not fit two bytes and lose the
      // high part.
      final long bigVal = charval[0] * 41 * 41 + charval[1] * 41 + charval[2];
      if (desti < dest.length) dest[desti] = (byte) (bigVal / 256);
      if (desti < dest.length - 1) dest[desti + 1] = (byte) (bigVal % 256);
    }
    return dest;
  }

  /**
   * Encode a byte array using Base41 encoding.
   * @param src The byte array to encode
   * @return A String containing values from the Base41 alphabet
   */
  public static String encode(byte[] src) {
    // An odd-length input gets one zero byte added so it splits into 2-byte groups; decode returns
    // it with that byte.
    final int paddingValue = src.length % 2 == 0 ? 0 : 1;
    byte[] srcc = new byte[src.length + paddingValue];
    System.arraycopy(src, 0, srcc, 0, src.length);
    final int srccl = srcc.length;
    int desti = 0;
    char[] dest = new char[((int) Math.ceil(srccl / 2)) * 3];
    for (int srci = 0; srci < srccl; ) {
      // Two bytes make one 16-bit value, e.g. 0x01 0x02 is 258, written as three base-41 digits,
      // most significant first.
      long charval = ((srcc[srci++] & 0xff) << 8) + (srcc[srci++] & 0xff);
      dest[desti + 2] = ALPHABET[(int) (charval % 41)];
      charval = charval / 41;
      dest[desti + 1] = ALPHABET[(int) (charval % 41)];
      charval = charval / 41;
      dest[desti] = ALPHABET[(int) (charval % 41)];
      desti = desti + 3;
    }
    return new String(dest);
  }
}
