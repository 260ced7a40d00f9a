package net.os10000.bldsys.app_zeitgeist_v2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_concurrent.ParallelProcessor;

/**
*  Top-level convert and normalise action.
*
*  This action reads the HTML files of a corpus directory tree
*  into the internal Document format, splits them into sentences
*  and words, decodes escaped special characters, and removes markup.
*
*  It then writes the Documents to a serialised storage file,
*  and writes the minimum and maximum day of all documents to a file.
**/
public class HtmlToStruc implements DoWork
{
  /**
  *  Counter for creating document IDs.
  **/
  static long doc_id = 0;

  /** Parameter -> begin year. **/
  static long begin_year = 0;
  /** Parameter -> end year. **/
  static long end_year = 0;

  /**
  *  Map for translating directory names to Document language codes.
  **/
  static Map lang_codes = new HashMap();

  /**
  *  Matches a line starting with a chapter anchor; group 1 is the text after it.
  **/
  static Pattern anchor = Pattern.compile("^<A NAME=[0-9]*>(.*)$");

  /**
  *  Did the first day. Used to determine min_day and max_day.
  **/
  private static boolean got_first = false;

  /**
  *  Earliest absolute day of any document.
  **/
  private static long min_day = 0;

  /** Latest absolute day of any document. **/
  private static long max_day = 0;

  /**
  *  Main processing logic. Invoked as parallel job.
  **/
  public static class myProcessor implements ParallelProcessor.Callable
  {
    /** Logger. **/
    Logger l;
    /**
     * Path of the HTML file to convert.
     */
    String fn;

    /**
    *  Constructor.
    **/
    public myProcessor(Logger l, String fn)
    {
      this.l = l;
      this.fn = fn;
    }

    /**
    *  Split text into sentences, separated by tabs.
    *  Parts starting with a middle dot (preformatted lines) are not separated.
    **/
    private String break_sentences(String article, String lang)
    {
      // Any language other than "en" is split with German sentence rules.
      Locale l = lang.equals("en") ? Locale.UK : Locale.GERMAN;
      BreakIterator boundary = BreakIterator.getSentenceInstance(l);
      boundary.setText(article);
      String res = "";
      String sep = "";

      int start = boundary.first();
      int end;
      for (end = boundary.next(); end != BreakIterator.DONE; end = boundary.next())
      { 
        String part = article.substring(start,end);
        // A part starting with a middle dot is a padded preformatted line. It is appended without
        // a tab, so the whole block stays one sentence.
        if (article.charAt(start) == 0xb7)
        {
          res = res.concat(part);
        }
        else
        {
          res = res.concat(sep+part);
          sep = "\t";
        }
        start = end;
      }

      return res;
    }

    private String process_line(String line)
    {
      // Spaces become middle dots so column alignment survives word splitting. For example, "ab c"
      // becomes "|ab·c" plus 70 dots and a space. Lines of 75 characters or more are not padded.
      String res = "|" + line.replaceAll(" ","\267");
      int j = 75 - res.length();
      for (int i=j; i > 0; i--)
      {
        res += "\267";
      }
      return res+" ";
    }

    private String process_block(String block)
    {
      // Leading space, then each line, including the text after the last newline.
      String res = " ";
      int old = 0;
      int off = block.indexOf('\n');
      while (off > -1)
      {
        res += process_line(block.substring(old,off));
        old = off+1;
        off = block.indexOf('\n',old);
      }
      res += process_line(block.substring(old));

      return res;
    }

    /**
    *  Fix preformatted blocks.
    *  To get the columns correct, we have to separate the words by a middle dot.
    *  We also pad every line to length 75 to ensure proper alignment.
    *  Finally, the words will be split again later on.
    **/
    private String fix_preformatted(String article)
    {
      String res = "";
      int old = 0;
      int off = article.indexOf("<PRE>");
      while (off > -1)
      {
        res += article.substring(old,off);
        int end = article.indexOf("</PRE>",off);
        if (end > -1)
        {
          // 5 and 6 skip the lengths of "<PRE>" and "</PRE>".
          res += process_block(article.substring(off+5,end));
          old = end+6;
        }
        else
        {
          // Without a closing tag, only the "<PRE>" tag is dropped and the following text is kept
          // as normal text.
          old = off+5;
        }
        off = article.indexOf("<PRE>",old);
      }
      res += article.substring(old);
      return res;
    }

    private String fix_joined_sentences(String article)
    {
      // Puts a space before "Der", "Die" or "Das" when no lowercase letter follows, and after a
      // period directly followed by a capital.
      article = article.replaceAll("(D(er|ie|as)[^a-z])"," $1");
      article = article.replaceAll("\\.([A-Z])",". $1");
      return article;
    }

