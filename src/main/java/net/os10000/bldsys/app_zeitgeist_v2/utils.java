package net.os10000.bldsys.app_zeitgeist_v2;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class utils {

static long base = 0;
// milliseconds per day
static final long factor = 86400000;


public static Calendar cal(String ys, String ms, String ds) {
  int y = Integer.parseInt(ys);
  int m = Integer.parseInt(ms);
  int d = Integer.parseInt(ds);
  return cal(y, m, d);
  }

/**
 * m runs from 1 (January) to 12; GregorianCalendar counts months from 0.
 */
public static Calendar cal(int y, int m, int d) {
  return new GregorianCalendar(y, m - 1, d);
  }
  
public static int day(Calendar cal) {
  // base is set on the first call only. Results count whole days from that date, e.g. 10 days
  // later gives 10. Both add the zone and daylight saving offsets, so that every local midnight
  // falls on a whole day.
  if (base == 0) base = local(cal(1993, 1, 1)) / factor;
  long res = local(cal) / factor;
  res -= base;
  return (int)res;
  }

private static long local(Calendar cal) {
  return cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
  }

/**
 * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
 */
public static int dow(Calendar cal) {
  return cal.get(Calendar.DAY_OF_WEEK);
  }


}
