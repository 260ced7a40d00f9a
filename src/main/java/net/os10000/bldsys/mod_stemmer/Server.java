package net.os10000.bldsys.mod_stemmer;

import org.tartarus.snowball.ext.germanStemmer;

/**
 * German Snowball stemmer. One instance serves one thread at a time.
 */
public class Server {

  private final germanStemmer stemmer = new germanStemmer();

  /**
   * Stems the lower-cased word, again and again while that still changes it, at most cnt times.
   */
  public String stem(String word, int cnt) {
    String res = word.toLowerCase();
    for (int i = 0; i < cnt; i++) {
      stemmer.setCurrent(res);
      stemmer.stem();
      String next = stemmer.getCurrent();
      if (next.equals(res)) break;
      res = next;
    }
    return res;
  }
}
