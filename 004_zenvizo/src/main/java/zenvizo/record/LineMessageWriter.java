package zenvizo.record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.MessageWriter;
import zenvizo.util.ClassVersion;

@ClassVersion (date = {"10/02/2010","04/01/2019"},
               reason = {"The encoding property of the record is also tested",
                         "added writeMessage(String) so String object can be also sent."})
public class LineMessageWriter implements MessageWriter
  {
  BufferedWriter writer;
  BytesMessage jms;

  // Replaced by setJmsWriter with the message's "Charset" property when it is set.
  String charset = Charset.defaultCharset().displayName();

  String nl = System.getProperty ("line.separator");

  // The record's encoding is checked only on the first writeMessage(DomRecord) call; later records
  // cannot change the charset.
  boolean first = true;
  boolean closed = false;

/**
 * Sets streamWriter
 * @param out Writer from stream
 * @see #getStreamWriter
 * @see MessageWriter
 */
  @Override public void setStreamWriter (Writer out)
    {
    if (out instanceof BufferedWriter)
      writer = (BufferedWriter) out;
    else
      writer = new BufferedWriter (out);
    }


/**
 * Gets streamWriter
 * @return streamWriter Writer from stream
 * @see #setStreamWriter
 * @see MessageWriter
 */
  @Override public Writer getStreamWriter()
    {
    return writer;
    }


/**
 * Sets jmsWriter
 * @param msg jms BytesMessage writer
 * @see #getJmsWriter
 * @see MessageWriter
 */
  @Override public void setJmsWriter (BytesMessage msg)
    {
    jms = msg;

    try
      {
      String cs = msg.getStringProperty ("Charset");
      if (cs != null) charset = cs;
      }

    catch (Exception x) {}
    }


/**
 * Gets jmsWriter
 * @return jmsWriter jms BytesMessage
 * @see #setJmsWriter
 * @see MessageWriter
 */
  @Override public BytesMessage getJmsWriter()
    {
    return jms;
    }


/**
 * Writes a message
 * @param record DomRecord
 * @throws java.io.IOException in case of failure occurs
 * @see MessageWriter
 */
  @Override public void writeMessage (DomRecord record) throws IOException
    {
    if (first)
      {
      first = false; // in order to test it only one time

      String encoding = null;

      DomMetaDataImpl md = (DomMetaDataImpl) record.getMetaData();

      try
        {
        encoding = md.getProperty ("encoding");
        if (encoding != null) Charset.forName (encoding);
        }

      catch (Exception ee) // also thrown when the charset is wrong
        {
        System.err.println ("LineMessageWriter wrong encoding " + encoding + " in " + record.getRecordName() + " " + ee);
        }

      if (encoding != null)
        {
        String def = Charset.defaultCharset().displayName();
        // The record encoding wins only while the charset is still the platform default; a charset
        // set on the JMS message is kept. The encoding is applied even if the forName check above
        // failed.
        if (charset.equals (def)) charset = encoding;
        }
      } // end first

    String msg = (String) record.assemble ();

    writeMessage (msg);
    }

  public void writeMessage (String msg) throws IOException
    {
    if (writer != null)
      {
      writer.write (msg, 0, msg.length());
      // A stream gets the platform line separator through newLine; a JMS body gets nl encoded in
      // charset, so both end with the same separator.
      writer.newLine ();
      }

    else if (jms != null)
      {
      try
        {
        jms.writeBytes (msg.getBytes (charset));
        jms.writeBytes (nl.getBytes (charset));
        }

      catch (Exception x)
        {
        IOException iox = new IOException (x.toString());
        iox.initCause (x);
        throw iox;
        }
      } // end else
    }


/**
 * Closes writer
 * @see MessageWriter
 * @throws java.io.IOException in case of failure occurs
 */
  @Override public void close() throws IOException
    {
    // Repeated close calls are ignored; close failures are swallowed.
    if (closed) return;
    closed = true;

    try {if (writer != null) writer.close();}
    catch (Throwable x) {}
    }
  }
