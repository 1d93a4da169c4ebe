/*
 * Builds a process description that exposes a Java web-service interface as one receiving port,
 * then writes it to disk and runs the process generator on it. The setters fill shared fields.
 * initialize derives the process, EJB and class directories and the domain-qualified package name
 * from them. fillProcess, saveProcessFile and generateProcess all read those derived values, so
 * initialize has to run after setDirectory, setCustomerDomain and setProcess and before them. The
 * abstract generateServer is where a subclass joins these steps for a given Process, or for null
 * through the no-argument overload.
 */
package zenvizo.port.cxf;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.Normalizer;
import java.util.ArrayList;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import zenvizo.process.GenUtility;
import zenvizo.process.GeneratorBase;
import zenvizo.process.ProcessGenerator;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Definitions;
import zenvizo.process.bpel.Empty;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Process;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Timeout;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtils;
import zenvizo.util.ObjectUtil;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.UniqueId;

@ClassVersion(date = "23/06/2020", reason = "Method annotations saved in the Operation description.")
public abstract class WSDL2ProcessBase
{
    /**
     * Platform line separator, placed between the generated annotation lines of an operation
     * description.
     */
    static final String             NL              = System.getProperty("line.separator");
    /**
     * When true, fillProcess and saveProcessFile trace their work on System.err.
     */
    protected boolean               debug;

    /**
     * Raw process name; it appears unchanged in procDir, while ejbDir and pkgName use its
     * GenUtility.toJavaName form.
     */
    protected String                process;

    protected String                domain;

    /**
     * Derived by initialize, so this field and the two after it are null until initialize runs.
     */
    protected String                procDir;

    protected String                ejbDir;

    protected String                classDir;
    
    protected String                directory;

    /**
     * Holds toJavaName(process) after setProcess; initialize then prefixes it with the domain, and
     * fillProcess builds each operation's endpoint class name from it.
     */
    protected String                pkgName;
    
    protected String                service;
    
    protected String                wsdl;
    
    /**
     * Endpoint address, read by fillProcess only for the SOAP_CXF subtype; no setter here assigns
     * it.
     */
    protected String  url;
    
    protected String portSubType;

     
    public void setDirectory(String val)
    {
        directory = val;
        File dir = new File(val);
        // Relative directories are resolved under the "apps" directory of zenvizo.base, except in
        // either standalone mode where they stay relative to the working directory.
        if (!dir.isAbsolute() && System.getProperty("zenvizo.standalone") == null && System.getProperty("zenvizo.connector.standalone") == null)
        {
            // If zenvizo.base is unset, this StringBuilder constructor receives null and throws
            // NullPointerException, so a relative directory needs that property outside standalone
            // mode.
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("apps");
            sb.append(File.separatorChar).append(val);
            directory = sb.toString();
        }
    }
    
    /**
     * @param val the wsdl to set
     */
    public void setWsdl(String val)
    {
        wsdl = val;
    }

    /**
     * Sets the corporate domain part for the process. Optional.
     * 
     * @param val
     *            Process domain.
     */
    public void setCustomerDomain(String val)
    {
        domain = val;
    }

    /**
     * Sets the process name. Required.
     */
    public void setProcess(String val)
    {
        process = val;
        // This resets pkgName to the bare Java name, so a later initialize adds the domain prefix
        // only once.
        pkgName = GenUtility.toJavaName(process);
    }



    /**
     * Debugging flag. Optional.
     * 
     */
    public void setDebug(boolean val)
    {
        debug = val;
    }

    /**
     * Returns the sub type of the port.
     */
    public String getPortSubType()
    {
        return portSubType;
    }

    /**
     * Computes the process, EJB and class directories and clears the class directory.
     */
    protected void initialize()
    {
        // The domain is joined to the process name with a space in the directory name, with a
        // separator in the class path, and with a dot in the package. For example, with domain
        // "acme" and process P, where J is toJavaName(P): procDir is directory/acme P, ejbDir is
        // procDir/JBpEjb, classDir is ejbDir/acme/J, and pkgName becomes acme.J.
        String domPref = "";
        if (domain != null)
        {
            domPref = domain + " ";
        }

        procDir = directory + File.separatorChar + domPref + process;
        ejbDir = procDir + File.separatorChar + GenUtility.toJavaName(process) + "BpEjb";
        StringBuilder sb = new StringBuilder(ejbDir);
        sb.append(File.separatorChar);
        if (domain != null)
        {
            sb.append(domain).append(File.separatorChar);
        }
        sb.append(pkgName);
        classDir = sb.toString();

        if (domain != null)
        {
            pkgName = domain + "." + pkgName;
        }
        (new File(ejbDir)).mkdirs();
        FileUtils.ClearDirectory(new File(classDir));
    }
    
