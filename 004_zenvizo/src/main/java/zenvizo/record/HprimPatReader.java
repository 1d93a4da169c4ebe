package zenvizo.record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;

import zenvizo.record.cci.MessageReader;

/**
 * Reads a file (or JMS message) containing one or several PAT messages
 * and returns them one at a time, each prefixed with the first (header)
 * line of the input. A line starting with L ends the reading.
 */
public class HprimPatReader implements MessageReader
{
    BufferedReader reader;
    BytesMessage jms;
    /**
     * offset counts bytes or chars consumed from the JMS body; nline counts lines read, reader or
     * JMS.
     */
    long offset=0, nline=0; // offset and line number into file
    String header = null, nextline = null;
    boolean char16 = false;
    boolean init = true;
    boolean eof = false;
    String charset = Charset.defaultCharset().displayName();
    String nl = System.getProperty("line.separator");
        
    public void setStreamReader (Reader in) {
        if (in instanceof BufferedReader) {
            reader = (BufferedReader) in;
        }
        else {
            reader = new BufferedReader (in);
        }
    }

    public Reader getStreamReader () { return reader; }

    public void setJmsReader (BytesMessage msg) {
        jms = msg;
        try {
            String cs = msg.getStringProperty ("Charset");
            if (cs != null) {
                charset = cs;
            }
        }
        catch (Exception x) { }
        // With UTF-16 the body is read as 2-byte chars; otherwise each byte maps to one char.
        if (charset.indexOf ("UTF-16") != -1) {
            char16=true;
        }
    }
    public BytesMessage getJmsReader () { return jms; }

    /** return one entire pat message read from file (or jms) 
     * @return the message read or null if EOF
     */
    public String readMessage () throws IOException {
        String line = null, lines = "";
        String pat = null;
        // After the first call, the P line that ended the last message begins this one, after the
        // repeated header.
        if (! init) {
            pat = header + nextline + nl;
        }
        // A saved L line or the end of input means every PAT has been returned, so later calls
        // keep returning null.
        if (eof || nextline!=null&&nextline.startsWith("L")) {
            // end of message
            return null;
        }
        boolean endpat = false;
        while (! endpat) {
            nline++;
            if (reader != null) {
                line = reader.readLine();
            }
            else if (jms != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    boolean got = false;
                    // A read at end of body that yields no character gives a null line, so JMS
                    // input ends by the null check.
                    long sz = jms.getBodyLength ();
                    while (offset < sz) {
                        char c=0;
                        try {
                            if (char16) {
                                c = jms.readChar();
                            }
                            else {
                                c = (char) (jms.readByte()&0xff);
                            }
                        }
                        catch (MessageEOFException eof) {
                            break;
                        }
                        got = true;
                        // '\r' is dropped and '\n' ends the line; '\n' leaves offset unchanged, so
                        // offset trails the body position.
                        if (c == '\r') {
                            offset++;
                        }
                        else if (c == '\n') {
                            break;
                        }
                        else {
                            sb.append(c);
                            offset++;
                        }
                    }
                    line = got ? sb.toString() : null;
                }
                catch (java.lang.Exception x) {
                    IOException iox = new IOException (x.toString());
                    iox.initCause (x);
                    throw iox;
                }
            }
            // Null within the first two lines is not taken as end of input.
            if (line == null && nline>2) {
                // end of input
                endpat = true;
                eof = true;
                break;
            }
            if (nline==1 && line != null) {
                // first header of one or several pat records
                header = line + nl;
            }
            else if (line != null && (line.startsWith("P")||line.startsWith("L")) && nline>2) {
                // first line of next pat
                nextline = line;
                endpat = true;  // end of current record
            }
            else if (line != null && line.length() > 0) {
                lines += line + nl;
            }
            else if (line == null) {
                // Nothing after the header line makes this call return null; an empty line is
                // skipped.
                lines=null;
            }
        };
        if (lines == null) {
            // nothing usable read
            return null;
        }
        if (init) {
            pat = header + lines;
            init = false;
        }
        else {
            pat += lines;
        }
        return pat;
    }

    public void close () {
        try {
            if (reader != null) reader.close();
        }
        catch (Throwable x) { }
    }
};
