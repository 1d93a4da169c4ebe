package zenvizo.transform;

import zenvizo.transform.mapplets.ConvertMapplet;
import zenvizo.util.ClassVersion;

/**
 * Converts the string values of a record into ASCII compatible strings.
 */
@ClassVersion(date="31/07/2015",reason="new")
public class AsciiTransformer extends AbstractRecordTransformer {

	@Override
	protected String processString(String name, String value) {
		// Every string value of the record passes through the ASCII conversion; name is not used.
		return ConvertMapplet.toAscii(value);
	}	
}
