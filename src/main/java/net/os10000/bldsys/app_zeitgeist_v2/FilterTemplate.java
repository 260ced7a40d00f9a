package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

//------------------------------------------------------------------------------
abstract public class FilterTemplate implements DoWork
  {
  /**
   * Reads serialized documents from one file, one per get(), in file order.
   */
  public static class Producer implements ParallelProcessor.Producer
    {
    long    doc;

    FilterTemplate        ft;
    FileInputStream       fis;
    ObjectInputStream     ois;
    Logger l;

    public Producer(Logger l,FilterTemplate ft,String fn) throws IOException
      {
      doc=0;
      this.l=l;
      this.ft=ft;
      fis=new FileInputStream(fn);
      ois=new ObjectInputStream(fis);
      }

    public ParallelProcessor.Callable get()
      {
      Object o=null;
      // Counted before reading, so after end of file doc is one more than the documents read: 3
      // documents give doc=4.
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
      // Null tells ParallelProcessor there is no more input. Any other read error also yields null
      // and so ends input early.
      return(o==null?null:ft.makeProcessor(l,o));
      }

    public String stats(int statswidth)
      {
      return("doc="+doc);
      }
    }

  public static class Consumer implements ParallelProcessor.Consumer
    {
    long doc;

    FileOutputStream fos;
    ObjectOutputStream oos;
    Logger l;
    public Consumer(Logger l,String fn) throws IOException
      {
      doc=0;
      this.l=l;
      fos=new FileOutputStream(fn);
      oos=new ObjectOutputStream(fos);
      }

    public void put(Object o)
      {
      try
        {
        // Null is the end marker and closes the output stream; other objects are written and
        // counted.
        if(o==null)
          {
          oos.close();
          }
        else
          {
          oos.writeObject(o);
          doc++;
          }
        }
      catch(Exception e)
        {
        l.log_stacktrace(e);
        }
      }

    public String stats(int statswidth)
      {
      return("doc="+doc);
      }
    }

//------------------------------------------------------------------------------
  public abstract ParallelProcessor.Callable makeProcessor(Logger l,Object o);
  /**
   * Static and shared by all filters. It is set in work() before initialise() and before the
   * producer runs, because makeProcessor reads indices 2, 7 and 8 from it.
   */
  public static String[] filterargs=null;
//------------------------------------------------------------------------------
  public abstract void initialise(Logger l, String[] args);
//------------------------------------------------------------------------------
  public abstract void cleanup();
//------------------------------------------------------------------------------
  public void work(Logger l,String[] args)
    {
    try
      {
      // args[2] is the directory, [3] and [4] go to ParallelProcessor, and [5] and [6] are the
      // source and destination names within that directory.
      filterargs=args;
      String pfx=args[2]+File.separator;
      int cpu_increment=Integer.parseInt(args[3]);
      int cpu_factor=Integer.parseInt(args[4]);
      String src=args[5];
      String dst=args[6];
      l.loglnts("src="+src);
      l.loglnts("dst="+dst);
      initialise(l,args);
      Producer prd=new Producer(l,this,pfx+src);
      Consumer cns=new Consumer(l,pfx+dst);

      ParallelProcessor.Processor proc=
        ParallelProcessor.process(l,prd,cns,cpu_increment,cpu_factor,100);

      proc.start_stats(20,false);
      proc.wait_until_done();
      prd.ois.close();
      // Runs only after all workers finish, since processors read the static tables that cleanup()
      // clears.
      cleanup();
      }
    catch(Exception e)
      {
      l.log_stacktrace(e);
      }
    }
  }
//------------------------------------------------------------------------------
