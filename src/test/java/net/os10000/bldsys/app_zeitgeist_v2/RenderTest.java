/*
 * Checks that stage 15 renders one PNG per frame of a hand-written 14-coords.txt at the set size,
 * with pixels in the title colour, and that it creates the image cache. A second test checks that
 * GetImage finds an image file by name, serves it from its cache once the file is gone, and falls
 * back for an unknown name.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_imagesearch.ImageSearch;
import net.os10000.bldsys.lib_logger.Logger;

/** Stage 15 and the image cache it creates. */
class RenderTest {

  @Test
  void stage15RendersOneImageAFrame() throws Exception {
    File dir = TestData.setUp("width=320", "height=240", "select_count=5");
    StringBuilder coords = new StringBuilder();
    String[] words = {"Paris\t0.5\t0.5\t9", "Merkel\t0\t0\t5", "Schalke\t1\t1\t4", "Gipfel\t0\t1\t3", "Derby\t1\t0\t2"};
    for (int n = 0; n < 2; n++)
      for (String w : words) {
        String[] c = w.split("\t");
        // Two frames of five words each; every line holds a day number, a label, x, y, a value and
        // the word.
        coords.append(4810 + n).append("\t2006-03-0").append(4 + n).append('\t').append(c[1]).append('\t').append(c[2])
            .append('\t').append(c[3]).append('\t').append(c[0]).append('\n');
      }
    Files.writeString(new File(dir, "14-coords.txt").toPath(), coords);
    TestData.run("15");
    // Only frame-000000.png and frame-000001.png may exist.
    assertFalse(new File(dir, "frame-000002.png").exists());
    assertTrue(new File(dir, "15-imagecache.db").exists());
    for (int n = 0; n < 2; n++) {
      BufferedImage f = ImageIO.read(new File(dir, "frame-00000" + n + ".png"));
      assertEquals(320, f.getWidth());
      assertEquals(240, f.getHeight());
      // 254, 211, 94 is the colour Background.make_border uses for title text.
      assertTrue(count(f, 254, 211, 94) > 50, "title and interval label");
      // This 120 x 60 region is centred on (160, 120), where Paris at (0.5, 0.5) lands.
      assertTrue(count(f.getSubimage(100, 90, 120, 60), 254, 211, 94) > 10, "the word in the middle");
    }
  }

  static int count(BufferedImage f, int r, int g, int b) {
    int res = 0;
    for (int x = 0; x < f.getWidth(); x++)
      for (int y = 0; y < f.getHeight(); y++) if ((f.getRGB(x, y) & 0xffffff) == ((r << 16) | (g << 8) | b)) res++;
    return res;
  }

  @Test
  void getImageFindsCachesAndFallsBack() throws Exception {
    File dir = Files.createTempDirectory("images").toFile();
    File img = new File(dir, "Angela_Merkel.png");
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", img);
    TestData.settings(ImageSearch.class, "image_dir=" + dir);
    Logger l = new Logger(null);
    String cache = new File(dir, "cache").toString();

    // The name with a space finds Angela_Merkel.png.
    assertEquals(40, new GetImage(cache).getImage(l, "Angela Merkel").getIconWidth());
    img.delete();
    GetImage again = new GetImage(cache);
    // The file is deleted and the instance is new, so this height of 20 must come from the cache.
    assertEquals(20, again.getImage(l, "Angela_Merkel").getIconHeight());
    assertEquals(30, new ImageIcon(again.getSmall(l, "Angela_Merkel")).getIconWidth());
    // An unknown name gets a 32-pixel-wide fallback icon.
    assertEquals(32, again.getImage(l, "Unknown").getIconWidth());
  }
}
