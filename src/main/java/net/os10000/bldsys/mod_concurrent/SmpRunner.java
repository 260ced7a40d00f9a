package net.os10000.bldsys.mod_concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs process over a range of rows, split into one part per processor.
 */
public abstract class SmpRunner {

  /** Handles the rows from first up to, not including, last. */
  public abstract void process(int first, int last);

  /**
   * With single, the whole range runs on the calling thread; else the parts run at once and this
   * returns when all are done.
   */
  public void run(int first, int last, boolean single) {
    int parts = Runtime.getRuntime().availableProcessors();
    if (single || parts < 2 || last - first < 2) {
      process(first, last);
      return;
    }
    List<Thread> threads = new ArrayList<>();
    int size = (last - first + parts - 1) / parts;
    for (int from = first; from < last; from += size) {
      int a = from, b = Math.min(from + size, last);
      Thread t = new Thread(() -> process(a, b));
      t.start();
      threads.add(t);
    }
    for (Thread t : threads) {
      try {
        t.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
