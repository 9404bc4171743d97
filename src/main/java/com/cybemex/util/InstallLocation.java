package com.cybemex.util;

import com.cybemex.statement.StringCodec;

import java.io.File;
import java.net.URLDecoder;

/** Support for programs that need to check installation location.
 *
 */
public class InstallLocation {
  /**
   * Compared lower case and with forward slashes, so it must be stored in lower case to match.
   */
  private static String installDir = StringCodec.decode("9i-C2=A9-5G=A-;2G2");
  private static String installDirNormalized = installDir.replaceAll("\\\\", "/");
  
  /**
   * Check if the install directory exists.
   * @return true if it exists
   */
  public static boolean installDirExists() {
    final File f = new File(installDir);
    return f.exists();
  }
 
  /** Checks if the running .jar is in this program's installation location.
   * @return whether the run directory is the install directory.
   */
  public static boolean isRunningFromInstallDir() {
    final String path = InstallLocation.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    // If decoding fails the path stays empty and the check gives false.
    String decodedPath = "";
    try {
      decodedPath = URLDecoder.decode(path, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    } 
    // A substring match: any path holding the install folder name counts.
    if (decodedPath.toLowerCase().contains(installDirNormalized)) {
      return true;
    } else {
      return false;
    }
  }
}