    public Process generateServer() throws Exception
    {
        // Starts from no existing process; how null is handled is up to the subclass
        // implementation.
        return generateServer(null);
    }
     
    public abstract Process generateServer(Process proc) throws Exception;

    protected void saveProcessFile(Process proc) throws Exception
    {
        // The XML is encoded with the platform default charset by getBytes(), and META-INF is
        // created first so that the write has a parent directory.
        String xml = GeneratorBase.toXml(proc);
        (new File(procDir, "META-INF")).mkdirs();
        String pfile = procDir + File.separatorChar + "META-INF" + File.separatorChar + "process.xml";
        FileContent.setContent(pfile, xml.getBytes());
        if (debug)
        {
            System.err.println("WSDL2ProcessBase.saveProcessFile " + pfile);
        }
    }
    
    /**
     * Attaches to proc a single initial websrv port named after service, one Operation and up to
     * two Messages per declared method of portIntf, and a RootScope → RootSequence →
     * MethodSelector pick. The pick has one OnMessage branch per operation plus an alarm branch,
     * and every branch holds only an Empty activity.
     */
    protected void fillProcess(Process proc, Class portIntf, String service, String portSubType) throws Exception
    {
         if (debug)
         {
             System.err.println("WSDL2ProcessBase.fillProcess intf "+portIntf.getName()+ " service " + service);
         }
  
        Definitions def = proc.getDefinitions();
        if (def == null)
        {
            def = new Definitions();
            proc.setDefinitions(def);
        }
 
        // An existing port with no name is treated as a placeholder and filled in place; otherwise
        // a new port is made and appended after the loop.
        Port port = null;
        Port[] all = def.getPort();
        boolean addPort = false;
        if (all != null)
        {
            for (Port p : all)
            {
                if (p.getName() == null)
                {
                    port = p;
                    break;
                }
            }

            if (port == null)
            {
                port = new Port();
                addPort=true;
            }
        }
        else
        {
            port = new Port();
            addPort=true;
        }
 
        String portName = buildPortName(service);
        // Each call gives the port a fresh short id, so regenerating the same interface yields a
        // different port id.
        String uid = UniqueId.toHexString(UniqueId.createShortId());
        port.setInitial(true);
        port.setName(portName);
        port.setType("websrv");
        port.setReceive(true);
        port.setPath(proc.getName() + "BpEjb");
        port.setUri("ws:" + proc.getName() + "BpEjb");
        port.setSubType(portSubType);
        port.setUniqueId(uid);
        if ("SOAP_CXF".equals(portSubType))
        {
            ConfigProperty[] cp = new ConfigProperty[1];
            cp[0] = new ConfigProperty();
            cp[0].setConfigPropertyName("location");
            // If the URL has no file part, the Java form of the process name is appended as the
            // path, so the endpoint location always names a resource.
            String loc = url;
            URLParser parsed = new URLParser(url);
            if (parsed.getFile()==null || parsed.getFile().trim().length() == 0)
            {
                loc = loc + "/" + GenUtility.toJavaName(proc.getName());
            }
            cp[0].setConfigPropertyValue(loc);
            cp[0].setConfigPropertyType("java.lang.String");
            port.setConfigProperty(cp);
        }

        // This replaces any scope proc already had. With n methods, the pick is number 2 and
        // method k (counting from 1) gets OnMessage 3k, Sequence "Process_" 3k+1 and Empty "Nop_"
        // 3k+2. The alarm branch then takes 3n+3, 3n+4 and 3n+5.
        Scope rootScope = new Scope();
        rootScope.setName("RootScope");
        proc.setScope(rootScope);
        Sequence rootSeq = new Sequence();
        rootSeq.setName("RootSequence");
        rootSeq.setSequenceNumber(1);
        rootScope.setSequence(rootSeq);
        Pick selector = new Pick();
        selector.setName("MethodSelector");
        selector.setSequenceNumber(2);
        selector.setCreateInstance(true);

        Activity[] pickAct = new Activity[1];
        pickAct[0] = selector;
        rootSeq.setActivity(pickAct);

        ArrayList<Message> messages = new ArrayList<Message>();
        ArrayList<Operation> operations = new ArrayList<Operation>();
        ArrayList<OnMessage> onmsg = new ArrayList<OnMessage>();
        int seq = 2;
        // getDeclaredMethods returns methods in no fixed order and leaves out inherited interface
        // methods, so only the interface's own methods become operations.
        for (Method met : portIntf.getDeclaredMethods())
        {
            // Runs before anything is built for this method. A holder parameter aborts the whole
            // call after the root scope and any reused port have been changed, but before
            // operations or messages are stored on the definitions.
            errorOnHolder(met);

            Operation op = new Operation();
            String id = UniqueId.toHexString(UniqueId.createShortId());
            if (debug)
            {
                System.err.println("\tOperation " + ObjectUtil.getSignature(met));
            }
            // The reflected signature is used as the operation name and signature, and later as
            // the OnMessage name and operation reference, so two methods with equal signatures
            // would collide.
            op.setName(ObjectUtil.getSignature(met));
            op.setSignature(op.getName());
            op.setReturnType(met.getReturnType().getName());
            op.setClassName(pkgName + "." + GenUtility.toJavaClass(proc.getName()) + "CxfEndpoint");
            
            // Collects the method's JAX-WS annotations as Java source text in the operation
            // description, one annotation per line. Only non-empty attribute values are written,
            // and a comma is written only when an earlier attribute was present.
            StringBuilder webAnno = new StringBuilder();
            //WebMethod
            WebMethod wm = met.getAnnotation(WebMethod.class);
            if (wm!=null)
            {
                boolean coma = false;
                webAnno.append("\t@WebMethod(");
                if (!StringUtility.isEmpty(wm.operationName()))
                {
                    webAnno.append("operationName = \"");
                    webAnno.append(wm.operationName()).append("\"");
                    coma = true;
                }
                if (!StringUtility.isEmpty(wm.action()))
                {
                    if (coma)
                    {
                        webAnno.append(", ");
                    }
                    webAnno.append("action = \""+wm.action()).append("\"");
                }
                webAnno.append(")");
            }

            RequestWrapper reqw = met.getAnnotation(RequestWrapper.class);
            if (reqw!=null)
            {
                if (webAnno.length()>0)
                {
                   webAnno.append(NL);
                }
                boolean cont = false;
                webAnno.append("\t@RequestWrapper(");
                if (!StringUtility.isEmpty(reqw.localName()))
                {
                    cont = true;
                    webAnno.append("localName = \"").append(reqw.localName());
                    webAnno.append("\"");
                }

                if (!StringUtility.isEmpty(reqw.targetNamespace()))
                {
                    if (cont)
                    {
                        webAnno.append(", ");
                    }
                    webAnno.append("targetNamespace = \"");
                    webAnno.append(reqw.targetNamespace()).append("\"");
                    cont = true;
                }
                if (!StringUtility.isEmpty(reqw.className()))
                {
                    if (cont)
                    {
                        webAnno.append(", ");
                    }
                    webAnno.append("className = \"");
                    webAnno.append(reqw.className()).append("\"");
                }
                webAnno.append(")");
            }
            
            // Only localName and targetNamespace are copied for the response wrapper; unlike the
            // request wrapper, no className is written.
            ResponseWrapper repw = met.getAnnotation(ResponseWrapper.class);
            if (repw!=null)
            {
                if (webAnno.length()>0)
                {
                   webAnno.append(NL);
                }
                boolean cont = false;
                webAnno.append("\t@ResponseWrapper(");
                if (!StringUtility.isEmpty(repw.localName()))
                {
                    cont = true;
                    webAnno.append("localName = \"").append(repw.localName());
                    webAnno.append("\"");
                }

                if (!StringUtility.isEmpty(repw.targetNamespace()))
                {
                    if (cont)
                    {
                        webAnno.append(", ");
                    }
                    webAnno.append("targetNamespace = \"");
                    webAnno.append(repw.targetNamespace()).append("\"");
                }
                webAnno.append(")");
            }
            WebResult wr = met.getAnnotation(WebResult.class);
            if (wr!=null)
            {
                if (webAnno.length()>0)
                {
                   webAnno.append(NL);
                }
                boolean coma = false;
                webAnno.append("\t@WebResult(");
                if (!StringUtility.isEmpty(wr.name()))
                {
                    webAnno.append("name = \"");
                    webAnno.append(wr.name()).append("\"");
                    coma = true;
                }

                if (!StringUtility.isEmpty(wr.targetNamespace()))
                {
                    if (coma)
                    {
                        webAnno.append(", ");
                    }
                    webAnno.append("targetNamespace = \"" + wr.targetNamespace()).append("\"");
                }
                webAnno.append(")");
            }
            // getParameterAnnotations returns one entry per parameter, so this block runs for
            // every method. As a result, the dashed separator line always ends the description and
            // every operation gets a description.
            Annotation[][] pa = met.getParameterAnnotations();
            if (pa != null)
            {
                StringBuilder parAnno = new StringBuilder();  
                parAnno.append(NL).append("------------").append(NL);
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                Annotation[] onePa = null;
                // Builds the comma-separated parameter names from the first @WebParam on each
                // parameter, falling back to p plus the index. For example, (@WebParam(name="id")
                // String a, int b) gives "id,p1". An unnamed @WebParam has the empty default name
                // and contributes an empty entry.
                for (int i = 0; i < pa.length; i++)
                {
                    onePa = pa[i];
                    if (!first)
                    {
                        sb.append(',');
                    }
                    first = false;
                    if (onePa != null)
                    {
                        boolean didit = false;
                        for (Annotation an : onePa)
                        {
                            if (an instanceof WebParam)
                            {
                                WebParam wp = (WebParam) an;
                                if (wp.name() != null)
                                {
                                    
                                    sb.append(wp.name());
                                    didit = true;
                                    parAnno.append("@WebParam(name = \"");
                                    parAnno.append(wp.name()).append("\") ");
                                    parAnno.append(NL);
                                    break;
                                }
                            }
                        }
                        if (!didit)
                        {
                            sb.append("p").append(i);
                        }
                    }
                    else
                    {
                        sb.append("p").append(i);
                    }
                }
                op.setParametersName(sb.toString());
                webAnno.append(parAnno);
            }
            if (webAnno.length()>0) 
            {
                op.setDescription(webAnno.toString());
            }
            // The input message name is "> " + id + "." + the text between the first "(" and the
            // next ")" of the signature; for a signature m(A,B) it is "> ID.A,B". The same id is
            // shared with the output name, which pairs the two messages.
            if (met.getParameterTypes().length > 0)
            {
                StringBuilder sb = new StringBuilder("> ");
                sb.append(id);
                sb.append('.');
                String sig = op.getName();
                int sep = sig.indexOf("(");
                sig = sig.substring(sep + 1);
                sep = sig.indexOf(")");
                sig = sig.substring(0, sep);
                sb.append(sig);
                op.setInput(sb.toString());

                Message msg = new Message();
                msg.setDescription("Operation arguments " + op.getName());
                msg.setUri("args:" + op.getName());
                msg.setName(op.getInput());
                messages.add(msg);

            }

            // Both primitive void and java.lang.Void count as no result, so no output message is
            // created for them.
            if (!met.getReturnType().equals(Void.class) && !met.getReturnType().equals(void.class))
            {
                StringBuilder sb = new StringBuilder("< ");
                sb.append(id);
                sb.append('.');
                sb.append(op.getReturnType());
                op.setOutput(sb.toString());
                Message msg = new Message();
                msg.setDescription("Operation return " + op.getName());
                msg.setUri("java:" + op.getReturnType());
                msg.setName(op.getOutput());
                messages.add(msg);
            }
            operations.add(op);

            seq++;
            OnMessage om = new OnMessage();
            om.setName(op.getName());
            om.setSequenceNumber(seq);
            om.setOperationName(op.getName());
            om.setPortName(portName);
            onmsg.add(om);

            seq++;
            Sequence empty = new Sequence();
            empty.setSequenceNumber(seq);
            empty.setName("Process_" + seq);
            om.setSequence(empty);
            seq++;
            Empty nop = new Empty();
            nop.setSequenceNumber(seq);
            nop.setName("Nop_" + seq);
            Activity[] nopa = new Activity[1];
            nopa[0] = nop;
            empty.setActivity(nopa);
        }

        // Operations are set even on a reused port, replacing any operations it already carried.
        port.setOperation(operations.toArray(new Operation[operations.size()]));
        if (addPort)
        {
            // The definitions' port array is grown by one copy and the new port is stored in its
            // last slot; when there were no ports, a one-element array is created.
            Port[] allPorts = def.getPort();
            if (allPorts == null)
            {
                allPorts = new Port[1];
            }
            else
            {
                Port[] newAllPorts = new Port[allPorts.length + 1];
                System.arraycopy(allPorts, 0, newAllPorts, 0, allPorts.length);
                allPorts = newAllPorts;
            }
            allPorts[allPorts.length-1] = port;
            def.setPort(allPorts);
        }

 

        // New messages are appended after any existing ones: size is the old length, so arraycopy
        // writes the new messages starting at that offset. With no existing messages, the array
        // holds just the new ones.
        Message[] allMessage = def.getMessage();
        int size = 0;
        if (allMessage == null)
        {
            allMessage = new Message[messages.size()];
        }
        else
        {
            size = allMessage.length;
            Message[] newAllMessage = new Message[allMessage.length + messages.size()];
            System.arraycopy(allMessage, 0, newAllMessage, 0, allMessage.length);
            allMessage = newAllMessage;
        }
        System.arraycopy(messages.toArray(new Message[messages.size()]), 0, allMessage, size, messages.size());

        def.setMessage(allMessage);

        // The alarm branch gives the pick a non-message exit; its Timeout uses a fixed
        // until-value.
        selector.setOnMessage(onmsg.toArray(new OnMessage[onmsg.size()]));
        seq++;
        // Alarm set far in the future so that it never fires
        OnAlarm oa = new OnAlarm();
        oa.setSequenceNumber(seq);
        oa.setName("Never");
        Timeout[] future = new Timeout[1];
        future[0] = new Timeout();
        future[0].setUntilCondition(2167133176182L);
        oa.setTimeout(future);
        selector.setOnAlarm(oa);
        seq++;
        Sequence empty = new Sequence();
        empty.setSequenceNumber(seq);
        empty.setName("OnAlarm");
        oa.setSequence(empty);
        seq++;
        Empty nop = new Empty();
        nop.setSequenceNumber(seq);
        nop.setName("Nop");
        Activity[] nopa = new Activity[1];
        nopa[0] = nop;
        empty.setActivity(nopa);
        // The parent is cleared before sorting; the tree built above is otherwise complete at this
        // point.
        proc.setParent(null);
        proc.sort();
    }
    
