/*
 * Splits a character stream into messages separated by the control character 0x1C. Input comes
 * either from a Reader given to setStreamReader or from a JMS BytesMessage given to setJmsReader;
 * for a file-backed FSBytesMessage the file is opened as a Reader in the message's Charset
 * property. readMessage pulls characters through getNextChar until a separator or the end of input
 * and returns null once nothing is left, so callers loop until null and then call close.
 */
package zenvizo.record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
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

@ClassVersion(date="19/03/2015",reason="from LineMessageReader")
public class FileSeparatorMessageReader implements MessageReader
{
    BufferedReader reader; BytesMessage jms;
    /**
     * offset counts the characters put into messages across all calls and is checked against the
     * JMS body length; char16 makes direct message reads use two-byte chars.
     */
    long offset = 0; boolean char16 = false;
    String charset = Charset.defaultCharset().displayName();
    boolean debug = "true".equals(System.getProperty("DEBUG_FSMR"));
    /**
     * A separator only ends a message and is never part of a returned message.
     */
    char separator = 0x1C; 
    
    public void setStreamReader(Reader in) 
    { 
	if (in instanceof BufferedReader) reader = (BufferedReader) in;
	else reader = new BufferedReader(in); 
	if (debug) System.err.println("=> FileSeparatorMessageReader.setStreamReader : Reader="+reader.hashCode());
    }
    
    public Reader getStreamReader() { return reader; }

    public void setJmsReader(BytesMessage msg) 
    {
	try
	{
	    // A Charset string property on the message replaces the platform default; any error while
	    // reading it is ignored.
	    String cs = msg.getStringProperty("Charset");
	    if (cs != null) charset = cs;
	}
	catch (Exception e) {}
	if (charset.indexOf("UTF-16") != -1) char16 = true;
	if (msg instanceof FSBytesMessage)
	{
	    try	
	    { 
		FileInputStream in = new FileInputStream((File)Delegate.getContent(msg));
		reader = new BufferedReader(new InputStreamReader(in,charset)); 
		if (debug) System.err.println("=> FileSeparatorMessageReader.setJmsReader : Reader="+reader.hashCode());
	    }
	    catch (Exception x) 
	    { 
		System.err.println("FileSeparatorMessageReader "+x);
		jms = msg; 
	    }
	}
	else jms = msg;
    }
    public BytesMessage getJmsReader() { return jms; }

    public String readMessage() throws IOException 
    {
	String line = null; long sz = Long.MAX_VALUE;
	try
	{
	    StringBuilder sb = new StringBuilder();
	    // For JMS input the loop also stops once offset reaches the body length; Reader input is
	    // bounded only by the end of the stream.
	    if (jms!=null) sz = jms.getBodyLength();
	    while (offset<sz)
	    {
		char c = 0;
		try { c = getNextChar(); }
                catch (MessageEOFException eof) { break; }
                // Example: input of two separators, then AB, a separator and C yields "AB" and
                // then "C".
                if (c==separator) { if (sb.length()==0) continue; break; }
		sb.append(c);
		offset++;
	    }
	    line = sb.toString();
	    // Empty messages between adjacent separators are skipped; an empty result at end of
	    // input is reported as null, which callers treat as end of input.
	    if (line.length()==0) line = null;
	}
	catch (Exception x)
	{
	    // Every failure, JMS exceptions included, is rethrown as an IOException with the original
	    // as its cause.
	    IOException iox = new IOException(x.toString());
	    iox.initCause(x);
	    throw iox;
	}
	if (debug) System.err.println("=> FileSeparatorMessageReader.readLine ["+line+"]");
	return line;
    }

    private char getNextChar() throws Exception
    {
	// A Reader takes precedence over the JMS message when both are set; the end of either source
	// raises a MessageEOFException, which readMessage treats as the end of the current message.
	if (reader!=null)
	{
	    int iv = reader.read();
	    if (iv==-1) throw new MessageEOFException("EOF");
	    return (char)iv;
	}
	else
	if (jms!=null)
	{
	    if (char16) return jms.readChar(); 
            else return (char)(jms.readByte()&0xFF);
	}
	else throw new MessageEOFException("Bad stream");
    }
    
    public void close() 
    {
	if (debug) System.err.println("=> FileSeparatorMessageReader.close : Reader="+
				      (reader!=null ? reader.hashCode() : -1));
	// Only the Reader is closed, and any error while closing it is ignored.
	try { if (reader!=null) reader.close(); }
        catch (Throwable e) {}
    }

    /**
     * Prints each separated message of the file named in args[0], numbered from 1.
     */
    public static void main(String[] args) throws Exception
    {
	FileReader reader = new FileReader(args[0]);
	FileSeparatorMessageReader fsmr = new FileSeparatorMessageReader();
	fsmr.setStreamReader(reader);
	int idx = 1;
        for (String msg; ((msg=fsmr.readMessage()))!=null; idx++)
	    System.err.println("msg["+idx+"] = ["+msg+"]");
    }
}
