package zenvizo.jms;

import java.io.File;
import java.io.Serializable;

/**
 * One attachment of a MailMessage: its name, its content (a file, or bytes) and its MIME
 * description.
 */
public class AttachmentBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	File file;
	byte [] content;
	String mimeType;
	String contentDescription;
	String disposition;
	String contentTransfertEncoding;
	String contentId;
	long length;

	public AttachmentBean() {
	}

	public AttachmentBean(String name, File file, String mimeType) {
		this.name = name;
		this.file = file;
		this.mimeType = mimeType;
		if (file != null) length = file.length();
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public File getFile() { return file; }
	public void setFile(File file) { this.file = file; }
	public byte[] getContent() { return content; }
	public void setContent(byte[] content) { this.content = content; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getContentDescription() { return contentDescription; }
	public void setContentDescription(String contentDescription) { this.contentDescription = contentDescription; }
	public String getDisposition() { return disposition; }
	public void setDisposition(String disposition) { this.disposition = disposition; }
	public String getContentTransfertEncoding() { return contentTransfertEncoding; }
	public void setContentTransfertEncoding(String contentTransfertEncoding) { this.contentTransfertEncoding = contentTransfertEncoding; }
	public String getContentId() { return contentId; }
	public void setContentId(String contentId) { this.contentId = contentId; }
	public long getLength() { return length; }
	public void setLength(long length) { this.length = length; }

	@Override
	public String toString() {
		return name + " (" + mimeType + ", " + (file != null ? file.length() : content != null ? content.length : length) + " bytes)";
	}
}
