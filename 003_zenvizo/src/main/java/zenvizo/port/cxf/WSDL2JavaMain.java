package zenvizo.port.cxf;

import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;

/**
 * Generate java proxy and PortType from wsdl reading. Command line : java WSDL2JavaMain wsdlFile
 */
public class WSDL2JavaMain {
  public static void main(String[] args) throws Exception {
    // Lets schema imports referenced by the WSDL be fetched over any protocol.
    System.setProperty("javax.xml.accessExternalSchema", "all");
    WSDLToJava w2j = new WSDLToJava(args);
    w2j.run(new ToolContext());
  }
}
