/*
 * Reads INI-style text made of "key=value" lines and "[section]" headers into the matching entries
 * of an existing record, and writes a record back out as the same kind of text. A section name
 * maps to an entry named "_name_", so parse and assemble mirror each other. parse changes only
 * entries that already exist in the record and whose value differs from the input. It calls touch
 * on the record and returns true only if at least one value changed. Both methods reset the shared
 * debug flag from the "assemble-trace" property.
 */
package zenvizo.record;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;

import org.w3c.dom.Node;

public class ConfigFileParserAssembler implements RecordParser, RecordAssembler
{
	/**
	 * Overwritten at the start of every parse and assemble call, from the caller's properties or
	 * from the record metadata.
	 */
	boolean debug ;
	
	public boolean parse(Object data, DomRecord record, Properties prop) throws MissingResourceException, ParseException
	{
		DomRecordImpl xrec = (DomRecordImpl)record;
		DomMappedRecordImpl xmr = null;
		// Lookup by name needs the mapped view, so a plain record is wrapped around its raw DOM
		// node.
		if (xrec instanceof DomMappedRecordImpl)
			xmr = (DomMappedRecordImpl)xrec;
		else
			xmr = new DomMappedRecordImpl((Node)xrec.getRaw());
		// trace ?
		DomMetaDataImpl xmd = (DomMetaDataImpl)xmr.getMetaData();
		// prop must not be null, because getProperty is called on it directly.
		debug = "true".equals(prop.getProperty("assemble-trace")) || "true".equals(xmd.getProperty("assemble-trace"));

		// A String is used as is, a byte[] is decoded with the platform default charset, and any
		// other object goes through toString; null data returns false and leaves the record
		// untouched.
		String input = null;
		if (data instanceof String)
			input = (String)data;
		else
			if (data instanceof byte[])
				input = new String((byte[])data);
			else
				if (data != null)
					input = data.toString();
		if (input == null)
			return false;

		boolean didSomething = false;
		int nbline = 0;
		try
		{
			LineNumberReader lnr = new LineNumberReader(new StringReader(input));
			String line;
            while ((line=lnr.readLine()) != null)
            {
                // Skipped lines are counted too, so nbline follows the input line numbers in the
                // trace and in the ParseException offset.
                nbline++;
                if (line.trim().length() == 0)
                {
                	if (debug)
                    		System.err.println("skipping empty line");
                   continue;
                }
                // The split is on the first '=', so a value may itself contain '='. For example
                // "url=a=b" gives key "url" and value "a=b".
                int pos = line.indexOf('=');
                // not a key / value pair ?
                if (pos == -1)
                {
                	// section '[xxx]' found ?
                	// search "_xxx_" DomDataImpl instance
                	line = line.trim();
                	// A bare header line clears the value of its section entry to the empty
                	// string, but only when that value is not already empty.
                	if (line.startsWith("[") && line.endsWith("]"))
                	{
	                	// For example "[db]" becomes the entry name "_db_".
	                	String key = "_"+line.substring(1,line.length()-1)+"_";
	                	try
	                	{
	                		// Lookup failures are printed and swallowed per line, so the remaining
	                		// lines are still applied.
	                		DomDataImpl dd = (DomDataImpl)xmr.getFirst(key);
	                    	if (debug)
	                    		System.err.println("dd=" + dd);
	                    	if (dd != null && ! "".equals(dd.getValue()))
	                    	{
		                    	if (debug)
		                    		System.err.println("section '" + key +"' set to []");
		                    	dd.setValue("");
        						didSomething = true;
	                    	}
	                	}
	                	catch(Exception x)
	                	{
	                		x.printStackTrace();
	                	}
	                	continue;
                	}
                	else
                	{
		                if (debug)
		                    System.err.println("skipping no-delimiter line");
		                continue; // go to next line...
                	}
                }
                // A key written as "[db]=x" is mapped to "_db_" in the same way as a header.
                String key = line.substring(0,pos).trim();
                // key for sections : "[sssss] => _sssss_
                if (key.startsWith("[") && key.endsWith("]"))
                	key = "_"+key.substring(1,key.length()-1)+"_";
                String value = line.substring(pos+1).trim();

                if (debug)
                    System.err.println("line "+nbline+" : key ["+key+"] = ["+value+"]");

                try
                {
                    // Keys with no matching entry give null and are ignored, and equal values are
                    // left alone, so unchanged input returns false.
                    DomDataImpl dd = (DomDataImpl)xmr.getFirst(key);
                    if (debug)
                    	System.err.println("dd=" + dd);
                    if (dd != null && ! value.equals(dd.getValue()))
                    {
                    	if (debug)
                    		System.err.println("value set to [" + value + "]");
                    	dd.setValue(value);
						didSomething = true;
                    }
                }
                catch(Exception x)
                {
                	x.printStackTrace();
                }
            }
		}
		catch(IOException e)
		{
			// The error offset is the number of lines read before the failure.
			throw new ParseException(e.getMessage(), nbline);
		}
		
        if (didSomething)
        {
   	   		xrec.touch();
        	return true;
        }
        else
        	return false;
	}
	

	public Object assemble(DomRecord record, Properties prop, Object container) throws IllegalArgumentException
	{
		// The entries are walked in indexed order, so the output keeps the record's order.
		DomIndexedRecordImpl xir;
		// Get DomMappedRecord - return underlying IndexedRecord
		if (record instanceof DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir = (DomIndexedRecordImpl)record;
		DomMetaDataImpl xmd = (DomMetaDataImpl)xir.getMetaData();
		debug = "true".equals(prop.getProperty("assemble-trace")) || "true".equals(xmd.getProperty("assemble-trace"));

		StringBuffer sb = null;
		// A given container must be a StringBuffer; text is appended after its existing content,
		// and the whole buffer is returned.
		if (container != null)
			sb = (StringBuffer)container;
		else
			sb = new StringBuffer();
		String lineSep = "\r\n"; // MS windows
		
		int size = xir.size();
		for (int i=0; i<size; i++)
		{
			DomDataImpl data = (DomDataImpl)xir.get(i);
			String key = data.getName();
			// An entry named "_x_" is written as a "[x]" header line with no value, which parse
			// maps back to the same entry.
			if (key.startsWith("_") && key.endsWith("_"))
			{
				key = "["+key.substring(1,key.length()-1)+"]";
				if (debug)
					System.err.println("add section '" + key +"'");
				sb.append(key).append(lineSep);
			}
			else
			{
				// null converted to empty string
				String value = (String)data.getValue();
				if (value == null)
					value = "";
				if (debug)
					System.err.println("add key '" + key +"'='" + value + "'");
				sb.append(key).append("=").append(value).append(lineSep);
			}
		}
		
		return sb.toString();
	}
}
