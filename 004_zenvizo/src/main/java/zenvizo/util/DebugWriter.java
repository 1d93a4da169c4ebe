/*
 * Opens the destination of a debug stream described by a URL and exposes it as a Writer that
 * flushes after every write. Only the "file" protocol is accepted: its anchor gives the debug
 * level, and its file part names either stderr or a file path. That path may be placed under the
 * zenvizo.base logs folder, optionally in a customer subfolder, and is suffixed with a four-digit
 * slot number. Reading the system property and opening the file both run inside
 * AccessController.doPrivileged blocks.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class DebugWriter extends java.io.Writer
{

	/**
	 * Stays 511 when the anchor is missing or not a number, because the parse exception is
	 * swallowed.
	 */
	int level = 511;
	Writer file;
	boolean stderr;
	String fileName;
	boolean append = false;


	public DebugWriter(URLParser url, int slot) throws IOException
	{
		this(url,slot,null);
	}

	public DebugWriter(URLParser url, int slot, String customerDomain) throws IOException
	{
		if (url.getProtocol().equals("file"))
		{
			try
			{  level = Integer.parseInt(url.getAnchor());
			} 
			catch (Exception e) {}
			// A parsed value of zero or below rejects the URL.
			if (level <= 0)
				throw new IOException();
			if ("stderr".equals(url.getFile()))
			{
				file = new PrintWriter(System.err);
				// Marks the shared stderr stream so that close leaves it open.
				stderr = true;
			}	
			else
			{
				String zenvizoBase = (String) 
					AccessController.doPrivileged(
					new PrivilegedAction()
					{ 
						public Object run() 
						{
							return System.getProperty("zenvizo.base");
						}
					});
				StringBuilder sb = new StringBuilder();
				if (zenvizoBase != null)
				{
					// Tests the file part of the URL. The base prefix is added only when that path
					// is relative.
					String fn = url.getFile().replace('/',File.separatorChar);
					File dbg = new File(fn);
					if (!dbg.isAbsolute())
					{
						sb.append(zenvizoBase);
						sb.append("/logs/");
						if(!StringUtility.isEmpty(customerDomain))
						{
							sb.append(customerDomain).append("/");
						}
					}
				}
				// A trailing "$" on the file part selects append mode and is stripped from the
				// name.
				String s = url.getFile();
				if (s.endsWith("$"))
				{
					append = true;
					s = s.substring(0,s.length()-1);
				}
				sb.append(s);
				if (!"/dev/null".equals(url.getFile()))
				{
					// Example: base "/opt/z", file "run/dbg", slot 7 gives
					// "/opt/z/logs/run/dbg0007_dbg.xml"; slots of 1000 and up get no padding, and
					// negative slots are appended as is, e.g. "-1".
					if (slot >= 0)
					{
						if (slot < 10)
							sb.append("000");
						else
						if (slot < 100)
							sb.append("00");
						else
						if (slot < 1000)
							sb.append("0");
					}
					sb.append(Integer.toString(slot));
					sb.append("_dbg.xml");
				}
				fileName = sb.toString().replace('/',File.separatorChar);
				try
				{
					file = (FileWriter) AccessController.doPrivileged(
						new PrivilegedExceptionAction()
						{
							public Object run() throws Exception
							{
								return new FileWriter(fileName,append);
							}
						});
				}
				catch (PrivilegedActionException pax)
				{
					// Unwraps the failure from FileWriter creation so that callers see the
					// IOException itself.
					throw (IOException)pax.getException();
				}
			}
		}	
		else
			throw new IOException(url.toString()+" not supported.");
	}

	
	public void write(char[]cbuf, int off, int len) throws IOException
	{
		if (file != null)
		{
			file.write(cbuf,off,len);
			file.flush();
		}
	}

	public void flush() throws IOException
	{
		if (file != null)
			file.flush();
	}

	/**
	 * Closes only a file target; stderr stays open for the rest of the process.
	 */
	public void close() throws IOException
	{
		if (file != null && !stderr)
			file.close();
	}

	public int getLevel() { return level; }

}
