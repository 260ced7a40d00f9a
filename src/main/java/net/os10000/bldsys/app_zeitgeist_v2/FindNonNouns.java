package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelHashMap;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
public class FindNonNouns implements DoWork
  {
//------------------------------------------------------------------------------
  static ParallelHashMap phm=new ParallelHashMap();
//------------------------------------------------------------------------------
public static class myProcessor implements ParallelProcessor.Callable
  {
  Object o;
  Logger l;

  public myProcessor(Logger l,Object o)
    {
    this.l=l;
    this.o=o;
    }

//------------------------------------------------------------------------------
  public void check_word(String w)
    {
    // starting with upper case?
    if(!Character.isUpperCase(w.charAt(0)))
      {
      // Only words not starting upper case are counted, under their lowercase form. w must be
      // non-empty.
      String key=w.toLowerCase();
      Long one=new Long(1);
      // Returns null when this call stored the first 1.
      Long prv=(Long)phm.putIfAbsent(key,one);
      if(prv!=null)
        {
        // A failed replace means another thread changed the count, so retry with the fresh value.
        // Retrying stops once the count seen is 3 or more, since work() only asks whether it
        // exceeds 2; counts above 3 may therefore be low.
        for(long p;;)
          {
          p=prv;
          Long nxt=new Long(p+1);
          boolean replaced=phm.replace(key,prv,nxt);
          // Reread after every attempt so that a retry compares against the current value.
          prv=(Long)phm.get(key);
          if(replaced)
            {
            // so the right thing happened
            break;
            }
          if(p>=3)
            {
            // maybe somebody else increased the counter to 3?
            break;
            }
          }
        }
      }
    }

  public void check_words(String[] src)
    {
    int j=src.length;
    for(int i=0;i<j;i++)
      {
      check_word(src[i]);
      }
    }

  /**
   * Returns a copy with empty articles, which the dummy consumer discards. The counts in phm are
   * the only output.
   */
  public Object call()
    {
    Document res=null;
    try
      {
      Document d=(Document)o;
      res=new Document(d);
      res.articles.clear();
      Iterator i=d.articles.iterator();
      while(i.hasNext())
        {
        List article=(List)i.next();
        List res_article=new LinkedList();
        Iterator j=article.iterator();
        while(j.hasNext())
          {
          String[] sentence=(String[])j.next();
          check_words(sentence);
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
//------------------------------------------------------------------------------
public static class Producer implements ParallelProcessor.Producer
  {
  long    doc;

  FileInputStream       fis;
  ObjectInputStream     ois;
  Logger l;

  public Producer(Logger l,String fn) throws IOException
    {
    doc=0;
    this.l=l;
    fis=new FileInputStream(fn);
    ois=new ObjectInputStream(fis);
    }

  public ParallelProcessor.Callable get()
    {
    Object o=null;
    // Counted before reading, so doc ends one above the number of documents.
    doc++;
    try
      {
      o=ois.readObject();
      }
    catch(EOFException e)
      {
      // end-of-file -> o remains null
      o=null;
      }
    catch(Exception e)
      {
      l.log_stacktrace(e);
      }
    return(o==null?null:new myProcessor(l,o));
    }

  public String stats(int statswidth)
    {
    return("doc="+doc);
    }
  }
//------------------------------------------------------------------------------
  public void work(Logger l,String[] args)
    {
    try
      {
      String pfx=args[2]+File.separator;
      int cpu_increment=Integer.parseInt(args[3]);
      int cpu_factor=Integer.parseInt(args[4]);
      String src=args[5];
      String dst=args[6];
      l.loglnts("src="+src);
      l.loglnts("dst="+dst);
      Producer prd=new Producer(l,pfx+src);
      ParallelProcessor.Consumer cns=ParallelProcessor.dummy_cns();

      ParallelProcessor.Processor proc=
        ParallelProcessor.process(l,prd,cns,cpu_increment,cpu_factor,100);

      proc.start_stats(20,false);
      // phm is complete only once every worker has finished.
      proc.wait_until_done();
      prd.ois.close();

      // Matches an optional prefix ending in ':', then characters from the class, then an optional
      // part starting with '('. Inside the class, #-: is a range from '#' to ':', covering digits,
      // '$', '%', '.', '-', '/' and more. So "1,000", "12:30", "note:" and "(see" all match.
      Pattern number=Pattern.compile("^(.*:)?[0-9,.+#-:]*(\\(.*)?$");

      // store candidates for non-nouns
      Set s=new HashSet();
      for(Iterator i=phm.keySet().iterator();i.hasNext();)
        {
        String key=(String)i.next();
        Long val=(Long)phm.get(key);
        // A count of 3 or more, which the capped counting reaches exactly.
        if(val>2)
          {
          s.add(key);
          }
        else
          {
          // throw out any thing looking like part of a number

          Matcher m=number.matcher(key);
          if(m.matches())
            {
            s.add(key);
            }
          }
        }

      FileOutputStream fos=new FileOutputStream(pfx+dst);
      ObjectOutputStream oos=new ObjectOutputStream(fos);
      oos.writeObject(s);
      oos.close();
      fos.close();
      }
    catch(Exception e)
      {
      l.log_stacktrace(e);
      }
    finally
      {
      // Reset, also after an error, so that a later run in the same JVM starts counting from zero.
      phm=new ParallelHashMap();
      }
    }
  }
//------------------------------------------------------------------------------
