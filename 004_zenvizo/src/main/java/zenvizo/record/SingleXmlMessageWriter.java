/*
 * Writes records as children of a single root element to a Writer or a JMS BytesMessage. With
 * multiple false, the first writeMessage takes the root name from the record and writes the
 * opening tag, adding an XML declaration for JMS. Each call then steps down to the record's first
 * child, copies the parent's assembly options onto it and writes its assembled text with the
 * header disabled. close writes the closing root tag once and closes the writer. A target must be
 * set through setStreamWriter or setJmsWriter before writing, and close comes last.
 */
package zenvizo.record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.MessageWriter;
import zenvizo.util.ClassVersion;

@ClassVersion
(
	date    = { "31/07/2009", "05/02/2010", "19/06/2018"},
	reason  = { "added a '?' at the end of the first line",
				"The encoding of the xml header was fixed to ISO-8859-1",
				"Correction : recuperation des attributs de la meta data du record parent pour assembler le sous-message (cas multiple==false)"}
)
public class SingleXmlMessageWriter implements MessageWriter
{
	BufferedWriter writer;
	BytesMessage jms;
	// charset encodes only the JMS output; a Writer gets text as is.
	String charset = Charset.defaultCharset().displayName();
	String nl = System.getProperty("line.separator");
	String root;
	String rootEnd;
	boolean multiple = false;
	// Makes close run only once, so the closing root tag is written once.
	boolean closed = false;
	boolean trace = false;

	public void setRoot(String value) { root = value; }
	public String getRoot() { return root; }

	@Override
	public void setStreamWriter(Writer in)
	{
		if (in instanceof BufferedWriter) writer = (BufferedWriter) in;
		else writer = new BufferedWriter(in);
	}

	@Override
	public Writer getStreamWriter() { return writer; }

	@Override
	public void setJmsWriter(BytesMessage msg)
	{
		jms = msg;
		// A Charset property on the message overrides the default; errors reading it are ignored.
		try { String cs = msg.getStringProperty("Charset"); if (cs != null) charset = cs; } catch (Exception e) {}
	}

	@Override
	public BytesMessage getJmsWriter() { return jms; }

	@Override
	public void writeMessage(DomRecord rec)
	throws IOException
	{
		if (!multiple)
		{
			// A root preset through setRoot skips the opening tag, while close still writes the
			// closing one.
			if (root == null)
			{
				root = rec.getRecordName();
				if (writer != null)
				{
					writer.write("<");
					writer.write(root);
					writer.write(">");
					writer.newLine();
				}
				else if (jms != null)
				{
					String encoding = null;
					DomMetaDataImpl md = (DomMetaDataImpl) rec.getMetaData();
					try
					{
						encoding = md.getProperty("encoding");
						// forName only checks the name. A bad name is logged, still adopted below,
						// and then fails when bytes are encoded, surfacing as an IOException.
						if (encoding != null) Charset.forName(encoding);
					}
					catch (Exception ee)
					{
						System.err.println("SingleXmlMessageWriter wrong encoding " + encoding + " in " + rec.getRecordName() + " " + ee);
					}
					if (encoding != null)
					{
						String def = Charset.defaultCharset().displayName();
						// The record's encoding replaces the charset only while the charset still
						// equals the platform default, so a Charset message property wins.
						if (this.charset.equals(def)) this.charset = encoding;
					}
					StringBuilder sb = new StringBuilder("<");
					sb.append(root).append(">");
					try
					{
						// The declaration names this.charset and is itself encoded in it.
						jms.writeBytes("<?xml version=\"1.0\" encoding=\"".getBytes(this.charset));
						jms.writeBytes(this.charset.getBytes(this.charset));
						jms.writeBytes("\"?>".getBytes(this.charset));
						jms.writeBytes(nl.getBytes(this.charset));
						jms.writeBytes(sb.toString().getBytes(this.charset));
					}
					catch (Exception x)
					{
						IOException iox = new IOException(x.toString());
						iox.initCause(x);
						throw iox;
					}
				}
			}
			// force one level removal of the top root
			DomMetaDataImpl meta = (DomMetaDataImpl) rec.getMetaData();

			if (rec instanceof DomMappedRecord)
			{
                // The outer record names the root, and its first element is the record actually
                // written.
                DomIndexedRecord ir = DelegateRec.createIndexedRecord(rec);
				rec = (DomRecord)ir.get(0);
			}
			else rec = (DomRecord)((DomIndexedRecord)rec).get(0);


			// copy the parent record's assembly properties to the sub-record
			DomMetaDataImpl md = (DomMetaDataImpl) rec.getMetaData();
			String keys[] = { "assemble-trace", "indent", "initial-indent", "tab", "generate-all",
                              "generate-all-attributes", "xmlns", "noxml", "header", "noattribute", "cdata-encoding",
                              "xml-text-encoding", "identity-attr"};
			// Each option is copied from the outer metadata, or removed from the child when the
			// outer lacks it, so the child assembles with exactly the parent's settings.
			for (int i=0; i<keys.length; i++)
            {
                if ( meta.getProperty(keys[i]) != null ) md.setProperty(keys[i], meta.getProperty(keys[i]));
                else md.removeProperty(keys[i]);
            }


		}
		DomMetaData meta = rec.getMetaData();
		if (!multiple) meta.put("header", "false");	// do not regenerate <?xml ...
		// assemble's result is used as a String.
		String msg = (String)rec.assemble();

		if (writer != null) writer.write(msg, 0, msg.length());
		else if (jms != null)
		{
			try
			{
				byte [] content = msg.getBytes(charset);
				jms.writeBytes(content);
			}
			catch (Exception x)
			{
				IOException iox = new IOException(x.toString());
				iox.initCause(x);
				throw iox;
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		// A second call returns at once, even if the first one failed partway.
		if (closed) return;
		closed = true;
		if (!multiple)
		{
			if (writer != null)
			{
				writer.write("</");
				writer.write(root);
				writer.write(">");
				writer.newLine();
			}
			else if (jms != null)
			{
				StringBuilder sb = new StringBuilder("</");
				sb.append(root).append(">");
				try
				{
					// JMS output puts the line separator before the closing tag, while Writer
					// output adds newLine after it.
					jms.writeBytes(nl.getBytes(charset));
					jms.writeBytes(sb.toString().getBytes(charset));
				}
				catch (Exception x)
				{
					IOException iox = new IOException(x.toString());
					iox.initCause(x);
					throw iox;
				}
			}
		}
		// Errors closing the writer are ignored; the JMS message is not closed here.
		try { if (writer != null) writer.close(); }
		catch (Throwable e) { }
	}
}
