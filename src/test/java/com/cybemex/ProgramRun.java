/*
 * Starts a main class in a separate JVM that uses the project's compiled classes and library jars.
 * The preferences root is moved into the given work directory, so each run sees only its own
 * settings. The program's output and errors go to one file in that directory, which is read back
 * once the process ends. write and read let tests prepare inputs and inspect results as UTF-8
 * text.
 */
package com.cybemex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main class in a child JVM, as a user starts it, with its own preferences.
 */
public final class ProgramRun {

  public final int exitCode;
  public final String output;

  private ProgramRun(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  public static ProgramRun run(File workDir, String mainClass, String... args)
      throws IOException, InterruptedException {
    // Paths resolve against user.dir, so tests must run from the project root, where
    // target/classes and target/lib sit.
    File root = new File(System.getProperty("user.dir"));
    // The trailing "*" is the JVM's class path wildcard, which adds every jar in target/lib.
    String cp = new File(root, "target/classes") + File.pathSeparator
        + new File(root, "target/lib") + File.separator + "*";
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(cp);
    // Pointing userRoot into workDir keeps each run from reading or changing the real user
    // preferences.
    cmd.add("-Djava.util.prefs.userRoot=" + new File(workDir, ".prefs"));
    cmd.add(mainClass);
    for (String a : args) cmd.add(a);
    File out = new File(workDir, ".run.out");
    // stderr is merged into stdout and both land in .run.out, so the file holds everything the
    // program printed in order.
    Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
        .redirectOutput(out).start();
    // A child still running after 120 seconds is killed, and the caller gets an exception carrying
    // whatever output it left.
    if (!p.waitFor(120, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IllegalStateException(mainClass + " did not exit: " + read(out));
    }
    return new ProgramRun(p.exitValue(), read(out));
  }

  public static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  public static File write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }
}
