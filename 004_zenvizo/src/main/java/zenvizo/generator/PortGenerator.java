/*
 * Builds a JCA resource adapter archive from an existing rar file. main reads the options into a
 * PortGenerator, builds a class path for compiling and calls process. process fills in defaults
 * from the connection factory name in enable and writes the input, output and port sources in
 * generateBean. It then compiles them, unpacks the source rar into the temporary directory,
 * deletes three vendor descriptors, rewrites ra.xml and packs the result through makeJar. The
 * setters only store values in fields inherited from CodeGenerator, so they must all be called
 * before process reads them; cfName in particular feeds the resource reference, the default names
 * and the jar name.
 */
package zenvizo.generator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringParser;

/**
* This object manage JCA Port generation.
**/
@ClassVersion(
    date={"26/04/2010", "22/01/2013"}, 
    reason={"add generateInputClass", "repositoryName (version 46)"}
)
public class PortGenerator extends CodeGenerator {

    private	String earName;

    // Turns command-line options into setter calls and then runs process with a class path taken
    // from the current class loaders; any bad option prints usage and stops before processing.
    public static void main(String args[]) throws Exception {
        DeployDescriptor.setXCatalog(null);
        if (args.length == 0) {
            usage();
            return;
        }
        System.err.println("args.length:<" + args.length + ">");
        System.err.println("args[args.length-1]:<" + args[args.length-1] + ">");
        // The last argument is always taken as the rar file, and no ear file is given.
        PortGenerator ag = new PortGenerator(new File(args[args.length-1]), null);
        // An option that takes a value needs i < args.length-2 so that its value is never the rar
        // path; with args -b Foo x.rar, i=0 consumes Foo, but with -b x.rar the option falls
        // through to the usage branch.
        for (int i = 0; i < args.length-1; i++) {
            if (args[i].equals("-b") && i < args.length-2) {
                ag.setBeanName(args[++i]);
            } else if (args[i].equals("-c") && i < args.length-2) {
                ag.setConnectionFactoryName(args[++i]);
            } else if (args[i].equals("-cn") && i < args.length-2) {
                ag.setOutputClassName(args[++i]);
            } else if (args[i].equals("-m") && i < args.length-2) {
                ag.setMethodName(args[++i]);
            } else if (args[i].equals("-p") && i < args.length-2) {
                ag.setPackageName(args[++i]);
            } else if (args[i].equals("-j") && i < args.length-2) {
                ag.setJndiName(args[++i]);
            } else if (args[i].equals("-o") && i < args.length-2) {
                ag.setOperation(args[++i]);
            } else if (args[i].equals("-to") && i < args.length-2) {
                ag.setExecutionTimeOut(Integer.parseInt(args[++i]));
            } else if (args[i].equals("-t") && i < args.length-2) {
                ag.setGenerate(Integer.parseInt(args[++i]));
            } else if (args[i].equals("-f")) {
                ag.setFullName(true);
            } else if (args[i].equals("-d")) {
                ag.setDebug(true);
            } else if (args[i].equals("-nsq")) {
                ag.setDisplaySqName(false);
            } else if (args[i].equals("-O")) {
                // -O consumes the argument after it without using it.
                i++; // ignore 
            } else {
                System.err.println(":<" + args[i] + ">");
                usage();
                return;
            }
        }
        try {
            StringBuffer clp = new StringBuffer();
            // Falls back to the java.class.path property if the context class loader is not a
            // URLClassLoader.
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            URLClassLoader cl = ctx instanceof URLClassLoader ? (URLClassLoader) ctx : null;
            if (cl == null) {
                clp.append(System.getProperty("java.class.path"));
            } else if (cl.getParent() instanceof URLClassLoader) {
                URLClassLoader parent = (URLClassLoader) cl.getParent();
                URL[] urls = parent.getURLs();
                for (int i = 0; i < urls.length; i++) {
                    if (i > 0) {
                        clp.append(File.pathSeparator);
                    }
                    // Takes the decoded path of each URL, which turns a "file:" URL into a plain path.
                    // A URL with any other scheme gives a broken entry.
                    clp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
                }
            }
            // Each context loader URL gets a separator in front, after the parent entries or the
            // java.class.path value.
            URL[] urls = cl == null ? new URL[0] : cl.getURLs();
            for (int i = 0; i < urls.length; i++) {
                clp.append(File.pathSeparator);
                clp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
            }
            ag.process(clp.toString());
			if (ag.generate != GENERATE_PORT)
				return;
        } catch (IllegalArgumentException e) {
            // Only a duplicate field message gets the hint to rerun with -f, which turns on full
            // names; any other argument error prints a stack trace.
            if (e.getMessage().indexOf("duplicate field") > 0) {
                System.err.println(e.getMessage());
                System.err.println("Try with -f option");
                return;
            }
            e.printStackTrace();
        }
    }

