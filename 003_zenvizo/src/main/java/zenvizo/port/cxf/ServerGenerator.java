/*
 * Generates a CXF JAX-WS server endpoint for a BPEL process and compiles it. setWsdl supplies the
 * target namespace and port name, and setProcess, setDirectory and setClassLoader supply the rest
 * before generateEndpoint runs. generateEndpoint looks through the receive activities for a websrv
 * port of sub-type SOAP_CXF. For that port it may write a WS-Policy XML file, then a Java
 * interface and an implementation class extending ServerBase whose methods forward each call to
 * execute. The steps share state through fields: path and packageName locate the output,
 * policyFile links the policy to the interface's @Policy annotation, and serviceName links the
 * implementation to its HTTPS URL. The written sources are queued in toCompile and compiled with
 * Javac5 at the end.
 */
package zenvizo.port.cxf;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zenvizo.process.GenUtility;
import zenvizo.process.GeneratorBase;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Receive;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

@ClassVersion(date={"04/06/2020","17/06/2020"}, reason={"Digest Authorization", "Annotatios from original interface are restored from the port operations descriptions."})
public class ServerGenerator
    {
    // When set, each step traces its paths, the ports it checks and the saved policy XML to
    // standard error.
    boolean debug;
    // Empty policy document used as the template that generatePolicy parses and fills; it declares
    // the wsp and wsu prefixes used by the elements and by the Id attribute added later.
    public final String policyRoot="<wsp:Policy xmlns:wsp=\"http://www.w3.org/ns/ws-policy\" " +
            "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" />";
    // Taken from the WSDL in setWsdl and written into the @WebService annotations of both
    // generated types; reset leaves it unchanged.
    String targetNamespace;
    // Name of the first port of the first service read by setWsdl; it becomes the name attribute
    // of the generated interface's @WebService.
    String portName;
    // Output root set by setDirectory; generateEndpoint rewrites it in place to the
    // process-specific folder, so it must be set again before another run.
    String path;
    String procPath;
    // Java name of the process, used as the package of the generated sources and as a folder name
    // under path.
    String packageName;
    // Full path of the policy file written by generatePolicy, or null when no policy was needed;
    // the interface generator reads it and shortens it to a class-path resource.
    String policyFile;
    String customerDomain;
    zenvizo.process.bpel.Process proc;
    // customerDomain followed by the Java name of the process; set while the implementation is
    // written and read afterwards when its HTTPS URL is printed.
    String serviceName;
    // Loader whose class path is given to the compiler; when null, the loader of this class is
    // used.
    ClassLoader classLoader;
    
    // files compiled separately
    ArrayList<String> toCompile=new ArrayList<String>();
    // Compiler messages of the file that failed; only reset clears it, so messages from earlier
    // runs stay in the list.
    ArrayList<String> compileErrors=new ArrayList<String>();
    
    public void setDebug(boolean how)
        {
        debug=how;
        }
    
    public boolean getDebug()
        {
        return(debug);
        }
    
    public void setCustomerDomain(String val)
        {
        customerDomain=val;
        }
    
    public String getCustomerDomain()
        {
        return(customerDomain);
        }
    
    public void setProcess(zenvizo.process.bpel.Process val)
        {
        proc=val;
        }
    
    public zenvizo.process.bpel.Process getProcess()
        {
        return(proc);
        }
    
    public void setDirectory(String val)
        {
        path=val;
        }
    
    public String getDirectory()
        {
        return(path);
        }
    
    // val is handed to the WSDL4J reader as a location, and a null argument leaves the earlier
    // values in place. Any failure is rethrown as an IllegalArgumentException whose cause is the
    // original exception.
    public void setWsdl(String val)
        {
        if(val==null)
            return;
        try
            {
            WSDLFactory fact=WSDLFactory.newInstance();
            WSDLReader reader=fact.newWSDLReader();
            // With imports off, only the given document is read; services or types in imported
            // WSDLs are not seen.
            reader.setFeature("javax.wsdl.importDocuments", false);
            Definition def=reader.readWSDL(val);
            targetNamespace=def.getTargetNamespace();
            Map<QName, Service> services=def.getServices();
            // Both loops stop after their first entry, so with several services or ports the one
            // kept depends on the map's iteration order.
            for(Service srv:services.values())
                {
                Map<String,Port> ports=srv.getPorts();
                for(Port p:ports.values())
                    {
                    portName=p.getName();
                    break;
                    }
                break;
                }
            }
        catch(Exception x)
            {
            // initCause keeps the original exception reachable, because this constructor only
            // takes the message.
            IllegalArgumentException iax=new IllegalArgumentException(x.toString());
            iax.initCause(x);
            throw iax;
            }
        }
    
    public void setClassLoader(ClassLoader val)
        {
        classLoader=val;
        }
    
    public ArrayList<String> getCompileErrors()
        {
        return(compileErrors);
        }
    
    // Clears the per-run state but leaves targetNamespace, portName, packageName, policyFile and
    // classLoader as they are; path and proc become null, so setDirectory and setProcess must be
    // called again.
    public void reset()
        {
        debug=false;
        path=null;
        proc=null;
        customerDomain=null;
        serviceName=null;
        toCompile.clear();
        compileErrors.clear();
        }
    
    /**
        Generate the server side proxy for given process
        @return true if the server jxws is generated
    */
    public boolean generateEndpoint() throws Exception
        {
        if(debug)
            System.err.println("ServerGenerator.generate for "+proc.getName());
        policyFile=null;
        // Example: path gencxf and process Order give procPath gencxf/Order and path gencxf/Order/
        // followed by the EJB name and a trailing '/'. Separators are turned into '/' first.
        StringBuilder sb=new StringBuilder(path.replace(File.separatorChar, '/'));
        if(!path.endsWith("/"))
            sb.append('/');
        sb.append(proc.getName());
        procPath=sb.toString();
        sb.append('/').append(GeneratorBase.buildEjbName(proc)).append('/');
        path=sb.toString();
        packageName=GenUtility.toJavaName(proc.getName());
        if(debug)
            System.err.println("ServerGenerator.generate path "+path+" pkg "+packageName);

        // do we even have a port?
        zenvizo.process.bpel.Port[] port=proc.getDefinitions().getPort();
        // A null port array stops generation before anything is written or compiled.
        if(port==null)
            {
            System.err.println("ServerGenerator.generate bad process no port!");
            return(false);
            }

        boolean ret=false;
        
        // do the process has at least one start element
        if(proc.getReceive()==null || proc.getReceive().length==0)
            {
            // A missing or empty receive list also returns false here, without compiling.
            System.err.println("ServerGenerator.generate bad process no receive activity!");
            return(false);
            }

        // find out if the process end point is CXF (SOAP_CXF)
        for(Activity ra:proc.getReceive())
            {
            // Each Receive whose port is a websrv of sub-type SOAP_CXF produces a policy and a
            // proxy. With several such receives the files are written again under the same names,
            // and ret keeps the last result.
            if(ra instanceof Receive)
                {
                Receive rcv=(Receive)ra;
                String pn=rcv.getPortName();
                if(debug)
                    System.err.println("\tcheck for port "+pn);
                zenvizo.process.bpel.Port start=proc.getDefinitions().getPort(pn);
                if(start.getType().equals("websrv") && "SOAP_CXF".equals(start.getSubType()))
                    {
                    // The policy comes first because generateServerEndpointIntf reads policyFile
                    // to decide whether to write the @Policy annotation.
                    generatePolicy(start);
                    ret=generateServerProxy(start, proc);
                    }
                }
            else if(ra instanceof Pick)
                {
                if(debug)
                    System.err.println("\tcheck for pick "+ra.getName());
                OnMessage[] om=((Pick)ra).getOnMessage();
                // Within a Pick only the first SOAP_CXF onMessage is used; the break leaves this
                // pick, and the outer loop goes on with the next activity.
                for(OnMessage oneOm: om)
                    {
                    String pn=oneOm.getPortName();
                    zenvizo.process.bpel.Port start=proc.getDefinitions().getPort(pn);
                    if(debug)
                        System.err.println("\t\tport type "+start.getType()+" sub-type "+start.getSubType());
                    if(start.getType().equals("websrv") && "SOAP_CXF".equals(start.getSubType()))
                        {
                        generatePolicy(start);
                        ret=generateServerProxy(start, proc);
                        break;
                        }
                    }
                }
            }

        // Compilation runs whatever ret is; a failing file throws instead of returning.
        compile();
        return(ret);
        }
   
    // Builds a WS-Policy document from the port's configuration and saves it as WSPolicy plus the
    // port name, with .xml, in the package folder under path. It returns false, writing nothing
    // and leaving policyFile as it was, when neither HTTPS nor any WS-Security direction is
    // configured.
    public boolean generatePolicy(zenvizo.process.bpel.Port port) throws Exception
        {
        ConfigProperty[] cp=port.getConfigProperty();
        if(debug)
            System.err.println("\tgeneratePolicy "+port.getName()+" in "+path);
        StringBuilder sb=new StringBuilder(path);
        String id="WSPolicy"+port.getName();
        // Example on a '/' system: path gen/Order/E/, package order and port P give
        // gen/Order/E/order/WSPolicyP.xml.
        sb.append(packageName).append(File.separatorChar).append(id);
        sb.append(".xml");
        String polFile=sb.toString();
        boolean needsPolicy=false;
        
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(true);
        factory.setCoalescing(true);
        
        DocumentBuilder parser=factory.newDocumentBuilder();
        
        // parse errors are ignored
        parser.setErrorHandler(new DefaultHandler()
            {
            public void fatalError(SAXParseException e)throws SAXException 
                {
                }
            public void error (SAXParseException e) throws SAXException
                {
                }
            public void warning (SAXParseException e) throws SAXException
                {
                }
            });
        
        // Parsing the template gives a document whose root already carries the wsp and wsu
        // namespace declarations.
        InputSource source=new InputSource(new StringReader (policyRoot));
        Document document=parser.parse(source);
        Element pol=document.getDocumentElement();
        // The wsu:Id equals the base name of the file, for example WSPolicyP for port P.
        pol.setAttribute("wsu:Id", id);
        Node exOne=appendElement("wsp:ExactlyOne", pol);
        // Every assertion added below goes into this single wsp:All alternative, so all of them
        // apply together.
        Node all=appendElement("wsp:All", exOne);
        
        // check location for [s]
        if(ConfigProperty.getUsefulValue("location", cp)!=null && ((String)ConfigProperty.getUsefulValue("location", cp)).startsWith("https://"))
            {
            // HTTPS is detected only from the location prefix; a plain http location skips both
            // the TransportBinding and the Wss10 parts.
            needsPolicy=true;
            Element transport=appendElement("sp:TransportBinding", all);
            // The sp prefix is declared on each top-level assertion as an ordinary attribute,
            // because the elements are created by prefixed name only.
            transport.setAttribute("xmlns:sp", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
            Element polBinding=appendElement("wsp:Policy", transport);
            Element transToken=appendElement("sp:TransportToken", polBinding);
            Element polToken=appendElement("wsp:Policy", transToken);
            Element data=appendTextNode("sp:HttpsToken", "", polToken);
            // Only the exact string true turns on the client certificate requirement; any other
            // value, or none, writes false.
            boolean mutual="true".equals(ConfigProperty.getUsefulValue("mutualAuth", cp));
            if(mutual)
                data.setAttribute("RequireClientCertificate", "true");
            else
                data.setAttribute("RequireClientCertificate", "false");
            
            // Basic authentication is nested in the HttpsToken only when authentication is set and
            // mutual authentication is off.
            if(ConfigProperty.getUsefulValue("authentication", cp)!=null && !mutual)
                {
                Element polAuth=appendElement("wsp:Policy", data);
                data=appendTextNode("sp:HttpBasicAuthentication", "", polAuth);
                }
            
            Element algo=appendElement("sp:AlgorithmSuite", polBinding);
            polToken=appendElement("wsp:Policy", algo);
            // The suite name comes from the configuration. When it is not set, the suite is
            // Basic256, as in the asymmetric binding below.
            Object suite=ConfigProperty.getUsefulValue("algorithmSuite", cp);
            data=appendTextNode("sp:"+(suite!=null ? suite : "Basic256"), "", polToken);
            
            Element layout=appendElement("sp:Layout", polBinding);
            polToken=appendElement("wsp:Policy", layout);
            data=appendTextNode("sp:Lax", "", polToken);
            // Here the timestamp needs the literal value true, while in the asymmetric binding
            // below any timestamp direction is enough.
            if("true".equals(ConfigProperty.getUsefulValue("includeTimestamp", cp)))
                {
                data=appendTextNode("sp:IncludeTimestamp", "", polBinding);
                }
            Element wss10=appendElement("sp:Wss10", all);
            wss10.setAttribute("xmlns:sp", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
            polBinding=appendElement("wsp:Policy", wss10);
            data=appendTextNode("sp:MustSupportRefKeyIdentifier", "", polBinding);
            data=appendTextNode("sp:MustSupportRefIssuerSerial", "", polBinding);
            }

        // Any one of the four direction properties, with any value, adds the asymmetric X.509
        // binding; it can sit next to the transport binding in the same alternative.
        if(ConfigProperty.getUsefulValue("usernameTokenDirection", cp)!=null ||
            ConfigProperty.getUsefulValue("signatureDirection", cp)!=null ||
            ConfigProperty.getUsefulValue("encryptionDirection", cp)!=null ||
            ConfigProperty.getUsefulValue("timestampDirection", cp)!=null)
            {
            needsPolicy=true;
            Element asym=appendElement("sp:AsymmetricBinding", all);
            asym.setAttribute("xmlns:sp", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
            Element polBinding=appendElement("wsp:Policy", asym);
            Element role=appendElement("sp:InitiatorToken", polBinding);
            Element polRole=appendElement("wsp:Policy", role);
            // The recipient token below gets the same structure and inclusion rule as this
            // initiator token.
            Element x509=appendElement("sp:PX509Token", polRole);
            x509.setAttribute("sp:IncludeToken", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient");
            Element polX509=appendElement("wsp:Policy", x509);
            appendTextNode("sp:WssX509V3Token10", "", polX509);
            
            role=appendElement("sp:RecipientToken", polBinding);
            polRole=appendElement("wsp:Policy", role);
            x509=appendElement("sp:PX509Token", polRole);
            x509.setAttribute("sp:IncludeToken", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient");
            polX509=appendElement("wsp:Policy", x509);
            appendTextNode("sp:WssX509V3Token10", "", polX509);
            
            Element algo=appendElement("sp:AlgorithmSuite", polBinding);
            polRole=appendElement("wsp:Policy", algo);
            // Unlike the transport binding, this suite is fixed to Basic256 and does not read
            // algorithmSuite.
            appendTextNode("sp:Basic256", "", polRole);
            
            Element layout=appendElement("sp:Layout", polBinding);
            polRole=appendElement("wsp:Policy", layout);
            appendTextNode("sp:Lax", "", polRole);
            
            if(ConfigProperty.getUsefulValue("timestampDirection", cp)!=null)
                appendTextNode("sp:IncludeTimestamp", "", polBinding);

            appendTextNode("sp:SignBeforeEncrypting", "", polBinding);
            
            // Without encryptionParts, signing is limited to whole headers and the body.
            if(ConfigProperty.getUsefulValue("encryptionParts", cp)==null)
                appendTextNode("sp:OnlySignEntireHeadersAndBody", "", polBinding);
                
            // A username token direction, whatever its value, adds ProtectTokens to the binding
            // and a separate SupportingTokens assertion holding a UsernameToken.
            String val=(String)ConfigProperty.getUsefulValue("usernameTokenDirection", cp);
            if(val!=null)
                {
                appendTextNode("sp:ProtectTokens", "", polBinding);
                Element supTok=appendElement("sp:SupportingTokens", all);
                supTok.setAttribute("xmlns:sp", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
                polBinding=appendElement("wsp:Policy", supTok);
                appendTextNode("sp:UsernameToken", "", polBinding);
                }

            }

        if(needsPolicy==false)
            {
            return(false);
            }
        
        // policyFile is set only after the file is written, so a save failure leaves it unset and
        // the interface gets no @Policy.
        saveXml(document, polFile);
        policyFile=polFile;
        return(true);
        }

    // Creates an element with the given name and one text child under parent, in parent's
    // document, and returns the element so callers can nest further or set attributes; each call
    // here passes empty text.
    private Element appendTextNode(String name, String text, Node parent)
        {
        Document doc=parent.getOwnerDocument();
        Element container=doc.createElement(name);
        parent.appendChild(container);
        Text txt=doc.createTextNode(text);
        container.appendChild(txt);
        return(container);
        }

    // Same as appendTextNode without the text child.
    private Element appendElement(String name, Node parent)
        {
        Document doc=parent.getOwnerDocument();
        Element elem=doc.createElement(name);
        parent.appendChild(elem);
        return(elem);
        }

    /**
        Generate the server side WS proxy for given process
        @return true if the server jxws is generated
    */
    public boolean generateServerProxy(zenvizo.process.bpel.Port port, zenvizo.process.bpel.Process proc) throws Exception
        {
        // The interface is written and queued first, so it comes before the implementation in the
        // compile order; its returned name is not used here.
        generateServerEndpointIntf(port, proc);
        // generateServerEndpoint returns true whenever it does not throw, so this result is true
        // on any normal return.
        return(generateServerEndpoint(port, proc));
        }

    // Writes the interface named after the process with CxfEndpoint appended, queues it for
    // compile and returns the package-qualified name. Each port operation becomes a method
    // declared to throw Exception, headed by the part of its description before any "-----"
    // marker.
    public String generateServerEndpointIntf(zenvizo.process.bpel.Port port, zenvizo.process.bpel.Process proc) throws Exception
        {
        StringBuilder sb=new StringBuilder(path);
        sb.append(File.separatorChar).append(packageName);
        new File(sb.toString()).mkdirs();
        String className=GenUtility.toJavaClass(proc.getName())+"CxfEndpoint";
        
        sb.append(File.separatorChar).append(className).append(".java");
        String jf=sb.toString();
        if(debug)
            System.err.println("generating ServerEndpointInterface "+jf);
        
        toCompile.add(jf);
        PrintWriter out=new PrintWriter(new FileWriter(jf));
        out.println("package "+packageName+";");
        out.println("import javax.jws.WebService;");
        out.println("import javax.jws.WebMethod;");
        out.println("import javax.xml.ws.RequestWrapper;");
        out.println("import javax.xml.ws.ResponseWrapper;");
        out.println("import javax.jws.WebParam;");
        out.println("import javax.jws.WebResult;");
        out.println("import org.apache.cxf.annotations.Policy;");
        out.println();
        out.println("@WebService(targetNamespace = \""+targetNamespace+"\",");
        out.println("\tname = \""+portName+"\")");
        if(policyFile!=null)
            {
            // The policy path is cut to its last two segments, the package folder and the file:
            // .../order/WSPolicyP.xml becomes order/WSPolicyP.xml, loaded as
            // classpath:order/WSPolicyP.xml. The field itself keeps the short form afterwards.
            policyFile=policyFile.replace(File.separatorChar, '/');
            int sep=policyFile.lastIndexOf("/");
            sep=policyFile.lastIndexOf("/", sep-1);
            if(sep!=-1)
                policyFile=policyFile.substring(sep+1);
            out.println("@Policy (uri=\"classpath:"+policyFile+"\", placement = Policy.Placement.SERVICE)");
            }
        sb.setLength(0);
        out.println("public interface "+className+" {");
        String intf=packageName+"."+className;
        for(Operation op: port.getOperation())
            {
            out.println();
            sb=new StringBuilder();
            getSignature(sb, op, proc, true);
            String mt=sb.toString();
            // The text before the marker is copied as is, so it can hold annotation lines for the
            // method; the lines after the marker are read by getSignature as per-parameter
            // prefixes.
            if(op.getDescription()!=null)
                {
                String wm=op.getDescription();
                int startPars=wm.indexOf("-----");
                if(startPars!=-1)
                    wm=wm.substring(0, startPars);
                out.println(wm);
                }

            // A null return type means the operation has no output message, which gives a void
            // method.
            String retType=getReturnType(op, proc);
            if(retType==null)
                out.print("\tpublic void ");
            else
                out.print("\tpublic "+retType+" ");
            out.println(mt+" throws java.lang.Exception;");
            }
        
        out.println("}");
        out.close();
        return(intf);
        }
    
    /**
        generate the ws proxy on the server side
    */
    public boolean generateServerEndpoint(zenvizo.process.bpel.Port port, zenvizo.process.bpel.Process proc) throws Exception
        {
        // The configured location is embedded as the default address; at run time a location
        // already set on the instance takes priority, as the generated null test shows.
        ConfigProperty[] cp=port.getConfigProperty();
        String location=(String)ConfigProperty.getUsefulValue("location", cp);
        StringBuilder sb=new StringBuilder(path);
        sb.append(File.separatorChar).append(packageName.replace('.', File.separatorChar));
        new File(sb.toString()).mkdirs();
        String intf=GenUtility.toJavaClass(proc.getName())+"CxfEndpoint";
        String className=intf+"Impl";
        sb.append(File.separatorChar).append(className).append(".java");
        String impl=sb.toString();
        if(debug)
            System.err.println("generating ServerEndpoint "+impl);
        
        toCompile.add(impl);
        PrintWriter out=new PrintWriter(new FileWriter(impl));
        out.println("package "+packageName+";");
        
        out.println("import java.util.*;");
        out.println("import javax.annotation.Resource;");
        out.println("import javax.xml.ws.WebServiceContext;");
        out.println("import javax.xml.ws.handler.MessageContext;");
        out.println("import javax.jws.WebService;");
        out.println("import javax.jws.WebMethod;");
        out.println("import javax.xml.ws.RequestWrapper;");
        out.println("import javax.xml.ws.ResponseWrapper;");
        out.println("import javax.jws.WebParam;");
        out.println("import javax.jws.WebResult;");
        out.println("import javax.xml.soap.SOAPMessage;");
        out.println("import org.apache.cxf.message.Message;");
        out.println("import org.apache.cxf.jaxws.context.WrappedMessageContext;");
        out.println("import org.apache.cxf.jaxws.handler.soap.SOAPMessageContextImpl;");
        out.println("import org.apache.cxf.jaxws.JaxWsServerFactoryBean;");
        out.println("import org.apache.cxf.endpoint.Server;");
        out.println("import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;");
        out.println("import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;");
        out.println("import org.apache.ws.security.handler.WSHandlerConstants;");
        out.println("import org.apache.ws.security.WSConstants;");
        out.println("import org.apache.cxf.interceptor.LoggingOutInterceptor;");
        out.println("import org.apache.cxf.interceptor.LoggingInInterceptor;");
        out.println();
        out.println("import zenvizo.server.ServiceEndpointProxy;");
        out.println("import zenvizo.port.cxf.ServerBase;");
        out.println("import zenvizo.port.cxf.ServerAttachmentOutInterceptor;");
        out.println();

        // endpointInterface names the interface written just before; targetNamespace is left out
        // when no WSDL was read.
        out.println("@WebService(endpointInterface = \""+packageName+"."+intf+"\",");
        if(targetNamespace!=null)
            out.println("\ttargetNamespace = \""+targetNamespace+"\",");
        sb.setLength(0);
        if(customerDomain!=null)
            sb.append(customerDomain);
        sb.append(GenUtility.toJavaName(proc.getName()));
        // serviceName must be set here, before printConfigureSSL appends it to the HTTPS URL;
        // without a customerDomain it is just the Java name of the process.
        serviceName=sb.toString();
        out.println("\tserviceName = \""+serviceName+"\")");
        out.println("public class "+className+" extends ServerBase {");
        // The generated field holds the implementation class itself and is passed to
        // setServiceClass in initialize.
        out.println("Class serviceClass="+packageName+"."+className+".class;");
        out.println();
        
        // setup the Server
        out.println("\tpublic void initialize() throws java.lang.Exception {");
        // srvFactory and location are not declared in the generated class, so they must come from
        // ServerBase; super.initialize runs before any of them is used.
        out.println("\t\tsuper.initialize();");
        out.println("\t\tsrvFactory.setServiceClass(serviceClass);");
        out.println("\t\tif(location==null)");
        out.println("\t\t\tlocation=\""+location+"\";");
        out.println("\t\tsrvFactory.setAddress(location);");
        out.println("\t\tsrvFactory.setServiceBean(this);");
        // Setters, interceptors and SSL settings are printed into initialize after the service
        // bean is set and before the thread starts.
        printConfigureInterceptors(out, port);
        printConfigureSSL(out, port);
        // new Thread(this) compiles only if ServerBase is Runnable; as a daemon, the thread named
        // cxf@ plus the location does not keep the JVM alive.
        out.println("\t\tThread thread=new Thread(this);");
        out.println("\t\tthread.setDaemon(true);");
        out.println("\t\tthread.setName(\"cxf@\"+location);");
        out.println("\t\tthread.start();");
        out.println("\t}");
        out.println();

        out.println("\t// Methods for WS operations");
        // One forwarding method per port operation, in the same order as in the interface.
        for(Operation op: port.getOperation())
            generateMethod(op, proc, out);

        out.println("}");
        out.close();
        return(true);
        }

    private void printConfigureInterceptors(PrintWriter out, zenvizo.process.bpel.Port port)
        {
        ConfigProperty[] cp=port.getConfigProperty();
    
        // With sslProperties as the exclude list, every other configured ServerConfiguration
        // property is printed here; the SSL ones are printed later inside the HTTPS test.
        printSet(cp, out, "", null, ServerConfiguration.sslProperties);
    
        out.println();
        out.println("\t\taddHttpAuthInterceptor(srvFactory.getInInterceptors());");
        // The generated code adds the WSS4J in-interceptor, and the ones from addInterceptors,
        // only when configureIn returns a non-empty map; the out side likewise depends on
        // configureOut.
        out.println("\t\tMap<String,Object> props=configureIn();");
        out.println("\t\tif(props!=null && props.size()>0) {");
        out.println("\t\t\taddInterceptors(srvFactory.getInInterceptors());");
        out.println("\t\t\tWSS4JInInterceptor wssIn = new WSS4JInInterceptor(props);");
        out.println("\t\t\tsrvFactory.getInInterceptors().add(wssIn);");
        out.println("\t\t}");
        
        out.println("\t\tprops=configureOut();");
        out.println("\t\tif(props!=null && props.size()>0) {");
        out.println("\t\t\tWSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(props);");
        out.println("\t\t\tsrvFactory.getOutInterceptors().add(wssOut);");
        out.println("\t\t}");
            
        // Any value of log, even false, adds pretty-printed outbound logging; no inbound logging
        // interceptor is added.
        String val=(String)ConfigProperty.getUsefulValue("log", cp);
        if(val!=null)
            {
            out.println("\t\tLoggingOutInterceptor logOut=new LoggingOutInterceptor();");
            out.println("\t\tlogOut.setPrettyLogging(true);");
            out.println("\t\tsrvFactory.getOutInterceptors().add(logOut);");
            }
            
        // The attachment interceptor is added in every case, after all others on the out chain.
        out.println("\t\tServerAttachmentOutInterceptor ao=new ServerAttachmentOutInterceptor();");
        out.println("\t\tsrvFactory.getOutInterceptors().add(ao);");
        }

    private void printConfigureSSL(PrintWriter out, zenvizo.process.bpel.Port port) throws Exception
        {
        ConfigProperty[] cp=port.getConfigProperty();
        out.println("\t\tif(location.startsWith(\"https://\")) {");
        // The extra tab indents the setters one level inside the generated if block.
        printSet(cp, out, "\t", ServerConfiguration.sslProperties, null);
        out.println("\t\t\tsetUrl(location+\"/"+serviceName+"\");");
        out.println("\t\t\tconfigureSSL();");
        out.println("\t\t}");
        }

    // Makes a value usable inside a Java string literal. Backslashes are doubled before quotes are
    // escaped, so the backslash added for a quote is not doubled again: a\b"c becomes a\\b\"c.
    private static String escapeJava(String s)
        {
        return(s.replace("\\", "\\\\").replace("\"", "\\\""));
        }

    // include takes priority: when it is given, exclude is ignored. When both are null, nothing is
    // emitted. Array values are printed into the source without escaping.
    private void printSet(ConfigProperty[] cp, PrintWriter out, String indent, String[] include, String[] exclude)
        {
        try
            {
            // Properties come from bean introspection of ServerConfiguration; read-only ones are
            // skipped, since each printed line calls a setter.
            BeanInfo bi=Introspector.getBeanInfo(ServerConfiguration.class);
            PropertyDescriptor[] pd=bi.getPropertyDescriptors();
            for(int i=0;i<pd.length;i++)
                {
                if(pd[i].getWriteMethod()==null)
                    continue;
                    
                String pname=pd[i].getName();
                boolean doit=false; // for those not there
                if(include!=null)
                    {
                    // consider only included propoerties
                    for(String inc: include)
                        {
                        if(pname.equals(inc))
                            {
                            doit=true;
                            break;
                            }
                        }
                    }
                else if(exclude!=null)
                    {
                    // consider all but excluded
                    doit=true;
                    for(String exc: exclude)
                        {
                        if(pname.equals(exc))
                            {
                            doit=false;
                            break;
                            }
                        }
                    }

                if(doit==false)
                    continue;
                
                // Only properties present in the port configuration produce a line, and the
                // property's bean type decides its form.
                Object val=ConfigProperty.getUsefulValue(pname, cp);
                if(val!=null)
                    {
                    Class pc=pd[i].getPropertyType();
                    if(pc.isArray())
                        {
                        // An array property is split by ConfigProperty.getAsArray and printed as a
                        // local String array named strArray, which is then passed to the setter.
                        String[] array=ConfigProperty.getAsArray((String)val);
                        out.print(indent+"\t\tString [] strArray={");
                        for(int j=0;j<array.length;j++)
                            {
                            if(j>0)
                                out.print(", ");
                            out.print("\"");
                            out.print(array[j]);
                            out.print("\"");
                            }
                        out.println("};");
                        out.println(indent+"\t\tset"+GenUtility.toJavaClass(pname)+"(strArray);");
                        }
                    else
                        {
                        // String values are quoted and escaped; other types are printed through
                        // toString as a literal, so an int 8443 gives a setter call with 8443.
                        boolean string=String.class.equals(pc);
                        out.print(indent+"\t\tset"+GenUtility.toJavaClass(pname)+"(");
                        if(string)
                            out.print("\"");
                        out.print(string?escapeJava(val.toString()):val);
                        if(string)
                            out.print("\"");
                        out.println(");");
                        }
                    }
                }
            }
        catch(Exception x)
            {
            // An introspection failure is only printed, and the generated method then lacks the
            // remaining setters.
            x.printStackTrace();
            }
        }

    /**
        generate the ws proxy on the server side
    */
    private void generateMethod(Operation op, zenvizo.process.bpel.Process proc, PrintWriter out) throws Exception
        {
        StringBuilder sb=new StringBuilder();
        // The count returned by getSignature matches the names p0 to pN-1 it wrote, which the body
        // copies into args.
        int nbpar=getSignature(sb, op, proc, true);
        String mt=sb.toString();
        if(op.getDescription()!=null)
            {
            String wm=op.getDescription();
            int startPars=wm.indexOf("-----");
            if(startPars!=-1)
                wm=wm.substring(0, startPars);
            out.println(wm);
            }
        
        String retType=getReturnType(op, proc);
        if(retType==null)
            out.print("\tpublic void ");
        else
            out.print("\tpublic "+retType+" ");
        out.println(mt+" throws java.lang.Exception {");

        // With no parameters args is null rather than an empty array.
        if(nbpar==0)
            out.println("\t\tObject [] args=null;");
        else
            {
            out.println("\t\tObject [] args=new Object["+nbpar+"];");
            for(int i=0;i<nbpar;i++)
                out.println("\t\targs["+i+"]=p"+i+";");
            }
        // Example: signature s, two parameters and return type T give args=new Object[2],
        // args[0]=p0, args[1]=p1, then return (T) execute("s", args).
        if(retType==null)
            out.println("\t\texecute(\""+op.getSignature()+"\", args);");
        else
            out.println("\t\treturn ("+retType+") execute(\""+op.getSignature()+"\", args);");
        out.println("\t}");
        out.println();
        }

    private String getReturnType(Operation op, zenvizo.process.bpel.Process process)
        {
        // Without an output message the method is void, which null signals.
        String output=op.getBestOutput();
        if(output==null)
            return(null);
            
        String retType=null;
        Message outMsg=process.getDefinitions().getMessage(output);
        // Example: prefix:[Lcom.a.B; becomes com.a.B [], and prefix:int becomes int once the
        // prefix is cut.
        retType=outMsg.getUri();
        // The text after the first ':' is a class name. A JVM array descriptor "[Lx.Y;" becomes
        // "x.Y []", without the trailing ';'; other array forms go to StringUtility.
        int sep=retType.indexOf(":");
        if(sep!=-1)
            {
            retType=retType.substring(sep+1);
            if(retType.charAt(0)=='[')
                {
                if(retType.charAt(1)=='L')
                    retType=retType.substring(2, retType.length()-1)+" []";
                else
                    retType=StringUtility.ClassToString(retType);
                }
            }
        return(retType);
        }

    private int getSignature(StringBuilder sb, Operation op, zenvizo.process.bpel.Process process, boolean withWebParam)
        {
        // Appends the method name and parameter list to sb and returns the number of parameters, 0
        // with no input message or no parameter types. With withWebParam, each line after the
        // "-----" line of the description is put before one parameter's type.
        String mt=null;
        String input=op.getBestInput();
        String[] pt=null;
        BufferedReader parIn=null;
        if(withWebParam)
            {
            String od=op.getDescription();
            if(od!=null)
                {
                int startPars=od.indexOf("-----");
                if(startPars!=-1)
                    {
                    parIn=new BufferedReader(new StringReader(od.substring(startPars)));
                    // Skips the marker line itself, so the next read returns the first parameter's
                    // prefix.
                    try{parIn.readLine();}catch(IOException x){}
                    }
                }
            }
 
        if(input==null)
            {
            mt=GenUtility.toJavaName(op.getName());
            sb.append(mt);
            // Without an input message, the parentheses are added only when the operation name has
            // none.
            if(op.getName().indexOf("(")==-1)
                sb.append("()");
            }
        else
            {
            Message msg=process.getDefinitions().getMessage(input);
            String uri=msg.getUri();
            // The input message's URI must start with args:; only its method name up to and
            // including '(' is kept.
            if(!uri.startsWith("args:"))
                throw new IllegalArgumentException("Method for "+op.getName()+" "+msg.getName()+" "+uri);
            mt=uri.substring(5);
            // The parameter types come from the operation's signature, not from the URI.
            pt=GenUtility.getParametersType(op.getSignature());
            int idx=mt.indexOf("(");
            // Example: args:find(java.lang.String) gives find( here; if the signature yields the
            // single type java.lang.String, the result is find(java.lang.String p0).
            sb.append(mt.substring(0, idx+1));
            if(pt!=null)
                {
                for(int j=0;j<pt.length;j++)
                    {
                    if(j>0)
                        sb.append(", ");
                    if(parIn!=null)
                        {
                        try {
                            // Each parameter consumes one line, which is appended as is right
                            // before the type.
                            String webPar=parIn.readLine();
                            sb.append(webPar);
                            }
                        catch(IOException x) {}
                        }
                    sb.append(pt[j]).append(" p").append(j);
                    }
                }
            sb.append(')');
            try{
                if(parIn!=null)
                    parIn.close();
                }
            catch(IOException x) {}
            }
        return(input!=null?(pt!=null?pt.length:0):0);
        }

    private void compile() throws Exception
        {
        Javac5 comp=new Javac5();
        // The class path is built from the configured loader, or from this class's loader, plus
        // the generated folder in path.
        comp.setClassPath(getCompilerClassPath(path, classLoader));

        int sz=toCompile.size();
        // Files are compiled one by one in the order queued; the first failure stores its messages
        // in compileErrors and stops the loop with an exception.
        for(int i=0;i<sz;i++)
            {
            // now compile
            if(!comp.compile(toCompile.get(i)))
                {
                String[] err=comp.getErrors();
                if(err==null)
                    System.err.println("Unknown compilation error on "+toCompile.get(i));
                for(int j=0;err!=null && j<err.length;j++)
                    {
                    compileErrors.add(err[j]);
                    System.err.println(err[j]);
                    }
                
                System.err.println("ERROR "+toCompile.get(i));
                throw new IllegalArgumentException("compilation failed on "+toCompile.get(i));
                }
            }
        }
    
    /**
        The loader as a URLClassLoader: the application class loader of Java 9+ is none, it gives
        one on its class path (java.class.path), whose URLs the generators put on javac's class path.
    */
    public static URLClassLoader toURLClassLoader(ClassLoader loader)
        {
        if(loader instanceof URLClassLoader)
            return (URLClassLoader)loader;
        // The fallback loader has no parent and lists every java.class.path entry; entries that
        // cannot be turned into a URL are dropped.
        java.util.List<URL> cpUrls=new java.util.ArrayList<URL>();
        for(String e: System.getProperty("java.class.path").split(File.pathSeparator))
            try { cpUrls.add(new File(e).toURI().toURL()); } catch(java.net.MalformedURLException x) {}
        return new URLClassLoader(cpUrls.toArray(new URL[0]), null);
        }

    /**
        Compute a String classpath to compile the generate classes
    */
    public static String getCompilerClassPath(String path, ClassLoader classLoader)
        {
        // Both the default loader and a given loader are converted to a URLClassLoader when
        // needed.
        URLClassLoader cl=toURLClassLoader(ServerGenerator.class.getClassLoader());
        if(classLoader!=null)
            cl=toURLClassLoader(classLoader);
        StringBuilder cp=new StringBuilder();
        // The parent's URLs come first, then the loader's own URLs, then the generated folder. A
        // "file:" URL is turned into a plain path.
        if(cl.getParent() instanceof URLClassLoader)
            {
            URLClassLoader parent=(URLClassLoader)cl.getParent();
            URL []urls=parent.getURLs();
            for(int i=0; i<urls.length;i++)
                {
                // The first parent URL gets no leading separator; every later URL, the loader's
                // own included, is preceded by one.
                if(i>0)
                    cp.append(File.pathSeparator);
                if(urls[i].toString().startsWith("file:"))
                    cp.append(filePath(urls[i]));
                else
                    cp.append(urls[i].toString());
                }
            }

        URL []urls=cl.getURLs();
        for(int i=0; i<urls.length;i++)
            {
            cp.append(File.pathSeparator);
            if(urls[i].toString().startsWith("file:"))
                cp.append(filePath(urls[i]));
            else
                cp.append(urls[i].toString());
            }
        cp.append(File.pathSeparator).append(path);
        return cp.toString();
        }

    /**
        The path of a "file:" URL with its escapes decoded: "file:/my%20lib/a.jar" gives "/my lib/a.jar". A
        URL that is no valid URI (File.toURL keeps spaces) only loses "file:".
    */
    public static String filePath(URL url)
        {
        try
            {
            return(new File(url.toURI()).getPath());
            }
        catch(Exception x)
            {
            // Cutting five characters removes only the file: prefix, and any %-escapes stay as
            // they are.
            return(url.toString().substring(5));
            }
        }

    private void saveXml(Document doc, String file) throws Exception
        {
        // The parent folder is created first so FileOutputStream can open the file; a name without
        // a separator is written in the working directory.
        int sep=file.lastIndexOf(File.separator);
        if(sep!=-1)
            new File(file.substring(0, sep)).mkdirs();
        TransformerFactory transfac=TransformerFactory.newInstance();
        Transformer transformer=transfac.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This key gives one space per nesting level on transformers that recognise it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
        
        // A doctype, when present, is kept in the output with both its public and its system id.
        if(doc.getDoctype()!=null)
            {
            String type=doc.getDoctype().getPublicId();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, type);
            type=doc.getDoctype().getSystemId();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, type);
            }
        Source ds=new DOMSource(doc);
        
        // prepare I/O
        FileOutputStream out=new FileOutputStream(file);
        Result output=new StreamResult(out);
        
        // and dump
        transformer.transform(ds, output);
        
        // close everything
        out.close();

        if(debug)
            {
            System.err.println("Saved policy "+file);
            System.err.println(FileContent.getContentAsString(file));
            }
        }
        
    
    public static void main(String[] args) throws Exception
        {
        // Command-line use: args[0] is the process XML file, and sources go under gencxf in the
        // working directory. Debug tracing is on, and no WSDL or class loader is set, so the
        // default loader's class path is used.
        ServerGenerator gener=new ServerGenerator();
        gener.setDebug(true);
        
        String procXml=FileContent.getContentAsString(args[0]);
        zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
        proc.load(procXml);
        gener.setProcess(proc);
        gener.setDirectory("gencxf");
        gener.generateEndpoint();
        }
    }
