/*
 * Checks that CsvWriter.parseMoney reads a dollar amount; the cents are dropped.
 */
package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CsvWriterTest {

  @Test
  void moneyWithDecimalsParses() {
    assertEquals(12, CsvWriter.parseMoney("$12.50"));
  }
}
