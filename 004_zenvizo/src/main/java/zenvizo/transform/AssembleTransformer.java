/*
 * Turns the input, or the first element of an input array, into a String: a MailMessage is written
 * to a temporary .eml file, passed through FileUtility.ConvertToSystemAsciiFile and read back, a
 * DomRecord is assembled, and any other object uses toString(). No state is kept between calls.
 */
package zenvizo.transform;

import java.io.File;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * Transformer that assembles the incoming object into a String.<br>
 * A MailMessage is written as its mail source, a DomRecord is assembled,<br>
 * any other object is converted with toString().
 */
@ClassVersion(date="17/09/2013",reason="stop using File.deleteOnExit()")
public class AssembleTransformer implements Transformer {
	
	@Override
	public Object transform(Object input, Object output) {
		// Only element 0 of an array is used; the others are ignored.
		if (input instanceof Object[]) {
			input = ((Object[])input)[0];
		}
		// A null input, or a null first element, gives null.
		if (input == null) {
			return null;
		}
		if (input instanceof MailMessage) {
			File file = null;
			try {
				file = File.createTempFile("mail_", ".eml");
				((MailMessage) input).writeTo(file);
				FileUtility.ConvertToSystemAsciiFile(file);
				return new String(FileContent.getContent(file));
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// Deleting in finally removes the temporary file whether the write and read
				// succeeded or threw; file stays null only when createTempFile itself failed.
				if (file != null) {
					file.delete();
				}
			}
		} else if (input instanceof DomRecord) {
			return (String) ((DomRecord)input).assemble();
		}
		return input.toString();
	}

    @Override
    public void configure(TransformerDefinition def) {
        Object conf = def.getConfiguration();
        // Any other configuration type is ignored, and exceptions raised while applying the
        // properties are discarded.
        if (conf instanceof ConfigProperty[]) {
            try {
                ConfigProperty.configure(this, (ConfigProperty[])conf, true);            	
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public void setDataEngine(DataEngine de) {        
    }
}
