/*
 * Serializable dated source document whose articles list holds one List per article, each of
 * String[] sentences.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Document implements Serializable {

  public int year;
  public int month;
  public int day;
  public int dow;
  public long docid;
  public long absday;
  public String fn;
  public String lang;
  public List articles;
  
  /**
   * Copies only metadata; articles starts empty so a filter can refill it with transformed
   * sentences.
   */
  public Document(Document d) {
    docid = d.docid;
    fn = d.fn;
    lang = d.lang;
    absday = d.absday;
    year = d.year;
    month = d.month;
    day = d.day;
    dow = d.dow;
    articles = new LinkedList();
  }
  
  public Document(long docid, String fn, String lang, long absday, int year, int month, int day, int dow) {
    this.docid = docid;
    this.fn = fn;
    this.lang = lang;
    this.absday = absday;
    this.year = year;
    this.month = month;
    this.day = day;
    this.dow = dow;
    articles = new LinkedList();
  }
}
