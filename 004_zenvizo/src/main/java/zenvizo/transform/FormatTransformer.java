/*
 * Rewrites, in place, every non-empty text value of a record tree, walking nested indexed records
 * recursively. Each value is optionally converted with ConvertMapplet.toAscii, then lower- or
 * upper-cased. The input is the record itself or the first element of an array. A plain DomRecord
 * is wrapped by DelegateRec first. The output argument is returned untouched.
 */
package zenvizo.transform;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.transform.mapplets.ConvertMapplet;
import zenvizo.util.StringUtility;

public class FormatTransformer implements Transformer {
  
	boolean ascii;
	boolean upperCase;
	boolean lowerCase;
	
	@Override
	public Object transform(Object input, Object output) {
		if(input instanceof Object[])
			input = ((Object[])input)[0];
		
		DomIndexedRecord dir = null;
		if(input instanceof DomIndexedRecord)
			dir = (DomIndexedRecord)input;
		else if(input instanceof DomRecord)
			dir = DelegateRec.createIndexedRecord((DomRecord)input);
		
		// Unsupported or null input changes nothing.
		if(dir == null) {
			return output;
		}
		
		format(dir);

		return output;
	}
  
  private void format(DomIndexedRecord dir) {
  	for(int i=0; i<dir.size(); i++) {
  		DomElement elem = (DomElement)dir.get(i);
  		if(elem instanceof DomIndexedRecord) {
  			format((DomIndexedRecord)elem);
  		}
  		else {
  			// Any element that is not an indexed record is assumed to be DomData holding a String.
  			String value = (String)((DomData)elem).getValue();
  			if(! StringUtility.isEmpty(value)) {
  				if(ascii)
  					value = ConvertMapplet.toAscii(value);
  				// Case changes only when exactly one flag is set. With both or neither set, the
  				// case is kept, and the ASCII step still applies when enabled.
  				if(lowerCase && ! upperCase)
  					value = value.toLowerCase();
  				else if(! lowerCase && upperCase)
  					value = value.toUpperCase();
  				
  				((DomData)elem).setValue(value);
  			}
  		}
  	}
  }

  @Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if(conf instanceof ConfigProperty[]) {
			try {ConfigProperty.configure(this, ((ConfigProperty[])conf), true);}catch(Exception x) {x.printStackTrace();}
		}
	}

	@Override
	public void setDataEngine(DataEngine de) {
	}
	
	public boolean isAscii() {
		return ascii;
	}

	public void setAscii(boolean ascii) {
		this.ascii = ascii;
	}

	public boolean isUpperCase() {
		return upperCase;
	}

	public void setUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
	}

	public boolean isLowerCase() {
		return lowerCase;
	}

	public void setLowerCase(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}	
}
