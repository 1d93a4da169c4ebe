/*
 * Base class for process ports that prepares each port's debug output and turns the different
 * message shapes a process passes in into a file, stream, byte array or file wrapper. `init` must
 * run first. It binds the thread's customer domain and applies an optional per-process properties
 * file. It then chooses where debug text goes: standard error, an in-memory buffer, or a
 * size-rotated log file. `printDebug` writes to that target and counts writes so that `rotateLog`
 * can check the file size now and then. `storeInMessage` goes the other way and puts a file's
 * content into a named process message. Further helpers build log4j loggers, write framework log
 * records and take named write locks.
 */
package zenvizo.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.Container;
import zenvizo.server.Manager;
import zenvizo.server.concurrency.Lock;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.concurrency.Mode;
import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.FileContent;
import zenvizo.util.JB2File;
import zenvizo.util.JBDailyRollingFileAppender;
import zenvizo.util.JBPrintWriter;
import zenvizo.util.LogRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;
import zenvizo.util.StringUtility;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

@ClassVersion (date={ "29/04/2011", "28/05/2011", "28/06/2011", "29/10/2013", "02/05/2014", "30/03/2015", "07/07/2016", "24/11/2016", "22/12/2017", "24/08/2018", "28/03/2019", "01/04/2021" }, reason={
		"creation",
		"rotateLog",
		"bug fixed : getPattern() : regex starts with ^, ends with $",
		"V4.7 : DomainProxyMapper",
		"bug fixed : getInputStream + getInternalFile for BlobContainer",
		"add java-connection-granted",
		"initialized is now protected",
		"printLastFault",
		"getInternalFile handles byte []",
		"Add getInputFile()",
		"createLogger",
		"bug fixed : storeInMessage puts fileName in String message" })
