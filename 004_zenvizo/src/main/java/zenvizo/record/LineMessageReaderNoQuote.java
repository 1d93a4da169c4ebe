package zenvizo.record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

/**
 * LineMessageReaderNoQuote is a MessageReader implementation that parses stream
 * (when a Reader is provided) or jms BytesMessage (character based) that are
 * line separated.
 * <p>This reader allows to parse several lines of text that are in the same
 * 'message'. Each message should be terminated by a line separator. The length
 * of the message is the size of the data starting from the beginning up to the
 * last line separator.</p>
 * <p>In case that no line separator exists at the end of the message, the loop
 * will continue beyond the end of data. However when it reaches the end, it gets
 * a MessageEOFException that will be trapped, and the last (incomplete) line will
 * be considered if not empty. However, this situation will create an 'end of data'
 * for next invocations of readMessage() method</p>
 * <p>Character encoding is determined by the jms message string property "charset"
 * or "Charset". If not provided, the default is the current default encoding source
 * of the system (that is determined by the locale settings).</p>
 * <p>An extra parameter is the escape character. A line that ends with such
 * character is not considered finished and the next one is taken. This helps
 * to parse long record when the CR need to be disabled, or to normalize data
 * that is systematically on one line but more conveniently handled on several
 * lines.</p>
 */
@ClassVersion(
    date = "31/07/2015",
    reason = "new from LineMessageReader")

