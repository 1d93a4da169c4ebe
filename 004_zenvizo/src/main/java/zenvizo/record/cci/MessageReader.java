package zenvizo.record.cci;

/** Intended as a simple message iterators from
 * the same source, either from a reader or a message.
 */
public interface MessageReader
{
    /** All available MessageReader implementations to be used in
     * the recipes properties 'reader' */
    public static final String[] readers =
        {
            "zenvizo.record.LineMessageReader",
            "zenvizo.record.FileSeparatorMessageReader",
            "zenvizo.record.SingleXmlMessageReader",
            "zenvizo.record.XmlMessageReader",
            "zenvizo.record.HprimPatReader"
    };

    /**
     * Sets a character stream as the source; the JMS source is the alternative.
     */
    public void setStreamReader(java.io.Reader rdr);

    public java.io.Reader getStreamReader();
    
    /**
     * Sets a JMS bytes message as the source in place of a character stream.
     */
    public void setJmsReader(javax.jms.BytesMessage bytesMessage);

    public javax.jms.BytesMessage getJmsReader();
 
    /** Reads the message corresponding to the next associated physical space.
     * Returns null upon end of file or end of sequence.
     */
    public String readMessage() throws java.io.IOException;
    
    /**
     * Releases the source; it is expected to be called after readMessage returns null.
     */
    public void close();
}
