/*
 * Serializable holder for one byte array, null until assigned.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.Serializable;

public class ByteArray implements Serializable {

  public byte[] b = null;
  
}
