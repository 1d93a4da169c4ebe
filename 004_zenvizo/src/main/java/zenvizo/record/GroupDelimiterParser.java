/*
 * Parses delimited text or bytes into a group record. It repeatedly picks a child record, gives it
 * the remaining input, and advances by the length that child stores in its "length" attribute.
 * Children are taken in declared order or, when recognizeFields is set and a DataEngine is
 * supplied under "data-engine", identified from the input as key/name. Before each child parses,
 * the group's delimiter, escape, repetitor, quote, end-of-record and health settings are copied
 * into its metadata. For child types other than 1, MessageParser first cuts the next record off
 * the input. The total consumed length is stored on the group, and with trim the untouched
 * children are removed afterwards.
 */
package zenvizo.record;

import java.text.ParseException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

@ClassVersion(
	date =  {"23/12/2008", "16/12/2009", "06/01/2010", "28/01/2010", "29/04/2010", "14/10/2014", "14/11/2017"},
	reason = {
			"If trim is enabled, the empty sub-records are dropped",
			"Added maxOccurs to be set to 1 "
			+ "if a group must contain just one segment of a specife type, "
			+ "therefore a new group is created "
			+ "if a second one..., is present in the mesage",
			
			"clearValues() is called only if the container record is touched, to keep the default values",
			"Added message normalization.",
			"MessageNormalizer.normalize() is called in DomRecordImpl.parse()",
			"health properties",
			
			"The get delimiter on Meta changed the ${nl} in line.separator."
			+ " To leave the Meta as it is, we test that delim[0] is equal "
			+ "to line.separator and we substitute it to ${nl} so the StringParser works ok"
			+ " on windows files processed on Unix."
	}
)
public class GroupDelimiterParser extends GroupDelimiterProcessor implements RecordParser
{
	// Returns true when at least one child parser reports a match.
	@Override
	public boolean parse(Object data, DomRecord record, Properties prop)	
	throws MissingResourceException, ParseException
	{
		DomRecordImpl xrec = (DomRecordImpl)record;
		boolean firstLevel = false;

		// The outermost call sets the first-level marker and clears earlier values only when the
		// record is touched, so an untouched record keeps its values. Nested calls leave the
		// record as it is.
		if (prop == null) {
			prop = new Properties();
			prop.put("first-level", "true");
			firstLevel = true;
			if (xrec.isTouched()) xrec.clearValues();
		}
		else {
			if (prop.get("first-level") == null)
			{
				prop.put("first-level", "true");
				if (xrec.isTouched()) xrec.clearValues();
				firstLevel = true;
			}
		}
		DomIndexedRecordImpl xir = null;
		if (xrec instanceof zenvizo.record.DomIndexedRecordImpl)
		{
			xir = (DomIndexedRecordImpl)xrec;
		}
		else xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

		DomMetaDataImpl mmd = (DomMetaDataImpl)xir.getMetaData();
		
		int length = 0;
		
		// Only String and byte[] input have a length. Any other type leaves length 0, so the loop
		// never runs and the group reports 0 consumed.
		if (data instanceof String) length = ((String)data).length();
		else {
			if (data instanceof byte[])
				length = ((byte[])data).length;
		}
		
		boolean trim = "true".equals(prop.get("trim"));
		boolean trace = "true".equals(prop.get("parse-trace"));

		// trim and parse-trace come from the shared properties, while hl7 and hprim come from this
		// record's metadata.
		boolean hl7 = "true".equals(mmd.get("hl7"));
		boolean hprim = "true".equals(mmd.get("hprim"));
		
		String healthDelimiters = null;
		if (hl7 || hprim)
		{
			healthDelimiters = mmd.getProperty("health-delimiters");
		}
		String healthEscapeParse = mmd.getProperty("health-escape-parse");

		if (trace)
		{
			String delim = null;
			System.err.println("GroupDelimiterParser rec " + xrec.getRecordName() + " meta " + mmd);
			System.err.println("GroupDelimiterParser rec " + xrec.getRecordName() + " Properties " + prop);
			if (mmd != null)
			{
				String[] d = (String[]) mmd.get("delimiter");
				if (d != null)
				{
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < d.length; j++)
					{
						if (j > 0) sb.append(' ');
						sb.append(d[j]);
					}
					delim = sb.toString(); 
				}
			}
			String healthInfo = "";
			if (hl7 || hprim)
			{
				healthInfo = " " 
					+ (hl7 ? "hl7=true":"")
					+ (hprim ? "hprim=true":"")
					+ " health-delimiters=[" + healthDelimiters + "]"
					+ " health-escape-parse=[" + healthEscapeParse + "]"
				;
			}
			System.err.println("GroupDelimiter parse " + mmd.getRecordKey() + "/" + record.getRecordName() + " delimiter=[" + delim + "] " 
					+ healthInfo
					+ " recognize " + mmd.getProperty("recognizeFields") + " DE " + prop.get("data-engine"));
		}
		
