/*
 * Adds the first element of the input array to the output DomMappedRecordImpl under the configured
 * xpath, then returns that same record. The xpath is set by configure, either from a plain string
 * or from ConfigProperty entries applied through setXpath.
 */
package zenvizo.transform;

import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;

/** to insert a new element (or update existing one) into a DomMappedRecord
 *
 */
public
class AddElement implements Transformer
{

	String xpath = "";

	public void setXpath(String xpath) { this.xpath = xpath; }
	public String getXpath() { return xpath; }


	public
	Object transform(Object input, Object output)
	{
		// expect a DomMappedRecord as output
		((DomMappedRecordImpl) output).add(xpath, ((Object [])input)[0]);
		return output;
	}

	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if (conf instanceof String) {
			xpath = (String)conf;
		} else if (conf instanceof ConfigProperty[]) {
			try {
				// Any exception thrown here is caught and not rethrown, so configure never fails.
				ConfigProperty.configure(this, (ConfigProperty[])conf, true);
			} catch(Exception e) {}
		}
	}
	@Override
	public void setDataEngine(DataEngine de) {}


}
