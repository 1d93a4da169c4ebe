/*
 * Parses a flat String or byte[] record into a DOM-backed indexed record by slicing the data for
 * each component, using positions and lengths held in element attributes and metadata properties.
 * parse first resolves the start offset, the encoding and the truncation option. It then walks the
 * components in order, taking each slice from extract, which shares a two-int cursor array with
 * the loop. Sub-records are handed with their slice to another RecordParser, this class by
 * default, while fields are trimmed of padding, decoded and stored. getFirstPosition and
 * getRecordLength compute a sub-record's offset and size from its metadata or its components, and
 * tracing to standard error follows the parse-trace and parse-level properties.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Extracts records according to the pattern and options defined in xml-dom-metadata file.
 * If the value of <i>record-position</i> is a negative number, the value for each subrecord is 
 * used to match the position of each item to process. The start position of subrecords must be >= 0.
 *  
 */
@ClassVersion(
		date={"03/05/2011", "27/02/2017", "28/02/2017"},
               reason={"The encoding property can ba a class name or charset name", 
	"correction : error when getting first position of a subrecord, now adding the current field position to the record position", 
	"correction : error when the first position of the record was > 0, now adding delta when parsing fields. Sub-records CANNOT start at position > 0"})
public class PatternParser extends PatternProcessor implements RecordParser
{
	@Override
	public boolean parse(Object data, DomRecord record, Properties prop)
			throws MissingResourceException,ParseException
	{
		boolean extracted = false;
		boolean first = false;
		
		// The record may be the mapped form; its indexed record holds the ordered components that
		// are parsed.
		DomRecordImpl xrec = (DomRecordImpl)record;
		DomIndexedRecordImpl xir = null;

		if (xrec instanceof DomIndexedRecordImpl)
			xir = (DomIndexedRecordImpl)xrec;
		else
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();
		
		DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
		
		int level = 0;
		
		try {
			// The nesting depth is used only to indent trace output; a missing or non-numeric
			// value leaves it at 0.
			level = Integer.parseInt(prop.getProperty("parse-level"));
		} catch (Exception e) {
		}
		
		// Tracing is turned on either by the caller's properties or by this record's metadata;
		// nested calls set both below.
		boolean trace = "true".equals(prop.getProperty("parse-trace")) ||
		"true".equals(md.getProperty("parse-trace"));
		
		
		if (trace)
		{
			tab(level);
			System.err.println(record.getRecordName()+"-start ["+data+"]");
			tab(level);
			System.err.println("properties "+prop);
			tab(level);
			System.err.println("meta "+md);
			
		}

		if (trace)
		{
			tab(level);
			System.err.println("level:["+prop.getProperty("parse-level")+"]");
		}


		
		// info is the cursor shared with extract, which advances info[0] as it consumes data, so
		// successive sequential components read consecutive slices.
		int[]	info = new int[2];	// info[0] position, info[1] end position
		
		String val = md.getProperty("record-position");

		if (val != null)
			info[0] = Integer.parseInt(val);
		else
			info[0] = 0;
		
		if (trace)
		{
			tab(level);
			System.err.println("record-position:["+info[0]+"] ("+val+")");
		}
		
		
		// record-length is read into info[1] only for the trace, because the loop resets info[1]
		// before every extract.
		val = md.getProperty("record-length");

		if (val != null)
			info[1] = Integer.parseInt(val);
		else
			info[1] = -1;
		
		if (trace)
		{
			tab(level);
			System.err.println("record-length:["+info[1]+"] ("+val+")");
		}

		
		String encoding = md.getProperty("encoding");
		if (trace)
		{
			tab(level);
			System.err.println("encoding:["+encoding+"]");
		}
		// The encoding may name a CharacterSetMap class, whose charset name is then used, or a
		// charset name directly; if neither resolves, encoding becomes null and bytes are decoded
		// with the platform default.
		if (encoding != null)
		{
			// resolve if charset name or coder class
			try
			{
				CharacterSetMap coder = null;
				coder = (CharacterSetMap)Class.forName(encoding).newInstance();
				encoding = coder.getCharsetName();
				
			} catch (Exception e)
			{
				// if not a class ==> is a Charset name?
				try
				{
					Charset.forName(encoding);
				} catch (Exception ee)
				{
					// not valid neither....
					encoding = null;
				}
				
			}
		}
		
		
		//
		// process the sub-records and fields
		//
		
		Object s;
		DomElementImpl component;
		int	size = xir.size();
		DomElementImpl next;
		int extractedLength = 0;
		// A copy of the caller's properties lets the record's allows-truncate setting reach
		// extract without being written back into prop.
		Properties pall = new Properties();
		pall.putAll(prop);
		if (md.getProperty("allows-truncate") != null)
			pall.put("allows-truncate", md.getProperty("allows-truncate"));
		
		// Offset of the whole record; component positions are relative to it and are made absolute
		// below.
		int delta = getFirstPosition(xir);
		
		for (int i=0; i<size; i++)
		{
			component = (DomElementImpl)xir.get(i);
			
			int pos = -1;
			int len = -1;
			
			if (component instanceof DomIndexedRecordImpl)
			{
				// add to positions subrecords here
				pos = getFirstPosition((DomIndexedRecordImpl)component);
				// A sub-record's position is its own first position plus the position declared on
				// its element; e.g. first position 0 and xmd-position 12 give 12, before delta is
				// added.
				pos += Integer.parseInt(component.getAttribute("xmd-position"));
				len = getRecordLength((DomIndexedRecordImpl)component);
				
				// registered here to ensure correct reconstruction 
				component.setAttribute("xmd-position", Integer.toString(pos));
				// Writing the computed values back lets later reconstruction read them from the
				// element.
				component.setAttribute("xmd-length", Integer.toString(len));
			}
			else
			{
				pos = Integer.parseInt(component.getAttribute("xmd-position"));
				len = Integer.parseInt(component.getAttribute("xmd-length"));
			}
			pos += delta;	// make them absolute positions
			
			// When the first component starts after offset 0, the sequential cursor skips to it:
			// with delta 0 and pos 4, info[0] goes from 0 to 4.
			if (i == 0 && pos > 0)
				info[0] += pos;
			
			
			// A component without a length ends where the next component starts, if that one
			// declares a positive position; e.g. next xmd-position 20 and delta 5 give an end of
			// 25. Otherwise -1 means up to the end of the data.
			if (len < 0  && i < size - 1)
			{
				// supports the first next field has a position (position of field) and not zero (=part of a record)
				next = (DomElementImpl)xir.get(i+1);
				val = next.getAttribute("xmd-position");
				info[1] = -1;
				if (val != null)
				{
					int np = Integer.parseInt(val);
					if (np > 0)
						info[1] = np + delta;
				}
			}
			else
				info[1] = -1;
			
			s = null;
			
			try
			{
				if (trace)
				{
					tab(level);
					System.err.println("calling extract: info[0]="+info[0]+" info[1]="+info[1]+" pos="+pos+" len="+len);
					System.err.println("rec:["+component+"]");
					if (data instanceof String)										
						System.err.println("data.length="+((String)data).length());

				}
				// extract returns String or byte[] for those data types; extractedLength sums the
				// characters or bytes of every slice, sub-records included.
				s = extract(data, info, component, pall, pos, len, level);
				if (s instanceof byte[])
					extractedLength += ((byte[])s).length;
				else
					extractedLength += ((String)s).length();
				if (trace)
				{
					tab(level);
					System.err.println("\textracted ["+s+"] "+extractedLength);
				}
				
				
			} catch (Exception e)
			{	
				String name = null;
				if (component instanceof DomIndexedRecordImpl)
					name = ((DomIndexedRecordImpl)component).getRecordName();
				else
					name = ((DomDataImpl)component).getName();
				
				// The error offset is the declared position, or the sequential cursor when the
				// component has none.
				int idx = pos < 0? info[0]: pos;
				ParseException pax = new ParseException("Parse error in entry "+(i+1)+" ("+name+")", 
						idx);
				pax.initCause(e);
				throw pax;
			}

			
			if (component instanceof DomIndexedRecordImpl)
			{
				// parse subrecord
				
				DomIndexedRecordImpl sub = (DomIndexedRecordImpl)component;
				DomMetaDataImpl submd = (DomMetaDataImpl)sub.getMetaData();
				
				// The sub-record's metadata may name a RecordParser class; otherwise this same
				// class parses it recursively, with the slice as its data.
				String parser = submd.getParser();
				
				if (parser == null)
					parser = getClass().getName();
				
				RecordParser extractor = null;
				
				try
				{
					extractor = (RecordParser)Class.forName(parser).newInstance();
					
					if (trace)
					{
						// prop is shared with the nested call, so the trace depth is raised for it
						// and restored afterwards.
						prop.setProperty("parse-level", (level+1)+"");
						submd.putProperty("parse-trace", "true");
					}
					extractor.parse(s, sub, prop);
					
					// The slice length counted above already covers the subrecord.
					
					if (trace)
					{
						prop.setProperty("parse-level", level+"");
						submd.remove("parse-trace");
					}

				} catch (ClassNotFoundException e)
				{
					// Any failure loading or instantiating the parser class is reported as a
					// missing resource named by the class and this record's key.
					throw new MissingResourceException(
							e.toString(), parser, md.getKey());
				} catch (IllegalAccessException e)
				{
					throw new MissingResourceException(
							e.toString(), parser, md.getKey());
				} catch (InstantiationException e)
				{
					throw new MissingResourceException(
							e.toString(), parser, md.getKey());
				}
								
			}
			else
			{
				// Right-justified values lose leading pad characters; all others lose trailing
				// ones.
				char pad = DomMetaDataImpl.toCharAttribute(
						(component.getAttribute("xmd-padding")));
				
				String v = null;
				String justify = component.getAttribute("xmd-justify");
				
				if (s instanceof String)
				{
					if ("right".equals(justify))
						v = StringUtility.trimLeft((String)s, pad);
					else
						v = StringUtility.trimRight((String)s, pad);
				}
				else if (s instanceof byte[])
				{
					// convert
					if (encoding != null)
					{
						try
						{
							v = new String((byte[])s, encoding);
							
						} catch (UnsupportedEncodingException x)
						{
							// If the runtime rejects the charset name, the platform default
							// charset is used.
							v = new String((byte[])s);
						}
					}
					else
						v = new String((byte[])s);
					
					if ("right".equals(justify))
						v = StringUtility.trimLeft(v, pad);
					else
						v = StringUtility.trimRight(v, pad);					
				}
				else
				{
					((DomDataImpl)component).setValue(s);
					
					if (trace)
					{
						tab(level);
						System.err.println("\t"+component.getElementName()+" ["+v+"]");
					}

					// A slice of any other type is stored unchanged and the loop moves on without
					// setting extracted.
					continue;
				}
				
				((DomDataImpl)component).setValue(v);
				
				if (trace)
				{
					tab(level);
					System.err.println("\t"+component.getElementName()+" ["+v+"]");
				}

			}
			
			
			extracted = true;
		}
		
		if (trace)
		{
			tab(level);
			System.err.println(record.getRecordName()+"-end len "+extractedLength);
		}		
		
		boolean supplementaryFields = 
			false;
		
		if (first)
			prop.remove("first-level");
		
		// Validation runs on the indexed record only after all of its components are filled.
		ValidatorWrap.validateRecord(xir, prop, supplementaryFields);
		
		// The total consumed length is stored on the record; e.g. fields of 3 and 5 characters
		// give "8".
		record.setAttribute("length", Integer.toString(extractedLength));
		
		return extracted;
	}

	
	
