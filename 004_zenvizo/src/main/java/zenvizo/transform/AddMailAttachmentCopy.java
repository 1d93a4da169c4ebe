/*
 * Copies one or many attachment sources into the attachment directory of an outgoing MailMessage
 * and registers each copy on that message. transform resolves the target message, taking the first
 * element when given an array, and makes sure it has an attachment directory. It then handles each
 * input by its runtime type: path string, File, DomRecord, BlobContainer, another MailMessage or
 * AttachmentBean. Copies are written under the source file's own name, so the originals stay where
 * they are. Failures inside the copy work are wrapped in a RuntimeException, and debug tracing
 * goes to standard error.
 */
package zenvizo.transform;

import java.io.File;
import java.io.PrintWriter;

import zenvizo.jms.AttachmentBean;
import zenvizo.jms.MailMessage;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

/**
 * add attachment(s) in copy in output mail message
 */
@ClassVersion(date={"22/02/2021","23/02/2021"},reason={"new","AttachmentBean entries"})
public class AddMailAttachmentCopy implements Transformer {
	// Shared by setDebug, configure and transform; transform may overwrite it on every call from
	// the dynamic property.
	boolean debug;

	// Returns the same MailMessage it added to, so later transformers can keep working on it.
	public Object transform(Object attachment, Object output) {
		// internal configuration
		String s = DynamicConfigProperties.getProperty("transformer.add-mail-att-copy.debug");
		// An absent property leaves the current flag untouched; any value other than "true" turns
		// debug off.
		if (s!=null) {
			debug=("true".equals(s));
		}
		
		MailMessage mm;
		// When output is an array, only its first element is used and it must be a MailMessage.
		// This cast runs before the try block, so a wrong type escapes as a plain
		// ClassCastException.
		if (output instanceof Object[]) mm=(MailMessage) ((Object[])output)[0];
		else mm=(MailMessage) output;
		if (debug) System.err.println("AMAC: output mm "+mm.hashCode()+" has "+mm.getAttachmentCount()+" attachment(s)");
		File dir=null;
		try {
			// An existing directory is reused, so attachments from earlier calls and from this one
			// end up side by side.
			if (mm.getAttachmentDir()!=null) dir=mm.getAttachmentDir();
			else {
				// createTempFile reserves a unique name such as ATT_123_dir. Deleting that file
				// and calling mkdirs turns the name into a directory, which is stored on the
				// message for later calls.
				dir=File.createTempFile("ATT_","_dir");
				dir.delete();
				dir.mkdirs();
				mm.setAttachmentDir(dir);
			}
			if (debug) System.err.println("AMAC: MM dir="+mm.getAttachmentDir());
			if (attachment.getClass().isArray()) {
				Object[] t=(Object[])attachment;
				for (int i=0;i<t.length;i++) {
					if (debug) System.err.println("AMAC: input["+(i+1)+"] is "+t[i].getClass().getName());
					if (t[i] instanceof String) {
						// if filename contains system properties eg ${env.COMSPEC}
						File srcFile=new File(StringUtility.parseSystemProperty((String)t[i]));
						// The copy keeps the source's base name, so two sources with the same name
						// land on the same destination path.
						File destFile=new File(dir,srcFile.getName());
						FileUtility.CopyFile(srcFile,destFile);
						if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+destFile);
						// Path and File sources are attached without an explicit display name.
						mm.addAttachment(destFile);
					}
					else if (t[i] instanceof File) {
						File srcFile=(File)t[i];
						File destFile=new File(dir,srcFile.getName());
						FileUtility.CopyFile(srcFile,destFile);
						if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+destFile);
						mm.addAttachment(destFile);
					}
					else if (t[i] instanceof DomRecord) {
						// The record is serialised through assemble into a fresh .att file inside
						// the attachment directory and attached under the record name.
						File tmp=File.createTempFile("AddMailAttachment_", ".att", dir);
						PrintWriter pw=new PrintWriter(tmp);
						pw.write((String)((DomRecord) t[i]).assemble());
						pw.flush();
						pw.close();
						if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+tmp);
						mm.addAttachment(((DomRecord) t[i]).getRecordName(),tmp);
					}
					else if (t[i] instanceof BlobContainer) {
						((BlobContainer)t[i]).fromStorage();
						// fromStorage runs first so the blob's file is on disk before its absolute
						// path is read and copied.
						File srcFile=new File(((BlobContainer)t[i]).getAbsoluteFile());
						File destFile=new File(dir,srcFile.getName());
						FileUtility.CopyFile(srcFile,destFile);
						if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+destFile);
						mm.addAttachment(((BlobContainer)t[i]).getFileName(),destFile);
					}
					else if (t[i] instanceof MailMessage) {
						MailMessage min=(MailMessage)t[i];
						// Each attachment of the input message is copied and re-added under its
						// original attachment name; a message with none adds nothing.
						for (int ii=0;ii<min.getAttachmentCount();ii++) {
							File srcFile=min.getAttachmentFile(ii);
							File destFile=new File(dir,srcFile.getName());
							FileUtility.CopyFile(srcFile,destFile);
							if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+destFile);
							mm.addAttachment(min.getAttachmentName(ii),destFile);
						}
					}
					else if (t[i] instanceof AttachmentBean) {
						AttachmentBean att=(AttachmentBean)t[i];
						File srcFile=att.getFile();
						// A zero length on the bean is filled in from the source file before
						// copying, which updates the input bean itself.
						if (att.getLength() == 0) att.setLength(srcFile.length());
						File destFile=new File(dir,srcFile.getName());
						FileUtility.CopyFile(srcFile,destFile);
						if (debug) System.err.println("AMAC: input["+(i+1)+"] dest="+destFile);
						// The bean's name, MIME type, description, disposition and transfer
						// encoding all carry over to the new attachment.
						mm.addAttachment(att.getName(), destFile, att.getMimeType(), att.getContentDescription(), att.getDisposition(), att.getContentTransfertEncoding());
					}
					else System.err.println("error in AddMailAttachmentCopy transformer : attachment ["+i+"] is "+t[i].getClass().getName()+" - unsupported");
				}
			}
			else {
				// A single, non-array input follows the same per-type rules as array elements.
				if (attachment instanceof String) {
					// if filename contains system properties eg ${env.COMSPEC}
					File srcFile=new File(StringUtility.parseSystemProperty((String)attachment));
					File destFile=new File(dir,srcFile.getName());
					FileUtility.CopyFile(srcFile,destFile);
					if (debug) System.err.println("AMAC: attachment str dest="+destFile);
					mm.addAttachment(destFile);
				}
				else if (attachment instanceof File) {
					File srcFile=(File)attachment;
					File destFile=new File(dir,srcFile.getName());
					FileUtility.CopyFile(srcFile,destFile);
					if (debug) System.err.println("AMAC: attachment File dest="+destFile);
					mm.addAttachment(destFile);
				}
				else if (attachment instanceof DomRecord) {
					File tmp=File.createTempFile("AddMailAttachment_", ".att", dir);
					PrintWriter pw=new PrintWriter(tmp);
					pw.write((String)((DomRecord) attachment).assemble());
					pw.flush();
					pw.close();
					if (debug) System.err.println("AMAC: attachment rec dest="+tmp);
					mm.addAttachment(((DomRecord) attachment).getRecordName(),tmp);
				}
				else if (attachment instanceof BlobContainer) {
					((BlobContainer)attachment).fromStorage();
					File srcFile=new File(((BlobContainer)attachment).getAbsoluteFile());
					File destFile=new File(dir,srcFile.getName());
					FileUtility.CopyFile(srcFile,destFile);
					if (debug) System.err.println("AMAC: attachment blob dest="+destFile);
					mm.addAttachment(((BlobContainer)attachment).getFileName(),destFile);
				}
				else if (attachment instanceof MailMessage) {
					MailMessage min=(MailMessage)attachment;
					for (int ii=0;ii<min.getAttachmentCount();ii++) {
						File srcFile=min.getAttachmentFile(ii);
						File destFile=new File(dir,srcFile.getName());
						FileUtility.CopyFile(srcFile,destFile);
						if (debug) System.err.println("AMAC: attachment mm dest="+destFile);
						mm.addAttachment(min.getAttachmentName(ii),destFile);
					}
				}
				else if (attachment instanceof AttachmentBean) {
					AttachmentBean att=(AttachmentBean)attachment;
					File srcFile=att.getFile();
					if (att.getLength() == 0) att.setLength(srcFile.length());
					File destFile=new File(dir,srcFile.getName());
					FileUtility.CopyFile(srcFile,destFile);
					if (debug) System.err.println("AMAC: attachment bean dest="+destFile);
					mm.addAttachment(att.getName(), destFile, att.getMimeType(), att.getContentDescription(), att.getDisposition(), att.getContentTransfertEncoding());
				}
				else {
					// Unlike the array case, an unsupported single input is reported only when
					// debug is on, and the message is returned unchanged.
					if (debug) System.err.println("error in AddMailAttachmentCopy transformer : attachment is "+attachment.getClass().getName()+" - unsupported");
				}
			}
			return mm;
		}
		catch (Exception ex) {
			if (debug) ex.printStackTrace();
			// Attachments added before the failure stay on the message.
			throw (new RuntimeException("error while copying mail attachment",ex));
		}
	}
	
	public boolean isDebug() {
		return(debug);
	}
	public void setDebug(boolean v) {
		debug=v;
	}
	// Only a ConfigProperty array is applied; other configuration types and any error while
	// applying are ignored.
	public void configure(TransformerDefinition def) {
		Object conf=def.getConfiguration();
		if (conf instanceof ConfigProperty[]) {
			try {
				ConfigProperty.configure(this,(ConfigProperty[])conf,true);
			}
			catch (Exception ex) {
			}
		}
	}
	public void setDataEngine(DataEngine de) {
	}
}
