package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
public class FilterPrevalent extends FilterTemplate
  {
  /**
   * Set from filterargs[8]. It must equal the value FindPrevalent stemmed with, or stems will not
   * match the map's keys.
   */
  static int stem_cnt=0;
  /**
   * Maps a stem to the word FindPrevalent chose for it.
   */
  static Map prevalent=null;

//------------------------------------------------------------------------------
  public void initialise(Logger l, String[] args)
    {
    }
//------------------------------------------------------------------------------
  public void cleanup()
    {
    prevalent=null;
    }
//------------------------------------------------------------------------------
  public static class myProcessor implements ParallelProcessor.Callable
    {
    Object o;
    net.os10000.bldsys.mod_stemmer.Server stemmer;
    Logger l;


    public myProcessor(Logger l,Object o)
      {
      this.l=l;
      this.o=o;
      stemmer = new net.os10000.bldsys.mod_stemmer.Server();
      }

    /**
     * Replaces each word in place with the word mapped to its stem; a stem not in the map leaves a
     * null entry. Never returns null, so every sentence is kept at its original length.
     */
    public String[] clean_sentence(String[] src)
      {
      int j=src.length;
      for(int i=0;i<j;i++)
        {
        String base=stemmer.stem(src[i],stem_cnt);
        src[i]=(String)prevalent.get(base);
        }
      return src;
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
            sentence=clean_sentence(sentence);
            if(sentence!=null)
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
//------------------------------------------------------------------------------
  public ParallelProcessor.Callable makeProcessor(Logger l,Object o)
    {
    // Loaded on first use only, from directory filterargs[2] and file filterargs[7].
    if(prevalent==null)
      {
      String pfx=filterargs[2]+File.separator;
      String tfn=pfx+filterargs[7];
      // Parsed outside the try, so a non-numeric argument throws out of makeProcessor instead of
      // being logged.
      stem_cnt=Integer.parseInt(filterargs[8]);
      try
      {
      FileInputStream fis=new FileInputStream(tfn);
      ObjectInputStream ois=new ObjectInputStream(fis);
      prevalent=(Map)ois.readObject();
      ois.close();
      fis.close();
      }
      catch(Exception e)
        {
        // The producer logs this and ends the input, so no document is written without the map.
        throw new RuntimeException(e);
        }
      }
    return new myProcessor(l,o);
    }
  }
//------------------------------------------------------------------------------
