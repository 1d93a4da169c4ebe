/*
 * Exposes the body of a JMS BytesMessage as an InputStream, reading one byte at a time and turning
 * JMS errors into IOExceptions with the JMSException as cause.
 */
package zenvizo.process;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class BytesMessageInputStream
        extends InputStream
{
    BytesMessage message;

    public BytesMessageInputStream(BytesMessage msg) throws IOException
    {
        message = msg;
        // Resetting puts the message in read-only mode at the start of its body, so reads begin at
        // byte zero.
        reset();
    }

    @Override
    public int read() throws IOException
    {
        // return the byte as an unsigned value 0-255
        try{ int b = message.readByte() & 0xFF; return(b); }
        catch( MessageEOFException eof )
        { return(-1); }
        catch( JMSException jx )
        { IOException iox = new IOException(jx.toString()); iox.initCause(jx); throw iox; }
    }

    @Override
    public void reset() throws IOException
    {
        try{ message.reset(); }
        catch( JMSException jx )
        { IOException iox = new IOException(jx.toString()); iox.initCause(jx); throw iox; }
    }

    @Override
    public int available() throws IOException
    {
        // Reports the whole body length, not the bytes left after earlier reads.
        try{ return( (int)message.getBodyLength() ); }
        catch( JMSException jx )
        { IOException iox = new IOException(jx.toString()); iox.initCause(jx); throw iox; }
    }
}
