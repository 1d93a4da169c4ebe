/*
 * Holds what the process generators share: application and EJB folder paths and names, all worked
 * out once in the constructor from a process and a base path, plus lists for generated artifacts.
 * Java package and class names come from GenUtility.toJavaName and are computed on first use, then
 * cached. toXml serialises a process through JavaXML, using formats that pair each listed tag name
 * with the activity or reporter-definition element.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zenvizo.convert.JavaXML;
import zenvizo.util.StringUtility;

public class GeneratorBase {
    
    /**
     * Each type is a different power of two, so types can be OR-ed into one mask; for example,
     * JMS_TYPE | EJB_TYPE is 0x03.
     */
    static final int JMS_TYPE = 0x01;
    static final int EJB_TYPE = 0x02;
    static final int MDB_TYPE = 0x04;
    static final int TIMER_TYPE = 0x08;
    static final int FORM_TYPE = 0x10;
    
    zenvizo.process.bpel.Process process;
    String serverUrl;
    String path;
    String appPath;
    String appName;
    String appMetaPath;
    String ejbPath;
    String ejbName;
    String ejbMetaPath;
    List ejbs;
    List javas;
    List jcas;
    List webs;
    private String packageName = null;
    private String javaName = null;
    
    public GeneratorBase(zenvizo.process.bpel.Process p, String path, String url) {
        process = p;
        // Only this.path gets the converted separators. appPath, and every path built from it,
        // uses the unconverted parameter and keeps any '/' it contains.
        this.path = path.replace('/', File.separatorChar);
        serverUrl = url;
        appName = process.getName();
        // With path "out" and process "Order", appPath is out/Order, appMetaPath is
        // out/Order/META-INF, and the EJB folders sit at out/Order/<ejbName> and its META-INF.
        appPath = path + File.separator + appName;
        appMetaPath = appPath + File.separator + "META-INF";
        ejbName = buildEjbName(process);
        ejbPath = appPath + File.separator + ejbName;
        ejbMetaPath = ejbPath + File.separator + "META-INF";
        ejbs = new ArrayList();
        javas = new ArrayList();
        jcas = new ArrayList();
        webs = new ArrayList();
    }
    
    public static String buildEjbName(zenvizo.process.bpel.Process process) {
        return buildEjbName(process.getName());
    }
    
    public static String buildEjbName(String nm) {
        // The EJB name is the Java form of the process name with "BpEjb" added.
        return GenUtility.toJavaName(nm) + "BpEjb";
    }
    
    /**
     * Built once and cached: the customer domain and a dot, when the domain is not empty, then the
     * Java name; domain "com.example" gives "com.example.<javaName>". Later changes to the process
     * do not update it.
     */
    String getPackageName() {
        if (packageName == null) {
            StringBuilder pkg = new StringBuilder();
            if (! StringUtility.isEmpty(process.getCustomerDomain())) {
                pkg.append(process.getCustomerDomain()).append(".");
            }
            pkg.append(getJavaName());
            packageName = pkg.toString();
        }
        return packageName;
    }
    
    String getJavaName() {
        if (javaName == null) {
            javaName = GenUtility.toJavaName(process.getName());
        }
        return javaName;
    }
    
    public static String toXml(zenvizo.process.bpel.Process proc) {
        // A null process gives null rather than an exception.
        if (proc == null) {
            return null;
        }
        JavaXML toxml = new JavaXML();
        // Each map-all entry pairs one tag name with the activity element, or for the three
        // reporter tags with reporter-definition.
        toxml.setFormat("allow-java-encodings=false");
        toxml.setFormat("map-all.assign=activity");
        toxml.setFormat("map-all.alert=activity");
        toxml.setFormat("map-all.compensate=activity");
        toxml.setFormat("map-all.empty=activity");
        toxml.setFormat("map-all.flow=activity");
        toxml.setFormat("map-all.invoke=activity");
        toxml.setFormat("map-all.pick=activity");
        toxml.setFormat("map-all.receive=activity");
        toxml.setFormat("map-all.reply=activity");
        toxml.setFormat("map-all.scope=activity");
        toxml.setFormat("map-all.sequence=activity");
        toxml.setFormat("map-all.switch=activity");
        toxml.setFormat("map-all.terminate=activity");
        toxml.setFormat("map-all.throw=activity");
        toxml.setFormat("map-all.transform=activity");
        toxml.setFormat("map-all.wait=activity");
        toxml.setFormat("map-all.while=activity");
        toxml.setFormat("map-all.bi-reporter=reporter-definition");
        toxml.setFormat("map-all.bam-reporter=reporter-definition");
        toxml.setFormat("map-all.execution-reporter=reporter-definition");
        toxml.setFormat("map-all.re-throw=activity");
        toxml.setFormat("map-all.for-each=activity");
        toxml.setFormat("map-all.if=activity");
        toxml.setFormat("map-all.repeat-until=activity");
        toxml.setFormat("map-all.trace=activity");
        toxml.setFormat("map-all.debug=activity");
        toxml.setFormat("map-all.call=activity");
        toxml.setFormat("map-all.execute=activity");
        return (String)toxml.convert(proc);
    }
}
