/*
 * Runs Xirr's main method through ProgramRun and checks the rate it prints.
 */
package com.cybemex.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XirrTest {

  @Test
  void demoPrintsThePositiveReturn(@TempDir File dir) throws Exception {
    ProgramRun run = ProgramRun.run(dir, "com.cybemex.util.Xirr");
    // Only the start of the output is compared, so any digits after 0.060 pass.
    assertTrue(run.output.startsWith("Answer is 0.060"), run.output);
  }
}
