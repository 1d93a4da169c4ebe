/*
 * Reads lines like LineMessageReader but never returns an empty one: readMessage calls
 * realReadMessage again until it gets a non-empty line, or null at the end of input. Set the
 * source first, as a Reader or a JMS bytes message. For a message, the Charset property selects
 * the decoding, and a file-system message is read from its file. A newline after an escape
 * character or inside quotes is kept in the line rather than ending it.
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

/**
 *
 * readMessage : retourne les lignes qui ne sont pas vides
 * 
 * On peut inclure des retours a la ligne si on les "escaped" ou les encadrent par des quotes (" par defaut)
 *
 *
 */
@ClassVersion(
        date = "07/02/2022",
        reason = "new"
        )
public class LineMessageReaderIgnoreEmptyLines implements MessageReader {
	
	
	
    BufferedReader reader;
    BytesMessage jms;
    /**
     * Characters consumed so far; it limits reading only when the source is a message body.
     */
    long offset=0;
    /**
     * True when the charset names UTF-16, so body characters are read with readChar instead of
     * byte by byte.
     */
    boolean char16=false;

    String quote="\"";
    String escape="\\";
    
    String charset=Charset.defaultCharset().displayName();
    String nl = System.getProperty("line.separator");

    boolean debug = "true".equals(System.getProperty("DEBUG_LMR"));
    
    public LineMessageReaderIgnoreEmptyLines() {
    }

    @Override
	public void setStreamReader(Reader in) {
        if (in instanceof BufferedReader) {
            reader = (BufferedReader) in;
        } else {
            reader = new BufferedReader(in);
        }
        if (debug) {
            System.err.println("=> LineMessageReaderIgnoreEmptyLines.setStreamReader : Reader=" + reader.hashCode());
        }
    }

    @Override
	public Reader getStreamReader() {
        return reader;
    }
    

    @Override
	public void setJmsReader(BytesMessage msg) {
        
        try {
			String cs = msg.getStringProperty("Charset");
			if (cs != null) {
				charset = cs;
			}
		} catch (Exception e) {}
        
        // The charset comes from the Charset property when present, else from the platform
        // default.
        if (charset.indexOf("UTF-16") != -1) {
            char16 = true;
        }
        // If the file behind a file-system message cannot be opened, the message body is read
        // instead.
        if (msg instanceof FSBytesMessage) {
            try {
                FileInputStream in = new FileInputStream((File) Delegate.getContent(msg));
                reader = new BufferedReader( new InputStreamReader(in, charset));
                if (debug) {
                    System.err.println("=> LineMessageReaderIgnoreEmptyLines.setJmsReader : Reader=" + reader.hashCode());
                }
            } catch (Exception x) {
                System.err.println("LineMessageReaderIgnoreEmptyLines " + x);
                jms = msg;
            }
        } else {
            jms = msg;
        }
    }

    @Override
	public BytesMessage getJmsReader() {
        return jms;
    }

    @Override
	public String readMessage() throws IOException {
    	String l = null;
    	// Blank lines come back as "" and are skipped, so a file of only blank lines yields null.
    	do {
        	l = realReadMessage();
        	if ( l==null ) {
        		return null;
        	}
        	
    	} while (l.length()==0);
    	
    	return l;
    	
    }
    
    /**
     * Returns one line without its separator, "" for a blank line, and null only when the end is
     * reached with nothing read; text after the last LF is still returned.
     */
    private String realReadMessage() throws IOException {
     
        
        String line = null;
        long sz = Long.MAX_VALUE;
        try {
            StringBuilder sb = new StringBuilder();
            if (jms != null) {
                sz = jms.getBodyLength();
            }
            boolean inQuote=false;
            char prevChar='\0';
            boolean eofReached = false;
            while (offset < sz) {
                char c = '\0';
                try {
                    c = getNextChar();
                    
                    
                } catch(MessageEOFException eof) {
                    eofReached = true;
                    break;
                }
                
                // CR is dropped everywhere, so CRLF and LF both end a line.
                if (c == '\r') {
                    offset++;
                    continue;
                } else if (c == '\n') {
                	// Example: the input quote, x, LF, y, quote, LF gives the line "x\ny" with
                	// both quotes kept; the LF after the closing quote then ends it.
                	if ( escape.indexOf(prevChar)==-1 && ! inQuote ) {
                        break;
                    }
                    prevChar = c;
                    sb.append(c);
                } else {
                    if (quote.indexOf(c)!=-1) {
                        inQuote = ! inQuote;
                    }
                    sb.append(c);
                }
                prevChar=c;
                offset++;
            }
            
            line = sb.toString();
            if ( eofReached && line.length()==0 ) {
            	line=null;
            }
            
        } catch (Exception x) {
            // Any failure other than the end of input is rethrown as an IOException carrying the
            // original cause.
            IOException iox = new IOException(x.toString());
            iox.initCause(x);
            throw iox;
        }
        if (debug) {
            System.err.println("=> LineMessageReaderIgnoreEmptyLines.readLine [" + line + "]");
        }
        return line;
    }

    /**
     * Signals the end with MessageEOFException at the end of the Reader, when the message body is
     * used up, or when no source was set.
     */
    private char getNextChar() throws Exception {
        if (reader != null) {
            int iv = reader.read();
            if (iv == -1) {
                throw new MessageEOFException("EOF");
            } else {
                return (char) iv;
            }
        } else if (jms != null) {
            if (char16) {
                return jms.readChar();
            } else {
                // Without UTF-16, each body byte becomes one character with a value from 0 to 255,
                // whatever the charset.
                return (char) (jms.readByte() & 0xFF);
            }
        } else {
            throw new MessageEOFException("Bad stream");
        }
    }

    @Override
	public void close() {
        if (debug) {
            System.err.println("=> LineMessageReaderIgnoreEmptyLines.close : Reader=" + (reader != null ? reader.hashCode() : -1));
        }
        // Only the Reader is closed, and errors on close are ignored.
        try { if (reader != null) reader.close(); } catch(Throwable e) {}
    }

    // ------------
    // -- test
    // ------------
    public static void main (String[] args) throws Exception {
        // Test driver that prints each non-empty line of the file named by the first argument,
        // with debug output on.
        LineMessageReaderIgnoreEmptyLines lmr = new LineMessageReaderIgnoreEmptyLines();
        FileReader fr = new FileReader(args[0]);
        lmr.debug = true;

        lmr.setStreamReader(fr);
        String l;
        while ((l=lmr.readMessage()) != null) {
            System.out.println(l);
        }
        lmr.close();
    }
}
