/*
 * Writes a group record back to delimited text. It walks the record's child nodes in order, hands
 * each touched child to the assembler named in the child's own metadata, and appends everything to
 * one shared StringBuffer. Before delegating, it copies the group's delimiter, repetitor, escape
 * and end-of-record settings into each child's metadata, so nested assemblers write with the same
 * characters. A "first-level" marker in the shared Properties tells the outermost call apart from
 * recursive ones and is removed when that call ends. The "hl7" and "hprim" properties turn on
 * segment skipping and fallback assemblers.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.StringUtility;

import org.w3c.dom.Node;

public class GroupDelimiterAssembler extends GroupDelimiterProcessor implements RecordAssembler
{
	/**
	 * A mapped record is unwrapped to its indexed view first. A non-null container must be a
	 * StringBuffer and receives the output, and the accumulated text is also returned as a String.
	 */
	@Override
	public Object assemble(DomRecord record, Properties prop, Object container)
	throws IllegalArgumentException
	{
		boolean first = false;
		boolean trim = false;
		DomIndexedRecordImpl xir;
		if (record instanceof zenvizo.record.DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir = (DomIndexedRecordImpl)record;
		
		StringBuffer sb;
		if (container != null) sb = (StringBuffer)container;
		else sb = new StringBuffer();
		
		DomMetaDataImpl xmd = (DomMetaDataImpl)xir.getMetaData();
		
		// With no Properties, or none carrying the first-level marker, this call is the outermost
		// one: it sets the marker and seeds "trim" from the record's metadata. Nested calls read
		// "trim" from the inherited properties instead.
		if (prop == null) { 
			prop = new Properties();
			prop.put("first-level", "true");
			first = true;
			String s;
			if ((s = xmd.getProperty("trim")) != null)
			{
				prop.put("trim", s);
				trim = "true".equals(s);
			}
		}
		else {
			if (prop.get("first-level") == null)
			{
				prop.put("first-level", "true");
				first = true;
				String s;
				if ((s = xmd.getProperty("trim")) != null)
				{
					prop.put("trim", s);
					trim = "true".equals(s);
				}
			}
			else {
				String s;
				if ((s = prop.getProperty("trim")) != null)
					trim = "true".equals(s);
			}
		}
		
		int sz = xir.size();
		
		boolean hprim = prop.getProperty("hprim") != null; 
		boolean hl7 = prop.getProperty("hl7") != null;
		
		String[] sep = (String[])xmd.get("delimiter");
		String repetitor = xmd.getProperty("repetitor");
		String escape = xmd.getProperty("escape");
		
		String eor = xmd.getProperty("endOfRecord");
		// A missing end-of-record or the token "${nl}" becomes "\r\n" for HL7/HPRIM and the
		// platform line separator otherwise. Any other value is expanded through
		// StringUtility.escape.
		if (eor == null || "${nl}".equals(eor))
		{
			if (hl7 || hprim) eor = "\r\n"; 
			else eor = System.getProperty("line.separator");
		}
		else eor = StringUtility.escape(eor);
		boolean trace = "true".equals(prop.get("assemble-trace"));
		
		if (trace) System.err.println("GroupDelimiter assemble " + xmd.getRecordKey()+"/"+record.getRecordName() + " eor [" + eor + "]");

		for (int i = 0; i < sz; i++)
		{
			Node node = xir.getNode(i);
			boolean empty = !DomRecordImpl.isTouched(node);
			if (trace) System.err.println("GroupDel sub " + node.getNodeName() + " empty " + empty);

			// An untouched node produces no output at all, not even an end-of-record.
			if (empty) continue;	// empty segments are skipped
			DomIndexedRecordImpl component = new DomIndexedRecordImpl(node); 

			DomMetaData submd = new DomMetaDataImpl(node);
			component.setMetaData(submd);

			// for HPRIM the L segment is skipped here
			if (hprim && "L".equals(component.getRecordName())) continue;	

			// Delimiters are pushed down only when there is more than one level; a one-entry array
			// leaves the child's own setting in place.
			if (sep != null && sep.length > 1) submd.put("delimiter", sep);
			if (repetitor != null) submd.put("repetitor", repetitor);
			if (escape != null) submd.put("escape", escape);
			submd.put("endOfRecord", eor);
			String assembler = submd.getAssembler();
			
			String rky = submd.getRecordKey();
			// for HL7 and HPrim the segments with 0 fields are skipped
			if ((hprim || hl7) && rky.endsWith("_SEG") && isEmpty(component, 1)) continue;
			
			// Without an assembler, health messages fall back by key: HL7_SEG/HPRIM_SEG are
			// written as flat delimited segments and other children as nested groups. Otherwise
			// the null name fails in Class.forName below.
			if (assembler == null) 
			{
				System.err.println("ERROR : no assembler for " + record.getRecordName()+"/" +component.getRecordName());
				System.err.println(component);
				if (hl7 || hprim)
				{
					if ("HL7_SEG".equals(rky) || "HPRIM_SEG".equals(rky))
						assembler = "zenvizo.record.DelimiterAssembler";
					else assembler = "zenvizo.record.GroupDelimiterAssembler";
				}
			}

			RecordAssembler ass = null;
			if (trace) System.err.println(xir.getRecordName() + " SUB " + submd.getRecordKey() + "/" + component.getRecordName() + " assembler " + assembler);
			
			try {
				// Any reflective failure, including a class that is not a RecordAssembler, is
				// rethrown as IllegalArgumentException with the original exception as cause.
				ass = (RecordAssembler)Class.forName(assembler).newInstance();
			}
			catch (Exception x)
			{
				IllegalArgumentException iax = new IllegalArgumentException(x.toString());
				iax.initCause(x);
				throw iax;
			}
			
			if (("HL7_SEG".equals(rky) || "HPRIM_SEG".equals(rky)) && ((DomData)component.get(0)).getValue() == null)
			{
				// the segment name goes into the first field
				component.set(0, component.getRecordName());
			}
			ass.assemble(component, prop, sb);
			// Group assemblers write their own children's terminators, and type 4 children get
			// none here; every other child is followed by eor.
			if (!((ass instanceof GroupDelimiterAssembler) || submd.getType() == 4))
			{
				sb.append(eor);
			}
		}

		if (first) prop.remove("first-level");
		
		return sb.toString();
	}
	
	/**
	 * Returns true unless some element from start onward is a data element with a non-null value
	 * or a touched record. Null slots and other element kinds count as empty. Example: ["PID",
	 * null, untouched record] with start 1 gives true.
	 */
	boolean isEmpty(DomIndexedRecordImpl component, int start)
	{
		int sz = component.size();
		boolean ret = true;
		for (int i = start; i < sz; i++)
		{
			DomElement de = (DomElement)component.get(i);
			if (de == null) continue;
			if (de instanceof zenvizo.record.DomDataImpl)
			{
				if (((DomDataImpl)de).getValue() != null)
				{
					ret = false;
					break;
				}
			}
			else
			{
				if (de instanceof DomRecordImpl)
				{
					if (((DomRecordImpl)de).isTouched())
					{
						ret = false; break;
					}
				}
			}
		}
		return ret;
	}
}
