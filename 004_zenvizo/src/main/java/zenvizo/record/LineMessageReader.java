/*
 * Splits a character stream or a JMS bytes message into lines, one per readMessage call, without
 * the line separator. Set the source first, with setStreamReader for a Reader or with setJmsReader
 * for a message. setJmsReader takes the charset and the IgnoreEmptyLine flag from message
 * properties, then reads a file-system message from its file and any other message from its body.
 * A newline right after an escape character or inside quotes stays in the line instead of ending
 * it.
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
 * readMessage : produit la ligne, separateur non compris. retourne null en fin de fichier,
 * ou sur une ligne vide si IgnoreEmptyLine n'est pas positionne (sinon chaine vide)
 *
 *
 */
@ClassVersion(
        date = {"10/02/2010","01/03/2013", "07/02/2022"},
        reason = {
            "Reading with the charset from FSBytesMessage",
            "Handling the case when the newline is escaped or between quotes",
            "IgnoreEmptyLine boolean property of jms message + add \n in line if enclosed in quotes"
        }
        )
public class LineMessageReader implements MessageReader {
    BufferedReader reader;
    BytesMessage jms;
    // Characters consumed so far; it limits reading only when the source is a message body, whose
    // length bounds it.
    long offset=0;
    // True when the charset names UTF-16, so body characters are read two bytes at a time with
    // readChar.
    boolean char16=false;

    // Each character of quote toggles the in-quote state; each character of escape keeps a newline
    // that follows it in the line.
    String quote="\"";
    String escape="\\";

    String charset=Charset.defaultCharset().displayName();
    String nl = System.getProperty("line.separator");

    boolean debug = "true".equals(System.getProperty("DEBUG_LMR"));
    
    /** IgnoreEmptyLine : une ligne vide ne marque pas la fin du fichier */
    boolean ignoreEmptyLine;

    public LineMessageReader() {
    }

    @Override
	public void setStreamReader(Reader in) {
        if (in instanceof BufferedReader) {
            reader = (BufferedReader) in;
        } else {
            reader = new BufferedReader(in);
        }
        if (debug) {
            System.err.println("=> LineMessageReader.setStreamReader : Reader=" + reader.hashCode());
        }
    }

    @Override
	public Reader getStreamReader() {
        return reader;
    }
    

    @Override
	public void setJmsReader(BytesMessage msg) {
        
        // A failed property lookup keeps the default charset and leaves ignoreEmptyLine false.
        try {
			String cs = msg.getStringProperty("Charset");
			if (cs != null) {
				charset = cs;
			}
		} catch (Exception e) {}
        try {
			ignoreEmptyLine = msg.getBooleanProperty("IgnoreEmptyLine");
		} catch (Exception e) {}
        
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
                    System.err.println("=> LineMessageReader.setJmsReader : Reader=" + reader.hashCode());
                }
            } catch (Exception x) {
                System.err.println("LineMessageReader " + x);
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
        String line = null;
        // A Reader has no known length, so only the end of the stream stops it.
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
                    // Example: the input a, backslash, LF, b, LF gives the four-character line a,
                    // backslash, LF, b, and the escape character is kept. An escaped or quoted LF
                    // becomes prevChar, so a second LF right after it ends the line.
                    if ( escape.indexOf(prevChar)!=-1 || inQuote ) {
                        prevChar = c;
                        sb.append(c);
                        offset++;
                        continue;
                    } else {
                        break;
                    }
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
            // With IgnoreEmptyLine an empty line gives "" and only the end of input gives null;
            // without it a blank line also gives null and so looks like the end.
            if ( ignoreEmptyLine ) {
	            if ( eofReached && line.length()==0 ) {
	            	line=null;
	            }
            } else if ( line.length()==0) {
            	line = null;
            }
            
        } catch (Exception x) {
            // Any other failure, such as a JMS error, is rethrown as an IOException that carries
            // the original cause.
            IOException iox = new IOException(x.toString());
            iox.initCause(x);
            throw iox;
        }
        if (debug) {
            System.err.println("=> LineMessageReader.readLine [" + line + "]");
        }
        return line;
    }

    // Signals the end with MessageEOFException at the end of the Reader, when the message body is
    // used up, or when no source was set.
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
            System.err.println("=> LineMessageReader.close : Reader=" + (reader != null ? reader.hashCode() : -1));
        }
        // Only the Reader is closed, and errors on close are ignored.
        try { if (reader != null) reader.close(); } catch(Throwable e) {}
    }

    // ------------
    // -- test
    // ------------
    public static void main (String[] args) throws Exception {
        // Test driver that prints each line of the file named by the first argument, with debug
        // output on.
        LineMessageReader lmr = new LineMessageReader();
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
