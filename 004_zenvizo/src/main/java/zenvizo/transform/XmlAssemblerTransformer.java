package zenvizo.transform;

import java.io.StringWriter;

import javax.management.MXBean;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import zenvizo.convert.JavaXML;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;

/**
 * This class can be used to generate XML from a Java object.
 */
public class XmlAssemblerTransformer implements Transformer {

  /**
   * this method generates XML
   * @param in Java object to convert
   * @param out not used
   * @return XML content.
   * In fact, this method uses old zenvizo tools, and JAXB if the input is a jmx MXBean
   */
  @Override
  public Object transform(Object in, Object out) {
    // Only the first element of an array is converted; an empty array throws
    // ArrayIndexOutOfBoundsException.
    if (in instanceof Object[]) {
      in = ((Object[]) in)[0];
    }
    if (in == null) {
      return (null);
    }
    // This is an instanceof test against the annotation type, which only matches objects of a
    // class that implements MXBean.
    if (in instanceof MXBean) {
      try {
        JAXBContext jaxbContext = JAXBContext.newInstance(in.getClass());
        StringWriter writer = new StringWriter();
        Marshaller mrs = jaxbContext.createMarshaller();
        mrs.setProperty("jaxb.formatted.output",Boolean.TRUE);//pretty output
        mrs.marshal(in, writer);
        return (writer.toString());
      } catch(Exception e) {
        //.. we will try old way
      }
    }
    JavaXML xmlConv = new JavaXML();
    // Each setFormat call sets one converter option; all three are set before convert is called.
    xmlConv.setFormat("allow-java-encodings=false");
    xmlConv.setFormat("class-comments=false");
    xmlConv.setFormat("use-cdata=true");
    try {
      String xml = (String)xmlConv.convert(in);
      return(xml);
    } catch (Exception e) {
      // If conversion fails, the object's toString() is returned, so the caller always gets a
      // string for non-null input.
      return(in.toString());
    }
  }

  /**
   * this method uses server deployment definitions
   * @param td transformer definition
   */
  @Override
  public void configure(TransformerDefinition td) {
    Object obj = td.getConfiguration();
    if (obj instanceof ConfigProperty[]) {
      try {
        ConfigProperty.configure(this, (ConfigProperty[]) obj, true);
      } catch (Exception x) {
      }
    }
  }

  /**
   * not used here
   * @param de
   */
  @Override
  public void setDataEngine(DataEngine de) {
  }
}
