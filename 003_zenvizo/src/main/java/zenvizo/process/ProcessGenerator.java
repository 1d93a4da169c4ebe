/*
 * Writes and compiles the Java sources that run one process definition, then hands off to a
 * deployment generator. generate() first gathers port artifacts into class path lists
 * (getPortClasses). It then writes the dispatcher EJB class, the remote and home interfaces, a
 * Deployer main class, the engine class and, when Execute activities exist, a native code class,
 * recording each file path in toCompile. compile() builds a class path and compiles those files in
 * order, and the type bit mask returned by printEjb goes to either MultiDeploymentGenerator (when
 * linked processes are configured) or DeploymentGenerator. Several helpers write generated
 * statements straight to a PrintWriter and return the next free array index or file path.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import zenvizo.convert.JavaXML;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Attachment;
import zenvizo.process.bpel.ConfigParameter;
import zenvizo.process.bpel.Correlation;
import zenvizo.process.bpel.CorrelationMap;
import zenvizo.process.bpel.Definitions;
import zenvizo.process.bpel.Execute;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.LinkedProcess;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.ProcessBase;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Security;
import zenvizo.process.bpel.Variable;
import zenvizo.process.bpel.Wait;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

@ClassVersion(
	date = {"19/03/2008","19/06/2008","27/06/2008","24/06/2009", "25/11/2009","21/01/2010","11/03/2010","24/03/2010","30/03/2010", "24/08/2010",
			"20/09/2010","19/08/2011","16/11/2011","10/01/2012","30/03/2012","11/10/2012","15/04/2013",
			"06/05/2013","27/02/2015","03/09/2015","27/12/2016","12/11/2018","27/02/2019"},
	reason = {"Cron expressions for timer port added.", "Timers are updated at deployment time",
			  "A L(long) prefix added at the instatiation of TimedActivity to avoid compile error : integer number too large",
	          "Syntax error with RestrictionsValidator if the method has 1 parameter",
	          "Ad test to avoid NullPointerExc when the input port was a WebService including a method without parameters", 
	          "reset() called for MDB if maxExchanges<=1 to avoid correlationException","Added startWork() for the timer type process",
	          "Added persistent message support", "For TCP inbound the reset() method was not called if a terminate activity ended the process.",
	          "For RMI, WS input ports with methods withoud parameters generation fixed.","Added the setFilter() on the MessageDetail to recognize blobs",
	          "The notifications were not well generated if a same one had faults and alerts", "notificationAttachments",
	          "The session methods didn't allow to return an array","Added NativeJavaCode class generation",
	          "Modified generation of main ejb class for MDB to manage conversations", "added lockProcess and unlockProcess when one single instance is specified" ,
	          "added altCronExpression and calendarName support for timer ports", 
	          "Added printMessagesVariables() to generate descriptions of nessages and variables for their creation in ProcessRuntime", "notifCronExpression values were not between double quotes",
	          "Added setRuntimeJmsSelector() to be called on existing JmsMessageContext (not only at provider creation) when reading in a loop.",
	          "For tcp inbound, it was considered conversationnal if maxExc>0 or it must be maxExch>1",
	          "Added mainProcessName for building native java class name for linked processes." }
)
public class ProcessGenerator extends GeneratorBase {
	// Default URL that main passes to the constructor as its url argument.
	static String RMI="rmi://localhost:1099/";
	
	// The constructor sets exactly one of depGen and multiDepGen: multiDepGen when linked
	// processes were loaded, otherwise depGen, and generate() picks whichever is non-null.
	DeploymentGenerator depGen;
	MultiDeploymentGenerator multiDepGen;
	// Linked processes loaded from appMetaPath, or null when there are none; printDeployer and the
	// timer part of the generated deploy() loop over the main process plus each entry.
	List<LinkedProcess> linkedProcessList;
	// Paths of generated source files in the order they were written; compile() compiles them in
	// that order and stops at the first failure.
	ArrayList toCompile=new ArrayList();
	// Filled by compile() with the compiler messages of the failing file; it is replaced by a new
	// empty list at the start of each compile() call.
	ArrayList<String> compileErrors=new ArrayList<String>();
	// Optional loader whose URLs form the compile class path; compile() casts it to
	// URLClassLoader, so any other loader type fails there.
	ClassLoader classLoader;
	// Set only from the third command line argument in main; when true, sources are written but
	// not compiled, and deployment generation still runs.
	boolean skipCompile=false;
	
	// Linked process loading and checking are done before any generator is built, so a bad linked
	// configuration stops construction with an IllegalArgumentException that keeps the original
	// exception as its cause.
	public ProcessGenerator(zenvizo.process.bpel.Process p, String path, String url) {
		super(p,path,url);
		
		try {
			linkedProcessList= MultiDeploymentGenerator.loadLinked(appMetaPath);
			if(linkedProcessList!=null) {
				MultiDeploymentGenerator.checkDoable(p, linkedProcessList);
				multiDepGen=new MultiDeploymentGenerator(p,path,url);
				multiDepGen.setLinkedList(linkedProcessList);
			}
		} catch (Exception x) {
			x.printStackTrace();
			IllegalArgumentException iax=new IllegalArgumentException("Bad configuration for generating linked processe");
			iax.initCause(x);
			
			throw iax;
		}
		
		// Only reached when no linked list was loaded, because any failure above has already
		// thrown.
		if(multiDepGen==null)
			depGen=new DeploymentGenerator(p,path,url);
		
	}
	
	public void setClassLoader(ClassLoader cl) {
		classLoader=cl;
	}
	
	// Runs the whole generation in a fixed order: port artifacts are collected first because
	// compile() and the EJB interface generation read the port lists, and the deployment generator
	// runs last because it needs the type mask from printEjb.
	public void generate() throws Exception {
		getPortClasses();
		
		// Builds the package directory ejbPath/[customer domain]/getJavaName(); with domain d1 the
		// sources go to ejbPath/d1/<java name>/, and without a domain the domain level is left
		// out.
		StringBuffer sb=new StringBuffer(ejbPath);
		if(!StringUtility.isEmpty(process.getCustomerDomain()))
			sb.append(File.separator).append(process.getCustomerDomain());
		sb.append(File.separator).append(getJavaName());
		String pathPrefix=sb.toString();
		
		new File(sb.toString()).mkdirs();
		// From here sb ends with a separator, so pathPrefix plus separator and sb.toString() name
		// the same directory.
		sb.append(File.separator);
		
		int type=0;
		
		
		// The EJB class is written first because printEjb returns the type mask and, through
		// printEjbIntf, appends the Ejb and Home interface files; toCompile then holds X.java,
		// XEjb.java, XHome.java, Deployer.java, XEngine.java and possibly XNativeJavaCode.java, in
		// that order.
		String ejb=GenUtility.toJavaClass(process.getName())+".java";
		toCompile.add(sb.toString()+ejb);
		type=printEjb(sb.toString()+ejb);
		
		toCompile.add(pathPrefix+File.separator+"Deployer.java");
		printDeployer(pathPrefix+File.separator+"Deployer.java");
			
		String engine=GenUtility.toJavaClass(process.getName())+"Engine.java";
		toCompile.add(sb.toString()+engine); 
		printEngine(type, sb.toString()+engine);
		
		// printNative returns null when the process has no Execute activity, and then no native
		// class is compiled.
		String nativeCode=GenUtility.toJavaClass(process.getName())+"NativeJavaCode.java";
		String nativeClass=printNative(sb.toString()+nativeCode);
		if(nativeClass!=null)
			toCompile.add(nativeClass);
	
		if(!skipCompile)
			compile(toCompile);
		
		// The deployment generator receives the same bit mask that decided which interfaces the
		// generated EJB implements.
		if(multiDepGen!=null) {
			multiDepGen.setType(type);
			multiDepGen.generate();
		}
		else {
			depGen.setType(type);
			depGen.generate();
		}
	} // end generate
	
	// Walks every port that has a path, copies absolute files or directories into appPath once per
	// file name, and sorts the port into the inherited lists ejbs, javas, webs or jcas by port
	// type; compile() later turns the first three lists into class path entries.
	public void getPortClasses() throws Exception {
		Port port[]=this.process.getDefinitions().getPort();
		if(port==null)
			return;
		
		// Holds both bare file names and path-relative entries already handled, so a port file
		// shared by several ports is copied only once.
		List didit=new ArrayList();
		for(int i=0; i<port.length;i++) {
			int slash=-1;
			String popath=port[i].getPath();
			
			String file=null;
			if(popath!=null) {
				// The file name is the text after the last platform separator, or after the last
				// '/' when there is none; for /opt/lib/x.jar it is x.jar, and a path without any
				// separator is used as it is.
				slash=popath.lastIndexOf(File.separator);
				if(slash==-1)
					slash=popath.lastIndexOf("/");
				if(slash!=-1)
					file=popath.substring(slash+1);
				else file=popath;
			}
			if(file!=null) {
				File fp=new File(popath);
				// Copying is skipped when the file name was already seen, when the same relative
				// path was already recorded, or when the path already starts with appPath and so
				// already lies in the application directory.
				if(!didit.contains(file) && !didit.contains(path+File.separator+popath) && !popath.startsWith(appPath)) {
					didit.add(file);
					
					if(fp.isAbsolute() && fp.exists()==true) {
						if(fp.isDirectory()==false)
							FileUtility.CopyFile(popath,appPath + File.separator + file);
						else
							FileUtility.CopyDir(fp, new File(appPath + File.separator + file), true, true);
					}
					else if(fp.isAbsolute()==false)
						didit.add(path+File.separator+popath);
				}
				
				// Classification happens whether or not a copy was made: a relative ejb path is
				// kept as path/popath, while an absolute one is reduced to its file name, which
				// compile() resolves against appPath where the copy was placed.
				if("ejb".equals(port[i].getType())) {
					if(fp.isAbsolute()==false)
						ejbs.add(path+File.separator+popath);
					else 
						ejbs.add(file);
				}
				else if("java".equals(port[i].getType())) {
					// A java port pointing at a .rar keeps only the text before the first dot, so
					// conn.rar becomes conn and a.b.rar becomes a.
					if(file.endsWith(".rar"))
						file=file.substring(0, file.indexOf("."));
					javas.add(file);
				}
				else if("websrv".equals(port[i].getType())) 
					webs.add(popath);
				else if("jca".equals(port[i].getType()))
					jcas.add(file);
			} // if not null
		}
		
	}
	
	
	// Builds one class path string and compiles every file of toCompile with it. The order of
	// entries is: parent loader URLs, the loader's own URLs not already present, the generated
	// sources root, each ejb port jar, appPath/classes/, every .jar and .zip in appPath/lib, each
	// java port entry under appPath, and each web service path.
	void compile(List toCompile) throws Exception {
		compileErrors=new ArrayList<String>();
		Javac5 comp=new Javac5();
		URLClassLoader cl;
		// An explicit loader wins, then this class's own loader when it is a URLClassLoader, and
		// otherwise a fresh loader is built from java.class.path.
		if(classLoader!=null)
			cl=(URLClassLoader) classLoader;
		else if(this.getClass().getClassLoader() instanceof URLClassLoader)
			cl=(URLClassLoader) this.getClass().getClassLoader();
		else { // the application class loader of Java 9+ is no URLClassLoader: its class path
			List<URL> cpUrls=new ArrayList<URL>();
			for(String e: System.getProperty("java.class.path").split(File.pathSeparator))
				cpUrls.add(new File(e).toURI().toURL());
			// The built loader has a null parent, so the parent loop below is skipped and only the
			// class path URLs are used.
			cl=new URLClassLoader(cpUrls.toArray(new URL[0]), null);
		}
		
		StringBuilder cp=new StringBuilder();
		// Records each URL already appended so the child loader's URLs do not repeat those of its
		// parent.
		HashMap<URL,Boolean> map = new HashMap<URL,Boolean>();
		if(cl.getParent() instanceof URLClassLoader) {	
			URLClassLoader parent=(URLClassLoader) cl.getParent();
			URL [] urls=parent.getURLs();
			for(int i=0;i<urls.length;i++) {
				map.put(urls[i], Boolean.TRUE);
			
				// The separator is written only between parent URLs, so the parent part has no
				// leading separator.
				if(i>0)
					cp.append(File.pathSeparator);
				// A file URL becomes its path. For example, file:/lib/a.jar becomes /lib/a.jar.
				if(urls[i].toString().startsWith("file:"))
					cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
				else cp.append(urls[i].toString());
			}
		}
		
		URL [] urls=cl.getURLs();
		for(int i=0;i<urls.length;i++) {
			// Child URLs are appended only when the parent did not already provide them; each one
			// is preceded by a separator.
			if(map.get(urls[i])==null) {
				map.put(urls[i], Boolean.TRUE);
				cp.append(File.pathSeparator);
				if(urls[i].toString().startsWith("file:"))
					cp.append(zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
				else cp.append(urls[i].toString());
			}
		}	
		
		// This local shadows the inherited ejbPath field, which is why the next line reads
		// this.ejbPath to add the root of the generated sources.
		String ejbPath;

		cp.append(File.pathSeparator).append(this.ejbPath); 
		int sz=ejbs.size();
		List didit=new ArrayList();
		// Duplicate ejbs entries are skipped; an entry such as path/ejb.jar stays as it is when
		// path is absolute, otherwise it becomes appPath/path/ejb.jar.
		for(int i=0; i<sz; i++) {
			if(!didit.contains(ejbs.get(i))) {
				didit.add(ejbs.get(i));
				ejbPath=(String) ejbs.get(i);
				if(new File(ejbPath).isAbsolute())
					cp.append(File.pathSeparator).append(ejbPath);
				else 
					cp.append(File.pathSeparator).append(appPath).append(File.separator).append(ejbPath);
			}
		}
		cp.append(File.pathSeparator).append(appPath).append(File.separator).append("classes").append(File.separator);
		
		// Only files ending in .jar or .zip are added; other files in the lib directory are
		// ignored, and a missing lib directory adds nothing.
		File libDir=new File(appPath+File.separator+"lib");
		if(libDir.exists()) {
			String [] jars=libDir.list();
			for(int i=0;(jars!=null) && (i<jars.length);i++) {
				if(jars[i].endsWith(".jar") || jars[i].endsWith(".zip"))
					cp.append(File.pathSeparator).append(appPath).append(File.separator).append("lib").append(File.separator).append(jars[i]);
			}
		}
		
		// Java port entries are always taken as names inside appPath, which is where
		// getPortClasses copied absolute ones.
		sz=javas.size();
		didit.clear();
		for(int i=0; i<sz; i++) {
			if(!didit.contains(javas.get(i))) {
				didit.add(javas.get(i));
				cp.append(File.pathSeparator).append(appPath).append(File.separator).append((String) javas.get(i));
			}
		}
		
		sz=webs.size();
		didit.clear();
		for(int i=0; i<sz; i++) {
			if(!didit.contains(webs.get(i))) {
				didit.add(webs.get(i));
				cp.append(File.pathSeparator).append((String) webs.get(i));
			}
		}
		
		comp.setClassPath(cp.toString());
		
		new HashMap();
		// Files are compiled one at a time; on the first failure the compiler's messages are
		// copied into compileErrors and an IllegalArgumentException naming that file is thrown, so
		// later files in the list are not compiled.
		sz=toCompile.size();
		for(int i=0;i<sz;i++) {
			if(comp.compile((String) toCompile.get(i))==false) {
				String [] err=comp.getErrors();
				for(int j=0;(err!=null) && (j<err.length);j++)
					compileErrors.add(err[j]);
				throw new IllegalArgumentException("compilation failed on "+toCompile.get(i));
			}
		}
	}
	
	// Returns the list itself, so callers see the messages of the most recent compile() call; it
	// stays empty when compilation succeeded or was skipped.
	public ArrayList<String> getCompileErrors() {
		return compileErrors;
	}
	
	// Writes the dispatcher class and returns the type bit mask built from the process ports. A
	// first pass over the start activities sets the bits and counts message slots; the generated
	// constructor then fills message detail arrays, notifications, timed activities and work
	// forms; deploy(), undeploy(), the message entry points and one session method per ejb or
	// websrv start operation follow, and finally printEjbIntf writes the interfaces.
	private int printEjb(String fn) throws Exception {
		PrintWriter out=new PrintWriter(new FileWriter(fn));
		
		int type=0; // bit 0 -> JMSMessageDrivenBean ; bit 1 -> Remote calls session bean ; bit 2 -> RequestReply
		out.println("package "+getPackageName()+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");
		Activity [] rec=process.getReceive();
		int count=0; 
		boolean correl=false;
		boolean inMem=process.getInMemory();
		Port [] allPorts=process.getDefinitions().getPort();
		Port mdbPort=null;
		Port timerPort=null;
		// Only the first port of type timer is used; its configuration drives the timer creation
		// code in the generated deploy().
		for(int i=0;i<allPorts.length;i++) {
			if("timer".equals(allPorts[i].getType())) {
				type|=TIMER_TYPE;
				timerPort=allPorts[i];
				break;
			}
		}
		
		
		if(rec!=null) {
			for(int i=0;i<rec.length;i++) {
				if(rec[i] instanceof Receive) {
					Receive rcv=(Receive) rec[i];
					String pn=rcv.getPortName();
					Port start=process.getDefinitions().getPort(pn);
					// A Receive adds its port type to the mask only when it creates an instance,
					// or when neither the process nor the receive runs in memory; every Pick
					// branch adds its port type unconditionally.
					if(rcv.getCreateInstance() || (inMem==false && rcv.getInMemory()==false)) {
						if(start.getType().equals("jms"))
							type|=JMS_TYPE;
						else if(start.getType().equals("ejb") || start.getType().equals("websrv"))
							type|=EJB_TYPE;
						else if(start.getType().equals("mdb")) {
							type|=MDB_TYPE;
							mdbPort=start;
						}
					}
				
					Correlation cor[]=((Receive) rec[i]).getCorrelation();
					
					// Each receive operation reserves one slot for its input and one for its
					// output message when they exist; a Receive with input and output plus a Pick
					// with two input-only branches gives count 4, the size of
					// receiveMessageDetail.
					Operation recop=start.getOperation(rcv.getOperationName());
					if(recop.getBestInput()!=null)
						count++;
					if(recop.getBestOutput()!=null)
						count++;
					
					if(cor!=null)
						correl=true;
				}
				else if(rec[i] instanceof Pick) {
					OnMessage [] om=((Pick) rec[i]).getOnMessage();
					for(int j=0; j<om.length; j++) {
						String pn=om[j].getPortName();
						Port start=process.getDefinitions().getPort(pn);
						if(start.getType().equals("jms"))
							type|=JMS_TYPE;
						else if(start.getType().equals("ejb") || start.getType().equals("websrv"))
							type|=EJB_TYPE;
						else if(start.getType().equals("mdb")) {
							type|=MDB_TYPE; 
							mdbPort=start;
						}
						
						Correlation cor[]=om[j].getCorrelation();
						
						Operation recop=start.getOperation(om[j].getOperationName());
						if(recop.getBestInput()!=null)
							count++;
						if(recop.getBestOutput()!=null)
							count++;
							
						if(cor!=null)
							correl=true;
					}
				}
			}
			
			// The form bit is only set inside this block, so a process without start activities
			// never gets work form code.
			Activity[] forms=process.getUserWork();
			if(forms!=null && forms.length>0)
				type|=FORM_TYPE;
		}
		
		// The JMS import is only needed when the class implements javax.jms.MessageListener.
		if((type&JMS_TYPE)==JMS_TYPE)
			out.println("import javax.jms.*;");
		out.println();
		out.println("import zenvizo.process.*;");
		out.println("import zenvizo.record.cci.DomMappedRecord;");
		out.println("import zenvizo.process.bpel.*;");
		out.println("import zenvizo.process.bpel.trace.*;");
		out.println("import zenvizo.server.system.bpm.backer.*;");
		out.println("import zenvizo.server.TimerServiceImpl;");
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();
		
		String className=GenUtility.toJavaClass(process.getName());
		out.print("public class "+className+" extends zenvizo.process.Dispatcher implements ");
		
		// firstInterface stays true until the first interface has been written, so the commas
		// come out right.
		// SessionBean is always implemented. MessageDrivenBean is declared for jms (bit 1) or mdb
		// (bit 4), and only once when both bits are set.
		boolean firstInterface=true;
		boolean mdb=false;
		if((type&JMS_TYPE)==JMS_TYPE) {
			out.print("MessageDrivenBean, javax.jms.MessageListener");
			mdb=true;
			firstInterface=false;
		}
		if(firstInterface==false)
			out.print(", ");
		out.print("javax.ejb.SessionBean");
		firstInterface=false;
		
		if((type&MDB_TYPE)==MDB_TYPE) {
			if(firstInterface==false)
				out.print(", ");
			if(mdb==false)
				out.print("MessageDrivenBean, ");
			out.print("zenvizo.connector.cci.RequestReply");
		}
		
		if((type&TIMER_TYPE)==TIMER_TYPE) {
			if(firstInterface==false)
				out.print(", ");
			out.print("javax.ejb.TimedObject");
		}
		
		out.println(" {");
		// The static message and variable tables are printed before the constructor so they become
		// the first members of the generated class.
		printMessagesVariables(out);
		
		// The generated constructor copies the process settings into fields assigned on the
		// zenvizo.process.Dispatcher subclass, so these values are fixed when the sources are
		// generated.
		out.println("\tpublic "+GenUtility.toJavaClass(process.getName())+"() {");
		out.println("\t\tmainProcessName=\""+process.getName()+"\";");
		out.println("\t\tversion="+process.getVersion()+";");
		out.println("\t\ttrace="+process.getTrace()+";");
		out.println("\t\ttracePerSession="+process.getTracePerSession()+";");
		out.println("\t\ttransacted="+process.getTransacted()+";");
		out.println("\t\ttransactionTimeout="+process.getTransactionTimeout()+";");
		if(process.getDeleteHistory()!=null)
			out.println("\t\tdropHistory=\""+process.getDeleteHistory()+"\";");
		// The array is only allocated when at least one message slot was counted; the second pass
		// below fills it in the same activity order.
		if(count>0)
			out.println("\t\treceiveMessageDetail=new MessageDetail["+count+"];");
		out.println("\t\tgenerateCepEvent="+process.getGenerateCepEvent()+";");
		out.println();
		
		// printMessageDetail returns the next free index, and lastCount keeps the index of the
		// first detail written for this activity so the notification name lands on it; with
		// lastCount 2 and two details written, indices 2 and 3 are filled, 4 is returned and the
		// name is set on element 2.
		count=0;
		if(rec!=null) {
			// Maps an output message name to its message reader; a message named twice keeps the
			// last reader, and the generated put calls follow the HashMap iteration order.
			HashMap lazy=new HashMap();
			for(int i=0;i<rec.length;i++) {
				if(rec[i] instanceof Receive) {
					String pn=((Receive) rec[i]).getPortName();
					Port start=process.getDefinitions().getPort(pn);
					String on=((Receive) rec[i]).getOperationName();
					Operation oper=start.getOperation(on);
					Correlation cor[]=((Receive) rec[i]).getCorrelation();
					boolean create=(((Receive) rec[i]).getCreateInstance());
					int lastCount=count;
					count=printMessageDetail(out,rec[i].getSequenceNumber(),count,start,oper,cor,true,create);
					out.println("\t\treceiveMessageDetail["+lastCount+"].setNotificationName(\"receive-"+rec[i].getName()+"\");");
					if(oper.getBestOutput()!=null) {
						String reader=oper.getMessageReader();
						if(reader!=null && reader.trim().length()>0)
							lazy.put(oper.getBestOutput(), reader);
					}
				}
				else if(rec[i] instanceof Pick) {
					OnMessage [] om=((Pick) rec[i]).getOnMessage();
					for(int j=0; j<om.length; j++) {
						String pn=om[j].getPortName();
						Port start=process.getDefinitions().getPort(pn);
						String on=om[j].getOperationName();
						Operation oper=start.getOperation(on);
						Correlation [] cor=om[j].getCorrelation();
						boolean create=(((Pick) rec[i]).getCreateInstance());
						int lastCount=count;
						count=printMessageDetail(out,om[j].getSequenceNumber(),count,start,oper,cor,true,create);
						out.println("\t\treceiveMessageDetail["+lastCount+"].setNotificationName(\"pick-"+rec[i].getName()+"\");");
						if(oper.getBestOutput()!=null) {
							String reader=oper.getMessageReader();
							if(reader!=null && reader.trim().length()>0)
								lazy.put(oper.getBestOutput(), reader);
						}
						
					}
				}
			}
			
			if(lazy.size()>0) {	
				Iterator it=lazy.keySet().iterator();
				while(it.hasNext()) {
					String key=(String) it.next();
					out.println("\t\tlazyReaders.put(\""+key+"\", \""+lazy.get(key)+"\");");
				}
			}
		}
		
		// Invokes are only read when the process has a scope; the first loop sizes
		// invokeMessageDetail and the second fills it, so two invokes with input and output each
		// give an array of 4.
		Invoke [] invoke=null;
		if(process.getScope()!=null)
			invoke=process.getInvoke();
		count=0;
		if(invoke!=null && invoke.length>0) {
			for(int i=0;i<invoke.length;i++) {
				String pn=invoke[i].getPortName();
				Port start=process.getDefinitions().getPort(pn);
				String on=invoke[i].getOperationName();
				Operation oper=start.getOperation(on);
				if(oper.getBestInput()!=null)
					count++;
				if(oper.getBestOutput()!=null)
					count++;
			}
			out.println("\t\tinvokeMessageDetail=new MessageDetail["+count+"];");

			count=0;
			for(int i=0;i<invoke.length;i++) {
				String pn=invoke[i].getPortName();
				Port start=process.getDefinitions().getPort(pn);
				String on=invoke[i].getOperationName();
				Operation oper=start.getOperation(on);
				Correlation cor[]=invoke[i].getCorrelation();
				count=printMessageDetail(out,invoke[i].getSequenceNumber(),count,start,oper,cor,false);
			}
		}// invoke 
		
		printPersistMessage(out,process.getDefinitions().getMessage());
		
		out.println("\t\tprocessName=\""+process.getName()+"\";");
		String pdescr=process.getDescription();
		// Without a description the generated one names the process and, when set, its customer
		// domain.
		if(pdescr==null) {
			pdescr="Process J2ee application for "+process.getName();
			if(StringUtility.isEmpty(process.getCustomerDomain())==false)
				pdescr=pdescr+" in domain "+process.getCustomerDomain();
		}
		out.println("\t\tprocessDescription=\""+GenUtility.escapeStringConstant(pdescr)+"\";");
		out.println("\t\tengineClass="+getPackageName()+"."+className+"Engine.class;");
		
		String [] derr=null;
		if(process.getDisableOnError()!=null) {
			derr=process.getDisableOnError();
			out.println("\t\tdisableOnError=new String["+derr.length+"];");
			for(int i=0;i<derr.length;i++)
				out.println("\t\tdisableOnError["+i+"]=\""+derr[i]+"\";");
				
		}
		
		Notification[] notify;
		// The generated arrays have one entry per notification, but entries are filled only for
		// notifications with at least one fault or alert; the others stay null or zero in the
		// generated object.
		if(process.getNotification()!=null) {
			notify=process.getNotification();
			count=notify.length; 
			if(count>0) {
				out.println("\t\tnotifName=new String["+count+"];");
				out.println("\t\tnotifFault=new String["+count+"][];");
				out.println("\t\tnotifMail=new String["+count+"];");
				out.println("\t\tnotifSms=new String["+count+"];");
				out.println("\t\tnotifFrom=new String["+count+"];");
				out.println("\t\tnotifSubject=new String["+count+"];");
				out.println("\t\tnotifText=new String["+count+"];");
				out.println("\t\tnotifInterval=new long["+count+"];");
				out.println("\t\tnotifCronExpression=new String["+count+"];");
				out.println("\t\tnotifBody=new String["+count+"];");
				out.println("\t\tnotifAttachment=new String["+count+"];");
				for(int i=0;i<notify.length;i++) {
					// Faults and alerts share one array with faults first: two faults and one
					// alert give notifFault[i] of length 3, with the faults at 0 and 1 and the
					// alert at 2, because idx keeps counting across both loops.
					int an=0;
					if(notify[i].getFault()!=null)
						an=notify[i].getFault().length;
					if(notify[i].getAlert()!=null)
						an+=notify[i].getAlert().length;
					if(an!=0) {
						out.println("\t\tnotifName["+i+"]=\""+notify[i].getName()+"\";");
						out.println("\t\tnotifFault["+i+"]=new String["+an+"];");
						String [] val=notify[i].getFault();
						int idx=0; 
						if(val!=null) {
							for(int j=0;j<val.length;j++,idx++)
								out.println("\t\tnotifFault["+i+"]["+idx+"]=\""+val[j]+"\";");
						}
						val=notify[i].getAlert();
						if(val!=null) {
							for(int j=0;j<val.length;j++,idx++)
								out.println("\t\tnotifFault["+i+"]["+idx+"]=\""+val[j]+"\";");
						}
						
						// Email addresses, SMS numbers and attachments are each joined with commas
						// into one string constant; the attachment string is always written and is
						// empty when there are none.
						val=notify[i].getEmail();
						if(val!=null) {
							out.print("\t\tnotifMail["+i+"]=\"");
							for(int j=0;j<val.length;j++) {
								if(j>0)
									out.print(",");
								out.print(val[j]);
							}
							out.println("\";");
						}
						val=notify[i].getSms();
						if(val!=null) {
							out.print("\t\tnotifSms["+i+"]=\"");
							for(int j=0;j<val.length;j++) {
								if(j>0)
									out.print(",");
								out.print(val[j]);
							}
							out.println("\";");
						}
						out.println("\t\tnotifFrom["+i+"]=\""+notify[i].getFrom()+"\";");
						out.println("\t\tnotifSubject["+i+"]=\""+notify[i].getSubject()+"\";");
						out.println("\t\tnotifText["+i+"]=\""+GenUtility.escapeStringConstant(notify[i].getText())+"\";");
						// The L suffix makes the interval a long literal in the generated code, so
						// values above the int range still compile.
						out.println("\t\tnotifInterval["+i+"]="+notify[i].getInterval()+"L;");
						out.println("\t\tnotifCronExpression["+i+"]=\""+notify[i].getCronExpression()+"\";");
						val=notify[i].getAttachment();
						out.print("\t\tnotifAttachment["+i+"]=\"");
						if(val!=null) {
							for(int j=0;j<val.length;j++) {
								if(j>0)
									out.print(",");
								out.print(val[j]);
							}
						}
						out.println("\";");
						
					}
				}
				
			}
		}
		
		// The first timed activity emits a local declaration of tp and later ones only reassign
		// it, so the generated constructor declares the variable exactly once.
		Activity [] expirable=process.getExpirable();
		if(expirable!=null) {
			out.println();
			boolean first=true;
			for(int i=0;i<expirable.length;i++) {
				if(expirable[i] instanceof Scope) {
					Scope exp=(Scope) expirable[i];
					if(exp.getTimeout()!=null) {
						String descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if(first==true) {
							out.print("\t\tTimedActivity tp=new ");
							first=false;
						}
						else
							out.print("\t\ttp=new ");
						// Scope timeouts carry until and for values as long literals plus their
						// min and max sequence numbers, which Pick and Wait entries do not set.
						out.println("TimedActivity("+exp.getSequenceNumber()+","+exp.getUntilCondition()+"L,"+exp.getForCondition()+"L,\""+GenUtility.escapeStringConstant(descr)+"\");");
						out.println("\t\ttp.setMinSequence("+exp.getMinSequence()+");");
						out.println("\t\ttp.setMaxSequence("+exp.getMaxSequence()+");");
						out.println("\t\ttimedActions.add(tp);");
					}	
				}
				else if(expirable[i] instanceof Pick) {
					Pick exp=(Pick) expirable[i];
					// A Pick alarm becomes a timed activity only when the Pick is not the first
					// receive or is interactive, and it has an onAlarm with a timeout.
					if((exp!=process.getFirstReceive() || exp.getInteractive()) && exp.getOnAlarm()!=null && exp.getOnAlarm().getTimeout()!=null) {
						String descr=exp.getOnAlarm().getDescription();
						if(descr==null)
							descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if(first==true) {
							out.print("\t\tTimedActivity tp=new ");
							first=false;
						}
						else
							out.print("\t\ttp=new ");
						out.println("TimedActivity("+exp.getSequenceNumber()+","+exp.getUntilCondition()+"L,"+exp.getForCondition()+"L,\""+GenUtility.escapeStringConstant(descr)+"\");");
						out.println("\t\ttimedActions.add(tp);");
					}
				}
				else if(expirable[i] instanceof Wait) {
					Wait exp=(Wait) expirable[i];
					if(exp.getTimeout()!=null) {
						String descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if(first==true) {
							out.print("\t\tTimedActivity tp=new ");
							first=false;
						}
						else
							out.print("\t\ttp=new ");
						out.println("TimedActivity("+exp.getSequenceNumber()+","+exp.getUntilCondition()+"L,"+exp.getForCondition()+"L,\""+GenUtility.escapeStringConstant(descr)+"\");");
						out.println("\t\ttimedActions.add(tp);");
					}
				}
			}
		}
		
		if(process.getConfigParameter()!=null) {
			ConfigParameter [] cp=process.getConfigParameter();
			out.println("\t\tenvEntry=new HashMap();");
			for(int i=0;i<cp.length;i++)
				out.println("\t\tenvEntry.put(\""+cp[i].getName()+"\", \""+GenUtility.escapeStringConstant(cp[i].getValue())+"\");");
		}
		
		int bpmContextType=process.getBpmContextType();
		if(process!=null) {
			// The context type is written only when it differs from the serialized context.
			if(bpmContextType!=ProcessBase.SERIALIZED_CONTEXT)
				out.println("\t\tbpmContextType="+process.getBpmContextType()+";");
		}
	
		Activity [] wrk;
		// For each user work activity the generated code maps activity name plus '/' plus branch
		// name to the form message URI, and sequence number to the same URI; a Receive uses an
		// empty branch name, and a Pick with any interactive branch also maps its own sequence
		// number to pick.
		if((type&FORM_TYPE)==FORM_TYPE) {		
			out.println();
			wrk=process.getUserWork();
			Definitions def=process.getDefinitions();
			for(int i=0;i<wrk.length;i++) {
				if(wrk[i] instanceof Receive) {
					Receive rcv=(Receive) wrk[i];
					Operation op=def.getPort(rcv.getPortName()).getOperation(rcv.getOperationName());
					Message msg=def.getMessage(op.getBestOutput());
					out.println("\t\tworkForms.put(\""+wrk[i].getName()+"/\",\""+msg.getUri()+"\");");
					out.println("\t\tinteractive.put(\""+wrk[i].getSequenceNumber()+"\",\""+msg.getUri()+"\");");
				}
				else if(wrk[i] instanceof Pick) {
					Pick pick=(Pick) wrk[i];
					OnMessage [] om=pick.getOnMessage();
					boolean human=false;
					for(int j=0;j<om.length;j++) {
						if(om[j].getInteractive()) {
							human=true;
							Operation op=def.getPort(om[j].getPortName()).getOperation(om[j].getOperationName());
							Message msg=def.getMessage(op.getBestOutput());
							out.println("\t\tworkForms.put(\""+wrk[i].getName()+"/"+om[j].getName()+"\",\""+msg.getUri()+"\");");
							out.println("\t\tinteractive.put(\""+om[j].getSequenceNumber()+"\",\""+msg.getUri()+"\");");
						}
					}
					if(human)
						out.println("\t\tinteractive.put(\""+pick.getSequenceNumber()+"\",\"pick\");");
					
					out.println();
				} 
			}  
		}
		
		out.println("\t}"); 
		out.println();
		
		// Timer processes are always startable; form processes are startable only when some
		// initial port has type work; all others return false.
		out.println("\tpublic boolean isStartable() {");
		if((type&TIMER_TYPE)==TIMER_TYPE) // for timer auto start
			out.println("\t\treturn true;");
		else if((type&FORM_TYPE)==FORM_TYPE) { // user work
			Port [] port=process.getDefinitions().getPort();
			boolean itIs=false;
			for(int i=0;i<port.length;i++) {
				if(port[i].isInitial() && "work".equals(port[i].getType())) {
					itIs=true;
					break;
				}
			}
			if(itIs)
				out.println("\t\treturn true;");
			else out.println("\t\treturn false;");
		}
		else out.println("\t\treturn false;");
		out.println("\t}");
		out.println();
		
		// The generated deploy() always undeploys first and then deploys resources, so repeated
		// deployment starts from a clean state.
		out.println("\tpublic void deploy() throws Exception {");
		out.println("\t\tundeploy();");
		out.println("\t\tdeployResources();");
		
		if((type&TIMER_TYPE)==TIMER_TYPE) {
			out.println("\t\tTimerServiceImpl ts=(TimerServiceImpl) ejbContext.getTimerService();");
			// When a timer already exists the generated deploy() returns early, so redeployment
			// does not create a second timer.
			out.println("\t\tif(ts.getTimers().iterator().hasNext())");
			out.println("\t\t\treturn;");
			// for linked : list of [process name/cron expresion] to change
			int loops=1;
			if(linkedProcessList!=null)
				loops=1+linkedProcessList.size();
			Port curPort=timerPort;
			ProcessBase procBase=process;
			for(int i=0;i<loops;i++) {
				if(i>0) { // check now portorig and port in linked to change cron expression
					procBase=linkedProcessList.get(i-1);
					curPort=procBase.getDefinitions().getPort(timerPort.getName());
				}
				
				ConfigProperty [] cp=curPort.getConfigProperty();
				String cronExpr=(String) ConfigProperty.getValue("cronExpression",cp);
				String altCronex=(String) ConfigProperty.getValue("altCronExpression", cp);
				String calName=(String) ConfigProperty.getValue("calendar",cp);
				
				if(i==0) out.print("\t\tif(\"");
				else out.print("\t\telse if(\"");
				out.println(procBase.getName()+"\".equals(processName)) {");
				// The alternative cron expression is attached as job data before the timer is
				// created and removed right after, so it applies only to the timer created in this
				// branch.
				if(altCronex!=null && altCronex.trim().length()>0)
					out.println("\t\t\t((zenvizo.server.TimerServiceImpl) ts).addJobData(\"alt-cronex\", \""+altCronex+"\");");
				if(calName!=null && calName.trim().length()>0)
					out.println("\t\t\t((zenvizo.server.TimerServiceImpl) ts).addJobData(\"calendar-name\", \""+calName+"\");");
				
				// A cron expression takes precedence; otherwise initialExpiration is used as a
				// java.util.Date in milliseconds, or else initialDuration as a delay, both with
				// intervalDuration as the period; Long.parseLong throws at generation time if a
				// needed value is missing or not numeric.
				if(cronExpr!=null && cronExpr.trim().length()>0)
					out.println("\t\t\tts.createTimer(\""+cronExpr+"\", processName);");
				else {
					String iniEx=(String) ConfigProperty.getValue("initialExpiration",cp);
					String iniDur=(String) ConfigProperty.getValue("initialDuration",cp);
					String dur=(String) ConfigProperty.getValue("intervalDuration",cp);
					if(iniEx!=null)
						out.println("\t\t\tts.createTimer(new Date("+Long.parseLong(iniEx)+"L), "+Long.parseLong(dur)+"L, processName);");
					else out.println("\t\t\tts.createTimer("+Long.parseLong(iniDur)+"L, "+Long.parseLong(dur)+"L, processName);");
				}
			
				if(altCronex!=null && altCronex.trim().length()>0) 
					out.println("\t\t\t((zenvizo.server.TimerServiceImpl) ts).removeJobData(\"alt-cronex\");");
				out.println("\t\t}");
			}
		}
		if((type&FORM_TYPE)==FORM_TYPE) {
			out.println("\t\tSecurity security=null;");
			// The security model is converted to single-line XML and embedded as the workGrant
			// string, then parsed back into a Security object when the generated deploy() runs.
			if(process.getDefinitions().getSecurity()!=null) {
				JavaXML conv=new JavaXML();
				conv.setFormat("new-line=false");
				conv.setFormat("class-comments=false");
				conv.setFormat("indent=0");
				Security sec=process.getDefinitions().getSecurity();
				sec.prepare();
				String xml=(String) conv.convert(sec);
				out.println("\t\tworkGrant=\""+GenUtility.escapeQuote(xml)+"\";");
				out.println("\t\tzenvizo.convert.XMLJava conv=new zenvizo.convert.XMLJava();");
				out.println("\t\tsecurity=new Security();");
				out.println("\t\tconv.convert(workGrant,security);");
			}
			
			out.println("\t\tActivityBacker ab=null;");
			out.println("\t\tList work=new ArrayList();");
			out.println("\t\tAttachmentBacker [] attachment=null;");
			out.println("\t\tgetWorkStorage();");
			// Existing work flow definitions for this process are deleted before the activity
			// definitions are added again.
			out.println("\t\tworkStorage.deleteWorkFlow(\""+process.getName()+"\");");
			out.println("\t\tFormGenerator formGen=new FormGenerator();");
			out.println();
			
			wrk=process.getUserWork();
			Definitions def=process.getDefinitions();
			String descr;
			for(int i=0;i<wrk.length;i++) {
				if(wrk[i] instanceof Receive) {
					out.println("\t\tab=new ActivityBacker();");
					if(process.getCustomerDomain()!=null)
						out.println("\t\tab.setDomain(\""+process.getCustomerDomain()+"\");");
					out.println("\t\tab.setProcess(\""+process.getName()+"\");");
					out.println("\t\tab.setProcessVersion("+process.getVersion()+");");
					// A missing process or activity description is filled in on the model itself
					// with the name, so later generation steps see it set.
					if(process.getDescription()==null)
						process.setDescription(process.getName());
					descr=process.getDescription();
					descr=GenUtility.escapeStringConstant(descr);
					out.println("\t\tab.setProcessDescription(\""+descr+"\");");
				
					out.println("\t\tab.setActivity(\""+wrk[i].getName()+"\");");
					if(wrk[i].getDescription()==null)
						wrk[i].setDescription(wrk[i].getName());
					descr=wrk[i].getDescription();
					descr=GenUtility.escapeStringConstant(descr);
					out.println("\t\tab.setDescription(\""+descr+"\");");
					out.println("\t\tab.setSequence("+wrk[i].getSequenceNumber()+");");

					Attachment[] att=null;
					Receive rcv=(Receive) wrk[i];
					// Only receives that create an instance are marked startable.
					if(rcv.getCreateInstance())
						out.println("\t\tab.setStartable(true);");
					
					Operation op=def.getPort(rcv.getPortName()).getOperation(rcv.getOperationName());
					Message msg=def.getMessage(op.getBestOutput());
					// The attachments come from the operation's output attachments, and msg is
					// reassigned to each attachment's message to read its name and description.
					att=op.getOutputAttachment();
					if(att!=null) {
						out.println("\t\tattachment=new AttachmentBacker["+att.length+"];");
						for(int j=0;j<att.length;j++) {
							msg=def.getMessage(att[j].getMessageName()); 
							out.println("\t\tattachment["+j+"]=new AttachmentBacker();");
							out.println("\t\tattachment["+j+"].setName(\""+msg.getName()+"\");");
							if(msg.getDescription()!=null)
								out.println("\t\tattachment["+j+"].setDescription(\""+GenUtility.escapeStringConstant(msg.getDescription())+"\");");
							if(att[j].getReadOnly())
								out.println("\t\tattachment["+j+"].setReadOnly(true);");
							if(att[j].getMandatory())
								out.println("\t\tattachment["+j+"].setMandatory(true);");
						}
					}
					else out.println("\t\tattachment=null;");
					out.println("\t\tab.setAttachment(attachment);");
					
					out.println("\t\tformGen.generateForm(ab,workForms);");
					out.println("\t\tformGen.generateActHelpForm(ab);");
					out.println("\t\tworkStorage.addActivityDef(ab);");
					out.println("\t\twork.add(ab);");
					out.println();
				}
				else if(wrk[i] instanceof Pick) {
					Attachment [] att=null;
					Pick pick=(Pick) wrk[i];
					OnMessage [] om=pick.getOnMessage();
					
					// A Pick yields one activity definition per interactive branch, each carrying
					// its branch name; non-interactive branches produce no definition.
					for(int j=0;j<om.length;j++) {
						if(om[j].getInteractive()) {
							out.println("\t\tab=new ActivityBacker();");
							out.println("\t\tab.setProcess(\""+process.getName()+"\");");
							out.println("\t\tab.setProcessVersion("+process.getVersion()+");");
							if(process.getDescription()==null)
								process.setDescription(process.getName());
							out.println("\t\tab.setProcessDescription(\""+GenUtility.escapeStringConstant(process.getDescription())+"\");");
							out.println("\t\tab.setActivity(\""+wrk[i].getName()+"\");");
							if(wrk[i].getDescription()==null)
								wrk[i].setDescription(wrk[i].getName());
							out.println("\t\tab.setDescription(\""+GenUtility.escapeStringConstant(wrk[i].getDescription())+"\");");
							out.println("\t\tab.setSequence("+wrk[i].getSequenceNumber()+");");
							out.println("\t\tab.setBranch(\""+om[j].getName()+"\");");
							// When the branch has a description, a second setDescription is
							// emitted after the activity one, so in the generated code the branch
							// description is the one kept.
							if(om[j].getDescription()!=null)
								out.println("\t\tab.setDescription(\""+GenUtility.escapeStringConstant(om[j].getDescription())+"\");");
							if(pick.getCreateInstance()) 
								out.println("\t\tab.setStartable(true);");

							Operation op=def.getPort(om[j].getPortName()).getOperation(om[j].getOperationName());
							Message msg=def.getMessage(op.getBestOutput());
							att=op.getOutputAttachment();
							if(att!=null) {
								out.println("\t\tattachment=new AttachmentBacker["+att.length+"];");
								for(int k=0;k<att.length;k++) {
									out.println("\t\tattachment["+k+"]=new AttachmentBacker();");
									msg=def.getMessage(att[k].getMessageName());
									out.println("\t\tattachment["+k+"].setName(\""+msg.getName()+"\");");
									if(msg.getDescription()!=null)
										out.println("\t\tattachment["+k+"].setDescription(\""+GenUtility.escapeStringConstant(msg.getDescription())+"\");");
									if(att[k].getReadOnly())
										out.println("\t\tattachment["+k+"].setReadOnly(true);");
									if(att[k].getMandatory())
										out.println("\t\tattachment["+k+"].setMandatory(true);");
								}
							}
							else out.println("\t\tattachment=null;");
							out.println("\t\tab.setAttachment(attachment);");
							
							out.println("\t\tformGen.generateForm(ab,workForms);");
							out.println("\t\tformGen.generateActHelpForm(ab);");
							out.println("\t\tworkStorage.addActivityDef(ab);");
							out.println("\t\twork.add(ab);");
							out.println();
						}
					}
				}
			}
			
			// The generated code grants each principal permission of each activity that has a
			// grant; an SQL failure is printed and the loop goes on with the next permission.
			out.println("\t\tif(security!=null) {");
			out.println("\t\t\tfor(Iterator it=work.iterator();it.hasNext();) {");
	    	out.println("\t\t\t\tab=(ActivityBacker) it.next();");
	    	out.println("\t\t\t\tGrant grant=security.getGrant(ab.getActivity(),ab.getBranch());");
	    	out.println("\t\t\t\tif(grant==null)");
	    	out.println("\t\t\t\t\tcontinue;");
	    	out.println("\t\t\t\tPrincipalPermission [] pp=grant.getPrincipalPermission();");
	    	out.println("\t\t\t\tif(pp==null)");
	    	out.println("\t\t\t\t\tcontinue;");
	    	out.println("\t\t\t\tfor(int i=0;i<pp.length;i++) {");
	    	out.println("\t\t\t\t\ttry {");
			out.println("\t\t\t\t\t\tworkStorage.grantWork(ab.getActivityId(),pp[i].getType(),pp[i].getPrincipal(),pp[i].getPermission());");
			out.println("\t\t\t\t\t} catch (java.sql.SQLException sex) {");
			out.println("\t\t\t\t\t\tsex.printStackTrace();");
			out.println("\t\t\t\t\t\tSystem.err.println(\" id \"+ab.getActivityId()+\" act \"+ab.getActivity()+\" br \"+ab.getBranch()+\" type \"+pp[i].getType()+\" princ \"+pp[i].getPrincipal());");
			out.println("\t\t\t\t\t}");
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
			out.println("\t\t}");
		}
		out.println("\t}");
		out.println();
		
		out.println("\tpublic void undeploy() throws Exception {");
		// Form processes remove their work flow definitions before the base undeploy.
		if((type&FORM_TYPE)==FORM_TYPE) {
			out.println("\t\tgetWorkStorage();");
			out.println("\t\tworkStorage.deleteWorkFlow(\""+process.getName()+"\");");
		}
		out.println("\t\tsuper.undeploy();");
		out.println("\t}");
		out.println();
		
		// The generated onMessage holds the process lock for the whole call and releases it in
		// finally; on any exception afterExecution is called again with error flags, and a
		// FaultException from that call is only printed.
		if((type&JMS_TYPE)==JMS_TYPE) { // 1 for JMS
			out.println("\tpublic void onMessage(javax.jms.Message jmsMessage) {");
			out.println("\t\tmaxInstances="+process.getMaxInstances()+";");
			out.println("\t\tProcessEngineExecution engine=null;");
			out.println("\t\ttry {");
			out.println("\t\t\tlockProcess();");
			out.println("\t\t\tcleanup();");
			out.println("\t\t\tNormalizedMessage nm=parse(jmsMessage);");
			out.println("\t\t\tString sessionId=getId(nm);");
			out.println("\t\t\tengine=(ProcessEngineExecution) getProcessEngine(sessionId);");
			out.println("\t\t\tengine.setDispatcher(this);");
			out.println("\t\t\tif(traceSession!=null) {");
			out.println("\t\t\t\ttraceSession.setProcessEngine((ProcessEngine) engine);");
			out.println("\t\t\t\tif(sessionCreated) {");
			
			out.println("\t\t\t\t\tExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
			out.println("\t\t\t\t\texec.fill(ExecStart.MESSAGE,lastMessage,null);");
			out.println("\t\t\t\t\texec.toXml();");
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
			out.println("\t\t\tcheckMailAttachments(nm,engine.getProcessContext());");
			out.println("\t\t\tengine.onMessage(nm);");
			out.println("\t\t\tafterExecution((ProcessEngine) engine,null,false,false);");
			out.println("\t\t} catch (Exception x) {");
			out.println("\t\t\ttry {");
			out.println("\t\t\t\tafterExecution((ProcessEngine) engine,x,true,true);");
			out.println("\t\t\t} catch (FaultException fx) {");
			out.println("\t\t\t\tfx.printStackTrace();");
			out.println("\t\t\t}");
			out.println("\t\t} finally {");
			out.println("\t\t\tunlockProcess();");
			out.println("\t\t}");
			out.println("\t}");
			out.println();
			
			out.println("\tpublic void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx) {");
			out.println("\t\tsetEJBContext(ctx);");
			out.println("\t}");
			out.println();
		}

		if((type&MDB_TYPE)==MDB_TYPE) {
			// Conversation mode is on only when the mdb port's maxExchanges parses to more than 1;
			// a missing or non-numeric value leaves it at 0, so "3" enables it while "1" does not.
			boolean conversation=false;
			if(mdbPort!=null) {
				ConfigProperty [] cp=mdbPort.getConfigProperty();
				String val=ConfigProperty.getStringValue("maxExchanges", cp);
				int maxExc=0;
				try { maxExc=Integer.parseInt(val); } catch(Exception e) { }
				if(maxExc>1) 
					conversation=true;
			}
			out.println("\tpublic Object onRequest(Object request) {");
			out.println("\t\tmaxInstances="+process.getMaxInstances()+";");
			out.println("\t\tProcessEngineExecution engine=null;");
			out.println("\t\tonRequestMethod=true;");
			out.println("\t\tNormalizedMessage nm=null;");
			out.println("\t\ttry {");
			out.println("\t\t\tlockProcess();");
			out.println("\t\t\tnm=parse(request);");
			// In the generated code, a known sessionId means a later step of a conversation, which
			// reuses lastEngine instead of creating a new engine.
			out.println("\t\t\tboolean conversation=sessionId!=null;");
			out.println("\t\t\tif(conversation==false) {");
			out.println("\t\t\t\tString sesId=getId(nm,sessionId);");
			out.println("\t\t\t\tengine=(ProcessEngineExecution) getProcessEngine(sesId);");
			out.println("\t\t\t\tengine.setDispatcher(this);");
			out.println("\t\t\t}");
			out.println("\t\t\telse {");
			out.println("\t\t\t\tengine=(ProcessEngineExecution) lastEngine;");
			if(conversation)
				out.println("\t\t\t\tnextConversationStep(conversation,(ProcessEngine) engine);");
			out.println("\t\t\t}");
			
			out.println("\t\t\tif(traceSession!=null) {");
			out.println("\t\t\t\ttraceSession.setProcessEngine((ProcessEngine) engine);");
			out.println("\t\t\t\tif(sessionCreated) {");
			out.println("\t\t\t\t\tExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
			out.println("\t\t\t\t\texec.fill(ExecStart.MESSAGE,nm.getName(),null);");
			out.println("\t\t\t\t\texec.toXml();");
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
			out.println("\t\t\tengine.onMessage(nm);");
			out.println("\t\t\tObject reply=getInboundReply((ProcessEngine) engine,nm);");
			out.println("\t\t\tafterExecution((ProcessEngine) engine,null,false,false);");
			// reset() follows a successful request only outside conversation mode, so a
			// conversation keeps its engine between requests.
			if(conversation==false)
				out.println("\t\t\treset();");
			out.println("\t\t\treturn reply;");
			// On failure the generated code still tries to return the reply built so far, and
			// always resets and clears onRequestMethod.
			out.println("\t\t} catch (Exception x) {");
			out.println("\t\t\ttry {");
			out.println("\t\t\t\tafterExecution((ProcessEngine) engine,x,true,true);");
			out.println("\t\t\t\ttry {");
			out.println("\t\t\t\t\tObject reply = getInboundReply((ProcessEngine) engine,nm);");
			out.println("\t\t\t\t\treturn reply;");
			out.println("\t\t\t\t} catch (Exception x2) { x2.printStackTrace(); }");
			out.println("\t\t\t} catch (FaultException fx) {");
			out.println("\t\t\t\tfx.printStackTrace();");
			out.println("\t\t\t} finally {");
			out.println("\t\t\t\tonRequestMethod=false;");
			out.println("\t\t\t\treset();");
			out.println("\t\t\t}");
			out.println("\t\t} finally {");
			out.println("\t\t\tonRequestMethod=false;");
			out.println("\t\t\tunlockProcess();");
			out.println("\t\t}");
			out.println("\t\treturn null;");
			out.println("\t}");
			out.println();
			
			// setMessageDrivenContext is written only once even when both the JMS and MDB bits are
			// set.
			if((type&JMS_TYPE)!=JMS_TYPE) {
				out.println("\tpublic void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx) {");
				out.println("\t\tsetEJBContext(ctx);");
				out.println("\t}");
				out.println();
			}
		}
		
		
		// Collects each distinct ejb or websrv start port; setPath(ejbName) changes the port model
		// itself so the deployment descriptor sees the jar name.
		List ejbPorts=null;
		
		ejbPorts=new ArrayList();
		for(int i=0;(rec!=null) && (i<rec.length);i++) {
			if(rec[i] instanceof Receive) {
				Receive rcv=(Receive) rec[i];
				
				String pn=rcv.getPortName();
				Port start=process.getDefinitions().getPort(pn);	
				if(start.getType().equals("ejb") || start.getType().equals("websrv")) {	
					start.setPath(ejbName); // set jar name for deployment descriptor
					if(!ejbPorts.contains(start))
						ejbPorts.add(start);
					printSessionMethod(out, start, rcv.getCorrelation(), rcv.getOperationName(), rcv.getCreateInstance(),rcv.getInteractive());
				}
			}
			else if(rec[i] instanceof Pick) {
				OnMessage[] om=((Pick) rec[i]).getOnMessage();
				for(int j=0; j<om.length; j++) {
					String pn=om[j].getPortName();
					Port start=process.getDefinitions().getPort(pn);
					if(start.getType().equals("ejb") || start.getType().equals("websrv")) {	
						start.setPath(ejbName); // set jar name for deployment descriptor
						if(!ejbPorts.contains(start))
							ejbPorts.add(start);
						printSessionMethod(out, start, om[j].getCorrelation(), om[j].getOperationName(), ((Pick) rec[i]).getCreateInstance(),om[j].getInteractive());	
					}
				}
			}
		}
		out.println();
		out.println("\tpublic void setSessionContext(javax.ejb.SessionContext ctx) {");
		out.println("\t\tsetEJBContext(ctx);");
		out.println("\t}");
		out.println(); 
		out.println("\tpublic void ejbActivate() { }");
		out.println();
		out.println("\tpublic void ejbPassivate() { }");
		out.println("}");
		out.close();
		
		// The interfaces are written after the class file is closed and use the same port list and
		// type mask.
		printEjbIntf(ejbPorts,type);

		return type;
	}
	
	// Writes the session method for the first operation of the port named opName and stops there.
	// When the call is interactive and does not create an instance, startIdx is 1: parameter p0 is
	// passed to getId as a session key and only the later parameters become message content.
	void printSessionMethod(PrintWriter out, Port start, Correlation[] corr, String opName, boolean createInstance, boolean interactive) throws Exception {
		String mt=null;
		String traceMt=null;
		int startIdx=0;
		if(interactive && (createInstance==false))
			startIdx=1;

		Operation [] op=start.getOperation();
		for(int i=0;i<op.length;i++) {
			if(op[i].getName().equals(opName)==false)
				continue;

			String input=op[i].getBestInput();
			String [] pt=null;	
			
			out.println();
			// With no input message the method name comes from the operation name, with "()"
			// appended unless the name already holds a parenthesis.
			if(input==null) {
				mt=GenUtility.toJavaName(op[i].getName());
				if(op[i].getName().indexOf("(")==-1)
					mt=mt+"()";
				traceMt=mt;
			}
			else {
				Message msg=process.getDefinitions().getMessage(input);
				String uri=msg.getUri();
				// An input message URI must start with args:; for args:order(java.lang.String,int)
				// with signature types String and int, the method becomes order(String p0, int p1)
				// and the trace text order(String, int).
				if(uri.startsWith("args:")==false)
					throw new IllegalArgumentException("Session method for "+start.getName() + " "+op[i].getName() + " "+msg.getName()+" "+uri);
				
				mt=uri.substring(5);
				pt=GenUtility.getParametersType(op[i].getSignature());
				int idx=mt.indexOf("(");
				StringBuilder sb=new StringBuilder(mt.substring(0,idx+1));
				StringBuilder trSb=new StringBuilder(mt.substring(0,idx+1));
				if(pt!=null) {
					for(int j=0;j<pt.length; j++) {
						if(j>0) {
							sb.append(", ");
							trSb.append(", ");
						}
					
						String anno=getAnnotation(op[i],j);
						if(anno!=null) 
							sb.append(anno);
						
						sb.append(pt[j]).append(" p").append(j);
						trSb.append(pt[j]); 
					}
				}
				sb.append(')');
				trSb.append(')');
				mt=sb.toString();
				traceMt=trSb.toString();
			}
			
			String output=op[i].getBestOutput();
			String retType=null;
			if(output==null)
				out.print("\tpublic void ");
			else {
				Message outMsg=process.getDefinitions().getMessage(output);
				retType=outMsg.getUri();
				// The return type is the text after the first colon of the output URI. A JVM array
				// descriptor such as [Lpkg.Type; becomes pkg.Type []. Other array descriptors go
				// through StringUtility.ClassToString.
				int sep=retType.indexOf(":");
				if(sep!=-1) {
					retType=retType.substring(sep+1);
					if(retType.charAt(0)=='[') {
						if(retType.charAt(1)=='L')
							retType=retType.substring(2, retType.length()-1)+" []";
						else retType=StringUtility.ClassToString(retType);
					}
				}
				out.print("\tpublic "+retType+" ");
			}
			out.println(mt+" throws Exception {");
			out.println("\t\tcleanup();");
			out.println("\t\tmaxInstances="+process.getMaxInstances()+";");
			// When no content parameter is left, the engine is started with a null message and the
			// session id comes from getId(null) or getId(null, p0).
			if(pt==null || (pt.length-startIdx)<=0) {
				out.println("\t\tProcessEngineExecution engine=null;");
				out.println("\t\ttry {");
				out.println("\t\t\tlockProcess();");
				if(startIdx==0)
					out.println("\t\t\tString sessionId=getId(null);");
				else out.println("\t\t\tString sessionId=getId((NormalizedMessage) null, p0);");
				out.println("\t\t\tengine=(ProcessEngineExecution) getProcessEngine(sessionId);");
				out.println("\t\t\tengine.setDispatcher(this);");
				out.println("\t\t\tif(traceSession!=null) {");
				out.println("\t\t\t\ttraceSession.setProcessEngine((ProcessEngine) engine);");
				out.println("\t\t\t\tif(sessionCreated) {");
				
				out.println("\t\t\t\t\tExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
				out.println("\t\t\t\t\texec.fill(ExecStart.MESSAGE,\""+mt+"\",null);");
				out.println("\t\t\t\t\texec.toXml();");
				out.println("\t\t\t\t}");
				out.println("\t\t\t}");
				out.println("\t\t\tengine.onMessage(null);");
				if(interactive==false && output!=null)
					out.println("\t\t\tcheckWSOutAttachments(engine.getProcessContext(), \""+output+"\");");
			}
			else {
				// One content parameter is passed as a single Object; several are copied into an
				// Object array.
				if((pt.length-startIdx)==1) {
					out.print("\t\tObject input=");
					// Wrapping uses the parameter at startIdx. Non-array primitives are boxed,
					// because the message content is an Object.
					if(GenUtility.isPrimitive(pt[startIdx]) && pt[startIdx].endsWith("]")==false)
						out.println("new "+GenUtility.getWrapType(pt[startIdx])+"(p"+startIdx+");");
					else out.println("p"+startIdx+";");
				}
				else {
					out.println("\t\tObject [] input=new Object["+(pt.length-startIdx)+"];");
					for(int j=startIdx;j<pt.length;j++) {
						// The array index is j-startIdx, so the content parameters fill the array
						// from index 0.
						out.print("\t\tinput["+(j-startIdx)+"]=");
						if(GenUtility.isPrimitive(pt[j]) && pt[j].endsWith("]")==false)
							out.println("new "+GenUtility.getWrapType(pt[j])+"(p"+j+");");
						else out.println("p"+j+";");
					}
				}
					
				out.println("\t\tProcessEngineExecution engine=null;");
				out.println("\t\ttry {");
				out.println("\t\t\tlockProcess();");
				// The input message takes the input message name and the caller principal; its raw
				// content is cleared once it is added to the process context.
				out.println("\t\t\tNormalizedMessage in=new NormalizedMessage();");
				out.println("\t\t\tin.setName(\""+input+"\");");
				out.println("\t\t\tin.setContent(input);");
				out.println("\t\t\tin.setPrincipal(ejbContext.getCallerPrincipal().getName());");
				if(startIdx==0)
					out.println("\t\t\tString sessionId=getId(in);");
				else out.println("\t\t\tString sessionId=getId(in, p0);");
				out.println("\t\t\tengine=(ProcessEngineExecution) getProcessEngine(sessionId);");
				out.println("\t\t\tengine.getProcessContext().addMessage(in);");
				out.println("\t\t\tin.setRawContent(null);");
				out.println("\t\t\tlastMessage=in.getName();");
				out.println("\t\t\tengine.setDispatcher(this);");
				
				out.println("\t\t\tif(traceSession!=null) {");
				out.println("\t\t\t\ttraceSession.setProcessEngine((ProcessEngine) engine);");
				out.println("\t\t\t\tif(sessionCreated) {");
				out.println("\t\t\t\t\tExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
				out.println("\t\t\t\t\texec.fill(ExecStart.MESSAGE,\""+traceMt+"\",null);");
				out.println("\t\t\t\t\texec.toXml();");
				out.println("\t\t\t\t}");
				out.println("\t\t\t}");
				
				// The output message name is put into the Environment record before execution.
				if(output!=null) {
					out.println("\t\t\tDomMappedRecord env=(DomMappedRecord) engine.getProcessContext().getMessage(\"Environment\").getContent();");
					out.println("\t\t\tenv.put(\"output-message-name\",\""+output+"\");");
				}
				
				// Interactive calls record their completion in the work storage, as a start
				// description when they create an instance and as a work description otherwise;
				// non-interactive calls check the input attachments instead.
				if(interactive) {
					if(createInstance) {
						out.println("\t\t\tStartDescription desc=new StartDescription();");
						out.println("\t\t\tdesc.setUser(ejbContext.getCallerPrincipal().getName());");
						out.println("\t\t\tdesc.setProcess(\""+process.getName()+"\");");
						out.println("\t\t\tdesc.setActivity(\""+start.getName()+"\");");
						out.println("\t\t\tdesc.setProcessVersion("+process.getVersion()+");");
						out.println("\t\t\tdesc.setSessionId(sessionId);");
						out.println("\t\t\tgetWorkStorage().complete(desc);");
					}
					else {
						out.println("\t\t\tWorkDescription desc=new WorkDescription();");
						out.println("\t\t\tdesc.setUser(ejbContext.getCallerPrincipal().getName());");
						out.println("\t\t\tdesc.setProcess(\""+process.getName()+"\");");
						out.println("\t\t\tdesc.setActivity(\""+start.getName()+"\");");
						out.println("\t\t\tdesc.setProcessVersion("+process.getVersion()+");");
						out.println("\t\t\tdesc.setSessionId(sessionId);");
						out.println("\t\t\tgetWorkStorage().complete(desc);");
					}
				}
				else out.println("\t\t\tcheckWSInAttachments(engine.getProcessContext(), \""+input+"\");");
        		
				if(op[i].getValidate()) {
					// a single parameter is wrapped in an array before validation
					out.println("\t\t\tif(input instanceof Object [])");
    				out.println("\t\t\t\tRestrictionsValidator.validate(this,\""+traceMt+"\", input);");
    				out.println("\t\t\telse {");
        	    	out.println("\t\t\t\tObject [] array=new Object[1];");
        	    	out.println("\t\t\t\tarray[0]=input;");
        	    	out.println("\t\t\t\tRestrictionsValidator.validate(this,\""+traceMt+"\", array);");
        	    	out.println("\t\t\t}");
				}
			
				out.println("\t\t\tengine.onMessage(in);");
				if(interactive==false && output!=null)
					out.println("\t\t\tcheckWSOutAttachments(engine.getProcessContext(), \""+output+"\");");
			}
			out.println("\t\t\tafterExecution((ProcessEngine) engine,null,false,false);");
			out.println("\t\t} catch (Exception x) {");
			// In the generated method, afterExecution receives the exception with false as last
			// flag, unlike the message entry points above, which pass true.
			out.println("\t\t\tafterExecution((ProcessEngine) engine,x,true,false);");
			out.println("\t\t} finally {");
			out.println("\t\tunlockProcess();");
			out.println("\t\t}");
			// After the lock is released the output message is read from the process context; one
			// initializeCorrelation call is emitted for each out-pattern correlation whose set
			// appears in the output message's correlation map.
			if(output!=null) {
				out.println("\t\tNormalizedMessage out=engine.getProcessContext().getMessage(\""+output+"\");");
				if(corr!=null) {
					Message msg=process.getDefinitions().getMessage(output);
					CorrelationMap [] cm=msg.getCorrelationMap();
					for(int j=0;j<corr.length;j++) {
						if("out".equals(corr[j].getPattern())) {
							String actCor=corr[j].getCorrelationSetName();
							for(int k=0;k<cm.length;k++) {
								if(actCor.equals(cm[k].getCorrelationSetName()))
									out.println("\t\tinitializeCorrelation(out,false);");
							}
						}
					}
				}
				
	        	// Primitive return types are unwrapped from the content; types that have a
	        	// primitive counterpart return null when the message or its content is missing;
	        	// other types return null only when the message is missing.
	        	if(GenUtility.isPrimitive(retType))
		        	out.println("\t\treturn "+GenUtility.getUnwrapCode(retType,"out.getContent()")+";");
	        	else if(GenUtility.getPrimType(retType)!=null) {
	        		out.println("\t\tif(out==null || out.getContent()==null)");
	        		out.println("\t\t\treturn null;");
	        		out.println("\t\treturn ("+retType+") out.getContent();");
	        	}
	        	else {
	        		out.println("\t\tif(out==null)");
	        		out.println("\t\t\treturn null;");
	        		out.println("\t\treturn ("+retType+") out.getContent();");
	        	}
			}
			out.println("\t}");
			break;
		}
		
	}
	
	// Writes the remote interface with fixed management methods plus one method for every
	// operation of each collected port, not only the received ones, then the home interface with
	// create(); both paths are added to toCompile.
	private void printEjbIntf(List ejbPorts, int type) throws Exception {
		StringBuffer sb=new StringBuffer(ejbPath);
		if(StringUtility.isEmpty(process.getCustomerDomain())==false)
			sb.append(File.separator).append(process.getCustomerDomain());
		sb.append(File.separator).append(getJavaName());
		sb.append(File.separator);
		
		String cn=GenUtility.toJavaClass(process.getName())+"Ejb";
		toCompile.add(sb.toString()+cn+".java");
		
		PrintWriter out=new PrintWriter(new FileWriter(sb.toString()+cn+".java"));
		out.println("package "+getPackageName()+";");
		out.println();
		out.println("import java.rmi.RemoteException;");
		out.println("import javax.ejb.EJBObject;");
		out.println("import java.util.*;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();
		
		out.println("public interface "+cn+" extends EJBObject {");
		out.println("\n\tpublic boolean changeState(String sess, int state) throws RemoteException;");
		out.println("\n\tpublic boolean setSuspend(String sess, boolean how, long until) throws RemoteException, Exception;");
		
		if(ejbPorts!=null) {
			int sz=ejbPorts.size();
			for(int i=0;i<sz;i++) {
				Port start=(Port) ejbPorts.get(i);
				String mt=null;
				Operation [] op=start.getOperation();
				for(int j=0;j<op.length;j++) {
					String input=op[j].getBestInput();
					String [] pt=null;
					String [] pn=null;
					
					out.println();
					if(input==null) {
						mt=GenUtility.toJavaName(op[j].getName());
						if(op[j].getName().indexOf("(")==-1)
							mt=mt+"()";
					}
					else {
						Message msg=process.getDefinitions().getMessage(input);
						String uri=msg.getUri();
						if(uri.startsWith("args:")==false)
							throw new IllegalArgumentException("Session method for "+start.getName() + " "+op[j].getName() + " "+msg.getName()+" "+uri);
						
						mt=uri.substring(5);
						pt=GenUtility.getParametersType(op[j].getSignature());
						pn=GenUtility.getParameters(op[j].getParametersName());
						
						// Parameter names, when given, go into a MethodParameterNames annotation
						// separated by spaces and also name the parameters; missing names fall
						// back to p0, p1 and so on.
						if(pn!=null && pn.length>0) {
							out.print("\t@MethodParameterNames(\"");
							for(int k=0;k<pn.length;k++) {
								if(k>0)
									out.print(" ");
								out.print(pn[k]);
							}
							out.println("\")");
						}
						
						int idx=mt.indexOf("(");
						StringBuilder msb=new StringBuilder(mt.substring(0,idx+1));
						if(pt!=null) {
							for(int k=0;k<pt.length; k++) {
								if(k>0)
									msb.append(", ");
								
								String anno=getAnnotation(op[j],k);
								if(anno!=null) 
									msb.append(anno);
								
								String paramName="p"+k;
								if(pn!=null && pn.length>=(k+1))
									paramName=pn[k];
								msb.append(pt[k]).append(" ").append(paramName); 
							}
						}
						msb.append(')');
						mt=msb.toString();
					}
					
					String output=op[j].getBestOutput();
					String retType=null;
					if(output==null)
						out.print("\tpublic void ");
					else {
						Message outMsg=process.getDefinitions().getMessage(output);
						retType=outMsg.getUri();
						int sep=retType.indexOf(":");
						if(sep!=-1) {
							retType=retType.substring(sep+1);
							if(retType.charAt(0)=='[') {
								if(retType.charAt(1)=='L')
									retType=retType.substring(2, retType.length()-1)+" []";
								else retType=StringUtility.ClassToString(retType);
							}
						}
						out.print("\tpublic "+retType+" ");
					}
					
					out.println(mt+" throws RemoteException, Exception;");
				}
				
			}
		}
		
		out.println("\n\tpublic void deploy() throws RemoteException, Exception;");
		out.println("\n\tpublic void undeploy() throws RemoteException, Exception;");
		// startWork is declared for form or timer processes, and the work value methods only for
		// form processes.
		if((type&FORM_TYPE)==FORM_TYPE || (type&TIMER_TYPE)==TIMER_TYPE) {
			out.println("\n\tpublic String startWork(String user, String perms, List timers) throws RemoteException;");
			if((type&FORM_TYPE)==FORM_TYPE) {
				out.println("\n\tpublic List getWorkValues(zenvizo.server.system.bpm.backer.ActivityBacker ab) throws RemoteException, Exception;");
				out.println("\n\tpublic boolean setWorkValues(zenvizo.server.system.bpm.backer.ActivityBacker ab, List values) throws RemoteException, Exception;");
			}
		}
		
		Activity[] expirable=process.getExpirable();
		// The timer accessors are declared only when the process has expirable activities.
		if(expirable!=null && expirable.length>0) {
			out.println("\n\tpublic java.util.List getTimers(String sess) throws RemoteException, Exception;");
			out.println("\n\tpublic boolean setTimers(String sess, java.util.List timers) throws RemoteException, Exception;");
		}
		out.println("\n\tpublic boolean hasTimers() throws RemoteException;");
		out.println("\n\tpublic boolean isStartable() throws RemoteException;");
		out.println("\n\tpublic boolean replay(String id, int start, int stop, java.util.List skip, int endState) throws RemoteException, Exception;");
		out.println("}");
		out.close();
		
		String hn=GenUtility.toJavaClass(process.getName())+"Home";
		toCompile.add(sb.toString()+hn+".java");
		out=new PrintWriter(new FileWriter(sb.toString()+hn+".java"));
		out.println("package "+getPackageName()+";");
		out.println();
		out.println("import java.rmi.RemoteException;");
		out.println("import javax.ejb.CreateException;");
		out.println("import javax.ejb.EJBHome;");
		out.println();
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();
		out.println("public interface "+hn+" extends EJBHome {");
		out.println("\tpublic "+cn+" create() throws CreateException, RemoteException;");
		out.println("}");
		out.close();
	}
	
	// Writes the engine class whose onMessage stores the incoming message, updates the sequence,
	// runs execScope0() and returns the content of the jeebop-bpm-reply message or null; the scope
	// bodies are written by the process scope's own generate call.
	private void printEngine(int type,String fn) throws Exception {
		PrintWriter out=new PrintWriter(new FileWriter(fn));
		out.println("package "+getPackageName()+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import java.lang.reflect.Array;");
		out.println("import javax.jms.*;");
		out.println();
		out.println("import zenvizo.process.*;");
		out.println("import zenvizo.process.bpel.trace.*;");
		out.println("import zenvizo.record.cci.*;");
		out.println("import zenvizo.transform.Transformer;");
		out.println("import zenvizo.server.system.bpm.backer.*;");
		out.println();
		
		String className=GenUtility.toJavaClass(process.getName())+"Engine";
		out.println("public class "+className+" extends zenvizo.process.ProcessEngine implements zenvizo.process.ProcessEngineExecution {");
		out.println();
		
	
		out.println("\tpublic "+className+"(String name) {");
		out.println("\t\tsuper(name);");
		out.println("\t}");
		out.println();
		
		out.println("\tpublic Object onMessage(NormalizedMessage nm) throws Exception {");
		
		if(process.getTrace()>0)
			out.println("\t\ttrace="+process.getTrace()+";");
		out.println("\t\tif(nm!=null) {");
		out.println("\t\t\tcontext.addMessage(nm);");
		out.println("\t\t\treceivedMessage=nm.getName();");
		out.println("\t\t\tdispatcher.updateSequence(nm,this);");
		out.println("\t\t\tif(stderrTrace>0)");
		out.println("\t\t\t\ttraceActivity(\"onMessage : \"+nm.getName()+\" content : \"+(String) (nm.getContent()==null?\"null\":nm.getContent().getClass().getName()));");
		out.println("\t\t}");
		out.println("\t\telse if(stderrTrace>0)");
		out.println("\t\t\ttraceActivity(\"onMessage null \");");
		out.println("\t\texecScope0();");
		out.println("\t\tnm=context.getMessage(\"jeebop-bpm-reply\");");
		out.println("\t\tObject reply=null;");
		out.println("\t\tif(nm!=null)");
		out.println("\t\t\treply=nm.getContent();");
		out.println("\t\treturn reply;");
		out.println("\t}");
		out.println();
		
		process.getScope().generate(out, process);
		
		out.println("}");
		out.close();
	}
	
	// Writes a main class that deploys or undeploys the main process and each linked process in
	// turn; with two linked processes procNames has three entries, and each home found is narrowed
	// to the main process's Home type.
	private void printDeployer(String fn) throws Exception {
		PrintWriter out=new PrintWriter(new FileWriter(fn));
		out.println("package "+getPackageName()+";");
		out.println();
		out.println("public class Deployer extends zenvizo.process.DeployerBase {");
		out.println("\tpublic static void main(String args []) throws Exception {");
		
		int loops=1;
		if(linkedProcessList!=null)
			loops+=linkedProcessList.size();
	
		out.print("\t\tString [] procNames={");
		ProcessBase procBase=process;
		for(int i=0; i<loops;i++) {
			if(i>0) {
				procBase=linkedProcessList.get(i-1);
				out.print(", ");
			}
			out.print("\""+GenUtility.toJavaClass(procBase.getName())+"\"");
		}
		out.println("};");
		out.println("\t\tfor(int i=0;i<"+loops+";i++) {");
		out.println("\t\t\tObject obj=getHome(args, procNames[i]);");
		out.println("\t\t\t"+GenUtility.toJavaClass(process.getName())+"Home home=("+GenUtility.toJavaClass(process.getName())+"Home)");	
		out.println("\t\t\t\tjavax.rmi.PortableRemoteObject.narrow(obj,"+GenUtility.toJavaClass(process.getName())+"Home.class);");
		out.println("\t\t\t"+GenUtility.toJavaClass(process.getName())+"Ejb ejb=home.create();");
		out.println("\t\t\tif(isUndeploy(args)==false)");
		out.println("\t\t\t\tejb.deploy();");
		out.println("\t\t\telse");
		out.println("\t\t\t\tejb.undeploy();");
		out.println("\t\t\tejb.remove();");
		out.println("\t\t}");
		out.println("\t}");
		out.println("}");
		out.close();
	}
	
	private String printNative(String fn) throws Exception {
		return printNative(fn, process, null, null);
	}
	
	// Writes the native code class for a process. With myexec null it collects imports and field
	// declarations from all Execute activities and writes one method per activity; with myexec set
	// it collects them from the other activities plus myexec but writes only myexec's method.
	// Imports and normalized declarations are kept once each, in first-seen order.
	public static String printNative(String fn, zenvizo.process.bpel.Process proc, Execute myexec, Execute [] executes) throws Exception {
		Execute[] execute;
		if(executes!=null)
			execute=executes;
		else execute=proc.getExecute();
		// Returns null without writing a file when there is neither a single activity nor any
		// Execute activity.
		if(myexec==null && (execute==null || execute.length==0))
			return null;
		
		ArrayList<String> imports=new ArrayList<String>();
		ArrayList<String> declarations=new ArrayList<String>();
		String[] srcLine;
		
		for(int i=0;i<execute.length;i++) {
			// myexec is skipped here by activity id and added after the loop, so its imports and
			// declarations come after those of the other activities.
			if(myexec==null || !execute[i].getActivityId().equals(myexec.getActivityId())) {
				srcLine=execute[i].getImports();
				if(srcLine!=null) {
					for(int j=0;j<srcLine.length;j++) {
						if(!imports.contains(srcLine[j]))
							imports.add(srcLine[j]);
					}
				}
				
				srcLine=execute[i].getClassVariables();
				if(srcLine!=null) {
					for(int j=0;j<srcLine.length;j++) {
						String decl=normalizeDeclaration(srcLine[j]);
						if(!declarations.contains(decl))
							declarations.add(decl); 
					}
				}
			}
		}
		
		if(myexec!=null) {
			if(myexec.getImports()!=null) {
				for(int j=0;j<myexec.getImports().length;j++) {
					if(!imports.contains(myexec.getImports()[j]))
							imports.add(myexec.getImports()[j]);
				}
			}
			
			if(myexec.getClassVariables()!=null) {
				for(int j=0;j<myexec.getClassVariables().length;j++) {
					String decl=normalizeDeclaration(myexec.getClassVariables()[j]);
					if(!declarations.contains(decl))
						declarations.add(decl);
				}
			}
		}
		
		PrintWriter out=new PrintWriter(new FileWriter(fn));
			
		StringBuilder pkg=new StringBuilder();
		// The package is the customer domain followed by a dot, when set, then the Java form of
		// the process name.
		if(!StringUtility.isEmpty(proc.getCustomerDomain()))
			pkg.append(proc.getCustomerDomain()).append(".");
		pkg.append(GenUtility.toJavaName(proc.getName() ));
		
		out.println("package "+pkg.toString()+";");
		out.println();
		
		Iterator it=imports.iterator();
		while(it.hasNext()) {
			String line=(String) it.next();
			out.println("import "+line+";");
		}
		
		out.println();
		String className=GenUtility.toJavaClass(proc.getName())+"NativeJavaCode";
		out.println("public class "+className+" extends zenvizo.process.NativeJavaCode {");
		
		it=declarations.iterator();
		while(it.hasNext()) {
			String line=(String) it.next();
			out.println(line+";");
		}
		
		out.println("\n");
		
		if(myexec!=null) {
			out.println();
			out.println("// Execute : "+myexec.getName()+" sequence "+myexec.getSequenceNumber());
			out.println("\tpublic Object "+myexec.getActivityId()+"() {");
			out.println(myexec.getJavaCode());
			out.println("\t}");
		}
		else {
			for(int i=0;i<execute.length;i++) {
				out.println();
				out.println("// Execute : "+execute[i].getName()+" sequence "+execute[i].getSequenceNumber());
				out.println("\tpublic Object "+execute[i].getActivityId()+"() {");
				out.println(execute[i].getJavaCode());
				out.println("\t}");
			}
		}
		
		out.println("}");
		out.close();
		
		return fn;
	}
	
	// Emits statements that configure the JMS object named jmc from a port URI of the form
	// jms:factory#destination; jms:cf#queue1 gives factory cf and destination queue1, and the URI
	// must contain '#'.
	public static void configureJms(PrintWriter out, Port port, String jmc, String xtab) throws Exception {
		String uri=port.getUri();
		uri=uri.substring(4); // skip jms:
		int del=uri.indexOf("#");
		out.println(xtab+jmc+".setFactory(\""+uri.substring(0,del)+"\");");
		out.println(xtab+jmc+".setDestination(\""+uri.substring(del+1)+"\");");
		ConfigProperty [] cp=port.getConfigProperty();
		String val=null;
		String tx=null;
		if(cp!=null) {
			val=(String) ConfigProperty.getValue("selector",cp);
			if(val!=null) 
				out.println(xtab+jmc+".setSelector(\""+val+"\");");
			
			val=(String) ConfigProperty.getValue("durable",cp);
			if(val!=null)
				out.println(xtab+jmc+".setDurable(\""+val+"\");");
			
			tx=(String) ConfigProperty.getValue("transacted",cp);
			val=(String) ConfigProperty.getValue("acknowledgeMode",cp);
		}
		// The runtime selector code is written after any configured setSelector, so at run time it
		// replaces that selector: with the Environment value when present, otherwise with null.
		setRuntimeJmsSelector(out, jmc, xtab);
		// transacted defaults to false and is written as given; any acknowledge mode other than
		// CLIENT_ACKNOWLEDGE becomes AUTO_ACKNOWLEDGE.
		if(tx==null)
			tx="false";
		if("CLIENT_ACKNOWLEDGE".equals(val))
			val="javax.jms.Session.CLIENT_ACKNOWLEDGE";
		else val="javax.jms.Session.AUTO_ACKNOWLEDGE";
		out.println(xtab+jmc+".setJmsParameters("+tx+","+val+");");
	}
	
	// The emitted code needs a variable named context in scope; it reads inputMessageSelector from
	// the Environment record and removes it, so a selector applies to a single read.
	public static void setRuntimeJmsSelector(PrintWriter out, String jmc, String xtab) throws Exception {
		out.println(xtab+"DomMappedRecord env=(DomMappedRecord) context.getMessage(\"Environment\").getContent();");
		out.println(xtab+"if(env.get(\"inputMessageSelector\")!=null) {");
		out.println(xtab+"\t"+jmc+".setSelector((String) env.getFirstValue(\"inputMessageSelector\"));");
		out.println(xtab+"\tenv.remove(\"inputMessageSelector\");");
		out.println(xtab+"}");
		out.println(xtab+"else {");
		out.println(xtab+"\t"+jmc+".setSelector(null);");
		out.println(xtab+"}");
	}
	
	// Emits a scope timeout check when check is true, otherwise registers a timer for the sequence
	// number with the isScope flag.
	public static void setTimer(PrintWriter out, int seq, boolean check, boolean isScope, String xtab) throws Exception {
		if(check)
			out.println(xtab+"checkScopeTimeout("+seq+");");
		else
			out.println(xtab+"addTimer("+seq+","+isScope+");");
	}
	
	private int printMessageDetail(PrintWriter out, int seq, int count, Port port, Operation oper, Correlation [] cor, boolean receive) throws Exception {
		return printMessageDetail(out, seq, count, port, oper, cor, receive, false);
	}
	
	// Writes one MessageDetail block per present input and output of an operation at index count,
	// returning the next free index. Pass 0 handles the input message and attachments, pass 1 the
	// output. procInput marks the message that enters the process: the input of a receive on an
	// ejb or websrv port, the output of a receive on any other port type, and the output of an
	// invoke.
	private int printMessageDetail(PrintWriter out, int seq, int count, Port port, Operation oper, Correlation [] cor, boolean receive, boolean create) throws Exception {
		boolean createInstance=false;
		Attachment[] att;
		boolean procInput;
		Message msg;
		String corSet;
		String mn=null;
		
		for(int io=0;io<2;io++) {
			att=null;
			procInput=false;
			if(io==0) {
				if(receive) {
					if(port.getType().equals("ejb") || port.getType().equals("websrv")) {	
						procInput=true;
						mn=oper.getBestInput();
						att=oper.getInputAttachment();
					}
				}
				// The input message and attachments are always taken from the operation's best
				// input, whatever the port type.
				mn=oper.getBestInput();
				att=oper.getInputAttachment();
			}
			else {
				if(receive) {
					if(port.getType().equals("ejb") || port.getType().equals("websrv"))
						procInput=false;
					else {
						procInput=true;
						// Only a receive's output on a non-ejb port can carry the create flag,
						// which later allows validation on parse for jms.
						createInstance=create;
					}
				}
				else procInput=true;
				mn=oper.getBestOutput();
				att=oper.getOutputAttachment();
			}
			
			// A pass writes nothing and does not advance count when it has neither a message nor
			// attachments.
			if(mn!=null || att!=null) {
				out.println("\t\t{");
				if(att!=null) {
					out.print("\t\tString [] msgAttach={");
					for(int ia=0;ia<att.length;ia++) {
						if(ia>0)
							out.print(",");
						Message attMes=process.getDefinitions().getMessage(att[ia].getMessageName());
						// Each attachment entry is the message name, plus ':' and the remainder of
						// its URI when that URI starts with record:, so a1 with record:pkg.Rec
						// gives a1:pkg.Rec.
						out.print("\""+att[ia].getMessageName());
						if(attMes.getUri().startsWith("record:"))
							out.print(":"+attMes.getUri().substring(7)+"\"");
						else 
							out.print("\"");
					}
					out.println("};");
				}
			
				if(procInput && att!=null) {
					out.print("\t\tboolean [] msgMandat={");
					for(int ia=0;ia<att.length;ia++) {
						if(ia>0)
							out.print(",");
						out.print(att[ia].getMandatory());
					}
					out.println("};");
				}
			
				msg=null;
				if(mn!=null) 
					msg=process.getDefinitions().getMessage(mn);
					
				// Correlation arrays are written only when at least one correlation set also
				// appears in this message's correlation map; otherwise all four arrays are null.
				boolean hasCorrelations=false;
				if(cor!=null) {
					for(int j=0;j<cor.length;j++) {
						corSet=cor[j].getCorrelationSetName();
						CorrelationMap [] cm=msg.getCorrelationMap();
						if(cm!=null) {
							for(int k=0;k<cm.length;k++) {
								if(corSet.equals(cm[k].getCorrelationSetName())) {
									hasCorrelations=true;
									break;
								}
							}
							if(hasCorrelations)
								break;
						}
					}
				}
				if(hasCorrelations) {
					out.print("\t\tString [] msgCorr={");
					for(int j=0;j<cor.length;j++) {
						if(j>0)
							out.print(",");
						out.print("\""+cor[j].getCorrelationSetName()+"\"");
					}
					out.println("};");
					
					out.print("\t\tString [] msgCorrPatt={");
					for(int j=0;j<cor.length;j++) {
						if(j>0)
							out.print(",");
						// For a message that is not process input, a pattern not containing out is
						// written as out, so in becomes out while in-out is kept.
						if(procInput==false && cor[j].getPattern().indexOf("out")==-1)
							out.print("\"out\"");
						else out.print("\""+cor[j].getPattern()+"\"");
					}
					out.println("};");
				
					out.print("\t\tString [] msgCorrTrans={");
					for(int j=0;j<cor.length;j++) {
						if(j>0)
							out.print(",");
						// Each set gets the transformer of its matching map entry, or an empty
						// string when the message has no entry for it.
						corSet=cor[j].getCorrelationSetName();
						CorrelationMap [] cm=msg.getCorrelationMap();
						boolean didit=false;
						if(cm!=null) {
							for(int k=0; k<cm.length;k++) {
								if(corSet.equals(cm[k].getCorrelationSetName())) {
									out.print("\""+cm[k].getTransformer()+"\"");
									didit=true;
									break;
								}
							}
						}
						if(didit==false) 
							out.print("\"\"");
					}
					out.println("};");
			
					out.print("\t\tboolean [] initCorr={");
					for(int j=0;j<cor.length;j++) {
						if(j>0)
							out.print(",");
						out.print(cor[j].getInitiate());
					}
					out.println("};");
				}
				else {
					out.println("\t\tString [] msgCorr=null;");
					out.println("\t\tString [] msgCorrPatt=null;");
					out.println("\t\tString [] msgCorrTrans=null;");
					out.println("\t\tboolean [] initCorr=null;");
				}
				
				String uri=null;
				if(msg!=null)
					uri=msg.getUri();
				if(receive) 
					out.print("\t\treceive");
				else out.print("\t\tinvoke");
				out.print("MessageDetail["+count+"]=new MessageDetail(");
				if(msg!=null) 
					out.print(""+seq+",\""+msg.getName()+"\",\""+uri+"\",");
				else out.print(""+seq+",null,null,");
				
				if(procInput)
					out.print("true,");
				else out.print("false,");
				
				if(oper.getSkipDuplicate() || process.getSkipDuplicate()) 
					out.print("true,");
				else out.print("false,");
				
				// Mandatory flags are passed only for process input; an output with attachments
				// passes only the names.
				if(procInput) {
					if(att!=null)
						out.print("msgAttach,msgMandat,");
					else out.print("null,null,");
				}
				else {
					if(att!=null)
						out.print("msgAttach,null,"); // for outputs (invoke IS ALSO considered as one !)
					else out.print("null,null,");
				}
			
				if(cor!=null)
					out.println("msgCorr,msgCorrPatt,msgCorrTrans,initCorr);");
				else out.println("null,null,null,null);");
	
				if(receive)
					out.print("\t\treceive");
				else out.print("\t\tinvoke");
				out.println("MessageDetail["+count+"].setStrictParse("+oper.getValidate()+");");
				// Validation on parse is turned on only for an instance-creating jms message whose
				// operation validates.
				if(createInstance && oper.getValidate() && "jms".equals(port.getType())) {
					if(receive)
						out.print("\t\treceive");
					else out.print("\t\tinvoke");
					out.println("MessageDetail["+count+"].setValidateOnParse(true);");
				}
				
				if(receive && procInput) {
					String flt=(String) ConfigProperty.getValue("filter",msg.getProperty());
					if(flt!=null) {
						new FilterCondition(flt); // parses the filter to check its syntax
						out.println("\t\treceiveMessageDetail["+count+"].setFilter(\""+GenUtility.escapeStringConstant(flt,true)+"\");");
					}	
					else {
						// Without a filter, a jms port with a single operation gets the text after
						// the last '/' of its URI as port id, so a URI ending in queue/orders
						// gives orders.
						if("jms".equals(port.getType()) && port.getOperation().length==1) {
							String dst=port.getUri();
							int sep=dst.lastIndexOf("/");
							dst=dst.substring(sep+1);
							out.println("\t\treceiveMessageDetail["+count+"].setPortId(\""+dst+"\");");
						}
					}	
				}
				
				out.println("\t\t}");
				count++;
			}
		}
		
		return count;
	}
	// Registers each persistent message name with its URI in the generated constructor; a null
	// message array writes nothing.
	private void printPersistMessage(PrintWriter out, Message[] msg) throws Exception {
		if(msg==null)
			return;
		
		for(int i=0;i<msg.length;i++) {
			if(msg[i].isPersistent()==false)
				continue;
			out.println("\t\tpersistentMsg.put(\""+msg[i].getName()+"\", \""+msg[i].getUri()+"\");");
		}
	}
	
	// Emits static tables of message and variable definitions, leaving out the Environment,
	// JmsProperties, Properties and FormProperties messages; allVarDefinition is not written at
	// all when the process has no variables.
	private void printMessagesVariables(PrintWriter out) throws Exception {
		out.println("static final String allMsgDefinition [][] = {");
		boolean first=true;
		for(Message msg:process.getDefinitions().getMessage()) {
			if("Environment".equals(msg.getName()) || 
				"JmsProperties".equals(msg.getName()) || 
				"Properties".equals(msg.getName()) ||
				"FormProperties".equals(msg.getName()))
				continue;
			
			if(!first)
				out.println(",");
			first=false;
			out.print("\t{\""+msg.getName()+"\", \""+msg.getUri()+"\"}");
		}
		out.println();
		out.println("};");
		
		if(process.getDefinitions().getVariable()==null)
			return;
		
		first=true;
		out.println("static final String allVarDefinition [][] = {");
		for(Variable var:process.getDefinitions().getVariable()) {
			String type=var.getType();
			// A variable type such as Order#/a/b keeps the text after '#' and appends it to the
			// data URI; a '#' at the start or at the end of the type is ignored.
			int sep=type.indexOf("#");
			String xpath=null;
			if(sep>0) {
				if(sep==(type.length()-1))
					sep=0;
			}
			else sep=0;
			if(sep>0)
				xpath=type.substring(sep+1);
			String uri=process.getDataURI(var.getName(), true);
			// Variables without a data URI are left out of the table.
			if(uri!=null) {
				if(sep>0)
					uri=uri+"#"+xpath;
				if(!first)
					out.println(",");
				first=false;
				out.print("\t{\""+var.getName()+"\", \""+uri+"\"}");
			}
		}
		out.println();
		out.println("};");
		
	}
	
	// Builds a ParameterRestriction annotation from the config properties of parameter idx, with
	// parallel type and value arrays and a trailing space; properties t1=v1 and t2=v2 give
	// @ParameterRestriction(type={"t1", "t2"},value={"v1", "v2"}) . Returns null when the
	// parameter has none.
	String getAnnotation(Operation op, int idx) {
		ConfigProperty [] cp=op.getConfigProperty(idx);
		if(cp==null)
			return null;
		
		StringBuilder sb=new StringBuilder("@ParameterRestriction(type={");
		for(int i=0;i<cp.length;i++) {
			if(i>0)
				sb.append(", ");
			sb.append("\"").append(cp[i].getConfigPropertyType()).append("\"");
		}
		sb.append("},value={");
		for(int i=0;i<cp.length;i++) {
			if(i>0)
				sb.append(", ");
			sb.append("\"").append(cp[i].getConfigPropertyValue().toString());
			sb.append("\"");
		}
		sb.append("}) ");
		
		return sb.toString();
	} 
	// Turns an Execute field declaration into a public one: int n gives public int n, and private
	// static int n drops its first two tokens and gives static public int n. Only static is
	// carried over; one token, or more than five, throws IllegalArgumentException.
	private static String normalizeDeclaration(String decl) {
		StringTokenizer st=new StringTokenizer(decl);
		int count=st.countTokens();
		StringBuilder sb=new StringBuilder();
		if(count==2) {
			sb.append("public ");
			sb.append(st.nextToken()).append(" ");
			sb.append(st.nextToken());
		}
		else if(count>2) {
			boolean transientMod=false;
			boolean staticMod=false;
			boolean volatileMod=false;
			
			if(decl.indexOf("transient")!=-1)
				transientMod=true;
			if(decl.indexOf("static")!=-1)
				staticMod=true;
			if(decl.indexOf("volatile")!=-1)
				volatileMod=true;
			
			st.nextToken();
			if(count>3)
				st.nextToken();
			if(count>4)
				st.nextToken();
			if(count>5)
				throw new IllegalArgumentException("Bad declaration "+decl+" in Execute");
			
			if(staticMod)
				sb.append("static ");
			sb.append("public ");
			sb.append(st.nextToken()).append(" ");
			sb.append(st.nextToken());
		}
		else throw new IllegalArgumentException("Bad declaration "+decl+" in Execute");
		
		return sb.toString();
		
	}
	
	// args[0] is either a process XML file, with output path bpm, or an application directory
	// whose META-INF/process.xml is read and which becomes the path; args[1] overrides the path
	// and args[2] sets skipCompile.
	public static void main(String[] args) throws Exception {
		String pfile=args[0];
		String path="bpm";
		if(args[0].endsWith(".xml")==false) {
			path=pfile;
			pfile=args[0]+File.separator+"META-INF"+File.separator+"process.xml";
		}
		
		byte[] content=FileContent.getContent(pfile);
		if(args.length>1)
			path=args[1];
		zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
		proc.load(new String(content));
		// The process is loaded, sorted and detached from any parent before the generator is
		// built, since the constructor already reads it.
		proc.sort();
		proc.setParent(null);
		ProcessGenerator pgen=new ProcessGenerator(proc,path,RMI);
		if(args.length>2)
			pgen.skipCompile=Boolean.parseBoolean(args[2]);
		pgen.generate();
	}
	
	
	
}
