/*
 * Builds a client jar for a deployed EJB module by collecting the class files a client needs into
 * a temporary directory and then packing that directory into a jar. createClientJar picks the
 * beans from the EjbJar descriptor. For each bean it loads the web service endpoint, proxy,
 * handler proxies, home and remote types and passes them to copyClasses. copyClasses walks each
 * type's interfaces, stubs, superclasses, method signatures and fields, using needsCopy and a
 * shared list of copied names to skip platform packages and repeats. copyClass writes each class
 * file it finds in a directory or jar through save. When a web service endpoint is in a "zenvizo."
 * package, only its proxy class is copied.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;

/**
 * A utility to create a client jar.
 */
@ClassVersion(date = "17/12/2008",
    reason = "jar for JIM WebService")
public class ClientJar
{
      /** Package names to be skipped */
    public static final String[] noCopy = new String[] {
        "java.",
        "javax.",
        "org.",
        "sun.",
    };

      /** Extra classes copied for web service clients */
    public static final String[] extraWebClasses = new String[] {
        "zenvizo.server.MessageContextHandler",
        "zenvizo.server.JaxrpcMessageContext",
        "zenvizo.server.SerSOAPMessage",
        "zenvizo.server.SerAttachmentPart",
    };

    /**
     * Results of needsCopy: DONT skips the type, GOON walks its dependencies without copying it
     * (used for arrays), and DOIT copies its class file and then walks on.
     */
    public static final int DONT=-1,
        GOON=0,
        DOIT=1;

    /**
     * Parse an EJB deployed to determine classes required and
     * collect these classes into a client jar
     * @param jar The EjbJar descriptor
     * @param name The name of the client jar expected
     * @param where Directory where the client jar is written
     * @param web true if this is a WebService deployment
     */
    public static void createClientJar(EjbJar jar,
        String name, String where, boolean web)
        throws Exception {
        // Same as the five-argument form with tracing off.
        createClientJar(jar, name, where, web, false);
    }

