/*
 * Checks that AbbreviatedNumberFormat writes a number as three significant digits plus a suffix,
 * and that parse multiplies the digits back by the suffix.
 */
package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Numbers shown with the K, M, B, T and Q suffixes, and read back with them. */
class AbbreviatedNumberFormatTest {

  @Test
  void formatKeepsThreeDigitsBeforeTheSuffix() {
    AbbreviatedNumberFormat format = new AbbreviatedNumberFormat();
    assertEquals("1.50K", format.format(1500));
    // 12345678 is 12.345678 million, which is cut to three digits as 12.3M.
    assertEquals("12.3M", format.format(12345678));
    assertEquals("123K", format.format(123456));
    // Long.MAX_VALUE, about 9.22e18, has no larger suffix than Q, so it keeps four digits before
    // Q.
    assertEquals("9223Q", format.format(Long.MAX_VALUE));
  }

  @Test
  void parseScalesBySuffix() throws Exception {
    AbbreviatedNumberFormat format = new AbbreviatedNumberFormat();
    assertEquals(12000000L, format.parse("12M").longValue());
    // The suffix may be lower case and may follow a space.
    assertEquals(12500.0, format.parse("12.5 k").doubleValue());
    assertEquals(750L, format.parse("750").longValue());
  }
}
