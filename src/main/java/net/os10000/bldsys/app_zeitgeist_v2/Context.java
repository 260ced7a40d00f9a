/*
 * Serializable header: day range, words indexed by id, and their ratings.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.Serializable;

public class Context implements Serializable {
  public int min;
  public int max;
  public String[] words;
  public double[] ratings;
}