		// if no Data Engine specified, does no identification
		DataEngine de = (DataEngine)prop.get("data-engine");

		// recognizeFields "true" without an engine is an error. An absent recognizeFields discards
		// any engine, so children are taken positionally. Any other present value, such as
		// "false", still identifies when an engine is given.
		if ("true".equals(mmd.getProperty("recognizeFields")) && de == null) throw new IllegalArgumentException("Can't identify, DataEngine missing!");
		if (mmd.getProperty("recognizeFields") == null) de = null;
		
		boolean result = false;

		String key = mmd.getProperty("key");
		
		String[] fldId = null;
		// When every child is a record, fldId holds "recordKey/recordName" for each so the engine
		// can choose among them. One non-record child switches to identification by the group's
		// "key" property.
		if (de != null)
		{
			int sz = xir.size();
			if (sz > 0)
			{
				fldId = new String[sz];
				for (int i = 0; i < sz; i++)
				{
					DomElementImpl el = (DomElementImpl)xir.get(i);
					if (el instanceof zenvizo.record.DomRecordImpl == false)
					{
						fldId = null; // not all children are records, identify by key instead
						break;
					}
					DomRecordImpl rec = (DomRecordImpl)el;
					
					StringBuffer sb = new StringBuffer();
					sb.append(rec.getMetaData().getRecordKey());
					sb.append('/').append(rec.getRecordName());
					fldId[i] = sb.toString();
					if (trace) System.err.println("Identify in " + i + " " + fldId[i]);
				}
			}
		}
		
		String eor = mmd.getProperty("endOfRecord");
		String[] delim = (String[])mmd.get("delimiter");
		// A first delimiter equal to the platform line separator is replaced by the token "${nl}"
		// before it is passed down or split on.
		if (delim != null && System.getProperty("line.separator").equals(delim[0])) delim[0] = "${nl}";
		
		String escape = mmd.getProperty("escape");
		String repetitor = mmd.getProperty("repetitor");
		String quote = mmd.getProperty("quote");

		// Without an explicit end-of-record, the first delimiter serves as one.
		if (eor == null && delim != null) eor = delim[0];

		int consumed = 0;
		int i = 0;
		int idx = 0;
		DomRecordImpl sub = null;
		DomMetaData submd = null;
		
