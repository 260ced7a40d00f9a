/*
 * Counts word occurrences and adjacent capitalised word pairs over a stream of serialized
 * documents, then writes the pairs whose member words are frequent relative to the pair. Producer
 * reads one object per get and wraps it in a myProcessor, and all processors add to the static
 * maps words and pairs through count. After processing finishes, work compares the counters,
 * writes the selected pairs one "A:B" per line, and replaces both maps with empty ones.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelHashMap;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class PairsFrequency implements DoWork
{
	/**
	 * Shared by all processors and cleared at the end of work, also after an error, so each run
	 * starts from zero.
	 */
	static ParallelHashMap words = new ParallelHashMap();
	/**
	 * Keyed "A:B" with both words capitalised as uppify does, and each value is a counter.
	 */
	static ParallelHashMap pairs = new ParallelHashMap();

	public static class counter
	{
		int cnt;
		public counter()
		{
			cnt=0;
		}
		/**
		 * This is synchronised because several processors may increment the same counter.
		 */
		public void inc()
		{
			synchronized(this)
			{
				++cnt;
			}
		}
	}
	public static class myProcessor implements ParallelProcessor.Callable
	{
		Object o;
		Logger l;
		public myProcessor(Logger l, Object o)
		{
			this.l = l;
			this.o = o;
		}
		public void count(ParallelHashMap x, String i)
		{
			// Creates a counter only when the key has none yet, then increments whichever counter
			// the map holds for that key.
			x.putIfAbsent(i, new counter());
			counter c = (counter)(x.get(i));
			c.inc();
		}
		public String uppify(String x)
		{
			String f = x.substring(0,1);
			String r = x.substring(1);
			return f.toUpperCase() + r;
		}
		public void do_sentence(String[] src)
		{
			// Scans from the last word to the first, counting each word once under its capitalised
			// key and each neighbour pair only if both words already start in uppercase. Example:
			// [The, Big, apple] counts The, Big and Apple, but only the pair The:Big.
			int j = src.length;
			if(j > 0)
			{
				--j;
				String prv = src[j];
				count(words,uppify(prv));
				while(j > 0)
				{
					String cur = prv;
					--j;
					prv = src[j];
					String both = uppify(prv)+":"+uppify(cur);
					count(words,uppify(prv));
					if(Character.isUpperCase(prv.charAt(0)) && Character.isUpperCase(cur.charAt(0)))
					{
						count(pairs,both);
					}
				}
			}
		}
		public Object call()
		{
			try
			{
				Document d = (Document)o;
				Iterator i = d.articles.iterator();
				while(i.hasNext())
				{
					List article=(List)(i.next());
					Iterator j = article.iterator();
					while(j.hasNext())
					{
						String[] sentence=(String[])(j.next());
						do_sentence(sentence);
					}
				}
			}
			catch(Exception e)
			{
				l.log_stacktrace(e);
			}
			return this;
		}
	}
	public static class Producer implements ParallelProcessor.Producer
	{
		long doc;
		Logger l;
		FileInputStream fis;
		ObjectInputStream ois;
		public Producer(Logger l,String fn) throws IOException
		{
			this.doc = 0;
			this.l = l;
			fis = new FileInputStream(fn);
			ois = new ObjectInputStream(fis);
		}
		public ParallelProcessor.Callable get()
		{
			// doc counts calls to get, including the final call that finds the end of input.
			++doc;

			Object o = null;
			try
			{
				o = ois.readObject();
			}
			catch(EOFException e)
			{
				// End of file yields null, which is how this producer signals that no document is
				// left.
				o = null;
			}
			catch(Exception e)
			{
				l.log_stacktrace(e);
			}
			return (o == null) ? null : new myProcessor(l, o);
		}
		public String stats(int statswidth)
		{
			return "doc="+doc;
		}
	}
	private void insert(Map m, Set s)
	{
		Iterator i = s.iterator();
		while(i.hasNext())
		{
			String key = (String)(i.next());
			Long old = (Long)(m.get(key));
			Long val = (old == null) ? (new Long(1)) : (new Long(old.longValue()+1));
			m.put(key,val);
		}
	}
	public void work(Logger l, String[] args)
	{
		try
		{
			String pfx = args[2]+File.separator;
			int cpu_increment = Integer.parseInt(args[3]);
			int cpu_factor = Integer.parseInt(args[4]);
			String src = args[5];
			String dst = args[6];
			String freq = args[7];

			l.loglnts("src="+src);
			l.loglnts("dst="+dst);

			Producer prd = new Producer(l,pfx+src);
			ParallelProcessor.Consumer cns = ParallelProcessor.dummy_cns();

			ParallelProcessor.Processor proc = ParallelProcessor.process(l, prd, cns, cpu_increment,cpu_factor, 100);
			proc.start_stats(20,false);
			proc.wait_until_done();
			prd.ois.close();

			BufferedWriter bw = new BufferedWriter(new FileWriter(pfx+dst));
			double thresh = Double.parseDouble(freq);
			{
				Iterator i = pairs.keySet().iterator();
				while(i.hasNext())
				{
					String pair = (String)i.next();
					counter pc = (counter)pairs.get(pair);
					// Each word's total count is divided by the pair's count. Example: a pair seen
					// 4 times, a first word seen 20 times and a threshold of 3 give 20/4 = 5 > 3,
					// so the pair is written.
					double denom = pc.cnt;

					String word[] = pair.split(":");
					counter wc0 = (counter)words.get(word[0]);
					if(wc0 == null)
					{System.out.println(pair);}
					double num0 = wc0.cnt;
					counter wc1 = (counter)words.get(word[1]);
					if(wc1 == null)
					{System.out.println(pair);}
					double num1 = wc1.cnt;
					if(num0/denom > thresh || num1/denom > thresh)
					{
						String line = pair+"\n";
						bw.write(line);
					}
				}
			}
			bw.close();
		}
		catch(Exception e)
		{
			l.log_stacktrace(e);
		}
		finally
		{
			words = new ParallelHashMap();
			pairs = new ParallelHashMap();
		}
	}
}
