/*
 * Counts, for each word, in how many distinct time and article buckets it occurs. Producer reads
 * Document objects one by one from a serialized file and wraps each in a myProcessor that
 * ParallelProcessor runs on worker threads. Each call adds the word set of every article to six
 * shared sets in phm, keyed by a level digit plus a path: all, year, month, day, language and
 * article. After processing finishes, work counts per level how many bucket sets hold each word.
 * It then writes one tab-separated line per word with six counts.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelHashMap;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class WordFreq implements DoWork {
  
/**
 * Shared by all worker threads and filled through submit. It is replaced at the end of work, also
 * after an error, so a later run starts empty.
 */
static ParallelHashMap phm = new ParallelHashMap();

public static class myProcessor implements ParallelProcessor.Callable {

Object o;
Logger l;


public myProcessor(Logger l, Object o) {
  this.l = l; this.o = o;
  }

/**
 * Repeated words in a sentence collapse into one set element.
 */
public Set do_sentence(String[] src) {
  Set res = new HashSet();
  int j = src.length;
  for (int i=0; i<j; i++) res.add(src[i]);
  return res;
  }  

public void submit(Set s, String label) {
  // another thread may insert the set first, so re-read until one is present
  Set x = (Set)phm.get(label);
  while (x == null) {
    phm.putIfAbsent(label, Collections.synchronizedSet(new HashSet()));
    x = (Set)phm.get(label);   
    }
  x.addAll(s);
  }  

/**
 * For the third article of a Document with year 1995, month 3, day 7 and lang "de", the keys are
 * "1", "2-1995", "3-1995-3", "4-1995-3-7", "5-1995-3-7-de" and "6-1995-3-7-de-3". a_no restarts at
 * 1 for each Document.
 */
public Object call() {
  try {
    Document d = (Document)o;
    int a_no = 0;
    Iterator i = d.articles.iterator(); 
    while (i.hasNext()) {
      Set as = new HashSet();
      List article = (List)i.next(); 
      a_no++;
      Iterator j = article.iterator();
      while (j.hasNext()) {
        String sentence[] = (String[])j.next();
        as.addAll(do_sentence(sentence));
        } 
      
      // nme starts empty, so level 1 has the single key "1", which collects the words of every
      // article.
      String nme = "";
      submit(as, "1" + nme);
      
      nme = nme + "-" + Integer.toString(d.year);
      submit(as, "2" + nme);
      
      nme = nme + "-" + Integer.toString(d.month);
      submit(as, "3" + nme);
      
      nme = nme + "-" + Integer.toString(d.day);
      submit(as, "4" + nme);

      nme = nme + "-" + d.lang;
      submit(as, "5" + nme);
      
      nme = nme + "-" + Integer.toString(a_no);
      submit(as, "6" + nme);
      }
    }
  catch (Exception e) {
    l.log_stacktrace(e);
    }
  return phm;
  }
}  

public static class Producer implements ParallelProcessor.Producer {
  
long doc;
FileInputStream fis;
ObjectInputStream ois;
Logger l;

public Producer(Logger l, String fn) throws IOException {
  this.doc = 0;
  this.l = l;
  this.fis  = new FileInputStream(fn);
  this.ois = new ObjectInputStream(fis);
  }
  
/**
 * doc counts every call, including the one that meets the end. Null is returned both at the end of
 * the stream and after a logged read error.
 */
public ParallelProcessor.Callable get() {
  doc++;
  Object o = null;
  try {
    o = ois.readObject();
    }
  catch (EOFException e) {
    o = null;
    }
  catch (Exception e) {
    l.log_stacktrace(e);
    }
  return (o == null) ? null : new myProcessor(l, o);
  }
  
public String stats(int statswidth) {
  return "doc=" + doc;
  }
}  

/**
 * Each word in the set adds 1 to its count. Because a bucket is a set, a word gains at most 1 per
 * bucket, so map2 ends up holding the number of years in which each word appears.
 */
private void insert(Map m, Set s) {
  Iterator i = s.iterator();
  while (i.hasNext()) {
    String key = (String)i.next();
    Long old = (Long)m.get(key);
    Long val = (old == null) ? new Long(1) : new Long(old.longValue()+1);
    m.put(key, val);
    }
  }

public void work(Logger l, String[] args) {
  try {
    String pfx = args[2] + File.separator;
    
    int cpu_increment = Integer.parseInt(args[3]);
    int cpu_factor = Integer.parseInt(args[4]);
    
    String src = args[5];
    String dst = args[6];
    l.loglnts("src=" + src);
    l.loglnts("dst=" + dst);
    
    Producer prd = new Producer(l, pfx + src);
    // The results are collected in phm, not by the consumer.
    ParallelProcessor.Consumer cns = ParallelProcessor.dummy_cns();
    ParallelProcessor.Processor proc = ParallelProcessor.process(l, prd, cns,
      cpu_increment, cpu_factor, 100);
    proc.start_stats(20, false);
    proc.wait_until_done();
    // The stream is closed only after all workers are done reading from it.
    prd.ois.close();
   
    Map map1 = new HashMap();
    Map map2 = new HashMap();
    Map map3 = new HashMap();
    Map map4 = new HashMap();
    Map map5 = new HashMap();
    Map map6 = new HashMap();
    
    int cur = 0;
    int sum = phm.size();
    Iterator i = phm.keySet().iterator(); 
    while (i.hasNext()) {
      // Progress is logged once every 1000 keys.
      if ((cur++ % 1000) == 0) l.log_samets("merging set " + cur + "/" + sum);
      String key = (String)i.next();
      Set val = (Set)phm.get(key);
      if (key.startsWith("1")) insert(map1, val);
      else if (key.startsWith("2")) insert(map2, val);
      else if (key.startsWith("3")) insert(map3, val);
      else if (key.startsWith("4")) insert(map4, val);
      else if (key.startsWith("5")) insert(map5, val);
      else if (key.startsWith("6")) insert(map6, val);
      else {
        l.loglnts("unknown identifier: " + key);
        }
      }
     l.logln("");

    BufferedWriter bw = new BufferedWriter(new FileWriter(pfx+dst));

    // Every article set goes to all six levels, so each word in map1 is also present in map2
    // through map6, and none of the get calls below returns null.
    i = map1.keySet().iterator(); 
    while (i.hasNext()) {
      String key = (String)i.next();
      // The first count is always 1, since level 1 has one key. A word found in 2 years and 12
      // days gives the line "word\t1\t2\t…\t12\t…".
      String line = key + "\t" + 
         map1.get(key).toString() + "\t" +
         map2.get(key).toString() + "\t" +
         map3.get(key).toString() + "\t" +
         map4.get(key).toString() + "\t" +
         map5.get(key).toString() + "\t" +
         map6.get(key).toString() + "\n";
      bw.write(line);  
      }
    bw.close();
    }
  catch (Exception e) {
   l.log_stacktrace(e);
   }
  finally {
    phm = new ParallelHashMap();
    }
  }
}
