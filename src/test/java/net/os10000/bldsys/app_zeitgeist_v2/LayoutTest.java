/*
 * Runs stages 1 to 13 once on the test data, with ten steps and the majorisation range set to 0 to
 * 100 percent. The tests then check stage 14: the frame blocks of 14-coords.txt and the days they
 * carry, whether two topic groups stay apart, whether MakeMatrix.produce repeats its weights, and
 * whether a run resumes from a snapshot file and removes it. All tests share the one directory,
 * and two of them rerun stage 14, which rewrites 14-coords.txt.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;

/** Stage 14 on the arrays of stages 1 to 13. */
class LayoutTest {

  static File dir;

  @BeforeAll
  static void run() throws Exception {
    dir = TestData.setUp("topremove=2", "maxwords=20", "bell_width=1", "steps=10",
        "majorise_begin_percentage=0", "majorise_finish_percentage=100");
    TestData.run("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13");
  }

  /** The blocks of 14-coords.txt in order, each word -> {day, x, y}. */
  static List<Map<String, double[]>> frames() throws Exception {
    List<Map<String, double[]>> res = new ArrayList<>();
    // Columns used: 0 is the day, 2 and 3 are x and y, and 5 is the word.
    for (String line : TestData.lines(new File(dir, "14-coords.txt"))) {
      String[] c = line.split("\t");
      Map<String, double[]> m = res.isEmpty() ? null : res.get(res.size() - 1);
      // A block ends where a word repeats, so the lines A, B, A give the frames {A, B} and {A}.
      if (m == null || m.containsKey(c[5])) res.add(m = new LinkedHashMap<>());
      m.put(c[5], new double[] {Double.parseDouble(c[0]), Double.parseDouble(c[2]), Double.parseDouble(c[3])});
    }
    return res;
  }

  static double mean(Map<String, double[]> m, List<String> a, List<String> b) {
    double sum = 0;
    for (String x : a) for (String y : b) sum += Math.hypot(m.get(x)[1] - m.get(y)[1], m.get(x)[2] - m.get(y)[2]);
    // Averages the distance over all pairs in a x b; when a and b are the same list, the zero
    // self-distances count too, e.g. 3 of the 9 pairs for three words.
    return sum / (a.size() * b.size());
  }

  @Test
  void stage14LaysOutTheWordsPerFrame() throws Exception {
    TestData.run("14");
    List<Map<String, double[]>> frames = frames();
    // Ten frames, one per step.
    assertEquals(10, frames.size());
    assertEquals(TestData.lines(new File(dir, "12-wordselect.txt")).size(), frames.get(0).size());
    int min = utils.day(utils.cal("2006", "03", "01"));
    // Days count from the day of the first corpus page: the first frame carries min + 1 and the
    // tenth min + 5.
    assertEquals(min + 1, frames.get(0).get("Paris")[0]);
    assertEquals(min + 5, frames.get(9).get("Paris")[0]);
    assertNotEquals(frames.get(0).get("Paris")[1], frames.get(0).get("Schalke")[1]);
    assertNotEquals(frames.get(0).get("Paris")[1], frames.get(1).get("Paris")[1]);

    List<String> politics = List.of("Merkel", "Paris", "Gipfel");
    List<String> football = List.of("Schalke", "Bundesliga", "Werder_Bremen", "Trainer_Schaaf");
    for (Map<String, double[]> m : frames) {
      double apart = mean(m, politics, football);
      // In every frame, the politics words must lie more than 1.5 times closer to each other on
      // average than to the football words; the bound for the football group is 4/3.
      assertTrue(mean(m, politics, politics) * 3 / 2 < apart);
      assertTrue(mean(m, football, football) * 4 / 3 < apart);
    }
    assertFalse(new File(dir, "14-snapshot.bin").exists());
  }

  @Test
  void stage14ScalesEveryStepAlike() throws Exception {
    List<Object> all = TestData.objects(new File(dir, "13-arraydoc.bin"));
    Context c = (Context) all.get(0);
    ArrayDoc[] docs = all.subList(1, all.size()).toArray(new ArrayDoc[0]);
    // A peak ten days after the last page, as in a gap of the archive.
    matrix first = MakeMatrix.produce(new Logger(null), docs, c, new CoordinatePack(), 1, 1, 1, c.max + 10).weights;
    // The same call is made twice. The tolerance is relative to each first value, so any magnitude
    // passes when both values are equal, and a zero value must match exactly.
    matrix again = MakeMatrix.produce(new Logger(null), docs, c, new CoordinatePack(), 1, 1, 1, c.max + 10).weights;
    for (int i = 0; i < first.rows(); i++)
      for (int j = 0; j < first.cols(); j++) assertEquals(first.get(i, j), again.get(i, j), 1e-9 * first.get(i, j));
  }

  @Test
  void stage14ResumesFromTheSnapshot() throws Exception {
    int min = utils.day(utils.cal("2006", "03", "01"));
    double first = min + 1, last = min + 7 - 1;
    // The first argument lies six tenths of the way from first to last: min + 1 + 6 * 5 / 10 = min
    // + 4, the day the first resumed frame must carry.
    ComputeCoordinates.snapshot s = new ComputeCoordinates.snapshot(first + 6 * (last - first) / 10, last, first, 6, 0, 1, 5);
    Server.writeObject(new File(dir, "14-snapshot.bin").toString(), new Logger(null), s);
    // This line stands in for output written before the snapshot, and the resumed run must keep
    // it.
    Files.writeString(new File(dir, "14-coords.txt").toPath(), "0\tearlier\t0\t0\t1\tearlier\n");
    TestData.run("14");
    List<Map<String, double[]>> frames = frames();
    // With six of ten steps done, four frames remain; the kept line joins the first of them
    // because its word never repeats.
    assertEquals(4, frames.size());
    assertTrue(frames.get(0).containsKey("earlier"));
    assertEquals(min + 4, frames.get(0).get("Paris")[0]);
    assertFalse(new File(dir, "14-snapshot.bin").exists());
  }
}
