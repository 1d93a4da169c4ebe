/*
 * Sends chunks passed to write(byte[],int,int) to the wrapper log as one INFO line each. A
 * trailing line break is stripped and an empty result is dropped. A chunk is also dropped if it
 * matches any pattern from the exclusion property. The pattern list and the property value it came
 * from are static, so all instances share them, and the list is rebuilt only when that value
 * changes.
 */
package zenvizo.util;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Sends each written message to the wrapper log, except the messages matching
 * one of the exclusion filters defined by the property zenvizo.out.exclude.filters.
 */
@ClassVersion(date = "06/01/2021", reason = "First version")
public class JBOutputStream extends FilterOutputStream
{
   // Cache properties to avoid reloading them
   private static ArrayList<Pattern> patternCache = new ArrayList<>();
   /**
    * Property value that patternCache was last built from; any change, to or from null included,
    * triggers a rebuild on the next write.
    */
   private static String filtersCache;
   
   public JBOutputStream()
   throws IOException
   {
      this(new FileOutputStream(StringUtility.parseSystemProperty("${zenvizo.base}${/}logs${/}jbsrv.out")));
   }
   
   public JBOutputStream(OutputStream out)
   {
      super(out);
   }
   
   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      String m=new String(b,off,len);
      
      // "\r\n" is tested first so both characters go, e.g. "abc\r\n" becomes "abc"; testing "\n"
      // alone would leave "abc\r".
      if (m.endsWith("\r\n"))
         m= m.substring(0, m.length()-2);
      else if (m.endsWith("\n"))
         m= m.substring(0, m.length()-1);
      
      // A chunk holding only a line break ends up empty here and produces no log line.
      if (m.length()==0)
         return;
      
      try
      {
         // filters to be excluded
         String dfilters= DynamicConfigProperties.getProperty("zenvizo.out.exclude.filters");
         if (! StringUtility.equals(filtersCache, dfilters))
         {
            filtersCache=dfilters;
            patternCache.clear();
            if (! StringUtility.isEmpty(filtersCache))
            {
               // Patterns are separated by ";"; an entry whose pattern cannot be built is skipped
               // and the others are kept.
               String[] regex= filtersCache.split(";");
               for(int i=0;i<regex.length;i++)
               {
                  try
                  {
                     patternCache.add(StringUtility.getPattern(regex[i]));
                  }
                  catch(Exception e)
                  {
                  }
               }
            }
         }
         
         for(int i=0;i<patternCache.size();i++)
         {
            Matcher pm= patternCache.get(i).matcher(m);
            // find() matches anywhere in the message, so a pattern only needs to match part of it
            // for the message to be excluded.
            if (pm.find())
               return;
         }
      }
      catch(Exception e)
      {
      }
      
      WrapperManager.log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, m);
   }
}
