/*
 * Mirrors a per-language daily archive into corpus/<lang>/<yyyy>/<mm>/<dd>.html under the data
 * directory, from 2006 through the current year. It tries days 1 to 31 for every month without
 * checking the calendar, and fetches a page only when its file is unreadable or empty, so
 * rerunning continues an incomplete download.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.os10000.bldsys.lib_http.HTTP;
import net.os10000.bldsys.lib_logger.Logger;

class Download implements DoWork {

  /**
   * Zero-pads on the left, e.g. lpad("3", 2) gives "03".
   */
  static String lpad(String x, int l) {
    while (x.length() < l) x = "0" + x;
    return x;
  }

  public void work(Logger l, String[] args) {
    try {
      String pfx = args[2];
      String lngs = args[3];
      
      String dir = pfx + File.separator;
          
      // Language codes are space-separated, e.g. "en de" gives two codes.
      String[] langs = lngs.split(" ");
      l.loglnts("langs="+lngs);
      l.loglnts("dir="+dir);
    
      int begin_year = 2006;
      Calendar cal = new GregorianCalendar();
      cal.setTime(new Date());
      // end_year is exclusive, so adding one includes the current year.
      int end_year = cal.get(Calendar.YEAR) + 1;
      String base = dir + "corpus";
      File b = new File(base);
      b.mkdir();
      for (int t = 0; t < langs.length; ++t) {
        String ln = langs[t];
        File lf = new File(base, ln);
        lf.mkdir();
        for (int y = begin_year; y < end_year; ++y) {
          String ys = lpad(Integer.toString(y), 4);
          File yf = new File(lf, ys);
          yf.mkdir();
          for (int m = 1; m < 13; ++m) {
            String ms = lpad(Integer.toString(m), 2);
            File mf = new File(yf, ms);
            mf.mkdir();
            for (int d = 1; d < 32; ++d) {
              String ds = lpad(Integer.toString(d), 2);
              File df = new File(mf, ds + ".html");
              if ((df.canRead() == false) || (df.length() == 0L)) {
                String host = "www.germnews.de";
                String url = "http://" + host + "/archive/" + ln + "/" + ys + "/" + ms + "/" + ds + ".html";
                HTTP.get_file(l, url, df);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
  }
}
