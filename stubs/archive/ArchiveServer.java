package archive;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the news archive server, which can't be had here. An HTTP server on 127.0.0.1 that
 * answers GET /archive/<lang>/<yyyy>/<mm>/<dd>.html, for any host, with the file
 * <folder>/<lang>/<yyyy>/<mm>/<dd>.html, and 404 for anything else. Stage 0 reaches it as an HTTP
 * proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Start: java -cp target/app_zeitgeist_v2-bin.jar archive.ArchiveServer <port> <folder>
 */
public class ArchiveServer {

  /** Starts serving folder on port (0 takes a free one); the server's port is getAddress(). */
  public static HttpServer start(int port, File folder) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      File f = new File(folder, path.length() > 9 ? path.substring(9) : "");
      boolean ok = ex.getRequestMethod().equals("GET")
          && path.matches("/archive/[a-z]+/[0-9]{4}/[0-9]{2}/[0-9]{2}\\.html") && f.isFile();
      byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
      ex.sendResponseHeaders(ok ? 200 : 404, body.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("serving " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
  }
}
