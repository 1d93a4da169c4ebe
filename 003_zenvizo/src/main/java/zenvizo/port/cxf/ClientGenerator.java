/*
 * Generates a client proxy for a SOAP service described by a WSDL document, and writes a
 * service-resource XML that tells the runtime how to reach that service. The WSDL is first copied
 * or downloaded into the working directory and parsed for its service and binding names. It is
 * then handed to a ProxyGenerator class that runs in a separate JVM. Each public interface in the
 * generated package is read line by line and turned into a ClientProxy class extending ClientBase,
 * plus a ResultWrap class for methods that use Holder parameters, and both are compiled with
 * Javac5. The setters must run before generate, and the fields that getPorts and saveWsdl fill
 * (service name, namespace, endpoint URL, wsdlFile) feed every later step.
 */
package zenvizo.port.cxf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import zenvizo.convert.JavaXML;
import zenvizo.process.GenUtility;
import zenvizo.process.bpel.Port;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.PortComponentRef;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.FileUtils;
import zenvizo.util.URLUtility;

/**
 * Holds the settings of one generation run. Because saveWsdl caches its result in wsdlFile, one
 * instance works on a single WSDL.
 */
@ClassVersion(date = "17/06/2020", reason = "Addapted for the use of the Wsdl when building the client.")
public class ClientGenerator {
    /**
     * Root output directory; generated sources go below it in the package path, and the child JVM
     * starts here.
     */
    String directory;
    String pkgName;
    String name;
    /**
     * Endpoint URL written to the service resource; when it is null, generateServiceResource
     * derives one from the WSDL URL.
     */
    String url;
    /**
     * WSDL location as given: an http(s) URL or a file path, where file: URLs are turned into
     * absolute paths.
     */
    String wsdl;
    /**
     * Local copy of the WSDL. saveWsdl sets it to a full path and returns early once it is set;
     * generateClient then cuts it down to the bare file name, which the child JVM resolves against
     * directory.
     */
    String wsdlFile;
    /**
     * Local part of the last service visited by getPorts, used in the QName written into every
     * generated proxy.
     */
    String serviceName;
    String targetNamespace;
    Port port;
    /**
     * WSDL URL without its query string, set only for http(s) sources and hardcoded into the
     * generated proxy constructors.
     */
    String urlString;
    String[] portFilter;
    HashMap<String, String> portComponent;


    public ClientGenerator() {
        portComponent = new HashMap<>();
    }


    public void setDirectory(String val) {
        directory = val;
        File dir = new File(val);

        if (!dir.isAbsolute() && System.getProperty("zenvizo.standalone") == null &&
                        System.getProperty("zenvizo.connector.standalone") == null) {
            // Relative directories are resolved under zenvizo.base/apps unless a standalone
            // property is set. zenvizo.base must be defined in that case.
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            // Example: with zenvizo.base set to base and val gencxf, directory becomes
            // base/apps/gencxf.
            sb.append(File.separatorChar).append("apps");
            sb.append(File.separatorChar).append(val);
            directory = sb.toString();
        }
    }


    public void setName(String val) {
        name = val;
    }


    public void setPkgName(String val) {
        pkgName = val;
    }


    /**
     * Null clears the source. A file: URL becomes an absolute local path, so file:/tmp/a.wsdl
     * gives /tmp/a.wsdl on Unix. If the URL cannot be parsed, the error is printed and the raw
     * value is kept.
     */
    public void setWsdl(String val) {

        if (val == null) {
            wsdl = null;
            return;
        }
        if (val.startsWith("file:/") || val.startsWith("file://")) {
            try {
                URL url = new URL(val);
                val = new File(url.getFile()).getAbsolutePath();
            } catch (Exception x) {
                System.err.println(x);
            }
        }
        wsdl = val;
    }


    public void setUrl(String val) {
        url = val;
    }


    public void setPort(Port val) {
        port = val;
    }


    public void setPortFilter(String[] val) {
        portFilter = val;
    }


