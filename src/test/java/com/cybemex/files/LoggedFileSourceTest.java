/*
 * Checks LoggedFileSource with a null message sink: a missing file leaves stream null instead of
 * throwing. After close, reopen returns true and reads the file from its first byte again.
 */
package com.cybemex.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file source without a message sink: a missing file, and reopening once closed. */
class LoggedFileSourceTest {

  @Test
  void missingFileLeavesNoStreamAndAClosedSourceReopens(@TempDir File dir) throws Exception {
    assertNull(new LoggedFileSource(new File(dir, "missing.pdf"), null).stream);

    LoggedFileSource source = new LoggedFileSource(ProgramRun.write(dir, "in.qif", "!Type:Bank\n"), null);
    source.close();
    assertTrue(source.reopen());
    // The first byte '!' shows that reopening starts again at the beginning of the file.
    assertEquals('!', source.stream.read());
    source.close();
  }
}