    /**
    *  Decode the escaped ISO-8859-1 characters, mostly German umlauts, and also fix some quoting.
    **/
    private String fix_sonderzeichen(String article)
    {
      // Add a space after '/' so that words joined by it get separated.
      article = article.replaceAll("/","/ ");

      // Order matters: "=3D" is decoded before the later codes, so "=3DAB" ends up as " << ".
      article = article.replaceAll("=20"," ");
      article = article.replaceAll("=2E",".");
      article = article.replaceAll("=3D","=");
      article = article.replaceAll("=AB"," << ");
      article = article.replaceAll("=B4","'");
      article = article.replaceAll("=BB"," >> ");
      article = article.replaceAll("=C4","Ä");
      article = article.replaceAll("=D6","Ö");
      article = article.replaceAll("=DC","Ü");
      article = article.replaceAll("=DF","ß");
      article = article.replaceAll("=E4","ä");
      article = article.replaceAll("=F6","ö");
      article = article.replaceAll("=FC","ü");
      article = article.replaceAll("=E9","e");
      article = article.replaceAll("=ED","i");
      article = article.replaceAll("=B0"," deg ");

      return article;
    }

    /**
    *  Final cleanup and sentence splitting.
    **/
    private void final_cleanup(Document doc, String article)
    {
      // These need to be separated first into lines before the other cleanup is done.

      article = fix_preformatted(article);

      // Decode escaped special characters.

      article = fix_sonderzeichen(article);

      // Insert spaces where removed markup left words and sentences joined.

      article = article.replaceAll("([a-z])([A-Z])","$1 $2");
      // This runs before sentence breaking so that glued sentences are split at the period.
      article = fix_joined_sentences(article);

      // Split text into sentences.

      article = break_sentences(article,doc.lang);

      // Separate words joined by '-' or ':'.

      article = article.replaceAll("([A-Za-z]+)[-:]([A-Za-z]+)","$1 $2");

      // Write [newline] -> [space]

      article = article.replaceAll("[\\n]"," ");

      // remove extra spaces before splitting so that we get no empty "" strings down the line.

      article = article.replaceAll("  *"," ");

      // Remove spaces around sentence breaks and at the end.

      article = article.replaceAll("[\\t] ","\t");
      // These must follow the space collapsing above, which leaves at most one space beside each
      // tab.
      article = article.replaceAll(" [\\t]","\t");
      article = article.replaceAll(" $","");

      // Split into sentences, which are marked by \t, and then into words.

      String[] sentences = article.split("\t");
      List art = new LinkedList();
      for (int i=0, j=sentences.length; i < j; i++)
      {
        String sentence = sentences[i];

        sentence = sentence.replaceAll(" +"," ");
        sentence = sentence.replaceAll("^ +","");
        sentence = sentence.replaceAll(" +$","");

        // Separate words from numbers joined by ':', '(' or '-'.

        sentence = sentence.replaceAll("([a-zA-Z])[:(-]([0-9])","$1 $2");

        // Sentences of zero or one character are dropped.
        if (sentence.length() > 1)
        {
          String[] words = sentence.split(" ");

          art.add(words);
        }
      }
      // Each article becomes one list of word arrays, one array per sentence.
      doc.articles.add(art);
    }

    // Synchronized: the worker threads share the day bounds and the id counter.
    private static synchronized Document mk_doc(String fn)
    {
      // Put all the extra document information into the document.

      // This logic relies on the path layout .../<language>/<year>/<month>/<day...>.

      String[] path = fn.replace('\\','/').split("/");

      // Index off+1 is the language directory, off+2 the year and off+3 the month. The file name
      // is at off+4, and its first two characters are the day.
      int off = path.length - 5;
      String lang  = (String) lang_codes.get(path[off + 1]); // language
      String ys = path[off + 2];                  // year

      String ms = path[off + 3];                  // month
      String ds = path[off + 4].substring(0,2);   // day - first two characters of the file name

      Calendar cal = utils.cal(ys,ms,ds);

      long absday = utils.day(cal);
      // The first document sets both bounds. Later ones widen them.
      if (! got_first)
      {
        min_day = absday;
        max_day = absday;
        got_first = true;
      }
      else
      {
        min_day = min_day < absday ? min_day : absday;
        max_day = max_day > absday ? max_day : absday;
      }

      int year = Integer.parseInt(ys);                   // year
      int month = Integer.parseInt(ms);                   // month

      int day = Integer.parseInt(ds);                   // day

      int dow = utils.dow(cal);

      doc_id++;

      return new Document(doc_id,fn,lang,absday,year,month,day,dow);
    }