    /**
     * Saves the WSDL, reads it, records the target namespace and service name, and returns the
     * local name of each port's binding, or null when there are none. serviceName is overwritten
     * for each service, so with two services the last one iterated wins.
     */
    public String[] getPorts() throws Exception {
        String wsdlFile = saveWsdl();
        ArrayList<String> portNames = new ArrayList<>();
        WSDLFactory fact = WSDLFactory.newInstance();
        WSDLReader reader = fact.newWSDLReader();
        // Imported documents are not followed, so only services and bindings declared in this file
        // are seen.
        reader.setFeature("javax.wsdl.importDocuments", false);
        Definition def = reader.readWSDL(wsdlFile);
        Map<QName, Service> services = def.getServices();
        int serviceNb = services.size();

        System.err.println("SERVICE-SIZE " + services.size());

        // A WSDL with more than two services is rejected before targetNamespace or serviceName are
        // touched.
        if (serviceNb > 2)
            throw new WSDLException(WSDLException.OTHER_ERROR, "The specified WSDL contains more than 2 services " +
                            "definitions when we expected at most 2: one for WSRP 1 and one for WSRP 2.");

        targetNamespace = def.getTargetNamespace();
        for (QName name : services.keySet()) {
            serviceName = name.getLocalPart();
            Service service = services.get(name);
            @SuppressWarnings("unchecked")
            Map<String, javax.wsdl.Port> ports = service.getPorts();
            for (javax.wsdl.Port port : ports.values()) {
                Binding bind = port.getBinding();
                QName bindingName = bind.getQName();
                String namespaceURI = bindingName.getNamespaceURI();
                System.err.println("SRV URI " + service.getQName().getNamespaceURI() + " local " +
                                service.getQName().getLocalPart() + " port " + bindingName);
                // Binding local names are collected, not port names, so two ports that share a
                // binding give duplicate entries.
                portNames.add(bindingName.getLocalPart());
                List<BindingOperation> list = bind.getBindingOperations();
                for (BindingOperation bo : list) {
                    System.err.println("\toper " + bo.getName());
                }
            }
        }

        System.err.println("Ports " + portNames);

        if (portNames.size() == 0) return null;

        return portNames.toArray(new String[portNames.size()]);
    }


    /**
     * Brings the WSDL into directory once and caches its path in wsdlFile. An existing package
     * directory is handed to FileUtils.ClearDirectory before anything new is generated there. With
     * a null wsdl nothing is copied and null is returned.
     */
    private String saveWsdl() throws Exception {
        if (wsdlFile != null) return wsdlFile;

        new File(directory).mkdirs();
        File pf = new File(directory, pkgName.replace('.', File.separatorChar));

        if (pf.exists())
            FileUtils.ClearDirectory(pf);

        if (wsdl != null) {
            if (wsdl.startsWith("file:/") || wsdl.startsWith("file://")) {
                try {
                    URL url = new URL(wsdl);
                    wsdl = (new File(url.getFile())).getAbsolutePath();
                } catch (Exception x) {
                    System.err.println(x);
                }
            }

            if (wsdl.startsWith("http:") || wsdl.startsWith("https:")) {
                int end = wsdl.length();
                if (wsdl.lastIndexOf("?") != -1) {
                    end = wsdl.lastIndexOf("?");
                }
                int start = wsdl.lastIndexOf("/") + 1;
                String fn = (name != null ? name : wsdl.substring(start, end)) + ".wsdl";
                URL url = new URL(wsdl);

                // prende la wsdl dal link nel comando
                wsdlFile = URLUtility.SaveContent(url, directory, fn);
                wsdlFile.replace('/', File.separatorChar);
                urlString = wsdl.substring(0, end);

                System.err.println("SAVED content 1 as " + wsdlFile + " wsdl " + wsdl);

            } else {

                // A local source is copied to directory as name.wsdl, or under its own file name.
                // The separator search falls back to '/', so paths written with forward slashes
                // also work on Windows.
                StringBuilder sb = new StringBuilder(directory);
                int start = wsdl.lastIndexOf(File.separator);
                if (start == -1) {
                    start = wsdl.lastIndexOf("/");
                }
                sb.append(File.separator);
                sb.append(name != null ? (name + ".wsdl") : wsdl.substring(start + 1));
                wsdlFile = sb.toString();

                // An absolute source that already sits at the target path is not copied onto
                // itself.
                if (new File(wsdl).isAbsolute()) {
                    File wsdlf = new File(wsdlFile);
                    if (!wsdlf.equals(new File(wsdl))) {
                        FileContent.copyContent(wsdl, wsdlFile);
                        System.err.println("SAVED content 2 as " + wsdlFile + " wsdl " + wsdl);
                        wsdlFile.replace('/', File.separatorChar);
                    }
                } else {
                    FileContent.copyContent(wsdl, wsdlFile);
                    wsdlFile.replace('/', File.separatorChar);
                    System.err.println("SAVED content 3 as " + wsdlFile + " wsdl " + wsdl);
                }
            }
        }

        return wsdlFile;
    }


