/*
 * Puts the assembled text of a DomRecord into a MailMessage, creating the message when no output
 * is supplied.
 */
package zenvizo.transform;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;

/**
 * Convert a DomRecord into MailMessage setting its text with the assembled record content. 
 *
 */
public class RecordToMailTextTransformer implements Transformer {

	@Override
	public void configure(TransformerDefinition def) {
	}

	@Override
	public void setDataEngine(DataEngine de) {
	}

	@Override
	public Object transform(Object input, Object output) {
	    if(input == null)
	        return null;
        // Only an array holding exactly one DomRecord is unwrapped; any other array stays as it is
        // and fails the DomRecord check below.
        if (input.getClass().isArray()) {
            Object params[] = (Object[]) input;
            if(params.length == 1 && params[0] instanceof DomRecord)
                input = params[0];
        }
	    if(!(input instanceof DomRecord))
	        throw new IllegalArgumentException(input.getClass().getName() + ": input is not a DomRecord");
	    // A null output gets a new MailMessage, while an existing one has its text replaced. The
	    // result of assemble is cast to String, so it must be a String.
	    if (output == null) {
	        MailMessage msg = new MailMessage();
	        output = msg;
	    } else if (!(output instanceof MailMessage))
            throw new IllegalArgumentException(output.getClass().getName() + ": output is not MailMessage");
	    ((MailMessage)output).setText((String)((DomRecord)input).assemble());
	    return output;
	}

}
