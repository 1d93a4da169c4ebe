package zenvizo.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * A JeeFS message whose body is a file: written with the write methods into a temporary file,
 * or set with Delegate.setContent(); read back from the file. The property "FileName" keeps the
 * name of the file that the message carries.
 */
public abstract class StreamMessageBase extends FSMessage
{
	File content;
	/** the content is a temporary file of this message (so it is moved when sent) */
	boolean ownContent;
	/** the content file is moved (not copied) into the destination when the message is sent */
	boolean moveContent;
	transient DataOutputStream out;
	transient DataInputStream in;

	protected StreamMessageBase() {
	}

	protected StreamMessageBase(boolean moveContent) {
		this.moveContent = moveContent;
	}

	/** the file that holds the body (null if nothing was written) */
	public File getContent() throws JMSException {
		closeStreams();
		return content;
	}

	/** the body becomes the content of file */
	public void setContent(File file) throws JMSException {
		closeStreams();
		content = file;
		ownContent = false;
	}

	public boolean isMoveContent() {
		return moveContent;
	}

	/** a new stream over the whole body */
	public InputStream prepareRead() throws JMSException {
		closeStreams();
		if (content == null)
			throw new MessageEOFException("empty message");
		try {
			return new BufferedInputStream(new FileInputStream(content));
		}
		catch (IOException e) {
			throw toJMS(e);
		}
	}

	void closeStreams() throws JMSException {
		try {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
		catch (IOException e) {
			throw toJMS(e);
		}
		finally {
			out = null;
			in = null;
		}
	}

	static JMSException toJMS(Exception e) {
		JMSException x = new JMSException(e.toString());
		x.setLinkedException(e);
		x.initCause(e);
		return x;
	}

	DataOutputStream output() throws JMSException {
		checkWrite();
		try {
			if (in != null) {
				in.close();
				in = null;
			}
			if (out == null) {
				if (content == null || !ownContent) {
					File old = content;
					content = File.createTempFile("jeefs_", ".tmp");
					ownContent = true;
					if (old != null)
						Files.copy(old.toPath(), content.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(content, true)));
			}
			return out;
		}
		catch (IOException e) {
			throw toJMS(e);
		}
	}

	DataInputStream input() throws JMSException {
		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if (in == null) {
				if (content == null)
					throw new MessageEOFException("empty message");
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(content)));
			}
			return in;
		}
		catch (IOException e) {
			throw toJMS(e);
		}
	}

	/** puts the body in read-only mode, positioned at its start */
	public void reset() throws JMSException {
		closeStreams();
		bodyReadOnly = true;
	}

	@Override
	public void clearBody() throws JMSException {
		closeStreams();
		if (ownContent && content != null)
			content.delete();
		content = null;
		ownContent = false;
		super.clearBody();
	}

	public long getBodyLength() throws JMSException {
		closeStreams();
		return content == null ? 0 : content.length();
	}

	@Override
	protected void writeBody(File file) throws IOException, JMSException {
		closeStreams();
		if (content == null) {
			new FileOutputStream(file).close();
			return;
		}
		if (ownContent || moveContent) {
			try {
				Files.move(content.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e) {
				Files.copy(content.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				content.delete();
			}
			// later sends copy the stored file
			content = file;
			ownContent = false;
			moveContent = false;
		}
		else
			Files.copy(content.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	protected void readBody(File file) {
		content = file;
		ownContent = false;
	}

	@Override
	public <T> T getBody(Class<T> c) throws JMSException {
		if (c.isAssignableFrom(File.class))
			return c.cast(getContent());
		if (c == byte[].class) {
			try {
				return c.cast(content == null ? null : Files.readAllBytes(content.toPath()));
			}
			catch (IOException e) {
				throw toJMS(e);
			}
		}
		throw new MessageFormatException("no body of type " + c.getName());
	}

	@Override
	public boolean isBodyAssignableTo(Class c) {
		return c.isAssignableFrom(File.class) || c == byte[].class;
	}

	// ------------------------------------------------------------------ data read and write

	public boolean readBoolean() throws JMSException { try { return input().readBoolean(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public byte readByte() throws JMSException { try { return input().readByte(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public int readUnsignedByte() throws JMSException { try { return input().readUnsignedByte(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public short readShort() throws JMSException { try { return input().readShort(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public int readUnsignedShort() throws JMSException { try { return input().readUnsignedShort(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public char readChar() throws JMSException { try { return input().readChar(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public int readInt() throws JMSException { try { return input().readInt(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public long readLong() throws JMSException { try { return input().readLong(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public float readFloat() throws JMSException { try { return input().readFloat(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public double readDouble() throws JMSException { try { return input().readDouble(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }
	public String readUTF() throws JMSException { try { return input().readUTF(); } catch (EOFException e) { throw new MessageEOFException("end of message"); } catch (IOException e) { throw toJMS(e); } }

	public int readBytes(byte [] b) throws JMSException {
		return readBytes(b, b.length);
	}

	public int readBytes(byte [] b, int length) throws JMSException {
		try {
			DataInputStream is = input();
			int total = 0;
			while (total < length) {
				int n = is.read(b, total, length - total);
				if (n == -1)
					break;
				total += n;
			}
			return total == 0 && length > 0 ? -1 : total;
		}
		catch (IOException e) {
			throw toJMS(e);
		}
	}

	public void writeBoolean(boolean v) throws JMSException { try { output().writeBoolean(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeByte(byte v) throws JMSException { try { output().writeByte(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeShort(short v) throws JMSException { try { output().writeShort(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeChar(char v) throws JMSException { try { output().writeChar(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeInt(int v) throws JMSException { try { output().writeInt(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeLong(long v) throws JMSException { try { output().writeLong(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeFloat(float v) throws JMSException { try { output().writeFloat(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeDouble(double v) throws JMSException { try { output().writeDouble(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeUTF(String v) throws JMSException { try { output().writeUTF(v); } catch (IOException e) { throw toJMS(e); } }
	public void writeBytes(byte [] v) throws JMSException { writeBytes(v, 0, v.length); }
	public void writeBytes(byte [] v, int off, int len) throws JMSException { try { output().write(v, off, len); } catch (IOException e) { throw toJMS(e); } }

	public void writeObject(Object o) throws JMSException {
		if (o instanceof Boolean) writeBoolean((Boolean) o);
		else if (o instanceof Byte) writeByte((Byte) o);
		else if (o instanceof Short) writeShort((Short) o);
		else if (o instanceof Character) writeChar((Character) o);
		else if (o instanceof Integer) writeInt((Integer) o);
		else if (o instanceof Long) writeLong((Long) o);
		else if (o instanceof Float) writeFloat((Float) o);
		else if (o instanceof Double) writeDouble((Double) o);
		else if (o instanceof String) writeUTF((String) o);
		else if (o instanceof byte []) writeBytes((byte []) o);
		else throw new MessageFormatException("cannot write " + (o == null ? "null" : o.getClass().getName()));
	}
}
