package com.cybemex.util;

import com.cybemex.statement.AppPaths;

import java.io.File;

/** Support for programs that need to check installation location.
 *
 */
public class InstallLocation {
  private static String installDir = AppPaths.decode("9i-C2=A9-5G=A-;2G2");

  /**
   * Check if the install directory exists.
   * @return true if it exists
   */
  public static boolean installDirExists() {
    final File f = new File(installDir);
    return f.exists();
  }
}
