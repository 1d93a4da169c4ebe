/*
 * Splits HPRIM MED text into messages, one per readMessage call, each ending at a line exactly
 * equal to ****FIN****. Input comes either from a Reader given to setStreamReader, or from the
 * file behind a file-backed JMS message, opened by setJmsReader with the message's Charset
 * property. Other JMS messages are only stored for getJmsReader. A ****FINFICHIER**** line right
 * after the end marker is kept with the same message, and close releases the reader.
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

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.record.cci.MessageReader;
import zenvizo.util.ClassVersion;

/** reads HPRIM MED messages one at a time from a stream, a File or a JMS message
 */
@ClassVersion(date="03/05/2018", 
              reason="new")
public class HprimMedMessageReader implements MessageReader 
{
    /**
     * Always a BufferedReader, because readMessage needs mark and reset to peek past the end
     * marker.
     */
    BufferedReader reader;
    BytesMessage jms;
    /**
     * Platform default, replaced by a JMS message's Charset property; used only to decode a
     * file-backed message.
     */
    String charset = Charset.defaultCharset().displayName();
    /**
     * Joins the lines of a returned message using the platform separator, not the input's own line
     * endings.
     */
    String nl = System.getProperty("line.separator");
    boolean debug = "true".equals(System.getProperty("DEBUG_HPMMR"));

    public void setStreamReader (Reader in) {
        if (in instanceof BufferedReader) {
            reader = (BufferedReader) in;
        }
        else {
            reader = new BufferedReader (in);
        }
        if (debug) System.err.println ("=> HprimMedMessageReader.setStreamReader : Reader="+reader.hashCode());
    }

    public Reader getStreamReader () { return reader; }

    public void setJmsReader (BytesMessage msg) {
        try {
            // When the property is absent, the default charset is kept.
            String cs = msg.getStringProperty ("Charset");
            if (cs != null) charset = cs;
        }
        catch (Exception x) { }
        if (msg instanceof FSBytesMessage) {
            try {
                FileInputStream in = new FileInputStream ((File)Delegate.getContent(msg));
                reader = new BufferedReader (new InputStreamReader(in, charset));
                if (debug) System.err.println ("=> HprimMedMessageReader.setJmsReader : Reader="+reader.hashCode());
            }
            catch (Exception x) { 
                System.err.println ("HprimMedMessageReader " + x);
                jms = msg;  //use jms since can not use as stream
            }
        }
        else {
            jms = msg;
        }
    }
    public BytesMessage getJmsReader () { return jms; }

    /**
     * Returns the lines up to and including ****FIN****, joined by nl with nothing after the last
     * one, or null when no line at all was read. Input that ends without the marker is returned as
     * it stands.
     */
    public String readMessage () throws IOException {
        String line = null;
        try {
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if (! "****FIN****".equals(line)) {
                    sb.append(nl);          //no need to separate last line in message
                    continue;
                }
                // keep a trailing ****FINFICHIER**** line with this message
                String end = "****FINFICHIER****";
                // Peeks at most 19 characters: the 18 of the marker plus the one after it, which
                // must end the line. "****FINFICHIER****\r\nH..." is consumed along with its \r\n;
                // "****FINFICHIER****X" or any other line is put back.
                reader.mark (end.length() + 1);
                int i = 0;
                while (i < end.length() && reader.read() == end.charAt(i)) i++;
                int c = (i == end.length()) ? reader.read() : 0;
                if (c == -1 || c == '\n' || c == '\r') {
                    if (c == '\r') {
                        reader.mark (1);
                        if (reader.read() != '\n') reader.reset ();
                    }
                    sb.append(nl).append(end);
                }
                else {
                    // Puts the peeked characters back so they start the next message.
                    reader.reset ();
                }
                break;
            }
            line = sb.toString();
            if (line.length() == 0) {
                line = null;    //end if nothing read
            }
        }
        catch (java.lang.Exception x) {
            // Any failure while reading is rethrown as an IOException that carries the original
            // exception as its cause.
            IOException iox = new IOException (x.toString());
            iox.initCause (x);
            throw iox;
        }
        if (debug) System.err.println ("=> HprimMedMessageReader.readMessage ["+line+"]");
        return line;
    }

    public void close () {
        if (debug) System.err.println ("=> HprimMedMessageReader.close : Reader="+(reader!=null?reader.hashCode():-1));
        try {
            if (reader != null) reader.close();
        }
        catch (Throwable x) { }
    }
    
    public static void main(String[] args) throws Exception {
        File file = new File (args[0]);
        if (args.length > 1) {
            System.setProperty ("DEBUG_HPMMR", args[1]);
        }
        FileReader reader = new FileReader (file);
        HprimMedMessageReader test = new HprimMedMessageReader();
        test.setStreamReader (reader);
        String msg = null;
        while ((msg=test.readMessage()) != null) {
            System.out.println (msg);
            System.out.println ("======================================");
        }
    }
}
