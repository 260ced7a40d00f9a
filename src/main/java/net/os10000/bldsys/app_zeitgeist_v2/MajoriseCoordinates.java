/*
 * Lays out the rows of m as 2-D points: when x is null it starts from a rows-by-2 matrix of random
 * values, then refines x with majorise_stress using the width-to-height ratio. On an exception it
 * logs it and returns x as it stood.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_majorise.majorise;
import net.os10000.bldsys.lib_matrix.matrix;

public class MajoriseCoordinates
{
  public static matrix work(Logger lg, matrix m, matrix x, int width, int height, int stability, int max_iterations)
  {
    try
    {
      if (x == null)
      {
        // Start from random coordinates in [0,1].

        int cnt = m.rows();

        lg.loglnts("creating new coordinates vector.");

        x = new matrix(cnt, 2);
        for (int i=0; i<cnt; i++)
        {
          for (int j=0; j<2; j++)
          {
            x.set(i,j,Math.random());
          }
        }
      }

      double aspect_ratio = ((double) width)/height;
      x = majorise.majorise_stress(lg, x, m, aspect_ratio, stability, max_iterations);

      lg.show_timer("majorise.majorise_stress");
    }
    catch (Exception e) { lg.log_stacktrace(e); }
    return x;
  }
}