    /**
    *  Read one HTML file and convert it into a Document.
    **/
    public Object call()
    {
      Document doc = null;
      try (BufferedReader i = new BufferedReader(new FileReader(fn)))
      {
        String article = "";
        String sep = "";
        String line = i.readLine();

        while (line != null)
        {
          // Each line gets back a "\n" so fix_preformatted can find line ends inside PRE blocks.
          line = line.replaceAll("\r","") + "\n";

          // Create the doc at the first anchor, add the collected article at each further one.

          if (line.startsWith("<A NAME="))
          {
            // Text before the first anchor is collected but discarded here. A file with no anchor
            // yields no Document.
            if (doc == null)
            {
              doc = mk_doc(fn);
            }
            else
            {
              // clean up the collected article and add it to the doc.

              final_cleanup(doc,article);
            }
            // Each anchor starts a new article.
            article = "";
            sep = "";
          }

          // Replace '&nbsp;' and tabs with blanks, then remove markup.

          line = line.replaceAll("(&nbsp;|\\t)"," ");
          line = line.replaceAll("^<title>.*</title>$","");
          line = line.replaceAll("<[/]*(html|head|head|center|tr|td|BR|B|I|font|table|TR|TD|TABLE|CENTER|BODY|P)>","");
          line = line.replaceAll("<(body|table|font|TABLE)[^<>]*>","");
          line = line.replaceAll("^<A HREF=#[0-9]*>.*</A>$",""); 

          // Keep only the text after a chapter anchor, ending it as a sentence.

          Matcher m = anchor.matcher(line);
          if (m.find())
          {
            // The tab added here survives, because tabs in the line were already turned into
            // blanks above. break_sentences passes it through and final_cleanup splits on it.
            line = m.group(1) + "\t";
          }

          // Lines are joined with a space on top of their own "\n". Both are collapsed later.
          article = article + sep + line;
          sep = " ";

          line = i.readLine();
        }
        if (doc == null)
        {
          l.logln("fn="+fn+", doc=null");
        }
        else
        {
          final_cleanup(doc,article);
        }
      }
      catch (Exception e)
      {
        l.log_stacktrace(e);
      }
      return doc;
    }
  }

  /**
  *  Consume the finished Documents.
  **/
  public static class Consumer implements ParallelProcessor.Consumer
  {
    long doc;
    FileOutputStream fos;
    ObjectOutputStream oos;

    /** Logger. **/
    Logger l;

    public Consumer(Logger l, String fn) throws IOException
    {
      this.l = l;
      doc = 0;
      fos = new FileOutputStream(fn);
      oos = new ObjectOutputStream(fos);
    }

    public void put(Object o)
    {
      try
      {
        if (o == null)
        {
          // null is marker for 'end of input'.
          oos.close();
        }
        else
        {
          Document d = (Document) o;
          // Only years in [begin_year, end_year) are written, but every Document is counted in
          // doc.
          if ((begin_year <= d.year) && (d.year < end_year)) oos.writeObject(o);
          doc++;
        }
      }
      catch (Exception e)
      {
        l.log_stacktrace(e);
      }
    }

    public String stats(int statswidth)
    {
      return "doc="+doc;
    }
  }

  /**
  *  Loop to process directory tree.
  **/
  static void process_dir(Logger l, File d, ParallelProcessor.Processor proc) throws IOException
  {
    String[] lst = d.list();
    // Sorted so files are queued in a repeatable name order.
    Arrays.sort(lst);
    for (int i=0, j=lst.length; i < j; i++)
    {
      File child = new File(d,lst[i]);
      if (child.isFile())
      {
        // Empty files are skipped. Directories are searched recursively.
        if (child.length() > 0)
        {
          proc.put(new myProcessor(l,child.toString()));
        }
      }
      else
      {
        process_dir(l, child, proc);
      }
    }
  }

  /**
  *  Top-level work request.
  **/
  public void work(Logger l, String[] args)
  {
    try
    {
      String data_dir = args[2];
      String pfx = data_dir + File.separator;
      int cpu_increment = Integer.parseInt(args[3]);
      int cpu_factor = Integer.parseInt(args[4]);
      String corpus_fn = args[5];
      String languages = args[6];
      String cleaned_fn = args[7];
      String mima_fn = args[8];
      begin_year = Integer.parseInt(args[9]);
      end_year = Integer.parseInt(args[10]);

      l.loglnts("corpus="+corpus_fn);
      l.loglnts("cleaned="+cleaned_fn);

      // Map abbreviations to language codes

      lang_codes.put("dn", "en");
      lang_codes.put("gn", "de");

      // No producer is given: jobs are fed with proc.put below, and put(null) marks the end of
      // input.
      ParallelProcessor.Producer src = null;
      Consumer dst = new Consumer(l, pfx+cleaned_fn);
      ParallelProcessor.Processor proc = ParallelProcessor.process(l, src, dst, cpu_increment, cpu_factor, 100);
      proc.start_stats(20,false);
      String[] lang = languages.split(" ");
      for (int i=0; i<lang.length; i++)
      {
        File path = new File(pfx+corpus_fn);
        process_dir(l, new File(path,lang[i]), proc);
      }
      proc.put(null);
      proc.wait_until_done();

      // Written only after all jobs are done, as "min_day max_day" separated by a space.
      FileWriter mmd = new FileWriter(pfx+mima_fn);
      mmd.write(min_day + " " + max_day);
      mmd.close();

      lang_codes = new HashMap();
    }
    catch (Exception e)
    {
      l.log_stacktrace(e);
    }
  }
}
