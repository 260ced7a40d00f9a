package net.os10000.bldsys.app_zeitgeist_v2;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.os10000.bldsys.lib_http.HTTP;
import net.os10000.bldsys.lib_imagesearch.ImageSearch;
import net.os10000.bldsys.lib_jdbm.SJDBM;
import net.os10000.bldsys.lib_logger.Logger;

/**
*  Get image representing a selected article title.
**/
public class GetImage
{
  /**
  *  Toolkit for loading images; also used as lock for image access.
  **/
  private static Toolkit tk = Toolkit.getDefaultToolkit();

  /**
  *  Image file for when no representation can be found.
  **/
  private static final String qmp = "net/os10000/bldsys/app_zeitgeist_v2/data/qmark.png";

  /**
  *  Question mark image.
  **/
  private static ImageIcon qmark = null;

  //-------------------------------------------------------------------

  /**
  *  Wait until the image is complete, failed or aborted.
  **/
  private static void wait(ImageIcon x)
  {
    // Width and height may still be -1 here if the image is not loaded yet; checkImage accepts
    // that and reports its current status flags.
    ImageObserver o = x.getImageObserver();
    Image i = x.getImage();
    int w = i.getWidth(o);
    int h = i.getHeight(o);
    // Stop waiting on any final state: load error, abort, all bits loaded or, for animations, one
    // complete frame.
    int r = ImageObserver.ERROR | ImageObserver.ABORT | ImageObserver.ALLBITS | ImageObserver.FRAMEBITS;
    int t = tk.checkImage(i,w,h,o);

    // Polls every 200 ms. If none of these flags is ever set, this loop never returns.
    while ((t & r) == 0)
    {
      try { Thread.sleep(200); } catch (Exception e) {}
      t = tk.checkImage(i,w,h,o);
    }
  }

  //-------------------------------------------------------------------

  /**
  *  Database of cached images.
  **/
  SJDBM jdbm;

  /**
  *  Constructor.
  **/
  public GetImage(String fn) throws IOException
  {
    jdbm = new SJDBM(fn);
    // The fallback icon is loaded and fully waited for once at construction, so getImage can
    // return it at once.
    qmark = new ImageIcon(ClassLoader.getSystemResource(qmp));
    wait(qmark);
  }

  /**
  *  Fetch image data for a given title.
  *  It returns the first image it could find for that title.
  **/
  private byte[] fetch(Logger l, String label) throws Exception
  {
    byte[] res = null;
    // URLs are tried in the order the search returns them.
    Vector v = ImageSearch.search(label);
    if (v.size() > 0)
    {
      int i = 0;
      do
      {
        // The first URL that yields a non-empty body wins. A URL that throws or returns nothing is
        // skipped.
        String url = (String) v.get(i++);
        try
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          HTTP.get_stream(l, url, baos);
          if (baos.size() > 0)
          {
            res = baos.toByteArray();
            l.log_samets("loaded image for '" + label + "'\n");
          }
        } catch (Exception e) {}
      } while ((res == null) && (i < v.size()));
      // An empty search result returns null without logging.
      if (res == null) l.log_samets("no image found for '" + label + "'\n");
    }
    return res;
  }

  /**
  *  Get Thumbnail image for a selected article title.
  *  The result is cached in a database.
  **/
  public ImageIcon getImage(Logger l, String label)
  {
    ImageIcon res = null;

    ByteArray x = null;
    // Cache lookup, download and decoding are serialised on the shared toolkit, so only one thread
    // fetches or decodes at a time.
    synchronized (tk)
    {
      try
      {
        // The cache key uses spaces, so "a_b" and "a b" share one entry.
        label = label.replace('_',' ');
        x = (ByteArray) jdbm.get(label);
        if (x == null)
        {
          x = new ByteArray();
          // A failed fetch stores a ByteArray whose b is null, so later calls see a cached miss
          // and do not search again.
          x.b = fetch(l,label);
          // A failed cache write is ignored; the fetched image is still shown.
          try { jdbm.put(label,x); } catch (Exception e1) {}
        }
        if (x.b != null)
        {
          res = new ImageIcon(x.b);
          wait(res);
        }
      } catch (Exception e) { res = null; }
    }

    if (res == null) res = qmark;

    return res;
  }

  /**
  *  Fetches the Image object for a given label, scaled correctly for display. 
  **/
  public Image getSmall(Logger l, String label)
  {
    ImageIcon ico = getImage(l,label);
    Image img = ico.getImage();
    ImageObserver io = ico.getImageObserver();

    double w = img.getWidth(io);
    double h = img.getHeight(io);

    double f = 300.0 / (w > h ? w : h);

    // Scales the longer side to 30 pixels, e.g. 200x100 gives f=1.5 and a 30x15 result.
    int wd = (int) ((w * f) / 10);
    int hg = (int) ((h * f) / 10);

    return img.getScaledInstance(wd,hg,Image.SCALE_DEFAULT);
  }
}