    /**
     * Parse an EJB deployed to determine classes required and
     * collect these classes into a client jar
     * @param jar The EjbJar descriptor
     * @param name The name of the client jar expected
     * @param where Directory where the client jar is written
     * @param web true if this is a WebService deployment
     * @param debug true to trace the work on System.err
     */
    public static void createClientJar(EjbJar jar,
        String name, String where, boolean web, boolean debug)
        throws Exception {

        // Set true for each bean and cleared when that bean's web service endpoint is in a
        // "zenvizo." package.
        boolean needsAll=true;
        EnterpriseBeans entb=jar.getEnterpriseBeans();
        // Beans to process: for a web service deployment, only stateless session beans; otherwise
        // every session and entity bean.
        ArrayList beans=new ArrayList();

        Session[] sess=entb.getSession();
        if(sess!=null){
            for(int i=0; i<sess.length; i++ ){
                if(!web || "Stateless".equals(sess[i].getSessionType()) )
                    beans.add(sess[i]);
            }
        }

        if(!web){
            Entity[] entity=entb.getEntity();
            if(entity!=null){
                for(int i=0; i<entity.length; i++ ){
                    beans.add(entity[i]);
                }
            }
        }

        // Names of classes already copied, shared by every copyClasses call, so each class is
        // written once and cycles between types end.
        ArrayList copied=new ArrayList();
        String tmp=System.getProperty("java.io.tmpdir");
        StringBuffer sbt=new StringBuffer(tmp);
        if(!tmp.endsWith(File.separator)) sbt.append(File.separator);
        // The temp directory is the jar name without ".jar" below java.io.tmpdir, and name gets
        // ".jar" added if it lacks it; with tmpdir "/tmp", both "cli" and "cli.jar" give
        // "/tmp/cli/" and "cli.jar".
        if(name.endsWith(".jar")){
            sbt.append(name.substring(0,name.length()-4));
        }else{
            sbt.append(name);
            name+=".jar";
        }
        sbt.append(File.separator);

        // Forward slashes become the platform separator so that copyClass can append package paths
        // directly.
        String tmpCli=sbt.toString().replace('/',File.separatorChar);
        if(debug) System.err.println("ClientJar temp "+tmpCli);

        int sz=beans.size();
        for(int i=0; i<sz; i++ ){    // add beans
            Bean bean=(Bean)beans.get(i);
            needsAll=true;
            if(debug) System.err.println("ClientJar bean "+bean.getEjbName());


            if( bean instanceof Session && web){
                String srvEndp=((Session)bean).getServiceEndpoint();
                String jpath=null;
                if(debug) System.err.println("ClientJar endpoint "+srvEndp);

                // A "zenvizo." endpoint means only the proxy class is copied, with its descriptor
                // path fixed below DeployDescriptor.zenvizoBase; the full class walk is turned off.
                if(srvEndp!=null 
                    && srvEndp.startsWith("zenvizo.") 
                    && web) {
                    needsAll=false;
                    StringBuilder sb=new StringBuilder(DeployDescriptor.zenvizoBase);
                    sb.append(File.separatorChar).append("jim");
                    sb.append(File.separatorChar).append("ejb");
                    sb.append(File.separatorChar).append("META-INF");
                    jpath=sb.toString();
                }

                if(debug)
                    System.err.println("ClientJar endpoint "+srvEndp
                        +" needsAll "+needsAll);

                if(srvEndp!=null){
                    // A missing endpoint class throws ClassNotFoundException out of this method,
                    // so no jar is written at all.
                    Class clSrvEndp=loadClass(srvEndp);
                    if(needsAll){
                        copyClasses(clSrvEndp, tmpCli, copied, debug, needsAll);
                    }

                    // The proxy is the endpoint name plus "WebService". It is copied even when
                    // needsAll is false, and in that case it is the only class written for this
                    // bean.
                    Class clEjbProxy=loadClass(srvEndp+"WebService");
                    if(debug)
                        System.err.println("ClientJar proxy "+clEjbProxy);
                    copyClasses(clEjbProxy, tmpCli, copied, debug, needsAll);

                    // Other endpoints read webservices.xml from the location their endpoint class
                    // was loaded from.
                    if(jpath==null)
                        jpath=DeployDescriptor.getClassPath(clSrvEndp);

                    if( needsAll ){         // skip for JIM JAR file
                        try {
                            // Each handler listed in webservices.xml has a proxy, its class name
                            // plus "WebService", which is copied too; any failure in this block is
                            // printed, and the bean's home and remote are still processed.
                            Webservices ws=(Webservices)DeployDescriptor.load(null,
                                jpath, "webservices.xml");
                            WebserviceDescription[] wsd=
                                ws.getWebserviceDescription();

                            if(wsd!=null){
                            for(int wi=0; wi<wsd.length; wi++){
                            PortComponent[] pc=wsd[wi].getPortComponent();
                            if(pc!=null){
                            for(int wj=0; wj<pc.length; wj++){
                            Handler[] ha=pc[wj].getHandler();
                            if(ha!=null) {
                            for(int wk=0; wk<ha.length; wk++){

                                String hc=ha[wk].getHandlerClass()+"WebService";
                                try {
                                    Class hp=loadClass(hc);
                                    copyClasses(hp, tmpCli, copied, debug, needsAll);
                                } catch (Exception hpx) {
                                // retry in the package of the service endpoint
                                    int dot=srvEndp.lastIndexOf(".");
                                    String hc2=srvEndp.substring(0,dot);
                                    dot=hc.lastIndexOf(".");
                                    hc=hc2+hc.substring(dot);

                                    try {
                                        Class hp=loadClass(hc);
                                        copyClasses(hp, tmpCli, copied, debug, needsAll);
                                    }catch(Exception hpx2){
                                        // A handler proxy missing under both names is printed and
                                        // skipped, and the remaining handlers are still tried.
                                        hpx2.printStackTrace();
                                    }
                                }
                            } // next handler
                            }}}}}
                        }catch(Exception x){
                            x.printStackTrace();
                        }
                    }
                }
            }

            String home=bean.getHome();
            if(debug && needsAll) System.err.println("ClientJar home "+home);

            // Home and remote types bring in their stubs and signature types through copyClasses;
            // both are skipped for a zenvizo endpoint.
            if(home!=null && needsAll){
                Class clHome=loadClass(home);
                copyClasses(clHome, tmpCli, copied, debug, needsAll);
            }

            String remote=bean.getRemote();
            if(debug && needsAll) System.err.println("ClientJar remote "+remote);
            if(remote!=null && needsAll){
                Class clRemote=loadClass(remote);
                copyClasses(clRemote, tmpCli, copied, debug, needsAll);
            }
            if(web && needsAll) {  // add extra classes if needed
                // These are copied with copyClass alone, so they are neither walked for
                // dependencies nor added to copied.
                String jcli=where+File.separator+"zenvizo-websvc-cli.jar";
                if(!new File(jcli).exists()) {
                    // only when the web service client jar is not present
                    for(int j=0; j<extraWebClasses.length; j++){
                        if(debug)
                            System.err.println("ClientJar extra "+extraWebClasses[j]);
                        Class extra=loadClass(extraWebClasses[j]);
                        copyClass(extra, tmpCli, debug);
                    }
                }
            }
        }

        String jarFile=where+File.separator+name;
        // The jar path is where plus name, and the whole temp tree built above is handed to
        // JarUtility.CreateJar.
        JarUtility.CreateJar(jarFile,tmpCli);
        if(debug) System.err.println("ClientJar jar "+jarFile
        +" from "+tmpCli
        +" exists "+(new File(jarFile).exists()));
    }

