package net.os10000.bldsys.lib_properties;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Program-wide settings. A key is the full name of the class that asks, a dot and the setting's
 * name, e.g. net.os10000.bldsys.app_zeitgeist_v2.Server.data_dir.
 */
public class Properties {

  private static final java.util.Properties values = new java.util.Properties();

  /**
   * Reads a properties file (UTF-8); its keys replace those already set. A missing file is no
   * error.
   */
  public static void load(String fn) {
    try (Reader r = new InputStreamReader(new FileInputStream(fn), StandardCharsets.UTF_8)) {
      values.load(r);
    } catch (java.io.FileNotFoundException e) {
      // no file: the defaults apply
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Where no value is set and deflt is not null, deflt becomes the value, so that later calls
   * without a default find it.
   */
  public static String get(Class c, String name, String deflt) {
    String key = c.getName() + "." + name;
    synchronized (values) {
      String res = values.getProperty(key);
      if (res == null && deflt != null) {
        values.setProperty(key, deflt);
        res = deflt;
      }
      return res;
    }
  }
}
