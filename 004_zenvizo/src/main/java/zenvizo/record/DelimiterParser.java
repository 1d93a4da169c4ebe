package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.Base64Encoder;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ByteArrayParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

@ClassVersion(
		date	= { "06/11/2009", "15/12/2009", "06/01/2010","18/01/2010","20/01/2010",
					"04/09/2013", "29/04/2014"},
		reason	= {"Fix for hl7, hprim delimiters field",
				   "Special processing for HL7 HPRIM separator chars in header segment",
				   "if maxOccurs>1 for the last data field and trim is false and the message contains more values, they are added with the same name as the last field, until the maxOccurs is reached",
				   "maxOccurs wasn't managed if the last field was empty (null) and multiple remained set to 1",
				   "For a process the record key : procName.key so health header test failed",
				   "extractString() when extracting an array of values, the setValue vas made on a wrong index and the values where mixed up. Added trace 'added at the end' ...)",
				   "bug on testing parse-trace, any non null value set it to true"})
/**
 * Breaks up a record according to its delimiters. <BR>
 * Needs "delimiter" definition in the xmd.<BR>
 * May also use "repetitor" definition in the xmd.<BR>
 * May use "escape" and "quote" definitions in the xmd.<BR>
 */
public class DelimiterParser extends DelimiterProcessor implements RecordParser
{
	boolean trace;
/**
 * Fills values in the DomRecord structure from the <I>data</I> parameter
 * @param data must be String or byte[]
 * @param record the DomRecord
 * @param prop properties {"first-level" for first call of the parser chain}
 * @return <code>true</code> if any value was set.
 * @throws java.util.MissingResourceException	from sub parsers
 * @throws java.text.ParseException		when no delimiter is defined, or from sub parsers
 */
@Override
public boolean parse(Object data, DomRecord record, Properties prop) throws MissingResourceException, ParseException
{
DomRecordImpl xrec = (DomRecordImpl) record;
	// Clean up previous values unless called below the first level of a chain
	if (prop ==null || prop.get("first-level") ==null)
		xrec.clearValues();

// "first-level" is set here and removed before returning, so only this call clears values and
// later top-level calls start clean again.
boolean firstLevel=false;
	trace =false;
	if (prop ==null )
	{
		prop	=new Properties ();
		prop.put("first-level","true");
		firstLevel=true;
		// If the prop are null it looks like first level
		xrec.clearValues();
	}
	else if (prop.get("first-level") ==null)
	{	// first-level flag is for first RecordParser in the chain
		prop.put("first-level","true");
		xrec.clearValues();
		firstLevel=true;
	}
	// Only the exact string "true" turns tracing on.
	trace = "true".equals(prop.get("parse-trace"));

	// Is it indexed or mapped ?
DomIndexedRecordImpl xir;
	// A mapped record is parsed through its indexed view; the raw data is copied back afterwards.
	if (xrec instanceof DomIndexedRecordImpl)
		xir = (DomIndexedRecordImpl)xrec;
	else
		xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

boolean result =false;
	if (data instanceof String)
		result =extractString((String)data, xir, prop);
	else if ( data instanceof byte [] )
		result =extractByte((byte[])data, xir, prop);
	else
		return false;
	if (xrec instanceof DomMappedRecordImpl) 
		((DomMappedRecordImpl)xrec).setRaw(xir.getRaw());

	if (firstLevel) 
		prop.remove("first-level");
	return result;
}

private boolean extractString(String data, DomIndexedRecordImpl mir, Properties prop) throws MissingResourceException, ParseException
{
DomMetaDataImpl mmd =(DomMetaDataImpl)mir.getMetaData();
String []separator =null;
String repetitor = null;
String escape =null;
String quote =null;
boolean extracted =false;

	separator = (String [])mmd.get("delimiter");
	boolean hl7 ="true".equals(mmd.get("hl7"));
	boolean hprim ="true".equals(mmd.get("hprim"));
String healthDelimiters =null;
	if (hl7 || hprim)
		healthDelimiters =mmd.getProperty("health-delimiters");

	// When trim is false, extra fields past the last defined one are kept
	boolean trim=true;
	if ("false".equals(mmd.getProperty("trim")) || "false".equals(prop.getProperty("trim")))
		trim =false;

	if (trace)
	{
	String delim =null;
	StringBuffer sb = new StringBuffer ();

		for (int i =0; i < separator.length; i++)
		{
			if (i >0) sb.append(' ');
			sb.append(separator[i]);
		}
		delim =sb.toString();

	String print =data;
	boolean truncated =false;
		if (print.length() >70)
		{
			print =print.substring(0,70);
			truncated =true;
		}
	String healthInfo ="";
		if (hl7 || hprim)
			healthInfo = " "+(hl7 ? "hl7=true":"")+(hprim ? "hprim=true":"")
				+ " health-delimiters=["+healthDelimiters+"]";
		System.err.println("Parser class:"+getClass().toString());
		System.err.println("Start ExtractString "
			+mmd.getRecordKey()+"/"+mir.getRecordName()
			+" delimiter=["+delim+"]"
			+" repetitor="+mmd.getProperty("repetitor")
			+" escape="+mmd.getProperty("escape")
			+" quote="+mmd.getProperty("quote")
			+" healthHeader="+prop.get("healthHeader")
			+" trim="+trim
			+healthInfo
			+" eor ["+StringUtility.escape(mmd.getProperty("endOfRecord"))+"]");
		System.err.print("\t["+print);
		if (truncated)
			System.err.println("...]");
		else
			System.err.println("]");
	}

	// Checked after the trace block, which reads separator.length, so tracing with no delimiter
	// fails with NullPointerException before this exception.
	if (separator ==null || separator.length ==0)
	{
	String k="undefined";
		// Key and name are only for the message; a failure reading them must not hide the missing
		// delimiter.
		try { k=mmd.getRecordKey();} catch (Exception e) {}
	String n="undefined";
		try { n=mir.getRecordName();} catch (Exception e) {}
		throw new ParseException("Record has no defined delimiter"
			+" ["+k+"/"+n+"]", 0);
	}

	escape = mmd.getProperty("escape");

	quote = mmd.getProperty("quote");

	repetitor = mmd.getProperty("repetitor");

	// A health header segment carries its own separator specification
	// right after the segment code :
	//	MSH|^~&|
	//	H|\^&|

int idx=0;	// Field extraction position in data

int size =mir.size();
boolean healthHeader = false;
	if (!healthHeader)
	{
	int off =0;
	String rk = mmd.getRecordKey();
		if (rk ==null)
			rk ="";
		// Only a record key naming HL7 (or HPRIM/HPR) and a segment, whose data starts with the
		// header code, is treated as a header carrying its delimiters.
		if (rk.contains("HL7") && rk.contains("SEG") && data.startsWith("MSH"))
			off =3;
		else if ((rk.contains("HPRIM")||rk.contains("HPR")) && rk.contains("SEG") && data.startsWith("H"))
			off =1;
		if (off >0)
		{
			healthHeader =true;
			// HL7 or Hprim record : delimiters are following the segment code
			separator = new String[3];
			// The specification is read positionally, so the data must hold at least off+5
			// characters; a shorter header throws StringIndexOutOfBoundsException from substring.
			separator[0] = data.substring(off+0,off+1);		//    "|" field delimiter
			separator[1] = data.substring(off+1,off+2);		//    "^" component delimiter
			repetitor	=   data.substring(off+2,off+3);	//    "~" repeat character
			separator[2] = data.substring(off+3,off+4);		//    "&" subcomponent delimiter
			escape		=	data.substring(off+4,off+5);	//		"\" escape character
			// These values are written into the shared metadata, so every later parse of a record
			// with this metadata sees the header's delimiters, not the xmd ones.
			mmd.put("delimiter",separator);
			mmd.put("escape", escape);
			mmd.put("repetitor", repetitor);
			mmd.put("endOfRecord","${nl}");					// newline ends the segment
			if (trace)
				System.err.println("HealthHeader=true"
					+" charOffest="+off
					+" new delimiter sep0="+separator[0]
					+" sep1="+separator[1]
					+" rep="+repetitor
					+" sep2="+separator[2]
					+" esc="+escape
					+" all="+data.substring(off+1,off+5));
			// Patch the header fields only
	DomData dd =(DomData)mir.get(0);
			dd.setValue(data.substring(0,off));				// segment code (MSH or H)
			dd = (DomData) mir.get(1);
			dd.setValue(data.substring(off+1,off+5));		// separator specification
			// Drops the segment code, the five specification characters and the field delimiter
			// after them: for "MSH|^~&\|A" with off 3, data becomes "A" and idx starts at 9,
			// keeping positions relative to the full input.
			data =data.substring(off+6);					// skip the specification and its field delimiter
			idx=off+6;										// now just after the separator spec
			// Clears touch marks so fields 0 and 1 set above do not count as the last touched
			// field for "append".
			mir.resetTouched();								// To get the last touched field !
			if (trace)
			{
				boolean truncated =false;
				String print =data;
				if (print.length() >70)
				{
					print =print.substring(0,70);
					truncated =true;
				}
				System.err.print("\tnew data ["+print);
				if (truncated)
					System.err.println("...]");
				else System.err.println("]");
			}
		}
	}
MessageParser mp = new MessageParser(data,separator[0]);
	mp.setTrace(trace);
	mp.setProperties(mmd);
	// For a health header the escape, quote and repetitor are held back so the first chunk is
	// split only by the field delimiter; they are applied once field 1 is reached.
	if (!healthHeader)							// For a health header these are set past the header field
	{
		mp.setEscape(escape);
		mp.setQuote(quote);
		mp.setRepetitor(repetitor);
	}
String eor=mmd.getProperty("endOfRecord");
	if (eor !=null)
		mp.setEndOfRecord(StringUtility.escape(eor));

int i=0;
	// "append" continues filling a record already partly set; "end" restarts on the last touched
	// field, any other value starts on the field after it.
	if (prop.get("append") !=null)					// Append to existing chunks
	{
		if ("end".equals(prop.get("append")))		// Start at last field set
			i=lastTouchedIndex(mir);
		else										// otherwise start after last field set
			i=lastTouchedIndex(mir)+1;
	}
	else 
	if (healthHeader)
	{
		i=2;
		mp.setEscape(escape);
		mp.setQuote(quote);
		mp.setRepetitor(repetitor);
	}

int multiple =1;
String lastFieldName =null;
	for ( ; i < size && mp.hasNext()  ; i++ )
	{
		// Each chunk is either a single string or an array of occurrences.
		// Subrecords are parsed by their own parser with the remaining delimiters.
Object so = mp.next();
		if (trace)
		{
			System.err.print("Next chunk is ");
			if (so == null)
				System.err.println("null");
			else if (so instanceof String)
				System.err.println("one string ["+so+"]");
			else
				System.err.println(((String[])so).length+" strings");
		}
		if (so == null)
		{	// no more field data
			idx += mp.getLastParsedLength(); 
			break;
		}

		multiple=1;
String []stab =null;			// To handle all occurences consistantly
		if (so instanceof String)
		{	// single chunk
			stab =new String[1];
			stab[0] =(String)so;
		}
		else
			stab =(String[])so;	// array of occurences

		// Field 1 holds the separator specification, so escape and repetition handling only starts
		// after it; the chunk at i==1 was already split without them.
		if (healthHeader && i==1)
		{
			mp.setEscape(escape);
			mp.setQuote(quote);
			mp.setRepetitor(repetitor);
		}
DomElementImpl component =(DomElementImpl)mir.get(i);
		for  (int tsz=0 ; tsz < stab.length; tsz++)
		{
			// A lone empty chunk leaves the field untouched, so its default value survives.
			if (stab.length ==1 && tsz ==0 &&  stab[tsz].length() ==0)
			{	// Empty field : the default value is kept
				if (trace)
				{
				String def ="null";
					if (component instanceof DomDataImpl)
						def =(String)((DomDataImpl)component).getValue();
					System.err.println("   "+mmd.getRecordKey()+"/"+mir.getRecordName()+"["+i+"] "+component.getElementName()+" [null] default ["+def+"]");
				}
				// The last field's maxOccurs is read here too, because a null last field would
				// otherwise leave multiple at 1 and drop the extra values.
				if (i==size-1)
				{	// Even empty, the last field gives the maxOccurs
					// used for supplementary fields
					lastFieldName =component.getElementName();
				String smax =component.getAttribute("maxOccurs");
					if (smax !=null)
					{
						try { multiple=Integer.parseInt(smax);} 
							catch (Exception e) { }
					}
				}
				break;
			}
	
			if (trace)
				System.err.println("   Set "+tsz+" th component "+component.getElementName());
			if (component instanceof DomIndexedRecordImpl)
			{
			DomIndexedRecordImpl sub=null;
			
				if (tsz ==0)
				{	// Assume the first occurence is THE one
					if (trace)
						System.err.println("     Use existing "+component.getElementName());
					sub =(DomIndexedRecordImpl) component;
				}
				else
				{	// Further occurrences get a fresh copy of the structure
					// Repeated occurrences get a cleared clone inserted right after the field; i
					// and size both move so the loop keeps walking the original fields. At the
					// last field it is appended instead of inserted.
					sub = (DomIndexedRecordImpl)((DomIndexedRecordImpl)component).cloneStructure();
					sub.clearValues();
					if (i==size-1)
					{
						if (trace)
							System.err.println("     Add at end a "+component.getElementName());
						mir.add(sub);
						size++;
						i++;
						
					} 
					else
					{
						size++;
						i++;
						mir.add(i,sub);
						if (trace)
							System.err.println("     Add at "+i+" a "+component.getElementName());
					}
					// Re-read by index so sub is the element the record actually holds at i.
					sub =(DomIndexedRecordImpl)mir.get(i);
				}

			RecordParser extractor=null;
			DomMetaData submd = sub.getMetaData();
			String delim=null;
				// A subrecord is split with the remaining delimiters: {"|","^","&"} gives the sub
				// {"^","&"}.
				if (separator.length > 1)
				{	// sub definition uses the remaining delimiters
				String nsep[] = new String[separator.length-1];
					for (int ii=0; ii < nsep.length; ii++)
						nsep[ii]= separator[ii+1];
					if (trace)
					{
						StringBuffer sb = new StringBuffer ();
						for (int ii =0; ii < nsep.length; ii++)
						{
							if (ii >0) sb.append(' ');
							sb.append(nsep[ii]);
						}
						delim =sb.toString();
					}
					submd.put("delimiter",nsep);
					if (escape != null)
						submd.put("escape",escape);
					if (repetitor != null)
						submd.put("repetitor",repetitor);
				}
				// Propagate health properties to sub
				if (mmd.getProperty("hl7") !=null)
					submd.put("hl7",mmd.getProperty("hl7"));
				if (mmd.getProperty("hprim") !=null)
					submd.put("hprim",mmd.getProperty("hprim"));
				if (mmd.getProperty("health-delimiters") !=null)
					submd.put("health-delimiters",mmd.getProperty("health-delimiters"));
				if (mmd.getProperty("health-escape-parse") !=null)
					submd.put("health-escape-parse",mmd.getProperty("health-escape-parse"));

				if (trace)
					System.err.println("   "
						+	mmd.getRecordKey()+"/"+mir.getRecordName()
						+"["+i+"] SUB-DP "
						+submd.getRecordKey()+"/"+sub.getRecordName()
						+" delim ["+delim+"]"
						+" parser ["+submd.getParser()+"]");

				if (eor !=null)
					submd.put("endOfRecord",eor);
				try
				{
					// The subrecord's own parser class, named in its metadata, does the work; the
					// shared prop carries "first-level" so the sub parser keeps the values already
					// set.
					extractor = (RecordParser) Class.forName(submd.getParser()).newInstance();
					if (extractor instanceof StringParser)
					{
						((StringParser)extractor).setProperties((DomMetaDataImpl)submd);
						((StringParser)extractor).setTrace(trace);
					}
				boolean b =extractor.parse(stab[tsz],sub, prop);
					// Records whether the sub parser set any value.
					submd.putProperty("recognized",Boolean.toString(b));
				}
				catch (ClassNotFoundException e)
				{
					// Reflection failures are reported as a missing resource named after this
					// record's parser and key.
					throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
				catch (IllegalAccessException e)
				{
					throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
				catch (InstantiationException e)
				{
					throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
			}
			else
			{	// For the last field, remember its name and maxOccurs
				// to handle supplementary values at the end
				if (i==size-1)
				{
					lastFieldName =component.getElementName();
				String smax =component.getAttribute("maxOccurs");
					if (smax !=null)
					{
						try { multiple=Integer.parseInt(smax);} 
							catch (Exception e) { }
					}
				}

				// With empty data, the field is set to null
				if (stab[tsz].length() ==0)
					stab[tsz]=null;
				if (trace)
					System.err.println("   "
						+	mmd.getRecordKey()+"/"+mir.getRecordName()
						+"["+i+"] "
						+component.getElementName()+" ["+stab[tsz]+"]");
				// An empty first occurrence is kept as a null copy rather than set with set().
				if (tsz ==0 && stab[tsz] !=null)
				{	// Normal case : Simple case.
					// Assume the first occurence is THE one
					mir.set(i,stab[tsz]);
				}
				else
				{	// Further occurrences are inserted as copies with the same name
					// Each further occurrence becomes a clone of the field with the same name,
					// inserted after it (or appended at the end), shifting i and size like
					// subrecords.
					DomDataImpl copy =(DomDataImpl)((DomDataImpl)component).clone();
					if (i==size-1)
					{
						mir.add(copy);
						if (trace)
							System.err.println("   added at the end "+i);
						i++; size++;
					} 
					else
					{	// Insert following field in the array
						size++;
						i++;
						mir.add(i,copy);
						if (trace)
							System.err.println("   added at "+i);
					}
					copy = (DomDataImpl)mir.get(i);
					copy.setValue(stab[tsz]);
				}
			} // data
			extracted =true;
			component.setAttribute("position",Integer.toString(idx));
			component.setAttribute("length",Integer.toString(mp.getLastParsedLength()));
		} // one occurrence
	// idx advances by each field's parsed length, giving the position attribute of the next field.
	idx += mp.getLastParsedLength();
	} // One field
	
boolean supplementaryFields =false;
	// Extra tokens are only handled when every defined field was consumed: with no fields defined,
	// a last field allowing several occurrences, or trim.
	if (!mp.hasMoreTokens())
		;	// No need to trim nor add extra fields at the end
	else if (i != size)
		;	// Not at end of record
	else if (size ==0 || multiple >1 || trim)
		supplementaryFields =true;

	if (trace) System.err.println("Has more fields "
		+mp.hasMoreTokens()
		+" trim "+trim
		+" multiple "+multiple
		+" process supplementary "+supplementaryFields);

	if (supplementaryFields)
	{
	// Extra chunks past the defined fields
	Object s;
		// i counts extra chunks from 1; it names positional fields "_fld_1", ... and, with a
		// maxOccurs last field, stops adding once i reaches multiple, so at most multiple-1 extra
		// values are added.
		for (i=1; mp.hasMoreTokens(); )
		{
			s = mp.nextToken();
			idx += mp.getLastParsedLength();
			if (trace) System.err.println("   "+i+" sup  ["+s+"]");
			if (s ==null)
				break;
			// With trim and a single-occurrence last field, extra tokens are consumed but
			// discarded.
			if (multiple >1 || !trim || size <= 0)
			{
			DomElement de = null;
				// size ==0 means that there were no field
				if (size ==0)
				{	// no defined fields : name them by position
					if (s instanceof String)
					{
					DomDataImpl di = (DomDataImpl)mir.addData("_fld_"+i);
						di.setValue(s); de =di;
					} 
					else
					{
					String sa[] = (String[])s;
					DomIndexedRecordImpl ri = (DomIndexedRecordImpl)mir.addRecord("_fld_"+i);
						for (int j=0 ; j<sa.length ; j++)
						{
						DomDataImpl di = (DomDataImpl)ri.addData("_sub_fld_"+j);
							di.setValue(sa[j]);
						}
						de = ri;
					}
					de.setAttribute("position",Integer.toString(idx));
					// One is subtracted from the parsed length, which apparently includes the
					// trailing delimiter for nextToken().
					de.setAttribute("length",Integer.toString(mp.getLastParsedLength()-1));
				}
				else if (i < multiple)	// add to an existing last chunk array
				{
				DomDataImpl di = (DomDataImpl)mir.addData(lastFieldName);
					di.setValue(s);
					di.setAttribute("position",Integer.toString(idx));
					di.setAttribute("length",Integer.toString(mp.getLastParsedLength()-1));
				}
			}
		i++;
		}
	}
	ValidatorWrap.validateRecord(mir, prop, supplementaryFields);
	mir.setAttribute("length",Integer.toString(idx));
	if (trace)
		System.err.println("End   ExtractString "+mir.getRecordName()+" Parsed length "+idx);
	return extracted;
}

private boolean extractByte(byte []data, DomIndexedRecordImpl mir, Properties p) throws MissingResourceException, ParseException
{
boolean extracted =false;
DomMetaDataImpl mmd =(DomMetaDataImpl)mir.getMetaData();
String []separator =(String[])mmd.get("delimiter");

	// Only a null delimiter is rejected here; an empty array fails on separator[0].
	if (separator ==null)
		throw new ParseException("Record has no separator defined",0);
ByteArrayParser sp = new ByteArrayParser(data,separator[0]);

	String esc=mmd.getProperty("escape");
	if (esc !=null && esc.length()>0)
		sp.setEscape(esc.getBytes());
	String quote=mmd.getProperty("quote");
	if (quote !=null && quote.length()>0)
		sp.setQuote(quote.getBytes());

	// Any content other than a string is stored base64 encoded
String cont	=mmd.getProperty("content");
// Content other than "string" or "java.lang.String" is stored base64 encoded.
boolean binary =cont !=null && ( !"string".equals(cont) && !"java.lang.String".equals(cont));
int idx=0;	// Field extraction position in data
int size =mir.size();
	for (int i=0; i < mir.size() && sp.hasMoreTokens() ; i++)
	{
	byte [] buff = sp.nextToken();

	DomElementImpl component =(DomElementImpl)mir.get(i);

		if (component instanceof DomIndexedRecordImpl)
		{
		DomIndexedRecordImpl sub=(DomIndexedRecordImpl)component;
		DomMetaData submd = sub.getMetaData();
		RecordParser extractor=null;

		if (separator.length > 1)
			{	// sub definition uses the remaining delimiters
			String nsep[] = new String[separator.length-1];
				for (int ii=0; ii < nsep.length; ii++)
					nsep[ii]= separator[ii+1];
				submd.put("delimiter",nsep);
			}
			try
			{
				extractor = (RecordParser) Class.forName(submd.getParser()).newInstance();
			// Unlike the string path, the subrecord's value is then overwritten below by mir.set
			// on the same index.
			boolean b =extractor.parse(buff,sub,p);
				submd.putProperty("recognized",Boolean.toString(b));
			}
			catch (ClassNotFoundException e)
			{
				throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
			catch (IllegalAccessException e)
			{
				throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
			catch (InstantiationException e)
			{
				throw new MissingResourceException(e.toString(),mmd.getParser(),mmd.getKey()); }
		}

		if (!binary)
		{
		String enco=mmd.getProperty("encoding");
		String val =null;

			// The encoding is first tried as a CharacterSetMap class name, then as a charset name,
			// and finally the platform default charset is used.
			if (enco !=null) 
			try
			{
				// The encoding may name a CharacterSetMap class, else a charset
			CharacterSetMap coder=(CharacterSetMap)Class.forName(enco).newInstance();
				val =new String(buff,coder.getCharsetName());
			}
			catch(Exception e)
			{
				try
				{
					val =new String(buff,enco);
				}
				catch(UnsupportedEncodingException x)
				{
					val =new String(buff);
				}
			}
			else
				val =new String(buff);
			mir.set(i,val);
		}
		else	
		{
		Base64Encoder b64= new Base64Encoder(buff);
				mir.set(i,b64.processString());
		}
		extracted =true;
		component.setAttribute("xmd-position",Integer.toString(idx));
		component.setAttribute("xmd-length",Integer.toString(sp.getLastParsedLength()));
		// Each field advances idx by its length plus the field delimiter length.
		idx += sp.getLastParsedLength() + separator[0].length();
	}

boolean supplementaryFields =false;
	// If there is no field specified, name them by their position
int i =1;
	// Extra tokens mark supplementary fields even when fields are defined, but are only stored
	// when none are.
	while (sp.hasMoreTokens())
	{
	supplementaryFields =true;
	byte [] buff = sp.nextToken();

		// only the data with no field definitions
		if (size ==0)
		{
		DomDataImpl di = (DomDataImpl)mir.addData("_fld_"+i);
		Base64Encoder b64= new Base64Encoder(buff);

			di.setValue(b64.processString());
			di.setAttribute("position",Integer.toString(idx));
			di.setAttribute("length",Integer.toString(sp.getLastParsedLength()));
			di.setAttribute("content","[B");			// base64 encoded bytes
			idx += sp.getLastParsedLength() + separator[0].length();
		}
		i++;
	}
	ValidatorWrap.validateRecord(mir, p, supplementaryFields);
	mir.setAttribute("length",Integer.toString(idx));
	return extracted;
}

}
