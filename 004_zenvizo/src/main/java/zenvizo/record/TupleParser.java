/*
 * Splits a text payload into lines and turns each line into a key/value entry on a DOM-backed
 * mapped record, with record metadata and caller properties choosing how lines are split and
 * trimmed. A line is split at the first delimiter if one is set, else at a fixed position, else at
 * the xmd-position of the first child element whose name prefixes it. An optional first line
 * becomes a record-header element. When the record already has elements, an unknown key makes
 * parsing skip the line, store it as record-footer and stop, or stop and rewind. The consumed
 * character count goes to the record's length attribute, and the result reports whether anything
 * was stored.
 */
package zenvizo.record;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
* Parses JMS message - reads values from the JMS Message and
* stores into the appropriate RecordElement
*
* History<br>
* 30/06/15<br>
* Added trim-spaces to control the trim, as before it was always donne<br>
* If trim-spaces isn't set to false, it is consiedered true, as before<br>
* 24/07/15<br>
* Added trim which if false (default true, as before) empty values are not discarded<br>
* 08/09/15<br>
* Added ignore-unknown property<br>
**/
@ClassVersion(date={"30/06/2015","24/07/2015","08/09/2015","27/10/2020"},reason={"Added trim-spaces to control the trim, as before it was always donne","If trim-spaces isn't set to false, it is consiedered true, as before",
"Added trim which if false (default true, as before) empty values are not discarded","Added ignore-unknown property"})
public class TupleParser extends TupleProcessor
	implements RecordParser
{
	public TupleParser() { super(); }
	@Override
	public boolean parse(Object data, DomRecord record, Properties prop)
		throws MissingResourceException,ParseException
	{
        // The record may arrive as the mapped or the indexed view; both are resolved so name
        // lookups go through the mapped view and positional access through the indexed one.
        DomRecordImpl xrec = (DomRecordImpl)record;
		DomMappedRecordImpl xmr = null;
		DomIndexedRecordImpl xir = null;
		if(xrec instanceof DomMappedRecordImpl)
		{
			xmr = (DomMappedRecordImpl)xrec;
			xir = (DomIndexedRecordImpl)xmr.getIndexedRecord();
		}
		else
		{
			xmr = new DomMappedRecordImpl((Node)(xrec.getRaw()));
			xir = (DomIndexedRecordImpl)xrec;
		}
		DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
		String encoding = md.getProperty("encoding");
		// The encoding property names a CharacterSetMap class that is instantiated to obtain a
		// charset name; any load or instantiation failure is rethrown as MissingResourceException
		// carrying the metadata key.
		if(encoding != null)
		{
			try
			{
				CharacterSetMap coder = null;
				coder = (CharacterSetMap)Class.forName(encoding).newInstance();
				encoding = coder.getCharsetName();
			}
			catch(Exception e)
			{
				throw new MissingResourceException(e.toString(),encoding,md.getKey());
			}
		}
		// Defaults to true and turns false when either the caller properties or the metadata say
		// "false"; a "false" in one source wins even if the other says "true".
		boolean trimSpaces = true;
		if((prop != null && prop.getProperty("trim-spaces") != null) || md.getProperty("trim-spaces") != null)
		{
			if((prop != null && "false".equals(prop.getProperty("trim-spaces"))) || "false".equals(md.getProperty("trim-spaces")))
			{
				trimSpaces = false;
			}
		}
		// Same rule as trim-spaces; when false, a line without a separator gets an empty value
		// instead of none, and empty values are stored rather than dropped.
		boolean trim = true;
		if((prop != null && prop.getProperty("trim") != null) || md.getProperty("trim") != null)
		{
			if((prop != null && "false".equals(prop.getProperty("trim"))) || "false".equals(md.getProperty("trim")))
			{
				trim = false;
			}
		}
		// parse-trace and ignore-unknown stay off unless either source sets them to exactly
		// "true".
		boolean trace = (prop != null && "true".equals(prop.getProperty("parse-trace"))) || "true".equals(md.getProperty("parse-trace"));
		boolean ignoreUnknown = (prop != null && "true".equals(prop.getProperty("ignore-unknown"))) || "true".equals(md.getProperty("ignore-unknown"));
		if(trace)
		{
			System.err.println(xir.getRecordName()+"-start-parse len "+((String)(data)).length()+" ["+(String)data+"]");
		}
        String lineSep = md.getProperty("line-separator");
        if (lineSep == null)
            lineSep = "${nl}";
        // A literal newline or CRLF separator is mapped to the ${nl} token, which is also the
        // default, so MessageParser always receives one form for a line break.
        if (("\n").equals(lineSep) || ("\r\n").equals(lineSep))
            lineSep = "${nl}";
		String[] separator = (String[]) md.get("delimiter");
		String delim = null;
		// Only the first configured delimiter is used, and an empty one counts as none so the
		// position split can apply.
		if(separator != null && separator.length > 0)
		{
			delim = separator[0];
			if(delim.length() == 0)
			{
				delim = null;
			}
		}
		if(trace)
		{System.err.println("meta-data "+md);
			System.err.println("delim ["+delim+"] line-sep ["+lineSep+"]");
		}
		// Taken before parsing, so the prefix scan below only covers elements present at the
		// start.
		int size = xmr.size();
		int extractedLength = 0;
		int position = 0;
		int length = 0;
		String val = null;
		val = (String)md.get("position");
		// Blank values leave position and length at 0; a non-numeric value throws
		// NumberFormatException.
		if(val != null && val.trim().length() > 0)
		{
			position = Integer.parseInt(val);
		}
		val = (String)md.get("length");
		if(val != null && val.trim().length() > 0)
		{
			length = Integer.parseInt(val);
		}
		boolean header = ((String)md.get("header")) != null;
		boolean footer = ((String)md.get("footer")) != null;
		if(trace)
		{
			System.err.println("value-position ["+position+"] value-length ["+length+"] header "+header+" footer "+footer+" size "+xir.size());
		}
		// True when the record already has child elements; only then can an unknown key skip a
		// line or end parsing, otherwise unknown keys are added as new entries.
		boolean recognize = xir.size() > 0;
		MessageParser sp = new MessageParser((String)data,lineSep);
		boolean didSomething = false;
		int i = 0;
		while(sp.hasNext())
		{
			String key   = null;
			String value = null;
			String so = (String)(sp.next());
			int parsedLength = sp.getLastParsedLength();
			if(trace)
			{
				System.err.println("  parse ["+so+"] len "+parsedLength+" consumed "+(extractedLength+parsedLength));
			}
			// Blank lines count as consumed but store nothing; they still advance i, so a blank
			// first line means no later line is taken as header.
			if(so == null || so.trim().length() == 0)
			{
				extractedLength += sp.getLastParsedLength(); //skip
			}
			else
			{
				extractedLength += parsedLength; //save
				// The whole first line is stored as record-header, created from the owning
				// document if absent, and placed at index 0 of the indexed view.
				if(i == 0 && header)
				{
					DomDataImpl dd = (DomDataImpl)xmr.get("record-header");
					if(dd == null)
					{
						Document doc = xmr.getDocument();
						dd = new DomDataImpl(doc.createElement("record-header"));
					}
					dd.setValue(so);
					xir.add(0,dd);
					didSomething = true;
				}
				else
				{
					// With delimiter "=", "name= Bob " gives key "name" and value " Bob ", trimmed
					// to "Bob" when trimSpaces is on; "flag" with no "=" gives key "flag" and a
					// null value, or "" when trim is false.
					if(delim != null)
					{
						int idx = so.indexOf(delim);
						if(idx == -1)
						{
							key = so;
							if(!trim)
							{
								value = "";
							}
						}
						else
						{
							key = so.substring(0,idx);
							value = so.substring(idx+delim.length());
						}
					}
					else if(position > 0)
					{
						if(so.length() > position)
						{
							key = so.substring(0,position);
							value = so.substring(position);
						}
						else
						{
							key = so;
							if(!trim)
							{
								value = "";
							}
						}
					}
					if(trace)
					{
						System.err.println("\t\t"+key+"="+value);
					}
					// The first element whose name prefixes the line must carry both xmd-position
					// and xmd-length to split it at xmd-position; otherwise, or if no element
					// matches, IllegalArgumentException is thrown.
					if(key == null)
					{
						for(int j = 0; j<size; j++)
						{
							DomElementImpl dd = (DomElementImpl)xir.get(j);
							String name = dd.getElementName();
							if(so.startsWith(name))
							{
								val = dd.getAttribute("xmd-position");
								if(val != null)
								{
									int pos = Integer.parseInt(val);
									val = dd.getAttribute("xmd-length");
									if(val != null)
									{
										int len = Integer.parseInt(val);
										key = so.substring(0,pos);
										value = so.substring(pos);
									}
								}
								if(value == null)
								{
									throw new IllegalArgumentException("Can't parse "+so);
								}
								break;
							}
						}
						if(value == null)
						{
							throw new IllegalArgumentException("Can't parse "+so);
						}
					}
					key = key.trim();
					if(value != null && trimSpaces)
					{
						value = value.trim();
					}
					DomDataImpl dd = null;
					// A lookup that throws is handled the same as a key that is not found.
					try
					{
						dd = (DomDataImpl)xmr.getFirst(key);
					}
					catch(Exception e)
					{
					}
					if(dd == null)
					{
						if(trace)
						{
							System.err.println("Element not found for "+key+" on "+xmr.getRecordName());
						}
						// The footer branch keeps the line's length in the count, while the plain
						// stop subtracts it so the length attribute covers only the lines before
						// the unknown one.
						if(recognize)
						{
							if(ignoreUnknown)
							{
								if(trace)
									System.err.println("Unknown element '"+key+"' ignored");
								// Skipping via continue also bypasses the i++ at the loop's end.
								continue;
							}
							if(footer)
							{
								dd = (DomDataImpl)xmr.get("record-footer");
								if(dd == null)
								{
									dd = (DomDataImpl)xmr.addData("record-footer");
								}
								dd.setValue(so);
								didSomething = true;
								break; //that's all for now
							}
							extractedLength -= parsedLength; //rewind
							if(trace)
							{
								System.err.println("Rewind to "+extractedLength);
							}
							break;
						}
					}
					if(trace)
					{
						System.err.println("\tadded "+key+"=["+value+"]");
					}
					// Empty values are stored only if trim or trimSpaces is off. A found element
					// without a value receives it; one already holding a value is cloned under the
					// same name, so a repeated key yields repeated elements.
					if(value != null)
					{
						if(value.length() > 0 || !trim || !trimSpaces) // skip if empty and trimSpaces and trim
						{
							didSomething = true;
							if(dd == null)
							{
								xmr.put(key,value);
							}
							else
							{
								if(dd.getValue() == null)
								{
									dd.setValue(value);
								}
								else
								{
									DomDataImpl copy = (DomDataImpl)dd.clone();
									copy.setValue(value);
									xmr.add(dd.getName(),copy);
								}
							}
						}
					}
				}
			}
			i++;
		}
		// Counts every consumed line, blank and ignored ones included, up to any rewind.
		xrec.setAttribute("length",Integer.toString(extractedLength));
		if(trace)
		{
			System.err.println(record.getRecordName()+"-end extracted "+extractedLength+" record-size "+xrec.size());
		}
		// The record is marked changed only when at least one value, header or footer was stored.
		if(didSomething)
		{
            xrec.touch();
		}
		return didSomething;
	}
}
