/*
 * Removes every DomElement found at the configured xpath from the DomMappedRecordImpl passed as
 * the output. The input is ignored and the same output is returned.
 */
package zenvizo.transform;

import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomElement;
import zenvizo.server.deploy.ConfigProperty;

/**
 * Remove the elements found at xpath from a DomMappedRecord (output of the transformation);
 * if nothing is found it does nothing.
 * 
 *
 */
public class RemoveRecord implements Transformer {

	String xpath = "";

	public void setXpath(String xpath){ this.xpath = xpath;}

	public String getXpath(){ return xpath; }
	@Override
	public Object transform(Object input, Object output) {
		DomMappedRecordImpl msg = (DomMappedRecordImpl)output;
		// The lookup result must be a DomElement array; null means nothing matched, and the record
		// is left unchanged.
		Object found = msg.get(xpath);
		if(found !=null ) {
			DomElement [] de = (DomElement [])found;
			for(int i=0;i<de.length;i++)
				msg.remove(de[i]);
		}
		return output;
	}

	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		// A String configuration sets the xpath directly; errors from applying a property array
		// are ignored.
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
