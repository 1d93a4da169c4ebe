/*
 * Turns a process message into text or into a temporary file, and builds a mail object from blob,
 * string, byte or file input. The three public methods share no state and need no call order. Mail
 * goes through a temporary file and a conversion step; other records are assembled; any other
 * object uses its toString.
 */
package zenvizo.process.eics;

import java.io.File;
import java.io.FileOutputStream;

import zenvizo.jms.MailMessage;
import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

public class MessageUtility
{
	public String assemble(Object message)
	{
		if (message == null)
		{
			return(null);
		}

		// A mail can only be written to a file, so it is written to a temporary file, converted,
		// and read back as a string.
		if (message instanceof MailMessage)
		{
			File tmp = null;
			try
			{
				tmp = File.createTempFile("mail_", ".eml");
				((MailMessage)message).writeTo(tmp);
				FileUtility.ConvertToSystemAsciiFile(tmp);
				return(new String(FileContent.getContent(tmp)));
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				// Runs whether reading succeeds or throws, so the temporary file is always
				// removed.
				if (tmp != null)
				{
					tmp.delete();
				}
			}
		}

		if (message instanceof DomRecord)
		{
			return((String)((DomRecord)message).assemble());
		}
		else
		{
			return(message.toString());
		}
	}

	public File assembleInFile(Object message)
	{
		if (message == null)
		{
			return(null);
		}

		if (message instanceof MailMessage)
		{
			try
			{
				// Unlike assemble, the temporary file is returned and not deleted here, so the
				// caller owns and must remove it.
				File tmp = File.createTempFile("mail_", ".eml");
				((MailMessage)message).writeTo(tmp);
				FileUtility.ConvertToSystemAsciiFile(tmp);	
				return(tmp);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		if (message instanceof DomRecord)
		{
			try
			{
				String content = (String)((DomRecord)message).assemble();
				String name = ((DomRecord)message).getRecordName();
				// createTempFile needs a prefix of at least three characters, so a record name
				// shorter than two characters ends in an IllegalArgumentException, rethrown as
				// RuntimeException.
				File tmp = File.createTempFile(name + "_", ".data");
				try (FileOutputStream fos = new FileOutputStream(tmp))
				{
					// getBytes uses the platform default charset.
					fos.write(content.getBytes());
				}
				return(tmp);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			try
			{
				String content = message.toString();
				File tmp = File.createTempFile("obj_", ".data");
				try (FileOutputStream fos = new FileOutputStream(tmp))
				{
					fos.write(content.getBytes());
				}
				return(tmp);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns null for null or any type not listed; parse errors propagate.
	 */
	public MailMessage parseMail(Object message)
	throws Exception
	{
		MailMessage mm = null;
		if (message instanceof BlobContainer)
		{
			mm = new MailMessage();
			mm.parse(new File(((BlobContainer)message).getAbsoluteFile()));
		}
		else if (message instanceof BlobMessage)
		{
			mm = new MailMessage();
			// The blob is first extracted to a file, whose path is then parsed.
			mm.parse(new File(((BlobMessage)message).extractToFile()));
		}
		else if (message instanceof String)
		{
			mm = new MailMessage();
			mm.parse(message);
		}
		else if (message instanceof byte[])
		{
			mm = new MailMessage();
			mm.parse(message);
		}
		else if (message instanceof File)
		{
			mm = new MailMessage();
			mm.parse(message);
		}

		return(mm);
	}
}
