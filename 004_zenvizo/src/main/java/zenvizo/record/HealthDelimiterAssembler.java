/*
 * Prepares an HL7 or HPRIM message record for GroupDelimiterAssembler and then finishes the
 * output. The first child decides the type: a header named or valued "H" marks HPRIM, and "MSH"
 * marks HL7. The encoding characters in that header's second field are split into delimiter,
 * repetitor and escape settings on the message metadata. The type flag and HPRIM output settings
 * go into the shared Properties for nested assemblers. After the group is written, HPRIM output
 * gets a closing L segment built from counters in the properties, and the per-message keys are
 * removed again.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"14/10/2014"},
reason = {"health properties"})
public class HealthDelimiterAssembler extends GroupDelimiterAssembler implements RecordAssembler
{
	@Override
	public Object assemble(DomRecord record, Properties prop, Object container)
	throws IllegalArgumentException
	{
		boolean first = false;
		DomIndexedRecordImpl xir;
		if (record instanceof zenvizo.record.DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir = (DomIndexedRecordImpl)record;
		
		StringBuffer sb;
		if (container != null) sb = (StringBuffer)container;
		else sb = new StringBuffer();
		
		DomMetaDataImpl xmd = (DomMetaDataImpl)xir.getMetaData();

		// Unlike the parent, this class reads assemble-trace from the record's metadata, not from
		// the properties.
		boolean trace = "true".equals(xmd.get("assemble-trace"));
		if (trace)
			System.err.println("HealthDelimiter assemble " + xmd);

		String[] sep = null;
		if (prop == null) { 
			prop = new Properties();
			prop.put("first-level", "true");
			first = true;
			String s;
			if ((s = xmd.getProperty("trim")) != null) prop.put("trim", s);
		}
		else if (prop.get("first-level") == null) 
		{
			prop.put("first-level", "true");
			first = true;
			String s;
			if ((s = xmd.getProperty("trim")) != null) prop.put("trim", s);
		}
		// trim defaults to "true" when neither the caller nor the metadata sets it, so empty
		// segments are left out.
		if (prop.get("trim") == null) prop.put("trim", "true");
		
		boolean hprim = false;
		// The first child must be an indexed record; anything else is only reported, and the cast
		// below then throws ClassCastException.
		DomElement dec = (DomElement)xir.get(0);
		if (dec instanceof DomIndexedRecordImpl == false) 
		{
			System.err.println("Not a record " + dec);
		}
		DomIndexedRecordImpl component = (DomIndexedRecordImpl)dec;
		if ("H".equals( ((DomData)(component.get(0))).getValue()) || "H".equals(component.getRecordName()))
		{
			hprim = true;
			
			// appendLength defaults to 220 only when the caller has not set it, while appendField
			// is always "A". appendDelimiter and endOfRecord come from the metadata or default to
			// "\r\n".
			if (prop.get("appendLength") == null)
			{
				prop.put("appendLength", "220");
			}
			prop.put("appendField", "A");
			if (xmd.getProperty("appendDelimiter") == null)
				prop.put("appendDelimiter", "\r\n");
			else
				prop.put("appendDelimiter", xmd.getProperty("appendDelimiter"));
			if (xmd.getProperty("endOfRecord") == null)
				prop.put("endOfRecord", "\r\n");
			else prop.put("endOfRecord", xmd.getProperty("endOfRecord"));
				
			prop.put("hprim", "true");
			
			// fill in the encoding characters when the header has none
			String s = (String)((DomData)(component.get(1))).getValue();
			if (s == null || s.length() == 0)
			{
				StringBuffer del = new StringBuffer();
				String[] delim = (String[])component.getMetaData().get("delimiter");
				if (delim != null && delim.length > 1)
				{
					del.append(delim[1]);
				}
				else del.append('~');
				
				s = (String)component.getMetaData().get("repetitor"); 
				if (s != null) del.append(s);
				else del.append('^');
			
				s = (String)component.getMetaData().get("escape");
				if (s != null) del.append(s);
				else del.append('\\');
				
				if (delim != null && delim.length > 2)
				{
					del.append(delim[2]);
				}
				else del.append('&');
				
				((DomData)(component.get(1))).setValue(del.toString());
			}
		}
		else if ("MSH".equals(((DomData)(component.get(0))).getValue()) || "MSH".equals(component.getRecordName()))
		{
			prop.put("hl7", "true");
		}

		// A 4-character value gets "|" prepended. A 5-character value such as "|^~\&" gives
		// delimiters {"|", "^", "&"}, repetitor "~" and escape "\", and the field is stored back
		// as "^~\&". Values of other lengths leave the metadata untouched.
		String separators = (String)((DomData)(component.get(1))).getValue();
		if (separators != null)
		{
			if (separators.length() == 4) separators = "|" + separators;	// encoding characters only, field separator missing
			
			if ("true".equals(prop.get("hl7")) || "true".equals(prop.get("hprim")))
			{
				prop.put("health-delimiters", separators);
			}
			if (separators.length() == 5)
			{
				sep = new String[3];
				sep[0] = separators.substring(0,1);
				sep[1] = separators.substring(1,2);
				sep[2] = separators.substring(4);
				
				xmd.put("delimiter", sep);

				String repetitor = separators.substring(2,3);
				xmd.put("repetitor", repetitor); 
				
				String escape = separators.substring(3,4);
				xmd.put("escape", escape);

				((DomData)(component.get(1))).setValue(separators.substring(1));
			}
		}

		// The property value is escaped before storing. "${nl}" is turned into "\r\n" by the
		// parent for hl7/hprim.
		if (prop.get("endOfRecord") != null)
			xmd.put("endOfRecord", StringUtility.escape((String)prop.get("endOfRecord")));
		else
			xmd.put("endOfRecord", "${nl}");
		
		if (trace) System.err.println("HealthDelimiter props " + prop);

		// The parent skips any "L" segment under hprim, so the trailer is written only below.
		super.assemble(record, prop, sb);
		
		if (hprim)
		{
			// Example: separator '|', numberOfP "3" and totalRecords "7" give "L|1||3|8\r\n".
			// numberOfP defaults to 0, but totalRecords must be present as an integer or parseInt
			// throws.
			char sepChar = '|';
			if (sep != null) sepChar = sep[0].charAt(0);
			sb.append("L").append(sepChar).append('1').append(sepChar);
			sb.append(sepChar);
		
			String nump = prop.getProperty("numberOfP");
			if (nump == null) sb.append("0").append(sepChar);
			else sb.append(nump).append(sepChar);
			
			String useful = prop.getProperty("totalRecords");
			
			int seg = Integer.parseInt(useful);
			seg++;
			sb.append(Integer.toString(seg)).append("\r\n");
	
	
			// Per-message keys are removed so reused Properties do not carry them into the next
			// message; "trim" stays, and for HL7 only "hl7" is removed.
			prop.remove("hprim");
			prop.remove("numberOfP");
			prop.remove("totalRecords");
			prop.remove("appendLength");
			prop.remove("appendField");
			prop.remove("appendDelimiter");
			prop.remove("endOfRecord");
			prop.remove("health-delimiters");
		}
		else {
			prop.remove("hl7");
		}

		// Only the outermost call clears first-level.
		if (first) prop.remove("first-level");
		
		return sb.toString();
	}
}
