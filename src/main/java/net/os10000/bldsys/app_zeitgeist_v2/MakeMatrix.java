/*
 * Turns a set of documents into a symmetric matrix of word-pair weights plus a per-word importance
 * vector. produce takes each ArrayDoc through matProducer, which attaches a Gaussian weight for
 * the document's day, to a matProcessor that adds every word pair of each sentence into the upper
 * triangle of a shared pmat. That triangle then goes in order through WeightInverter, Scale and
 * Mirror. The static min and max gather each pass's range across runner threads and are cleared
 * before the pass that fills them.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.util.Iterator;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;
import net.os10000.bldsys.mod_concurrent.SmpRunner;

public class MakeMatrix
{
  public static class pmat
  {
    /** Data element count. **/
    int cnt;

    /** thread count **/
    int threads;

    /** Unnormalised importance per word. **/
    double importance[];

    /** Lock objects. **/
    Integer[] locks;

    Logger l;
    matrix m;

    public pmat(Logger l, int cnt, int threads)
    {
      this.cnt = cnt;
      this.l = l;
      this.threads = threads;
      importance = new double[cnt];
      for (int x=0, y=importance.length; x<y; x++) importance[x] = 0;
      locks = new Integer[threads];
      for (int i=0, j=locks.length; i<j; i++) locks[i] = new Integer(0);
      m = new matrix(cnt,cnt,0);
    }

    /**
     * Only the upper triangle is written, so (5,2) and (2,5) share one cell. For example,
     * add(5,2,0.1,2,3) adds 0.6 to cell (2,5), 0.2 to importance[5] and 0.3 to importance[2].
     */
    public void add(int i0, int j0, double v, double r0, double s0)
    {
      int i1;
      int j1;
      if (i0 < j0) { i1 = i0; j1 = j0; } else { i1 = j0; j1 = i0; }
      double val = v*r0*s0;

      // Locks are striped by cell, so concurrent adds to the same cell always take the same lock
      // and cannot lose an update.
      synchronized (locks[(i1*cnt+j1) % threads])
      {
        double x = m.get(i1, j1);
        m.set(i1, j1, x+val);
      }
      synchronized (locks[i0 % threads]) { importance[i0] += v*r0; }
      synchronized (locks[j0 % threads]) { importance[j0] += v*s0; }
    }

    public double[] get_importance()
    {
      return importance;
    }

    public matrix get_weights()
    {
      return m;
    }
  }

  public static class matProcessor implements ParallelProcessor.Callable
  {
    pmat p;
    Object o;
    Logger l;
    double factor;
    double[] ratings;

    public matProcessor(Logger l, Object o, pmat p, double factor, double[] ratings)
    {
      this.l = l;
      this.o = o;
      this.p = p;
      this.factor = factor;
      this.ratings = ratings;
    }

    // Add every word pair of each sentence, weighted by the day factor and both ratings.

    public Object call()
    {
      ArrayDoc ad = (ArrayDoc) o;
      for (Iterator i = ad.ids.iterator();i.hasNext();)
      {
        int[] ids = (int[]) i.next();
        for (int j=0, k=ids.length; j < k; j++)
        {
          int l = ids[j];
          double r0 = ratings[l];
          // A negative rating counts as zero, so that word adds nothing to its pairs or to its
          // importance.
          if (r0 < 0) r0 = 0;
          for (int m = j+1; m < k; m++)
          {
            int n = ids[m];
            double r1 = ratings[n];
            if (r1 < 0) r1 = 0;

            p.add(l,n,factor,r0,r1);
          }
        }
      }
      return this;
    }
  }

  public static class matProducer implements ParallelProcessor.Producer
  {
    pmat p;
    int doc;
    ArrayDoc[] docs;
    Logger l;
    double[] ratings;

    /** First day of the corpus. **/
    double base_day;

    /** Day at which the Gaussian weight peaks. **/
    double peak_day;

    /** Variance of the Gaussian weight, in days squared. **/
    double bell_width;

    /** Number of days covered by the corpus. **/
    double total_width;

    private static final double sqrt_two_pi = Math.sqrt(2*Math.PI);

    /**
     * Normal density centred on peak_day with variance bell_width; the base_day offsets cancel.
     * With bell_width 4, the peak day gets about 0.199 and a day two away gets about 0.121.
     * bell_width must be positive.
     */
    private double gauss(int day)
    {
      double x = day - base_day;
      double mu = peak_day - base_day;
      double sigma_squared = bell_width;
      double sigma = Math.sqrt(sigma_squared);
      return Math.exp(-((x-mu) * (x-mu)) / (2*sigma_squared)) / (sigma*sqrt_two_pi);
    }

    public matProducer(Logger l, pmat p, ArrayDoc[] docs, int base_day, int peak_day, int bell_width, int total_width, double[] ratings)
    {
      this.l = l;
      this.p = p;
      this.doc = 0;
      this.docs = docs;
      this.ratings = ratings;

      this.base_day = base_day;
      this.peak_day = peak_day;
      this.bell_width = bell_width;
      this.total_width = total_width;
    }

    /**
     * Returns null once every document has been handed out.
     */
    public ParallelProcessor.Callable get()
    {
      matProcessor res = null;
      if (doc < docs.length)
      {
        ArrayDoc ad = docs[doc++];
        double factor = gauss((int) ad.absday);
        res = new matProcessor(l, ad, p, factor, this.ratings);
      }
      return res;
    }

    public String stats(int statswidth)
    {
      return "doc="+doc;
    }
  }

  /**
   * Gives w the sign of v; zero counts as positive.
   */
  public static double sgn(double v, double w)
  {
    return v < 0 ? -w : w; 
  }

  public static double min=0, max=0;

  public static class WeightInverter extends SmpRunner
  {
    matrix m;
    int cnt;

    public WeightInverter(matrix m)
    {
      this.m = m;
      this.cnt = m.rows();
    }

    /**
     * Replaces each upper-triangle value in rows i to last-1 by its reciprocal and zeroes the
     * diagonal. A local min of 0 means no value seen yet.
     */
    public void process(int i, int last)
    {
      int d = m.cols();

      double min = 0.;
      double max = 0.;

      for (; i < last; i++)
      {
        m.set(i,i,0.);

        for (int j = i+1; j < d; j++)
        {
          double v = m.get(i,j);
          // A pair that never co-occurred has 0, which becomes 1e-100 and so gets weight 1e100.
          if (Math.abs(v) < 1e-100) v = MakeMatrix.sgn(v,1e-100);
          double weight = 1./v;
          m.set(i,j,weight);

          if (min == 0)
          {
            max = min = weight;
          } 
          else
          {
            if (weight < min) {min = weight;}
            if (weight > max) {max = weight;}
          }
        }
      }

      // Each runner merges its range into the shared statics under the matrix lock.
      synchronized (m)
      {
        if (MakeMatrix.min == 0)
        {
          MakeMatrix.min = min;
          MakeMatrix.max = max;
        }
        else
        {
          if (min < MakeMatrix.min) MakeMatrix.min = min;
          if (max > MakeMatrix.max) MakeMatrix.max = max;
        }
      }
    }
  }

  public static class Scale extends SmpRunner
  {
    matrix m;
    int cnt;
    double f;

    public Scale(matrix m, double f)
    {
      this.m = m;
      this.cnt = m.rows();
      this.f = f;
    }

    /**
     * Positive values are multiplied by f, then raised to ex; other values are kept as they are.
     */
    public void process(int i, int last)
    {
      double min = 0.;
      double max = 0.;
      int d = m.cols();

      for (; i < last; i++)
      {
        for (int j = i+1; j < d; j++)
        {
          double v = m.get(i,j);
          if (v > 0.) 
          {
            v = Math.pow(f*v,ex);
          }
          if (min == 0)
          {
            max = min = v;
          } 
          else
          {
            if (v < min) min = v;
            if (v > max) max = v;
          }
          m.set(i,j,v);
        }
      }

      synchronized (m)
      {
        if (MakeMatrix.min == 0)
        {
          MakeMatrix.min = min;
          MakeMatrix.max = max;
        }
        else
        {
          if (min < MakeMatrix.min) MakeMatrix.min = min;
          if (max > MakeMatrix.max) MakeMatrix.max = max;
        }
      }
    }
  }

  public static class Mirror extends SmpRunner
  {
    matrix m;
    int cnt;

    public Mirror(matrix m)
    {
      this.m = m;
      this.cnt = m.cols();
    }

    public void process(int i, int last)
    {
      for (; i < last; i++)
      {
        m.set(i,i,0.);

        for (int j = i+1; j < cnt; j++)
        {
          m.set(j,i,m.get(i,j));
        }
      }
    }
  }

  /**
   * 0 means not chosen yet; the first produce call sets it, and later calls reuse it.
   */
  public static double ex = 0.0;

  public static CoordinatePack produce(Logger l, ArrayDoc[] docs, Context c, CoordinatePack cp, int cpu_increment, int cpu_factor, int bell_width, int peak_day)
  {
    cp.words = c.words;

    int base_day = c.min;

    int total_width = c.max - c.min;

    // Also the number of lock stripes. For example, increment 1, factor 2 and 4 processors give 9.
    int threads = cpu_increment+cpu_factor * Runtime.getRuntime().availableProcessors();

    pmat p = new pmat(l, c.words.length, threads);

    matProducer mprd = new matProducer(l, p, docs, base_day, peak_day, bell_width, total_width, c.ratings);

    ParallelProcessor.Consumer cns = ParallelProcessor.dummy_cns();

    ParallelProcessor.Processor proc = ParallelProcessor.process(l, mprd, cns, cpu_increment, cpu_factor, 5);
    proc.start_stats(20, false);
    proc.wait_until_done();

    cp.importance = p.get_importance();

    cp.weights = p.get_weights();

    // True for fewer than 10000 cells: 99 words (9801 cells) qualify, 100 words do not.
    boolean single = (cp.weights.rows())*(cp.weights.cols()) < 10000;

    // Cleared so the range holds this call's weights only, not the previous call's Scale.
    min = max = 0;
    new WeightInverter(cp.weights).run(0,cp.weights.rows(),single);

    // Choose the exponent so that the ratio of largest to smallest weight is at most 3.
    if (ex == 0.)
    {
      // The ratio equals (max/min)^ex. With max/min = 100, ex must be at most about 0.239, which
      // takes 14 steps of 0.9, giving ex ≈ 0.229.
      ex = 1.;
      while (Math.pow(max,ex) / Math.pow(min,ex) > 3) ex *= 0.9;
      l.log_samets("MakeMatrix ex="+ex+"                        \n");
    }
    System.out.println("min="+min+", max="+max+", ex="+ex);
    // After scaling, the smallest weight becomes 1 and, when ex was chosen in this call, the
    // largest is at most 3.
    double f = 1/min;
    min = max = 0;
    new Scale(cp.weights,f).run(0,cp.weights.rows(),single);

    // Must run after Scale, which touches only the upper triangle; it copies that triangle into
    // the lower one, making the matrix symmetric.
    new Mirror(cp.weights).run(0,cp.weights.rows(),single);

    System.out.println("min="+min+", max="+max+", ex="+ex);

    return cp;
  }
}
