/*
 * Describes an activity that runs user-written Java code, both inside a generated process class
 * and in a trial compile. `generate` writes a method `execExecute<seq>` that acts only when the
 * run's current sequence equals this activity's number. That method skips itself when commented
 * out, calls `invokeNativeJava` with the activity id, records trace data, and turns any failure
 * into a `FaultException` before advancing the sequence. `testJavaCode` has
 * `ProcessGenerator.printNative` write a source file into a temporary directory and compiles it
 * with a classpath built on the first call. It then rewrites compiler line numbers so they count
 * from the activity's method. `resetActivityId` derives the id that names that method.
 */
package zenvizo.process.bpel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.UUID;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.HexaBytes;

/**
This class is used to implement a native java method.
*/

@ClassVersion(date="02/11/2014", reason="If an InvocationTargetException is thrown, the callError will be its cause.")

public class Execute extends Activity {
  private static final long serialVersionUID = -6445430998536190814L;
	String[] imports;

	String[] classVariables;

	String javaCode;

	/**
	 * Filled by `testJavaCode` with compiler messages; null until the first `testJavaCode` call,
	 * which creates the list together with the compiler.
	 */
	transient public ArrayList<String> compileErrors;

	/**
	 * Number of generated-source lines read up to and including the first line containing the
	 * method signature; it is subtracted from compiler line numbers.
	 */
	transient public int startCodeLine;

	/**
	 * Built once, with its classpath, on the first `testJavaCode` call; later calls reuse it and
	 * only clear `compileErrors`.
	 */
	public transient Javac5 compiler;


	public void setJavaCode(String val)
		{ javaCode=val; }

	public String getJavaCode()
		{ return javaCode; }


	public void setImports(String []val)
		{ imports=val; }

	public String [] getImports()
		{ return imports; }


	public void setClassVariables(String []val)
		{ classVariables=val; }

	public String [] getClassVariables()
		{ return classVariables; }


