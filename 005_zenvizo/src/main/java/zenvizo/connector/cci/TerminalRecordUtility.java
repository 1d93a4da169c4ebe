package zenvizo.connector.cci;

import java.util.Iterator;
import java.util.Map;

import javax.resource.cci.MappedRecord;

/**
 * What the generated terminal connectors do to the records of a screen.
 */
public class TerminalRecordUtility
{
	/**
	 * Removes the padding (leading and trailing blanks) of the text fields of rec.
	 */
	public static void trim(MappedRecord rec)
	{
		for (Iterator it = rec.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof String) e.setValue(((String) e.getValue()).trim());
		}
	}
}