    /**
     * Copies cl and, when needsAll is set, every type it depends on, depth first; with needsAll
     * false, only cl itself can be written.
     */
    static void copyClasses(Class cl, String dest, List copied,
        boolean debug, boolean needsAll ) throws Exception {
        
        switch (needsCopy(cl, copied)){ // skip primitives and classes already copied

        case DONT:
            return;

        // DOIT records the name before copying, so recursive calls that reach cl again stop at
        // DONT, and then it falls through into GOON to walk the dependencies.
        case DOIT:
            copied.add( cl.getName() );
            copyClass(cl, dest, debug);

        case GOON:
            break;
        }

        if(needsAll){   // but for JIM, just the obvious !!!
            // getInterfaces returns only the direct interfaces; the recursion reaches the deeper
            // levels.
            Class intf[]=cl.getInterfaces(); // all level of interface
            if(intf!=null) {
                for( int i=0; i<intf.length; i++) {
                    copyClasses(intf[i], dest, copied, debug, needsAll);
                }
            }
        }

        if(needsAll && cl.isInterface()) {  // so RMI stubs !
            Class stub;
            String clName=cl.getName();

            // Each stub name is tried in turn and a missing stub is ignored, so an interface can
            // bring in zero to three stubs.
            try {
                stub=loadClass(clName+"_JRMP_Stub");
                copyClasses(stub, dest, copied, debug, needsAll);
            } catch (Exception e) {}

            try {
                stub=loadClass(clName+"_IIOP_Stub");
                copyClasses(stub, dest, copied, debug, needsAll);
            } catch (Exception e) {}

            try {
                stub=loadClass(clName+"AcpStub");
                copyClasses(stub, dest, copied, debug, needsAll);
            } catch (Exception e) {}

            return; // no other classes as it is an interface
        }

        if(!needsAll) return;
        // Arrays carry the walk through their component type; for a class, each superclass up to
        // Object is walked, and Object itself is skipped by needsCopy.
        if(cl.isArray()) {    // arrays: follow the component type
            Class c=cl.getComponentType();
            copyClasses(c, dest, copied, debug, needsAll); // component is proxy for hierarchy
        }else{
            Class scl=cl;
            while ( (scl=scl.getSuperclass()) != null){ // hierarchy
                copyClasses(scl, dest, copied, debug, needsAll);
            }
        }
        // Only methods declared in cl are read, because inherited ones are reached through the
        // superclass walk above.
        Method mt[]=cl.getDeclaredMethods();
        if(mt!=null){
            for(int i=0; i < mt.length; i++) {  //return and parameters
                Class ret=mt[i].getReturnType();
                copyClasses(ret, dest, copied, debug, needsAll);

                Class pars[]=mt[i].getParameterTypes();
                for(int j=0; j<pars.length; j++ ) {
                    copyClasses(pars[j], dest, copied, debug, needsAll);
                }
            }
        }

        // Declared fields include private and static ones, so their types are copied as well.
        Field fld[]=cl.getDeclaredFields(); // all fields
        if(fld!=null){
            for(int i=0; i<fld.length; i++){
                Class c=fld[i].getType();
                copyClasses(c, dest, copied, debug, needsAll);
            }
        }
    }

