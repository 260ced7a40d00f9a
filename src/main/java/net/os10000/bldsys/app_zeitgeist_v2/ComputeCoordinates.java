/*
 * Lays out words in two dimensions, frame by frame across a day range, and appends each frame's
 * coordinates as tab-separated lines to an output file. work reads the Context header and ArrayDoc
 * records from the source file, then moves a window centre in equal steps from min+bell_width to
 * max-bell_width. For frames whose position falls inside the begin/finish fraction of that sweep,
 * it builds per-frame data with MakeMatrix and refines the previous frame's coordinates with
 * MajoriseCoordinates, so each layout starts from the one before. Progress goes to a snapshot file
 * every tenth frame, so an interrupted run can resume where it stopped.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;

public class ComputeCoordinates implements DoWork {

  // persisted progress so that a run can be resumed after an interruption
  public static class snapshot implements Serializable {
    public snapshot(double pd, double last, double first, int n, double begin, double finish, int current_stability) {
      this.pd = pd;
      this.last = last;
      this.first = first;
      this.n = n;
      this.begin = begin;
      this.finish = finish;
      this.current_stability = current_stability;
    }
    /**
     * Rebuilds an n-by-2 matrix from the saved axis arrays; returns null when none were stored, so
     * a fresh run starts the first frame without prior coordinates.
     */
    public matrix get_coords() {
      matrix res = null;
      if (coords_x != null) {
        int cnt = coords_x.length;
        res = new matrix(cnt, 2);
        for (int i = 0; i < cnt; ++i) {
          res.set(i,0, coords_x[i]);
          res.set(i,1, coords_y[i]);
        }
      }
      return res;
    }
    /**
     * Copies column 0 into coords_x and column 1 into coords_y, replacing any earlier arrays; m
     * must have at least two columns.
     */
    public void set_coords(matrix m) {
      int cnt = m.rows();
      coords_x = new double[cnt];
      coords_y = new double[cnt];
      for (int i = 0; i < cnt; ++i) {
        coords_x[i] = m.get(i,0);
        coords_y[i] = m.get(i,1);
      }
    }
    /**
     * Coordinates are kept as one plain array per axis, indexed by word row.
     */
    double[] coords_x;
    double[] coords_y;
    /**
     * Counts every step of the sweep, including frames outside the begin/finish range, and drives
     * the every-tenth-frame snapshot check.
     */
    int n;
    int current_stability;
    /**
     * pd is the current window centre day; begin and finish are fractions of the first..last span.
     */
    double pd;
    double last;
    double first;
    double begin;
    double finish;
  }
  
  /**
   * A failed or no-op delete is not reported; only exceptions are logged.
   */
  public static void reset(Logger l, String fn) {
    try {
      File f = new File(fn);
      f.delete();
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
  }

  /**
   * Opens in append mode with the platform default charset; exceptions are logged and the data for
   * that call is lost.
   */
  public static void append(Logger l, String fn, String data) {
    try {
      FileOutputStream fos = new FileOutputStream(fn, true);
      OutputStreamWriter osw = new OutputStreamWriter(fos);
      osw.write(data);
      osw.close();
      fos.close();
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
  }

  /**
   * Emits one line per word: frame day, label, x, y, importance, word, e.g.
   * "730\t2008-01-01\t0.4\t-1.2\t0.9\tword".
   */
  public String produce_layout(CoordinatePack cp, int nr, String label) {
    StringBuffer res = new StringBuffer();
    for (int i = 0, j = cp.words.length; i < j; ++i) {
      String word = cp.words[i];
      double im = cp.importance[i];
      double xc = cp.coordinates.get(i,0);
      double yc = cp.coordinates.get(i,1);
      String line = "" + nr + "\t" + label + "\t" + xc + "\t" + yc + "\t" + im + "\t" + word + "\n";
      res.append(line);
    }
    return res.toString();
  }

  /**
   * The first read skips the Context header; records are counted until Server.read returns null.
   * On an exception the count so far is returned.
   */
  public int count_docs(Logger l, String adf) {
    int res = 0;
    try {
      FileInputStream fis = new FileInputStream(adf);
      ObjectInputStream ois = new ObjectInputStream(fis);
      Server.read(ois);
      Object o = Server.read(ois);
      while (o != null) {
        ++res;
        o = Server.read(ois);
      }
      ois.close();
      fis.close();
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
    return res;
  }
  
  /**
   * Reopens the file and skips the header again, so cnt must not exceed the count from count_docs
   * or the casts and reads fail; unread slots stay null.
   */
  public ArrayDoc[] read_docs(Logger l, String adf, int cnt) {
    ArrayDoc[] res = new ArrayDoc[cnt];
    try {
      FileInputStream fis = new FileInputStream(adf);
      ObjectInputStream ois = new ObjectInputStream(fis);
      Server.read(ois);
      for (int i = 0; i < cnt; ++i) res[i] = (ArrayDoc)Server.read(ois);
      ois.close();
      fis.close();
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
    return res;
  }
  
  /**
   * Map keys must be Long day numbers, matching how work fills dmap.
   */
  public String check(Map m, long day) {
    return (String)m.get(new Long(day));
  }
  
  /**
   * Searches outward from day, checking day+diff before day-diff, so a later day wins a tie: with
   * labels at 10 and 13, day 12 gives 13's label. The loop ends only once a label is found, so the
   * map must hold at least one entry.
   */
  public String closest(Map m, long day) {
    long diff = 0;
    String res = null;
    while (res == null) {
      String resp = check(m, day + diff);
      String resn = check(m, day - diff);
      res = resp;
      if (res == null) res = resn;
      ++diff;
    }
    return res;
  }

  /**
   * args[16] names the snapshot file; args[2] through args[15] are fixed-position settings, parsed
   * as integers from index 7 onward.
   */
  public void work(Logger l, String[] args) {
    
    String data_dir = args[2];
    String pfx = data_dir + File.separator;
    
    int cpu_increment = Integer.parseInt(args[3]);
    int cpu_factor = Integer.parseInt(args[4]);
    
    String src = args[5];
    String dst = args[6];
    String snp = args[16];
    
    int steps = Integer.parseInt(args[7]);
    int bell_width = Integer.parseInt(args[8]);
    int width = Integer.parseInt(args[9]);
    int height = Integer.parseInt(args[10]);
    int initial_stability = Integer.parseInt(args[11]);
    int stability = Integer.parseInt(args[12]);
    int max_iterations = Integer.parseInt(args[13]);
    int majorise_begin_percentage = Integer.parseInt(args[14]);
    int majorise_finish_percentage = Integer.parseInt(args[15]);
    
    // Percentages become fractions of the sweep, e.g. 25 and 75 give 0.25 and 0.75.
    double begin = majorise_begin_percentage / 100.0;
    double finish = majorise_finish_percentage / 100.0;
    
    l.loglnts("src="+src);
    l.loglnts("dst="+dst);

    try {
      Context c = (Context)(Server.readObject(pfx + src, l));
      CoordinatePack cp = new CoordinatePack();
      cp.words = c.words;
      cp.coordinates = null;
      
      l.loglnts("minday="+c.min+", maxday="+c.max);
      l.loglnts("max_iterations="+max_iterations+", stability="+stability);
      l.loglnts("width="+width+", height="+height);
      
      // The source is read twice: once to count records, once to load them into an array of that
      // size.
      int docs_cnt = count_docs(l, pfx + src);
      ArrayDoc[] docs = read_docs(l, pfx + src, docs_cnt);
      Map dmap = new HashMap();
      for (int dc = 0; dc < docs_cnt; ++dc) {
        Long absday = new Long(docs[dc].absday);
        String label = docs[dc].label;
        dmap.put(absday, label);
      }
      
      // Trimming bell_width from both ends keeps each window inside the day range; e.g. min 0, max
      // 1000, bell_width 50, steps 90 give first 50, last 950, step_size 10.
      double first = (double)(c.min)+bell_width;
      double last = (double)(c.max)-bell_width;
      double step_size = (last - first) / steps;

      int current_stability = initial_stability;
      double pd = first;
      
      // A null result means no snapshot exists, so the old output is deleted and a new sweep
      // begins; otherwise the stored position, bounds, fractions and stability are used instead of
      // the ones just computed, while step_size still comes from the current arguments.
      snapshot s = (snapshot)(Server.readObject(pfx + snp, null));      
      if (s == null) {
        reset(l, pfx + dst);
        s = new snapshot(pd, last, first, 0, begin, finish, current_stability);
      } else {
        l.log_samets("\n");
        l.loglnts("");
        l.loglnts("");
        l.loglnts("restarting from snapshot at frame " + s.n);
        l.loglnts("");
        l.loglnts("");
      }
      
      cp.coordinates = s.get_coords();
      
      while (s.pd < s.last) {
        // frac is the position within the sweep, 0 at first and approaching 1 near last; only
        // frames with begin <= frac <= finish are computed.
        double frac = (s.pd - s.first) / (s.last - s.first);
        if ((s.begin <= frac) && (frac <= s.finish)) {
          // The snapshot is written before the frame is computed, so a resume recomputes frame n
          // from the coordinates stored with it.
          if (s.n % 10 == 0) {
            l.log_samets("writing snapshot at frame " + s.n + "\n");
            l.show_timer("before write");
            if (cp.coordinates != null) s.set_coords(cp.coordinates);
            Server.writeObject(pfx + snp, l, s);
            l.show_timer("after write");
          }
          int peak_day = (int)(s.pd);
          l.log_samets("coordinates step " + s.n + "/" + steps + ", curday=" + peak_day + ", bell_width=" + bell_width + "\n");
          l.reset_timer("loop");
          // Prepares cp for the window centred on peak_day; cp.weights and the previous frame's
          // coordinates then feed the majorisation.
          MakeMatrix.produce(l, docs, c, cp, cpu_increment, cpu_factor, bell_width, peak_day);
          cp.coordinates = MajoriseCoordinates.work(l, cp.weights, cp.coordinates, width, height, s.current_stability, max_iterations);    
          // initial_stability applies only to the first computed frame of a fresh run; every later
          // frame uses stability.
          s.current_stability = stability;
          String data = produce_layout(cp, peak_day, closest(dmap, peak_day));
          append(l, pfx + dst, data);
        }
        s.pd += step_size;
        s.n += 1;
      }
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
    // Also runs after an exception, so the snapshot is removed whether or not the sweep completed.
    File g = new File(pfx + snp);
    g.delete();
  
  }
}