	/*
	 * info[0] current position in data, info[1] end position or -1
	 */
	private  Object extract(Object data, int[] info, DomElementImpl rec, Properties p,
			int pos, int len, int level)
	{		
		String s = null;
		
		// Three cases: a negative position reads sequentially from the cursor info[0] and advances
		// it; a position with no length reads up to info[1] or to the end; a position with a
		// length reads that fixed slice. Example: pos -1, len 5 and info[0] 10 return characters
		// 10 to 14 and leave info[0] at 15.
		if (pos < 0)
		{
			if (data instanceof String)
			{
				try
				{
					if (len > 0)
					{
						s = ((String)data).substring(info[0],info[0]+len);
					}
					else
					{
						s = ((String)data).substring(info[0]);
						len = s.length();
					}
					
					info[0] += len;
					
					return s;
				} catch (StringIndexOutOfBoundsException sie)
				{
					// With allows-truncate set to "true", a slice running past the end returns the
					// remainder, or "" when the cursor is already beyond the data, instead of
					// throwing.
					if (p != null && "true".equals(p.getProperty("allows-truncate")))
					{
						if (((String)data).length() > info[0])
						{
							s = ((String)data).substring(info[0]);
						}
						else
							s = "";
						
						len = s.length();
						info[0] += len;
						return s;
					}
					else
						throw sie;
				}
				
			}
			else if (data instanceof byte[])
			{
				// For byte arrays a non-positive length takes all bytes remaining from the cursor.
				if (len <= 0)
					len = ((byte[])data).length - info[0];

				byte[] buf = new byte[len];

				System.arraycopy(data, info[0], buf, 0, len);
				
				info[0] += len;
				
				return buf;
			}			
		}
		else if (len <= 0)
		{
			if (data instanceof String)
			{
				try
				{
					// An end position of 1 or less means the rest of the data and leaves the
					// cursor unchanged; otherwise the slice stops at info[1].
					if (info[1] <= 1)
					{
						s = ((String)data).substring(info[0]);
					}
						else
					{
						s = ((String)data).substring(info[0],info[1]);
						// This moves the cursor to info[1].
						info[0] += info[1] - info[0];
					}
					return s;
				} 
				catch (StringIndexOutOfBoundsException sie)
				{
					if (p != null && "true".equals(p.getProperty("allows-truncate")))
					{
						// When truncating with no end position, the result is "" whatever data
						// remains.
						if (info[1] == -1)
						{
							s = "";
							return s;
						}
						else if (((String)data).length() > info[0])
						{
							s = ((String)data).substring(info[0]);
							info[0] += info[1] - info[0];
						}
						else
							s = "";
						
						return s;
					}
					else
						throw sie;
				}
				
			}
			else if (data instanceof byte[])
			{
				if (info[1] == -1)
					len = ((byte[])data).length - info[0];
				else
					len = info[1] - info[0];
				

				byte[] buf = new byte[len];

				System.arraycopy(data, info[0], buf, 0, len);
				
				info[0] += len;
				
				return buf;
			}			
		}
		else
		{
			// The cursor advances by len even though the slice is taken at pos, so a later
			// sequential component follows on from here.
			info[0] += len;
			
			if (data instanceof String)
			{
				try
				{
					return ((String)data).substring(pos,pos+len);
				}
				catch (StringIndexOutOfBoundsException sie)
				{
					if (p != null && "true".equals(p.getProperty("allows-truncate")))
					{
						if (((String)data).length() > pos)
						{
							s = ((String)data).substring(pos);
						}
						else
							s = "";
						
						return s;
					}
					else
						throw sie;
				}				
			}
			else if (data instanceof byte[])
			{
				byte[] buf = new byte[len];

				System.arraycopy(data, pos, buf, 0, len);
				
				return buf;
			}			
		}
		// Data that is neither a String nor a byte[] is returned whole.
		return data;
	}
	
