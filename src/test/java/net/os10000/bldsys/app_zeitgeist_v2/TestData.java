package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.os10000.bldsys.lib_properties.Properties;

/** A data_dir holding a copy of the test corpus, and the program's settings pointing at it. */
class TestData {

  static final File corpus = new File("src/test/resources/corpus");

  /** props: name=value pairs of Server settings; data_dir is set to a new folder. */
  static File setUp(String... props) throws Exception {
    Path dir = Files.createTempDirectory("zeitgeist");
    copy(corpus.toPath(), dir.resolve("corpus"));
    settings(Server.class, "data_dir=" + dir);
    settings(Server.class, props);
    return dir.toFile();
  }

  static void settings(Class c, String... props) throws Exception {
    File f = File.createTempFile("settings", ".properties");
    StringBuilder sb = new StringBuilder();
    for (String p : props) sb.append(c.getName()).append('.').append(p).append('\n');
    Files.writeString(f.toPath(), sb);
    Properties.load(f.toString());
  }

  static void copy(Path from, Path to) throws Exception {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t);
      }
    }
  }

  /** Runs Server.main and returns what it printed. */
  static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Server.main(args);
    } finally {
      System.setOut(old);
    }
    System.out.print(out);
    return out.toString();
  }

  /** Every object of a stream of serialised objects. */
  static List<Object> objects(File f) throws Exception {
    List<Object> res = new ArrayList<>();
    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
      for (Object o = Server.read(ois); o != null; o = Server.read(ois)) res.add(o);
    }
    return res;
  }

  /** Every word of every sentence of the documents in f. */
  static List<String> words(File f) throws Exception {
    List<String> res = new ArrayList<>();
    for (Object o : objects(f))
      for (Object a : ((Document) o).articles)
        for (Object s : (List) a)
          for (String w : (String[]) s) res.add(w);
    return res;
  }

  static List<String> lines(File f) throws Exception {
    return Files.readAllLines(f.toPath());
  }
}
