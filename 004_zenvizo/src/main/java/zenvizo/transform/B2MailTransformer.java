package zenvizo.transform;

import java.io.File;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.B2NoemieUtil;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * MailMessage filler.<br>
 * <br>
 * The input parameters can be<br>
 * in[0] &lt;zenvizo.process.BlobContainer&gt;, the B2 file attached to the mail, its recipient is read from it<br>
 * in[1] &lt;String&gt;, the subject of the mail (optional)<br>
 * in[2] &lt;String&gt;, the sender address of the mail (optional)<br>
 * <br>
 * The output is a &lt;MailMessage&gt; filled with content of BlobContainer
 */
@ClassVersion(date="14/01/2014",reason="new")
public class B2MailTransformer implements Transformer {
	boolean debug;
	
	/**
	 * Allow the transformer to debug the transformation
	 * @param debug boolean
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/**
	 * Gets the debug status
	 * @return boolean the debug attribute
	 */
	public boolean isDebug() {
		return debug;
	}
	
	@Override
	public Object transform(Object input, Object output) {
		// Input must be an array whose first element is a BlobContainer; output must be an
		// existing MailMessage, filled in place.
		Object[] in = (Object[])input;
		if (debug) {
			System.err.println("B2MailTransformer input parameters (" + in.length + ") :");
			for (int i = 0; i < in.length; i++) {
				System.err.println("\tin[" + i + "] is " + (in[i] == null ? "null" : in[i].getClass().getName()));
			}
			System.err.println("B2MailTransformer ouput parameter : " + (output == null ? "null" : output.getClass().getName()));
		}
		BlobContainer bc = (BlobContainer)in[0];
		String path = bc.getAbsoluteFile();
		MailMessage mm = (MailMessage)output;
		mm.addAttachment(new File(path));
		// The recipient always comes from the B2 file content, replacing any address already set.
		mm.setToAddress(B2NoemieUtil.getRcptEmailAddressFromB2File(path, debug));
		// Subject and sender are optional and set only when the array holds them; a null element
		// sets null.
		if (in.length > 1) {
			mm.setSubject((String)in[1]);
		}
		if (in.length > 2) {
			mm.setFromAddress((String)in[2]);
		}
		return mm;
	}

    @Override
    public void configure(TransformerDefinition def) {
        Object conf = def.getConfiguration();
        if (conf instanceof ConfigProperty[]) {
            try {
                // Configuration errors are ignored, leaving debug at its default.
                ConfigProperty.configure(this, (ConfigProperty[])conf, true);            	
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public void setDataEngine(DataEngine de) {        
    }
}
