package net.os10000.bldsys.lib_imagesearch;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import net.os10000.bldsys.lib_properties.Properties;

/**
 * STAND-IN for the web image search, which can't be had here. It searches the local folder set as
 * net.os10000.bldsys.lib_imagesearch.ImageSearch.image_dir in the properties file and returns the
 * file: URLs of the files whose names, without the extension, contain the label, ignoring case
 * and reading '_' as a space. Without the setting, or with no match, the Vector is empty.
 */
public class ImageSearch {

  private static String key(String s) {
    return s.replace('_', ' ').toLowerCase(Locale.ROOT);
  }

  public static Vector search(String label) {
    Vector res = new Vector();
    String dir = Properties.get(ImageSearch.class, "image_dir", null);
    File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
    if (files == null) return res;
    Arrays.sort(files);
    for (File f : files) {
      String name = f.getName();
      int dot = name.lastIndexOf('.');
      if (dot > 0) name = name.substring(0, dot);
      if (key(name).contains(key(label))) res.add(f.toURI().toString());
    }
    return res;
  }
}
