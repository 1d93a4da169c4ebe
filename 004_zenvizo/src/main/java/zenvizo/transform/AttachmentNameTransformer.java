/*
 * Reads the name of one attachment of a MailMessage, chosen by index, and stores it under
 * "FileName" in the DomMappedRecord given as output, tracing each step to standard error.
 */
package zenvizo.transform;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Tranformere permettant de recuperer le nom d'une piece jointe.
 */
public class AttachmentNameTransformer implements Transformer {
	protected DataEngine dataEngine;	

	@Override
	public void configure(TransformerDefinition def) {
	}
	
	@Override
	public void setDataEngine(DataEngine de) {
		dataEngine = de;
	}
	
	@Override
	public Object transform(Object input, Object output) {
		System.err.println("ATT: input=" + input);
		System.err.println("ATT: output=" + output);		
		try {
			// Expects input[0] to be a MailMessage and input[1] an Integer; any cast or index
			// failure is printed and rethrown wrapped in a RuntimeException.
			Object[] entree = (Object[])input;
			System.err.println("ATT: array ok !");
			MailMessage mm = (MailMessage)entree[0];
			System.err.println("ATT: MailMessage ok !");
			int index = (Integer)entree[1];					
			System.err.println("ATT: Integer ok !");
			DomMappedRecord sortie = (DomMappedRecord)output;
			System.err.println("ATT: output ok !");			
			String attName = mm.getAttachmentName(index);
			System.err.println("ATT: att " + index + "=" + attName);
			// The output record is changed in place and returned as the result.
			sortie.put("FileName",attName);
			return output;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
