package com.cybemex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HTTP: fields and files are written as parts, and finish sends
 * the request and reads the server's answer.
 */
public final class MultipartForm {
  private static final String LINE = "\r\n";
  /**
   * The boundary must not occur inside any field value or file body.
   */
  private final String boundary = "----CybemexBoundary" + System.currentTimeMillis();
  private final String charset;
  private final HttpURLConnection connection;
  private final OutputStream output;
  private int status;

  public MultipartForm(String url, String charset) throws IOException {
    this.charset = charset;
    connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    // getOutputStream opens the connection, so every request property must be set before this
    // line.
    output = connection.getOutputStream();
  }

  public void addField(String name, String value) throws IOException {
    // Each part starts with the boundary line, and a blank line separates the part headers from
    // the body.
    write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
        + "Content-Type: text/plain; charset=" + charset + LINE + LINE + value + LINE);
  }

  public void addFile(String name, File file) throws IOException {
    write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
        + file.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE);
    // File bytes are copied raw, without charset conversion.
    Files.copy(file.toPath(), output);
    write(LINE);
  }

  /**
   * Ends the form and sends it.
   * @return the lines of the answer, or null when the server answers with another status than 200
   */
  public List<String> finish() throws IOException {
    // The closing boundary ends with two dashes, so no part may be added after it.
    write("--" + boundary + "--" + LINE);
    output.close();
    // Waits for the server's reply and stores the status for getStatus.
    status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      return null;
    }
    List<String> lines = new ArrayList<>();
    // Reply lines are decoded with the same charset as the request.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
      for (String line; (line = reader.readLine()) != null;) lines.add(line);
    }
    connection.disconnect();
    return lines;
  }

  /** The HTTP status of the answer, once finish has sent the form. */
  public int getStatus() {
    // Stays 0 until finish has run.
    return status;
  }

  private void write(String text) throws IOException {
    output.write(text.getBytes(charset));
  }
}
