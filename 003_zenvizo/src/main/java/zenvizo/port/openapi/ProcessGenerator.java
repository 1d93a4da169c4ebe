/*
 * Turns the public methods of the API classes into a BPEL process model, then writes process.xml,
 * an application.xml and a WebSrv Java interface, compiles the interface and deletes the generated
 * port sources. generate() drives the sequence: it first runs the base generation unless the
 * method cache is already filled, then calls generateProcess, saveApplicationFile,
 * generateInterface, compile and cleanup in that order. generateProcess must run first because it
 * fills the process field that the later steps read, and it creates the META-INF directory that
 * saveApplicationFile writes into. The same name filter, call names minus ignoreMethods, selects
 * the methods for both the process operations and the interface, so the two stay aligned.
 */
package zenvizo.port.openapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.process.GenUtility;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Definitions;
import zenvizo.process.bpel.Empty;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Timeout;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtils;
import zenvizo.util.ObjectUtil;
import zenvizo.util.UniqueId;

public class ProcessGenerator extends GeneratorBase
{
    /**
     * Set by generateProcess on each generate(). It is null before that, and saveProcessFile,
     * saveApplicationFile and generateInterface all dereference it.
     */
    zenvizo.process.bpel.Process process;
    /**
     * Method names left out of the process and the interface, matched by exact string equality
     * against the call names. Null means nothing is left out.
     */
    String[] ignoreMethods;
    /**
     * Cache filled by getMethods. A non-null value also makes generate() skip generateOpenApi.
     */
    String   methods[];

    public zenvizo.process.bpel.Process getProcess()
    {
        return process;
    }

    public void setIgnoreMethods(String[] val)
    {
        ignoreMethods = val;
    }

    public String[] getIgnoreMethods()
    {
        return ignoreMethods;
    }

    /**
     * Runs the superclass generation and restores the caller's context class loader in finally, so
     * any loader the base step installs does not stay on this thread, even when it throws.
     */
    public void generateOpenApi()
    throws Exception
    {
        ClassLoader initial = Thread.currentThread().getContextClassLoader();
        try
        {
            super.generate();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(initial);
        }

    }

    /**
     * Collects the call method names of every API class in class order and caches them on the
     * first call. Duplicates are kept and ignoreMethods is not applied here. The local array
     * inside the loop shadows the field, but the assignment after the loop targets the field
     * because that local is out of scope there.
     */
    public String[] getMethods()
    throws Exception
    {
        if (methods != null) return methods;
        ArrayList<String> methodList = new ArrayList<String>();
        ArrayList<Class> apiClass = getApiClasses();
        for (Class clazz : apiClass)
        {
            Method[] methods = clazz.getMethods();
            String[] callNames = getCallMethodNames(methods);
            for (String cm : callNames) methodList.add(cm);
        }
        methods      = methodList.toArray(new String[methodList.size()]);
        return methods;
    }

    /**
     * Saves the context class loader before any step and restores it in finally, so the thread
     * gets its original loader back even if a later step fails. Returns the path of the written
     * process.xml.
     */
    @Override
    public String generate()
    throws Exception
    {
        ClassLoader initial = Thread.currentThread().getContextClassLoader();
        try
        {
            // Skipped once getMethods has cached names, so calling getMethods first also bypasses
            // the base generation.
            if (methods == null) generateOpenApi();
            String procFile = generateProcess();
            saveApplicationFile();
            generateInterface();
            compile();
            cleanup();
            return procFile;
        }
        finally
        {
          Thread.currentThread().setContextClassLoader(initial);
        }
    }


