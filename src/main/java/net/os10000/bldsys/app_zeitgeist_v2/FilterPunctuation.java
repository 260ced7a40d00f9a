package net.os10000.bldsys.app_zeitgeist_v2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
public class FilterPunctuation extends FilterTemplate
  {
//------------------------------------------------------------------------------
  public void initialise(Logger l, String[] args) {}
//------------------------------------------------------------------------------
  public void cleanup() {}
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
    public boolean is_strange(char c)
      {
      boolean res=false;
      switch(c)
        {
        case '@': case '[': case ']':

        case '!': case '"': case ':':
        case '%': case '\'':
        case '(': case ')':
        case '/': case ';':

        case '?':

        case ',':

        case '+':
        case '<': case '=': case '>':

        case '#':

        case '$':

        case '.':
          res=true;
          }
      return(res);
      }
//------------------------------------------------------------------------------

    public String clean_word(String w)
      {
      // collapse '"-' into '-'
      w=w.replaceAll("\"-","-");
      // At most one trailing and one leading character go per call. clean_sentence repeats the
      // call until the length stops changing.
      int prv=w.length()-1;
      if(prv>-1 && is_strange(w.charAt(prv)))
        {
        w=w.substring(0,prv);
        }
      // a word starting with '-' is whittled away completely
      for(;w.startsWith("-");)
        {
        // This removes from the end, so the loop stops only when the word is empty, e.g. "-ab"
        // becomes "-a", then "-", then "".
        w=w.substring(0,w.length()-1);
        }
      int lst=w.length();
      if(lst>0 && is_strange(w.charAt(0)))
        {
        w=w.substring(1,lst);
        }
      return(w);
      }
//------------------------------------------------------------------------------

    public String[] clean_sentence(String[] src)
      {
      // Compacts src in place, keeping cleaned words that end in a letter. Returns null if none
      // remain.
      int k=0;
      int j=src.length;
      for(int i=0;i<j;i++)
        {
        String w=src[i];
        // Any word containing '·' is dropped whole.
        if(w.indexOf('·')>-1)
          {
          w="";
          }
        int l=w.length();
        int p;
        // Each clean_word call either shortens the word or leaves it unchanged, so an unchanged
        // length means nothing more will change. E.g. "(word)," becomes "word)", then "word", then
        // stops.
        for(;true;)
          {
          p=l;
          if(l>0)
            {
            w=clean_word(w);
            l=w.length();
            }
          if(p==l)
            {
            break;
            }
          }
        // Words ending in a digit or another non-letter are dropped, e.g. "42" or "x2".
        if(l>0 && Character.isLetter(w.charAt(l-1)))
          {
          src[k++]=w;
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
      return(res);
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
    return new myProcessor(l,o);
    }
  }
//------------------------------------------------------------------------------
