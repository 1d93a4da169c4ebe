/*
 * Removes the element at index 0 of the indexed view of a DomMappedRecordImpl passed as the
 * output, or of the first value found at the configured xpath inside it. The input is ignored and
 * the same output object is returned.
 */
package zenvizo.transform;

import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.StringUtility;

/**
 * Remove the first element (whatever it is) from an IndexedRecord contained in
 * the output DomMappedRecord output.
 *
 */
public class RemoveElement implements Transformer {

	String xpath = "";

	public void setXpath(String xpath){ this.xpath = xpath;}

	public String getXpath(){ return xpath; }

	@Override
	public Object transform(Object input, Object output) {
		DomMappedRecordImpl msg = (DomMappedRecordImpl)output;
		// With the default empty xpath the output record itself is used; otherwise the first value
		// at that path must itself be a DomMappedRecordImpl.
		if(!StringUtility.isEmpty(xpath))
			msg = (DomMappedRecordImpl)msg.getFirstValue(xpath);
		DomIndexedRecord dir = msg.getIndexedRecord();
		msg.remove(dir.get(0));
		return output;
	}

	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		// A String configuration is taken directly as the xpath; errors from applying a property
		// array are swallowed.
		if (conf instanceof String) {
			xpath = (String) conf;
		} else if (conf instanceof ConfigProperty[]) {
			try {
				ConfigProperty.configure(this,(ConfigProperty[])conf,true);
			}catch(Exception e) {}

		}

	}

	@Override
	public void setDataEngine(DataEngine de) {}

}
