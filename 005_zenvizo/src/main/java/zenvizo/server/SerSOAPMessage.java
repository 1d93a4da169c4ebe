package zenvizo.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * A SOAP message in serializable form, to carry it to a bean: its envelope (without the
 * attachments) and its attachments.
 */
public class SerSOAPMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	byte[] envelope;
	final List<SerAttachmentPart> attachments = new ArrayList<SerAttachmentPart>();

	public SerSOAPMessage(SOAPMessage message) throws SOAPException, IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			t.transform(message.getSOAPPart().getContent(), new javax.xml.transform.stream.StreamResult(out));
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new SOAPException(e);
		}
		envelope = out.toByteArray();
		for (Iterator it = message.getAttachments(); it.hasNext();) attachments.add(new SerAttachmentPart((AttachmentPart) it.next()));
	}

	public List<SerAttachmentPart> getAttachments()
	{
		return attachments;
	}

	/**
	 * The message rebuilt: the envelope and the attachments.
	 */
	public SOAPMessage toSOAPMessage() throws SOAPException, IOException
	{
		SOAPMessage m = MessageFactory.newInstance().createMessage();
		m.getSOAPPart().setContent(new javax.xml.transform.stream.StreamSource(new ByteArrayInputStream(envelope)));
		for (SerAttachmentPart a : attachments) a.addTo(m);
		m.saveChanges();
		return m;
	}
}
