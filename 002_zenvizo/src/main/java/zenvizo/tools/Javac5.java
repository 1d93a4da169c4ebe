/*
 * Wraps the JDK's javax.tools compiler so that a single source file can be compiled with an option
 * list built from system properties and adjusted by setters. Each constructor fills the parameters
 * array, putting -classpath and its value in the first two slots, where compile expects them, then
 * buildCompiler obtains the compiler and a file manager. compile resolves the file name against a
 * shell-like current directory held in path, which cd changes and list reads. It runs the task
 * with all output captured in an in-memory buffer. parseOutput then sorts that output into errors,
 * written files and parsed files for the getters.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import zenvizo.util.ClassVersion;

/**
 * Compilation d'une classes Java avec le compilateur jdk
 */
@ClassVersion(date={"15/11/2013","08/03/2019","26/04/2019"},reason={"getCompiler() + checkURLClassPath()","If no compiler an Exception is thrown with an explanatory message.", "Added -proc:none ro supress the warning Note: CAL10NAnnotationProcessor 0.8.1 initialized, from annotation processor."})
public class Javac5
{
	JavaCompiler compiler;
	StandardJavaFileManager fileManager;
	// Receives the compiler's diagnostics and verbose messages through pw; it is reset at the
	// start of each compile and read by parseOutput.
	ByteArrayOutputStream out;
	// Current directory for relative source names, kept with a trailing separator and changed by
	// cd.
	String path="./";
	// Compiler options; null entries are placeholders that compile skips. Index 1 must hold the
	// class path value, since compile reads and rewrites it there.
	String[] parameters;
	boolean veryVerbose=false;
	boolean verbose;
	PrintWriter pw;
	// These three lists are filled by parseOutput from the last compile's output and cleared at
	// the next one.
	ArrayList errors = new ArrayList();
	ArrayList wrote = new ArrayList();
	ArrayList parsed = new ArrayList();
	int compilerVersion =5;
	String targetVersion;
	// When non-null, this manager is used for the compile task instead of fileManager.
	JavaFileManager  javaFileManager;
	boolean debug;
	CheckJnlpCache checkJnlpCache = new CheckJnlpCache();
	
