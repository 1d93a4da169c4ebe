/*
 * Converts documents through an OpenOffice process reached over a socket, using the jodconverter
 * library. connect opens the connection once and builds the converter on it, convert connects on
 * demand before converting, and disconnect closes the connection and clears the connected flag.
 * main parses command-line flags, derives a PDF output name when none is given, and runs one
 * connect, convert and disconnect cycle.
 */
package zenvizo.tools;

import java.io.File;

import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeException;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;

public class DocumentConverter 
{
	String host = "localhost";
	int port = 8100;
	
	/**
	 * Guards connect so repeated calls reuse the same connection until disconnect resets it.
	 */
	boolean isConnected;
	OpenOfficeConnection connection;
	OpenOfficeDocumentConverter converter;
	boolean debug;
	
	public DocumentConverter()
	{
	}
	
	public void setHost(String h)
	{
		host = h;
	}
	
	public void setPort(int p)
	{
		port = p;
	}
	
	public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

	/**
	 * A failure leaves isConnected false and converter unchanged, so a later call attempts a fresh
	 * connection.
	 */
	public void connect() throws Exception
	{
		if(isConnected) return;
		try
		{
		    if(debug)
		    {
		        System.err.println("connecting to "+host+":"+port);
		    }
			connection = new SocketOpenOfficeConnection(host, port);
		    connection.connect();
			converter = new OpenOfficeDocumentConverter(connection);
			isConnected = true;
		}
		catch (Exception e) 
		{
            if(debug)
            {
                System.err.println("error connecting OpenOffice.org "+host+":"+port);
                e.printStackTrace();
            }
			throw e;
		}
	}
	
	/**
	 * Errors while closing are ignored and the flag is cleared anyway, so the next connect always
	 * builds a new connection.
	 */
	public void disconnect()
	{
		try
		{
			if(connection!=null)
			{
				connection.disconnect();
			}
		}
		catch (Exception e) {}
		isConnected = false;
	}
	
	public void convert(File inputFile, File outputFile) throws Exception
	{
		if(!isConnected)
		{
			connect();
		}
		try
		{
            if(debug)
            {
                System.err.println("converting inputFile="+inputFile);
            }
            converter.convert(inputFile, outputFile);
		}
		catch (Exception e)
		{
            if(debug)
            {
                e.printStackTrace();
            }
			// An empty output left by a failed conversion is deleted before the exception is
			// rethrown; a partially written non-empty file is kept.
			if(outputFile.exists() && outputFile.length()==0)
			{
				outputFile.delete();
			}
			throw e;
		}
	}
	
	public static final void main(String[] args) throws Exception
	{
		String input = null;
		String output = null;
		DocumentConverter conv = new DocumentConverter();
		for (int i = 0; i < args.length; i++)
        {
            // Each valued flag consumes the next argument only when one exists; a trailing "-h"
            // with no value is ignored.
            if ("-h".equals(args[i]) && i < args.length - 1)
            {
                i++;
                conv.host = args[i];
            }
            else if ("-p".equals(args[i]) && i < args.length - 1)
            {
                i++;
                conv.port = Integer.parseInt(args[i]);
            }
            else if ("-i".equals(args[i]) && i < args.length - 1)
            {
                i++;
                input = args[i];
            }
            else if ("-o".equals(args[i]) && i < args.length - 1)
            {
                i++;
                output = args[i];
            }
            else if ("-d".equals(args[i]))
            {
                conv.debug = true;
            }
            else if ("-?".equals(args[i]))
            {
                System.err.println("usage: DocumentConverter [-h host][-p port] -i inputFile [-o outputFile]");
            }
        } 
		if(input == null)
		{
            System.err.println("usage: DocumentConverter [-h host][-p port] -i inputFile [-o outputFile]");
            return;
		}
		// The last extension is replaced by ".pdf": "report.docx" gives "report.pdf", and "notes"
		// with no dot gives "notes.pdf".
		if(output == null)
		{
			int pos = input.lastIndexOf('.');
			if(pos == -1)
			{
				output = input+".pdf";
			}
			else
			{
				output = input.substring(0,pos)+".pdf";
			}
		}
		File inputFile = new File(input);
		if(!inputFile.exists() || !inputFile.isFile())
		{
			System.err.println(inputFile.getAbsolutePath()+" is not a file");
			return;
		}
		File outputFile = new File(output);
		try
		{
		    long t0 = System.currentTimeMillis();
            conv.connect();
            conv.convert(inputFile, outputFile);
			conv.disconnect();
			System.err.println("converted in "+(System.currentTimeMillis()-t0)+" ms.");
		}
		catch (OpenOfficeException e) 
		{
			String s = e.getMessage();
			if(s==null)
			{
                s = e.toString();
            }
			else
			{
	            String err = "com.artofsolving.jodconverter.openoffice.connection.OpenOfficeException:";
	            int idx = s.indexOf(err);
	            // The exception class name is removed from the message only when it appears after
	            // the first character, leaving the surrounding text, so "x
	            // com...OpenOfficeException: y" becomes "x  y".
	            if(idx>0)
	            {
	                s = s.substring(0,idx)+s.substring(idx+err.length());
	            }
			}
			System.err.println("Error : "+s);
			if(conv.debug)
			{
				e.printStackTrace();
			}
			
		}
		catch (IllegalArgumentException e) 
		{
			System.err.println(e.toString());
			if(conv.debug)
			{
				e.printStackTrace();
			}
		}
	}
}
