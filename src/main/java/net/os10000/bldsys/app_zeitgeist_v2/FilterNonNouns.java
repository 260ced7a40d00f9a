package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
public class FilterNonNouns extends FilterTemplate
  {
  /**
   * Shared by all processors and loaded once. Holds the lowercase words to drop, read from the
   * file FindNonNouns writes.
   */
  static Set nonnouns=null;

//------------------------------------------------------------------------------
  public void initialise(Logger l, String[] args)
    {
    }
//------------------------------------------------------------------------------
  public void cleanup()
    {
    // Cleared after a run so that the next run loads its own file.
    nonnouns=null;
    }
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

    /**
     * Compacts src in place, keeping in order the words whose lowercase form is not in nonnouns.
     * Returns null if none survive, e.g. ["The","Bank","of"] with {"the","of"} gives ["Bank"].
     */
    public String[] clean_sentence(String[] src)
      {
      int k=0;
      int j=src.length;
      for(int i=0;i<j;i++)
        {
        String w=src[i].toLowerCase();
        if(!nonnouns.contains(w))
          {
          src[k++]=src[i];
          }
        }
      String[] res=null;
      if(k>0)
        {
        res=new String[k];
        while(k-->0)
          {
          res[k]=src[k];
          }
        }
      return res;
      }

    /**
     * Sentences left empty are dropped, but every article is kept, even one that ends up with no
     * sentences.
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
    // Loaded on first use only: filterargs[2] is the directory and [7] the file name.
    if(nonnouns==null)
      {
      String pfx=filterargs[2]+File.separator;
      String tfn=pfx+filterargs[7];
      try
      {
      FileInputStream fis=new FileInputStream(tfn);
      ObjectInputStream ois=new ObjectInputStream(fis);
      nonnouns=(Set)ois.readObject();
      ois.close();
      fis.close();
      }
      catch(Exception e)
        {
        // The producer logs this and ends the input, so no document is written without the set.
        throw new RuntimeException(e);
        }
      }
    return new myProcessor(l,o);
    }
  }
//------------------------------------------------------------------------------
