/*
 * Runs sixty jobs of uneven length through a ParallelProcessor and expects their results at the
 * consumer in the order the jobs were put, without the jobs that fail or return null, followed by
 * one null for the end marker. It also checks that SmpRunner visits each index of a half-open
 * range exactly once.
 */
package net.os10000.bldsys.mod_concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_logger.Logger;

class ParallelProcessorTest {

  @Test
  void resultsComeInOrderOnWorkersAndTheEndOnce() {
    List<Object> got = new ArrayList<>();
    AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
    ParallelProcessor.Consumer cns = new ParallelProcessor.Consumer() {
      public void put(Object o) {
        got.add(o);
      }

      public String stats(int w) {
        return "";
      }
    };
    ParallelProcessor.Processor proc = ParallelProcessor.process(new Logger(null), null, cns, 3, 0, 2);
    for (int i = 0; i < 60; i++) {
      int n = i;
      proc.put(() -> {
        most.accumulateAndGet(running.incrementAndGet(), Math::max);
        try {
          // Sleeps of (n*7)%5 ms, such as 3 ms for n=9 and 0 ms for n=10, make jobs finish out of
          // order, so the in-order check means something.
          Thread.sleep((n * 7) % 5);
        } catch (InterruptedException e) {
        }
        running.decrementAndGet();
        // Job 13 throws only after decrementing running, so the peak count is still right, and the
        // expected list leaves job 13 out.
        if (n == 13) throw new IllegalStateException("job fails");
        return n % 10 == 0 ? null : n;
      });
    }
    // null marks the end of input, and the expected list ends with a single null for it.
    proc.put(null);
    proc.wait_until_done();
    List<Object> want = new ArrayList<>();
    for (int i = 0; i < 60; i++) if (i % 10 != 0 && i != 13) want.add(i);
    want.add(null);
    assertEquals(want, got);
    // At most three jobs may overlap, and the test expects that peak of three to be reached.
    assertEquals(3, most.get());
  }

  @Test
  void smpRunnerCoversEveryRowOnceBeforeItReturns() {
    int[] seen = new int[1001];
    new SmpRunner() {
      public void process(int first, int last) {
        for (int i = first; i < last; i++) seen[i]++;
      }
    }.run(1, 1001, false);
    // last is exclusive, so indices 1 to 1000 are each seen once and index 0, below first, stays
    // 0.
    assertEquals(0, seen[0]);
    for (int i = 1; i < 1001; i++) assertEquals(1, seen[i]);
  }
}