		// i is the offset into data. Example: length 30, the first child reports 12 and the second
		// 18, so i goes 0, 12, 30 and the group's length becomes 30.
		for (i = 0; i < length; i += consumed)	// advances by the length consumed by each sub-record
		{
			if (trace) System.err.println("Process from in " + xrec.getRecordName() + " " + i + " length " + length);
			
			Object toProcess = data;
			// Later passes work on a copy of the remaining input; for bytes, length - i bytes are
			// copied from offset i.
			if (i > 0)
			{
				if (data instanceof String) toProcess = ((String)data).substring(i);
				else {
					if (data instanceof byte[])
					{
						toProcess = new byte[length - i];
						System.arraycopy(data, i, toProcess, 0, ((byte[])toProcess).length);
					}
				}
			}
			else {
				// At offset 0 a HealthDelimiterParser sets healthHeader. While that key stays in
				// the shared properties, the group delimiters overwrite each child's own.
				if (this instanceof HealthDelimiterParser)
				{
					prop.put("healthHeader", "true");
				}
			}

			String recName = null;
			if (trace) 
			{
				String print = null;				
				if (toProcess instanceof String)
				{
					print = ((String)toProcess);
					if (print.length() > 48) print = print.substring(0, 48);
				}
				int fldIdSz = fldId == null ? -1 : fldId.length;
				System.err.println("To-proc [" + print + "...] start " + i + " length " + length + " size " + fldIdSz);
			}

			if (de != null)
			{
				if (fldId != null)
				{
					// all records at this level are in fldId
					recName = de.identify(toProcess, fldId);
					// the identification is formatted as key/recName
					if (recName != null)
					{
						// Example: "SEG/PID" gives key "SEG" and recName "PID", and that key is
						// used for the sub-record lookup and uniqueness check.
						int slash = recName.indexOf("/");
						key = recName.substring(0, slash);
						recName = recName.substring(slash + 1);
					}
					if (trace)
					{
						System.err.print("Identified in [");
						for (int fi = 0; fi < fldId.length; fi++) System.err.print(fldId[fi] + " ");
						System.err.println("] RecordName " + recName);						
					}
				}
				else
				{
					recName = de.identify(toProcess, key);
					if (trace) System.err.println("Identified in " + key + " RecordName " + recName);
				}
				// Parsing stops at the first piece the engine cannot name or for which no free
				// sub-record exists. The group then reports only the length consumed so far.
				if (recName == null)
				{
					if (trace) System.err.println("Couldn't identify !!!");
					break; // nothing was identified
				}
				
				sub = (DomRecordImpl)getEmptySubRecord(xir, recName, key, de, trace);
				
				if (sub == null) break;

			}
			else {
				// Positional mode: each pass takes the next declared child, whatever the input
				// holds.
				sub = (DomRecordImpl)xir.get(idx++);
			}
			
			submd = sub.getMetaData();
			
			if (fldId != null)
			{
				// A unique child's fldId slot is nulled after its first match, so a second
				// occurrence cannot be identified as the same child again.
				if ("true".equals(submd.get("unique")))
				{
					// the recordkey/recordname is replaced with null so it can not be used twice
					String path = key+"/"+recName;
					for (int j = 0; j < fldId.length; j++)
					{
						if (path.equals(fldId[j])) {
							fldId[j] = null;	// null out the slot so it can not be identified any more
							break;
						}
					}
				}
			}
			// The delimiter, escape, repetitor, quote and endOfRecord settings fill only gaps in
			// the child's metadata, except under healthHeader, where the delimiter is always
			// overwritten. The hl7, hprim and health settings always overwrite.
			if (delim != null)
			{
				if (submd.get("delimiter") == null || prop.get("healthHeader") != null)	
					submd.put("delimiter", delim);
			}
			if (escape != null && submd.getProperty("escape") == null)
				submd.put("escape", escape);
			if (repetitor != null && submd.getProperty("repetitor") == null)
				submd.put("repetitor", repetitor);
			
			if (quote != null && submd.getProperty("quote") == null)
				submd.put("quote", quote);
			if (eor != null && submd.getProperty("endOfRecord") == null)
				submd.put("endOfRecord", eor);
			if (hl7) submd.put("hl7", "true");
			if (hprim) submd.put("hprim", "true");
			if (healthDelimiters != null) submd.put("health-delimiters", healthDelimiters);
			if (healthEscapeParse != null) submd.put("health-escape-parse", healthEscapeParse);
			
			
			RecordParser extractor = null;
			try {
				extractor = (RecordParser)Class.forName(submd.getParser()).newInstance();

				if (trace)
				{
					String del  = null;
					if (delim != null)
					{
						StringBuffer sb = new StringBuffer();
						for (int ii = 0; ii < delim.length; ii++)
						{
							if (ii > 0) sb.append(' ');
							sb.append(delim[ii]);
						}
						del = sb.toString();
					}
					System.err.println(xir.getRecordName() + " SUB " 
							+ submd.getRecordKey() + "/" + sub.getRecordName()
							+ " delim [" + del + "]"
							+ " index " + xir.indexOf(sub)
							+ " extractor " + extractor.getClass().getName()
					);
				}
				boolean b = false;
				
				int type = submd.getType();
				
				// Type 1 children, and every child when no delimiters exist, receive the whole
				// remaining input unsplit.
				if (type != 1 && delim != null)	
				{
					if (delim != null)
					{
						// the next record is split off the data before the sub-record parses it
						boolean split = true;
						String lineSep = null;
						String mySep = null;

						int subType = submd.getType();
						
						// For a type 4 child, its line-separator (default "${nl}") and this
						// group's first delimiter are compared after mapping "\n" and "\r\n" to
						// "${nl}". Example: group delimiter "\r\n" and no child setting both give
						// "${nl}", so no split is made and the child finds its own record
						// boundaries.
						if (subType == 4)
						{
							lineSep = submd.getProperty("line-separator");
							if (lineSep == null) lineSep = "${nl}";
							if ("\n".equals(lineSep) || "\r\n".equals(lineSep)) lineSep = "${nl}";
							mySep = delim[0]; 
							if ("\n".equals(mySep) || "\r\n".equals(mySep)) mySep = "${nl}";
							if (mySep.equals(lineSep))
							{
								// both levels use the same separator, the sub-record parses the rest itself
								split = false;
							}
						}
						if (trace)
						{
							System.err.println("Mixed sub type " + submd.getType() + " split " + split + " myLineSep [" + mySep + "] subLineSep [" + lineSep+"]");
						}
						if (split)
						{
							// The child parses only the first record cut off by MessageParser. Its
							// length attribute is then overwritten with the length MessageParser
							// reports, which is what the loop advances by.
							MessageParser mp = new MessageParser( (String)toProcess, delim[0]);
							mp.setProperties((DomMetaDataImpl)submd);
							mp.setEndOfRecord(eor);

							String top = (String)mp.next();
							
							b = extractor.parse(top, sub, prop);

							sub.setAttribute("length", Integer.toString(mp.getLastParsedLength()));
						}
						else
						{
							b = extractor.parse((String)toProcess, sub, prop);
						}
					}
				}
				else {
					b = extractor.parse(toProcess, sub, prop);
				}

				if (b) result = true;
				// Whether this child matched is stored in its metadata, apart from its recognizeFields setting.
				submd.putProperty("recognized", Boolean.toString(b));
			} catch (ClassNotFoundException e) {
				throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
			} catch (IllegalAccessException e) {
				throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
			} catch (InstantiationException e)
			{
				throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
			}
			
			// Every child parser must leave a numeric length attribute; a missing one makes
			// parseInt throw NumberFormatException.
			String sl = sub.getAttribute("length");
            consumed = Integer.parseInt(sl);
            
            // In positional mode a zero-length child does not stop the loop; the next child is
            // tried at the same offset.
            if (recName != null && consumed == 0) break; // an identified record that consumed nothing stops the loop
		}
		if (xrec instanceof DomMappedRecordImpl) ((DomMappedRecordImpl)xrec).setRaw(xir.getRaw()); 

		// The parent's loop advances by this value, so it must be the offset where parsing
		// stopped.
		xrec.setAttribute("length", Integer.toString(i));
		if (trace) System.err.println("Consumed in " + xrec.getRecordName() + " " + i + " remains " + (length - i));
		
		if (firstLevel) 
		{
			if (trace) ProcessorBase.trace(xir, "Parsed " + xir.getRecordName() + " ");
			
			// Only the call that set first-level removes it, so nested parses still see it.
			prop.remove("first-level");
		}
		
		// drop the sub-records that were not filled
		if (trim)
		{
			// Removal goes through the iterator; null entries and non-record children stay.
			Iterator it = xir.iterator();
			while (it.hasNext())
			{
				Object item = it.next();
				if (item == null) continue;
				if (item instanceof DomRecordImpl)
				{
					DomRecordImpl dri = (DomRecordImpl)item;
					if (!dri.isTouched()) it.remove();
				}
				else continue;
			}
		}
		return result;
	}
}