    /**
     * Runs ProxyGenerator in a child JVM whose working directory is directory. It then scans the
     * generated package for public interfaces, and builds and compiles a ClientProxy for each one
     * that passes portFilter. Returns the path of the last proxy written, or null if no WSDL was
     * saved or every interface was skipped.
     */
    public String generateClient() throws Exception {

        saveWsdl();
        String className = null;

        System.err.println("generateClient wsdlFile : " + wsdlFile);

        if (wsdlFile != null) {
            // Only the file name is passed, because the child process starts in directory, where
            // saveWsdl put the copy.
            int sep = wsdlFile.lastIndexOf(File.separator);
            wsdlFile = wsdlFile.substring(sep + 1);

            System.err.println("generateClient wsdlFile:" + wsdlFile);

            String javaHome = System.getProperty("java.home");
            File bin = new File(javaHome, "bin");
            // Uses the java launcher of the running JRE, and tries java.exe when the Unix name is
            // absent.
            File exe = new File(bin, "java");
            if (!exe.exists()) {
                exe = new File(bin, "java.exe");
            }
            String genClass = getClass().getName();
            sep = genClass.lastIndexOf('.');
            // The generator class is taken from this class's package, so
            // zenvizo.port.cxf.ClientGenerator gives zenvizo.port.cxf.ProxyGenerator.
            genClass = genClass.substring(0, sep + 1) + "ProxyGenerator";

            Process proc = null;

            // In standalone mode the child also gets -Djeebop.standalone=true. Otherwise the
            // arguments are the same: package, WSDL file name and zenvizo.home.
            if (System.getProperty("zenvizo.standalone") != null ||
                            System.getProperty("zenvizo.connector.standalone") != null) {
                String[] cmdarray = new String[]{exe.getAbsolutePath(), "-classpath", buildClassPath(),
                                "-Djeebop.standalone=true", genClass, pkgName, wsdlFile,
                                System.getProperty("zenvizo.home")};
                System.err.println("ProxyGenerator exec ");
                for (String c : cmdarray) System.err.println("[" + c + "]");
                System.err.println();
                proc = new ProcessBuilder(cmdarray).directory(new File(directory)).redirectErrorStream(true).start();
            } else {
                String[] cmdarray = new String[]{exe.getAbsolutePath(), "-classpath", buildClassPath(),
                                genClass, pkgName, wsdlFile,
                                System.getProperty("zenvizo.home")};
                System.err.println("ProxyGenerator exec ");
                for (String c : cmdarray) System.err.print(c + " ");
                System.err.println("");
                proc = new ProcessBuilder(cmdarray).directory(new File(directory)).redirectErrorStream(true).start();
            }
            String line;
            // stderr is merged into stdout, so one loop drains both.
            LineNumberReader trace = new LineNumberReader(new InputStreamReader(proc.getInputStream()));
            while ((line = trace.readLine()) != null) System.err.println(line);
            trace.close();
            trace = new LineNumberReader(new InputStreamReader(proc.getErrorStream()));
            while ((line = trace.readLine()) != null) System.err.println(line);
            trace.close();
            // waitFor comes after the output is drained, because a child blocked on a full pipe
            // would never exit.
            proc.waitFor();

            URL[] urls = new URL[1];
            String path = directory;
            if (!path.endsWith(File.separator) || !path.endsWith("/")) path = path + "/";
            path = path.replace(File.separator, "/");
            urls[0] = new URL("file", null, path);
            System.err.println("URL " + urls[0]);
            URLClassLoader cl = new URLClassLoader(urls, getClass().getClassLoader());
            String dir = directory + File.separator + pkgName.replace('.', File.separatorChar);
            // The files of the package directory are listed; only .java files other than
            // package-info are checked.
            List files = FileUtility.GetFileListFromDir(new File(dir), false);
            System.err.println("FILES in " + dir + "\n" + files);
            Iterator it = files.iterator();

            while (it.hasNext()) {
                File f = (File) it.next();
                String fn = f.getName();
                if (!fn.endsWith(".java") || fn.startsWith("package-info")) continue;
                System.err.println("\tcheck " + fn);
                BufferedReader in = new BufferedReader(new FileReader(f));
                while ((line = in.readLine()) != null) {
                    // A file is passed over when a public class line comes before any public
                    // interface line, so only interfaces get proxies.
                    if (line.indexOf("public") != -1 && line.indexOf(" class ") != -1) {
                        in.close();
                        break;
                    }
                    if (line.indexOf("public") != -1 && line.indexOf(" interface ") != -1) {
                        in.close();
                        // The interface name is the word after the second space. For 'public
                        // interface Calc {' the second space follows 'interface', and the name
                        // runs to the next space, giving Calc.
                        int space = line.indexOf(" ");
                        space = line.indexOf(" ", space + 1);
                        String intf = line.substring(space + 1, line.indexOf(" ", space + 1));
                        String proxy = generateProxy(dir, intf);
                        if (proxy != null) {
                            className = proxy;
                            // Compiled only when generateProxy did not skip the interface because
                            // of portFilter.
                            compile(dir, intf);
                        }
                        break;
                    }
                }
            }
        }
        return className;
    }


    /**
     * Full run: getPorts also saves the WSDL and sets the service name and namespace, then the
     * proxies are generated and the service resource is written. Returns the proxy path from
     * generateClient; the resource path is not returned.
     */
    public String generate() throws Exception {
        String[] ports = getPorts();
        if (ports != null) {
            for (String p : ports) {
                System.err.println("Port\t:\t" + p);
            }
        }
        String proxy = generateClient();
        String out = generateServiceResource();
        return proxy;
    }


