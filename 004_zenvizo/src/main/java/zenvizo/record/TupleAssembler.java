/*
 * Turns a record into text, one line per field. A line is either name, delimiter, value, or a
 * fixed-width name column followed by a value column. It accepts a mapped or indexed record and
 * walks the indexed view in field order. Header and footer text come from the metadata. Output
 * goes to the given StringBuffer container or to a new one, and the whole buffer text is returned.
 * Flags come from prop or the metadata.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Node;

@ClassVersion
(
	date   = { "08/09/2015", "18/01/2016", "27/10/2020"},
	reason = { "Added trim which if false, empty, but not null values are not discarded. The generate-all will keep also the null values which are assembled as empty ones",
               "check if prop is null in assemble",
               "correction dans recuperation des valeurs de trim et trimSpaces (NPE si prop=null)"}
)
public class TupleAssembler extends PatternProcessor implements RecordAssembler
{
	@Override
	public Object assemble(DomRecord record, Properties prop, Object container)
	throws IllegalArgumentException
	{
		DomIndexedRecordImpl xir;

		DomMappedRecordImpl xmr;
		if (record instanceof DomMappedRecordImpl)
		{
			xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl)record).getIndexedRecord();
			xmr = (DomMappedRecordImpl) record;
		}
		else
		{
			xir = (DomIndexedRecordImpl) record;
			// An indexed record gets a mapped wrapper built from its raw DOM node.
			xmr = new DomMappedRecordImpl((Node) xir.getRaw());
		}

		StringBuffer sb = null;
		// container must be a StringBuffer; the returned text includes anything it already held.
		if (container != null) sb = (StringBuffer) container;
		else sb = new StringBuffer();

		DomMetaDataImpl xmd = (DomMetaDataImpl) xir.getMetaData();

		// Each flag is true when either prop or the metadata says "true"; prop cannot turn off a
		// metadata "true".
		boolean trace = (prop != null && "true".equals(prop.getProperty("assemble-trace"))) || "true".equals(xmd.getProperty("assemble-trace"));
		if (trace) System.err.println(xir.getRecordName() + "-start-assemble");
		String lineSep = xmd.getProperty("line-separator");
		// A missing value or "${nl}" means the platform line separator.
		if (lineSep == null || "${nl}".equals(lineSep)) lineSep = System.getProperty("line.separator");
		String [] separator = (String[]) xmd.get("delimiter");
		String delim = null;
		if (separator != null && separator.length > 0)
		{
			delim = separator[0];
			// Only the first delimiter is used; an empty one selects fixed-width mode.
			if (delim.length() == 0) delim = null;
		}
		boolean trimSpaces = (prop != null && "true".equals(prop.getProperty("trim-spaces"))) || "true".equals(xmd.getProperty("trim-spaces"));
		boolean trim = (prop != null && "true".equals(prop.getProperty("trim"))) || "true".equals(xmd.getProperty("trim"));
		if (trace) System.err.println("delim:[" + delim + "] line-sep:[" + lineSep + "] trim-spaces:[" + trimSpaces + "] trim:[" + trim + "]");
        int position = 0;
		int length = 0;
		String val = xmd.getProperty("position");
		// position and length are the minimum widths of the name and value columns; text that is
		// not a number throws NumberFormatException.
		if (val != null && val.trim().length() > 0) position = Integer.parseInt(val);
		val = xmd.getProperty("length");
		if (val != null && val.trim().length() > 0) length = Integer.parseInt(val);
		String header = (String)xmr.getFirstValue("record-header");
		// Only the metadata header is used, since it replaces the value read from the record; the
		// footer works the same way.
		header = xmd.getProperty("header");
		if (header != null) sb.append(header).append(lineSep);
		String padding = xmd.getProperty("padding");
		if (padding == null) padding = " ";
		else padding = Character.toString(DomMetaDataImpl.toCharAttribute(padding));	// first char

		boolean generateAll = true;
		// generate-all defaults to true, and only "false" turns it off.
		if ("false".equals(xmd.getProperty("generate-all"))) generateAll = false;
		if (trace) System.err.println("value-position [" + position + "] value-length [" + length + "] generate-all [" + generateAll + "] padding [" + padding + "]");
		int size = xir.size();
		for (int i=0; i<size; i++)
		{
			DomDataImpl data = (DomDataImpl) xir.get(i);
			String name = data.getName();
			if ("record-header".equals(name) || "record-footer".equals(name)) continue;
			String value = (String) data.getValue();
			if (trace) System.err.println("\t[" + name + "]\t[" + value + "]");
            // With trim, blank values become null. They are then skipped unless generate-all is on
            // or the field is required.
            if (trim && value != null && value.trim().length() == 0) value = null;
            // For example, with generate-all false, a null value and required "true", the field is
            // still written with an empty value.
            if (generateAll || value != null || "true".equals(data.getAttribute("required"))) {
                if ( value == null ) value = "";

                if (delim != null)
                {
                    sb.append(name).append(delim);
                    if (value != null) sb.append(value);
                    sb.append(lineSep);
                }
                else
                {
                    // For example, position 6, length 4, a space pad, name "id" and value "42"
                    // give "id    42  " followed by the line separator.
                    sb.append(pad(name, position, padding));
                    // trim-spaces leaves the value unpadded, but the name column is still padded.
                    if (!trimSpaces) sb.append(pad(value, length, padding));
                    else sb.append(value);
                    sb.append(lineSep);
                }
            }
        }
        String footer = (String)xmr.getFirstValue("record-footer");
		footer = xmd.getProperty("footer");
		// The footer gets no trailing line separator.
		if (footer != null) sb.append(footer);
		return sb.toString();
 	}

	private String pad(String what, int len, String padding)
	{
		if (what == null) what = "";
		StringBuilder sb = new StringBuilder(what);
		// When the text is already as long as len or longer, add is zero or negative, so the text
		// is returned whole and never truncated.
		int add = len - sb.length();
		for (int i = 0; i < add; i++) sb.append(padding);
		return sb.toString();
	}
}
