/*
 * Turns a WSDL into a compiled JAX-WS client proxy plus a service-resource.xml descriptor.
 * generate() runs the steps in a fixed order. saveWsdl copies the WSDL and its imports locally,
 * and parseWsdl records the service name and SOAP address. wsimport runs the JDK tool to produce
 * stubs under directory/name, and generateProxy loads those stubs to find the Service subclass and
 * its port type, then writes a synchronized wrapper source. compile builds that source and
 * generateServiceResource writes the descriptor naming the wrapper. Each step reads fields the
 * earlier ones set (wsdlFile, pkgDir, classDir, locationAddress, mainClassName), so the order
 * cannot change and the setters must be called before generate().
 */
package zenvizo.port.jaxws;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.lang.model.SourceVersion;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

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
import zenvizo.util.WSDLUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Generate a JaxWS proxy with a ServiceResource xml file.
 */
@ClassVersion(
    date = {"23/06/2020", "28/01/2021", "25/03/2021", "30/03/2021" },
    reason = { 
        "First release",
        "Added synchronized on generated methods, as JAX-WS client proxies are not thread safe.",
        "getPortName() uses the first declared method non private without parameters, as the name is not always get...Port()",
        "WSDLUtility is used to save the wsdl and imported xsd. If pkName is null, no package is imposed and different packages can be generated."
    })
public class JaxwsClientGenerator {

    static final String NL=System.getProperty("line.separator");

    Port port;
    String name;
    String httpUsername;
    String httpPassword;
    
    String pkgName;
    // Zero means not configured; only values above zero are written to the descriptor.
    int timeout;
    String wsdl;
    // Path of the local WSDL copy; once set, saveWsdl returns it without saving again, and
    // wsimport, printSource and the descriptor all read it.
    String wsdlFile;
    String url;
    String urlString;
    String directory;

    // Directory that receives the proxy source; printSource writes there and may extend it with a
    // "main" subdirectory.
    String classDir;
    // Absolute wsimport output directory ending in a separator, set by wsimport; it is the class
    // path root for generateProxy and compile and the place of the descriptor.
    String pkgDir;
     
    String targetNamespace;
    String serviceName;
    Class portClass;
    Class serviceClass;
    // Name of the Service method that returns the port, emitted into the generated createPort.
    String getPortMethod;
    
    // Endpoint address taken from the WSDL's first port; compiled into the proxy and used as the
    // descriptor URL when no other URL applies.
    String locationAddress;
    
    // Fully qualified proxy class name, set by printSource and required by
    // generateServiceResource.
    String mainClassName;

    boolean debug;

    // Also derives pkgName from the name, so calling setName after setPkgName replaces the
    // explicit package, while setPkgName afterwards overrides the derived one.
    public void setName(String val) {
        pkgName=GenUtility.toJavaName(val);
        name=val;
    }

    public String getName() {
        return name;
    }

    public String getMainClassName() {
        return mainClassName;
    }

    public void setUrl(String val) {
        url=val;
    }

    public String getUrl() {
        return url;
    }
    
    public void setHttpUsername(String val) {
        httpUsername=val;
    }

    public String getHttpUsername() {
        return httpUsername;
    }

