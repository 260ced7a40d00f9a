package net.os10000.bldsys.lib_background;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Backgrounds and borders of the rendered frames. The background pictures are missing art: every
 * number gives the same blank, transparent placeholder.
 */
public class Background {

  private static final Image blank = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  public static Image get(int n) {
    return blank;
  }

  /**
   * A plain border inside the rectangle, with the title on its top edge. Every style looks the
   * same.
   */
  public static void make_border(Graphics2D g2d, int style, int x, int y, int w, int h, String title) {
    g2d.setColor(new Color(127, 105, 47));
    g2d.setStroke(new BasicStroke(2));
    g2d.drawRect(x + 8, y + 8, w - 17, h - 17);
    g2d.setFont(new Font("Dialog", Font.BOLD, 12));
    int tw = g2d.getFontMetrics().stringWidth(title);
    g2d.setColor(Color.BLACK);
    g2d.fillRect(x + 20, y, tw + 12, 16);
    g2d.setColor(new Color(254, 211, 94));
    g2d.drawString(title, x + 26, y + 13);
  }
}
