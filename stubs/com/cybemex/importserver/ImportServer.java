/*
 * Stand-in for the vendor's import server (upload.example), which takes the CSV that
 * util.ImportUtils.uploadForImport sends for a QuickBooks Online import and is not available here.
 * It listens on this machine only, stores each uploaded file under the name the form gives, and
 * answers "Status_Return:uploaded" as the real server does. Point the program at it with
 * -Dcybemex.import.server=http://127.0.0.1:<port>.
 */
package com.cybemex.importserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ImportServer {
  private final HttpServer server;
  private final File folder;

  /** Starts on the loopback address; port 0 takes any free port. */
  public ImportServer(int port, File folder) throws IOException {
    this.folder = folder;
    folder.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/import/upload.php", this::upload);
    server.createContext("/import/confirm.php", this::confirm);
    server.start();
  }

  /** The address to give the program, such as http://127.0.0.1:8080. */
  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Takes the multipart form: the "filename" field names the file, "fileupload" holds it. */
  private void upload(HttpExchange exchange) throws IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    int at = type == null ? -1 : type.indexOf("boundary=");
    if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
      answer(exchange, 400, "Status_Return:failed\n");
      return;
    }
    // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String name = null;
    String data = null;
    for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
      int end = part.indexOf("\r\n\r\n");
      if (end < 0 || !part.endsWith("\r\n")) continue;
      String headers = part.substring(0, end);
      String content = part.substring(end + 4, part.length() - 2);
      if (headers.contains("name=\"filename\"")) name = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      if (headers.contains("name=\"fileupload\"")) data = content;
    }
    if (name == null || data == null) {
      answer(exchange, 400, "Status_Return:failed\n");
      return;
    }
    Files.write(new File(folder, new File(name).getName()).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
    answer(exchange, 200, "Status_Return:uploaded\n");
  }

  /** The page the browser opens after an upload: found when the named upload is stored. */
  private void confirm(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getQuery();
    String license = query == null ? "" : query.replaceAll("^(.*&)?license=([^&]*).*$", "$2");
    boolean stored = new File(folder, license + ".csv").exists();
    answer(exchange, stored ? 200 : 404, "<html><body>Import of " + license + (stored ? " ready" : " not found") + "</body></html>\n");
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** java com.cybemex.importserver.ImportServer [port [folder]] */
  public static void main(String[] args) throws IOException {
    ImportServer s = new ImportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
        new File(args.length > 1 ? args[1] : "uploads"));
    System.out.println("Import server stand-in at " + s.address() + ", storing uploads in " + s.folder.getAbsolutePath());
  }
}
