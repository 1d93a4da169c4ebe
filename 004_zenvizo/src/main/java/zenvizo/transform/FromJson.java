/*
 * Converts JSON text, given as a String or byte array or as element 0 of an array holding one,
 * into an instance of the destination's class through JsonUtil, returning null when the content is
 * not JSON; dest must be non-null because only its class is used.
 */
package zenvizo.transform;

import zenvizo.record.cci.DataEngine;
import zenvizo.util.JsonUtil;

public class FromJson implements Transformer 
{
	//***********************************************************************
	// INTERFACE::Transformer
	//***********************************************************************

	public void configure(TransformerDefinition transDef) {
	}

	public void setDataEngine(DataEngine engine) {
	}

	public Object transform(Object source, Object dest) {
		Object obj = source;
		if (obj != null && obj instanceof Object[]) {
			Object[] a = (Object[])obj;
			obj = a[0];
		}
		String content = null;
		if (obj instanceof String) {
			content = (String)obj;
		} else if (obj instanceof byte[]) {
			byte[] a = (byte[])obj;
			// new String(byte[]) decodes with the platform default charset.
			content = new String(a);
		}
		
		if (JsonUtil.isJsonContent(content)) {
			return JsonUtil.parse(content, dest.getClass().getName());
		}
		
		return null;
	}

}