	/**
	 * The emitted method returns at once when the run's sequence is not this activity's number.
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		int sn=getSequenceNumber();

		out.println();
		out.println("	// "+getName());
		out.println("	void execExecute"+sn+"() throws Exception {");
		out.println("		int realSeq=getSequence();");
		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+realSeq);");
		out.println("		if(realSeq!="+sn+")");
		out.println("			return;");
		out.println("		boolean commentedOut=isCommentedOut(\""+GenUtility.escapeStringConstant(getName())+"\", "+getCommentOut()+");");
		// A commented-out activity is dropped from the executed list and the sequence advances
		// without the user code being called.
		out.println("		if(commentedOut) {");
		out.println("			removeExecutedActivity(realSeq);");
		out.println("			incrementSequence();");
		out.println("			return;");
		out.println("		}");

		int parentSeq=getParentActivitySequence();

		out.println("		ExecExecute exec=null;");
		out.println("		if(traceSession!=null) {");
		out.println("			exec=(ExecExecute) traceSession.createExecRecord(ExecExecute.class);");
		out.println("			exec.fill("+parentSeq+", "+sn+", \""+GenUtility.escapeStringConstant(getName())+"\", \""+getActivityId()+"\");");
		out.println("		}");
		out.println("		Throwable callError=null;");
		out.println("		Object result=null;");

		out.println("		try {");
		out.println("			result=invokeNativeJava(\""+getActivityId()+"\");");
		out.println("		} catch (Throwable th) {");
		// Reflective calls wrap the user's exception, so unwrapping makes `callError` and the
		// fault message come from the user code itself.
		out.println("			if(th instanceof java.lang.reflect.InvocationTargetException)");
		out.println("				th=th.getCause();");
		out.println("			callError=th;");
		out.println("		}");

		// The trace record is closed before any fault is thrown, so failed calls are still
		// recorded with their error.
		out.println("		if(exec!=null) {");
		out.println("			exec.endFill(result, callError);");
		out.println("			exec.toXml();");
		out.println("		}");

		out.println("		if(stderrTrace>0)");
		out.println("			traceActivity(\"End "+this.getClass().getName()+" seq "+sn+" result \"+objectToString(result));");
		out.println("		if(callError!=null) {");
		// The fault is named "execute-" plus the escaped activity name; since `incrementSequence`
		// is only reached without error, a failed step keeps its sequence number.
		out.println("			FaultException fex=new FaultException(\"execute-"+GenUtility.escapeStringConstant(getName())+"\", "+sn+", callError.getMessage());");
		out.println("			fex.initCause(callError);");
		out.println("			throw fex;");
		out.println("		}");

		out.println("		incrementSequence();");
		out.println("	}");

	}

	/**
	 * Requires this class's loader to be a `URLClassLoader`, since it is cast without a check.
	 */
	public void testJavaCode(String tmpPath, String path, Process proc, Execute [] executes) throws Exception {
		StringBuilder sb=new StringBuilder(tmpPath);

		if(tmpPath.endsWith(File.separator)==false)
			sb.append(File.separator);

		sb.append(GenUtility.toJavaName(proc.getName()));

		File dir=new File(sb.toString());
		dir.mkdir();

		sb.append(File.separator);
		sb.append(GenUtility.toJavaClass(proc.getName()));
		sb.append("NativeJavaCode").append('.');

		final String classBase=sb.toString();
		getActivityId();

		final String cn=ProcessGenerator.printNative(classBase+"java", proc, this, executes);

		BufferedReader bin=new BufferedReader(new FileReader(cn));
		String appPath=path+File.separator+proc.getName();

		// The method signature searched for is the id followed by "()", e.g. "execute_7_...()".
		String met=getActivityId()+"()";

		String line="";
		startCodeLine=0;

		startCodeLine=0;
		while((line=bin.readLine())!=null) {
			if(line.indexOf(met)!=-1) {
				startCodeLine++;
				break;
			}
			startCodeLine++;
		}
		bin.close();

		if(compileErrors==null) {
			compileErrors=new ArrayList<>();

			URLClassLoader cl=(URLClassLoader) getClass().getClassLoader();

			StringBuilder cp=new StringBuilder();

			// Parent loader URLs come first with separators only between them; each URL of this
			// loader is then appended after a separator.
			if(cl.getParent() instanceof URLClassLoader) {
				URLClassLoader parent=(URLClassLoader) cl.getParent();
				URL [] urls=parent.getURLs();
				for(int i=0; i<urls.length; i++) {
					if(i>0)
						cp.append(File.pathSeparator);
					// filePath drops a leading "file:" from each URL and decodes its escapes so the
					// entry reads as a plain filesystem path.
					cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
				}
			}

			URL [] urls=cl.getURLs();
			for(int i=0; i<urls.length; i++) {
				cp.append(File.pathSeparator);
				cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
			}

			// After the loader entries come the application's classes directory and every .jar or
			// .zip file in its lib directory.
			cp.append(File.pathSeparator).append(appPath);
			cp.append(File.separator).append("classes").append(File.separator);

			File libDir=new File(appPath+File.separator+"lib");
			if(libDir.exists()) {
				String [] jars=libDir.list();
				for(int i=0; jars!=null && i<jars.length; i++) {
					if(jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
						cp.append(File.pathSeparator).append(appPath);
						cp.append(File.separator).append("lib");
						cp.append(File.separator).append(jars[i]);
					}
				}
			}

			compiler=new Javac5();
			compiler.setClassPath(cp.toString());
		}
		else
			compileErrors.clear();

		try {
			if(compiler.compile(cn)==false) {
				String [] err=compiler.getErrors();

				// no error messages returned by the compiler
				if(err==null)
					System.err.println("Unknown compilation error on "+cn);

				int cnLen=cn.length();
				for(int i=0; err!=null && i<err.length; i++) {
					int pos=err[i].indexOf(cn);

					if(pos!=-1) {
						// An error of the form "<cn>:42: msg" leaves `lns` as "42: msg"; with
						// `startCodeLine` 31 it is rebuilt as "<cn>:11: msg", since `errMsg` keeps
						// its leading colon.
						String lns=err[i].substring(pos+cnLen+1);
						int endLn=lns.indexOf(":");
						String errMsg=lns.substring(endLn);

						int ln=Integer.parseInt(lns.substring(0, endLn));
						ln-=startCodeLine;
						err[i]=err[i].substring(0, pos)+cn+":"+ln+errMsg;
					}
					compileErrors.add(err[i]);
					System.err.println(i+"	"+err[i]);
				}
				// Callers learn of the failure through `compileErrors`, because this exception
				// ends in the catch below.
				throw new IllegalArgumentException("compilation failed on "+cn);
			}
		} catch (Exception e) {}
		finally {
			// The generated source, its class file and the directory are removed whether
			// compilation succeeded or not.
			new File(classBase+"java").delete();
			new File(classBase+"class").delete();
			dir.delete();
		}
	}


	/**
	 * Needs a prior `testJavaCode` call, since `compileErrors` is null before it.
	 */
	public String [] getCompileErrors() {
		return compileErrors.toArray(new String[compileErrors.size()]);
	}


  /**
   * Builds "execute_<seq>_" followed by the hex form of the name. Without a name, a random UUID
   * with '-' turned into '_' is used, so the id stays usable inside a Java method name.
   */
  public void resetActivityId() {
		StringBuilder sb=new StringBuilder("execute_");

		sb.append(getSequenceNumber()).append("_");

		if(getName()!=null)
			sb.append(HexaBytes.toHexa(getName()));
		else
			sb.append(UUID.randomUUID().toString().replace('-', '_'));

		setActivityId(sb.toString());
  }
}
