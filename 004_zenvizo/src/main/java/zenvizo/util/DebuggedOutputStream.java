/*
 * Copies every byte written to a file and, when a debug stream is given, echoes it there too, both
 * flushed per byte. Footer bytes are emitted before each line feed, and header bytes after the
 * first non-carriage-return byte of the next line. Example: "a\nbc" echoes as a, footer, line
 * feed, b, header, c.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DebuggedOutputStream extends OutputStream
{

	FileOutputStream out;
	PrintStream debug;
	byte[] header;
	byte[] footer;
	boolean newLine;

	public DebuggedOutputStream(File f, PrintStream dbg)
		throws IOException
	{
		out = new FileOutputStream(f);
		debug = dbg;
	}
 
	public DebuggedOutputStream(String name, PrintStream dbg)
		throws IOException
	{
		out = new FileOutputStream(name);
		debug = dbg;
	}

	/**
	 * A null argument keeps the marker already set.
	 */
	public void setMarkers(String h,String f)
	{
		if (h != null)
			header = h.getBytes();
		if (f != null)
			footer = f.getBytes();
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		if (debug != null)
		{
			if (b == 10 && footer != null)
			{
				for (byte f : footer)
					debug.write(f);
			}
			debug.write(b);
			if (newLine && b != 13)
			{
				if (header != null)
				{
					for (byte h : header)
						debug.write(h);
				}
				newLine = false;
			}
			if (b == 10)
				newLine = true;
		}
		if (debug != null)
			debug.flush();
		out.flush();
	}

	public void close() throws IOException
	{
		// Only the file is closed; the debug stream is left to whoever supplied it.
		out.close();
	}


}
