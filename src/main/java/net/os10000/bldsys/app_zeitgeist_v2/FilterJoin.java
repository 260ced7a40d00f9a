/*
 * Parallel filter step that rejoins words split by a trailing hyphen in every sentence of a
 * Document. makeProcessor wraps each input object in a myProcessor, whose call copies the
 * document's metadata and rebuilds its articles sentence by sentence through clean_sentence.
 * Hyphenated words followed by a conjunction are kept apart.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class FilterJoin extends FilterTemplate {

  /**
   * The filter keeps no state, so there is nothing to prepare or release.
   */
  public void initialise(Logger l, String[] args) {
    
  }
  
  public void cleanup() {

  }
  
  /**
   * Each input object gets its own callable, so processors share only the logger.
   */
  public ParallelProcessor.Callable makeProcessor(Logger l, Object o) {
    return(new myProcessor(l, o));
  }
  
  public static class myProcessor implements ParallelProcessor.Callable {
    
    Object o;
    Logger l;
    
    public myProcessor(Logger l, Object o) {
      this.l = l;
      this.o = o;
    }
    
    // returns 2 if the word at 'off' ends with '-' and must be joined with the
    // following word (unless that word is a conjunction), otherwise 1
    public int must_join(String[] x, int off) {
      // Callers must ensure off+1 is in range, as clean_sentence does by never passing the last
      // index.
      if (!(x[off].endsWith("-"))) return 1;
      String next = x[off+1];
      if (next.compareTo("and") == 0) return 1;
      if (next.compareTo("or") == 0) return 1;
      if (next.compareTo("und") == 0) return 1;
      if (next.compareTo("oder") == 0) return 1;
      return 2;
    }
    
    /**
     * A first pass counts the output length, dropping one slot per join; a second pass builds it.
     * E.g. ["Bundes-", "regierung", "tagt"] gives nl 2 and ["Bundesregierung", "tagt"], while
     * ["Ein-", "und", "Ausfahrt"] is unchanged. A trailing hyphen on the last word is kept, and
     * sentences of zero or one word are returned as they are.
     */
    public String[] clean_sentence(String[] src) {
      String[] res = null;
      int nl = src.length;
      if (nl > 1) {
        for (int i = 0, j = src.length-1; i < j; ) {
          int fnd = must_join(src, i);
          nl -= (fnd / 2);
          i += fnd;
        }
        res = new String[nl];
        for (int i = 0, j = src.length, k = 0; i < j; ) {
          int fnd = (i == (j-1)) ? 1 : must_join(src, i);
          res[k++] = fnd == 2 ? src[i].substring(0, src[i].length() - 1) + src[i+1] : src[i];
          i += fnd;
        }
      } else { res = src; }
      // On the first null or empty entry, prints source and result to standard output and stops
      // checking.
      for (int i = 0, j = res.length; i < j; ++i) {
        if (res[i] == null) { 
          i = j;
          System.out.print("\nsrc:"); for (int k = 0; k < j; ++k) System.out.print(" '" + src[k] + "'"); System.out.print("\n"); 
          System.out.print("res:"); for (int k = 0; k < nl; ++k) System.out.print(" '" + res[k] + "'"); System.out.print("\n");
        }
        else if (res[i].length() == 0) {
          i = j;
          System.out.print("\nsrc:"); for (int k = 0; k < j; ++k) System.out.print(" '" + src[k] + "'"); System.out.print("\n"); 
          System.out.print("res:"); for (int k = 0; k < nl; ++k) System.out.print(" '" + res[k] + "'"); System.out.print("\n");
        }
      }
      return res;
    }
    
    /**
     * On an exception the error is logged and the partly rebuilt document, or null if the cast
     * failed, is returned.
     */
    public Object call() {
      Document res = null;
      try {
        Document d = (Document)o;
        res = new Document(d);
        res.articles.clear();
        for (Iterator i = d.articles.iterator(); i.hasNext();) {
          List article = (List)(i.next());
          List res_article = new LinkedList();
          for (Iterator j = article.iterator(); j.hasNext();) {
            String[] sentence = (String[])j.next();
            res_article.add(clean_sentence(sentence));
          }
          res.articles.add(res_article);
        }
      } catch (Exception e) {
        l.log_stacktrace(e);
      }
      return res;
    }
  }

}
