package zenvizo.record;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.MessageWriter;

/**
 * MessageAppender Message CCI writer path through StreamWriter or JmsWriter.
 */

public class MessageAppender implements MessageWriter
  {
  BufferedWriter writer;
  BytesMessage jms;

  String charset = Charset.defaultCharset().displayName();


/**
 * Sets streamWriter
 * @param out Writer from stream
 * @see #getStreamWriter
 * @see MessageWriter
 */
  @Override public void setStreamWriter (java.io.Writer out)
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
      // Replaced by the message's "Charset" property when it is set.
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
 * @throws IOException in case of failure occurs
 * @see MessageWriter
 */
  @Override public void writeMessage (DomRecord record) throws IOException
    {
    String msg = (String) record.assemble ();

    if (writer != null)
      {
      writer.write (msg, 0, msg.length());
      }

    else if (jms != null)
      {
      try
        {
        jms.writeBytes (msg.getBytes (charset));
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
 * @throws IOException in case of failure occurs
 * @see MessageWriter
 */
  @Override public void close() throws IOException
    {
    try {if (writer != null) writer.close();}
    catch (Throwable x) {}
    }
  }
