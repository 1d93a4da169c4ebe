/*
 * Command-line tool that turns version beans into XML with JavaXML. Without arguments it prints
 * the current ZenvizoVersionBean to standard error; -f and -path write that XML to a file instead.
 * -c compares the current version with one stored in a file, and -diff reads two stored files back
 * into beans with XMLJava and compares them through ZenvizoVersionBean.diff. A difference is
 * printed as XML, and a null result is reported as the same version.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
 * A utility bean giving access to zenvizo version.
 */
public class VersionBrowser {

    public static ZenvizoVersionBean getZenvizoVersion() {
        return ZenvizoVersionBean.createZenvizoVersionBean();
    }

    public static JarVersionBean getJarVersion(String name) {
        return JarVersionBean.createJarVersionBean(name);
    }

    /**
     * Dispatches on args[0]; a first argument that matches none of the options runs no branch and
     * prints nothing.
     */
    public static void main(String[] args) throws Exception {
        JavaXML conv = new JavaXML();
        // The same converter and its class-comments=false format serve every option below.
        conv.setFormat("class-comments=false");
        if (args.length==0) {
            ZenvizoVersionBean jvb = getZenvizoVersion();
            System.err.println(conv.convert(jvb));
        } else if (args[0].equals("-f")) {
            // Option -f needs a directory argument; the file is always named zenvizo-version.xml
            // inside it.
            StringBuilder sb = new StringBuilder(args[1]);
            sb.append(File.separatorChar);
            sb.append("zenvizo-version.xml");
            System.err.println("Generating version file "+sb.toString());
            ZenvizoVersionBean jvb = getZenvizoVersion();
            File fout=new File(sb.toString());
            PrintWriter out = new PrintWriter(new FileWriter(fout));
            out.print(conv.convert(jvb));
            out.close();
        } else if (args[0].equals("-path")) {
            // System property references in the path are expanded before the version placeholders
            // are replaced.
            String fileName=StringUtility.parseSystemProperty(args[1]);
            ZenvizoVersionBean jvb = getZenvizoVersion();
            int pos;
            // Every %V is replaced by the zenvizo version and every %v by the version, so a name
            // like lib-%v.xml carries the version.
            while ((pos=fileName.indexOf("%V"))!=-1) {
                fileName=fileName.substring(0,pos)+jvb.getZenvizoVersion()+fileName.substring(pos+2);
            }
            while ((pos=fileName.indexOf("%v"))!=-1) {
                fileName=fileName.substring(0,pos)+jvb.getVersion()+fileName.substring(pos+2);
            }
            System.err.println("Generating version file "+fileName);
            File fout=new File(fileName);
            PrintWriter out = new PrintWriter(new FileWriter(fout));
            out.print(conv.convert(jvb));
            out.close();
        } else if (args[0].equals("-c")) {
            System.err.println("Comparing current version with those specified in parameter file...");
            // A missing parameter file ends the process with exit status 1.
            if (args.length<2) {
                System.err.println("Error : missing parameter file");
                System.exit(1);
            }
            ZenvizoVersionBean jvb = getZenvizoVersion();
            // The stored file is read as bytes, turned into text with the platform charset, and
            // passed to diff as that text.
            String wrapVers=new String(FileContent.getContent(args[1]));
            ZenvizoVersionDiff vd=jvb.diff(wrapVers);
            if (vd!=null) {
                System.err.println(conv.convert(vd));
            } else {
                System.err.println("Same version "+jvb.getVersion());
            }
        } else if (args[0].equals("-diff")) {
            System.err.println("Comparing specified versions...");
            // Option -diff needs two files; both are parsed with classes looked up in zenvizo.util.
            if (args.length<3) {
                System.err.println("Error : missing parameter file");
                System.exit(1);
            }
            String wrapVers1=FileContent.getContentAsString(args[1]);
            String wrapVers2=FileContent.getContentAsString(args[2]);

            XMLJava conv1 = new XMLJava();
            conv1.setFormat("package.1=zenvizo.util");
            // Each file gets its own XMLJava with package.1 set to zenvizo.util, and a new empty
            // bean is passed as the target of the conversion.
            ZenvizoVersionBean jvb=(ZenvizoVersionBean)conv1.convert(wrapVers1,new ZenvizoVersionBean());
            System.err.println("ZenvizoVersionBean OK from file "+args[1]);
            conv1 = new XMLJava();
            conv1.setFormat("package.1=zenvizo.util");
            ZenvizoVersionBean jvb2=(ZenvizoVersionBean)conv1.convert(wrapVers2,new ZenvizoVersionBean());
            System.err.println("ZenvizoVersionBean OK from file "+args[2]);
            // A null diff means no difference, and the message then shows the first file's
            // version.
            ZenvizoVersionDiff vd=jvb.diff(jvb2);
            if (vd!=null) {
                System.err.println(conv.convert(vd));
            } else {
                System.err.println("Same version "+jvb.getVersion());
            }
        }
    }
}
