package com.cybemex.statement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.List;

import com.cybemex.util.MessageSink;

/**
 * Where the program runs from, and the machine and licence facts the window asks for.
 */
public final class AppPaths {

  /** Folder of the running code: the folder of its jar, or its classes folder. */
  public static String installPath = findInstallPath();

  private static String findInstallPath() {
    try {
      File code = new File(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return (code.isFile() ? code.getParentFile() : code).getPath();
    } catch (URISyntaxException | SecurityException e) {
      // On failure, paths resolve against the working directory.
      return ".";
    }
  }

  public static File resolveFile(String name, boolean flag) {
    return new File(installPath, name);
  }

  /**
   * The PDF+ add-on is bought separately; no purchase is recorded here.
   */
  public static boolean isLicensed() {
    return false;
  }

  /**
   * A code for this kind of machine, made from the system name and architecture only.
   */
  public static String getMachineCode() {
    // Machines with the same system name and architecture share one code. A negative hash gives
    // eight hex digits: -1 becomes "FFFFFFFF".
    return Integer.toHexString((System.getProperty("os.name") + System.getProperty("os.arch")).hashCode()).toUpperCase();
  }

  public static void saveLicenseKey(String key, File file) {
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The file is overwritten; a write failure is only printed, not thrown.
      out.write(key.getBytes());
    } catch (IOException e) {
      System.out.println("License key could not be saved: " + e.getMessage());
    }
  }

  /** @return the text recognition engine of the PDF+ add-on, or null when it is not on the class path */
  public static Class findOcrClass() {
    try {
      // When found, the class is also initialised by this call.
      return Class.forName("com.cybemex.nicomsoft.NicomOCR");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * For the developer's test folder runs: the output files written, each after a line with its
   * path, are collected into one file in the program's folder, named for the suffix.
   */
  public static void writeOutput(MessageSink log, String suffix, List<File> files) {
    // For example, suffix ".txt" writes testoutput.txt, replacing any earlier one.
    File all = resolveFile("testoutput" + suffix, false);
    try (FileOutputStream out = new FileOutputStream(all)) {
      for (File f : files) {
        // Null or missing entries are skipped, and no header line is written for them.
        if (f == null || !f.exists()) continue;
        out.write(("==== " + f.getPath() + "\n").getBytes());
        // Contents are copied as they are, with nothing after them, so a file without a final
        // newline runs into the next header.
        out.write(Files.readAllBytes(f.toPath()));
      }
      log.reportInfo("Test output written to " + all.getPath());
    } catch (IOException e) {
      log.reportError("Test output could not be written: " + e.getMessage());
    }
  }

  /** Hidden strings are not decoded: the text is returned as it is. */
  public static String decode(String text) {
    return StringCodec.decode(text);
  }
}
