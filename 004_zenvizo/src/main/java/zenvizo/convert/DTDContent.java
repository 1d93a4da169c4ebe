package zenvizo.convert;

import org.xml.sax.SAXException;

/**
 * The content models of the DTD a Java to XML conversion refers to (SYSTEM or PUBLIC),
 * giving the order of the children of each element.
 */
public class DTDContent extends DTDContentJdk
{
    public DTDContent(String rootName, String dtd) throws SAXException
    {
        super(rootName, dtd);
    }
}
