package net.os10000.bldsys.lib_logger;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the console and, where a file name is given, appends them to that file too.
 * All methods are synchronized, so worker threads may share one Logger.
 */
public class Logger {

  private PrintWriter file = null;
  /** True while a log_samets line is on the console without its line end. */
  private boolean open_line = false;
  private long timer = System.currentTimeMillis();

  /**
   * fn null means the console only.
   */
  public Logger(String fn) {
    if (fn != null) {
      try {
        file = new PrintWriter(new FileWriter(fn, true), true);
      } catch (Exception e) {
        log_stacktrace(e);
      }
    }
  }

  private static String ts() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  public synchronized void logln(String s) {
    if (open_line) System.out.println();
    open_line = false;
    System.out.println(s);
    if (file != null) file.println(s);
  }

  /** The line with a timestamp in front. */
  public synchronized void loglnts(String s) {
    logln(ts() + " " + s);
  }

  /**
   * Timestamp and text overwrite the current console line, for progress. A text ending in a line
   * end stays on the console.
   */
  public synchronized void log_samets(String s) {
    String line = ts() + " " + s;
    System.out.print("\r" + line);
    System.out.flush();
    open_line = !s.endsWith("\n");
    if (file != null) file.println(line.trim());
  }

  public synchronized void log_stacktrace(Exception e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    loglnts(sw.toString().trim());
  }

  public synchronized void reset_timer(String label) {
    timer = System.currentTimeMillis();
  }

  /** The label and the milliseconds since the last reset_timer. */
  public synchronized void show_timer(String label) {
    loglnts(label + ": " + (System.currentTimeMillis() - timer) + " ms");
  }
}
