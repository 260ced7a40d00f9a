/*
 * Runs the numbered pipeline steps named on the command line and holds shared helpers for reading
 * and writing serialized objects. main loads the properties file, registers each default from
 * init, then hands every argument to do_one. do_one looks up the matching options entry, creates
 * that class by reflection and calls its work method with the entry's property names replaced by
 * their values. Steps are linked through file-name properties: for example, cleaned_fn appears in
 * both the HtmlToStruc and FilterJoin entries. With no arguments, main prints the numbered step
 * list instead.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class Server {

// default property values, as name/value pairs
public static final String init[] = {
  "data_dir", "/mnt/s1/zeitgeist",
  "languages", "gn",
  "cpu_factor", "1",
  "cpu_increment", "1",
  "stem_cnt", "4",
  "maxwords", "500",
  "topremove", "50",
  "bell_width", "200",
  "steps", "4000",
  "width", "1024",
  "begin_year", "1993",
  "end_year", "2008",
  "height", "768",
  "stability", "5",
  "initial_stability", "80",
  "max_iterations", "1000",
  "select_count", "30",
  "majorise_begin_percentage", "50",
  "majorise_finish_percentage", "70",
  "pairs_threshold", "0.3",
  
  "mima_fn", "01-min_max_day.txt",
  "corpus_fn", "corpus",
  "cleaned_fn", "01-cleaned.bin",
  "joined_fn", "02-joined.bin",
  "punctuation_fn", "03-punctuation.bin",
  "pairfreq_fn", "04-pairfreq.txt",
  "nonnounsset_fn", "05-nonnounsset.bin",
  "baseformcache_fn", "05-baseformcache.txt",
  "nouns_fn", "06-nouns.bin",
  "prevalentmap_fn", "07-prevalentmap.bin",
  "prevalent_fn", "08-prevalent.bin",
  "pairs_fn", "09-pairs.bin",
  "wordfreq_fn", "10-wordfreq.txt",
  "mostleast_fn", "11-mostleast.txt",
  "topremoved_fn", "11-topremoved.txt",
  "botremoved_fn", "11-botremoved.txt",
  "stopwords_fn", "12-stopwords.txt",
  "wordselect_fn", "12-wordselect.txt",
  "allwords_fn", "12-allwords.txt",
  "arraydoc_fn", "13-arraydoc.bin",
  "coordinates_fn", "14-coords.txt",
  "snapshot_fn", "14-snapshot.bin",
  "imagecache_fn", "15-imagecache",
  "frame_fn", "frame-"
};

// each entry: description, class name, then the property names passed as arguments
public static final String options[][] = {
  { "Download the HTML files from www.germanynews.de", 
    "Download",
    "data_dir", "languages", "begin_year", "end_year" }, 

  { "Convert HTML files to Stream of 'Document' objects", 
    "HtmlToStruc",
    "data_dir", "cpu_increment", "cpu_factor", "corpus_fn", "languages", 
    "cleaned_fn", "mima_fn", "begin_year", "end_year" } ,

  { "Join words broken with a minus-sign",
    "FilterJoin",
    "data_dir", "cpu_increment", "cpu_factor", "cleaned_fn", "joined_fn" },

  { "Remove Punctuation characters",
    "FilterPunctuation",
    "data_dir", "cpu_increment", "cpu_factor", "joined_fn", "punctuation_fn" },

  { "Find frequency of pairs",
    "PairsFrequency",
    "data_dir", "cpu_increment", "cpu_factor", 
    "punctuation_fn", "pairfreq_fn", "pairs_threshold" },

  { "Find all words that are not nouns",
    "FindNonNouns",
    "data_dir", "cpu_increment", "cpu_factor", 
    "punctuation_fn", "nonnounsset_fn" },

  { "Remove all known non-nouns",
    "FilterNonNouns",
    "data_dir", "cpu_increment", "cpu_factor", 
    "punctuation_fn", "nouns_fn", "nonnounsset_fn" },

  { "Combine Pairs",
    "PairsCombine",
    "data_dir", "cpu_increment", "cpu_factor", 
    "nouns_fn", "pairs_fn", "pairfreq_fn" },
    
  { "Find most prevalent form of each word",
    "FindPrevalent",
    "data_dir", "cpu_increment", "cpu_factor", 
    "pairs_fn", "prevalentmap_fn", "stem_cnt", "baseformcache_fn" },

  { "Replace all words by their most prevalent form",
    "FilterPrevalent",
    "data_dir", "cpu_increment", "cpu_factor", 
    "pairs_fn", "prevalent_fn", "prevalentmap_fn", "stem_cnt" },
    
  { "Find frequency for each word",
    "WordFreq",
    "data_dir", "cpu_increment", "cpu_factor", 
    "prevalent_fn", "wordfreq_fn" },

  { "Remove most and least frequent words",
    "RemoveMostLeastFrequent",
    "data_dir", "wordfreq_fn", 
    "mostleast_fn", "topremoved_fn", "botremoved_fn", 
    "topremove", "maxwords" },

  { "Select words according to frequency and check against stopwords",
    "WordSelect",
    "data_dir", "mostleast_fn", 
    "wordselect_fn", "stopwords_fn",  "allwords_fn" },

  { "Convert from Document Objects to ArrayDocument objects",
    "DocToArray",
    "data_dir", "prevalent_fn", 
    "arraydoc_fn", "wordselect_fn", "mima_fn" },

  { "Compute the coordinates for the items",
    "ComputeCoordinates",
    "data_dir", "cpu_increment", "cpu_factor", "arraydoc_fn", "coordinates_fn", 
    "steps", "bell_width", "width", "height", 
    "initial_stability", "stability", "max_iterations", 
    "majorise_begin_percentage", "majorise_finish_percentage", 
    "snapshot_fn" },
  
  { "Render individual frame images from coordinates",
    "RenderFrames",
    "data_dir", "coordinates_fn", "frame_fn", "width", "height", 
    "select_count", "cpu_increment", "cpu_factor", "imagecache_fn" }
  
  };

/**
 * Looks a property up under the Server class, with deflt as the default. main calls it with each
 * init pair and discards the result, while do_one passes null as the default.
 */
