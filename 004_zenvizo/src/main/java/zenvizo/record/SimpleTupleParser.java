/*
 * Parses text made of label-separator-value lines into the fields of an indexed record. parse
 * accepts a String, or a byte[] that it decodes first, resolves the indexed view of the record and
 * hands both to extractString. extractString splits the text on the metadata's line separator, can
 * take the first line as a header and stops at a footer line. It fills the first empty field whose
 * name matches each label and appends fields for labels that no empty field took. It runs the
 * validator last when the metadata names one.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.StringParser;

public class SimpleTupleParser extends TupleProcessor implements RecordParser
{
	@Override
	public boolean parse(Object data, DomRecord record, Properties prop)
	throws MissingResourceException, ParseException
	{
		DomRecordImpl xrec = (DomRecordImpl) record;
		// Values are cleared unless prop has a "first-level" entry; with that entry, fields that
		// already hold a value keep it, and extractString fills only the empty ones.
		if (prop == null || prop.get("first-level") == null)
		{
			xrec.clearValues();
		}

		DomIndexedRecordImpl xir = null;
		if (xrec instanceof DomIndexedRecordImpl) xir = (DomIndexedRecordImpl) xrec;
		else
		{
			// A mapped record is parsed through its indexed view; any other record type that is
			// not indexed fails this cast.
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();
		}
		if (data instanceof String)
		{
			return extractString((String)data, xir, prop);
		}

		// byte[] input is decoded with the charset of the record's encoding map
		else if (data instanceof byte[])
		{
			DomMetaData md = xrec.getMetaData();
			String encoding = md.getProperty("encoding");
			if (encoding != null)
			{
				try
				{
					CharacterSetMap coder = null;
					// The "encoding" property names a CharacterSetMap class that is created
					// reflectively; its getCharsetName gives the Java charset. Any failure here,
					// including an unknown class, becomes a MissingResourceException carrying the
					// metadata key.
					coder = (CharacterSetMap) Class.forName(encoding).newInstance();
					encoding = coder.getCharsetName();
				}
				catch (Exception e)
				{
					throw new MissingResourceException (e.toString(), encoding, md.getKey());
				}
			}
			String sdata = null;
			if (encoding != null)
			{
				try
				{
					sdata = new String((byte[])data, encoding);
				}
				catch (UnsupportedEncodingException x)
				{
					// A charset name the JVM does not support falls back to the platform default.
					sdata = new String((byte[])data);
				}
			}
			else sdata = new String((byte[])data);
			return extractString(sdata, xir, prop);
		}
		else return false;
	}

	private boolean extractString(String data, DomIndexedRecordImpl xir, Properties prop)
	throws MissingResourceException, ParseException
	{
		boolean extracted = false;
		DomMetaDataImpl md = (DomMetaDataImpl) xir.getMetaData();
		String separator = md.getProperty("separator");
		// Both "separator" and "lineSeparator" are required and are reported at offset 0.
		if (separator == null) throw new ParseException("Record has no separator defined", 0);

		String lineSeparator = md.getProperty("lineSeparator");
		if (lineSeparator == null)
			throw new ParseException("Record has no line separator defined", 0);

		StringParser sp = new StringParser(data, lineSeparator);
		int idx = 0;
		int size = xir.size();
		Properties toAdd = new Properties();
		String s = null;
		String foot = md.getProperty("footer");

		int count = 0;
		while (sp.hasMoreTokens())
		{
			s = sp.nextToken();
			// When the metadata already has a "header" property, the first line overwrites it and
			// is not read as a field.
			if (count == 0 && md.getProperty("header") != null)
			{
				md.putProperty("header", s);
				++count;
				continue;
			}
			// A line equal to the footer ends parsing, and any lines after it are ignored.
			if (foot != null && s.equals(foot)) break;

			// Only the first separator splits the line. With "=", "a=b=c" gives label "a" and
			// value "b=c". A line with no separator, or one that starts with it such as "=x",
			// becomes a label with a null value.
			idx = s.indexOf(separator);
			String label = null;
			String value = null;

			// the value is not trimmed; the application trims it if needed

			if (idx > 0)
			{
				label = s.substring(0, idx);
				value = s.substring(idx + separator.length());
			}
			else
			{
				label = s;
				value = null;
			}
			boolean found = false;

			for (int i=0; i < size; i++)
			{
				DomDataImpl component = (DomDataImpl)xir.get(i);
				String name = component.getName();
				if (!label.equals(name)) continue;

				// A matching field that already holds a value is not overwritten. Since found
				// stays false, a non-null value goes to toAdd and becomes a new field.
				if (component.getValue() == null)
				{
					component.setValue(value);
                    extracted = true;
                    found = true;
				}
				break;
			}
			// toAdd is a Properties map, so a label repeated among unmatched lines keeps only its
			// last value, and the added fields follow hash order rather than line order.
			if (!found && value != null) toAdd.put(label, value);
			++count;
		}

		if (toAdd.size() > 0)
		{
			extracted = true;
			Iterator it = toAdd.keySet().iterator();
			while (it.hasNext())
			{
				String label = (String) it.next();
				DomDataImpl added = (DomDataImpl) xir.addData(label);
				// Label-only lines that match no field are not collected, so every value here is
				// non-null.
				added.setValue(toAdd.get(label));
			}
		}
		if (md.getProperty("validator") != null)
			ValidatorWrap.validateRecord(xir, prop, toAdd.size() > 0 && size != 0);
		// Returns true if any existing field got a value or any field was added.
		return extracted;
	}
}