public abstract class AbstractPort extends DomainProxyMapper 
	{
	// Values below 100 are read as multiples of 1024000 bytes and larger values as bytes; at zero
	// or below, `init` sends debug text to standard error and no rotation happens.
	protected long maxLogSize = 1L;
	// Number of numbered backups kept by rotation; below 1, rotation is turned off.
	protected int maxlogFiles = 1;
	protected boolean rotateOnStart;
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	protected boolean initialized;
	protected String processName;
	protected String processPortName;
	protected String processActivityName;
	protected int processSeqNumber;
	// Counts debug writes since the last size check; `rotateLog()` resets it.
	private int nblogwrites;
	// How many debug writes pass between two checks of the log file size.
	protected int maxlogWrites = 1000;
	private File logFile;
	// When false, no naming lookups are made, debug goes to standard error and `log` does nothing.
	protected boolean inProcess = true;
	// When set with debug on, traces go to an in-memory buffer that `flushDebug` hands to the
	// process runtime.
	protected boolean debugInProcessTrace;

	@MethodInvisible ("true")
	protected void init() 
		{
		// This runs on every call, even once initialized, so the customer domain always follows
		// the calling thread.
		if ( this.inProcess && !"true".equals(System.getProperty("zenvizo.connector.standalone")) )
			{
			this.setCustomerDomain(Container.getThreadDomain());
			}
		// The steps below run only once per instance.
		if ( this.initialized ) return;
		if ( this.inProcess )
			{
			File alternateConfig = null;
			try
				{
				InitialContext ctx = new InitialContext();
				ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
				this.processName = runtime.getProcessName();
				// The alternate config path is
				// <zenvizo.base>/conf/<signature>_<process>[_<port>].properties, and it is applied
				// only when that file exists. Any lookup failure just means no alternate config.
				StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("conf").append(File.separatorChar);
				sb.append(this.getPortSignature()).append("_").append(this.processName);
				if ( ! StringUtility.isEmpty(this.processPortName) ) sb.append("_").append(this.processPortName);
				sb.append(".properties");
				// It is applied before the debug branch below reads the debug flag.
				alternateConfig = new File(sb.toString());
				if ( alternateConfig.exists() )
					{
					this.setProperties(sb.toString());
					}
				else alternateConfig = null;
				}
			catch (Exception e)
				{
				alternateConfig = null;
				}
			if ( this.debug )
				{
				// Standalone runs with debug on log to standard error with no log file, and skip
				// the `setDebugWriter` call made further down.
				if ( "true".equals(System.getProperty("zenvizo.connector.standalone")) )
					{
					this.debugWriter = new JBPrintWriter(System.err,true);
					this.initialized = true;
					return;
					}
				boolean dbgdone = false;
				if ( this.debugInProcessTrace ) 
					{
					try
						{ 
						this.baos = new ByteArrayOutputStream(); 
						this.debugWriter = new PrintWriter(baos,true);
						dbgdone = true;
						}
					catch (Exception e) { }
					}
				if ( !dbgdone )
					{
					try
						{
						// Path is <zenvizo.base>/logs/[domain/]<signature>_<process>[_<port>].log,
						// and the domain folder is left out when it is empty or "default". For
						// example, domain "sales", signature "ftp", process "orders" and port "in"
						// give logs/sales/ftp_orders_in.log.
						if ( this.maxLogSize > 0L )
							{
							InitialContext ctx = new InitialContext();
							ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
							StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
							sb.append(File.separatorChar).append("logs").append(File.separatorChar);
							if ( ! StringUtility.isEmpty(this.customerDomain) && ! "default".equals(this.customerDomain) ) sb.append(this.customerDomain).append(File.separatorChar);
							sb.append(this.getPortSignature()).append("_").append(runtime.getProcessName());
							if ( ! StringUtility.isEmpty(this.processPortName) ) sb.append("_").append(this.processPortName);
							sb.append(".log");
							this.logFile = new File(sb.toString());
							// An existing file that is already over the size limit is rotated
							// before new lines are appended to it.
							this.rotateLog(this.logFile,false);
							this.debugWriter = new PrintWriter(new FileOutputStream(this.logFile,true),true);
							}
						else
							{
							this.debugWriter = new JBPrintWriter(System.err,true);
							}
						this.setDebugWriter(this.debugWriter);
						if ( ! this.inProcess ) 
							{
							printDebug("Starting new "+this.toString());
							if ( alternateConfig != null ) printDebug("using alternate config "+alternateConfig.getAbsolutePath());
							}
						}
					catch (Exception e)
						{
						// If the log file cannot be opened, debug output falls back to standard
						// error so that later `printDebug` calls still have a writer.
						e.printStackTrace();
						this.debugWriter = new JBPrintWriter(System.err,true);
						}
					}
				}
			}
		else
			{
			// Outside a process no lookups are made and debug always goes to standard error.
			this.debugWriter = new JBPrintWriter(System.err,true);
			}
		this.initialized = true;
		}

	@MethodInvisible ("true")
	protected String getFullPortName() 
		{
		// Result is "<process>_<port>", for example "orders_in". If the lookup fails it is just
		// "_in", and with a null port name it is just "orders".
		StringBuilder sb = new StringBuilder();
		try
			{
			InitialContext ctx = new InitialContext();
			ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
			this.processName = runtime.getProcessName();
			sb.append(this.processName);
			}
		catch (Exception e)
			{
			// ignore
			}
		if ( this.processPortName != null ) sb.append("_").append(this.processPortName);
		return (sb.toString());
		}

	@MethodInvisible ("true")
	protected String getMe() 
		{
		try
			{
			// Returns the simple class name, so "a.b.MyPort" gives "MyPort"; "???" comes back only
			// if something throws.
			String me = this.getClass().getName();
			int dot = me.lastIndexOf('.');
			if ( dot != -1 ) me = me.substring(dot+1);
			return (me);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return ("???");
			}
		}

	@MethodInvisible ("true")
	protected File getInternalFile(Object input)	throws Exception 
		{
		return ( getInternalFile(input,null) );
		}
	
	@MethodInvisible ("true")
	protected File getInternalFile(Object input, String charset)	throws Exception 
		{
		// `init` runs first so that the `printDebug` call below has a writer when debug is on.
		this.init();
		if ( input == null ) return (null);
		// A one-element array is unwrapped to its element; arrays of any other length reach the
		// unsupported-type exception.
		if ( input instanceof Object[] )
			{
			Object[] tab = (Object[])input;
			if ( tab.length == 1 ) input = tab[0];
			}
		printDebug("getInternalFile: input="+(input==null?"null":input.getClass().getName())+" - charset="+charset);
		if ( input instanceof File ) return ((File)input);
		// Here a String is a path, after system-property expansion, and not content, unlike in
		// `getInputStream` and `getInputContent`.
		if ( input instanceof String ) return (new File(StringUtility.parseSystemProperty((String)input)));
		if ( input instanceof BlobContainer ) 
			{
			((BlobContainer)input).fromStorage();
			String path = ((BlobContainer)input).getAbsoluteFile();
			return (new File(path));
			}
		if ( input instanceof DomRecord )
			{
			String assemble = (String)((DomRecord)input).assemble();
			// Record and byte-array inputs are written to new temp files, which this method does
			// not delete.
			File file = File.createTempFile(((DomRecord)input).getRecordName()+"_",".txt");
			FileOutputStream fos = new FileOutputStream(file);
			if ( !StringUtility.isEmpty(charset) )
				{
				// With no charset, the platform default encoding is used.
				fos.write(assemble.getBytes(charset));
				}
			else
				{
				fos.write(assemble.getBytes());
				}
			fos.flush();
			fos.close();
			return (file);
			}
		if ( input instanceof byte[] )
			{
			File file = File.createTempFile("tmp_",".data");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write((byte[])input);
			fos.flush();
			fos.close();
			return (file);
			}
		throw new IllegalArgumentException("input message type not supported ("+input.getClass().getName()+")");
		}
	
	@MethodInvisible ("true")
	protected InputStream getInputStream(Object input)	throws Exception 
		{
		return ( getInputStream(input,null) );
		}
	
	@MethodInvisible ("true")
	protected InputStream getInputStream(Object input, String charset)	throws Exception 
		{
		// Unlike `getInternalFile`, this does not call `init`, so debug output depends on an
		// earlier initialization.
		this.printDebug("intputMessage is "+(input==null?"null":input.getClass().getName()));
		if ( input instanceof File ) this.printDebug("intputMessage is "+((File)input).getAbsolutePath()+" exists="+((File)input).exists());
		
		InputStream in = null;
		if ( input != null && input instanceof Object[] )
			{
			Object[] tab = (Object[])input;
			if ( tab.length == 1 ) input = tab[0];
			}
		// A String is taken as content and its bytes are streamed; the path is not opened as a
		// file.
		if ( input instanceof String ) 
			{
			if ( !StringUtility.isEmpty(charset) )
				{
				in = new ByteArrayInputStream(((String)input).getBytes(charset));
				}
			else
				{
				in = new ByteArrayInputStream(((String)input).getBytes());
				}
			}
		else if ( input instanceof byte[] ) 
			{
			in = new ByteArrayInputStream((byte[])input);
			}
		else if ( input instanceof DomRecord )
			{
			String assemble = (String)((DomRecord)input).assemble();
			if ( !StringUtility.isEmpty(charset) )
				{
				in = new ByteArrayInputStream(assemble.getBytes(charset));
				}
			else
				{
				in = new ByteArrayInputStream(assemble.getBytes());
				}
			}
		else if ( input instanceof File ) 
			{
			in = new FileInputStream((File)input);
			}
		else if ( input instanceof BlobContainer ) 
			{
			((BlobContainer)input).fromStorage();
			String path = ((BlobContainer)input).getAbsoluteFile();
			in = new FileInputStream(path);
			}
	
		// Null input, and any type not matched above, both leave the stream null and end up here.
		if ( in == null ) 
			{
			if ( input == null )
				{
				throw new IllegalArgumentException("input message is null");
				}
			else
				{
				throw new IllegalArgumentException("input message type not supported ("+input.getClass().getName()+")");
				}
			}
		
		return (in);
		}
	
	protected byte[] getInputContent(Object input)	throws Exception 
		{
		return ( getInputContent(input,null) );
		}
	
	protected byte[] getInputContent(Object input, String charset)	throws Exception 
		{
		this.printDebug("intputMessage is "+(input==null?"null":input.getClass().getName()));

		// Same unwrapping and String-as-content rules as `getInputStream`; a DomRecord has no
		// branch here, so it reaches the unsupported-type exception.
		if ( input != null && input instanceof Object[] )
			{
			Object[] tab = (Object[])input;
			if ( tab.length == 1 ) input = tab[0];
			}
		if ( input instanceof String ) 
			{
			if ( !StringUtility.isEmpty(charset) )
				{
				return ( ((String)input).getBytes(charset) );
				}
			else
				{
				return ( ((String)input).getBytes() );
				}
			}
		else if ( input instanceof byte[] ) 
			{
			// The caller's own array comes back, not a copy.
			return ( (byte[])input );
			}
		else if ( input instanceof File ) 
			{
			return ( FileContent.getContent((File)input) );
			}
		else if ( input instanceof BlobContainer ) 
			{
			((BlobContainer)input).fromStorage();
			String path = ((BlobContainer)input).getAbsoluteFile();
			return ( FileContent.getContent(path) );
			}
	
		// Reached only when no branch above returned.
		if ( input == null )
			{
			throw new IllegalArgumentException("input message is null");
			}
		else
			{
			throw new IllegalArgumentException("input message type not supported ("+input.getClass().getName()+")");
			}
		}
	
	@MethodInvisible ("true")
	protected JB2File getInputFile(Object input)	throws Exception 
		{
		return ( getInputFile(input,null) );
		}
	
	@MethodInvisible ("true")
	protected JB2File getInputFile(Object input, String charset)	throws Exception 
		{
		this.printDebug("intputMessage is "+(input==null?"null":input.getClass().getName()));
		
		JB2File in = null;
		if ( input != null && input instanceof Object[] )
			{
			Object[] tab = (Object[])input;
			if ( tab.length == 1 ) input = tab[0];
			}
		if ( input instanceof String ) 
			{
			// Content given as String, bytes or record goes into a temp file marked with
			// `setTempFile(true)`; File and blob inputs wrap existing files and are not marked.
			File tmp = File.createTempFile("str_", ".tmp");
			FileOutputStream fos = new FileOutputStream(tmp);
			if ( !StringUtility.isEmpty(charset) )
				{
				fos.write(((String)input).getBytes(charset));
				}
			else
				{
				fos.write(((String)input).getBytes());
				}
			fos.flush();
			fos.close();
			
			in = new JB2File(tmp);
			in.setTempFile(true);
			}
		else if ( input instanceof byte[] ) 
			{
			File tmp = File.createTempFile("str_", ".tmp");
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write((byte[])input);
			fos.flush();
			fos.close();
			
			in = new JB2File(tmp);
			in.setTempFile(true);
			}
		else if ( input instanceof DomRecord )
			{
			String assemble = (String)((DomRecord)input).assemble();
			File tmp = File.createTempFile("str_", ".tmp");
			FileOutputStream fos = new FileOutputStream(tmp);
			if ( !StringUtility.isEmpty(charset) )
				{
				fos.write(assemble.getBytes(charset));
				}
			else
				{
				fos.write(assemble.getBytes());
				}
			fos.flush();
			fos.close();
			
			in = new JB2File(tmp);
			in.setTempFile(true);
			}
		else if ( input instanceof File ) 
			{
			in = new JB2File((File)input);
			}
		else if ( input instanceof BlobContainer ) 
			{
			((BlobContainer)input).fromStorage();
			String path = ((BlobContainer)input).getAbsoluteFile();
			in = new JB2File(path);
			}
	
		if ( in == null ) 
			{
			if ( input == null )
				{
				throw new IllegalArgumentException("input message is null");
				}
			else
				{
				throw new IllegalArgumentException("input message type not supported ("+input.getClass().getName()+")");
				}
			}
		
		return (in);
		}
	
	@MethodInvisible ("true")
	protected void storeInMessage(File file, String messageName, String fileName) throws Exception 
		{
		InitialContext ctx = new InitialContext();
		ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
		// Uses the existing message, or creates it, and fails only if the process does not define
		// it at all.
		ProcessMessage pm = runtime.getMessage(messageName);
		if ( pm == null )
			{
			pm = runtime.createMessage(messageName);
			if ( pm == null )
				{
				throw new IllegalArgumentException(messageName+": message not defined in process");
				}
			printDebug("create mess "+messageName+" uri="+pm.getUri());
			}
		else
			{
			printDebug("found mess "+messageName+" uri="+pm.getUri());
			}
		printDebug("message content is "+pm.getContent().getClass().getName());
		// Blob messages only get a new file path and are committed, so the file is referenced and
		// not copied.
		if ( pm.getContent() instanceof BlobMessage )
			{
			BlobMessage bm = (BlobMessage)pm.getContent();
			bm.setFilePath(file.getAbsolutePath());
			bm.commit(true);
			if ( fileName != null ) pm.getProperties().put("fileName", fileName);
			printDebug("blob message content updated - fileName="+fileName);
			}
		else if ( pm.getContent() instanceof DomMappedRecord )
			{
			String uri = pm.getUri();
			printDebug("uri="+uri);
			boolean done = false;
			// The URI shape is "record:<key>/<name>", split at the first '/'. For example,
			// "record:orders/Order" gives key "orders" and record name "Order".
			if ( uri != null && uri.startsWith("record:") ) 
				{
				uri = uri.substring(7);
				int sep = uri.indexOf('/');
				if ( sep != -1 ) 
					{
					String recordKey = uri.substring(0,sep);
					String recordName = uri.substring(sep+1);
					DataEngineImpl dataEngine = (DataEngineImpl)ctx.lookup("java:comp/env/services/dataEngine");
					DomMappedRecordImpl record = (DomMappedRecordImpl)dataEngine.getMappedRecord(recordName,recordKey);
					printDebug("record is "+(record==null?"null":record.getClass().getName()));
					// File bytes are decoded with the platform default charset before they are
					// parsed into the record.
					String content = new String(FileContent.getContent(file));
					record.parse(content);
					pm.setContent(record);
					if ( fileName != null ) pm.getProperties().put("fileName", fileName);
					done = true;
					// Only in this record case is the source file deleted, once its content has
					// been parsed.
					file.delete();
					printDebug("record message content updated - fileName="+fileName);
					}
				}
			// Reached when the URI lacks the "record:" prefix or has no '/', which leaves the
			// record path unhandled.
			if ( !done ) 
				{
				throw new IllegalArgumentException(messageName+": message uri not supported ("+uri+")");
				}
			}
		else if ( pm.getContent() instanceof String )
			{
			// String messages take the whole file content, decoded with the default charset; the
			// file is kept.
			String content = new String(FileContent.getContent(file));
			pm.setContent(content);
			if ( fileName != null ) pm.getProperties().put("fileName", fileName);
			}
		else
			{
			throw new IllegalArgumentException(messageName+": message content not supported ("+pm.getContent().getClass().getName()+")");
			}
		}

	@MethodInvisible ("true")
	public void printDebug(String msg)
		{
		this.printDebug(msg,null);
		}

	@MethodInvisible ("true")
	public void printDebug(String msg, Throwable t)
		{
		// Nothing is written unless debug is on; `init` must have set `debugWriter` before this
		// point.
		if ( !this.debug ) return;
		try
			{
			if ( this.debugInProcessTrace ) 
				{
				this.debugWriter.println(msg);
				}
			else if ( this.maxLogSize > 0L ) 
				{
				String thName = Thread.currentThread().getName();
				// RMI worker names are shortened. For example, "RMI TCP Connection(12)-host"
				// becomes "12)-host" after the 19-character prefix is cut, and then "Thread-12".
				if ( thName.startsWith("RMI TCP Connection(") ) 
					{
					thName = thName.substring(19);
					int pos = thName.indexOf(")-");
					if ( pos != -1 ) thName = "Thread-"+thName.substring(0,pos);
					}
				this.debugWriter.println(this.sdf.format(new Date())+" - ["+thName+"] "+(this.processActivityName!=null?"<"+this.processActivityName+"> ":"")+msg);
				}
			else 
				{
				// Standard-error lines carry no timestamp; the class name, signature, port and
				// activity name identify their source.
				this.debugWriter.println(this.getMe()+" ("+this.getPortSignature()+") "+(this.processPortName!=null?"["+this.processPortName+"] ":"")+(this.processActivityName!=null?"<"+this.processActivityName+"> ":"")+msg);
				}
			if ( t != null )
				{
				// In-process traces use the plain JDK stack trace, and other runs use the
				// project's formatter.
				if ( !this.inProcess )
					{
					StringUtility.printStackTrace(t,this.debugWriter);
					}
				else
					{
					t.printStackTrace(this.debugWriter);
					}
				}
			// Only file logging counts writes. After `maxlogWrites` writes (1000 by default),
			// `rotateLog()` checks the file size and resets the count, whether or not it rotated.
			if ( this.maxLogSize > 0L && !this.debugInProcessTrace )
				{
				this.nblogwrites++;
				if ( this.nblogwrites > this.maxlogWrites ) 
					{
					this.rotateLog();
					}
				}
			}
		catch (Exception e)
			{
			System.err.println("error in printDebug :-/ - debugWriter="+this.debugWriter);
			e.printStackTrace();
			}
		}
	
	protected void rotateLog()
		{
		// The writer is reopened only when files were actually renamed, because the old stream
		// still points at the renamed file.
		if ( this.rotateLog(this.logFile,false) ) 
			{
			try { if ( this.debugWriter != null ) { this.debugWriter.flush(); this.debugWriter.close(); }} catch (Exception e) {}
			try
				{
				this.debugWriter = new PrintWriter(new FileOutputStream(this.logFile,true),true);
				}
			catch (FileNotFoundException e)
				{
				e.printStackTrace();
				// If the log file cannot be reopened, debug output goes on to standard error.
				this.debugWriter = new PrintWriter(System.err,true);
				}
			}
		this.nblogwrites = 0;
		}

	protected void forceRotateLog()
		{
		// Same as `rotateLog()`, except that the files are renamed whatever the current size.
		if ( this.rotateLog(this.logFile,true) ) 
			{
			try { if ( this.debugWriter != null ) { this.debugWriter.flush(); this.debugWriter.close(); }} catch (Exception e) {}
			try
				{
				this.debugWriter = new PrintWriter(new FileOutputStream(this.logFile,true),true);
				}
			catch (FileNotFoundException e)
				{
				e.printStackTrace();
				this.debugWriter = new PrintWriter(System.err,true);
				}
			}
		this.nblogwrites = 0;
		}

	@MethodInvisible (value = "true")
	public void printLastFault () throws Exception
		{
		System.err.println("Last-Fault: ------------------------------");
		try
			{
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
			// Reads the fault details from the process "Environment" record and prints only the
			// fields that are not empty; any failure is reported on standard error, not thrown.
			ProcessMessage pm = pr.getMessage("Environment");
			DomMappedRecord environment = (DomMappedRecord)pm.getContent();
			String s = (String)environment.getFirstValue("last-fault/scope");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Scope: "+s);
			s = (String)environment.getFirstValue("last-fault/sequence");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Sequence: "+s);
			s = (String)environment.getFirstValue("last-fault/name");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Name: "+s);
			s = (String)environment.getFirstValue("last-fault/type");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Type: "+s);
			s = (String)environment.getFirstValue("last-fault/cause-type");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Cause-Type: "+s);
			s = (String)environment.getFirstValue("last-fault/message");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Message: "+s);
			s = (String)environment.getFirstValue("last-fault/cause-message");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Cause-Message: "+s);
			s = (String)environment.getFirstValue("last-fault/stack-trace");
			if ( !StringUtility.isEmpty(s) ) System.err.println("Stack-Trace: "+s);
			}
		catch (Exception e)	
			{
			System.err.println(":-( error printing last-fault: "+e.toString());
			}
		System.err.println("------------------------------------------");
		}

	private ByteArrayOutputStream baos;
	@MethodInvisible (value = "true")
	protected void flushDebug()
		{
		// Does nothing unless `init` set up the in-memory trace buffer.
		if ( this.baos == null ) return;
		try
			{
			String traces = this.baos.toString();
			if ( !StringUtility.isEmpty(traces) )
				{
				InitialContext context = new InitialContext();
				ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
				pr.setUserExecTrace(traces);
				// The buffer is cleared only after the runtime has accepted the traces, so they
				// are kept for a later flush if the lookup fails.
				this.baos.reset();
				}
			}
		catch (Exception e)
			{
			// ignore
			}
		}

	private boolean rotateLog(File f, boolean force)
		{
		if ( f == null || this.maxlogFiles < 1 )
			return false;
		
		try
			{
			long maxsize = this.maxLogSize;
			// A small setting counts in units of 1024000 bytes. For example, 5 gives 5,120,000
			// bytes, while 200000 stays 200000 bytes.
			if ( maxsize < 100L )
				{
				maxsize = 1024000L * this.maxLogSize;
				}
			
			// Without force, a missing file or one within the limit is left alone and false is
			// returned.
			if ( ! force && ( ! f.exists() || f.length() <= maxsize ) )
				{
				return (false);
				}
			
			File dir = f.getParentFile();
			// Shifts from the oldest down. With 3 files, x.log.2 becomes x.log.3, then x.log.1
			// becomes x.log.2, then x.log becomes x.log.1. Going in this order means no rename
			// overwrites a file that has not been moved yet.
			for (int i = this.maxlogFiles - 1; i >= 0; i--)
				{
				File src = new File(dir, f.getName() + "." + i);
				if ( i == 0 )
					{
					src = new File(dir, f.getName());
					}
				if ( src.exists() )
					{
					File dest = new File(dir, f.getName() + "." + (i + 1));
					src.renameTo(dest);
					src.delete();
					}
				}

			return (true);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		
		return (false);
		}

	@MethodInvisible ("true")
	protected Pattern getPattern(String pat)
		{
		return ( StringUtility.getPattern(pat) );
		}

	@MethodInvisible ("true")
	protected void log(String protocol, String url, String msg)
		{
		// Only runs inside a process and outside standalone mode; write failures are ignored.
		if ( "true".equals(System.getProperty("zenvizo.connector.standalone")) || ! this.inProcess ) return;
		try
			{
			LogRecord logRecord = Manager.getInstance().getLogRecord();
			PrintWriter logWriter = Manager.getInstance().getLogWriter();
			// Record name and message come from the parameters, for example "ftp.get" with the URL
			// as the message field.
			logRecord.fill(protocol+"."+msg);
			logRecord.addField("name",this.processName+"_"+this.processPortName);
			logRecord.addField("message",url);
			logWriter.print(logRecord);
			logWriter.flush();
			}
		catch (Exception e)
			{
			// ignore
			}
		}
	
	protected Logger createLogger(String loggerName)
		{
		if ( StringUtility.isEmpty(loggerName) )
			return (null);
		
		String logname = loggerName;
		// An optional "#debug" or "#level=debug" suffix gives DEBUG and is cut from the name; any
		// other suffix keeps INFO. A '#' at position 0 is not split, so "#debug" stays the whole
		// name.
		int sep = logname.indexOf('#');
		Level level = Level.INFO;
		if ( sep > 0 ) 
			{
			String data = logname.substring(sep+1).toLowerCase();
			if ( "debug".equals(data) || "level=debug".equals(data) ) level = Level.DEBUG;
			logname = logname.substring(0,sep);
			}
		Logger logger = Logger.getLogger(logname);
		// The level is reset even on a logger that already exists.
		logger.setLevel(level);
		boolean found = false;
		@SuppressWarnings ("unchecked")
		Enumeration<Appender> en = logger.getAllAppenders();
		// A logger that already has an appender is reused as is, which avoids writing every line
		// to a second file.
		if ( en.hasMoreElements() ) 
			{
			en.nextElement();
			found = true;
			}
		if ( ! found )
			{
			// The file is <zenvizo.base>/logs/<name>/<name>.log, with the parent directories
			// created as needed.
			String loggerDir = "${zenvizo.base}${/}logs${/}" + logname+"${/}";
			String logFilename = StringUtility.parseSystemProperty(loggerDir + logname + ".log");
			File f = new File(logFilename);
			f.getParentFile().mkdirs();
			FileAppender appender;
			try
				{
				// Windows hosts get the project's own daily rolling appender; everything else, and
				// any failure while checking, uses the log4j one.
				if (System.getProperty("os.name").toLowerCase().contains("windows") ) appender = new JBDailyRollingFileAppender();
				else appender = new DailyRollingFileAppender();
				}
			catch (Exception e)
				{
				appender = new DailyRollingFileAppender();
				}
			appender.setName(logname);
			appender.setFile(logFilename);
			appender.setLayout(new PatternLayout("%d %m%n"));
			appender.setThreshold(level);
			appender.setAppend(true);
			// The appender must be activated after its file and layout are set, or it will not
			// open the file.
			appender.activateOptions();
			logger.addAppender(appender);
			}
		return (logger);
		}
	
	@MethodInvisible ("true")
	public long getMaxLogSize() { return maxLogSize;	}

	@MethodInvisible ("true")
	public void setMaxLogSize(long maxLogSize)	{ this.maxLogSize = maxLogSize; }

	@MethodInvisible ("true")
	public int getMaxlogFiles() { return maxlogFiles; }

	@MethodInvisible ("true")
	public void setMaxlogFiles(int maxlogFiles)	{ this.maxlogFiles = maxlogFiles; }

	@MethodInvisible ("true")
	public int getMaxlogWrites() { return maxlogWrites; }

	@MethodInvisible ("true")
	public void setMaxlogWrites(int maxlogWrites) { this.maxlogWrites = maxlogWrites; }

	@MethodInvisible ("true")
	public boolean isRotateOnStart() { return rotateOnStart; }

	@MethodInvisible ("true")
	public void setRotateOnStart(boolean rotateOnStart) { this.rotateOnStart = rotateOnStart; }

	@MethodInvisible ("true")
	public boolean isDebugInProcessTrace() { return debugInProcessTrace; }
	
	@MethodInvisible ("true")
	public void setDebugInProcessTrace(boolean b) { this.debugInProcessTrace = b; }
	
	@MethodInvisible ("true")
	@MethodInvisibleInUI ("true")
	public void setPortName(String s) { this.processPortName = s; }

	@MethodInvisible ("true")
	@MethodInvisibleInUI ("true")
	public void setActivityName(String s) { this.processActivityName = s; }

	@MethodInvisible ("true")
	@MethodInvisibleInUI ("true")
	public void setSequenceNumber(int n) { this.processSeqNumber = n; }


	@MethodInvisible ("true")
	@MethodInvisibleInUI ("true")
	public boolean isInProcess() { return inProcess; }

	@MethodInvisible ("true")
	@MethodInvisibleInUI ("true")
	public void setInProcess(boolean inProcess) { this.inProcess = inProcess; }

	abstract protected String getPortSignature();
	abstract protected void setProperties(String path);
	
	//////////////////////////////////////////////////
	/////////////////// synchro //////////////////////
	//////////////////////////////////////////////////
	@MethodInvisible (value="true")
	protected Lock getLock(String file) throws Exception
		{
		// The lock name joins the port name and the given name, so the same name on different
		// ports does not collide.
		InitialContext ctx = new InitialContext();
		LockFactory lf = (LockFactory)ctx.lookup("java:/comp/env/services/lockFactory");
		Lock instanceLock = lf.create(this.processPortName + ":" + file);
		// The lock is returned already held in write mode; this method never releases it.
		instanceLock.lock(Mode.Write);
		return ( instanceLock );
		}

	//////////////////////////////////////////////////
	///////////////////// misc ///////////////////////
	//////////////////////////////////////////////////
	protected String noNull(String s)
		{
		// The "_NULL_" marker becomes a real null; every other value, null included, is returned
		// as is.
		if ( "_NULL_".equals(s) ) return (null);
		else return (s);
		}
	
	}