    /**
     * Builds a tree of root scope, root sequence and one Pick. The Pick gets one onMessage per
     * selected method, each wrapping a sequence that holds a single Empty, plus an onAlarm branch.
     * The port, the per-method operations and the argument and return messages are registered in
     * the definitions. The sorted process is then serialized.
     */
    private String generateProcess()
    throws Exception
    {
        process = new zenvizo.process.bpel.Process();
        process.setName(processName);
        ArrayList<Class> apiClass = getApiClasses();
        Definitions def = new Definitions();
        process.setDefinitions(def);
        // Create port / portType.
        String uid = UniqueId.toHexString(UniqueId.createShortId());
        Port port = new Port();
        port.setInitial(true);
        port.setName(portName);
        port.setType("ejb");
        port.setReceive(true);
        // Path and uri come from the Java form of the process name. The path matches the BpEjb
        // directory and jar name used by generateInterface and saveApplicationFile.
        port.setPath(GenUtility.toJavaName(process.getName())+"BpEjb");
        port.setUri("ejb:"+GenUtility.toJavaName(process.getName()));
        port.setSubType("REST_OPEN_API");
        port.setUniqueId(uid);

        Scope rootScope = new Scope();
        rootScope.setName("RootScope");
        process.setScope(rootScope);

        Sequence rootSeq = new Sequence();
        rootSeq.setName("RootSequence");
        rootSeq.setSequenceNumber(1);
        rootScope.setSequence(rootSeq);

        Pick selector = new Pick();
        selector.setName("MethodSelector");
        selector.setSequenceNumber(2);
        // createInstance on the selector means the arriving message that picks an operation also
        // starts the process instance.
        selector.setCreateInstance(true);
        rootSeq.setActivity(new Activity[] {selector});
        // Internal variables.
        ArrayList<Message> messages = new ArrayList<Message>();
        ArrayList<Operation> operations = new ArrayList<Operation>();
        ArrayList<OnMessage> onmsg = new ArrayList<OnMessage>();
        // Starts at 2, the selector's number. Each operation's onMessage takes the current value,
        // and its sequence and Empty take the next two, so the first operation gets onMessage 2,
        // Process_3 and Nop_4.
        int seq = 2;
        String javaName = portName.toLowerCase();

        for (Class clazz : apiClass)
        {
            Method[] methods = clazz.getMethods();
            String[] callNames = getCallMethodNames(methods);
            for (Method met : methods)
            {
                // A method is kept only if its name equals a call name and that name is not in
                // ignoreMethods. Overloads that share a name are all kept, each as its own
                // operation.
                boolean found = false;
                for (String mn : callNames)
                {
                    if (!met.getName().equals(mn)) continue;
                    found = true;
                    if (ignoreMethods != null)
                    {
                        for (String im : ignoreMethods)
                        {
                            if (im.equals(mn)) {found = false; break;}
                        }
                    }
                    break;
                }
                if (!found) continue;
                if (debug)
                {
                    System.err.println("Generating  for "+met.getName());
                    System.err.println("HTTP path "+getHttpPath(met.getName()));
                }
                Class rt = met.getReturnType();
                String array = "";
                // Only one array level is removed: for String[] the type becomes java.lang.String
                // with the suffix " []".
                if (rt.isArray())
                {
                    array = " []";
                    rt = rt.getComponentType();
                }
                // Define operation.
                //
                // <operation name="verifyAddress" signature="verifyAddress(java.lang.String)" return-type="java.lang.String" class-name="helloworld.ejb.generated.AddressVerify" input="verifyAddress.address" parameters-name="address"/>
                Operation op = new Operation();
                String id = UniqueId.toHexString(UniqueId.createShortId());
                if (debug) System.err.println("\tOperation "+ObjectUtil.getSignature(met));
                // The operation name is the method signature. Both the onMessage name and the
                // parameter parsing below rely on it containing the parentheses.
                op.setName(ObjectUtil.getSignature(met));
                op.setSignature(op.getName());
                op.setReturnType(rt.getName()+array);
                op.setClassName(GenUtility.toJavaName(process.getName())+".WebSrv");
                if (met.getParameterTypes().length > 0)
                {
                    // Input data.
                    StringBuilder pars = new StringBuilder();
                    // Input is "> " plus the id and the lowercased simple parameter type names.
                    // For "verifyAddress(java.lang.String)" with id ab12 the input is ">
                    // ab12.string" and parametersName is "string". Two String parameters give
                    // "string,string".
                    StringBuilder sb = new StringBuilder("> "); sb.append(id); sb.append('.');
                    String sig = op.getName();
                    int sep = sig.indexOf("(");
                    sig = sig.substring(sep+1);
                    sep = sig.indexOf(")");
                    sig = sig.substring(0, sep);
                    boolean first=true;
                    // Comma and space are both delimiters, so the separators between parameter
                    // types in the signature produce no empty tokens.
                    StringTokenizer st = new StringTokenizer(sig, ", ");
                    while (st.hasMoreTokens())
                    {
                        if (first) {first = false;}
                        else {sb.append(','); pars.append(',');}
                        String tok = st.nextToken();
                        int dot = tok.lastIndexOf('.');
                        // Keeps the text after the last dot, so java.util.List becomes list, while
                        // a type with no dot, such as int, is only lowercased.
                        if (dot != -1) tok = tok.substring(dot+1);
                        tok = tok.toLowerCase();
                        sb.append(tok);
                        pars.append(tok);
                    }
                    op.setInput(sb.toString());
                    op.setParametersName(pars.toString());
                    // Add input message.
                    Message msg = new Message();
                    msg.setDescription("Operation arguments "+op.getName());
                    msg.setUri("args:"+op.getName());
                    msg.setName(op.getInput());
                    messages.add(msg);
                }
                // Tested on the undeclared return type, so array returns still get an output. For
                // String[] the output is "< ab12.java.lang.String []".
                if (!(met.getReturnType().equals(java.lang.Void.class)|| met.getReturnType().equals(Void.TYPE)))
                {
                    StringBuilder sb = new StringBuilder("< "); sb.append(id); sb.append('.');
                    sb.append(op.getReturnType());
                    op.setOutput(sb.toString());
                    // Add return message.
                    Message msg = new Message();
                    msg.setDescription("Operation return "+op.getName());
                    // Return messages use a java: uri built from the return type, and argument
                    // messages use args: plus the signature. Both message names equal the
                    // operation's input or output text.
                    msg.setUri("java:"+op.getReturnType());
                    msg.setName(op.getOutput());
                    messages.add(msg);
                }
                operations.add(op);
                // Create the onMessage for this operation.
                OnMessage om = new OnMessage();
                om.setName(op.getName());
                om.setSequenceNumber(seq);
                om.setOperationName(op.getName());
                om.setPortName(portName);
                onmsg.add(om);
                // Add a Process sequence.
                ++seq;
                Sequence empty = new Sequence();
                empty.setSequenceNumber(seq);
                empty.setName("Process_"+seq);
                om.setSequence(empty);
                // Add a NOP.
                ++seq;
                Empty nop = new Empty();
                nop.setSequenceNumber(seq);
                nop.setName("Nop_"+seq);
                empty.setActivity(new Activity[] {nop});
            }
        }
        port.setOperation(operations.toArray(new Operation[operations.size()]));
        // Appends the port after whatever ports the definitions already hold, growing the array by
        // one.
        Port[] allPorts = def.getPort();
        if (allPorts == null)
        {
            allPorts = new Port[1];
        }
        else
        {
            Port[] newAllPorts = new Port[allPorts.length+1];
            System.arraycopy(allPorts, 0, newAllPorts, 0, allPorts.length);
            allPorts = newAllPorts;
        }
        allPorts[allPorts.length-1] = port;
        def.setPort(allPorts);
        Message[] allMessage = def.getMessage();
        // size is the offset where the new messages are copied: zero for an empty array, otherwise
        // the count of existing messages.
        int size = 0;
        if (allMessage == null)
        {
            allMessage = new Message[messages.size()];
        }
        else
        {
            size = allMessage.length;
            Message[] newAllMessage = new Message[allMessage.length + messages.size()];
            System.arraycopy(allMessage,0,newAllMessage,0, allMessage.length);
            allMessage = newAllMessage;
        }
        System.arraycopy(messages.toArray(new Message[messages.size()]), 0, allMessage, size, messages.size());
        def.setMessage(allMessage);
        // Add onMessage(s) to selector.
        selector.setOnMessage(onmsg.toArray(new OnMessage[onmsg.size()]));
        // Set never terminates the process.
        ++seq;
        // The selector's alarm branch uses a fixed untilCondition constant and holds only a
        // sequence with one Empty.
        OnAlarm oa = new OnAlarm();
        oa.setSequenceNumber(seq);
        oa.setName("Never");
        Timeout[] future = new Timeout[1]; future[0] = new Timeout();
        future[0].setUntilCondition(2167133176182L);
        oa.setTimeout(future);
        selector.setOnAlarm(oa);
        ++seq;
        Sequence empty = new Sequence();
        empty.setSequenceNumber(seq);
        empty.setName("OnAlarm");
        oa.setSequence(empty);
        ++seq;
        Empty nop = new Empty();
        nop.setSequenceNumber(seq);
        nop.setName("Nop");
        empty.setActivity(new Activity[] {nop});
        // sort runs only after every activity has been attached, so the serialized XML reflects
        // the whole tree.
        process.setParent(null);
        process.sort();
        return saveProcessFile();
    }


