package zenvizo.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * An attachment of a SOAP message in serializable form: its MIME headers and its bytes.
 */
public class SerAttachmentPart implements Serializable
{
	private static final long serialVersionUID = 1L;

	final Map<String, String> headers = new LinkedHashMap<String, String>();
	byte[] content;

	public SerAttachmentPart(AttachmentPart part) throws SOAPException, IOException
	{
		for (Iterator it = part.getAllMimeHeaders(); it.hasNext();)
		{
			MimeHeader h = (MimeHeader) it.next();
			headers.put(h.getName(), h.getValue());
		}
		InputStream in = part.getRawContent();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
		content = b.toByteArray();
	}

	public String getContentId()
	{
		return headers.get("Content-Id");
	}

	public String getContentType()
	{
		return headers.get("Content-Type");
	}

	public byte[] getContent()
	{
		return content;
	}

	/**
	 * The attachment added back to message.
	 */
	public AttachmentPart addTo(SOAPMessage message) throws SOAPException
	{
		AttachmentPart p = message.createAttachmentPart();
		p.setRawContent(new ByteArrayInputStream(content), getContentType());
		for (Map.Entry<String, String> h : headers.entrySet()) p.setMimeHeader(h.getKey(), h.getValue());
		message.addAttachmentPart(p);
		return p;
	}
}
