package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlMetaData;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * Extracts an XML document (byte[] or String) into an XML record: the record's raw form
 * becomes the NDList tree of the document, an element with children giving a nested
 * NDList, an element with text its text, and the attributes the properties. The DOCTYPE,
 * if any, goes to the metadata's dtd; the validator the metadata names, if any, then
 * checks the record. This is the reverse of XMLFormatter.
 */
public class XMLExtractor implements Extractor
{
    public boolean extract(Object data, Record record, Properties prop)
        throws MissingResourceException, ParseException
    {
        XmlIndexedRecord xir;
        if (record instanceof XmlMappedRecord)
            xir = ((XmlMappedRecord)record).getIndexedRecord();
        else
            xir = (XmlIndexedRecord)record;
        Document doc = parse(data);
        Element root = doc.getDocumentElement();
        Object top = toND(root);
        NDList ndl = top instanceof NDList ? (NDList)top : new NDList();
        ndl.setName(root.getNodeName());
        ndl.setProperties(attributes(root));
        ((MessageRecordBuilder)xir).setRaw(ndl);
        XmlMetaData md = xir.getMetaData();
        if (md != null)
        {
            DocumentType dt = doc.getDoctype();
            if (dt != null)
            {
                if (dt.getPublicId() != null)
                    md.setDtd("PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + "\"");
                else if (dt.getSystemId() != null)
                    md.setDtd("SYSTEM \"" + dt.getSystemId() + "\"");
                else if (dt.getInternalSubset() != null)
                    md.setDtd("<!DOCTYPE " + dt.getName() + " [" + dt.getInternalSubset() + "]>");
            }
            validate(xir, md, prop);
        }
        return ndl.size() > 0;
    }

    Document parse(Object data) throws ParseException
    {
        InputSource is;
        if (data instanceof byte[])
            is = new InputSource(new ByteArrayInputStream((byte[])data));
        else if (data instanceof String)
            is = new InputSource(new StringReader((String)data));
        else
            throw new IllegalArgumentException("XML data expected, not " + (data == null ? null : data.getClass().getName()));
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            dbf.setValidating(false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(null);
            return db.parse(is);
        }
        catch (org.xml.sax.SAXParseException x)
        {
            ParseException px = new ParseException(x.getMessage() + " (line " + x.getLineNumber() + ")", x.getColumnNumber());
            px.initCause(x);
            throw px;
        }
        catch (Exception x)
        {
            ParseException px = new ParseException(x.toString(), 0);
            px.initCause(x);
            throw px;
        }
    }

    /** An NDList of the child elements, the text, or null for an empty element. */
    Object toND(Element el)
    {
        NodeList nl = el.getChildNodes();
        NDList children = null;
        StringBuffer text = null;
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                if (children == null)
                    children = new NDList();
                Element ch = (Element)n;
                Object v = toND(ch);
                Properties p = attributes(ch);
                if (v instanceof NDList)
                {
                    ((NDList)v).setName(ch.getNodeName());
                    ((NDList)v).setProperties(p);
                }
                children.add(new NDEntry(ch.getNodeName(), v, p));
            }
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                if (text == null)
                    text = new StringBuffer();
                text.append(n.getNodeValue());
            }
        }
        if (children != null)
            return children;
        return text == null ? null : text.toString();
    }

    static Properties attributes(Element el)
    {
        NamedNodeMap at = el.getAttributes();
        if (at == null || at.getLength() == 0)
            return null;
        Properties p = new Properties();
        for (int i = 0; i < at.getLength(); i++)
            p.setProperty(at.item(i).getNodeName(), at.item(i).getNodeValue());
        return p;
    }

    void validate(XmlIndexedRecord xir, XmlMetaData md, Properties prop) throws ParseException
    {
        String name = md.getValidator();
        if (name == null || name.length() == 0)
            return;
        Validator v;
        try
        {
            v = (Validator)Class.forName(name).newInstance();
        }
        catch (Exception e)
        {
            throw new MissingResourceException(e.toString(), name, md.getKey());
        }
        if (!v.validate(xir, prop))
            throw new ParseException("Invalid record " + md.getRecordKey() + "/" + xir.getRecordName(), 0);
    }
}
