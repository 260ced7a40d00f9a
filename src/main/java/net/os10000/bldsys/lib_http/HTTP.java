package net.os10000.bldsys.lib_http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Fetches URLs with java.net.URL, so the standard http.proxyHost and http.proxyPort settings
 * apply.
 */
public class HTTP {

  /**
   * Copies the answer into os; a failure, an HTTP error status among them, is thrown.
   */
  public static void get_stream(Logger l, String url, OutputStream os) throws IOException {
    URLConnection c = new URL(url).openConnection();
    if (c instanceof HttpURLConnection) {
      int code = ((HttpURLConnection) c).getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
    }
    try (InputStream is = c.getInputStream()) {
      is.transferTo(os);
    }
  }

  /**
   * Writes the page to f. A failure is logged, not thrown, and leaves no file.
   */
  public static void get_file(Logger l, String url, File f) {
    try (OutputStream os = new FileOutputStream(f)) {
      get_stream(l, url, os);
    } catch (IOException e) {
      f.delete();
      l.log_samets("not fetched: " + url + " (" + e.getMessage() + ")");
    }
  }
}