public static String prp(String name, String deflt) {
  return Properties.get(Server.class, name, deflt);
  }


/**
 * arg is an index into options. For example, "10" selects WordFreq, and work then receives the
 * description at 0, "WordFreq" at 1, the data_dir value at 2, cpu_increment at 3, and so on. A
 * non-numeric or out-of-range arg throws and is only logged, so main goes on with its remaining
 * arguments.
 */
public static void do_one(Logger my_logger, String arg) {
  try {
    int    nr = Integer.parseInt(arg);
    String cn = "net.os10000.bldsys.app_zeitgeist_v2." + options[nr][1];
    Class  c  = Class.forName(cn);
    DoWork dw = (DoWork)c.newInstance();
    my_logger.loglnts(arg + ": " + cn + ".work()");
    // The clone keeps the shared options table intact. Overwriting it in place would make a
    // repeated step look up values as if they were property names.
    String argline[] = options[nr].clone();
    int j = argline.length;
    for (int i=2; i<j; i++) argline[i] = prp(argline[i], null);
    dw.work(my_logger, argline);
    my_logger.loglnts("done.");
    } 
  catch (Exception e) {
    my_logger.log_stacktrace(e);
    }
  }

/**
 * End of stream yields null, so callers can loop until null. Any other exception propagates. A
 * stored null object cannot be told apart from the end of the stream.
 */
public static Object read(ObjectInputStream ois) throws Exception {
  Object o = null;
  try {
      o = ois.readObject();
    }
  catch (EOFException e) {
      o = null;
    }  
  return o;
  }
  
/**
 * Returns null after any logged failure, so null here means end of stream, an error or a stored
 * null.
 */
public static Object read(Logger l, ObjectInputStream ois) {
  Object o = null;
  try {
    o = read(ois);
    }
  catch (Exception e) {
    l.log_stacktrace(e);
    }
  return o;
  }  

/**
 * Reads one object from a fresh stream and returns null on any failure. The logger may be null, in
 * which case the failure goes unreported.
 */
public static Object readObject(String fn, Logger l) {
  Object res = null;
  try (FileInputStream fis = new FileInputStream(fn);
       ObjectInputStream ois = new ObjectInputStream(fis)) {
    res = ois.readObject();
    }
  catch (Exception e) {
    if (l != null) l.log_stacktrace(e);
    }
  return res;
  }
  
/**
 * Unlike readObject, this uses the logger without a null check when a write fails.
 */
public static void writeObject(String fn, Logger l, Object o) {
  try (FileOutputStream fos = new FileOutputStream(fn);
       ObjectOutputStream oos = new ObjectOutputStream(fos)) {
    oos.writeObject(o);
    }
  catch (Exception e) {
    l.log_stacktrace(e);
    }
  }


public static void main(String args[]) {
// Properties must be loaded before the defaults are registered through prp.
Properties.load("app_zeitgeist_v2.properties");
Logger my_logger = new Logger(null);
my_logger.logln("");
// Defaults are registered only when at least one step is run.
if (args.length > 0) {
  int j = init.length / 2;
  for (int i=0; i<j; i++) {
    prp(init[2*i], init[2*i+1]);
    }
  j = args.length;
  // Steps run in the order given, for example "10 11 12", each using the files written by earlier
  // runs.
  for (int i=0; i<j; i++) do_one(my_logger, args[i]);
  // The thread pool is shut down only after all requested steps, so the steps share it.
  ParallelProcessor.shutdown_threadpool();
  }
else {  
  
  my_logger.logln("usage: java -Xmx1500m -jar app_zeitgeist_v2-bin.jar <nr> [ <nr> ...]");
  my_logger.logln("");
  my_logger.logln("where <nr> is one of the following:");
  my_logger.logln("");
  
  // Each printed number is the index that do_one expects.
  int j = options.length;
  for (int i=0; i<j; i++) {
    String id = Integer.toString(i) + ") ";
    my_logger.logln(id + options[i][0]);
    }
  my_logger.logln("");
  }
}
}
