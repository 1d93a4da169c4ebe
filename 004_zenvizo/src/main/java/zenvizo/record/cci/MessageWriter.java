package zenvizo.record.cci;

/** Simple messages writer, to Stream or to Jms
 */
public interface MessageWriter
{
    /** All available MessageWriter implementations to be used in
     * the recipes properties 'writer' */
    public static final String[] writers =
        {
            "zenvizo.record.LineMessageWriter",
            "zenvizo.record.MessageAppender",
            "zenvizo.record.SingleXmlMessageWriter",
            "zenvizo.record.XmlMessageWriter",
    };

    /**
     * Sets a character stream as the target; the JMS target is the alternative.
     */
    public void setStreamWriter(java.io.Writer out);

    public java.io.Writer getStreamWriter();
     
    /**
     * Sets a JMS bytes message as the target.
     */
    public void setJmsWriter(javax.jms.BytesMessage bytesMessage);

    public javax.jms.BytesMessage getJmsWriter();
 
    /**
     * Writes one record to whichever target was set.
     */
    public void writeMessage(DomRecord rec) throws java.io.IOException;
    
    /**
     * Flushes and releases the target.
     */
    public void close() throws java.io.IOException;
}
