package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * The JeeFS stream message: like FSBytesMessage, its body is a file, and its values are read in
 * the order and with the types they were written.
 */
public class FSStreamMessage extends StreamMessageBase implements StreamMessage
{
	public FSStreamMessage() {
	}

	public FSStreamMessage(boolean moveContent) {
		super(moveContent);
	}

	public String readString() throws JMSException {
		return readUTF();
	}

	public void writeString(String s) throws JMSException {
		writeUTF(s);
	}

	/** the body holds no type marks, so values are read with the typed methods only */
	public Object readObject() throws JMSException {
		throw new javax.jms.MessageFormatException("values of a JeeFS stream message have no type marks: use the typed read methods");
	}
}
