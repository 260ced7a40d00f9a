/*
 * Starts stress majorisation from the corners of a 3 by 1 rectangle, shaken and with their axes
 * swapped, then checks that it gets back every pairwise corner distance and a layout three times
 * wider along column 0 than along column 1.
 */
package net.os10000.bldsys.lib_majorise;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;

class majoriseTest {

  /** Targets: the corners of a 3 x 1 rectangle; the start: those corners, shaken and turned. */
  @Test
  void reachesTheTargetDistancesAndTheAspectRatio() {
    double[][] p = {{0, 0}, {3, 0}, {3, 1}, {0, 1}};
    matrix d = new matrix(4, 4);
    matrix x = new matrix(4, 2);
    for (int i = 0; i < 4; i++) {
      // Column 0 takes each corner's y and column 1 its x, each shifted by up to 0.25, so the
      // start stands on its short side.
      x.set(i, 0, p[i][1] + Math.random() / 4);
      x.set(i, 1, p[i][0] + Math.random() / 4);
      // For example, corners (0,0) and (3,1) give a target distance of hypot(3,1) ≈ 3.162.
      for (int j = 0; j < 4; j++) d.set(i, j, Math.hypot(p[i][0] - p[j][0], p[i][1] - p[j][1]));
    }
    matrix r = majorise.majorise_stress(new Logger(null), x, d, 3, 12, 5000);
    double minx = 0, maxx = 0, miny = 0, maxy = 0;
    for (int i = 0; i < 4; i++) {
      minx = Math.min(minx, r.get(i, 0));
      maxx = Math.max(maxx, r.get(i, 0));
      miny = Math.min(miny, r.get(i, 1));
      maxy = Math.max(maxy, r.get(i, 1));
      for (int j = 0; j < 4; j++)
        assertEquals(d.get(i, j), Math.hypot(r.get(i, 0) - r.get(j, 0), r.get(i, 1) - r.get(j, 1)), 1e-3);
    }
    // The width-to-height ratio of 3 needs the long side on column 0, the opposite of the start.
    assertEquals(3, (maxx - minx) / (maxy - miny), 1e-3);
  }
}
