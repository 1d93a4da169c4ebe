/*
 * Holds the inputs of a DOM Level 3 LSInput: each getter returns what its setter stored, with no
 * checks or conversions. ClassPathResourceResolver fills only the byte stream, so the other
 * properties stay null and certifiedText stays false unless a caller sets them.
 */
package zenvizo.tools;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

class ClassPathInput implements LSInput
{
    /**
     * The fields are independent: setting one source does not clear another, and a DOM LS parser
     * uses the first non-null of the character stream, byte stream and string data before falling
     * back to the system id.
     */
    Reader characterStream;
    InputStream byteStream;
    String stringData;
    String systemId;
    String publicId;
    String baseURI;
    String encoding;
    boolean certifiedText;

    @Override
    public Reader getCharacterStream() { return characterStream; }

    @Override
    public void setCharacterStream(Reader val) { characterStream = val; }

    @Override
    public InputStream getByteStream() { return byteStream; }

    @Override
    public void setByteStream(InputStream val) { byteStream = val; }

    @Override
    public String getStringData() { return stringData; }

    @Override
    public void setStringData(String val) { stringData = val; }

    @Override
    public String getSystemId() { return systemId; }

    @Override
    public void setSystemId(String val) { systemId = val; }

    @Override
    public String getPublicId() { return publicId; }

    @Override
    public void setPublicId(String val) { publicId = val; }

    @Override
    public void setBaseURI(String val) { baseURI = val; }

    @Override
    public String getBaseURI() { return baseURI; }

    @Override
    public String getEncoding() { return encoding; }
    @Override
    public void setEncoding(String val) { encoding = val; }

    @Override
    public boolean getCertifiedText() { return certifiedText; }
    @Override
    public void setCertifiedText(boolean val) { certifiedText = val; }


} // ClassPathInput