    /**
     * Creates procDir/META-INF if needed and writes process.xml there, encoded with the platform
     * default charset. Returns the file path.
     */
    private String saveProcessFile()
    throws Exception
    {
        String xml = zenvizo.process.GeneratorBase.toXml(process);
        new File(procDir, "META-INF").mkdirs();
        String pfile = procDir+File.separatorChar+"META-INF"+File.separatorChar+"process.xml";
        FileContent.setContent(pfile, xml.getBytes());
        if (debug) System.err.println(getClass().getName()+".saveProcess"+pfile);
        return pfile;
    }

    /**
     * Declares a single EJB module named <JavaName>BpEjb.jar, which matches the port path. It
     * writes into the META-INF directory that saveProcessFile creates, so it must run after that
     * method.
     */
    private String saveApplicationFile()
    throws Exception
    {
        String NL = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder(
        "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"); sb.append(NL);
        sb.append("<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">"); sb.append(NL);
        sb.append("<application>"); sb.append(NL);
        sb.append(" <display-name>"); sb.append(process.getName());  sb.append("</display-name>"); sb.append(NL);
        sb.append(" <module>"); sb.append(NL);
        sb.append("  <ejb>");sb.append(GenUtility.toJavaName(process.getName())); sb.append("BpEjb.jar");sb.append("</ejb>"); sb.append(NL);
        sb.append(" </module>"); sb.append(NL);
        sb.append("</application>");
        String afile = procDir+File.separatorChar+"META-INF"+File.separatorChar+"application.xml";
        FileContent.setContent(afile, sb.toString().getBytes());
        if (debug) System.err.println(getClass().getName()+".saveApplication"+afile);
        return afile;
    }

    /**
     * Writes procDir/<pkg>BpEjb/<pkg>/WebSrv.java, matching the className <pkg>.WebSrv set on each
     * operation. Each kept method becomes an interface method that throws Exception, with
     * parameters named p0, p1 and so on.
     */
    private String generateInterface()
    throws Exception
    {
        StringBuilder sb = new StringBuilder(procDir);
        String pkg = GenUtility.toJavaName(process.getName());
        sb.append(File.separator).append(pkg+"BpEjb");
        sb.append(File.separator).append(pkg);
        new File(sb.toString()).mkdirs();
        sb.append(File.separator).append("WebSrv.java");
        // Cleared so the following compile() sees only this interface.
        toCompile.clear();
        String intf = sb.toString();
        toCompile.add(intf);
        if (debug) System.err.println("Generating "+intf);
        PrintWriter out = new PrintWriter(new FileOutputStream(sb.toString()));
        out.println("package "+pkg+";");
        out.println();
        out.println("import java.util.*;");
        out.println();
        out.println("import "+portName.toLowerCase()+".beans.*;");
        out.println();
        out.println("public interface WebSrv {");
        ArrayList<Class> apiClass = getApiClasses();
        for (Class clazz : apiClass)
        {
            Method[] methods = clazz.getMethods();
            String[] callNames = getCallMethodNames(methods);
            for (Method met : methods)
            {
                // Uses the same filter as generateProcess, so each interface method has a matching
                // operation.
                boolean found = false;
                for (String mn : callNames)
                {
                    if (!met.getName().equals(mn)) continue;
                    found = true;
                    if (ignoreMethods != null)
                    {
                        for (String im : ignoreMethods)
                        {
                            if (im.equals(mn)) {found = false; break;}
                        }
                    }
                    break;
                }
                if (!found) continue;
                if (debug) System.err.println("Generating WebSrv method for "+met.getName());
                Class rt = met.getReturnType();
                Class[] pt = met.getParameterTypes();

                // The generic types keep type arguments, such as List<String>, which the raw
                // getParameterTypes array loses. That array is still used for the
                // non-parameterized case.
                Type[] tt = met.getGenericParameterTypes();
                String array = "";
                if (rt.isArray())
                {
                    array = " []";
                    rt = rt.getComponentType();
                }
                out.print("\tpublic ");
                // Return type.
                if (isVoid(rt)) out.print("void ");
                else out.print(toSimpleClassName(rt.getName())+array+" ");
                // Method signature.
                out.print(met.getName()+"(");
                for (int i=0; i<tt.length; ++i)
                {
                    if (i>0) out.print(", ");
                    // For a parameterized type, toString gives the full generic form, for example
                    // java.util.List<java.lang.String>, which is passed to toSimpleClassName.
                    if (tt[i] instanceof ParameterizedType) out.print(toSimpleClassName(tt[i].toString())+" p"+i);
                    else out.print(toSimpleClassName(pt[i].getName())+" p"+i);
                }
                out.println(") throws Exception;");
            }
        }
        out.println("}");
        out.close();
        return intf;
    }


    /**
     * Works on destination/<lowercased port name> and requires that directory to exist, since
     * File.list returns null for a missing one. api and auth are removed recursively. Every other
     * entry goes through File.delete, which does not remove a non-empty directory.
     */
    private void cleanup()
    throws Exception
    {
        // Remove the generated port sources, the api and auth directories included.
        File fp = new File(destination, portName.toLowerCase());
        for (String fn : fp.list())
        {
            File rm = new File(fp, fn);
            if ("api".equals(fn) || "auth".equals(fn))
            {
                if (debug) System.err.println(getClass().getName()+" rmdir "+rm.getAbsolutePath());
                FileUtils.RemoveDirectory(new File(fp, fn), false, true);
            }
            else
            {
                rm.delete();
                if (debug) System.err.println(getClass().getName()+" rm "+rm.getAbsolutePath());
            }
        }
    }

    /**
     * Sample run with a fixed port, process name and YAML file. args[0] is the output directory
     * and must be given.
     */
    public static void main(String[] args)
    throws Exception
    {
        ProcessGenerator gen = new ProcessGenerator();
        gen.setPortName("Pread");
        gen.setProcessName("pread");
        gen.setDebug(true);
        gen.setOutputDir(args[0]);
        gen.setYamlUrl("sample-api.yaml");

        gen.generate();
    }
}
