package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import sun.rmi.rmic.Main;

/**
 * zenvizo : freedom in implementation !
 * ====================================
 *
 * <p>This is a wrapper for underlying rmi compiler.
 * It's need  for generating RMI_Stubs.
 *
 * @see sun.rmi.rmic.Main
 */
public class Rmic {
	Main rmic;
	ByteArrayOutputStream out;
	String arguments[];
	boolean verbose=false;

/**
 * Rmic constructor.
 * @param destDir java.lang.String
 * @param keep boolean
 * @param isIIOP boolean
 * @param verbose boolean
 */
public Rmic(String destDir, boolean keep,boolean isIIOP,boolean verbose) {
	super();
	out= new ByteArrayOutputStream(1<<15);
	rmic= new Main(out, "");
	// Five slots: classpath flag and value, -d and value, and the last slot for the class name;
	// each option adds one.
	int i=5;
	if (keep) i++;
	if (verbose) i++;
	if (isIIOP) i++;
	arguments=new String[i];
	i=0;
	arguments[i++]="-classpath";
	arguments[i++]=new String(System.getProperty("java.class.path"));
	arguments[i++]="-d";
	arguments[i++]=destDir;
	if (isIIOP) arguments[i++]="-iiop";
	if (keep) arguments[i++]="-keepgenerated";
	if (verbose) {
		arguments[i++]="-verbose";
		this.verbose=true;
	}
}
/**
 * Rmic constructor.
 * @param destDir java.lang.String
 * @param keep boolean
 * @param isIIOP boolean
 */
public Rmic(String destDir, boolean keep,boolean isIIOP) {
	super();
	out= new ByteArrayOutputStream(1<<15);
	rmic= new Main(out, "");
	int i=5;
	if (keep) i++;
	if (isIIOP) i++;
	arguments=new String[i];
	i=0;
	arguments[i++]="-classpath";
	arguments[i++]=new String(System.getProperty("java.class.path"));
	arguments[i++]="-d";
	arguments[i++]=destDir;
	if (isIIOP) arguments[i++]="-iiop";
	if (keep) arguments[i++]="-keepgenerated";
}
/**
 * Compile ejb files
 * @param name java.lang.String
 */
public boolean compile(String name,String classPath) throws IOException {
	out.reset();
	// Index 1 holds the classpath value. Appending here is permanent, so repeated compile calls
	// with a classPath keep growing it.
	if (classPath!=null) arguments[1]=arguments[1]+File.pathSeparator+classPath;
	arguments[1]=arguments[1].replace('/',java.io.File.separatorChar);
	// The last slot is always replaced by the class to compile.
	arguments[arguments.length-1]=name;
	if (verbose) for (int i=0;i<arguments.length;i++) System.err.println("RMIC: arguments["+i+"]='"+arguments[i]+"'");
	return rmic.compile(arguments);
}
/**
 * Returns the compiler output lines, or null if there are none.
 * @return java.lang.String[]
 */
public String[] getErrors() {
	int len=out.toString().length();
	if (len==0) return null;
	char [] jcOut=new char[len];
	out.toString().getChars(0,len,jcOut,0);	
	
	BufferedReader in= new BufferedReader(new CharArrayReader(jcOut));
	ArrayList errors=new ArrayList();
	try {
		// Each line of the captured compiler output becomes one entry.
		while (in.ready()==true) {
			errors.add(in.readLine());
		}
	} catch (IOException e) {};
	len=errors.size();
	if (len==0) return null;
	String [] errs=new String[len];
	for (int i=0;i<len;i++) errs[i]=new String((String)errors.get(i));
	return errs;
}
/**
 * @param p java.lang.String
 */
void setClassPath(String p) {
	if (p==null) return;
	// Replaces, rather than appends to, any classpath that was previously added.
	arguments[1]=System.getProperty("java.class.path")+File.pathSeparator+p;
}
/**
 * @return java.lang.String
 */
public String getClassPath() {
	return arguments[1];
}
/**
 * @param p java.lang.String
 */
void setDestinationPath(String p) {
	// Index 3 holds the -d destination value.
	arguments[3]=p;
}
/**
 * @return java.lang.String
 */
public String getDestinationPath() {
	return arguments[3];
}
}
