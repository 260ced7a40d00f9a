/*
 * Serializable day record: day number, date label, per-sentence word-id arrays.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.Serializable;
import java.util.Vector;

public class ArrayDoc implements Serializable {

  public long absday;
  public String label;
  public Vector ids;
  
}
