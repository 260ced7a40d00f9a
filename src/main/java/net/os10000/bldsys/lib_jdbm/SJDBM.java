package net.os10000.bldsys.lib_jdbm;

import java.io.IOException;

import jdbm.JDBMHashtable;
import jdbm.JDBMRecordManager;

/**
 * A persistent map: one JDBM hashtable in the database fn. Every put is committed at once.
 */
public class SJDBM {

  private final JDBMHashtable table;

  /** Opens the database at fn, or creates it. */
  public SJDBM(String fn) throws IOException {
    table = new JDBMRecordManager(fn).getHashtable("table");
  }

  public Object get(Object key) throws IOException {
    return table.get(key);
  }

  public void put(Object key, Object value) throws IOException {
    table.put(key, value);
  }
}
