package net.os10000.bldsys.mod_concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * Runs the jobs of a producer on worker threads and hands their results to a consumer, one at a
 * time and in the order the jobs came.
 */
public class ParallelProcessor {

  public interface Callable {
    Object call();
  }

  public interface Producer {
    /** The next job, or null when there is no more. */
    Callable get();

    String stats(int statswidth);
  }

  public interface Consumer {
    /** A result; null once, after the last one. */
    void put(Object o);

    String stats(int statswidth);
  }

  private static ExecutorService pool = null;

  private static synchronized ExecutorService pool() {
    if (pool == null) pool = Executors.newCachedThreadPool();
    return pool;
  }

  /** Ends the worker threads once their work is done, so that the JVM can exit. */
  public static synchronized void shutdown_threadpool() {
    if (pool != null) pool.shutdown();
    pool = null;
  }

  /** A consumer that drops every result. */
  public static Consumer dummy_cns() {
    return new Consumer() {
      public void put(Object o) {}

      public String stats(int statswidth) {
        return "";
      }
    };
  }

  /**
   * Starts cpu_increment + cpu_factor * processors workers, with at most queue jobs waiting. Where
   * prd is null, jobs are fed with Processor.put.
   */
  public static Processor process(Logger l, Producer prd, Consumer cns, int cpu_increment, int cpu_factor, int queue) {
    int threads = Math.max(1, cpu_increment + cpu_factor * Runtime.getRuntime().availableProcessors());
    return new Processor(l, prd, cns, threads, Math.max(1, queue));
  }

  public static class Processor {
    private static final FutureTask<Object> END = new FutureTask<Object>(() -> null);

    private final Logger l;
    private final Producer prd;
    private final Consumer cns;
    private final int threads;
    /** Jobs waiting for a worker. */
    private final BlockingQueue<FutureTask<Object>> todo;
    /** Jobs in the order they came, until their result is handed on. */
    private final BlockingQueue<FutureTask<Object>> order;
    private final CountDownLatch done = new CountDownLatch(1);

    Processor(Logger l, Producer prd, Consumer cns, int threads, int queue) {
      this.l = l;
      this.prd = prd;
      this.cns = cns;
      this.threads = threads;
      todo = new ArrayBlockingQueue<>(queue);
      order = new ArrayBlockingQueue<>(queue + threads + 1);
      ExecutorService p = pool();
      for (int i = 0; i < threads; i++) p.execute(this::work);
      p.execute(this::deliver);
      if (prd != null) p.execute(this::produce);
    }

    /** Feeds a job; null ends the input. */
    public void put(Callable c) {
      try {
        if (c == null) {
          order.put(END);
          for (int i = 0; i < threads; i++) todo.put(END);
        } else {
          FutureTask<Object> f = new FutureTask<Object>(c::call);
          order.put(f);
          todo.put(f);
        }
      } catch (InterruptedException e) {
        l.log_stacktrace(e);
      }
    }

    private void produce() {
      Callable c;
      do {
        c = null;
        try {
          c = prd.get();
        } catch (Exception e) {
          l.log_stacktrace(e);
        }
        put(c);
      } while (c != null);
    }

    private void work() {
      try {
        for (FutureTask<Object> f = todo.take(); f != END; f = todo.take()) f.run();
      } catch (InterruptedException e) {
        l.log_stacktrace(e);
      }
    }

    private void deliver() {
      try {
        for (FutureTask<Object> f = order.take(); f != END; f = order.take()) {
          try {
            Object o = f.get();
            if (o != null) cns.put(o);
          } catch (Exception e) {
            l.log_stacktrace(e);
          }
        }
        cns.put(null);
      } catch (Exception e) {
        l.log_stacktrace(e);
      }
      done.countDown();
    }

    private String stats() {
      return (prd == null ? "" : prd.stats(10) + " ") + cns.stats(10);
    }

    /**
     * Logs the producer's and consumer's stats every so many seconds until the work is done; with
     * newline each on a line of its own, else over the current console line.
     */
    public void start_stats(int seconds, boolean newline) {
      pool().execute(() -> {
        try {
          while (!done.await(seconds, TimeUnit.SECONDS)) {
            if (newline) l.loglnts(stats());
            else l.log_samets(stats());
          }
        } catch (InterruptedException e) {
          l.log_stacktrace(e);
        }
      });
    }

    public void wait_until_done() {
      try {
        done.await();
      } catch (InterruptedException e) {
        l.log_stacktrace(e);
      }
    }
  }
}
