/*
 * Per-frame working set: words, their importance, weight matrix, 2-D coordinates.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.Serializable;

import net.os10000.bldsys.lib_matrix.matrix;

public class CoordinatePack implements Serializable {
  String[] words;
  double[] importance;
  matrix weights;
  matrix coordinates;  
}
