package com.cybemex.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream plus its byte length, from a file or an already open stream.
 */
public final class InputSource {
  // Object to read input file or web stream.
  public InputStream stream;
  public long length;  // length in bytes
  public File file;
  public long registration;  // read by the CSV importer's hints; nothing sets it, so it stays 0
  public com.cybemex.util.Reporter reporter;

  /**
   * When the file is missing, stream stays null and callers must check it before reading.
   */
  public InputSource(final File file, final TextSink appendable) {
    appendable.append ("Reading " + file.getPath() + "\n");
    this.file = file;
    try {
      length = file.length();
      stream = new FileInputStream(file);
    }
    catch(final FileNotFoundException ex) {
      appendable.append ("ERROR - file not found: " + file.getPath() + "\n");
      System.out.println("FileNotFoundExeception: " + ex.getMessage());
    }
  }

  public InputSource(final File file, final com.cybemex.util.Reporter reporter) {
    this(file, (TextSink) reporter);
    this.reporter = reporter;
  }

  public InputSource(final InputStream stream, final long length) {
    // The length argument is not passed on; length is always 0 for stream sources.
    this(stream, 0, (File) null);
  }

  public InputSource(final InputStream stream, final long length, final com.cybemex.util.Reporter reporter) {
    this(stream, length, (File) null);
    this.reporter = reporter;
  }

  private InputSource(final InputStream stream, final long length, final File file) {
    this.stream = stream;
    this.length = length;
    this.file = null; // not from a file
  }

  /**
   * The file name without its last extension, or "" for a stream source.
   */
  public String getName() {
    if (file == null) {
      return "";
    }
    final String name = file.getName();
    return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
  }

  /**
   * Safe to call when opening failed, since a null stream is skipped.
   */
  public void close() {
    try {
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException e) {
      System.out.println("Close file error");
    }
  }
}