    /**
     * Builds a ServiceResource bean and serializes it with JavaXML into service-resource.xml. With
     * a Port set, the file goes to wbsvcs-res, and the name, timeout and HTTP credentials come
     * from the port and its config properties. Without one, the file sits at the root of directory
     * with a timeout of 10.
     */
    public String generateServiceResource() throws Exception {
        String out = null;
        ServiceResource sr = new ServiceResource();
        sr.setUrl(url);
        if (port != null) {
            new File(directory, "wbsvcs-res").mkdirs();
            out = directory + File.separatorChar + "wbsvcs-res" + File.separatorChar + "service-resource.xml";
            // The name joins the port's grandparent name with name or pkgName, so a grandparent
            // Proc and a name Calc give Proc_Calc.
            sr.setName(port.getParent().getParent().getName() + "_" + (name != null ? name : pkgName));
            ConfigProperty[] cp = port.getConfigProperty();
            String val = (String) ConfigProperty.getUsefulValue("timeout", cp);
            if (val != null) {
                // Integer.parseInt throws on a non-numeric timeout, which ends the method before
                // anything is written.
                sr.setTimeout(Integer.parseInt(val));
            }
            val = (String) ConfigProperty.getUsefulValue("httpUsername", cp);
            if (val != null) {
                sr.setUser(val);
            }
            val = (String) ConfigProperty.getUsefulValue("httpPassword", cp);
            if (val != null) {
                sr.setPassword(val);
            }
        } else {
            out = directory + File.separatorChar + "service-resource.xml";
            sr.setName(name != null ? name : pkgName);
            sr.setTimeout(10);
        }

        ServiceRef ref = new ServiceRef();
        sr.setServiceRef(ref);
        // Takes whatever generateClient left in wsdlFile, which is the bare file name when it ran
        // first, as it does in generate.
        ref.setWsdlFile(wsdlFile);
        sr.setWsdlUrl(wsdl);
        if (wsdl != null && url == null) {
            int qm = wsdl.lastIndexOf('?');
            if (qm != -1)
                sr.setUrl(wsdl.substring(0, wsdl.lastIndexOf('?')));
        }
        PortComponentRef[] pc = new PortComponentRef[portComponent.size()];
        ref.setPortComponentRef(pc);
        int idx = 0;
        // Each port component points to pkgName.<interface>ClientProxy. The locator class and
        // service interface are set on every pass, so with several proxies the value from the last
        // entry in HashMap order is kept.
        for (Map.Entry<String, String> e : portComponent.entrySet()) {
            pc[idx] = new PortComponentRef();
            String val = pkgName + "." + e.getValue() + "ClientProxy";
            sr.setServiceLocatorClass(val);
            ref.setServiceInterface(val);
            pc[idx].setServiceEndpointInterface(val);
            pc[idx].setPortComponentLink(e.getKey());
            idx++;
        }
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        String xml = (String) conv.convert(sr);
        FileContent.setContent(out, xml, null);

        return out;
    }