    static void usage() {
        System.err.println("usage: PortGenerator [OPTION] rar_file");
        System.err.println("where options are :");
        System.err.println("  -c <connectionFactoryName>");
        System.err.println("  -j <jndiName>");
        System.err.println("  -b <beanName>");
        System.err.println("  -o <operation[,operation]>");
        System.err.println("  -p <packageName>");
        System.err.println("  -to <Execution TimeOut>");
        System.err.println();
        System.err.println("  -cn <output ClassName> (if no operation)");
        System.err.println("  -m <methodName> (if no operation)");
        System.err.println("  -f (fullName)");
        System.err.println("  -nsq (Do not Display SQ Name)");
        System.err.println("  -d (debug)");
    }

    // Starts in GENERATE_PORT mode; the -t option replaces it through setGenerate.
    public PortGenerator(File rarFile, File earFile) throws IOException {
        super(rarFile, earFile);
        this.generate = GENERATE_PORT;
    }

    /**
    * define package name of generated classes
    **/
    public void setPackageName(String pkg) {
        // The name is accepted only if validJavaIdentifier returns it unchanged; the package names
        // that enable derives from cfName or beanName go through the same check.
        String s = validJavaIdentifier(pkg);
        if (!s.equals(pkg))
            throw new IllegalArgumentException(pkg + ": invalid package name");
        packageName = pkg;
    }

    public String getPackageName() {
        return packageName;
    }
     
    public void setConnectionFactoryName(String name) {
        cfName = name;
    }

    public void setBeanName(String name) {
        beanName = name;
    }

    public void setMethodName(String name) {
        methodName = name;
    }

    public void setOutputClassName(String name) {
        outputClassName = name;
    }

    public String getOutputClassName() {
        return outputClassName;
    }

    public void setGenerate(int type) {
        generate = type;
    }

    public void setExecutionTimeOut(int timeOut) {
        executionTimeOut = timeOut;
    }

    public void setResRefName(String name) {
        resRefName = name;
    }

    public void setJndiName(String name) {
        jndiName = name;
    }

    public void setFullName(boolean flag) {
        fullName = flag;
    }
 
    public void setSortDisplay(boolean flag) {
        sortDisplay = flag;
    }

    public void setDisplayEmptyFields(boolean flag) {
        displayEmptyFields = flag;
    }

    public void setDisplaySqName(boolean flag) {
        displaySqName = flag;
    }

    public void setDebug(boolean flag) {
        debug = flag;
    }

    public void setBeanDir(String dir) {
        beanDir = dir;
    }

    public void setOperation(String operation) {
        // Splits the list on commas with StringParser and keeps the tokens, in order, as
        // requiredOperations.
        StringParser sp = new StringParser(operation, ",");
        ArrayList l = new ArrayList();
        while (sp.hasMoreTokens()) { 
            l.add(sp.nextToken());
        }
        requiredOperations = (String[]) l.toArray(new String[l.size()]);
    }

    public void setOutputDirectory(String dir) {
        outputDirectory = dir;
        // A trailing separator is added so file names can be appended directly, and the directory
        // is created at once.
        if (!outputDirectory.endsWith(File.separator))
            outputDirectory += File.separator;
        File tmp = new File(outputDirectory);
        tmp.mkdirs();
    }

