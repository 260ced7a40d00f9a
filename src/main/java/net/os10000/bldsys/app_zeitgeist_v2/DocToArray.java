/*
 * Turns a serialized stream of Documents into a file of compact per-day word-id records. work
 * first reads a tab-separated word list, assigning ids in line order and keeping each word's
 * rating, then reads the minimum and maximum day from the first space-separated line of a second
 * file. It writes a Context header with these, followed by one ArrayDoc per Document until
 * Server.read returns null. The output layout, header then records, is what ComputeCoordinates
 * expects.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;

public class DocToArray implements DoWork {

  /**
   * Left-pads with zeros to width w; e.g. num(7, 2) gives "07", and longer values are returned
   * unchanged.
   */
  public String num(int n, int w) {
    String res = Integer.toString(n);
    while (res.length() < w) res = "0" + res;
    return res;
  }
  
  /**
   * Articles are flattened, so ids ends up holding one int[] per sentence across all articles;
   * words missing from the map are dropped, and a sentence with no known words yields an empty
   * array.
   */
  public ArrayDoc do_document(Document d, Map words) {
    ArrayDoc res = new ArrayDoc();
    res.absday = d.absday;
    res.label = num(d.year,4) + "-" + num(d.month,2) + "-" + num(d.day,2);
    res.ids = new Vector();
    for (Iterator i = d.articles.iterator(); i.hasNext();) {
      List article = (List)(i.next());
      for (Iterator j = article.iterator(); j.hasNext();) {
        Vector v = new Vector();
        String[] sentence = (String[])j.next();
        for (int k = 0, l = sentence.length; k < l; ++k) {
          Integer num = (Integer)(words.get(sentence[k]));
          if (num != null) v.add(num);
        }
        int s = v.size();
        int a[] = new int[s];
        for (int e = 0; e < s; ++e) a[e] = (Integer)(v.get(e));
        res.ids.add(a);
      }
    }
    return res;
  }

  public void work(Logger l, String[] args) {
    try {
      String pfx = args[2] + File.separator;
      String src = args[3];
      String dst = args[4];
      String wds = args[5];
      String mima_fn = args[6];
      l.loglnts("src="+src);
      l.loglnts("dst="+dst);
      FileInputStream fis = new FileInputStream(pfx + src);
      ObjectInputStream ois = new ObjectInputStream(fis);
      FileOutputStream fos = new FileOutputStream(pfx + dst);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      int id = 0;
      Map words = new HashMap();
      Map ratings = new HashMap();
      Reader r = new FileReader(pfx + wds);
      LineNumberReader lnr = new LineNumberReader(r);
      // Each line must contain a tab followed by a parseable number, or the parse fails and the
      // whole step stops in the catch block.
      String line = lnr.readLine();
      while (line != null) {
        String[] x = line.split("\t");
        String word = x[0];
        Double rating = new Double(Double.parseDouble(x[1]));
        Integer num = new Integer(id++);
        words.put(word, num);
        ratings.put(word, rating);
        line = lnr.readLine();
      }
      lnr.close();
      r.close();
      Context c = new Context();
      c.words = new String[id];
      c.ratings = new double[id];
      // id counts lines read, so the arrays are sized by line count and each word is placed at the
      // slot of the id it was given.
      for (Iterator i = words.keySet().iterator(); i.hasNext();) {
        String word = (String)(i.next());
        Integer num = (Integer)(words.get(word));
        Double rating = (Double)(ratings.get(word));
        c.words[num] = word;
        c.ratings[num] = rating;
      }
      BufferedReader mima_br = new BufferedReader(new FileReader(pfx + mima_fn));
      // The first line must hold two space-separated integers: min day, then max day.
      String[] mima = mima_br.readLine().split(" ");
      c.min = Integer.parseInt(mima[0]);
      c.max = Integer.parseInt(mima[1]);
      mima_br.close();
      oos.writeObject(c);
      Object o = Server.read(ois);
      while (o != null) {
        Document d = (Document)o;
        ArrayDoc ad = do_document(d, words);
        oos.writeObject(ad);
        o = Server.read(ois);
      }
      oos.close();
      fos.close();
      ois.close();
      fis.close();
    } catch (Exception e) {
      l.log_stacktrace(e);
    }
  }
}
