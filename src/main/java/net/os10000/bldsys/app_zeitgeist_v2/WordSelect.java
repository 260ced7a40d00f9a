/*
 * Reads the per-word count lines written by the word frequency step, skips short words and
 * stopwords, and gives each remaining word a rating. Of the count columns, only the day and month
 * counts affect the rating. It writes word and rating to dst, and a padded table rounded to two
 * decimals to the all-words file.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;

public class WordSelect implements DoWork {

/**
 * Loaded at the start of work and released once all lines are rated. rate relies on it being
 * loaded first.
 */
private static Set stopwords = null;
/**
 * Items are compared by identity in this set, so every rated word is kept. The set is replaced
 * after writing, also after an error.
 */
private static Set allwords = new HashSet();

/**
 * compareTo orders items by word. The HashSet that holds the items does not use it.
 */
public static class item implements Comparable {
  String word;
  double rating;
  double c0, c1, c2;
  
  public item(String word, double rating, double c0, double c1, double c2) {
    this.c0 = c0;
    this.c1 = c1;
    this.c2 = c2;
    this.word = word;
    this.rating = rating;
    }
    
  public int compareTo(Object o) {
    item x = (item)o;
    return word.compareTo(x.word);
    }
  }

/**
 * Words of two or fewer characters and stopwords are skipped. A line with fewer than seven
 * tab-separated fields throws, which aborts the whole run. rating = 10 + (days/months)^1.5; for
 * example day 40 and month 10 give 10 + 4^1.5 = 18.
 */
public void rate(String line) {
  String items[] = line.split("\t");
  String word = items[0];
  if (word.length() > 2 && !stopwords.contains(word)) {
    double all      = Double.parseDouble(items[1]);
    double year     = Double.parseDouble(items[2]);
    double month    = Double.parseDouble(items[3]);
    double day      = Double.parseDouble(items[4]);
    double day_lang = Double.parseDouble(items[5]);
    double article  = Double.parseDouble(items[6]);
    
    double days_per_month  = day/month;
    double days_per_year   = day/year;
    double months_per_year = month/year;
        
    double c0 = 10;
    double c1 = Math.pow(days_per_month,1.5);
    double c2 = 0;
    double rating = c0 + c1 + c2;
    
    item i = new item(word, rating, c0, c1, c2);
    allwords.add(i);
    }
  }
  
/**
 * Rounds half up to two decimals: 18.376 becomes 1838.1, then 1838, then 18.38.
 */
public static String twodigit(double x) {
  x *= 100;
  x += 0.5;
  int y = (int)x;
  x = y;
  x /= 100;
  return Double.toString(x);
  }

/**
 * Prepends spaces up to width y. "Wahl" at width 30 gets 26 spaces, and longer strings are
 * returned unchanged.
 */
public static String lpad(String x, int y) {
  while (x.length() < y) x = " " + x;
  return x;  
  }

public void work(Logger l, String[] args) {
  try {
    String pfx = args[2] + File.separator;
    String src = args[3];
    String dst = args[4];
    String stp = args[5];
    String awds= args[6];
    l.loglnts("src=" + src);
    l.loglnts("dst=" + dst);

    stopwords = Stopwords.fetch(pfx + stp);    
    Reader r = new FileReader(pfx+src);
    LineNumberReader lnr = new LineNumberReader(r);
    String line = lnr.readLine();
    while (line != null) {
      rate(line);
      line = lnr.readLine();
      }
    lnr.close();
    r.close();
    // The stopword set is dropped once every line is rated.
    stopwords = null;
    
    BufferedWriter bw1 = new BufferedWriter(new FileWriter(pfx+dst));
    BufferedWriter bw2 = new BufferedWriter(new FileWriter(pfx+awds));
    // Output order follows HashSet iteration, so the written lines are not sorted by word or by
    // rating.
    Iterator awi = allwords.iterator(); 
    while (awi.hasNext()) {
      item i = (item)awi.next();
      bw1.write(i.word + "\t" + i.rating + "\n");
      bw2.write(
        lpad(i.word,30) + "\t" + 
        twodigit(i.rating) + "\t" + 
        twodigit(i.c0) + "\t" + 
        twodigit(i.c1) + "\t" + 
        twodigit(i.c2) + 
        "\n");
      }
    bw1.close();
    bw2.close();
  
    }
  catch (Exception e) {
   l.log_stacktrace(e);
   }
  finally {
    allwords = new HashSet();
    }
  }
}