    public void setHttpPassword(String val) {
        httpPassword=val;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public void setWsdl(String val) {
        wsdl=val;
    }

    public String getWsdl() {
        return wsdl;
    }

    public void setDirectory(String val) {
        directory=val;
    }

    public String getDirectory() {
        return directory;
    }
    
    public void setPkgName(String val) {
        pkgName=val;
    }
    
    // Besides the name, reads credentials and timeout from the port's config properties; username
    // and password are always replaced by the looked-up values, whereas timeout changes only when
    // a value is found.
    public void setPort(Port val) {
        port=val;
        if(port!=null) {
            setName(port.getName());

            ConfigProperty [] cp=port.getConfigProperty();
        
            httpUsername=(String)ConfigProperty.getUsefulValue("httpUsername", cp);
            httpPassword=(String)ConfigProperty.getUsefulValue("httpPassword", cp);
            Integer to=(Integer)ConfigProperty.getUsefulValue("timeout", cp);
            if(to!=null) {
                timeout=to;
            }
        }
    }
    
    public Port getPort() {
        return port;
    }

    public void setDebug(boolean val) {
        debug=val;
    }

    public boolean getDebug() {
        return debug;
    }

    // Runs the JDK wsimport tool on the local WSDL copy, putting classes and kept sources in
    // directory/name, or in directory when name is null. That location fixes pkgDir and classDir
    // for the later steps. Any line on the tool's error stream makes the method throw
    // IllegalArgumentException carrying all those lines, even when the process itself succeeds.
    public void wsimport() throws Throwable {
        System.setProperty("javax.xml.accessExternalDTD", "all");
        System.setProperty("javax.xml.accessExternalSchema", "all");
        
        // A java.home ending in "jre" is cut by three letters, e.g. "/opt/jdk/jre" becomes
        // "/opt/jdk/", so bin points at the JDK tools where wsimport is found.
        String javaHome=System.getProperty("java.home");
        if(javaHome.endsWith("jre")) {
            javaHome=javaHome.substring(0, javaHome.length()-3);
        }
        File bin=new File(javaHome, "bin");
        File exe=new File(bin, "wsimport");
        // The plain name is tried first and the ".exe" name is the fallback; the fallback is not
        // checked for existence.
        if(!exe.exists()) {
            exe=new File(bin, "wsimport.exe");
        }
        if(debug) {
            System.err.println("JaxwsClientGenerator wsimport " + exe);
        }

        StringBuilder sb=new StringBuilder(String.valueOf(System.getProperty("zenvizo.home")));
        sb.append(File.separatorChar).append("classes");
        sb.append(File.separatorChar).append("jaxb-bindings.xjb");
        sb.toString();

        File destination=null;
        if(name!=null) {
            destination=new File(directory, name);
        } else {
            destination=new File(directory);
        }
        // Example: directory "/out" and name "svc" give pkgDir "/out/svc/".
        this.pkgDir=destination.getAbsolutePath() + File.separatorChar;
        if(this.pkgName!=null) {
            this.classDir=this.pkgDir + File.separatorChar + this.pkgName + File.separatorChar;
        } else {
            this.classDir=this.pkgDir;
        }

        // -keep retains the generated sources, -d and -s put classes and sources in one tree, and
        // -p forces every generated type into pkgName; without -p the packages follow the WSDL
        // namespaces.
        ArrayList<String> args=new ArrayList<String>();
        args.add(exe.getAbsolutePath());
        args.add("-J-Djavax.xml.accessExternalSchema=all");
        args.add("-J-Djavax.xml.accessExternalDTD=all");
        args.add("-keep");
        args.add("-extension");
        args.add("-d");
        args.add(destination.getAbsolutePath());
        args.add("-s");
        args.add(destination.getAbsolutePath());
        if(pkgName!=null) {
            args.add("-p");
            args.add(pkgName);
        }
        // The tool gets the file URL of the copy made by saveWsdl, so saveWsdl must have run first
        // or this line fails on a null path.
        args.add(new File(wsdlFile).toURI().toURL().toString());

        String[] cmdarray=args.toArray(new String[args.size()]);
        if(debug) {
            System.err.println("JaxwsClientGenerator exec :");
            for(String c: cmdarray) {
                System.err.print(c + " ");
            }
            System.err.println("");
        }
        Runtime rt=Runtime.getRuntime();
        Process proc=rt.exec(cmdarray, null, new File(directory));

        LineNumberReader trace=new LineNumberReader(new InputStreamReader(proc.getInputStream()));
        String line=null;
        while ((line=trace.readLine())!=null) {
            System.err.println(line);
        }
        trace.close();

        // The error stream is read only after the output stream has ended; both are drained before
        // waitFor.
        trace = new LineNumberReader(new InputStreamReader(proc.getErrorStream()));
        sb=new StringBuilder();
        while((line=trace.readLine())!=null) {
        	if(sb.length()==0) {
        		sb.append("JaxwsClientGenerator wsimport :").append(NL);
        	}
            System.err.println(line);
            sb.append("\t").append(line).append(NL);
        }
        trace.close();

        proc.waitFor();
        
        if(sb.length()>0) {
        	throw new IllegalArgumentException(sb.toString());
        }
    }

    // Walks every file below pkgDir and loads each class through a new loader whose parent is this
    // class's loader. The first class the iterator yields that extends javax.xml.ws.Service
    // becomes serviceClass, and getPortClass gives portClass. If no such class exists,
    // serviceClass stays unset and the following steps fail.
    private String generateProxy() throws Exception {
        URL [] urls=new URL[1];
        urls[0]=new URL("file", null, pkgDir.replace(File.separatorChar, '/'));
        // The URL string is "file:" followed by the path, so subtracting 5 leaves the length of
        // pkgDir itself. Example: "file:/out/svc/" (14) gives 9, the length of "/out/svc/".
        // Cutting "/out/svc/pkg/FooService.class" from 9 to its last dot yields "pkg/FooService",
        // then "pkg.FooService".
        int baseLen=urls[0].toString().length()-5;
        URLClassLoader cl=new URLClassLoader(urls, getClass().getClassLoader());

        Iterator<File> it=FileUtils.iterateFiles(new File(pkgDir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        while(it.hasNext()) {
            String cf=it.next().getAbsolutePath();
            if(!cf.endsWith(".class")) {
                continue;
            }
            int end=cf.lastIndexOf('.');
            String cn=cf.substring(baseLen, end);
            cn=cn.replace('/', '.').replace(File.separatorChar, '.');

            Class clazz=cl.loadClass(cn);
            if(Service.class.isAssignableFrom(clazz)) {
                serviceClass=clazz;
                portClass=getPortClass(serviceClass);
                break;
            }
        }
        if(debug) {
            System.err.println("JaxwsClientGenerator serviceClass : " + serviceClass.getName() + " portClass " + portClass);
        }

        String sourceFile=printSource(portClass);
        if(debug) {
            System.err.println("JaxwsClientGenerator mainClass : " + sourceFile);
        }

        return sourceFile;
    }

    // Records the chosen method's name in getPortMethod for the generated createPort and returns
    // its return type as the port type, or null when the service declares no such method.
    // Reflection lists declared methods in no fixed order, so "first" means first as listed by the
    // JVM.
    private Class getPortClass(Class serviceClass) throws Exception {
        // the first non private method without parameters returns the port
        for(Method met : serviceClass.getDeclaredMethods()) {
            Class [] pars=met.getParameterTypes();
            if(pars.length<=0) {
                int mod=met.getModifiers();
                if(!Modifier.isPrivate(mod)) {
                    getPortMethod=met.getName();
                    return met.getReturnType();
                }
            }
        }
        return null;
    }

    // Writes <PortSimpleName>Proxy.java into classDir; for example, port "pkg.FooPort" gives class
    // FooPortProxy. The class extends JaxwsBase, holds one lazily created port and wraps every
    // declared port method in a synchronized delegate. It reads the fields portClass and
    // serviceClass, so generateProxy must have set them, and it returns the source's absolute
    // path.
    private String printSource(Class port) throws Exception {
        String cn=port.getName();
        int dot=cn.lastIndexOf('.');
        cn=cn.substring(dot+1);
        cn=cn + "Proxy";
        // The fallback package "main" stays in the field, so mainClassName and the descriptor use
        // it as well.
        if(pkgName==null) {
            pkgName="main";
            classDir=classDir + File.separatorChar + pkgName;
            new File(classDir).mkdirs();
        }

        mainClassName=pkgName + "." + cn;
        File sf=new File(classDir, cn + ".java");
        PrintWriter out=new PrintWriter(new FileWriter(sf));

        out.println("package " + pkgName + ";");
        out.println();

        out.println("import java.net.URL;");
        out.println();
        
        out.println("import zenvizo.util.MethodParameterNames;");
        out.println("import zenvizo.util.MethodInvisible;");
        out.println();

        out.println("import zenvizo.port.jaxws.JaxwsBase;");
        out.println();

        out.println("public class " + cn + " extends JaxwsBase {");
        out.println(port.getName() + " port;");
        out.println();
        out.println("\tpublic " + cn + "() {");
        // The address and file name are escaped by javaString so quotes or backslashes in them
        // cannot break the generated literal.
        out.println("\t\tlocationAddress=\"" + javaString(locationAddress) + "\";");
        dot=wsdlFile.lastIndexOf(File.separatorChar);
        out.println("\t\twsdlName=\"" + javaString(wsdlFile.substring(dot+1)) + "\";");
        out.println("\t}");
        out.println();

        ArrayList<String> methodList=new ArrayList<String>();
        for(Method met : portClass.getDeclaredMethods()) {
            // For an interface method the text reads "public abstract java.lang.String
            // pkg.FooPort.echo(java.lang.String)", so token 3 is the qualified name with
            // parameters. Cutting at the last dot before '(' keeps "echo(java.lang.String)", which
            // goes into the generated methods array. This relies on exactly two words preceding
            // the return type.
            String ms=met.toString();
            String[] parts=ms.split(" ");
            dot=parts[3].indexOf('(');
            dot=parts[3].lastIndexOf('.', dot);
            methodList.add(parts[3].substring(dot+1));

            String [] pn=getParameterNames(met);
            // The annotation is emitted only when at least one WebParam name was found, with names
            // joined by single spaces, e.g. "a b".
            StringBuilder sb=new StringBuilder("\t@MethodParameterNames(\"");
            if(pn!=null && pn.length>0) {
                for(int i=0; i<pn.length; i++) {
                    if(i>0) {
                        sb.append(" ");
                    }
                    sb.append(pn[i]);
                }
                sb.append("\")");
                out.println(sb.toString());
            }
            sb=new StringBuilder("\tpublic synchronized ");
            // getCanonicalName gives the source form for arrays and nested types, e.g.
            // "java.lang.String[]", while the throws clause below uses binary names.
            sb.append(met.getReturnType().getCanonicalName()).append(" ");
            sb.append(met.getName()).append("(");
            Class [] pt=met.getParameterTypes();
            for(int i=0; i<pt.length; i++) {
                if(i>0) {
                    sb.append(", ");
                }
                sb.append(pt[i].getCanonicalName()).append(' ');
                // getParameterNames can return fewer names than there are parameters, and a name
                // need not be a valid Java identifier. Such parameters are named p0, p1 and so on
                // by position, and the call below repeats exactly the same names.
                if(pn!=null && i<pn.length && SourceVersion.isIdentifier(pn[i]) && !SourceVersion.isKeyword(pn[i])) {
                    sb.append(pn[i]);
                } else {
                    sb.append("p").append(i);
                }
            }
            
            sb.append(") ");
            Class [] et=met.getExceptionTypes();
            if(et.length>0) {
                sb.append("throws ");
                for(int i=0; i<et.length; i++) {
                    if(i>0) {
                        sb.append(", ");
                    }
                    sb.append(et[i].getName());
                }
            }
            sb.append(" {");
            out.println(sb.toString());

            out.println("\t\tcreatePort();");

            sb=new StringBuilder("\t\t");
            // Void methods get a plain call, since "return" of a void expression would not
            // compile.
            if(!"void".equals(met.getReturnType().getName())) {
                sb.append("return ");
            }
            sb.append("port." + met.getName()).append("(");
            for(int i=0; i<pt.length; i++) {
                if(i>0) {
                    sb.append(", ");
                }
                if(pn!=null && i<pn.length && SourceVersion.isIdentifier(pn[i]) && !SourceVersion.isKeyword(pn[i])) {
                    sb.append(pn[i]);
                } else {
                    sb.append("p").append(i);
                }
            }
            sb.append(");");
            out.println(sb.toString());
            
            out.println("\t}");
            out.println();
        }

        // The generated createPort builds the service from the WSDL URL and obtains the port only
        // on the first call; every wrapper calls it before delegating.
        out.println("\tprivate synchronized void createPort() {");
        out.println("\t\tif(port!=null)");
        out.println("\t\t\treturn;");
        out.println("\t\tconfigure();");
        out.println("\t\t" + serviceClass.getName() + " service = new " + serviceClass.getName() + "(getWsdlUrl());");
        out.println("\t\tport = service." + getPortMethod + "();");
        out.println("\t\tjavax.xml.ws.BindingProvider bp=(javax.xml.ws.BindingProvider) port;");
        out.println("\t\tconfigureProvider(bp);");
        out.println("\t}");
        out.println();

        out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
        out.println("\tpublic static void main(String [] args) throws java.lang.Exception {");

        // methods and mainClass are assigned without being declared in the generated class, so
        // they come from JaxwsBase.
        out.println("\t\tmethods=new String[" + methodList.size() + "];");
        for(int i=0; i<methodList.size(); i++) {
            out.println("\t\tmethods[" + i + "]=\"" + methodList.get(i) + "\";");
        }
        out.println();
        out.println("\t\tmainClass=" + pkgName + "." + cn + ".class;");
        out.println("\t\tcommonMain(args);");
        out.println("\t}");

        out.println("}");
        out.println();
        out.close();

        return sf.getAbsolutePath();
    }

    // Escapes a value for a Java string literal. Backslash, quote, newline, carriage return and
    // tab get their short escapes, and other control characters and DEL get a three-digit octal
    // escape, e.g. char 1 gives "\001" and DEL gives "\177". A null value becomes the text "null"
    // through String.valueOf.
    private static String javaString(String val) {
        String s=String.valueOf(val);
        StringBuilder sb=new StringBuilder(s.length()+8);
        for(int i=0; i<s.length(); i++) {
            char c=s.charAt(i);
            switch(c) {
            case '\\': sb.append("\\\\"); break;
            case '"': sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if(c<0x20 || c==0x7f) {
                    sb.append(String.format("\\%03o", (int)c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    // Collects @WebParam names in parameter order and skips parameters without the annotation, so
    // the array can be shorter than the parameter list. Returns null when the reflection arrays
    // hold a null or a name is null.
    private String [] getParameterNames(Method met) {
        Annotation [][] pa=met.getParameterAnnotations();
        if(pa==null) {
            return null;
        }

        Annotation [] onePa=null;
        ArrayList<String> pars=new ArrayList<String>();
        for(int i=0; i<pa.length; i++) {
            onePa=pa[i];
            if(onePa==null) {
                return null;
            }
            for(Annotation an:onePa) {
            	if(an instanceof WebParam) {
                    WebParam wp=(WebParam)an;
                    if(wp.name()==null) {
                        return null;
                    }
                    pars.add(wp.name());
            	}
            }
        }

        return pars.toArray(new String[pars.size()]);
    }

    private String generateServiceResource() throws Exception {
        String out=null;
        
        ServiceResource sr=new ServiceResource();
        sr.setUrl(url!=null? url : locationAddress);

        new File(pkgDir).mkdirs();
        out=pkgDir + File.separatorChar + "service-resource.xml";
        sr.setName(name);
        
        sr.setUser(httpUsername);
        sr.setPassword(httpPassword);
        if(timeout>0) {
            sr.setTimeout(timeout);
        }
        ServiceRef ref=new ServiceRef();
        sr.setServiceRef(ref);
        int dot=wsdlFile.lastIndexOf(File.separatorChar);
        ref.setWsdlFile(wsdlFile.substring(dot+1));
        sr.setWsdlUrl(wsdl);
        // This check runs after the first setUrl, so a wsdl query cut takes precedence over
        // locationAddress.
        if(wsdl!=null && url==null) {
            int qm=wsdl.lastIndexOf('?');
            if(qm!=-1) {
                sr.setUrl(wsdl.substring(0, wsdl.lastIndexOf('?')));
            }
        }

        PortComponentRef [] pc=new PortComponentRef[1];
        ref.setPortComponentRef(pc);
        pc[0]=new PortComponentRef();

        String val=mainClassName;
        sr.setServiceLocatorClass(val);
        ref.setServiceInterface(val);
        pc[0].setServiceEndpointInterface(val);
        
        JavaXML conv=new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        String xml=(String)conv.convert(sr);
        FileContent.setContent(out, xml, null);

        return out;
    }
    
    // Compiles the proxy source against the URLs of this class's loader plus pkgDir. Each entry is
    // preceded by a path separator, so the class path string starts with one. On failure the
    // compiler errors are printed and thrown as IllegalArgumentException, one per line.
    private void compile(String fn) throws Exception {
        Javac5 comp=new Javac5();
        URLClassLoader cl=zenvizo.port.cxf.ServerGenerator.toURLClassLoader(getClass().getClassLoader());
        URL [] urls=cl.getURLs();
        StringBuffer cp=new StringBuffer();
        for(int i=0; i<urls.length; i++) {
            cp.append(File.pathSeparator);
            String tmp=urls[i].toString();
            // A "file:" URL becomes its path, escapes decoded: "file:/my%20lib/a.jar" gives
            // "/my lib/a.jar"; a URL that is no valid URI (File.toURL keeps spaces) only loses
            // "file:". pkgDir is appended last so the wsimport classes are visible.
            if(tmp.startsWith("file:"))
                tmp=zenvizo.port.cxf.ServerGenerator.filePath(urls[i]);
            cp.append(tmp);
        }
        cp.append(File.pathSeparator).append(pkgDir);
        comp.setClassPath(cp.toString());

        if(!comp.compile(fn)) {
        	StringBuilder sb=new StringBuilder();
			String [] errs=comp.getErrors();
			for(int i=0; errs!=null && i<errs.length; i++) {
				sb.append(errs[i]);
				sb.append(NL);
			}
			System.err.println(sb);
        	throw new IllegalArgumentException(sb.toString());
        }
    }

    // Copies the wsdl with its imports into directory/name through WSDLUtility, then parses the
    // local copy to fill targetNamespace, serviceName and locationAddress. A name equal to the
    // text "null" is passed as no name.
    private String saveWsdl() throws Exception {
    	if(wsdlFile!=null) {
    		// already saved
    		return wsdlFile;
    	}
    	
    	String target=directory;
    	if(name!=null) {
    		target=directory + File.separatorChar + name;
    	}
    	
    	if(debug) {
            System.err.println("JaxwsClientGenerator.saveWsdl");
            System.err.println("\twsdl " + wsdl);
            System.err.println("\tdirectory " + directory);
            System.err.println("\ttarget " + target);
            System.err.println("\tname " + name);
    	}
        wsdlFile=WSDLUtility.saveWithImports(wsdl, target, "null".equals(name)? null : name);

        parseWsdl(wsdlFile);
        
        if(debug) {
            System.err.println("JaxwsClientGenerator wsdlFile " + wsdlFile);
            System.err.println("targetNamespace " + targetNamespace);
            System.err.println("serviceName " + serviceName);
            System.err.println("locationAddress " + locationAddress);
        }
        return wsdlFile;
    }

    // Reads only the top-level document and rejects more than two services. It takes the local
    // name of the first service the map yields and, from that service's first port, the location
    // of the first SOAP 1.1 or 1.2 address element. Without such an element, locationAddress keeps
    // its previous value.
    private void parseWsdl(String wsdlFile) throws Exception {
        WSDLFactory fact = WSDLFactory.newInstance();
        WSDLReader reader = fact.newWSDLReader();
        // do not follow imported documents
        reader.setFeature("javax.wsdl.importDocuments", false);
        
        Definition def = reader.readWSDL(wsdlFile);

        Map<QName, javax.wsdl.Service> services = def.getServices();

        int serviceNb = services.size();

        System.err.println("SERVICE-SIZE " + services.size());
        if (serviceNb > 2) {
            throw new WSDLException(WSDLException.OTHER_ERROR, "The specified WSDL contains more than 2 services definitions when we expected at most 2: one for WSRP 1 and one for WSRP 2.");
        }                
        
        targetNamespace = def.getTargetNamespace();

        Iterator iterator = services.keySet().iterator();
        if (iterator.hasNext()) {
            QName name = (QName) iterator.next();

            // Extract service infos
            serviceName = name.getLocalPart();
            javax.wsdl.Service service = services.get(name);
            Map<String,javax.wsdl.Port> ports = service.getPorts();
            Iterator iterator1 = ports.values().iterator();
            if (iterator1.hasNext()) {
                javax.wsdl.Port port = (javax.wsdl.Port) iterator1.next();
                String pn = port.getName();
                pn = pn.replace("_", "");

                List extensionElements = port.getExtensibilityElements();
                for (Object extension : extensionElements) {
                    if (extension instanceof SOAPAddress) {
                        SOAPAddress address = (SOAPAddress) extension;
                        locationAddress = address.getLocationURI();
                        break;
                    } else if (extension instanceof SOAP12Address) {
                        SOAP12Address address = (SOAP12Address) extension;
                        locationAddress = address.getLocationURI();
                        break;
                    }
                }
            }
        }
    }

    // A package given as the text "null" counts as none, so wsimport gets no -p and printSource
    // falls back to "main".
    public void generate() throws Throwable {
        if("null".equals(pkgName)) {
            pkgName=null;
        }
        saveWsdl();

        wsimport();

        String proxy=generateProxy();
        compile(proxy);
        
        generateServiceResource();
    }

    // Arguments are a name ("-" for none), the output directory and the WSDL location; fewer than
    // three fail with an index error, and debug output is always on.
    public static void main(String [] args) throws Throwable {
        JaxwsClientGenerator gen=new JaxwsClientGenerator();
        if(!"-".equals(args[0])) {
            gen.setName(args[0]);
        }
        gen.setDirectory(args[1]);
        gen.setWsdl(args[2]);

        gen.setDebug(true);

        gen.generate();
    }
}
