package com.caucho.util;

import java.util.Arrays;

/**
 * Base64 with the standard alphabet.
 */
public class Base64 {
  private static final String ALPHABET
    = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Appends the encoding of the bytes, padded with '='.
   */
  public static void encode(CharBuffer cb, byte []data, int offset, int length)
  {
    // Copies just the range, so the encoder sees length bytes from offset.
    byte []bytes = Arrays.copyOfRange(data, offset, offset + length);

    cb.append(java.util.Base64.getEncoder().encodeToString(bytes));
  }

  /**
   * Returns one char (0 to 255) for each decoded byte. Characters outside
   * the alphabet are skipped, '=' ends the text, and bits too few for a
   * last byte are dropped.
   */
  public static String decode(String s)
  {
    // Four characters decode to three bytes.
    CharBuffer cb = new CharBuffer(s.length() * 3 / 4);
    int bits = 0;
    int bitCount = 0;

    for (int i = 0; i < s.length() && s.charAt(i) != '='; i++) {
      int value = ALPHABET.indexOf(s.charAt(i));

      if (value < 0)
        continue;

      // Old bits may shift out of the int; only the low bitCount pending bits are read again.
      // Example: "TWE=" gives 19, 22, 4, emits 77 then 97 ("Ma"), and drops the 2 leftover bits.
      bits = (bits << 6) | value;
      bitCount += 6;

      if (bitCount >= 8) {
        bitCount -= 8;
        cb.append((char) ((bits >> bitCount) & 0xff));
      }
    }

    return cb.close();
  }
}
