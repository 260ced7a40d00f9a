/*
 * Splits a tab-separated list into three files by the integer in its seventh column, highest
 * first. The first topremove lines go to the top file, the next maxwords lines to the destination
 * file, and the rest to the bottom file.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;

public class RemoveMostLeastFrequent implements DoWork
{
	static public class item implements Comparable
	{
		public String line;
		public item(String line)
		{
			this.line = line;
		}
		/**
		 * Compares negated counts so that larger counts sort first. Example: this=5 and other=9
		 * return 1, which places this after the other. Equal counts return 0, so the stable
		 * Collections.sort keeps them in file order.
		 */
		public int compareTo(Object o)
		{
			item x = (item)o;

			String xi[] = x.line.split("\t");
			String yi[] = line.split("\t");

			int xc = -Integer.parseInt(xi[6]);
			int yc = -Integer.parseInt(yi[6]);
			if(xc < yc)
			{
				return 1;
			}
			else
			if(xc > yc)
			{
				return -1;
			}
			return 0;
		}
	}
	public void work(Logger l, String[] args)
	{
		try
		{
			String pfx = args[2]+File.separator;
			String src = args[3];
			String dst = args[4];
			String top = args[5];
			String bot = args[6];
			int topremove = Integer.parseInt(args[7]);
			int maxwords = Integer.parseInt(args[8]);

			l.loglnts("src="+src);
			l.loglnts("dst="+dst);

			Vector all = new Vector();
			{
				Reader r = new FileReader(pfx+src);
				LineNumberReader lnr = new LineNumberReader(r);
				String line;
				for(line = lnr.readLine();line != null;line = lnr.readLine())
				{
					all.add(new item(line));
				}
				lnr.close();
				r.close();
			}
			Collections.sort(all);
			BufferedWriter bwt = new BufferedWriter(new FileWriter(pfx+top));
			BufferedWriter bwb = new BufferedWriter(new FileWriter(pfx+bot));
			BufferedWriter bw = new BufferedWriter(new FileWriter(pfx+dst));

			// Both cut points are clamped to the line count. Example: topremove 10, maxwords 100
			// and 50 lines put 10 lines in top, 40 in dst and none in bot.
			int top_nr = topremove;
			int sel_nr = topremove + maxwords;
			int all_nr = all.size();
			if(top_nr > all_nr)
			{
				top_nr = all_nr;
			}
			if(sel_nr > all_nr)
			{
				sel_nr = all_nr;
			}
			{
				String line;
				for(int i=0;i<all_nr;++i)
				{
					line = ((item)(all.get(i))).line+"\n";
					if(i>=sel_nr)
					{
						bwb.write(line);
					}
					else
					if(i>=top_nr)
					{
						bw.write(line);
					}
					else
					{
						bwt.write(line);
					}
				}
			}
			bw.close();
			bwt.close();
			bwb.close();
		}
		catch(Exception e)
		{
			l.log_stacktrace(e);
		}
	}
}
