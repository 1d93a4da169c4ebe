package zenvizo.record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.FileContent;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** XML document assembler for xml type records.
 * Uses a JAXP Transformer to obtain the string serialization. <br>
 * MetaData properties to be recognized:
 * <ul>
 * <li>indent = 'false'/'true' -- decides if the xml shall be indented
 * <li>tab = '2' -- the amount of space to be indented, defaulted to 2
 * <li>header = 'false'/'true' -- if false the prolog <?xml ...?> is not generated
 * <li>encoding -- the output charset, defaulted to the document's or the platform's one
 * </ul>
 */
public class XmlTransAssembler implements RecordAssembler
{
    
    /**
     * Serializes the record's DOM node to a String through a JAXP Transformer. Any failure is
     * rethrown as IllegalArgumentException with the original cause attached.
     */
    @Override
    public Object assemble(DomRecord record, Properties assemblerFeatures, Object messageType)
        throws IllegalArgumentException
    {
        String indent = "yes";
        boolean generateAll = true, cdataEncoding = false;
        // The variable header is the value of OMIT_XML_DECLARATION, so "no" keeps the prolog and
        // "yes" drops it. Several defaults here are set but never read: standalone is always
        // "yes", and generateAll and cdataEncoding have no effect on the output.
        String tab = "2", header = "no", standalone = "yes";
        // encoding: from the metadata property, else from the document
        String encoding = null;
        
        Node node = DelegateRec.getRaw(record);
        Transformer transformer = null;
        boolean isDoc = false;
        Node which = node;
        // When the node is the document element, the whole Document is serialized so the prolog
        // and standalone flag can apply. Any other node is serialized as a fragment.
        if (node.getParentNode() instanceof Document)
        {
            which = node.getParentNode();
            isDoc = true;
        }
        DomMetaDataImpl md = (DomMetaDataImpl) record.getMetaData();
        if (md != null)
        {
            if ("false".equals(md.getProperty("indent")))
                indent = "no";
            else
            {
                try
                {
                    // The tab value is adopted only if it parses as an integer; otherwise it stays
                    // "2". For example "4" gives a four-space indent, and "x" falls back to 2.
                    if (md.getProperty("tab") != null)
                    {
                        Integer.parseInt(md.getProperty("tab"));
                        tab = md.getProperty("tab");
                    }
                }
                catch (Exception ignore)
                {
                    tab = "2";
                }
            }
            if ("false".equals(md.getProperty("generate-all")))
                generateAll = false;
            // The property header=false makes the omit flag "yes", which inverts the value on
            // purpose.
            if ("false".equals(md.getProperty("header")))
                header = "yes";
            if ("true".equals(md.getProperty("cdata-encoding")))
                cdataEncoding = true;
            // encoding option
            encoding = md.getProperty("encoding");
            if (encoding != null)
            {
                try
                {
                    // The name is checked up front so an unknown charset is reported and replaced
                    // by the document or platform encoding, instead of failing inside transform.
                    Charset.forName(encoding);
                }
                catch (Exception ee)
                {
                    System.err.println("XmlAssembler  wrong encoding " +  encoding + " in " + record.getRecordName() + " " + ee );
                    encoding = null;
                }
            }
            if (encoding == null)
            {
                // The parsed input encoding comes before the declared XML encoding, and the
                // platform default is the last resort.
                if (node.getOwnerDocument().getInputEncoding() != null)
                    encoding = node.getOwnerDocument().getInputEncoding();    
                else if (node.getOwnerDocument().getXmlEncoding() != null)
                    encoding = node.getOwnerDocument().getXmlEncoding();
                else
                    encoding = Charset.defaultCharset().displayName();
            }
        }
        // This line is reached only without metadata, so the platform charset is the default.
        if (encoding == null)
            encoding = Charset.defaultCharset().displayName();
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, header);
            if (isDoc)
                transformer.setOutputProperty(OutputKeys.STANDALONE, standalone);
            if ("yes".equals(indent))
            {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", tab);
            }
            if (encoding != null)
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            // output to a memory string
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Source ds = new DOMSource(which);
            Result output = new StreamResult(out);
            transformer.transform(ds, output);
            String xml = null;
            // Decoding with the same charset the Transformer wrote keeps the bytes and the String
            // consistent.
            if (encoding != null)
                xml = out.toString(encoding);
            else
            xml = out.toString();
            return xml;
        }
        catch (OutOfMemoryError x)
        {
            // When the in-memory buffer runs out of memory, the output is written to a fixed file
            // in the working directory. The record's raw node is detached before the file is read
            // back, so that memory can be freed. Afterwards the record no longer holds its DOM.
            System.err.println(x);
            // save to an temporary file, unload the doc, read as a string
            try
            {
                File tmp = new File("xml-temp-assembled.xml");      
                FileOutputStream out = new FileOutputStream(tmp);
                Source ds = new DOMSource(which);
                Result output = new StreamResult(out);
                transformer.transform(ds, output);
                out.close();
                node = null;
                which = null;
                DelegateRec.setRaw(record, null);
                System.gc();
                // read the temp file as string
                String xml = null;
                if (encoding != null)
                    xml = FileContent.getContentAsString(tmp, encoding);
                else
                    xml = FileContent.getContentAsString(tmp);
                tmp.delete();
                return xml;
            }
            catch (Exception xx)
            {
                IllegalArgumentException iax = new IllegalArgumentException(xx.toString());
                // The cause is the OutOfMemoryError, while the message comes from the fallback
                // failure.
                iax.initCause(x);
                throw iax;
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
            IllegalArgumentException iax = new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
        }
    }
}