	public Javac5()
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));
		// Five slots plus two for a SOURCEPATH property; only the class path and source path are
		// set, and the remaining slots stay null.
		int nbOpt=5;
		int i=0;
		String srcp= System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt+=2;
		
		out = new ByteArrayOutputStream(32768);
		pw = new PrintWriter(out);
		parameters = new String[nbOpt];
		parameters[i++]="-classpath";
	    parameters[i++]=System.getProperty("java.class.path");
		if (srcp != null)
		{
			parameters[i++]="-sourcepath";
			parameters[i++]=srcp;
		}
		
		buildCompiler();
	}
	
	/**
	 * With a default CLASSPATH
	 * @param verbose -
	 * @param deprecation -
	 * @throws IOException -
	 */
	public Javac5(boolean verbose,boolean deprecation)
	throws IOException
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));
		this.verbose=verbose;
		// Five base slots cover -classpath, its value and -proc:none, and each enabled flag or
		// defined property adds its own slots. Example: verbose and deprecation with no properties
		// and no DEBUG_CACHE give 7 slots, 5 filled and 2 left null.
		int nbOpt=5;
		int i=0;
		if (verbose) nbOpt++;
		if (deprecation) nbOpt++;
		if (debug) nbOpt++;
		String srcp= System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt+=2;
		String destp= System.getProperty("DESTDIR");
		if (destp != null) nbOpt+=2;
		
		parameters = new String[nbOpt];
		out = new ByteArrayOutputStream(32768);
		parameters = new String[nbOpt];
		parameters[i++]="-classpath";
	    parameters[i++]=System.getProperty("java.class.path");
		pw = new PrintWriter(out);
		if (deprecation) parameters[i++]="-deprecation";
		if (srcp != null)
		{
			parameters[i++]="-sourcepath";
			parameters[i++]=srcp;
		}
		if (destp != null)
		{
			parameters[i++]="-d";
			parameters[i++]=destp;
		}
		if (verbose) parameters[i++]="-verbose";
		parameters[i++]="-proc:none";
		if (debug) parameters[i++]="-g";
	
		buildCompiler();
	}
	
	/**
	 * with Additional classPath
	 * @param verbose -
	 * @param deprecation -
	 * @param classPath -
	 * @throws IOException -
	 */
	public Javac5(boolean verbose,boolean deprecation,String classPath)
	throws IOException
	{
		debug = "true".equals(System.getProperty("DEBUG_CACHE"));
		this.verbose=verbose;
		int nbOpt=5;
		int i=0;
		if (verbose) nbOpt++;
		if (deprecation) nbOpt++;
		if (debug) nbOpt++;
		String srcp= System.getProperty("SOURCEPATH");
		if (srcp != null) nbOpt+=2;
		else System.err.println("WARNING: $SOURCEPATH no defined !!!");
		String destp= System.getProperty("DESTDIR");
		if (destp != null) nbOpt+=2;
		else System.err.println("WARNING: $DESTDIR no defined !!!");
		
		parameters = new String[nbOpt];
		out = new ByteArrayOutputStream(32768);
		parameters = new String[nbOpt];
		parameters[i++]="-classpath";
		// The given class path is appended after the JVM class path, joined by the platform path
		// separator.
		parameters[i++]=System.getProperty("java.class.path")+File.pathSeparator+classPath;
		if (verbose) parameters[i++]="-verbose";
		if (deprecation) parameters[i++]="-deprecation";
		if (srcp != null)
		{
			parameters[i++]="-sourcepath";
			parameters[i++]=srcp;
		}
		if (destp != null)
		{
			parameters[i++]="-d";
			parameters[i++]=destp;
		}
		if (debug) parameters[i++]="-g";
		
		buildCompiler();
	}
	
	// Sets compiler and fileManager. When the runtime reports no system compiler in a JNLP
	// environment, the javac tool class is loaded by name through this class's loader. Any failure
	// is only printed along with the current state, which leaves fileManager null, so compile
	// later throws IllegalArgumentException.
	private void buildCompiler()
	{
		try
		{
			compiler = ToolProvider.getSystemJavaCompiler();
			
			// if we are in a jnlp context without true jdk...
			if (JnlpTools.isJnlpEnvironment() && compiler==null)
			{
				ClassLoader loader = Javac5.class.getClassLoader();
				Class<JavaCompiler> cls = (Class<JavaCompiler>)loader.loadClass("com.sun.tools.javac.api.JavacTool");
				compiler = cls.asSubclass(javax.tools.JavaCompiler.class).newInstance();
			}
			
			// Source files are read as ISO-8859-1.
			fileManager = compiler.getStandardFileManager(null, Locale.getDefault(), Charset.forName("ISO-8859-1"));
		}
		catch (Throwable t)
		{
			System.err.println("JAVAC5: "+t.toString());
			t.printStackTrace();
			System.err.println("\tjava.class.path="+System.getProperty("java.class.path"));
			System.err.println("\tcompiler="+compiler);
			System.err.println("\tfileManager="+fileManager);
			System.err.println("\tjavaFileManager="+javaFileManager);
			if (parameters != null) for (int i=0;i<parameters.length;i++)
				System.err.println("\tparameters["+i+"]="+parameters[i]);
		}
	}
	
	public int getCompilerVersion() { return compilerVersion; }
	
	public void setVerbose(boolean b) { setParameter("-verbose",null,false,b); }
	public void setTargetVersion(String val) { targetVersion=val; }
	public String getTargetVersion()  { return targetVersion; }
	public void setNowarn(boolean b) { setParameter("-nowarn",null,false,b); }
	public void setDeprecation(boolean b) { setParameter("-deprecation",null,false,b); }
	// A path that begins with the path separator is appended to the JVM class path; for example
	// ":lib/a.jar" becomes "<java.class.path>:lib/a.jar" on Unix. A null path removes -classpath
	// and its value.
	public void setClassPath(String path) 
	{
		if (  path!= null && path.startsWith(File.pathSeparator))
			path=System.getProperty("java.class.path")+path;
		setParameter("-classpath",path,true,(path != null));
	}
	public void setSourcePath(String path) { setParameter("-sourcepath",path,true,(path != null)); }
	public void setDestinationPath(String path) { setParameter("-d",path,true,(path != null)); }
	
	// Adds, updates or removes an option in parameters, always keeping the array's last slot at
	// the end so new options go just before it. With state true, a label already present only has
	// its value replaced (two-value options); otherwise the array grows by one or two. With state
	// false, a found label is removed along with its value, and null placeholders are dropped as
	// well.
	void setParameter(String label , String value, boolean twoParam, boolean state)
	{
		if (state)
		{
			boolean found=false;
			int i;
			// The last slot is left out of the search because it is carried over unchanged in
			// every case.
			for (i=0;i<parameters.length-1;i++)
				if (parameters[i] != null && parameters[i].equals(label))
				{
					found=true;
					break;
				}
			if (! found)
			{
				String[] newparam;
				if (twoParam)
				{
					newparam=new String[parameters.length+2];
				}
				else newparam=new String[parameters.length+1];
				for (int j=0;j<parameters.length-1;j++)
					newparam[j]=parameters[j];
				if (twoParam)
				{
					newparam[newparam.length-3]=label;
					newparam[newparam.length-2]=value;
				}
				else
					newparam[newparam.length-2]=label;
				
				// Example: [-classpath, cp, -proc:none, null, null] plus -nowarn becomes
				// [-classpath, cp, -proc:none, null, -nowarn, null].
				newparam[newparam.length-1]=parameters[parameters.length-1];
				parameters=newparam;
			}
			else
				if (twoParam) parameters[i+1]=value;
		}
		else
		{
			boolean found=false;
			for (int i=0;i<parameters.length-1;i++)
				if (parameters[i] != null && parameters[i].equals(label))
				{
					found=true;
					break;
				}
			
			if (found)
			{
				String[] newparam;
				if (twoParam)
				{
					newparam=new String[parameters.length-2];
				}
				else newparam=new String[parameters.length-1];
				int j=0;
				
				// For two-value options i is also advanced past the removed label's value.
				for (int i=0;i<parameters.length-1;i++)
				{
					if (parameters[i] != null &&
						! parameters[i].equals(label))
						newparam[j++]=parameters[i];
					else if (twoParam && parameters[i] != null) i++;
				}
				// The array shrinks only by the removed option's size, so slots freed by dropped
				// nulls stay null before this last entry.
				newparam[newparam.length-1]=parameters[parameters.length-1];
				parameters=newparam;
				
			}
		}
	}
	
	// restore is false here, so whatever class path compile derives stays in parameters[1] after
	// the call.
	public boolean compile(String name)
	throws IOException
	{
		return compile(name,null,false);
	}
	
	// The extra class path applies to this call only; the previous class path is put back
	// afterwards.
	public boolean compile(String name,String classPath)
	throws IOException
	{
		return compile(name,classPath,true);
	}
	
	// Resolves the source file, prepares the class path, runs the compiler and parses its output,
	// returning the task's success flag. Any exception from the compiler is rethrown as an
	// IOException.
	private boolean compile(String name,String classPath,boolean restore)
	throws IOException
	{
		if (debug) veryVerbose=true;
		
		StringBuffer toComp=null;
		name=name.replace('/',File.separatorChar);
		File nameFile = new File(name);
		// An absolute name is used as given, without adding .java. A relative one is prefixed with
		// the current directory; for example path "src/" and name "a/B" give "src/a/B.java" on
		// Unix.
		if (nameFile.isAbsolute())
			toComp = new StringBuffer(name);
		else
		{
			toComp = new StringBuffer();
			if (path != null) toComp.append(path);
			toComp.append(name);
			if (! toComp.toString().endsWith(".java")) toComp.append(".java");
		}
		// Clears the previous run's output so parseOutput sees only this compile.
		out.reset();
		// Saved so the finally block can put it back when restore is true.
		String oldClassPath = parameters[1];
		if (classPath != null && ! classPath.equals(""))
			parameters[1] = oldClassPath+File.pathSeparator+classPath;

		// The class path passes through checkJnlpCache before '/' is turned into the platform
		// separator.
		parameters[1] = checkJnlpCache.checkURLClassPath(parameters[1]);
		parameters[1]=parameters[1].replace('/',File.separatorChar);
		
		if (veryVerbose)
		{
			System.out.println("Javac5.compile: VeryVerbose");
			for (int i=0;i<parameters.length;i++)
				System.out.println("Javac5.compile: parameters["+i+"]="+parameters[i]);
		}
		
		File javaFile = new File(toComp.toString());
		Iterable fileObjects = null;
		if (fileManager != null)
		{
			fileObjects = fileManager.getJavaFileObjects(javaFile);
			List plist = new ArrayList();
			for (int i=0;i<parameters.length;i++)
				if (parameters[i] != null) plist.add(parameters[i]);

			// The target version, when set, is added on every call rather than being stored in
			// parameters.
			if (targetVersion != null)
			{
				plist.add("-target");
				plist.add(targetVersion);
			}
			
			boolean ret;
			try
			{
				if (javaFileManager != null)
					ret = compiler.getTask(pw, javaFileManager, null, plist, null, fileObjects).call();
				else
					ret = compiler.getTask(pw, fileManager, null, plist, null, fileObjects).call();
			}
			catch (Throwable t)
			{
				throw new IOException(t);
			}
			finally
			{
				if (restore) parameters[1]=oldClassPath;
				// The file manager is closed after every call, whether the task succeeded or
				// threw.
				fileManager.close();
			}

			parseOutput();
			
			return ret;
		}
		throw new IllegalArgumentException("Compiler missing, jdk is mandatory for compiling!");
	}
	
	public void setVeryVerbose(boolean b) { veryVerbose = b; }
	public void toggleVeryVerbose() { veryVerbose = ! veryVerbose; }

	// Changes the current directory in the manner of a shell cd. It returns false and keeps the
	// old path when the target is not a directory under user.dir.
	public boolean cd(String where)
	{
		String newPath;

		if (where.equals("."))
		{
			 path=new String(where.replace('/',File.separatorChar)+File.separator);
		}
		else
		{
			String oldPath = path;
			// A leading '/' means relative to user.dir, not to the filesystem root; otherwise the
			// target is appended to the current path, unless that path is "./".
			if (where.startsWith("/"))
				newPath=where.substring(1);
			else
				if (getCwd().equals("./"))
					newPath=where;
				else
					newPath=path+where;

			path = new String(newPath.replace('/',File.separatorChar)+File.separator);
			
			File fileName;

			fileName = new File(System.getProperty("user.dir")+File.separator+path);
			
			if (! fileName.isDirectory())
			{
				System.out.println(where+": no such directory");
				path=oldPath;
				return false;
			}
			
			ArrayList dir = new ArrayList();
			StringTokenizer tk = new StringTokenizer(path.replace(File.separatorChar,'/'),"/",false);
			while (tk.hasMoreTokens())
			{
				dir.add(tk.nextToken());
			}
			
			// Each ".." removes itself and the component before it, then the scan starts again;
			// for example src/a/../b/ becomes src/b/. A ".." at the start is kept.
			for (int i=0;i<dir.size();i++)
				if (dir.get(i).equals("..") && i>0)
				{
					dir.remove(i-1);
					dir.remove(i-1);
					i=0;
				}
			
			newPath="";
			for (int i=0;i<dir.size();i++)
			{
				newPath = newPath + (String) dir.get(i) + "/";
			}
			// An empty result, such as from a/.., falls back to "./".
			if (newPath.equals("")) newPath = "./";
			path=new String(newPath.replace('/',File.separatorChar));
		}
		return true;
	}
	
	// Returns the sorted names of .java files in the current directory, plus its subdirectories
	// when withDirs is true.
	public String[] list(boolean withDirs)
	{
		File dir = new File(path.replace(File.separatorChar,'/'));
		
		if (withDirs)
		{
			String [] d = dir.list(new FilenameFilter()
			{
				public boolean accept (File dir,String name)
				{
					if (name.endsWith(".java")) return true;
					// The directory test resolves the name against user.dir plus the current path.
					File fileName = new File(System.getProperty("user.dir")+File.separator+path+name);
					if (fileName.isDirectory()) return true;
					return false;
				}
			});
			
			Arrays.sort (d);
			return d;
		}
		else
		{
			String [] d = dir.list(new FilenameFilter()
			{		   
				public boolean accept (File dir,String name)
				{
					if (name.endsWith(".java")) return true;
					return false;
				}
			});
			
			Arrays.sort (d);
			return d;
		}
	}
	
	public String getCwd()
	{
		return path.replace(File.separatorChar,'/');
	}
	
	// Splits the captured output into lines. A "[parsing started" line adds its text, minus the
	// first 16 characters and the closing bracket, to parsed. A "[wrote" line adds its text
	// without brackets to wrote, and other bracketed lines are ignored. A "Note" line goes to
	// errors as it is, and every other line goes there prefixed with "Error: ".
	void parseOutput()
	{
		errors.clear();
		wrote.clear();
		parsed.clear();
		int len = out.size();
		if (len == 0) return;
		
		try
		{
			BufferedReader in = new BufferedReader(new StringReader(out.toString("ISO-8859-1")));
			String line=null;
			
			while ( (line=in.readLine()) !=null)
			{
				if (line.charAt(0) == '[')
				{
					if (line.startsWith("[parsing started"))
						parsed.add(line.substring(16,line.length()-1));
					else if (line.startsWith("[wrote"))
						wrote.add(line.substring(1,line.length()-1));
				}
				else
					if (line.startsWith("Note"))
						errors.add(line);
					else
						errors.add("Error: "+line);
			}
			
		}
		catch (IOException e) {}
	}
	
	// The getters return the lists themselves, which the next compile clears; getErrors returns a
	// new array.
	public ArrayList getWroteFiles() { return  wrote ; }
	public ArrayList getParsedFiles() { return  parsed; }
	public String[] getErrors() { return (String[]) errors.toArray(new String[0]); }
}
