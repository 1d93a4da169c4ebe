/*
 * Snapshots the loggers known to java.util.logging or to log4j as one name-tab-level string each.
 * "default" marks a logger with no level of its own. In the java.util.logging list, "logger not
 * found" marks a listed name the LogManager no longer returns a logger for.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerListPrinter
{
	public static String[] getJavaLoggingList()
	{
      LogManager lm = LogManager.getLogManager();

		Enumeration<String> logNames = lm.getLoggerNames();

      ArrayList<String> list = new ArrayList<String>();

  		while (logNames.hasMoreElements())
  		{
        String ln = logNames.nextElement();
  
        StringBuilder sb = new StringBuilder(ln);
        sb.append('\t');
        Logger log = lm.getLogger(ln);
        if (log != null)
           if (log.getLevel() == null)
              sb.append("default");
           else
              sb.append(log.getLevel().toString());
        else
           sb.append("logger not found");
        
        list.add(sb.toString());
  		}
  		
  		return list.toArray(new String[list.size()]);
	}
	
   public static String[] getLog4jList()
   {
      // getCurrentLoggers yields the log4j logger instances, which are cast to read their name and
      // level; the root logger is not part of this enumeration.
      java.util.Enumeration loggers = org.apache.log4j.LogManager.getCurrentLoggers();

      ArrayList<String> list = new ArrayList<String>();

        while (loggers.hasMoreElements())
        {
           org.apache.log4j.Logger log = (org.apache.log4j.Logger) loggers.nextElement();
           String ln = log.getName();
          
        StringBuilder sb = new StringBuilder(ln);
        sb.append('\t');
        if (log.getLevel() == null)
           sb.append("default");
        else
           sb.append(log.getLevel().toString());
        
        list.add(sb.toString());
        }

        return list.toArray(new String[list.size()]);
   }
}
