/*
 * Parses XML from a String, byte array, InputStream or Reader with a validating, namespace-aware
 * JAXP DocumentBuilder and stores the document element in the DomRecord. parse(Object, DomRecord,
 * Properties) converts the input to an InputSource and delegates to parse(InputSource,
 * Properties). That method collects non-fatal errors, records the DOCTYPE identifiers as a "dtd"
 * property, and fills the dtd or schema field. The caller's properties are then merged into the
 * record's metadata, where XmlAssembler reads "dtd" back to write a DOCTYPE.
 */
package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Raw XML parser, using a JAXP w3c implementation.
 */
@ClassVersion(
    date = {"08/02/2012", "09/09/2015", "21/09/2015", "16/11/2016", "21/12/2017"},
    reason = {"fixed the xsd validation and added getValidationErrors()",
              "For UTF-8 strings, the test for BOM was wrong",
              "Added the test for UTF-8 as it was also, as it seems tha for UTF-* strings the new test didn't work",
              "Added setEntityResolver()",
              "Added getSchema()"
     }
)
public class     XmlParser 
implements RecordParser
{
    // JAXP property and feature names used to request W3C XML Schema validation.
    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    static final String JAXP_SCHEMA_VALIDATE = "http://apache.org/xml/features/validation/schema";  
    
    // Recreated on each parse; set to null when errors occurred but the root names no schema
    // location.
    StringBuilder   validationErrors;
    static String   NL = System.getProperty("line.separator");
    // When set, it replaces the default JeediEntityResolver for later parses.
    EntityResolver  entityResolver;
    
    // Filled only when the document has a DOCTYPE with a public or system id.
    String dtd;
    // Filled only when the document has no DOCTYPE.
    String schema;
    
    /* (non-Javadoc)
     * @see zenvizo.record.cci.RecordParser#parse(java.lang.Object, zenvizo.record.cci.DomRecord, java.util.Properties)
     */
    @Override
    public boolean parse(
        Object data,
        DomRecord record,
        Properties prop)
    throws  MissingResourceException, ParseException 
    {
        InputSource source = null;
        if (data instanceof String) {
            String sdata = (String) data;
            int len = sdata.length();
            if (len > 80)
                len = 80;
            try {
                // strip a UTF-8 byte order mark
                byte[] header = sdata.getBytes();
                // When the leading three bytes are the UTF-8 byte order mark EF BB BF, the
                // remaining bytes are decoded as UTF-8 without it; otherwise the check is repeated
                // on the UTF-8 encoding of the string.
                if (header.length >= 3 && (header[0] & 0xFF) == 0xEF && (header[1] & 0xFF) == 0xBB && (header[2] & 0xFF) == 0xBF) {
                    data = new String(header, 3, header.length-3, "UTF-8");
                }
                else {
                    header = ((String) data).getBytes("UTF-8");
                    if (header.length >= 3 && (header[0] & 0xFF) == 0xEF && (header[1] & 0xFF) == 0xBB && (header[2] & 0xFF) == 0xBF) {
                        data = new String(header, 3, header.length-3, "UTF-8");
                    }
                }
            } 
            catch (UnsupportedEncodingException x) {
                System.err.println("XmlParser: " + x);
            }
            source = new InputSource(new StringReader((String) data));
        }
        else if (data instanceof byte[]) {
            source = new InputSource(new ByteArrayInputStream((byte[]) data));
        }
        else if (data instanceof InputStream) {
            source = new InputSource((InputStream) data);
        }
        else if (data instanceof Reader) {
            source = new InputSource((Reader) data);
        }
        else {
            // Unsupported input types are not an error; the method returns false and leaves the
            // record untouched.
            return false;
        }

        try {
            Properties md = prop;
            // Properties are always passed down, so the "dtd" value can be recorded even when the
            // caller gave none.
            if (md == null)
                md = new Properties();
            Node node = parse(source, md);
            
            ((DomElementImpl) record).setRaw(node);
            // Metadata is created and filled only when the properties hold something, so a plain
            // parse does not attach metadata to the record.
            if (!md.isEmpty()) {
                DomMetaDataImpl xmd = (DomMetaDataImpl) record.getMetaData();
                if (xmd == null) {
                    xmd = new DomMetaDataImpl();
                    record.setMetaData(xmd);
                }
                xmd.putAll(md);
            }
        }
        catch (SAXException x) {
            // Parse failures are reported as ParseException at offset 0, with the SAXException as
            // cause.
            ParseException pex = new ParseException(x.toString(), 0);
            pex.initCause(x);
            throw pex;
        }
        return true;
    }

    Node parse(InputSource source, Properties p) throws SAXException {
        validationErrors=new StringBuilder();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Comments are discarded, and coalescing merges CDATA into neighbouring text, so
        // XmlAssembler sees no CDATA sections from this parser.
        factory.setIgnoringElementContentWhitespace(true); 
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        // XInclude processing stays on unless the property XIncludeAware is exactly "false".
        if (!"false".equals(p.getProperty("XIncludeAware")))
            factory.setXIncludeAware(true);
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        try {
          factory.setAttribute(JAXP_SCHEMA_VALIDATE, Boolean.TRUE);
        } 
        catch (IllegalArgumentException error) {
            System.err.println("JAXP implementation does not support schema validation");
        }      
        DocumentBuilder parser = null;
        try {
            parser = factory.newDocumentBuilder();
        } 
        catch (ParserConfigurationException x) {
            throw new SAXException(x);
        }  
        parser.setEntityResolver(new LocalEntityResolver());
        // Fatal errors are printed and rethrown and end the parse; errors and warnings are only
        // appended to validationErrors with an "error:" or "warn :" prefix.
        parser.setErrorHandler
            ( 
                new DefaultHandler() 
                {
                    @Override
                    public void fatalError(SAXParseException e) throws SAXException {
                        System.err.println("FATAL ERROR:"+e+" PublicId "+e.getPublicId()+" SystemId "+e.getSystemId()+" embeded " + e.getException()+" line "+e.getLineNumber()+" col "+e.getColumnNumber());
                        throw e;
                    }
                    @Override
                    public void error(SAXParseException e) throws SAXException {
                        validationErrors.append("error:").append(e.toString()).append(NL);
                    }
                    @Override
                    public void warning(SAXParseException e) throws SAXException {
                        validationErrors.append("warn :").append(e.toString()).append(NL);
                    }
                }
            );
        // This call replaces the resolver set above, so the one used is the caller's resolver or
        // else JeediEntityResolver.
        if (entityResolver!=null) {
            parser.setEntityResolver(entityResolver);
        }
        else {
            parser.setEntityResolver(new JeediEntityResolver());            
        }

        Document document = null;
        try {
            document = parser.parse(source);
        }
        catch (IOException x) {
            throw new SAXException(x);
        }    
        // Collected errors are kept only when the root element names an XSD through
        // xsi:schemaLocation or xsi:noNamespaceSchemaLocation; otherwise they are discarded.
        if (this.validationErrors.length()>0) {
            Element node = document.getDocumentElement();
            boolean doit=false;
            String val = node.getAttribute("xsi:schemaLocation");
            if (val!=null && val.length()>0) {
                doit=true;
            } else {
                val = node.getAttribute("xsi:noNamespaceSchemaLocation");
                if (val!=null && val.length()>0) {                
                    doit=true;
                }
            }
            if (!doit) {
                validationErrors=null;
            }
        }
        Node node = document.getDocumentElement();
        DocumentType dt = document.getDoctype();
        if (dt != null) {
            // A public id "P" with system id "s" gives PUBLIC 'P' 's', while a system id "a.dtd"
            // alone gives SYSTEM 'a.dtd'.
            StringBuffer sb=new StringBuffer();
            if (dt.getPublicId() != null) {
                sb.append("PUBLIC '").append(dt.getPublicId()).append("'");
            }
            if (dt.getSystemId()!=null) {
                if (dt.getPublicId()==null)
                    sb.append("SYSTEM");
                sb.append(" '").append(dt.getSystemId()).append("'");
            }
            if (sb.length()>0) {
                p.put("dtd", sb.toString());
                dtd = sb.toString();
            }
        }
        else {
            schema = XmlUtility.getSchema(node);
        }
        return node;
    }
    
    public String getValidationErrors() {
        // Returns null both when the errors were discarded and when nothing but white space was
        // collected.
        if (validationErrors==null)
            return null;
        String ver=validationErrors.toString();
        if (ver.trim().length()==0)
            return null;
        return ver;
    }

    public String getDtd() {
        return dtd;
    }
    
    public String getSchema() {
        return schema;
    }
    
    /**
     * Set up an entity resolver to be used when parsing.
     * @param er
     */
    public void setEntityResolver(EntityResolver er) {
        entityResolver=er;
    }   
}
