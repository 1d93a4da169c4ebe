/*
 * Formats and routes JSch log messages, acting as the JSch Logger. log builds each line from
 * optional parts in a fixed order: date, header, module name, hash id, the caller's file and line
 * (when the threshold is below INFO), the level label, then the message. The line goes either to
 * the log4j logger or to debugWriter, which is System.err with auto-flush by default. Every
 * message that is not suppressed is also passed unformatted to sshClient.processMessage.
 */
package zenvizo.tools;

import com.jcraft.jsch.Logger;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import zenvizo.util.StringUtility;

/**
 * This file overrides the default JSCH logger
 */
public class SshLogger implements Logger {
	/**
	 * Sits one below JSch's DEBUG (0), so a DEBUG_HI threshold enables every level and also makes
	 * console output print a filtered stack trace; NONE, being Integer.MAX_VALUE, makes isEnabled
	 * false for all six levels.
	 */
	public static final int DEBUG_HI = -1;
	public static int NONE = Integer.MAX_VALUE;
	PrintWriter debugWriter=new PrintWriter(System.err,true);
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Level labels used as the console prefix; the prefix is left out when useLog4j is set.
	 */
	Hashtable<Integer,String> name=new Hashtable<Integer, String>();
	int level=WARN;
	boolean displayDate=true;
	boolean displayId=false;
	String header;
	String moduleName;
	SshClient sshClient;
	
	org.apache.log4j.Logger log4j=org.apache.log4j.Logger.getLogger("sshtunneling");
	boolean useLog4j;

	public SshLogger(SshClient sshClient, boolean displayDate){
		this();
		this.sshClient=sshClient;
		this.displayDate=displayDate;
	}
	public SshLogger(SshClient sshClient){
		this();
		this.sshClient=sshClient;
	}
	public SshLogger() {
		name.put(new Integer(DEBUG_HI), "DEBUG_HI: ");
		name.put(new Integer(DEBUG), "DEBUG: ");
		name.put(new Integer(INFO), "INFO: ");
		name.put(new Integer(WARN), "WARN: ");
		name.put(new Integer(ERROR), "ERROR: ");
		name.put(new Integer(FATAL), "FATAL: ");
	}
	public SshLogger(int level){
		this();
		this.level=level;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	public boolean isUseLog4j() {
		return useLog4j;
	}
	public void setUseLog4j(boolean useLog4j) {
		this.useLog4j = useLog4j;
	}
	public org.apache.log4j.Logger getLog4j() {
		return log4j;
	}
	public void setLog4j(org.apache.log4j.Logger log4j) {
		this.log4j = log4j;
	}
	public PrintWriter getDebugWriter() {
		return debugWriter;
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	public boolean isDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(boolean displayDate) {
		this.displayDate = displayDate;
	}

	public boolean isDisplayId() {
		return displayId;
	}

	public void setDisplayId(boolean displayId) {
		this.displayId = displayId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Threshold comparison on JSch's ordering: with the default WARN (2), INFO (1) is dropped and
	 * ERROR (3) is kept.
	 */
	public boolean isEnabled(int level){
		return level>=this.level;
	}
	public void log(int level, String message) {
		// The notice that a host was added to the known hosts is discarded before anything else,
		// so sshClient never receives it either.
		if(level==WARN && message.startsWith("Permanently added") && message.endsWith(") to the list of known hosts."))
			return;
		if(isEnabled(level)){
			StringBuilder sb=new StringBuilder();
			if(displayDate)	sb.append(sdf.format(new Date())+" - ");
			if(!StringUtility.isEmpty(header))
				sb.append(header).append(" ");
			if(!StringUtility.isEmpty(moduleName))
				sb.append(moduleName).append(" ");
			if(displayId) 	sb.append(hashCode()+" - ");
			
			if(this.level<INFO){
				try {
					Exception ex = new Exception();
					StackTraceElement ste;
					// Frame 0 is log itself, frame 1 its direct caller and frame 2 one step
					// further out; the shorter-stack branches fall back so that a location is
					// still reported.
					if(ex.getStackTrace().length>2)
						ste=ex.getStackTrace()[2];
					else if(ex.getStackTrace().length>1)
						ste=ex.getStackTrace()[1];
					else
						ste=null;
					if(ste!=null){
						String msg= ste.getFileName() + ":" + ste.getLineNumber();
						sb.append(" "+msg+" ");
					}
				}
				catch (Exception e) { }
			}

			if(!useLog4j) 
				sb.append(name.get(new Integer(level)));
			sb.append(message);
			Trace tr=null;
			// Built here to capture the stack at the moment of logging; it is printed only on the
			// writer path, not through log4j.
			if(this.level==DEBUG_HI) 	tr = new Trace(sb.toString());

			if(useLog4j){
				// A level outside these six cases produces no log4j output at all.
				switch (level)
				{
					case DEBUG_HI:
					case DEBUG:
						log4j.debug(sb.toString());
						break;
					case INFO:
						log4j.info(sb.toString());
						break;
					case WARN:
						log4j.warn(sb.toString());
						break;
					case ERROR:
						log4j.error(sb.toString());
						break;
					case FATAL:
						log4j.fatal(sb.toString());
						break;
				}				
			}
			else{
				if(tr!=null) 
					tr.printStackTrace(debugWriter); 
				else 
					debugWriter.println("" + sb.toString());
			}
		}
		// Runs whether or not the level is enabled, so sshClient also gets messages below the
		// threshold, without any prefix.
		if(sshClient!=null){
			sshClient.processMessage(message);
		}
	}

	class Trace extends Exception{
		Trace(String msg){
			super(msg);
		}
		public String toString(){ return getMessage(); }
		public void printStackTrace(PrintWriter s) {
			// Holding the writer's lock keeps one trace's lines together against other code that
			// synchronizes on the same writer.
			synchronized(s){
				s.println(this);
				StackTraceElement[] ste=getStackTrace();
				// Starts at 1 to skip the frame inside log where the Trace was created, and drops
				// frames starting with sun., org., javax. or java., such as log4j's, while
				// com.jcraft and application frames are kept.
				for(int i=1; i<ste.length; i++){
					if(!ste[i].toString().startsWith("sun.") && !ste[i].toString().startsWith("org.") && !ste[i].toString().startsWith("javax.") && !ste[i].toString().startsWith("java."))
					s.println("\tat "+ste[i]);
				}
			}
		}
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

}
