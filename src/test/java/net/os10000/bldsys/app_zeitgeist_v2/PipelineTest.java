/*
 * Runs stages 1 to 13 once into a shared directory and keeps the log, with the unknown stage 99
 * placed between 11 and 12. Each test then checks one stage's output: parsed pages, joined
 * hyphenations, punctuation, word pairs, non-nouns, prevalent forms, counts, top removal,
 * stopwords and numbered words. stage12SkipsStopwords appends a stopword and reruns stage 12, so
 * 12-wordselect.txt and 12-allwords.txt differ for any test that runs after it.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stages 1 to 13 as one run of the program, on the test corpus. */
class PipelineTest {

  static File dir;
  static String log;

  @BeforeAll
  static void run() throws Exception {
    dir = TestData.setUp("topremove=2", "maxwords=20");
    log = TestData.run("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "99", "12", "13");
  }

  static File f(String name) {
    return new File(dir, name);
  }

  @Test
  void usageListsTheStages() {
    String out = TestData.run();
    // A run with no stages returns the usage text, which must list each of the first 16 stages as
    // a line starting with "<i>) " and the first entry of its options row.
    for (int i = 0; i < 16; i++) assertTrue(out.contains("\n" + i + ") " + Server.options[i][0]), out);
  }

  @Test
  void aWrongStageNumberIsLoggedAndTheNextStagesRun() {
    // Stage 99 is out of range for the stage table; the exception must be logged, and stage 13
    // must still run and write its file.
    assertTrue(log.contains("ArrayIndexOutOfBoundsException"), log);
    assertTrue(log.contains("13: net.os10000.bldsys.app_zeitgeist_v2.DocToArray.work()"));
    assertTrue(f("13-arraydoc.bin").length() > 0);
  }

  @Test
  void stage1ParsesThePages() throws Exception {
    List<Object> docs = TestData.objects(f("01-cleaned.bin"));
    assertEquals(8, docs.size());
    Document d = (Document) docs.get(0);
    // The year, month, day, language and weekday are compared as one list, so a single assertion
    // shows every field.
    assertEquals(List.of(2006, 3, 1, "de", Calendar.WEDNESDAY), List.of(d.year, d.month, d.day, d.lang, d.dow));
    assertEquals(3, d.articles.size());
    // Each sentence is an array of tokens, joined here with spaces.
    List<String> first = ((List<String[]>) d.articles.get(0)).stream().map(s -> String.join(" ", s)).collect(Collectors.toList());
    assertEquals("Kanzlerin Merkel besucht Paris", first.get(0));
    assertEquals("Kanzlerin Merkel trifft Präsident Chirac in Paris.", first.get(1));
    // The preformatted block stays as one word, with its spaces shown as the dot characters of the
    // expected prefix.
    assertTrue(TestData.words(f("01-cleaned.bin")).stream().anyMatch(w -> w.startsWith("|·Berlin····12·Grad")), "PRE block");
    int min = utils.day(utils.cal("2006", "03", "01"));
    // The file holds the lowest and highest day with a space between them; here max is min + 7.
    assertEquals(min + " " + (min + 7), Files.readString(f("01-min_max_day.txt").toPath()));
  }

  @Test
  void stage1CountsLocalDaysAcrossDaylightSaving() {
    TimeZone old = TimeZone.getDefault();
    // The default time zone is JVM-wide, hence the restore in finally; in this zone the clocks
    // change between these two days, and the day count must still step by exactly one.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
    try {
      assertEquals(utils.day(utils.cal(2006, 3, 26)) + 1, utils.day(utils.cal(2006, 3, 27)));
    } finally {
      TimeZone.setDefault(old);
    }
  }

  @Test
  void stage2JoinsHyphenatedWords() throws Exception {
    String cleaned = String.join(" ", TestData.words(f("01-cleaned.bin")));
    String joined = String.join(" ", TestData.words(f("02-joined.bin")));
    assertTrue(cleaned.contains("Die Bundes- regierung sieht Nord- und Südeuropa"));
    // Only "Bundes- regierung" is joined; "Nord-" stays as it is because "und" follows it.
    assertTrue(joined.contains("Die Bundesregierung sieht Nord- und Südeuropa"));
  }

  @Test
  void stage3RemovesPunctuation() throws Exception {
    List<String> words = TestData.words(f("03-punctuation.bin"));
    assertTrue(words.contains("Paris"));
    // Each word is a single letter, or it starts and ends with a letter; for example, "Paris."
    // would fail.
    for (String w : words) assertTrue(w.matches("\\p{L}.*\\p{L}|\\p{L}"), w);
  }

  @Test
  void stage4FindsPairsOfCapitalisedWords() throws Exception {
    List<String> pairs = TestData.lines(f("04-pairfreq.txt"));
    assertTrue(pairs.containsAll(List.of("Kanzlerin:Merkel", "Werder:Bremen", "Präsident:Chirac")), pairs.toString());
    assertFalse(pairs.contains("Merkel:Und"));
  }

  @Test
  void stage5And6RemoveTheNonNouns() throws Exception {
    Set nonnouns = (Set) Server.readObject(f("05-nonnounsset.bin").toString(), null);
    assertTrue(nonnouns.containsAll(List.of("die", "und", "in")));
    assertFalse(nonnouns.contains("merkel"));
    List<String> nouns = TestData.words(f("06-nouns.bin"));
    assertTrue(nouns.contains("Merkel"));
    // The set holds lower-case forms ("die", not "merkel"), so each noun is lower-cased before the
    // lookup.
    for (String w : nouns) assertFalse(nonnouns.contains(w.toLowerCase()), w);
  }

  @Test
  void stage7CombinesPairs() throws Exception {
    Set<String> words = new HashSet<>(TestData.words(f("09-pairs.bin")));
    assertTrue(words.containsAll(List.of("Werder_Bremen", "Kanzlerin_Merkel", "Merkel")));
    // "Werder" no longer occurs once it is combined into "Werder_Bremen".
    assertFalse(words.contains("Werder"));
  }

  @Test
  void stage8And9ReplaceWordsByTheirMostPrevalentForm() throws Exception {
    Map<String, String> map = (Map) Server.readObject(f("07-prevalentmap.bin").toString(), null);
    net.os10000.bldsys.mod_stemmer.Server stemmer = new net.os10000.bldsys.mod_stemmer.Server();
    assertEquals("Kometen", map.get(stemmer.stem("Kometen", 4)));
    // Keys are stems made with at most 4 passes and values are the chosen forms; each value must
    // stem back to its own key.
    for (Map.Entry<String, String> e : map.entrySet()) assertEquals(e.getKey(), stemmer.stem(e.getValue(), 4));
    List<String> words = TestData.words(f("08-prevalent.bin"));
    assertEquals(TestData.words(f("09-pairs.bin")).size(), words.size());
    // Stage 8 keeps the word count of 09-pairs.bin and writes only chosen forms.
    assertTrue(map.values().containsAll(words));
  }

  @Test
  void stage10CountsTheWords() throws Exception {
    List<String> lines = TestData.lines(f("10-wordfreq.txt"));
    assertTrue(lines.contains("Schalke\t1\t1\t1\t6\t6\t6"), lines.toString());
    assertTrue(lines.contains("Regierung\t1\t1\t1\t5\t5\t5"));
  }

  @Test
  void stage11RemovesTheMostFrequentWords() throws Exception {
    List<String> top = TestData.lines(f("11-topremoved.txt"));
    List<String> sel = TestData.lines(f("11-mostleast.txt"));
    List<String> bot = TestData.lines(f("11-botremoved.txt"));
    assertEquals(2, top.size());
    assertEquals(20, sel.size());
    // The removed, selected and remaining lines together account for every line of the count file,
    // and the sizes 2 and 20 are topremove and maxwords.
    assertEquals(TestData.lines(f("10-wordfreq.txt")).size(), top.size() + sel.size() + bot.size());
    for (String t : top) assertTrue(t.endsWith("\t7"), t);
    // The first selected word also ends in 7, tying with the removed ones.
    assertTrue(sel.get(0).endsWith("\t7"));
  }

  @Test
  void stage12SkipsStopwords() throws Exception {
    List<String> words = words(f("12-wordselect.txt"));
    assertTrue(words.containsAll(List.of("Schalke", "Bundesliga")));
    assertFalse(words.contains("Regierung"));
    assertFalse(words.contains("Hamburg"));
    // The expected text is built with the same double arithmetic, so it matches exactly: 10 +
    // 6^1.5 ≈ 24.697.
    assertTrue(TestData.lines(f("12-wordselect.txt")).contains("Schalke\t" + (10 + Math.pow(6, 1.5))));
    assertFalse(Files.readString(f("12-allwords.txt").toPath()).contains("Regierung"));

    Files.writeString(f("12-stopwords.txt").toPath(), "Schalke\n", StandardOpenOption.APPEND);
    // Only stage 12 is rerun, so the changed stopword list is the only difference, and the list
    // must lose exactly the one word.
    TestData.run("12");
    List<String> again = words(f("12-wordselect.txt"));
    assertFalse(again.contains("Schalke"));
    assertEquals(words.size() - 1, again.size());
    assertFalse(Files.readString(f("12-allwords.txt").toPath()).contains("Schalke"));
  }

  static List<String> words(File f) throws Exception {
    return TestData.lines(f).stream().map(l -> l.split("\t")[0]).collect(Collectors.toList());
  }

  @Test
  void stage13NumbersTheSelectedWords() throws Exception {
    List<Object> all = TestData.objects(f("13-arraydoc.bin"));
    Context c = (Context) all.get(0);
    assertEquals(words(f("12-wordselect.txt")), List.of(c.words));
    assertEquals(Files.readString(f("01-min_max_day.txt").toPath()), c.min + " " + c.max);
    // The context object is followed by eight documents, as in 01-cleaned.bin.
    assertEquals(9, all.size());
    ArrayDoc first = (ArrayDoc) all.get(1);
    assertEquals("2006-03-01", first.label);
    assertEquals(c.min, first.absday);
    String sentence = "";
    // Ids index c.words; of "Kanzlerin Merkel trifft Präsident Chirac in Paris." only the
    // selected, pair-joined words remain.
    for (int id : (int[]) first.ids.get(1)) sentence += c.words[id] + " ";
    assertEquals("Kanzlerin_Merkel Präsident_Chirac Paris ", sentence);
  }
}
