package zenvizo.transform;

import java.io.File;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

@ClassVersion(date={"18/12/2018"}, reason={"New class"})

/**
 * This transformer encodes a byte[] or File in/out parameter into String. 
 * If no charset is specified, the default charset is used.
 */
public class ByteArrayToString implements Transformer {

	String charset = null;
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	// Returns a String decoded from the first input element, or the output unchanged when that
	// element is neither byte[] nor File or when any error occurs.
	@Override
	public Object transform(Object input, Object output) {
		try {
			// the first input parameter holds the byte[] or File to convert
			Object[] param_in = (Object[]) input;
			
			if(param_in[0] instanceof byte[]) {
				byte[] msg = (byte[])param_in[0];
				// Never true here, because instanceof already excluded null.
				if(msg == null) return null;
				else if(StringUtility.isEmpty(charset)) return new String(msg);
				else return new String(msg, charset );
			}
			else if(param_in[0] instanceof File) {
				if(StringUtility.isEmpty(charset)) return FileContent.getContentAsString((File)param_in[0]);
				else return FileContent.getContentAsString((File)param_in[0], charset );
			}
		} catch (Throwable t) {
			// Failures, including a non-array input or an unknown charset, are only printed, so
			// the caller receives the output argument.
			t.printStackTrace();
		}
		
		return output;
	}

	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if(conf instanceof String) {
			setCharset((String)conf);
		}
		else if(conf instanceof ConfigProperty[]) {
			try {ConfigProperty.configure(this, ((ConfigProperty[])conf), true);}catch(Exception e){}
		}
	}

	@Override
	public void setDataEngine(DataEngine de) {}
}
