/*
 * Splits an XML stream with one root element into separate messages, each rewrapped in that root.
 * Input comes from a file, a Reader or a JMS BytesMessage; for an FSBytesMessage it comes from the
 * file that Delegate.getContent returns. readMessage pulls characters one at a time through
 * readChar, which uses the reader when one is set and the JMS body otherwise. The first call drops
 * any XML declaration (reopening a file in its declared encoding), learns the root name and reads
 * the first child through its closing tag. Later calls rebuild a root-plus-child message and
 * return null at the root's closing tag. close resets the first-call and error state.
 */
package zenvizo.record;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

@ClassVersion
(
	date   = { "10/02/2010", "28/03/2014"},
	reason = { "Reading with the charset from FSBytesMessage",
			   "Support of the header <?xml line. The encoding of the header line is supported for File and FSBytesNessage parsing (ParsingCollection). The root tag can from now on contain attributes."}
)
public class SingleXmlMessageReader implements MessageReader
{
	// Kept so that readMessage can reopen the file in the charset that the XML declaration names.
	File file;
	BufferedReader reader;
	BytesMessage jms;
	// An open failure is held here and thrown by the next readMessage.
	IOException error;
	// msgSize and offset bound how many units readChar takes from the JMS body.
	long msgSize;
	long offset = 0;
	// When true, readChar reads the JMS body as chars rather than bytes.
	boolean char16 = false;
	boolean first = true;
	String charset = Charset.defaultCharset().displayName();
	String root;
	String rootEnd;
	// When true, each message ends at the root's closing tag, and no extra root tag is appended.
	boolean multiple = false;

	public void setRoot(String value) { root = value; }
	public String getRoot() { return root; }

	public void setFile(String fn) { setFile(new File(fn)); }

	public void setFile(File file) { setFile(file, charset); }

	// charset records cs even when the open fails; in that case the failure is stored in error.
	public void setFile(File file, String cs)
	{
		try
		{
			charset = cs;
			this.file = file;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
		}
		catch (IOException x)
		{
			error = x;
		}
	}

	@Override
	public void setStreamReader(Reader in)
	{
		if (in instanceof BufferedReader) reader = (BufferedReader) in;
		else reader = new BufferedReader(in);
	}

	@Override
	public Reader getStreamReader() { return reader; }

