/*
 * Adds an inline attachment to the MailMessage passed as output, built from a pair of records. The
 * input must be an array holding a content record and then a record named "attributes". The
 * attachment name is the attributes' fileName value, and the content is the first record's
 * assembled string. Any other input prints each element's type to stderr and then fails with a
 * RuntimeException.
 */
package zenvizo.transform;

import zenvizo.jms.MailMessage;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;

@ClassVersion(date="06/06/2013", reason="new")
public class AddInlineMailAttachment implements Transformer
{

	public Object transform(Object attachment, Object output) {
		MailMessage mm = (MailMessage) output;
		if (!attachment.getClass().isArray()) {
			throw new RuntimeException("array (of 2 records) as input argument expected (input " + (attachment==null?"NULL":attachment.getClass().getName())  + ")");
		}
		Object[] rec = (Object[])attachment;
		// Order matters: element 0 is the content and element 1 the attributes, so a swapped pair
		// fails the name check.
		if (rec.length == 2
				&& rec[0] instanceof DomMappedRecord
				&& rec[1] instanceof DomMappedRecord
				&& ((DomMappedRecord) rec[1]).getRecordName().equals("attributes")) { //input is a record and its attributes
			mm.addInlineAttachment((String)((DomMappedRecord)rec[1]).getFirstValue("fileName"), (String)(((DomMappedRecord)rec[0]).assemble()));
		} else {

			for (int i = 0; i < rec.length; i++) {
				System.err.print("-> rec["  + i + "] is " + rec[i].getClass().getName());
				if (rec[i] instanceof DomMappedRecord) System.err.print(" - name=" + ((DomMappedRecord)rec[i]).getRecordName());
				System.err.println();
			}
			throw new RuntimeException("2 DomMappedRecord as input arguments (a record and its properties) expected");
		}
		return mm;
	}

	public void configure(TransformerDefinition def) {}
	public void setDataEngine(DataEngine de) {}

}
