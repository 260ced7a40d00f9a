package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelHashMap;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
public class FindPrevalent implements DoWork
  {
//------------------------------------------------------------------------------
  static int stem_cnt=0;
  /**
   * Counts every word as given, case kept.
   */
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
  public void check_word(String key)
    {
    Long one=new Long(1);
    Long prv=(Long)phm.putIfAbsent(key,one);
    if(prv!=null)
      {
      // Retries until this thread's own replace succeeds, so no increment is lost and counts are
      // exact.
      for(;;)
        {
        long p=prv;
        Long nxt=new Long(p+1);
        boolean replaced=phm.replace(key,prv,nxt);
        prv=(Long)phm.get(key);
        if(replaced)
          {
          // so the right thing happened
          break;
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
  private String lpad(String x,int cnt,String pad)
    {
    // Prepends pad until x is at least cnt long and never truncates: lpad("42",6,"0") gives
    // "000042".
    while(x.length()<cnt)
      {
      x=pad+x;
      }
    return x;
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
      // Must equal the value FilterPrevalent receives as filterargs[8], or its lookups will miss.
      stem_cnt=Integer.parseInt(args[7]);
      l.loglnts("src="+src);
      l.loglnts("dst="+dst);
      Producer prd=new Producer(l,pfx+src);
      ParallelProcessor.Consumer cns=ParallelProcessor.dummy_cns();

      ParallelProcessor.Processor proc=
        ParallelProcessor.process(l,prd,cns,cpu_increment,cpu_factor,100);

      proc.start_stats(20,false);
      proc.wait_until_done();
      prd.ois.close();

      // Generate a set of strings of the form
      // <base>\0<zero-padded cnt>\0<word>

      String[] all=new String[phm.size()];
      net.os10000.bldsys.mod_stemmer.Server  stemmer = new net.os10000.bldsys.mod_stemmer.Server();
      int j=0;
      for(Iterator i=phm.keySet().iterator();i.hasNext();)
        {
        String key=(String)i.next();
        Long val=(Long)phm.get(key);
        // Six digits make text order match numeric order for counts up to 999999.
        String cnt=lpad(val.toString(),6,"0");
        String base=stemmer.stem(key,stem_cnt);
        // Neither stems nor words may contain '\0', or the split below yields shifted fields.
        all[j++]=base+"\0"+cnt+"\0"+key;
        }
      // Sorting groups entries by stem, then by count ascending, then by word. The last entry of
      // each stem is its most frequent word, with ties going to the greatest word. With \0 shown
      // as |, "run|000005|running" sorts before "run|000012|runs", so run maps to runs.
      Arrays.sort(all);
      String[] prev=new String[]{"","",""};
      Map m=new HashMap();
      // Each step stores the previous entry under its stem. Later entries of a stem overwrite
      // earlier ones, so each stem ends up with its last entry's word.
      for(int o=all.length,n=0;n<o;n++)
        {
        String[] p=all[n].split("\0");
        // The length test skips the initial placeholder held in prev.
        if(p[0]!=prev[0] && prev[0].length()>0)
          {
          m.put(prev[0],prev[2]);
          }
        prev=p;
        }
      // Stores the final entry, which no loop step does. With no words counted it stores the
      // placeholder instead.
      m.put(prev[0],prev[2]);


      FileOutputStream fos=new FileOutputStream(pfx+dst);
      ObjectOutputStream oos=new ObjectOutputStream(fos);
      oos.writeObject(m);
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
