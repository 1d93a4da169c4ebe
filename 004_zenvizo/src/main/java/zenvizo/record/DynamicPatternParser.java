/*
 * Fills a record's data entries from a fixed-layout String or byte array, recursing into nested
 * records. parse walks the indexed record's entries in order with a two-slot cursor: info[0] is
 * the running offset and info[1] an end bound taken from the next entry's position. extract cuts
 * each entry's slice and advances that cursor. Nested records get their position and length from
 * getFirstPosition and getRecordLength, which are stored as xmd-position and xmd-length, and their
 * slice is handed to the parser named in their own meta data. Leaf values are trimmed of padding,
 * the record is validated, and the summed slice lengths are stored as its length attribute.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.StringUtility;

public class DynamicPatternParser extends PatternProcessor implements RecordParser
{
    @Override
    public boolean parse(Object data, DomRecord record, Properties prop)
    throws MissingResourceException, ParseException 
    {
	boolean extracted = false;
	boolean first = false;
      
	// A mapped record is parsed through its indexed view, so the order of entries comes from the
	// indexed record.
	DomRecordImpl    xrec = (DomRecordImpl)record;
	DomIndexedRecordImpl xir = null; 
	if (xrec instanceof DomIndexedRecordImpl) xir = (DomIndexedRecordImpl)xrec;
	else                                      
	    xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();
	
	DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
	
	int[] info = new int[2];
	// Defaults are offset 0 and no end bound (-1) when the meta data gives no record-position or
	// record-length.
	String val = md.getProperty("record-position");
	if (val!=null) info[0] = Integer.parseInt(val); else info[0]=0;
	val = md.getProperty("record-length");
	if (val!=null) info[1] = Integer.parseInt(val); else info[1]=-1;
	// The encoding property names a CharacterSetMap class, not a charset; the class is
	// instantiated only to look up the charset name used later to decode byte slices. Any failure
	// becomes a MissingResourceException carrying the meta data key.
	String encoding = md.getProperty("encoding");
	if (encoding != null)
	{
	    try
	    {
		CharacterSetMap coder = null;
		coder = (CharacterSetMap)(Class.forName(encoding)).newInstance();
		encoding = coder.getCharsetName();
	    }
	    catch (Exception e)
	    {
		throw new MissingResourceException( e.toString(), encoding, md.getKey() );
	    }
	}
	
	// Tracing is on when either the caller's properties or the record's meta data set parse-trace
	// to true.
	boolean trace = "true".equals(prop.getProperty("parse-trace")) || "true".equals(md.getProperty("parse-trace"));
	if (trace) 
	{
	    System.err.println(record.getRecordName()+"-start ["+data+"]"); 
            System.err.println("properties "+prop);
            System.err.println("meta "+md);
	}
	int size = xir.size();
	int extractedLength = 0;

	// allows-truncate from the meta data only applies at this level;
	// sub-records are parsed with the original properties
	Properties pall = new Properties(); pall.putAll(prop); 
        if (md.getProperty("allows-truncate")!=null) pall.put("allows-truncate",md.getProperty("allows-truncate"));
	for (int i=0;i<size;i++)
	{
	    DomElementImpl component = (DomElementImpl)xir.get(i);
	    int pos = -1, len = -1;
	    // Nested records have their position and length computed from their meta data or children
	    // and stored as attributes before extraction.
	    if (component instanceof DomIndexedRecordImpl)
	    {
		pos = getFirstPosition((DomIndexedRecordImpl)component);
		len = getRecordLength((DomIndexedRecordImpl)component);
		component.setAttribute("xmd-position",Integer.toString(pos));
		component.setAttribute("xmd-length",Integer.toString(len));
	    }
	    else
	    {
		// Leaf entries must carry numeric xmd-position and xmd-length attributes; a missing or
		// non-numeric one makes parseInt throw a NumberFormatException.
		pos = Integer.parseInt(component.getAttribute("xmd-position"));
		len = Integer.parseInt(component.getAttribute("xmd-length"));
	    }
	    // A positive position on the first entry shifts the start offset: with record-position 0
	    // and first position 5, reading begins at 5.
	    if (i==0 && pos>0) 
	    {
		info[0] += pos;
	    }
	    // Only an entry without a length that is not the last one gets an end bound, the next
	    // entry's positive xmd-position. Example: info[0]=4 and a next position of 10 give a slice
	    // from 4 to 10. In every other case info[1] is set to -1, which replaces any record-length
	    // read above.
	    if (len<0 && i<size-1)
	    {
		DomElementImpl next = (DomElementImpl)xir.get(i+1);
		val = next.getAttribute("xmd-position");
		info[1] = -1;
		if (val!=null)
		{
		    int np = Integer.parseInt(val);
		    if (np>0) info[1] = np;
		}
	    }
	    else
	    {
		info[1] = -1;
	    }
	    Object s = null;
	    try
	    {
		// Any exception from extraction, such as a slice past the end without allows-truncate, is
		// rethrown below as a ParseException naming the 1-based entry and an offset.
		s = extract(data,info,component,pall,pos,len);
		// Byte input is counted by its array length and text by its string length; any other
		// result is reported as a parse error of the entry.
		extractedLength += (s instanceof byte[]) ? ((byte[])s).length : ((String)s).length();
		if (trace) System.err.println("\textracted ["+s+"] "+extractedLength);
	    }
	    catch (Exception e) 
	    { 
		String name = null;
		if (component instanceof DomIndexedRecordImpl)
		     name = ((DomIndexedRecordImpl)component).getRecordName();
		else name = ((DomDataImpl)component).getName();
		// without a fixed position, report the current offset
		int idx = pos<0 ? info[0] : pos;
		ParseException pax 
		  = new ParseException("Parse error in entry "+(i+1)+" ("+name+")",idx);
		pax.initCause(e);
		throw pax;
	    }
	    if (component instanceof DomIndexedRecordImpl)
	    {
		DomIndexedRecordImpl sub = (DomIndexedRecordImpl)component;
		DomMetaDataImpl submd = (DomMetaDataImpl)sub.getMetaData();
		// A sub-record without a parser of its own is parsed by this same class, so nesting
		// recurses to any depth; the parser is created by reflection and receives the caller's
		// original properties.
		String parser = submd.getParser();
		if (parser==null) parser = this.getClass().getName();
		RecordParser extractor = null;
		try
		{
		    extractor = (RecordParser)(Class.forName(parser)).newInstance();
		    if (trace) submd.putProperty("parse-trace","true");
		    extractor.parse(s,sub,prop);
		    // The text counted above already covers the sub-record.
		    if (trace) submd.remove("parse-trace");
		}
		catch (ClassNotFoundException e)
		{
		    throw new MissingResourceException( e.toString(), parser, md.getKey() );
		}
		catch (IllegalAccessException e)
		{
		    throw new MissingResourceException( e.toString(), parser, md.getKey() );
		}
		catch (InstantiationException e)
		{
		    throw new MissingResourceException( e.toString(), parser, md.getKey() );
		}
	    }
	    else
	    { 
		// Leaf values lose the entry's padding character on the side opposite their justification:
		// trimLeft for right-justified values, trimRight for all others.
		char pad = DomMetaDataImpl.toCharAttribute(component.getAttribute("xmd-padding")); 
		String v = null;
		String justify = component.getAttribute("xmd-justify");
                if (s instanceof String) 
		{
		    if ("right".equals(justify)) v = StringUtility.trimLeft((String)s,pad);
		    else v = StringUtility.trimRight((String)s,pad);
                }
		else 
                if (s instanceof byte[]) 
		{
		    // Byte slices are decoded with the resolved charset; if the JVM does not support it,
		    // the platform default charset is used instead.
		    if (encoding != null) 
		    {
			try { v = new String((byte[])s,encoding); }
			catch (UnsupportedEncodingException x)
			{
			    v = new String((byte[])s);
			}
		    }
		    else { v = new String((byte[])s); }
		    if ("right".equals(justify)) v = StringUtility.trimLeft(v,pad);
		    else v = StringUtility.trimRight(v,pad);
                }
		else
		{
		    ((DomDataImpl)component).setValue(s); 
		    // Slices of other types are stored without trimming; v is still null here, so the
		    // trace prints null, and the entry skips setting extracted.
		    if (trace) System.err.println("\t"+component.getElementName()+" ["+v+"]");
                    continue;
                }
                ((DomDataImpl)component).setValue(v); 
		if (trace) 
		{
		    System.err.println("\t"+component.getElementName()+" ["+v+"]");
		}
            }
            // extracted becomes true once any entry, whether a nested record or a text or byte
            // value, reaches this point.
            extracted = true;
        }
	if (trace) System.err.println(record.getRecordName()+"-end len "+extractedLength);
	boolean supplementaryFields = false;
	if (first) prop.remove("first-level");
        // Validation runs once over the whole indexed record after every entry is filled, using
        // the caller's properties.
        ValidatorWrap.validateRecord(xir,prop,supplementaryFields);
        // The stored length is the sum of the slice lengths, counted in chars or bytes as
        // extracted, not the final offset.
        record.setAttribute("length",Integer.toString(extractedLength));
        return extracted;
    }

    // Extracts the part of data belonging to one entry; info[0] is the running
    // offset, info[1] the end bound given by the next entry (-1 when none).
    private Object extract(Object data, int[] info, DomElementImpl rec, Properties p, int pos, int len)
    {
	String s = null;
	// No fixed position: read from the running offset. Example: data "ABCDEF" with info[0]=2 and
	// len=3 gives "CDE" and sets info[0] to 5; a len of zero or less takes the rest.
	if (pos<0)
	{
	    if (data instanceof String)
	    {
		try
		{
		    if (len>0) s = ((String)data).substring(info[0],info[0]+len); 
		    else { s = ((String)data).substring(info[0]); len=s.length(); }
		    info[0] += len;
		    return s;
		}
                catch (StringIndexOutOfBoundsException sie)
                {
                    // With allows-truncate, a slice running past the end yields whatever remains,
                    // possibly empty, and the offset moves by that amount, so later entries read
                    // empty strings instead of failing.
                    if (p!=null && "true".equals(p.getProperty("allows-truncate")))
                    {
                        if (((String)data).length()>info[0]) s = ((String)data).substring(info[0]); 
                        else s = "";
                        len=s.length(); 
                        info[0] += len;
                        return s;
                    }
                    else throw sie;
                }
            }
            else 
            if (data instanceof byte[])
            {
		// Byte data has no truncate handling; an out-of-range slice makes arraycopy throw, which
		// parse reports as a parse error.
		if (len<=0) len = ((byte[])data).length - info[0];
                byte[] buf = new byte[len];
                System.arraycopy(data,info[0],buf,0,len);
		info[0] += len;
                return buf;
            }
        }
	else
	if (len<=0)
	{
	    // Fixed position but no length: slice from the offset up to the look-ahead bound; an
	    // info[1] of 1 or less takes the rest without moving the offset.
	    if (data instanceof String)
	    {
		try
		{
		    if (info[1]<=1) s = ((String)data).substring(info[0]);
		    else 
		    {
			s = ((String)data).substring(info[0],info[1]);
			info[0] += info[1]-info[0];
		    }
		    return s;
		}
                catch (StringIndexOutOfBoundsException sie)
                {
                    if (p!=null && "true".equals(p.getProperty("allows-truncate")))
                    {
                        if (info[1]==-1) 
                        {
                            s = "";
                            // With no end bound, truncation returns the empty string just assigned.
                            return s;
                        }
                        if (((String)data).length()>info[0]) 
                        {
                            s = ((String)data).substring(info[0]); 
                            info[0] += info[1]-info[0];
                        }
                        else s = "";
                        return s;
                    }
                    else throw sie;
                }
            }
            else 
            if (data instanceof byte[])
            {
		// Byte slices run to the end of the data when there is no bound, otherwise they stop at
		// the bound.
		if (info[1]==-1) len = ((byte[])data).length - info[0];
		else len = info[1] - info[0];
                byte[] buf = new byte[len];
                System.arraycopy(data,info[0],buf,0,len);
		info[0] += len;
                return buf;
            }
        }
        else
        {
	    // With a fixed position and length the offset grows by len before slicing.
	    info[0] += len;
	    if (data instanceof String)
	    {
		try
		{
		    // The fixed position, not the running offset, selects the slice: pos 10 and len 4 give
		    // chars 10 to 13.
		    return ((String)data).substring(pos,pos+len);
                }
                catch (StringIndexOutOfBoundsException sie)
                {
                    if (p!=null && "true".equals(p.getProperty("allows-truncate")))
                    {
                        if (((String)data).length()>pos) s = ((String)data).substring(pos); 
                        else s = "";
                        return s;
                    }
                    else throw sie;
                }
            }
            else 
            if (data instanceof byte[])
	    {
		byte[] buf = new byte[len];
                System.arraycopy(data,pos,buf,0,len);
                return buf;
            }
        }
	// Data that is neither a String nor a byte[] is returned whole for the entry.
	return data;
    }
    
    /**
     * getFirstPosition
     */
    public static int getFirstPosition(DomIndexedRecordImpl rec)
    {
	// A non-negative record-position in the meta data wins; otherwise only the first entry
	// decides, by recursion if it is a nested record or by parsing its position attribute. A
	// record with no entries gives -1.
	DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
	String val = md.getProperty("record-position");
        if (val!=null) 
        {
            int pos = Integer.parseInt(val);
            if (pos>=0) return pos;
        }

	int sz = rec.size();
	for (int i=0;i<sz;i++)
	{
	    DomElementImpl el = (DomElementImpl)rec.get(i);
	    if (el instanceof DomIndexedRecordImpl) return getFirstPosition((DomIndexedRecordImpl)el);
	    val = el.getAttribute("position");
	    return Integer.parseInt(val);
	}
	return -1;
    }
    
    /**
     * getRecordLength
     */
    public static int getRecordLength(DomIndexedRecordImpl rec)
    {
	// A non-negative record-length wins; otherwise entry lengths are summed recursively. Example:
	// leaves of length 3 and 4 give 7, while a direct leaf with no length attribute or a negative
	// one makes the result -1.
	DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
	String val = md.getProperty("record-length");
        if (val!=null) 
        {
            int len = Integer.parseInt(val);
            if (len>=0) return len;
        }

	int sz = rec.size();
	int res = 0;
	for (int i=0;i<sz;i++)
	{
	    DomElementImpl el = (DomElementImpl)rec.get(i);
	    if (el instanceof DomIndexedRecordImpl)
	    {
		res += getRecordLength((DomIndexedRecordImpl)el);
            }
            else
            {
		val = el.getAttribute("length");
		if (val==null) return -1;
		int len = Integer.parseInt(val);
		if (len<0) return -1;
		res += len;
	    }
	}
	return res;
    }
}