    public void setKeepSpaces(boolean keepSpaces) {
        this.keepSpaces = keepSpaces;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public boolean process() throws IOException {
        return process(null);
    }

    public boolean process(String classPath) throws IOException {
		// repositoryName falls back to cfName only when unset, while resRefName is always
		// recomputed; cfName myCf gives eis/myCf.
		if (repositoryName == null)
			repositoryName = cfName;
        resRefName = "eis/" + cfName;
        // load must run before enable, which calls setInOut, and before generateBean, which reads
        // the operation maps.
        load();
        enable();
		if (debug)
       		System.err.println("generateBean...");
        generateBean();
		if (debug)
	       	System.err.println("compileClass...");
        // A failed compile returns false before the rar is unpacked or any file is removed.
        if (!compileClass(classPath, true))
            return false;
        JarUtility.ExplodeJar(srcRar, tmpDirectory, false);
        String metaPath = tmpDirectory + "META-INF";
        File meta = new File(metaPath.replace('/', File.separatorChar));
        // The oc4j, weblogic and jacl descriptors from the source rar are deleted, so they do not
        // go into the new archive.
        File file = new File(meta, "oc4j-ra.xml");
        if (file.exists())
            file.delete();
        file = new File(meta, "weblogic-ra.xml");
        if (file.exists())
            file.delete();
        file = new File(meta, "wasjbinst.jacl");
        if (file.exists())
            file.delete();
        file = new File(meta, "ra.xml");
        // ra.xml is parsed into a Connector, given upperFirst(cfName) as its display name and
        // saved back before packing.
        byte[] buff = FileContent.getContent(file);
        Connector conn = (Connector) xj.convert(buff, new Connector());
        conn.setDisplayName(upperFirst(cfName));
        String xml = FileUtility.ToStdXml(conn);
        saveXml(xml, "ra.xml", false);
        // The temporary and archive directories are removed only after the jar has been built.
        makeJar(jarName);
        FileUtility.RemoveDirectory(tmpDirectory, true);
        FileUtility.RemoveDirectory(archDirectory, true);
        return true;
    }

    public String getEarName() {
        return earName;
    }

    public String getJarName() {
        return jarName;
    }

    
    void enable() {
		if (debug)
        	System.err.println("enable...");
        // setInOut runs first, and each default below fills a field only while it is still null,
        // so values set through the setters win. With no bean name, the bean name, bean directory
        // and package all come from cfName. jarName is always upperFirst(cfName) followed by .rar.
        setInOut();
        if (appName == null) {
            if (beanName == null)
                appName = "App" + upperFirst(cfName);
            else
                appName = "App" + upperFirst(beanName);
        }
        if (beanName == null) {
            beanName = upperFirst(cfName);
                if (beanDir == null)
                    beanDir = lowerFirst(cfName);
            if (packageName == null)
                setPackageName(validJavaIdentifier(lowerFirst(cfName)));
        }
        if (jndiName == null)
            jndiName = cfName;
        if (packageName == null)
            setPackageName(validJavaIdentifier(lowerFirst(beanName)));
        if (beanDir == null)
            beanDir = lowerFirst(cfName);
        jarName = upperFirst(cfName) + ".rar";
    }

    void generateBean() {
        // Each operation gets an input class named className plus Input, and an output class only
        // when it has more than one output entry. className is outputClassName when hasOperations
        // is false, otherwise upperFirst(oper) followed by Record.
        for (Iterator it = operations.keySet().iterator(); it.hasNext(); ) {
            String oper = (String) it.next();
            ArrayList in = (ArrayList) operInput.get(oper);
            ArrayList out = (ArrayList) operOutput.get(oper);
            HashMap ma = (HashMap) mapArray.get(oper);
            String className;
            if (!hasOperations)
                className = outputClassName;
            else
                className = upperFirst(oper) + "Record";
            saveCode(generateInputClass(className, in, ma), className + "Input");
            if (out.size() > 1) {
                if (!hasOperations)
                    className = outputClassName;
                else
                    className = upperFirst(oper) + "Record";
                saveCode(generateOutputClass(className, out, ma), className);
            }
        }
        // One port class, named beanName plus Port, is saved after all operations.
        saveCode(generateJavaPort(), beanName + "Port");
    }

	void makeJar(String jar) throws IOException {
		// Builds the jar from tmpDirectory, then moves it into outputDirectory when both the jar
		// path and outputDirectory are set.
		String jarPath = makeArchive(tmpDirectory, jar);
		if (jarPath != null && outputDirectory != null) {
			File srcFile = new File(jarPath);
			File outputDir = new File(outputDirectory);
			boolean doMove = true;
			// The jar stays where it is when the output path is a file, cannot be created, or is
			// already the jar's directory, compared by canonical paths.
			if (! outputDir.exists())
				doMove = outputDir.mkdirs();
			else if (outputDir.isFile())
				doMove = false;
			else if (srcFile.getCanonicalFile().getParentFile().equals(outputDir.getCanonicalFile()))
				doMove = false;
			if (doMove) {
				try {
					FileUtility.CopyFile(srcFile, outputDir, true);
					FileUtility.DeleteFile(srcFile, false);
				} catch (Exception e) {
				}
			}
		}
		// The temporary directory is cleared whether or not the jar was moved.
		clearDirectory(tmpDirectory);
	}

    // Packs every file listed under srcDir into a jar named name, with srcDir as the base; makeJar
    // treats a null path as nothing to move.
    String makeArchive(String srcDir, String name) throws IOException {
        ArrayList l = FileUtility.listFiles(srcDir); 
        return JarUtility.CreateJar(name, l, srcDir);
    }

}