    /**
     * Throws UnsupportedOperationException for any parameter assignable to a JAX-WS or JAX-RPC
     * Holder, because the generated operations carry arguments in one direction only.
     */
    private void errorOnHolder(Method met)
    {
        Class[] pt = met.getParameterTypes();
        for (Class one:pt)
        {
            if (Holder.class.isAssignableFrom(one) || javax.xml.rpc.holders.Holder.class.isAssignableFrom(one))
            {
                throw new UnsupportedOperationException(met.toString() + " Holders are not supported by Zenvizo Web Services, generation aborted!");
            }
        }
    }
    
    /**
     * Turns the service name into a port name of at most 40 characters. It decomposes accents and
     * drops the combining marks, removes ASCII spaces, punctuation and underscore, then trims
     * leading characters that cannot start a Java identifier. For example, "3D Órders" becomes
     * "3DOrders" and then "DOrders". An empty result becomes "initial", and a null service makes
     * Normalizer throw NullPointerException.
     */
    private String buildPortName(String service)
    {
        String s = service;
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
        // The character class covers space through '/', ':' through '@', '[' through '`' and '{'
        // through '~'. Letters and digits are kept, while underscore falls inside the '[' to '`'
        // range and is removed.
        s = s.replaceAll("[ -/:-@,\\[-`{-~]", "");
        while (s.length()>0 && ! Character.isJavaIdentifierStart(s.charAt(0)))
        {
            s = s.substring(1);
        }
        if (s.length()>40)
        {
            s = s.substring(0,40);
        }
        if (s.length()>0)
        {
            return s;
        }
        return "initial";
    }
    

    /**
     * dir only tells ProcessGenerator where to work. Classes are resolved through a loader whose
     * own search path is ejbDir, so initialize must have set and created ejbDir first.
     */
    protected void generateProcess(Process proc, String dir) throws Exception
    {
        ProcessGenerator pg = new ProcessGenerator(proc, dir, null);
        // Any kind of context class loader can serve as the parent; the defining class loader is
        // used only when there is no context class loader.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null)
        {
            parent = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
        }
        URL[] urls = new URL[1];
        // ejbDir already exists because initialize created it, so toURI ends the URL with a slash,
        // and URLClassLoader then searches it as a directory rather than as a jar.
        urls[0] = (new File(ejbDir)).toURI().toURL();
        // Classes not found in ejbDir are looked up through the parent chosen above.
        URLClassLoader cl = new URLClassLoader(urls, parent);
        pg.setClassLoader(cl);
        pg.generate();
    }
}
