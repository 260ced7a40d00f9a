package net.os10000.bldsys.lib_majorise;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;

/**
 * Stress majorisation: places n points in the plane so that their distances come near the
 * target distances.
 */
public class majorise {

  /**
   * Stress with weights 1/d^2 over all pairs i < j.
   */
  static double stress(double[] px, double[] py, matrix d) {
    double res = 0;
    for (int i = 0, n = px.length; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        double dij = d.get(i, j);
        if (dij <= 0) continue;
        double dx = px[i] - px[j], dy = py[i] - py[j];
        double e = Math.sqrt(dx * dx + dy * dy) - dij;
        res += e * e / (dij * dij);
      }
    }
    return res;
  }

  /**
   * Returns new n x 2 coordinates for the symmetric n x n target distances d, starting from x.
   * Each iteration moves every point to the minimum of the stress's majorant in that point; it
   * stops when an iteration lowers the stress by less than the fraction 10^-stability of it, or
   * after max_iterations. The result is then turned so that its widest spread lies horizontal, and
   * stretched to the width-to-height ratio aspect_ratio.
   */
  public static matrix majorise_stress(Logger l, matrix x, matrix d, double aspect_ratio, int stability, int max_iterations) {
    int n = d.rows();
    double[] px = new double[n];
    double[] py = new double[n];
    for (int i = 0; i < n; i++) {
      px[i] = x.get(i, 0);
      py[i] = x.get(i, 1);
    }
    double eps = Math.pow(10, -stability);
    double s = stress(px, py, d);
    int it = 0;
    while (it < max_iterations) {
      it++;
      for (int i = 0; i < n; i++) {
        double sw = 0, nx = 0, ny = 0;
        for (int j = 0; j < n; j++) {
          double dij = d.get(i, j);
          if (j == i || dij <= 0) continue;
          double w = 1 / (dij * dij);
          double dx = px[i] - px[j], dy = py[i] - py[j];
          double dist = Math.sqrt(dx * dx + dy * dy);
          double f = dist > 0 ? dij / dist : 0;
          nx += w * (px[j] + f * dx);
          ny += w * (py[j] + f * dy);
          sw += w;
        }
        if (sw > 0) {
          px[i] = nx / sw;
          py[i] = ny / sw;
        }
      }
      double prev = s;
      s = stress(px, py, d);
      if (prev - s < eps * prev) break;
    }
    l.loglnts("stress " + s + " after " + it + " iterations");

    // centre, turn the widest spread to the horizontal, then stretch x and y against each other,
    // keeping the area
    double cx = 0, cy = 0;
    for (int i = 0; i < n; i++) {
      cx += px[i] / n;
      cy += py[i] / n;
    }
    double sxx = 0, syy = 0, sxy = 0;
    for (int i = 0; i < n; i++) {
      px[i] -= cx;
      py[i] -= cy;
      sxx += px[i] * px[i];
      syy += py[i] * py[i];
      sxy += px[i] * py[i];
    }
    double a = -0.5 * Math.atan2(2 * sxy, sxx - syy), cos = Math.cos(a), sin = Math.sin(a);
    double minx = 0, maxx = 0, miny = 0, maxy = 0;
    for (int i = 0; i < n; i++) {
      double rx = cos * px[i] - sin * py[i];
      py[i] = sin * px[i] + cos * py[i];
      px[i] = rx;
      minx = Math.min(minx, px[i]);
      maxx = Math.max(maxx, px[i]);
      miny = Math.min(miny, py[i]);
      maxy = Math.max(maxy, py[i]);
    }
    double k = 1;
    if (maxx > minx && maxy > miny) k = Math.sqrt(aspect_ratio * (maxy - miny) / (maxx - minx));
    matrix res = new matrix(n, 2);
    for (int i = 0; i < n; i++) {
      res.set(i, 0, px[i] * k);
      res.set(i, 1, py[i] / k);
    }
    return res;
  }
}