    private String generateProxy(String dn, String className) throws Exception {

        System.err.println("GENERATE PROXY " + className);

        System.err.println("ClassName " + className);
        String clientPath = dn + File.separatorChar + className + "ClientProxy.java";
        PrintWriter out = new PrintWriter(new FileWriter(clientPath));
        out.println("package " + pkgName + ";");
        out.println();
        out.println("import java.util.*;");
        out.println("import java.lang.reflect.Method;");
        out.println("import javax.jws.WebMethod;");
        out.println("import javax.jws.WebParam;");
        out.println("import javax.jws.WebResult;");
        out.println();
        out.println("import javax.xml.namespace.QName;");
        out.println();
        out.println("import zenvizo.port.cxf.ClientBase;");
        out.println("import zenvizo.port.cxf.OutboundCxfSoapPort;");
        out.println();
        out.println("import zenvizo.util.MethodParameterNames;");
        out.println("import zenvizo.util.MethodReturnName;");
        out.println();
        out.println("public class " + className + "ClientProxy\nextends ClientBase implements OutboundCxfSoapPort {");
        out.println();
        out.println("\tpublic " + className + "ClientProxy() {");
        // The constructor hardcodes the endpoint URL (only for http sources), the interface class
        // and the service QName found by getPorts.
        if (urlString != null) {
            out.println("\t\tsetUrl(\"" + urlString + "\");");
        }
        out.println("\t\tsetClientInterface(" + className + ".class);");
        // A null or blank namespace falls back to a QName that has only a local part.
        if (targetNamespace != null && targetNamespace.trim().length() != 0)
            out.println("\t\tsetServiceName(new QName(\"" + targetNamespace + "\", \"" + serviceName + "\"));");
        else
            out.println("\t\tsetServiceName(new QName(\"" + serviceName + "\"));");
        out.println("\t}");
        out.println();
        BufferedReader in = new BufferedReader(new FileReader(dn + File.separatorChar + className + ".java"));
        String line;
        boolean declare = false;
        String portName = null;
        StringBuilder sm = new StringBuilder();

        while ((line = in.readLine()) != null) {
            System.err.println("[" + line + "]");
            // Skips the interface declaration line, so its 'public' is not taken as the start of a
            // method.
            if (!declare && line.indexOf("interface") != -1 && line.indexOf(className) != -1) continue;
            if (portFilter != null && line.indexOf("@WebService(") != -1) {
                // The port name is the first token after the last '=', split on spaces and quotes,
                // so it is the value of the last attribute on the line: targetNamespace = "urn:a",
                // name = "CalcPort") yields CalcPort.
                int start = line.lastIndexOf('=');
                StringTokenizer st = new StringTokenizer(line.substring(start + 1), " \"");
                portName = st.nextToken();
                boolean skip = true;
                for (String pf : portFilter) {
                    if (pf.equals(portName)) {
                        skip = false;
                        break;
                    }
                }
                if (skip) {
                    System.err.println("SKIP PORT " + portName);
                    out.close();
                    (new File(clientPath)).delete();
                    return null;
                }
            }
            // A declaration starts at a line containing 'public ' and runs until a line with ';'.
            // A single-line declaration is printed at once; otherwise declare stays true and later
            // lines are appended.
            if (declare || line.indexOf("public ") != -1) {
                if (!declare) {
                    int idx = line.indexOf(";");
                    if (idx != -1) line = line.substring(0, idx);
                    sm.append(line);
                    if (idx != -1) {
                        printMethod(out, className, sm.toString());
                        out.println("\t}");
                        sm.setLength(0);
                        out.println();
                    } else
                        declare = true;
                } else {
                    // Any continuation line that contains @WebParam is dropped whole before the
                    // ';' check.
                    if (line.indexOf("@WebParam") != -1) continue;
                    System.err.println("\t" + line);
                    int idx = line.indexOf(";");
                    if (idx != -1) {
                        line = line.substring(0, idx);
                        declare = false;
                    }
                    // Continuation lines are trimmed before being appended to sm.
                    line = line.trim();
                    sm.append(line);
                    if (idx != -1) {
                        printMethod(out, className, sm.toString());
                        out.println("\t}");
                        out.println();
                        sm.setLength(0);
                    }
                }
            }
        }

        out.println("}");
        out.close();
        // The last @WebService port name seen is stored. It stays null when portFilter is null,
        // because the name is only parsed in that case.
        portComponent.put(portName, className);
        return clientPath;
    }


    /**
     * Compiles the proxy source that generateProxy wrote for intf in dn.
     */
    private void compile(String dn, String intf) throws Exception {
        String fn = dn + File.separatorChar + intf + "ClientProxy.java";
        compile(fn);
    }


    /**
     * Compiles one source with Javac5, on a class path built from this class loader's URLs plus
     * directory, which holds the generated interface and wrapper sources. On failure the compiler
     * errors are printed and thrown as an IllegalArgumentException.
     */
    private void compile(String fn) throws Exception {
        Javac5 comp = new Javac5();
        URLClassLoader cl = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
        URL[] urls = cl.getURLs();
        StringBuffer cp = new StringBuffer();
        for (int i = 0; i < urls.length; i++) {
            cp.append(File.pathSeparator);
            String tmp = urls[i].toString();
            // Only the 'file:' scheme prefix is cut, so file:/lib/a.jar becomes /lib/a.jar.
            if (tmp.startsWith("file:")) tmp = tmp.substring(5);
            cp.append(tmp);
        }
        cp.append(File.pathSeparator).append(directory);
        comp.setClassPath(cp.toString());
        if (!comp.compile(fn)) {
            StringBuilder sb = new StringBuilder();
            String[] errs = comp.getErrors();
            for (int i = 0; errs != null && i < errs.length; i++) {
                sb.append(errs[i]);
                sb.append(System.getProperty("line.separator"));
            }
            System.err.println(sb);
            throw new IllegalArgumentException(sb.toString());
        }
    }


