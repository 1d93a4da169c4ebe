package zenvizo.jms;

import javax.jms.BytesMessage;

/** The JeeFS bytes message: its body is a file (see StreamMessageBase). */
public class FSBytesMessage extends StreamMessageBase implements BytesMessage
{
	public FSBytesMessage() {
	}

	public FSBytesMessage(boolean moveContent) {
		super(moveContent);
	}
}