public class LineMessageReaderNoQuote implements MessageReader
  {
  /**
   * Only one source is used at a time: getNextChar reads the reader whenever it is set, and falls
   * back to jms only when no reader exists.
   */
  BufferedReader reader;
  BytesMessage jms;
  /**
   * Counts characters consumed across calls, but it is compared with getBodyLength, which counts
   * bytes, so with UTF-16 the loop bound is twice the character count and the end is reached
   * through MessageEOFException instead.
   */
  long offset = 0;
  boolean char16 = false;

  // if a line terminate with the character set in this variable, the line continue
  // on the next one ... multiple escape characters are allowed but better not creepy
  String escape = "\\";

  /**
   * Replaced by setJmsReader with whatever the message property holds, or the default encoding
   * if neither property is set.
   */
  String charset = Charset.defaultCharset().displayName();

  String nl = System.getProperty("line.separator");

  boolean debug = "true".equals(System.getProperty("DEBUG_LMR"));

/**
 * Sets stream
 * @param in Reader to stream
 * @see #getStreamReader
 * @see MessageReader
 */
  @Override public void setStreamReader (java.io.Reader in)
    {
    if (in instanceof BufferedReader)
      reader = (BufferedReader) in;
    else
      reader = new BufferedReader (in);

    if (debug) System.err.println ("=> LineMessageReaderNoQuote.setStreamReader : Reader=" + reader.hashCode());
    }


/**
 * Gets streamReader
 * @return streamReader Reader from stream
 * @see #setStreamReader
 * @see MessageReader
 */
  @Override public Reader getStreamReader ()
    {
    return reader;
    }


/**
 * Sets jms reader
 * @param msg jms BytesMessage reader or FSBytesMessage
 * @see #getJmsReader
 * @see MessageReader
 */
  @Override public void setJmsReader (BytesMessage msg)
    {
    try
      {
      // The capital-C property is tried first; the lowercase name is read only when this lookup
      // throws, not when it simply returns null.
      charset = msg.getStringProperty ("Charset"); // warning capital C
      if (debug) System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : string property Charset=" + charset);
      }

    catch (Exception x)
      {
      if (debug)
        {
        System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : error reading string property 'Charset'");
        x.printStackTrace();
        }

      try
        {
        charset = msg.getStringProperty ("charset");
        if (debug) System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : string property charset=" + charset);
        }

      catch (Exception e)
        {
        if (debug)
          {
          System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : error reading string property 'charset'");
          e.printStackTrace();
          }
        }
      }

    if (debug) System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : charset=" + charset);

    // A null charset here (property absent) falls back to the default encoding of the system.
    if (charset == null)
      charset = Charset.defaultCharset().displayName();

    if (charset.indexOf ("UTF-16") != -1)
      char16 = true;

    // A file-backed message is read through a Reader on its file so the whole text is decoded by
    // charset; if opening fails, reading falls back to the raw message bytes.
    if (msg instanceof FSBytesMessage)
      {
      try
        {
        FileInputStream in = new FileInputStream ((File) Delegate.getContent (msg));
        reader = new BufferedReader (new InputStreamReader (in, charset));
        if (debug) System.err.println ("=> LineMessageReaderNoQuote.setJmsReader : Reader=" + reader.hashCode());
        }

      catch (Exception x)
        {
        System.err.println ("LineMessageReaderNoQuote.setJmsReader error (FSBytesMessage) : " + x);
        jms = msg;
        }
      }

    else
      jms = msg;
    }


/**
 * Gets jmsReader
 * @return jmsReader jms BytesMessage
 * @see #setJmsReader
 * @see MessageReader
 */
  @Override public BytesMessage getJmsReader ()
    {
    return jms;
    }

/**
 * Reads a message
 * @return message String.
 * @throws IOException in case of failure occurs
 * @see MessageReader
 */
  @Override public String readMessage () throws IOException
    {
    String line = null;
    // For a stream source there is no known length, so the loop is bounded only by end of data.
    long sz = Long.MAX_VALUE;

    try
      {
      StringBuilder sb = new StringBuilder();

      if (jms != null)
        sz = jms.getBodyLength();

      // Never set to true in this class, so only the escape character can join lines.
      boolean inQuote = false;
      char prevChar = 0;

      Outer: while (offset < sz)
        {
        char c = 0;

        try {c = getNextChar();}
        catch (MessageEOFException eof) {break Outer;}

        if (c == '\r')
          {
          // carriage returns are skipped
          }

        else if (c == '\n')
          {
          // A newline after an escape character is swallowed and the line continues; the escape
          // character itself stays in the result. For example "ab\\\ncd\n" yields "ab\\cd".
          if (escape.indexOf (prevChar) != -1 || inQuote)
            {
            // Storing the newline as prevChar keeps two newlines in a row from both being treated
            // as escaped.
            prevChar = c;
            }

          else
            break Outer;
          }

        else
          {
          sb.append (c);
          prevChar = c;
          }

      offset ++;
      } // end while

      line = sb.toString();
      // An empty line and end of data both return null, so a blank line in the middle of the data
      // looks the same as the end to the caller.
      if (line.length() == 0) line = null;
      } // end try

    catch (Exception x)
      {
      // Any JMS or decoding failure is rethrown as IOException with the original as cause.
      IOException iox = new IOException (x.toString());
      iox.initCause (x);
      throw iox;
      }

    if (debug) System.err.println ("=> LineMessageReaderNoQuote.readLine [" + line + "]");

    return line;
    }


/**
 * In case of non-UTF-16 it does not fully perform as it should,
 * but assumes than when using this kind of charset it is a single-byte
 * characters.
 */
  private char getNextChar() throws Exception
    {
    if (reader != null)
      {
      int iv = reader.read();
      if (iv == -1) throw new MessageEOFException ("EOF");
      return (char) iv;
      }

    if (jms != null)
      {
      // UTF-16 reads two bytes per char in big-endian order, as BytesMessage.readChar does; any
      // other charset is read one byte per char, so multi-byte encodings come out as separate
      // Latin-1 chars.
      if (char16)
        return jms.readChar();

      else
        return (char) (jms.readByte() & 0x00FF);
      } // end else

    throw new MessageEOFException ("Bad stream");
    }


/**
 * Closes reader
 * @see MessageReader
 */
  @Override public void close ()
    {
    if (debug) System.err.println ("=> LineMessageReaderNoQuote.close : Reader=" + (reader != null ? reader.hashCode() : -1));

    try {if (reader != null) reader.close();}
    catch (Throwable x) {}
    }
  }
