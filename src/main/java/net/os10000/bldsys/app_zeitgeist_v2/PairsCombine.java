/*
 * Joins adjacent word pairs that appear in a pair file into single "a_b" tokens in every sentence
 * of a document. initialise loads the file into the static set s, and each myProcessor's call
 * rebuilds the document sentence by sentence through do_sentence, which looks up each neighbour
 * pair in s. s is shared by all processors, so initialise must have filled it before any call
 * runs; cleanup drops it.
 */
package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

public class PairsCombine extends FilterTemplate
{	
	public static Set s = null;
	public static class myProcessor implements ParallelProcessor.Callable
	{
		Object o;
		Logger l;
		public myProcessor(Logger l, Object o)
		{
			this.l = l;
			this.o = o;
		}

		public String uppify(String x)
		{
			String f = x.substring(0,1);
			String r = x.substring(1);
			return f.toUpperCase() + r;
		}
		public String[] do_sentence(String[] sent)
		{
			List al = Arrays.asList(sent);
			Vector v = new Vector(al);
			int i;
			// Walks from the end toward the front, and the extra --i after a merge skips the token
			// just before the merged one, so each token is merged at most once. Example: with
			// "York:City" in s, [new, york, city] becomes [new, york_city], and New:York is never
			// checked.
			for(i = v.size()-1;i > 0;--i)
			{
				String a = (String)v.get(i-1);
				String b = (String)v.get(i);
				String c = uppify(a)+":"+uppify(b);
				if(s.contains(c))
				{
					v.remove(i);
					v.set(i-1, a+"_"+b);
					--i;
				}
			}
			{
				i = v.size();
				String[] res = new String[i];
				while(--i > -1)
				{
					res[i] = (String)v.get(i);
				}
				return res;
			}
		}
		public Object call()
		{
			Document res = null;
			try
			{
				Document d = (Document)o;
				res = new Document(d);
				// The copy's articles are emptied so that only the rebuilt articles are added; if
				// an exception occurs, the partly rebuilt result is still returned.
				res.articles.clear();
				Iterator i = d.articles.iterator();
				while(i.hasNext())
				{
					List article=(List)(i.next());
					
					List res_article = new LinkedList();
					Iterator j = article.iterator();
					while(j.hasNext())
					{
						String[] sentence=(String[])(j.next());
						sentence = do_sentence(sentence);
					    if(sentence != null)
					    {
					        res_article.add(sentence);
					    }
					}
					res.articles.add(res_article);
				}
			}
			catch(Exception e)
			{
				l.log_stacktrace(e);
			}
			return res;
		}
	}

	public ParallelProcessor.Callable makeProcessor(Logger l, Object o)
	{
		return new myProcessor(l, o);
	}
	public void cleanup()
	{
		s=null;
	}
	public void initialise(Logger l, String[] args)
	{
		// The pair file is args[7] inside directory args[2], and each line is one entry, matched
		// verbatim against "A:B" keys.
		String pfx = args[2]+File.separator;
		String inf = args[7];
		{
			String fn = pfx + inf;

			s = new HashSet();
			try
			{
				FileReader fr = new FileReader(new File(fn));
				BufferedReader i = new BufferedReader(fr);
				String line;
				for(line = i.readLine();line != null;line = i.readLine())
				{
					s.add(line);
				}
				i.close();
			}
			catch(Exception e)
			{
				l.log_stacktrace(e);
			}
		}
	}
}
