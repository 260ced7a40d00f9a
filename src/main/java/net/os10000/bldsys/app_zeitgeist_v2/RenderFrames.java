/*
 * Renders one PNG per frame from a tab-separated file of word positions. read_map groups the lines
 * by frame and keeps the select_count most important words of each. work then rewrites all
 * coordinates in place through the static bounds and hands the frames, in ascending frame order,
 * to parallel tasks that call write_png. Each find_boundaries call must precede the transform that
 * uses its bounds, and the offsets and factors must be set before rendering, since every task
 * reads them.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.os10000.bldsys.lib_background.Background;
import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_matrix.matrix;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class RenderFrames implements DoWork
{
	static public class item
	{
		int frame;
		String date;
		String word;
		double importance;
		double x;
		double y;
		public item(String line)
		{
			// The columns are frame, date, x, y, count and word. importance is the natural log of
			// the count, so a count of 0 gives negative infinity.
			String items[] = line.split("\t");
			frame = Integer.parseInt(items[0]);
			date = items[1];
			x = Double.parseDouble(items[2]);
			y = Double.parseDouble(items[3]);
			importance = Math.log(Double.parseDouble(items[4]));
			word = items[5];
		}
	}
	public static class myProcessor implements ParallelProcessor.Callable
	{
		int w,h;
		item[] a;
		String fn;
		Logger l;
		public myProcessor(Logger l, item[] a, int w, int h, String fn)
		{
			this.l = l;
			this.a = a;
			this.w = w;
			this.h = h;
			this.fn = fn;
		}

		public Object call()
		{
			RenderFrames.write_png(l,a,fn,w,h);
			return l;
		}
	}

	public static class Producer implements ParallelProcessor.Producer
	{
		String dst;
		int w; int h;
		int doc;
		Iterator i;
		SortedMap ss;
		Logger l;
		public Producer(Logger l, String dst, int w, int h, SortedMap ss)
		{
			this.w = w;
			this.l = l;
			this.h = h;
			this.doc = 0;
			this.ss = ss;
			this.dst = dst;
			i = ss.keySet().iterator();
		}
		public ParallelProcessor.Callable get()
		{
			int fnr = 0;
			ParallelProcessor.Callable res=null;
			if(i.hasNext())
			{
				// File names use a running six-digit index rather than the frame number. Example:
				// the 43rd frame handed out becomes 000042.png, so gaps in frame numbers leave no
				// gaps in file names.
				String n = Integer.toString(doc++);
				while(n.length() < 6)
				{
					n = "0"+n;
				}
				String frame_fn = dst+n+".png";
				item[] a = (item[])(ss.get(i.next()));
				res = new myProcessor(l,a,w,h,frame_fn);
			}
			return res;
		}
		public String stats(int statswidth)
		{
			return "doc="+doc;
		}
	}

	public static SortedMap read_map(Logger l, String fn, int select_count)
	{
		SortedMap ss = new TreeMap();
		/*
		 * Read words in.
		 */
		try
		{
			FileReader fr = new FileReader(new File(fn));
			BufferedReader i = new BufferedReader(fr);
			String line;
			for(line = i.readLine();line != null;line = i.readLine())
			{
				item ni = new item(line);
				Integer j = new Integer(ni.frame);
				SortedMap si = (SortedMap)ss.get(j);
				if(si == null)
				{
					si = new TreeMap(Comparator.comparingDouble((item t) -> -t.importance).thenComparing(t -> t.word));
					ss.put(j,si);
				}
				// Ordering by the negated log makes ascending iteration run from most to least
				// frequent. Items in one frame with the same count are all kept, ordered by word.
				si.put(ni,ni);
			}
			i.close();
		}
		catch(Exception e)
		{
			l.log_stacktrace(e);
		}
		/*
		 * Select the most frequent.
		 */
		{
			Iterator i = ss.keySet().iterator();
			while(i.hasNext())
			{
				Integer j = (Integer)i.next();
				SortedMap is = (SortedMap)ss.get(j);
				int cnt = is.size();
				if(cnt > select_count)
				{
					cnt = select_count;
				}
				item[] a = new item[cnt];
				{
					Iterator m = is.keySet().iterator();
					for(int k=0;k<cnt;++k)
					{
						a[k] = (item)is.get(m.next());
					}
				}
				// Replacing the value for an existing key is not a structural change, so the inner
				// map can be swapped for its array while the key set is iterated.
				ss.put(j,a);
			}
		}
		return ss;
	}
	/**
	 * Sets the static bounds of importance, x and y over all frames; push_to_corners and normalise
	 * depend on them.
	 */
	public static void find_boundaries(SortedMap ss)
	{
		// mid_x and mid_y become the mean over every item of every frame. With no items at all
		// they end as NaN, and the old bounds stay.
		double cnt=0;
		boolean started=false;
		mid_x = mid_y = 0;
		Iterator i = ss.keySet().iterator();
		while(i.hasNext())
		{
			Integer j = (Integer)i.next();
			item[] a = (item[])(ss.get(j));
			int l = a.length;
			for(int k=0;k<l;++k)
			{
				cnt += 1.0;
				mid_x += a[k].x;
				mid_y += a[k].y;
				if(!started)
				{
					started=true;
					min_i = max_i = a[k].importance;
					min_x = max_x = a[k].x;
					min_y = max_y = a[k].y;
				}
				if(a[k].importance < min_i)	{min_i=a[k].importance;}
				if(a[k].importance > max_i)	{max_i=a[k].importance;}
				if(a[k].x < min_x)	{min_x=a[k].x;}
				if(a[k].x > max_x)	{max_x=a[k].x;}
				if(a[k].y < min_y)	{min_y=a[k].y;}
				if(a[k].y > max_y)	{max_y=a[k].y;}
			}
		}
		mid_x /= cnt;
		mid_y /= cnt;
	}
	/* Moves words in the map. */
	public static void push_to_corners(item ni)
	{
		// Both coordinates are mapped into [-0.5, 0.5], then scaled by (sqrt(1 + t*t))^1.5, where
		// t is the smaller of |cos| and |sin| divided by the larger. On an axis the factor is 1,
		// and on a diagonal it is about 1.68, so (0.5, 0.5) moves to about (0.84, 0.84). The
		// bounds on each axis must differ, or the division yields NaN.
		double px = ((ni.x - min_x)/(max_x - min_x))-0.5;
		double py = ((ni.y - min_y)/(max_y - min_y))-0.5;

		double theta = Math.atan2(py,px);
		double ca = Math.abs(Math.cos(theta));
		double sa = Math.abs(Math.sin(theta));
		double cs = (sa < ca)?(sa/ca):(ca/sa);
		double factor = Math.sqrt(1.0+(cs*cs));
		factor = Math.pow(factor,1.5);
		px *= factor;
		py *= factor;

		ni.x = px;
		ni.y = py;
	}
	/* Moves words in the map. */
	public static void push_to_corners(SortedMap ss)
	{
		Iterator i = ss.keySet().iterator();
		while(i.hasNext())
		{
			Integer j = (Integer)i.next();
			item[] a = (item[])(ss.get(j));
			int l = a.length;
			for(int k=0;k<l;++k)
			{
				push_to_corners(a[k]);
			}
		}
	}
	public static void push_to_center(SortedMap ss)
	{
		Iterator i = ss.keySet().iterator();
		while(i.hasNext())
		{
			Integer j = (Integer)i.next();
			item[] a = (item[])(ss.get(j));
			double cx = 0;
			double cy = 0;
			double ct = 0;
			int l = a.length;
			for(int k=0;k<l;++k)
			{
				ct += 1.0;
				cx += a[k].x;
				cy += a[k].y;
			}
			cx /= ct;
			cy /= ct;
			// Each frame is shifted by 30% of the gap between its own centroid and the global
			// mean. Example: mid_x 0 and a centroid of 0.2 give vx -0.06.
			double vx = 0.3*(mid_x - cx);
			double vy = 0.3*(mid_y - cy);
			for(int k=0,l1=a.length;k<l1;++k)
			{
				a[k].x += vx;
				a[k].y += vy;
			}
		}
	}
	public static void normalise(item ni)
	{
		double px = ((ni.x - min_x)/(max_x - min_x))-0.5;
		double py = ((ni.y - min_y)/(max_y - min_y))-0.5;
		ni.x = px;
		ni.y = py;
	}
	/* Normalise the map. */
	public static void normalise(SortedMap ss)
	{
		Iterator i = ss.keySet().iterator();
		while(i.hasNext())
		{
			Integer j = (Integer)i.next();
			item[] a = (item[])(ss.get(j));
			int l = a.length;
			for(int k=0;k<l;++k)
			{
				normalise(a[k]);
			}
		}
	}
	/**
	 * Maps each word to its item in the frame most recently limited. It is replaced on every call
	 * and is not reset by work.
	 */
	public static Map lmm = new HashMap();
	public static double distance(item a, item b)
	{
		return matrix.hypot(b.x - a.x, b.y - a.y);
	}
	public static double max_percent = 5.00;
	public static void limit_movements(item[] a)
	{
		Map lmm_new = new HashMap();
		for(int i=0,j=a.length;i<j;++i)
		{
			item x = a[i];
			item y = (item)(lmm.get(x.word));
			if(y != null)
			{
				double d = distance(x,y);
				// A word that moved farther than max_percent/100 (0.05 once coordinates span 1) is
				// placed exactly that far along its direction of travel. Example: previous (0, 0)
				// and new (0.3, 0.4) give d = 0.5, and the word ends at (0.03, 0.04).
				if(d > (max_percent/100.0))
				{
					double vx = ((x.x - y.x)/d)*(max_percent/100.0);
					double vy = ((x.y - y.y)/d)*(max_percent/100.0);
					x.x = y.x + vx;
					x.y = y.y + vy;
				}
			}
			lmm_new.put(x.word,x);
		}
		// Only this frame's words are remembered, so a word missing from the previous frame,
		// including one absent for a single frame, moves freely.
		lmm = lmm_new;
	}
	public static void limit_movements(SortedMap ss)
	{
		Iterator i = ss.keySet().iterator();
		while(i.hasNext())
		{
			Integer j = (Integer)i.next();
			item[] a = (item[])(ss.get(j));
			limit_movements(a);
		}
	}
	private static void background_image(Graphics2D g2d, int w, int h)
	{
		Image i = Background.get(6);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(i,0,0,w,h, null);
	}
	private static void set_alpha(Graphics2D g2d, float alpha)
	{
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2d.setComposite(ac); 
	}
	static public double min_x, max_x;
	static public double min_y, max_y;
	static public double min_i, max_i;
	static public double mid_x=0.0, mid_y=0.0;
	static public double x_fct, y_fct, x_off, y_off;
	static public GetImage gi=null;

	public static void write_png(Logger l, item[] a, String fn, int w, int h)
	{
		try
		{
			BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bufferedImage.createGraphics();
			g2d.setColor(new Color(0,0,0));
			g2d.fillRect(0,0,w,h);
			background_image(g2d, w, h);

			g2d.setFont(new Font("Dialog",Font.PLAIN,10));
			g2d.setColor(new Color(127,105,47));
			g2d.drawString("Data Mining by Maas Neotek, Rendering on "+"Ono Sendai hardware", w-330, h-10);
			// Draws from the least important item to the most, so the most important words land on
			// top. brightness runs from 1.0 for n = 0 down to 0.3 + 0.7/o for the last item.
			for(int o=a.length,n0=0;n0<o;++n0)
			{
				int n = o - n0 - 1;
				int x = (int)(x_off + (a[n].x * x_fct));
				int y = (int)(y_off + (a[n].y * y_fct));
				double brightness = 0.3+(0.7*(o-n))/o;
				if(n<10)
				{
					Image i = null;
					if(i != null)
					{
						set_alpha(g2d,(float)brightness);
						g2d.drawImage(i,0,0,w,h, null);
						set_alpha(g2d,0.0f);
					}
				}
				// Font size falls from 20 for the top word toward 16 for the last.
				int font_size = (int)(20.0 * (0.8 + (0.2*(o-n))/o));
				g2d.setFont(new Font("Dialog",Font.PLAIN,font_size));
				g2d.setColor(new Color(128,128,128));
				// The word is first drawn nine times in grey, at offsets of -1 to 1 pixel, as an
				// outline beneath the coloured copy.
				for(int x0=-1;x0<2;++x0)
				for(int y0=-1;y0<2;++y0)
				{
					g2d.drawString(a[n].word,x+x0,y+y0);
				}
				// The colour blends from (0, 100, 250) at brightness 0 to (254, 211, 94) at
				// brightness 1.
				int r = (int)((brightness*254.0)+((1.0-brightness)*0.0));
				int g = (int)((brightness*211.0)+((1.0-brightness)*100.0));
				int b = (int)((brightness*94.0)+((1.0-brightness)*250.0));
				g2d.setColor(new Color(r,g,b));
				g2d.drawString(a[n].word,x,y);
			}
			Background.make_border(g2d,0,0,0,w,h,"THE VENERABLE ZEITGEIST ENGINE");
			g2d.setFont(new Font("Dialog",Font.PLAIN,16));
			g2d.setColor(new Color(254,211,94));
			// a[0] needs at least one item; an empty frame throws here, the exception is logged,
			// and no PNG is written.
			g2d.drawString("INTERVAL "+a[0].date,10,h-16);
			g2d.dispose();

			File file = new File(fn);
			ImageIO.write(bufferedImage, "png", file);
		}
		catch(Exception e)
		{
			l.log_stacktrace(e);
		}
	}
	public void work(Logger l, String[] args)
	{
		try
		{
			// args[2] is the data directory, args[3] the input file, args[4] the prefix for frame
			// names, followed by width, height, words per frame, two CPU settings, and args[10]
			// the image file for GetImage.
			String data_dir = args[2];
			String pfx = data_dir+File.separator;
			String src = args[3];
			String dst = args[4];
			int w = Integer.parseInt(args[5]);
			int h = Integer.parseInt(args[6]);
			int select_count = Integer.parseInt(args[7]);
			int cpu_increment = Integer.parseInt(args[8]);
			int cpu_factor = Integer.parseInt(args[9]);
			String ich = args[10];

			l.loglnts("src="+src);
			l.loglnts("dst="+dst);

			gi = new GetImage(pfx+ich);

			SortedMap ss = read_map(l, pfx+src, select_count);

			// x_fct ends as w*1.344 and x_off as w*0.45. Example: w = 1000 and x = -0.3 give 450 -
			// 403.2, so write_png draws at pixel 46.
			x_off = w * 0.45;
			y_off = h * 0.5;
			x_fct = w * 0.96;
			y_fct = h * 0.96;
			/* Get bigger, we will be near corners. */
			x_fct *= 1.4;
			y_fct *= 1.4;

			// push_to_corners reads the raw bounds, and its output is normalised back into [-0.5,
			// 0.5]. After limit_movements moves some words, the bounds are recomputed, so the
			// final positions again span [-0.5, 0.5] on each axis.
			find_boundaries(ss);
			push_to_corners(ss);
			find_boundaries(ss);
			normalise(ss);
			limit_movements(ss);
			find_boundaries(ss);
			normalise(ss);

			/* Write all frames */
			{
				Producer prd = new Producer(l,pfx+dst, w, h, ss);
				ParallelProcessor.Consumer cns = ParallelProcessor.dummy_cns();

				ParallelProcessor.Processor proc = ParallelProcessor.process(l, prd, cns, cpu_increment,cpu_factor,50);
				proc.start_stats(20,false);
				proc.wait_until_done();

				l.logln("");
			}
		}
		catch(Exception e)
		{
			l.log_stacktrace(e);
		}
	}
}
