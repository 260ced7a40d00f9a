/*
 * Supplies the set of words to drop when words are selected; WordSelect loads it through fetch.
 * fetch reads a file with one word per line. If that file cannot be read, it first writes the
 * built-in list to it. Because the file is generated only when unreadable, edits made to it
 * persist across later runs.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

public class Stopwords {

/**
 * Written verbatim, one entry per line. Entries listed twice, such as "Sonntag" and "Sprecher",
 * collapse into one element of the loaded set. Matching against the set is case-sensitive.
 */
private static final String words[] = { "Januar", "Februar", "Maerz", "April",
  "Mai", "Juni", "Juli", "August", "September", "Oktober",
  "November", "Dezember", "Montag", "Dienstag", "Mittwoch",
  "Donnerstag", "Freitag", "Samstag", "Sonntag",
  "AG", "FRA", "GER", "GDL", "IV", "II", "IG", "SSW", "SWR", "UKR",
  "UTC", "SWF", "BRA", "ITA", "BEL", "SDR", "NED", "KOR", "POL", 
  "RUS", "ECU", "REX", "BB", "CHN", "CUB",
  "ARD", "ZDF", "Lit", "Sonnenaufgang", "Sonnenuntergang", 
  "Sprecher", "Sprecherin", "Temperaturen", "Grad", 
  "Dow", "Jones", "Nikkei", "Generalsekretaer", "Politiker", 
  "Index", "Dollar", "Spanien", "Fruehtemperaturen", "Hoechsttemperaturen", 
  "Men's", "Men", "Women", "Women's", "Cuba", "ECU-Wert", 
  "Devisenkurse", "Angaben", "Ansicht", "Boerse", "Bonn", 
  "Bundeskanzler", "Bundesregierung", "Bundestag", "DAX", "Uhr", 
  "DLF", "Dax", "Diskussion", "Dow-Jones-Index", "Dowjones-Index", 
  "Entscheidung", "Euro", "FF", "Fall", "Forderung", "Frau",
  "GMT", "Geld", "BLR", "Hektopascal",
  "Gespraeche", "Gewaehr", "Indizes", "Indizes:Dax",
  "Jahre", "Kurse", "Kurse:US-Dollar", "MESZ", "MEZ", "Menschen", 
  "Milliarden", "Millionen", "Ministerpraesident", "Mitarbeiter", "Monaten", 
  "Nikkei-Index", "Partei", "Pfund", "Politik", "Polizei", "Praesident", "Prozent",
  "Ptas", "Quellen", "Regierung", "Schlussstand", "Sonntag", "Sprecher", "Tag", 
  "US-Dollar", "Union", "Verhandlungen", "Vortag", "Vortagswert", 
  "Welt", "Woche", "Worten", "Xetra", "Yen", "Yuan", "Zahl", "Zeitung",    
  "Italien", "Irland", "China", "Japan", "Schweiz", "Schweden", "Deutschland",
  "Kanada", "England", "Frankreich", "Suedafrika", "Croatia", "Argentina", 
  "Yugoslavia", "Spain", "Italy", "Netherlands", 
  "Hamburg", "Baden-Wuerttemberg", "Bayern", "Frankfurt", "Muenchen", 
  "Stuttgart", "Dax_Dow", "DLF_MESZ", "DLF_MEZ",
  "Dollar_Euro", "Dollar_Kanada", "Euro_China", "Euro_England", 
  "Euro_Japan", "Euro_Kanada", "Euro_Schweden", "Euro_Schweiz", 
  "Euro_Suedafrika", "FF_Italien", "Indizes_DAX", "Indizes_Dax", 
  "Indizes_Xetra", "Irland_Pfund", "Japan_Yen", 
  "Jones_Index", "Kanada_Euro", "Kurse_Dollar", "Lit_Spanien", "Pfund_Euro",
  "Ptas_Japan", "Schweden_Euro", "Schweiz_Euro", "Schweiz_Frankreich", 
  "Xetra_Dax", "Yen_Euro", "Yen_Schweden", "Yuan_Euro" };

/**
 * Creates or overwrites f with every built-in word followed by "\n".
 */
private static void make_stopwords(File f) throws Exception {
  BufferedWriter bw = new BufferedWriter(new FileWriter(f));
  int j = words.length;
  for (int i=0; i<j; i++) {
    bw.write(words[i] + "\n");
    }
  bw.close();
  }

/**
 * Each line is added exactly as read, so blank lines or trailing spaces become entries of their
 * own. An empty file yields an empty set.
 */
public static Set fetch(String fn) throws Exception {
  Set res = new HashSet();
  File f = new File(fn);
  // The generated file is read back through the same path below, so the first run and later runs
  // load their words the same way.
  if (!f.canRead()) make_stopwords(f);
  Reader r = new FileReader(f);
  LineNumberReader lnr = new LineNumberReader(r);
  String line = lnr.readLine();
  while (line != null) {
    res.add(line);
    line = lnr.readLine();
    }
  lnr.close();
  r.close();
  return res;
  }
}
