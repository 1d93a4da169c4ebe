/*
 * Lists the log files behind a log4j logger, one line per file as absolute path, a tab and size in
 * bytes. For each file appender whose resolved path is an existing file, the file itself comes
 * first. It is followed by sibling files whose names start with its name plus a dot, sorted by
 * FileComparator with the given sort type. Returns an empty string when nothing qualifies.
 */
package zenvizo.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class DirUtility
{

	public static String getLog4jFileList(Logger log4j,int sortType)
	{
		StringBuilder sb = new StringBuilder();
		Enumeration en = log4j.getAllAppenders();
		while (en.hasMoreElements())
		{
			Appender appender = (Appender) en.nextElement();
			if (appender instanceof FileAppender)
			{
				FileAppender fa = (FileAppender)appender;
				// The appender's file name passes through StringUtility.parseSystemProperty before
				// the existence check.
				File f = new File(StringUtility.parseSystemProperty(fa.getFile()));
				if (f.exists() && f.isFile())
				{
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(f.getAbsolutePath()+"\t"+f.length());
					if (f.getParentFile() != null)
					{
						final String fname = f.getName();
						final File dir = f.getParentFile();
						String[] list = dir.list(
							new FilenameFilter()
							{
								public boolean accept(File dir, String name)
								{
									// Example: for "app.log" this accepts "app.log.1" and
									// "app.log.old" but not "app.log" itself.
									return name.startsWith(fname+".");
								}
							});
						// list returns null if the directory cannot be read, in which case only
						// the base file is reported.
						if (list != null)
						{
							Arrays.sort(list,new FileComparator(dir,sortType));
							for (int i=0;i<list.length;i++)
							{
								if (sb.length() > 0)
									sb.append("\n");
								File fl = new File(dir,list[i]);
								sb.append(fl.getAbsolutePath()+"\t"+fl.length());
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

}
