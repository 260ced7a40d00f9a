/*
 * Stores a rows x cols matrix of doubles in one flat row-major array; get and set both map cell
 * (r, c) to index r * cols + c.
 */
package net.os10000.bldsys.lib_matrix;

import java.io.Serializable;

/**
 * A dense matrix of doubles.
 */
public class matrix implements Serializable {

  private final int rows;
  private final int cols;
  private final double[] v;

  /** Filled with 0. */
  public matrix(int rows, int cols) {
    this(rows, cols, 0.);
  }

  public matrix(int rows, int cols, double value) {
    this.rows = rows;
    this.cols = cols;
    v = new double[rows * cols];
    java.util.Arrays.fill(v, value);
  }

  public double get(int r, int c) {
    // In a 3 x 2 matrix, cell (2, 1) is index 2 * 2 + 1 = 5, the last of the six.
    return v[r * cols + c];
  }

  public void set(int r, int c, double value) {
    v[r * cols + c] = value;
  }

  public int rows() {
    return rows;
  }

  public int cols() {
    return cols;
  }

  public static double hypot(double a, double b) {
    return Math.hypot(a, b);
  }
}
