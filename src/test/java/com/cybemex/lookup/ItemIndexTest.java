/*
 * Checks ItemIndex.find on action keys. Each action name the reader builds, in lower case, maps
 * back to itself, and "reinvlg" maps to ReinvLg. Some keys with a suffix, in upper case, or too
 * short either resolve to an action or return null.
 */
package com.cybemex.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The action lookup the CSV reader uses for investment rows. */
class ItemIndexTest {

  @Test
  void everyActionTheReaderBuildsIsFoundByItsLowerCaseKey() {
    String[] built = {"Buy", "Sell", "Div", "ReinvDiv", "IntInc", "ReinvInt", "CGLong", "CGShort", "ReinvSh",
        "ShrsIn", "ShrsOut", "XIn", "XOut", "Cash", "MargInt", "MiscInc", "MiscExp", "Contrib"};
    for (String name : built) {
      assertEquals(name, ItemIndex.find(name.toLowerCase()).name);
    }
    assertEquals("ReinvLg", ItemIndex.find("ReinvLG".toLowerCase()).name);
  }

  @Test
  void suffixFormsOnlyForActionsWithACategoryAndShortKeysAreRefused() {
    // "buyx" and "BUYX" both give Buy and "INCOME" gives IntInc. "xinx", "reinvdivx", "dv" and the
    // mixed-case "Reinvdiv" return null.
    assertEquals("Buy", ItemIndex.find("buyx").name);
    assertEquals("Buy", ItemIndex.find("BUYX").name);
    assertNull(ItemIndex.find("xinx"));
    assertNull(ItemIndex.find("reinvdivx"));
    assertEquals("IntInc", ItemIndex.find("INCOME").name);
    assertNull(ItemIndex.find("dv"));
    assertNull(ItemIndex.find("Reinvdiv"));
  }
}
