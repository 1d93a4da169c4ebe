package zenvizo.convert;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content models of a DTD, read with the JDK's parser: for each element, the names of
 * its child elements in the order the DTD declares them. The DTD is either a reference
 * (SYSTEM "uri" or PUBLIC "id" "uri") or inline text (a whole DOCTYPE or only the
 * declarations).
 */
public class DTDContentJdk
{
    /** element name -> String[] of its children */
    Map elements = new HashMap();

    public DTDContentJdk(String rootName, String dtd) throws SAXException
    {
        String doctype;
        String t = dtd.trim();
        if (t.startsWith("<!DOCTYPE"))
            doctype = t;
        else if (t.startsWith("<!"))
            doctype = "<!DOCTYPE " + rootName + " [\n" + t + "\n]>";
        else
            doctype = "<!DOCTYPE " + rootName + " " + t + ">";
        String doc = doctype + "\n<" + rootName + "/>";
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser parser = spf.newSAXParser();
            parser.setProperty("http://xml.org/sax/properties/declaration-handler", new DeclHandler()
            {
                public void elementDecl(String name, String model)
                {
                    elements.put(name, children(model));
                }

                public void attributeDecl(String eName, String aName, String type, String mode, String value)
                {
                }

                public void internalEntityDecl(String name, String value)
                {
                }

                public void externalEntityDecl(String name, String publicId, String systemId)
                {
                }
            });
            InputSource is = new InputSource(new StringReader(doc));
            // relative system ids are resolved from the current directory
            is.setSystemId(new File(".").getAbsoluteFile().toURI().toString());
            // external DTDs come from the local depot (classpath, zenvizo.dtd), as XMLJava reads them
            parser.parse(is, new DefaultHandler()
            {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException
                {
                    return new LocalEntityResolver().resolveEntity(publicId, systemId);
                }
            });
        }
        catch (IOException x)
        {
            throw new SAXException(x);
        }
        catch (javax.xml.parsers.ParserConfigurationException x)
        {
            throw new SAXException(x);
        }
    }

    /** The child names of a content model such as "(a,b*,(c|d)+)", in order, each once. */
    static String[] children(String model)
    {
        ArrayList names = new ArrayList();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= model.length(); i++)
        {
            char c = i < model.length() ? model.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '#')
                sb.append(c);
            else
            {
                String n = sb.toString();
                if (n.length() > 0 && n.charAt(0) != '#' && !"EMPTY".equals(n) && !"ANY".equals(n) && !names.contains(n))
                    names.add(n);
                sb.setLength(0);
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    /** The children of an element, or null when the DTD does not declare it. */
    public Element getElement(String name)
    {
        String[] ch = (String[])elements.get(name);
        return ch == null ? null : new Element(ch);
    }

    /** Iterates over the child names of one element. */
    public static class Element
    {
        String[] names;
        int pos;

        Element(String[] names)
        {
            this.names = names;
        }

        public boolean hasNext()
        {
            return pos < names.length;
        }

        public Object next()
        {
            return names[pos++];
        }
    }
}
