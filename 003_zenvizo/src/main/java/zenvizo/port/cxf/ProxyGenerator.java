package zenvizo.port.cxf;

public class ProxyGenerator {

  /**
   * Main generator method of Zenvizo. Calls Apache CXF in order to generate the proxy classes
   * @param args[0] WebService package name
   * @param args[1] Path to the WSDL file
   * @param args[2] Project home; the bindings file is taken from its classes directory
   */
  public static void main (String [] args) throws Exception {
    // Expects at least three arguments; fewer throw ArrayIndexOutOfBoundsException.
    String pkgName = args[0]; //$NON-NLS-1$
    String wsdlFile = args[1];
    String home = args[2]; 

    // Lets the WSDL import external schemas over any protocol, which WSDLs split across files
    // need.
    System.setProperty("javax.xml.accessExternalSchema", "all"); //$NON-NLS-1$ //$NON-NLS-2$

    java.util.ArrayList<String> params = new java.util.ArrayList<String>();

    params.add("-client"); //$NON-NLS-1$
    params.add ("-verbose"); //$NON-NLS-1$
    params.add ("-compile"); 
    params.add ("-p");  //$NON-NLS-1$
    params.add (pkgName);  
    params.add ("-b"); 
    String bindings = null;
    // Bindings path is home/classes/jaxb-bindings.xjb, built with the platform file separator.
    StringBuilder sb = new StringBuilder (home);
    sb.append(java.io.File.separatorChar).append("classes"); //$NON-NLS-1$
    sb.append(java.io.File.separatorChar).append("jaxb-bindings.xjb"); //$NON-NLS-1$
    bindings = sb.toString();
    params.add (bindings); 
    params.add (wsdlFile); 
    System.out.println ("params " + params); 
    org.apache.cxf.tools.wsdlto.WSDLToJava w2j = new org.apache.cxf.tools.wsdlto.WSDLToJava (
    		params.toArray(new String[params.size()]));
    w2j.run (new org.apache.cxf.tools.common.ToolContext());

  }
    
}
