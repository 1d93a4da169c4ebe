/*
 * Attaches one or more inputs to a MailMessage and returns that message. The output is either the
 * MailMessage itself or an array whose first element is one. The input, alone or as array
 * elements, may be a path string, a File, a DomRecord, a BlobContainer or another MailMessage, and
 * each is attached in its own way. Unsupported kinds are reported on stderr and skipped instead of
 * failing the call.
 */
package zenvizo.transform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import zenvizo.jms.MailMessage;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"04/06/2013","30/08/2016", "13/06/2019"}, reason={"handles input DomRecord", "handles input BlobContainer + MailMessage (copy all input attachments)", "output can be Object [] whene used with sync mail port"})
public
class AddMailAttachment implements Transformer
{

	public
	Object transform(Object attachment, Object output)
	{
		MailMessage mm;
		if (output instanceof Object []) { // when used with sync mail port
			mm = (MailMessage)((Object[])output)[0];
		} else  {
			mm = (MailMessage) output;
		}
		// Each array element gets the same handling as the matching single-object branch below, so
		// one array may mix kinds.
		if (attachment.getClass().isArray()) {
			Object[] t = (Object[]) attachment;
			for (int i = 0; i < t.length; i++) {
				if (t[i] instanceof String) {
					// Path strings are passed through StringUtility.parseSystemProperty before the
					// File is built, and no separate attachment name is given.
					mm.addAttachment(new File(StringUtility.parseSystemProperty((String)t[i])));
				} else if (t[i] instanceof File) {
					mm.addAttachment((File)t[i]);
				} else if (t[i] instanceof DomRecord) { //input is a DomRecord
					try {
						// The record's assembled text is written to a new temp file, which is
						// attached under the record's name; assemble() must return a String or the
						// cast fails.
						File tmp = File.createTempFile("AddMailAttachment_", ".att");
						PrintWriter pw = new PrintWriter(tmp);
						pw.write((String)(((DomRecord)t[i]).assemble()));
						pw.flush();
						pw.close();
						mm.addAttachment(((DomRecord)t[i]).getRecordName(), tmp);
					} catch (IOException e) {
						// If the I/O fails, the error is printed, that element is not attached,
						// and the loop goes on with the remaining elements.
						e.printStackTrace();
					}
				} else if (t[i] instanceof BlobContainer) { //input is a BlobContainer
					try {
						((BlobContainer)t[i]).fromStorage();
						mm.addAttachment(((BlobContainer)t[i]).getFileName(), new File(((BlobContainer)t[i]).getAbsoluteFile()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (t[i] instanceof MailMessage) { //input is a MailMessage, so can have several attachments
					try {
						MailMessage min = ((MailMessage)t[i]);
						// Every attachment of the input message is copied by name and file, in
						// index order.
						for (int ii = 0; ii < min.getAttachmentCount(); ii++) {
							mm.addAttachment(min.getAttachmentName(ii), min.getAttachmentFile(ii));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					System.err.println("error in AddMailAttachment transformer : attachment [" + i + "] is "
							+t[i].getClass().getName() + " - unsupported");
				}
			}
		} else if (attachment instanceof String) {
			mm.addAttachment(new File(StringUtility.parseSystemProperty((String)attachment)));
		} else if (attachment instanceof File) {
			mm.addAttachment((File) attachment);
		} else if (attachment instanceof DomRecord) { //input is a DomRecord
			try {
				File tmp = File.createTempFile("AddMailAttachment_", ".att");
				PrintWriter pw = new PrintWriter(tmp);
				pw.write((String)(((DomRecord)attachment).assemble()));
				pw.flush();
				pw.close();
				mm.addAttachment(((DomRecord)attachment).getRecordName(), tmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (attachment instanceof BlobContainer) { //input is a BlobContainer
			try {
				((BlobContainer)attachment).fromStorage();
				mm.addAttachment(((BlobContainer)attachment).getFileName(), new File(((BlobContainer)attachment).getAbsoluteFile()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (attachment instanceof MailMessage) { //input is a MailMessage
			try {
				MailMessage min = ((MailMessage)attachment);
				for (int i = 0; i < min.getAttachmentCount(); i++) {
					mm.addAttachment(min.getAttachmentName(i), min.getAttachmentFile(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("error in AddMailAttachment transformer : attachment is "
					+attachment.getClass().getName() + " - unsupported");
		}
		return mm;
	}

	public void configure(TransformerDefinition def) {}
	public void setDataEngine(DataEngine de) {}

}