    /**
     * Emits one proxy method for a normalized declaration. The generated body configures the
     * client, adds attachments for the matching method found by reflection, calls that method on
     * the client, and logs and rethrows both declared and runtime exceptions. With Holder
     * parameters the return type becomes a generated ResultWrap that carries the call result and
     * every holder value.
     */
    private void printMethod(PrintWriter out, String className, String met) throws Exception {
        met = normalizeParameters(met);
        System.err.println("NORM[" + met + "]");

        ArrayList<String> exceptions = new ArrayList<String>();
        // The declared exceptions are the tokens after 'throws'. RuntimeException is added in
        // every case, so the generated multi-catch also rethrows unchecked failures.
        if (met.indexOf("throws") > 0) {
            int start = met.indexOf("throws") + "throws".length();
            StringTokenizer st = new StringTokenizer(met.substring(start), " \t,;");
            while (st.hasMoreTokens())
                exceptions.add(st.nextToken());
        }

        exceptions.add("java.lang.RuntimeException");

        String[] types = getParameterTypes(met);
        String[] names = null;
        HashMap<String, String> holders = null;
        if (types != null) {
            names = getParameterNames(met);
            holders = getHolders(met);
        }
        String retType = getReturnType(met);
        String origRetType = retType;

        if (holders != null) {
            // generateResultWrap writes and compiles the wrapper and returns its qualified name,
            // which replaces the original return type in the signature.
            retType = generateResultWrap(holders, met);
            // origRetType is quoted, so that an array or generic type is not read as regex syntax.
            met = met.replaceFirst(java.util.regex.Pattern.quote(origRetType), retType);
        }

        if (!"void".equals(retType)) {
            // Only the simple name goes into @MethodReturnName, so a.b.Calc gives Calc.
            int dot = retType.lastIndexOf('.');
            out.println("\t@MethodReturnName(\"" + retType.substring(dot + 1) + "\")");
        }

        if (names != null) {
            out.print("\t@MethodParameterNames(\"");
            for (int i = 0; i < names.length; i++) {
                if (i > 0) out.print(" ");
                out.print(names[i]);
            }
            out.println("\")");
        }
        // met still starts with the modifier from the interface line, with the return type swapped
        // when holders exist.
        out.println(met + " {");

        if (holders != null) {
            for (Map.Entry<String, String> entry : holders.entrySet()) {
                String key = entry.getKey();
                // Callers may pass null for holder arguments. The generated code creates an empty
                // Holder so that the service call can write into it. _w_s_call_result_ is no parameter.
                if ("_w_s_call_result_".equals(key)) continue;
                out.println("\t\tif(" + key + "==null)");
                out.println("\t\t\t" + key + " = new javax.xml.ws.Holder<" + entry.getValue() + ">();");
            }
        }

        out.println("\t\ttry {");
        // A failure while setting up the client is wrapped in an IllegalStateException that keeps
        // the original cause.
        out.println("\t\t\tclient=(" + className + ") configureClient(" + className + ".class);");
        out.println("\t\t} catch (java.lang.Throwable th) {");
        out.println("\t\t\tjava.lang.IllegalStateException ix=new java.lang.IllegalStateException(th.toString());");
        out.println("\t\t\tix.initCause(th);");
        out.println("\t\t\tthrow ix;");
        out.println("\t\t}");
        out.println("\t\tresetInAttachments(client);");
        out.println("\t\ttry {");
        // The method name is the word before '(': for 'public int add(java.lang.Integer a)' it is
        // add.
        int end = met.indexOf("(");
        int start = met.lastIndexOf(" ", end) + 1;
        String mn = met.substring(start, end);
        if (types == null)
            out.println("\t\t\tMethod method=client.getClass().getDeclaredMethod(\"" + mn + "\", (Class []) null);");
        else {
            out.print("\t\t\tClass [] args={");
            for (int i = 0; i < types.length; i++) {
                System.err.println("\tVAL [" + types[i] + "]");
                if (i > 0) out.print(", ");
                // Holder types lose their type argument, because a class literal cannot be
                // generic: javax.xml.ws.Holder<String> becomes javax.xml.ws.Holder.class.
                if (types[i].startsWith("javax.xml.ws.Holder")) {
                    int sep = types[i].indexOf('<');
                    types[i] = types[i].substring(0, sep);
                }
                out.print(types[i]);
                // Primitives come from getParameterTypes in the form <wrapper>.TYPE, which is
                // already a Class object, so no .class is added.
                if (!types[i].endsWith(".TYPE"))
                    out.print(".class");
            }
            out.println("};");
            out.println("\t\t\tMethod method=client.getClass().getDeclaredMethod(\"" + mn + "\", args);");
        }
        out.println("\t\t\taddAttachments(client, simplifySignature(method.toString()));");
        // A failure to find the method or add attachments is ignored, and the service call still
        // goes ahead.
        out.println("\t\t} catch (java.lang.Exception x) {}");
        // result uses the original return type, because the wrapper replaces only the proxy's
        // signature and not the client method's.
        if (!"void".equals(origRetType))
            out.println("\t\t" + origRetType + " result;");
        out.println("\t\ttry {");
        if (!"void".equals(origRetType))
            out.print("\t\t\tresult = ");
        else
            out.print("\t\t\t");
        out.print("((" + className + ") client)." + mn + "(");
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (i > 0) out.print(", ");
                out.print(names[i]);
            }
        }
        out.println(");");

        out.print("\t\t} catch(");
        for (int i = 0; i < exceptions.size(); i++) {
            if (i > 0) out.print("|");
            out.print(exceptions.get(i));
        }
        out.println(" ex) {");
        out.println("\t\t\tlog(ex);");
        out.println("\t\t\tthrow ex;");
        out.println("\t\t}");

        if (holders != null) {
            // Each holder value is copied into the wrapper through its setter, and the call result
            // goes to set_w_s_call_result_.
            out.println("\t\t" + retType + " newResult = new " + retType + "();");
            for (Map.Entry<String, String> entry : holders.entrySet()) {
                String key = entry.getKey();
                if ("_w_s_call_result_".equals(key))
                    out.println("\t\tnewResult.set_w_s_call_result_(result);");
                else
                    out.println("\t\tnewResult.set" + GenUtility.toJavaClass(key) + "(" + key + ".value);");
            }
            out.println("\t\treturn newResult;");
        } else if (!"void".equals(retType))
            out.println("\t\treturn result;");
    }


    /**
     * Removes spaces and tabs inside each parameter type and keeps one space before the name, so
     * the later tokenizers can read the list as type and name pairs. Example: '( java.util.List<
     * String > items )' becomes '(java.util.List<String> items)'.
     */
    private String normalizeParameters(String met) {
        int obr = met.indexOf("(");
        int cbr = met.indexOf(")");
        String pars = met.substring(obr + 1, cbr);
        pars = pars.trim();
        // An empty list keeps the signature as it is, and getParameterTypes and getParameterNames
        // then return null.
        if (pars.length() == 0) return met;
        StringTokenizer st = new StringTokenizer(pars, ",");
        StringBuilder sb = new StringBuilder(met.substring(0, obr + 1));
        int i = 0;
        while (st.hasMoreTokens()) {
            if (i > 0) sb.append(',');
            String tok = st.nextToken();
            tok = tok.trim();
            int sep = tok.lastIndexOf(" ");
            String type = tok.substring(0, sep);
            int len = type.length();
            for (int j = 0; j < len; j++) {
                if (type.charAt(j) != ' ' && type.charAt(j) != '\t')
                    sb.append(type.charAt(j));
            }
            sb.append(' ');
            sb.append(tok.substring(sep + 1).trim());
            i++;
        }
        sb.append(met.substring(cbr));
        return sb.toString();
    }


    /**
     * Every odd token of the normalized list is a name, so 'int a, java.lang.String b' gives a and
     * b. Returns null when there are no parameters.
     */
    private String[] getParameterNames(String met) {
        int obr = met.indexOf("(");
        int cbr = met.indexOf(")");
        String pars = met.substring(obr + 1, cbr);
        pars = pars.trim();
        if (pars.length() == 0) return null;
        StringTokenizer st = new StringTokenizer(pars, " \t,");
        ArrayList names = new ArrayList<String>();
        int i = 0;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (i % 2 != 0) {
                names.add(tok);
            }
            i++;
        }
        return (String[]) names.toArray(new String[names.size()]);
    }


    /**
     * Every even token is a type. Primitives are turned into their wrapper's TYPE field via
     * GenUtility, so 'int a, java.lang.String b' gives the TYPE form for int and java.lang.String.
     */
    private String[] getParameterTypes(String met) {
        int obr = met.indexOf("(");
        int cbr = met.indexOf(")");
        String pars = met.substring(obr + 1, cbr);
        pars = pars.trim();
        if (pars.length() == 0) return null;
        StringTokenizer st = new StringTokenizer(pars, " \t,");
        ArrayList types = new ArrayList<String>();
        int i = 0;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (i % 2 == 0) {
                if (GenUtility.isPrimitive(tok)) tok = GenUtility.getWrapType(tok) + ".TYPE";
                types.add(tok);
            }
            i++;
        }
        return (String[]) types.toArray(new String[types.size()]);
    }


    /**
     * Takes the second word of the declaration, which after the modifier is the return type:
     * 'public int add(...)' gives int.
     */
    private String getReturnType(String met) {
        StringTokenizer st = new StringTokenizer(met, " \t");
        String tok = st.nextToken();
        String retType = st.nextToken();
        if (!"void".equals(retType))
            System.err.println("RET-TYPE " + retType);
        return retType;
    }


    /**
     * Takes the third token when splitting on spaces, tabs and '(': 'public int add(...)' gives
     * add.
     */
    private String getMethodName(String met) {
        StringTokenizer st = new StringTokenizer(met, " \t(");
        String tok = st.nextToken();
        tok = st.nextToken();
        return st.nextToken();
    }


    /**
     * Maps each Holder parameter's name to its type argument:
     * 'javax.xml.ws.Holder<java.lang.String> msg' gives msg mapped to java.lang.String. Returns
     * null when there are none, which printMethod reads as no wrapping.
     */
    private HashMap<String, String> getHolders(String met) {
        int obr = met.indexOf("(");
        int cbr = met.indexOf(")");
        String pars = met.substring(obr + 1, cbr);
        pars = pars.trim();
        if (pars.length() == 0) return null;
        StringTokenizer st = new StringTokenizer(pars, " \t,");
        HashMap<String, String> holders = new HashMap<String, String>();
        int i = 0;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (i % 2 == 0) {
                if (tok.indexOf("javax.xml.ws.Holder") != -1) {
                    obr = tok.indexOf("<");
                    cbr = tok.lastIndexOf(">");
                    String cn = tok.substring(obr + 1, cbr);
                    // The name token is read here, and i is advanced twice so the next type still
                    // falls on an even index.
                    String pn = st.nextToken();
                    i++;
                    holders.put(pn, cn);
                }
            }
            i++;
        }
        if (holders.size() == 0) return null;
        System.err.println("HOLDERS " + holders);
        return holders;
    }


    /**
     * Writes <Method>ResultWrap.java next to the interface, named from GenUtility.toJavaClass of
     * the method name, with one field, setter and getter per holder. It compiles the class and
     * returns its qualified name.
     */
    private String generateResultWrap(HashMap<String, String> holders, String met) throws Exception {
        String ret = getReturnType(met);
        String mn = getMethodName(met);
        String dir = directory + File.separator + pkgName.replace('.', File.separatorChar);
        String rw = GenUtility.toJavaClass(mn) + "ResultWrap";
        String path = dir + File.separator + rw + ".java";
        System.err.println("GENERATE-WRAPPER " + path);
        PrintWriter out = new PrintWriter(new FileWriter(path));
        out.println("package " + pkgName + ";");
        out.println();
        out.println("public class " + rw + " {");

        // Changes the caller's map, which is how printMethod learns to copy the call result into
        // the wrapper.
        if (!"void".equals(ret))
            holders.put("_w_s_call_result_", ret);

        for (Map.Entry<String, String> entry : holders.entrySet()) {
            out.println(entry.getValue() + " " + entry.getKey() + ";");
        }
        out.println();

        for (Map.Entry<String, String> entry : holders.entrySet()) {
            out.println("\tpublic void set" + GenUtility.toJavaClass(entry.getKey()) + "(" + entry.getValue() +
                            " val) {");
            out.println("\t\t" + entry.getKey() + " = val;");
            out.println("\t}");
            out.println("\tpublic " + entry.getValue() + " get" + GenUtility.toJavaClass(entry.getKey()) + "() {");
            out.println("\t\treturn " + entry.getKey() + ";");
            out.println("\t}");
            out.println();
        }
        out.println("}");
        out.close();
        compile(path);
        return pkgName + "." + rw;
    }


    /**
     * Keeps the first dot-separated part and appends each later part passed through
     * GenUtility.toJavaClass.
     */
    private String toJavaIdentifier(String val) {
        StringTokenizer st = new StringTokenizer(val, ".");
        StringBuilder sb = new StringBuilder(st.nextToken());
        while (st.hasMoreTokens())
            sb.append(GenUtility.toJavaClass(st.nextToken()));
        return sb.toString();
    }


    /**
     * Builds the class path for the child JVM: the parent loader's URLs when it is a
     * URLClassLoader, then this loader's URLs, then directory, ending with a separator.
     */
    private String buildClassPath() {
        URLClassLoader cl = ServerGenerator.toURLClassLoader(getClass().getClassLoader());
        StringBuilder cp = new StringBuilder();

        if (cl.getParent() instanceof URLClassLoader) {
            URLClassLoader parent = (URLClassLoader) cl.getParent();
            URL[] urls = parent.getURLs();
            for (int i = 0; i < urls.length; i++) {
                if (i > 0) cp.append(File.pathSeparator);
                // filePath drops the leading "file:" and decodes escapes. The generated directory goes
                // last so that the child JVM can see the package being generated.
                cp.append(ServerGenerator.filePath(urls[i]));
            }
        }

        URL[] urls = cl.getURLs();
        for (int i = 0; i < urls.length; i++) {
            cp.append(File.pathSeparator);
            cp.append(ServerGenerator.filePath(urls[i]));
        }
        cp.append(File.pathSeparator);
        if (new File(directory).isAbsolute())
            cp.append(directory);
        else {
            // The child starts in directory, so a relative directory is resolved here against
            // user.dir, not against the child's working directory.
            StringBuilder sb = new StringBuilder(System.getProperty("user.dir"));
            sb.append(System.getProperty("file.separator"));
            sb.append(directory);
            cp.append(sb.toString());
        }
        cp.append(System.getProperty("file.separator"));

        return cp.toString();
    }


    /**
     * Command line: WSDL [package [directory [endpoint URL]]]. The directory defaults to gencxf,
     * which setDirectory resolves under zenvizo.base/apps unless a standalone property is set.
     */
    public static void main(String[] args) throws Exception {
        ClientGenerator gen = new ClientGenerator();
        gen.setWsdl(args[0]);
        if (args.length > 1)
            gen.setPkgName(args[1]);
        if (args.length > 2)
            gen.setDirectory(args[2]);
        else
            gen.setDirectory("gencxf");
        if (args.length > 3)
            gen.setUrl(args[3]);
        String out = gen.generate();
    }
}
