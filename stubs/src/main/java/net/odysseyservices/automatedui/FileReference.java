package net.odysseyservices.automatedui;

/** Stand-in (see ServiceSoap12Stub): a document of a broadcast, or a report the service hands back. */
public class FileReference implements java.io.Serializable {
	private String name, mimeType;
	private byte[] contents;
	private boolean hosted, attachToEmail;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public byte[] getContents() { return contents; }
	public void setContents(byte[] contents) { this.contents = contents; }
	public boolean isHosted() { return hosted; }
	public void setHosted(boolean hosted) { this.hosted = hosted; }
	public boolean isAttachToEmail() { return attachToEmail; }
	public void setAttachToEmail(boolean attachToEmail) { this.attachToEmail = attachToEmail; }
}