	/**
	 * The first position of this record, either the one declared in <i>record-position</i> or
	 * the position of the first field among its components.
	 */
	public static int getFirstPosition(DomIndexedRecordImpl rec)
	{
		DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
		String val = md.getProperty("record-position");
		
		if (val != null)
		{
			// A non-negative record-position wins; a negative or missing one falls back to the
			// first component, descending into nested sub-records and reading a field's position
			// attribute. A record with no components gives -1.
			int pos = Integer.parseInt(val);
			if (pos >= 0)
				return pos;
		}
			
		// get the first field position
		int sz = rec.size();
		int i=0;
		if (i < sz)
		{
			DomElementImpl el = (DomElementImpl)rec.get(i);
			
			if (el instanceof DomIndexedRecordImpl)
				return getFirstPosition((DomIndexedRecordImpl)el);
			
			val = el.getAttribute("position");
			return Integer.parseInt(val);
		}
		
		return -1;
	}
	
	
	/**
	 * The length of the record, either the one declared in <i>record-length</i> or the sum of
	 * its components. -1 if a field has no valid length.
	 */
	public static int getRecordLength(DomIndexedRecordImpl rec)
	{
		DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
		String val = md.getProperty("record-length");

		if (val != null)
		{
			// A non-negative record-length wins; otherwise field length attributes are summed
			// recursively, e.g. fields of 4 and 6 give 10. A field without a length, or with a
			// negative one, makes the result -1.
			int len = Integer.parseInt(val);
			if (len >= 0)
				return len;
		}
		
		int sz = rec.size();
		int res = 0;
		for (int i=0; i<sz; i++)
		{
			DomElementImpl el = (DomElementImpl)rec.get(i);
			
			if (el instanceof DomIndexedRecordImpl)
			{
				res += getRecordLength((DomIndexedRecordImpl)el);
			}
			else
			{
				val = el.getAttribute("length");
				
				if (val == null)
					return -1;
				
				int len = Integer.parseInt(val);
				
				if (len < 0)
					return -1;
				
				res += len;
			}				
		}		
		
		return res;
	}

	// Indents trace output by one tab per nesting level.
	private void tab(int level)
	{
		for (int i=0; i<level; i++)
			System.err.print("\t");
	}

}
