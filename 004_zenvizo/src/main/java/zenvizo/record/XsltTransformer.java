package zenvizo.record;

import java.io.StringReader;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.transform.BaseTransformer;
import zenvizo.transform.PostProcessor;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;

import org.w3c.dom.Document;

/** An implementation of a Transformer, using xslt as the
 * transformation directive.
 * It's configured with the stylesheet text as the definition's configuration,
 * or with an array of configuration properties.
 */
public class XsltTransformer implements Transformer
{
    String stylesheet;
    TransformerDefinition definition;
    DataEngine dataEngine;
    /**
     * This field is transient, so after deserialization it is null and transform rebuilds it from
     * the stylesheet.
     */
    transient javax.xml.transform.Transformer transformer;
    
    public XsltTransformer()
    {
    }
    
    @Override
    public void configure(TransformerDefinition def)
    {
        // A String configuration is compiled at once and a bad stylesheet fails here. Errors from
        // ConfigProperty[] configuration are silently ignored.
        definition = def;
        Object conf = def.getConfiguration();
        if (conf instanceof String)
        try
        {
            setStylesheet((String)conf);
        }
        catch (Exception x)
        {
            IllegalArgumentException ilx = new IllegalArgumentException("Bad stylesheet!");
            ilx.initCause(x);
            throw ilx;
        }
        else if (conf instanceof ConfigProperty[])
        {
            try
            {
                ConfigProperty.configure(this, (ConfigProperty[])conf, true);
            }
            catch (Exception e) {}
        }
    }
    
    void setStylesheet(String ss) throws TransformerConfigurationException
    {
        stylesheet = ss;
        StreamSource stylesource = new StreamSource(new StringReader(ss));
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Compiling the stylesheet replaces any previous transformer.
        transformer = tFactory.newTransformer(stylesource);
    }
    
    @Override
    public void setDataEngine(DataEngine de)
    {
        dataEngine = de;
    }
    
   public DataEngine getDataEngine()
    {
        return dataEngine;
    }
    
    /** Transforms the source record src into the target dst.
     * The source must be an instance of DomRecordImpl.
     * The destination dst is optional: when null, a new record is built
     * from the XSLT result; otherwise the result is merged into the document
     * of <code>dst</code>.
     * A configured post processor is then applied and the result validated.
     */ 
    @Override
    public synchronized Object transform(Object src, Object dst)
    {
        try
        {
            // This lazily rebuilds the transformer, for example after deserialization. A null
            // stylesheet makes it throw "Bad stylesheet!".
            if (transformer == null)
                setStylesheet(stylesheet);
        }
        catch (Exception x)
        {
            IllegalArgumentException ilx = new IllegalArgumentException("Bad stylesheet!");
            ilx.initCause(x);
            throw ilx;
        }
        DomRecordImpl srci = (DomRecordImpl) src;
        DomRecordImpl dsti = (DomRecordImpl) dst;
        DOMSource domSrc = new DOMSource(srci.document);
        DOMResult domRes = new DOMResult();
        try
        {
            transformer.transform(domSrc, domRes);
        }
        catch (Exception x)
        {
            IllegalArgumentException ilx = new IllegalArgumentException("Transform error!");
            ilx.initCause(x);
            throw ilx;
        }
        // in case of non null dst, merge the result into it
        Document resDoc = (Document)domRes.getNode();
        if (dst == null)
        {
            // The new record keeps the kind of the source, indexed or mapped, and wraps the first
            // child of the result document.
            if (src instanceof DomIndexedRecordImpl)
                dsti = new DomIndexedRecordImpl(resDoc.getChildNodes().item(0));
            else
                dsti = new DomMappedRecordImpl(resDoc.getChildNodes().item(0));
            // is a new instance, change document
            dsti.document = resDoc; // subst the root document
            dst = dsti;
        }
        else
        {
            // The XSLT result is merged into dst's own document according to its metadata type,
            // and dst keeps its identity.
            DomRecordImpl.merge(dsti.document, dsti.document, resDoc, dsti.getMetaData().getType());
        }
        // apply post processor if defined
        try
        {
            if (definition.getPostProcessor() != null && !"".equals(definition.getPostProcessor()))
            {
                // The post processor class is loaded by name on every call. It needs a public
                // no-argument constructor and must implement PostProcessor.
                PostProcessor proc = (PostProcessor) Class.forName(definition.getPostProcessor()).newInstance();
                proc.postProcess(srci, dst);
            }
            BaseTransformer._validate_(dst);
            return dst;
        }
        // this is an expected IllegalArgumentException from the validate
        catch (IllegalArgumentException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            IllegalArgumentException ilx = new IllegalArgumentException(x.toString());
            ilx.initCause(x);
            throw ilx;
        }
    }

}