    // copies the class file of cl below dir, from a directory or a jar
    static void copyClass(Class cl,String dir,boolean debug)
    throws Exception {
        String c=null, d=null, n=null, r=null;
        if(debug) System.err.println("ClientJar real copy "+cl.getName()+" to "+dir);
        String className=cl.getName();
        // Only location strings starting with "file:" or "jar:file:" are handled; for any other
        // form, nothing is copied.
        String x=DeployDescriptor.getClassPath(cl);
        byte[] buff;
        
        if(x.startsWith("file:")){
            // For "a.b.C" with location "file:/w/classes/", this gives c "/w/classes/a/b/C", d
            // "/w/classes/a/b", n "C.class", and r is dir plus "a/b" in platform separators.
            c=x.substring(5)+className.replace('.',File.separatorChar);
            d=c.substring(0,c.lastIndexOf(File.separator));
            n=c.substring(c.lastIndexOf(File.separator)+1)+".class";
            buff=FileContent.getResourceContent(d,n,null);
            r=dir+className.substring(0,className.lastIndexOf('.'))
                .replace('.',File.separatorChar);
            save(buff,n,r);
        }else if(x.startsWith("jar:file:")){
            // The prefix and the last two characters are cut off, so "jar:file:/lib/x.jar!/"
            // yields "/lib/x.jar"; the entry name uses "/" as jar entries do.
            d=x.substring(9,x.length()-2);
            n=className.replace('.','/')+".class";
            buff=JarUtility.getContent(d,n);
            r=dir+className.substring(0,className.lastIndexOf('.')).replace('.','/');
            c=n.substring(n.lastIndexOf('/')+1);
            save(buff,c,r);
        }

    }

    /**
     * The noCopy check runs last and overrides every other result, so "java.lang.String" gives
     * DONT even on its first visit; array names begin with "[", so no prefix matches them and they
     * keep GOON.
     */
    static int needsCopy(Class cl, List copied){
        int ret=DOIT;
        if(cl.isPrimitive()) ret=DONT;
        else if(cl.isArray()) ret=GOON ;
        else if(copied.contains(cl.getName())) ret=DONT;
        String name=cl.getName();
        for(int i=0; i<noCopy.length; i++){
            if(name.startsWith(noCopy[i])){
                ret=DONT;
                break;
            }
        }
        return ret;
    }

    /**
     * Uses the thread context class loader, or ClientJar's own loader when the thread has none.
     */
    static Class loadClass(String name) throws ClassNotFoundException {

        ClassLoader cload=Thread.currentThread().getContextClassLoader();
        if(cload==null) cload=ClientJar.class.getClassLoader();

        return cload.loadClass(name);
    }

    /**
     * Writes content to d/name and creates missing directories. A String is written in the
     * platform default charset, a byte array as is, null gives an empty file, and any other type
     * throws IllegalArgumentException.
     */
    static void save(Object content, String name, String d)
    throws IOException {
        File dir = new File(d.replace('/',File.separatorChar));
        if(!dir.exists()) dir.mkdirs();
        FileOutputStream fos = new FileOutputStream(new File(dir, name));
        if(content instanceof String) {
            fos.write( ((String)content).getBytes());
        } else if (content instanceof byte[]) {
            fos.write( (byte[]) content);
        } else {
            if(content != null)
                throw new IllegalArgumentException
                    (content.getClass().getName() + ": unsupported" );
        }
        fos.flush();
        fos.close();
    }


    public static void createAxisJar(String dir, String name, String where) throws Exception {

        String tmp=System.getProperty("java.io.tmpdir");
        StringBuffer sbt=new StringBuffer(tmp);
        if(!tmp.endsWith(File.separator)) sbt.append(File.separator);
        if(name.endsWith(".jar")){
            sbt.append(name.substring(0,name.length()-4));
        }else{
            sbt.append(name);
            name+=".jar";
        }
    }

}