	@Override
	public void setJmsReader(BytesMessage msg)
	{
		try
		{
			// Errors reading the length or the property are swallowed; msgSize then keeps its
			// previous value.
			msgSize = msg.getBodyLength();
			String cs = msg.getStringProperty("Charset");
			if (cs != null) charset = cs;
		}
		catch (Exception e) {}
		// A message without a Charset property keeps the current charset.
		if (charset.indexOf("UTF-16") != -1) char16 = true;
		if (msg instanceof FSBytesMessage)
		{
			// If the content cannot be obtained as a File, readChar falls back to reading the
			// message body directly.
			try { setFile((File)Delegate.getContent(msg)); }
			catch (Exception x) { System.err.println("LineMessageReader " + x); jms = msg; }
		}
		else
		{
			jms = msg;
			// Plain bytes are decoded with the message charset; UTF-16 keeps reading chars.
			if (!char16)
			{
				try
				{
					Charset cs = Charset.forName(charset);
					// The whole body is read at once and served through the reader; its length is
					// cast to int.
					byte[] body = new byte[(int) msgSize];
					msg.readBytes(body);
					reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), cs));
				}
				catch (Exception x) { System.err.println("SingleXmlMessageReader " + x); }
			}
		}
	}

	@Override
	public BytesMessage getJmsReader() { return jms; }

	@Override
	public String readMessage()
	throws IOException
	{
		if (error != null) throw error;
		StringBuilder sb = new StringBuilder();
		int c = 0;
		String end = null;
		// Reads up to and including the first '>'. At end of input, whitespace alone returns null,
		// while any other partial text raises EOFException with that text.
		while ((c = readChar()) != '>')
		{
			if (c == -1)
			{
				if (sb.toString().trim().length() == 0) return null;
				throw new EOFException(sb.toString());
			}
			sb.append((char)c);
		}
		sb.append('>');
		if (first)
		{
			first = false;
			String line = sb.toString().trim();
			// The declaration is dropped from the output, and the tag after it becomes the first
			// tag.
			if (line.startsWith("<?"))
			{
				sb.setLength(0);
				if (line.indexOf("encoding=") > 0)
				{
					line = line.substring(line.indexOf("encoding="));
					StringTokenizer st = new StringTokenizer(line, "\"");
					// After splitting on double quotes, the first token is the text before the
					// value; for encoding="UTF-8"?> the next token is UTF-8.
					st.nextToken(); 
					String cs = st.nextToken();
					// Only a file can be reopened. The new reader starts at the beginning, so the
					// declaration up to its '>' is skipped again.
					if (!cs.equals(charset) && file != null)
					{
						reader.close();
						setFile(file, cs);
						while ((c = readChar()) != '>');
					}
				}

				// read the tag following the xml declaration
				while ((c = readChar()) != '>')
				{
					if (c == -1)
					{
						if (sb.toString().trim().length() == 0) return null;
						throw new EOFException(sb.toString());
					}
					sb.append((char)c);
				}
				sb.append('>');

			}
		}

		// on first time in this method we assume there will be a single root
		if (root == null)
		{
			String line = sb.toString().trim();
			// The root name runs from after '<' to the first space, or to the closing '>'. For
			// example, <orders id="1"> and <orders> both give orders.
			if (line.indexOf(" ") > 0) setRoot(line.substring(1, line.indexOf(" ")));
			else setRoot(line.substring(1, line.length()-1));

			if (root.startsWith("<")) root = root.substring(1);
			if (root.endsWith(">")) root = root.substring(0, root.length()-1);
			// Later calls compare against rootEnd to detect the end of the input.
			rootEnd = "</" + root + '>';
			if (!multiple)
			{
				while ((c = readChar()) != '>')
				{
					if (c == -1) throw new EOFException(sb.toString());
					sb.append((char)c);
				}
				sb.append('>');
				// The first child's tag name sets the closing tag that ends this message.
				int pos = sb.lastIndexOf("<") + 1;
				// The first message keeps the original root tag with its attributes. For a first
				// child <order no="5">, the message ends at </order>, because the split on
				// whitespace drops the attributes.
				end = "</" + sb.substring(pos, sb.length()-1).split("\\s")[0] + '>';
			}
		}
		else if (!multiple)
		{
			// The root's closing tag in what was just read means no more messages.
			if (sb.indexOf(rootEnd) >= 0) return null;
			int pos = sb.lastIndexOf("<") + 1;
			// end holds the child tag's contents, such as order no="6"; sb becomes <orders><order
			// no="6">, and any text before that tag is discarded.
			end = sb.substring(pos, sb.length()-1);
			sb.setLength(0);
			// Later messages restart with a bare root tag followed by the child's opening tag.
			sb.append('<').append(root).append('>');
			sb.append('<').append(end).append('>');
			end = "</" + end.split("\\s")[0] + '>';
		}

		if (multiple) end = "</" + root + '>';
		// Reads one character at a time until the closing tag appears past index 0; end of input
		// before that raises EOFException with the partial text.
		do
		{
			c = readChar();
			if (c == -1) throw new EOFException(sb.toString());
			sb.append((char)c);
		} while (sb.indexOf(end) <= 0);
		// The closing root tag is appended so that every returned message is a complete document
		// with one root.
		if (!multiple) sb.append("</").append(root).append('>');
		return sb.toString();
	}

	protected int readChar() throws IOException
	{
		int c = 0;
		// A reader takes precedence over the JMS message; with neither one set, the result is -1.
		if (reader != null)
		{
			c = reader.read();
		}
		else if (jms == null)
			return -1;
		else if (offset < msgSize)
		{
			try
			{
				if (char16) c = jms.readChar();
				else c = jms.readByte() & 0xFF;
				++offset;
			}
			catch (MessageEOFException eof)
			{
				// End of the message maps to -1; any other JMS error is rethrown as an IOException
				// with the original cause.
				c = -1;
			}
			catch (Exception x)
			{
				IOException iox = new IOException(x.toString());
				iox.initCause(x);
				throw iox;
			}
		}
		else c = -1;
		return c;
	}

	@Override
	public void close()
	{
		// root and rootEnd are not reset, so a later read on this instance keeps the root it
		// learned.
		first = true;
		error = null;
		try { if (reader != null) reader.close(); reader = null; }
		catch (Throwable e) { }
	}

	// Takes a file path and an optional message limit, prints each message and parses it with
	// XmlParser into a new mapped record.
	public static void main(String[] args)
	throws Exception
	{
		SingleXmlMessageReader test = new SingleXmlMessageReader();
		test.setFile(args[0]);
		int max = 0;
		if (args.length > 1) max = Integer.parseInt(args[1]);
		String xml;
		int c = 0;
		while ((xml = test.readMessage()) != null)
		{
			System.out.println(xml);
			DomMappedRecord record = DelegateRec.createMappedRecord();
			XmlParser parser = new XmlParser();
			parser.parse(xml, record, new Properties());

			System.out.println("------------------------------------------------------------");
			++c;
			if (max > 0 && c == max) break;
		}
		test.close();
	}
}
