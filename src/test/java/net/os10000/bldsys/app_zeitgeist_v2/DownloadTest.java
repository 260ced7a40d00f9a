/*
 * Tests that stage 0 fetches every page the local archive server serves, byte for byte, and that a
 * second run leaves a page already on disk untouched. A separate test checks that HTTP.get_file
 * removes its target file when the fetch fails.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import archive.ArchiveServer;
import net.os10000.bldsys.lib_http.HTTP;
import net.os10000.bldsys.lib_logger.Logger;

/** Stage 0 against the archive stand-in, which serves the test corpus. */
class DownloadTest {

  static List<String> files(Path dir) throws Exception {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().collect(Collectors.toList());
    }
  }

  @Test
  void stage0FetchesTheServedPagesOnce() throws Exception {
    HttpServer server = ArchiveServer.start(0, TestData.corpus);
    // HTTP fetches through java.net.URL, so these proxy properties send the archive URLs to the
    // local server on its actual port.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    try {
      Path dir = Files.createTempDirectory("download");
      TestData.settings(Server.class, "data_dir=" + dir, "languages=gn dn");
      TestData.run("0");
      Path corpus = dir.resolve("corpus");
      List<String> served = files(TestData.corpus.toPath());
      assertEquals(served, files(corpus));
      // Files.mismatch returns -1 only when both files have the same content; the relative path is
      // the failure message.
      for (String f : served) assertEquals(-1L, Files.mismatch(corpus.resolve(f), TestData.corpus.toPath().resolve(f)), f);

      Path page = corpus.resolve("gn/2006/03/01.html");
      // The text differs from the served page, so finding "kept" after the second run shows that a
      // page already present is not fetched again.
      Files.writeString(page, "kept");
      TestData.settings(Server.class, "languages=gn");
      TestData.run("0");
      assertEquals("kept", Files.readString(page));
      assertEquals(served, files(corpus));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void aFailedFetchLeavesNoFile() throws Exception {
    File f = File.createTempFile("page", ".html");
    // Nothing normally listens on port 1, so the fetch fails; createTempFile has already made the
    // file, so its absence shows get_file deleted it.
    HTTP.get_file(new Logger(null), "http://127.0.0.1:1/archive/gn/2006/03/01.html", f);
    assertFalse(f.exists());
  }
}
