/*
 * Runs external programs and lists, queries or stops operating-system processes for a port. A call
 * to execute goes through its overloads to the six-argument execute, which makes temp files for
 * the output and calls realExecute. realExecute builds a commons-exec command line, runs it in the
 * foreground or through a result handler, and sorts the outcome into the status strings "OK",
 * "FAILED", "FAILED-EXIT-VALUE" or "TIMED OUT". execute then reads the output into lastExecResult,
 * deletes the files and, unless standalone is set, turns a failing status into an exception. The
 * processStatus overloads build tasklist, wmic or ps commands, run them locally, over rexec or
 * over SSH, and parse the lines into BeanProcess objects in getBeanProcess. The remaining methods
 * query Windows service state with sc.exe, kill a process by pid, and start a workflow through an
 * RMI/EJB lookup.
 */
package zenvizo.port.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.ejb.EJBHome;
import javax.rmi.PortableRemoteObject;

import zenvizo.port.AbstractPort;
import zenvizo.process.FaultException;
import zenvizo.process.OutputException;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.tools.SimpleExecutor;
import zenvizo.tools.SshExec;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.StringUtility;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.Watchdog;
import org.apache.commons.net.bsd.RExecClient;
import org.h2.tools.Csv;

@ClassVersion(date = { "29/04/2011", "28/09/2011", "26/09/2012", "12/02/2013", "25/07/2013", "18/12/2013", "30/03/2015", "21/09/2020" }, 
              reason = { "creation", "stdin", "processStatus + killProcess", "bug fixed : process was not always killed on timeout", 
                         "ssh-exec for processStatus() + getWindowsServiceStatus()", "all remote operation are now in RemoteExecute port",
                         "add java-connection-granted", "Added startWorkflow() to start a work flow from a process." })
public class SystemExecute extends AbstractPort implements Serializable {

    private static final long serialVersionUID = 3660014267957282436L;

    // Program run by the field-driven execute overloads; realExecute passes it through
    // StringUtility.parseSystemProperty before building the command line.
    String fullExecPath;
    // Used only when, after parseSystemProperty, it names an existing directory; otherwise the
    // executor's own default directory applies and no error is raised.
    String workingDirectory;
    // Timeout for the commons-exec watchdog; a value of zero or less means no watchdog is created
    // and the process may run without limit.
    long jobTimeout;
    // Expected exit code; -1 makes realExecute leave the executor's default success check as it
    // is, and any parsed failure code other than -1 then counts as FAILED-EXIT-VALUE.
    int expectedSuccessExitValue = 0;
    // When true, realExecute runs the command through an asynchronous result handler and waits on
    // it, so the status comes only from that handler's callbacks.
    boolean executeInBackground = false;
    // When true, no stderr temp file is made, both streams go to the stdout file, and the third
    // slot of execute's result is null.
    boolean stderrInOutput;
    // When true, execute returns its result array instead of throwing on TIMED OUT,
    // FAILED-EXIT-VALUE or FAILED; main sets it.
    boolean standalone;
    // Optional path whose content is piped to the process's standard input.
    String inputFile;
    // Charset name used to decode captured output; when null or empty, the JVM's default charset
    // is used.
    String outputCharset;

    // Replaced on every execute call; exit value, status and error are always set, stdout and
    // stderr only when the temp files are read.
    ResultBean lastExecResult;
    
    // When true, execute neither reads nor deletes the output files, so lastExecResult gets no
    // stdout or stderr and exception messages carry no output; the files still have deleteOnExit
    // set.
    boolean keepTempFileAfterExec;

    // Passed as commons-exec's handleQuoting flag for every argument that realExecute adds.
    boolean handleQuote;
    
    // Runs fullExecPath in workingDirectory with the given arguments, using the configured exit
    // value, timeout and background flag.
    @MethodParameterNames("parameters")
    public Object[] execute(String[] params) throws Exception {
		return execute(fullExecPath, workingDirectory, params, expectedSuccessExitValue, jobTimeout, executeInBackground);
    }
    
    // Packs the non-null arguments in order and delegates to execute(String[]); for example par1
    // "a", par2 null and par3 "b" give {"a","b"}.
    @MethodParameterNames("par1 par2 par3 par4 par5 par6 par7 par8 par9 par10")
    public Object[] execute(
            String par1, String par2, String par3, String par4, String par5, 
            String par6, String par7, String par8, String par9, String par10) throws Exception {
    	String[] params = null;
    	ArrayList<String> list = new ArrayList<String>();
    	if (par1 != null) {
    		list.add(par1);
    	}
    	if (par2 != null) {
    		list.add(par2);
    	}
    	if (par3 != null) {
    		list.add(par3);
    	}
    	if (par4 != null) {
    		list.add(par4);
    	}
    	if (par5 != null) {
    		list.add(par5);
    	}
    	if (par6 != null) {
    		list.add(par6);
    	}
    	if (par7 != null) {
    		list.add(par7);
    	}
    	if (par8 != null) {
    		list.add(par8);
    	}
    	if (par9 != null) {
    		list.add(par9);
    	}
    	if (par10 != null) {
    		list.add(par10);
    	}
    	// When every argument is null, params stays null rather than an empty array, so the
    	// command runs with no arguments.
    	if (list.size() > 0) {
    		params = list.toArray(new String[list.size()]);
    	}
    	return execute(params);
    }
    
    // Always runs in the foreground, whatever executeInBackground holds.
    @MethodParameterNames("fullExecPath workingDirectory params exitValue jobTimeout")
    public Object[] execute(String fullExecPath, String workingDirectory, String[] params, int exitValue, long jobTimeout) throws Exception {
		return execute(fullExecPath, workingDirectory, params, exitValue, jobTimeout, false);
    }

    // Core of execute. It calls realExecute with fresh temp files and waits on the handler. It
    // then fills the result array and lastExecResult, reads and deletes the output files unless
    // they are kept, and maps the status to an exception when not standalone.
    @MethodInvisible("true")
    public Object[] execute(String exec, String dir, String[] params, int exitValue, long jobTimeout, boolean inBackground) throws Exception {
    	init();
		printDebug("execute: exec='" + exec + "' dir='" + dir + "' expectedExitValue=" + exitValue + " timeout=" + jobTimeout);
		long t0 = System.currentTimeMillis();
		if (params != null) {
		    for (int i = 0; i < params.length; i++) {
		    	printDebug("-> param[" + (i + 1) + "]=[" + params[i] + "]");
		    }
		}
		// Result layout: [0] exit value, [1] stdout file, [2] stderr file or null, [3] status
		// string, [4] error message or null.
		Object[] ret = new Object[5];

		// deleteOnExit covers the case where the explicit delete below is skipped because
		// keepTempFileAfterExec is set.
		File out =File.createTempFile("sysexec_",".tmp");
		out.deleteOnExit();
		
		File err = null;
		if (!stderrInOutput) {
		    err = File.createTempFile("sysexec_",".tmp");
		    err.deleteOnExit();
		}

		ExecuteResultHandler res = realExecute(exec, dir, params, exitValue, jobTimeout, inBackground, out, err);
		// For foreground handlers built from an exit value this returns at once, since their
		// constructor already marked them complete; a background handler has already been waited
		// on inside realExecute.
		res.waitFor();
		ret[0] = res.getExitValue();
		ret[1] = out;
		ret[2] = err;
		ret[3] = res.getStatus();
		ret[4] = res.getError();
		
		// Built before the output is read, so exit value, status and error are recorded even if
		// reading the files fails.
		lastExecResult = new ResultBean();
		
		lastExecResult.setExitValue(res.getExitValue());
		lastExecResult.setStatus(res.getStatus());
		lastExecResult.setError(res.getError());
		
		printDebug("exec run in " + (System.currentTimeMillis() - t0) + " ms : exitValue=" + ret[0] + " status=" + ret[3] + " error=" + ret[4]);
		// Collects stdout followed by stderr, trimmed and wrapped in brackets, to append to
		// exception messages; for example, empty stdout and stderr "no such file\n" give " [no
		// such file]".
		String errorMsg = "";
		if (!keepTempFileAfterExec) {
			// Read errors are ignored; the finally block still deletes both files, so the File
			// objects in ret[1] and ret[2] then point at removed files and the text is only
			// available through lastExecResult.
			try {
				byte[] buff = FileContent.getContent((File) ret[1]);
				if (StringUtility.isEmpty(outputCharset)) {
					errorMsg = new String(buff);
				} else {
					errorMsg = new String(buff, outputCharset);
				}
				lastExecResult.setStdout(errorMsg);
				if (ret[2] != null) {
					buff = FileContent.getContent((File) ret[2]);
					String errText = null;
					if (StringUtility.isEmpty(outputCharset)) {
						errText = new String(buff);
					} else {
						errText = new String(buff, outputCharset);
					}
					lastExecResult.setStderr(errText);
					errorMsg += errText;
				}
				errorMsg = errorMsg.trim();
				if (errorMsg.length() > 0) {
					errorMsg = " [" + errorMsg + "]";
				}
			} catch (Exception e) {
			} finally {
				try {
					if (out != null) {
						out.delete();
					}
				} catch (Exception e) {
				}
				try {
					if (err != null) {
						err.delete();
					}
				} catch (Exception e) {
				}
			}
			if (debug) {
				printDebug("Stdout=[" + lastExecResult.getStdout() + "]");
				printDebug("Stderr=[" + lastExecResult.getStderr() + "]");
			}
		}
		// A status of "OK", or any status not listed here, falls through and the result is
		// returned normally.
		if (!standalone) {
			if ("TIMED OUT".equals(res.getStatus())) {
		    	throw new ProcessTimeoutException("execute", processSeqNumber, res.getError() + errorMsg);
		    } else if ("FAILED-EXIT-VALUE".equals(res.getStatus())) {
				throw new OutputException("execute", processSeqNumber, res.getError() + errorMsg);
		    } else if ("FAILED".equals(res.getStatus())) {
				throw new FaultException("execute", processSeqNumber, res.getError() + errorMsg);
		    }
		}
		// Reached only on success or in standalone mode, since every failing status throws above
		// otherwise.
		log("exec", exec, "java-connection-granted");
		return ret;
    }

    // Builds the command line, stream handling and executor, runs the program, and returns a
    // handler holding exit value, status and error; it never throws for a failing process in
    // foreground mode.
    private ExecuteResultHandler realExecute(String fullExecPath, String workingDirectory, String[] params, int exitValue, long jobTimeout, boolean inBackground, File out, File err) throws Exception {
		ExecuteResultHandler resultHandler = null;
		ExecuteWatchdog watchdog = null;
		
		// Each parameter is added as its own argument, so no shell parses the command line.
		CommandLine commandLine = new CommandLine(StringUtility.parseSystemProperty(fullExecPath));
	    if (params != null) {
			for (int i = 0; i < params.length; i++) {
				commandLine.addArgument(params[i], handleQuote);
			}
	    }

	    FileOutputStream fosout = null;
	    FileOutputStream foserr = null;
	    PumpStreamHandler pumpStreamHandler;
	    // The single-stream PumpStreamHandler sends both stdout and stderr to the stdout file.
	    if (err == null) {
	    	fosout = new FileOutputStream(out);
	    	pumpStreamHandler = new PumpStreamHandler(fosout);
	    } else {
	    	fosout = new FileOutputStream(out);
	    	foserr = new FileOutputStream(err);
	    	pumpStreamHandler = new PumpStreamHandler(fosout, foserr);
	    }
	    
	    // An input file replaces the handler built above; stderr reuses the stdout stream when no
	    // separate stderr file exists.
	    if (inputFile != null) {
	    	pumpStreamHandler = new PumpStreamHandler(fosout, foserr == null ? fosout : foserr, new FileInputStream(inputFile));
	    }
	    
	    Executor executor = new DefaultExecutor();
		if (workingDirectory != null) {
			File dir = new File(StringUtility.parseSystemProperty(workingDirectory));
			if (dir.exists() && dir.isDirectory()) {
				executor.setWorkingDirectory(dir);
			}
		}
	    executor.setStreamHandler(pumpStreamHandler);
	    if (exitValue != -1) {
	    	executor.setExitValue(exitValue);
	    }
        
		printDebug("SystemExecute.realExecute: commandLine=" + commandLine + " exitValue=" + exitValue +  " jobTimeout=" + jobTimeout + " inBackground=" + inBackground);

        // The subclass is used so the timeout flag and the started Process can be read back after
        // execute returns.
        if (jobTimeout > 0) {
    		watchdog = new MyExecuteWatchdog(jobTimeout);
    		executor.setWatchdog(watchdog);
    	}

		// The handler gets the watchdog so onProcessFailed can tell a timeout kill from an
		// ordinary failure; waitFor keeps the call synchronous.
		if (inBackground) {
		    printDebug("SystemExecute.realExecute: launch execute in background");
			resultHandler = new ExecuteResultHandler(watchdog);
			executor.execute(commandLine, resultHandler);
		    printDebug("SystemExecute.realExecute: execute (inBackground) running...");
		    resultHandler.waitFor();
		} else {
			try {
			    printDebug("SystemExecute.realExecute: launch execute");
				// Returns the exit code, or throws when the process fails, cannot start or returns
				// an exit code the executor treats as failure.
				exitValue = executor.execute(commandLine);
			    printDebug("SystemExecute.realExecute: exitValue=" + exitValue);
			    // A watchdog kill can still let execute return normally; the message carries exit
			    // value 143 so the catch below sorts it as TIMED OUT and destroys the process.
			    if (watchdog != null && ((MyExecuteWatchdog) watchdog).hasTimeoutOccured()) {
			    	throw new RuntimeException("Timeout occured (Exit value: 143)");
			    }
			    // The int constructor marks the handler complete so execute's waitFor does not
			    // block.
			    resultHandler = new ExecuteResultHandler(exitValue);
				resultHandler.setStatus("OK");
			    printDebug("SystemExecute.realExecute: finished OK");
			} catch (Throwable e) {
			    printDebug("SystemExecute.realExecute: GOT exception " + e.toString());
				int execExitValue = -1;
			    String status = "FAILED";
				try {
					// the exit code is read back from the exception message
					String msg = e.getMessage();
					// "(Exit value: " is 13 characters long, so exitIndex + 13 is the first digit;
					// for a message ending "(Exit value: 2)" the scan stops at ')' and code is
					// "2".
					int exitIndex = msg.indexOf("(Exit value: ");
					if (exitIndex != -1) {
					    int end = exitIndex + 13;
					    while (end < msg.length() && (msg.charAt(end) == '-') || ((msg.charAt(end) >= '0') && (msg.charAt(end) <= '9'))) {
					    	end++;
					    }
						String code = msg.substring(exitIndex + 13, end);
						execExitValue = Integer.parseInt(code);
					    printDebug("SystemExecute.realExecute failed ; execExitValue=" + execExitValue);
					    // 143 marks a timeout, as in the message built above, and the process
					    // saved by the watchdog is destroyed; errors while destroying are only
					    // logged.
					    if (execExitValue == 143) {
					    	status = "TIMED OUT";
							try {
								Process process = ((MyExecuteWatchdog) watchdog).getMyProcess();
								if (process != null) {
									process.destroy();
								    printDebug("SystemExecute.realExecute : process destroyed");
								} else {
								    printDebug("SystemExecute.realExecute : process is null :-(");
								}
							} catch (Exception e2) {
							    printDebug("SystemExecute.realExecute : error while destroying process", e2);
							}
					    } else {
					    	// Example: with the expected value left at -1 and a process exit code
					    	// of 1, the status becomes FAILED-EXIT-VALUE; an equal code keeps
					    	// FAILED.
					    	if (execExitValue != exitValue) {
					    		status = "FAILED-EXIT-VALUE";
					    	}
					    }
					}
				} catch (Exception e2) {
				}
				resultHandler = new ExecuteResultHandler(execExitValue);
				resultHandler.setStatus(status);
				resultHandler.setError(e.getMessage());
			}
		}
		// Closing after the process has ended ensures the files are complete before execute reads
		// them; close errors are ignored.
		try {
			if (fosout != null) {
				fosout.flush();
				fosout.close();
			}
		} catch (Exception e) {
		}
		try {
			if (foserr != null) {
				foserr.flush();
				foserr.close();
			}
		} catch (Exception e) {
		}

		return resultHandler;
	}

    // Result handler that also carries the status and error strings read by execute.
    private class ExecuteResultHandler extends DefaultExecuteResultHandler {

		private ExecuteWatchdog watchdog;
		String status;
		String error;

		/**
		 * Used in background mode; the status is set by the callbacks below.
		 */
		public ExecuteResultHandler(ExecuteWatchdog watchdog) {
			this.watchdog = watchdog;
		}

		/**
		 * Calls the superclass method directly, not the override, so status and error stay null
		 * until realExecute sets them.
		 */
		public ExecuteResultHandler(int exitValue) {
			super.onProcessComplete(exitValue);
		}
		
		/**
		 * Callback on a successful run in background mode; it sets status "OK".
		 */
		@Override
		public void onProcessComplete( int exitValue ) {
		    printDebug("ExecuteResultHandler.onProcessComplete: exitValue=" + exitValue);
			super.onProcessComplete(exitValue);
			status = "OK";
			error = null;
		}

		/**
		 * The watchdog's killedProcess flag decides between TIMED OUT and FAILED; in background
		 * mode FAILED-EXIT-VALUE is never produced.
		 */
		@Override
		public void onProcessFailed( ExecuteException e ) {
		    printDebug("ExecuteResultHandler.onProcessFailed: exception=" + e.toString());
			super.onProcessFailed(e);
			if ( watchdog != null && watchdog.killedProcess() ) {
			    printDebug("ExecuteResultHandler.onProcessFailed: watchdog.killedProcess()=" + watchdog.killedProcess());
				status = "TIMED OUT";
				error = e.getMessage();
			} else {
				status = "FAILED";
				error = e.getMessage();
			}
		}
		
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
    }

    // Watchdog that remembers the started process and whether its timeout fired.
    class MyExecuteWatchdog extends ExecuteWatchdog {
    	
    	Process myprocess;
    	boolean timeoutOccured;
    	
		MyExecuteWatchdog(long timeout) {
			super(timeout);
		}
		
		/**
		 * Stores the process before delegating, so realExecute can destroy it after a timeout.
		 */
		@Override
		public synchronized void start( Process process ) {
		    printDebug("MyExecuteWatchdog.start: process=" + process);
			myprocess = process;
			super.start(process);
		}

		/**
		 * The flag is set before the superclass reacts, so hasTimeoutOccured is true once a kill
		 * has been triggered.
		 */
		@Override
		public synchronized void timeoutOccured( Watchdog w ) {
		    printDebug("MyExecuteWatchdog.timeoutOccured: Watchdog=" + w);
			timeoutOccured = true;
			super.timeoutOccured(w);
		}
		
		public boolean hasTimeoutOccured() {
			return timeoutOccured;
		}

		public Process getMyProcess() {
			return myprocess;
		}
    }

    // Runs a command over the BSD rexec protocol and returns its whole output decoded with
    // outputCharset; empty username or password is rejected before any connection.
    @MethodParameterNames("host username password command timeout")
    public String rexec(String host, String username, String password, String command, int timeout) throws Exception  {
    	if (StringUtility.isEmpty(username)) {
    		throw new IllegalArgumentException("emtpy username not allowed");
    	}
    	if (StringUtility.isEmpty(password)) {
    		throw new IllegalArgumentException("emtpy password not allowed");
    	}
    	RExecClient client = new RExecClient();
		File out = File.createTempFile("rexec_",".tmp");
		out.deleteOnExit();
    	try {
    		// "host:port" is split, for example "box:5120" gives host "box" and port 5120; without
    		// a colon the client's default rexec port is used.
    		int colonIndex = host.indexOf(':');
    		if (colonIndex == -1) {
    			client.connect(host);
    		} else {
    			int port = Integer.parseInt(host.substring(colonIndex + 1));
    			host = host.substring(0, colonIndex);
    			client.connect(host, port);
    		}
    		client.setConnectTimeout(timeout);
    		client.rexec(username, password, command);
    		
    		// Output is copied to a temp file and then decoded at once; the loop stops when read
    		// returns 0 or -1.
    		FileOutputStream fos = new FileOutputStream(out);
    		byte[] buff = new byte[4096];
    		int len;
    		while ((len = client.getInputStream().read(buff)) > 0) {
    			fos.write(buff, 0, len);
    		}
    		fos.flush();
    		fos.close();
    		
    		String content = null;
    		if (StringUtility.isEmpty(outputCharset)) {
    			content = new String(FileContent.getContent(out));
    		} else {
    			content = new String(FileContent.getContent(out), outputCharset);
    		}
    		log("rexec", command, "java-connection-granted");
    		return content;
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		out.delete();
    		try {
    			client.disconnect();
    		} catch (Exception e) {
    		}
    	}
    }

	// Queries a service on the local machine.
	@MethodParameterNames("service")
    public String getWindowsServiceStatus(String service) throws Exception {
		return getWindowsServiceStatus(service, null);
    }

	// Throws when the JVM does not run on Windows; the six-argument overload has no such check.
	@MethodParameterNames("service serverName")
    public String getWindowsServiceStatus(String service, String serverName) throws Exception {
    	boolean windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
    	if (!windows) {
    		throw new RuntimeException("not supported on " + System.getProperty("os.name") + " platform");
    	}
		return getWindowsServiceStatus(service, serverName, null, 0, null, null);
    }
    
	@MethodParameterNames("service serverName sshHost sshPort sshUser sshPassword")
    public String getWindowsServiceStatus(String service, String serverName, String sshHost, int sshPort, String sshUser, String sshPassword) throws Exception {
    	String[] lines = null;
    	if (StringUtility.isEmpty(sshHost)) {
    		SimpleExecutor se = new SimpleExecutor();
    		se.setDebug(debug);
    		se.setOutputCharset(outputCharset);
    		se.setOutputInArray(true);
    		// Three elements without a server name, four with one; for example serverName "host1"
    		// and service "svc" give {"sc.exe","\\host1","query","svc"}.
    		String[] exec = new String[StringUtility.isEmpty(serverName) ? 3 : 4];
    		int idx = 0;
    		exec[idx++] = "sc.exe";
    		if (!StringUtility.isEmpty(serverName)) {
    			if (!serverName.startsWith("\\\\")) {
    				serverName = "\\\\" + serverName;
    			}
        		exec[idx++] = serverName;
    		}
    		exec[idx++] = "query";
    		exec[idx++] = service;
    		se.execute(exec, null);
    		lines = se.getOutputArray();
    	} else {
    	    // The SSH path sends the same command as one space-joined string.
    	    StringBuilder sb = new StringBuilder("sc.exe");
    	    if (!StringUtility.isEmpty(serverName)) {
    			if (!serverName.startsWith("\\\\")) {
    				serverName = "\\\\" + serverName;
    			}
    	    	sb.append(" ").append(serverName);
    	    }
    	    sb.append(" query ").append(service);
    	    String command = sb.toString();
    	    if (debug) {
    	    	System.err.println("command=" + command);
    	    }
    		SshExec sshExec = new SshExec();
    		sshExec.setHost(sshHost);
    		sshExec.setPort(sshPort);
    		sshExec.setUser(sshUser);
    		sshExec.setPassword(sshPassword);
    		sshExec.setCommand(command);
    		sshExec.setDebug(debug);
    		lines = sshExec.execute();
    	}
    	// Example: the line "STATE : 4 RUNNING" gives "4 RUNNING" after the colon, code "4" and
    	// state "RUNNING"; a line with fewer than two tokens is skipped and the search goes on.
    	String line;
    	for (int i = 0; i < lines.length; i++) {
    		line = lines[i].trim();
    		if (line.startsWith("STATE")) {
    			try {
    				int colonIndex = line.indexOf(':');
    				line = line.substring(colonIndex + 1).trim();
    				StringTokenizer st = new StringTokenizer(line);
    				String code = st.nextToken();
    				String state = st.nextToken();
    				if (debug) {
    	    			System.err.println("found service '" + service + "' : code=" + code + " state=" + state);
    				}
    	    		return state;
    			} catch (Exception e) {
    				if (debug) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	return "NOT_INSTALLED";
    }

    // Lists all local processes and keeps only the one with this pid.
    @Deprecated
    @MethodParameterNames("pid")
    public BeanProcess[] processStatus(long pid) throws Exception {
    	return processStatus(null, pid, null, 0, null, null, null, null);
    }

    // pid -1 turns off pid filtering; a non-empty host selects SSH when protocol is "ssh" and
    // rexec otherwise.
    @Deprecated
	@MethodParameterNames("cmd host port user password protocol osname")
	public BeanProcess[] processStatus(String cmd, String host, int port, String user, String password, String protocol, String osName) throws Exception {
    	return processStatus(cmd, -1, host, port, user, password, protocol, osName);
    }

	// Local listing filtered only by command text.
	@MethodParameterNames("cmd")
	public BeanProcess[] processStatus(String cmd) throws Exception {
		return processStatus(cmd, null, null, null, null);
	}

	// The OS type comes from osName, falling back to the JVM's os.name; the wmic format is used
	// only when osName contains "wmic" with that exact case.
	@MethodParameterNames("cmd serverName port user password osname")
	public BeanProcess[] processStatus(String cmd, String serverName, String user, String password, String osName) throws Exception {
		boolean windows;
	    boolean wmic = false;
		if (StringUtility.isEmpty(osName)) {
	    	windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	    } else {
	    	windows = osName.toLowerCase().indexOf("windows") != -1;
	    }
		if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
	    	wmic = true;
	    }
		
		// false keeps the local shell prefix ("cmd.exe /c" or "sh -c") in the argument list.
		ArrayList<String> execCmd = getExecCmd(cmd, serverName, user, password, osName, false);
		
		String[] lines;
		// Only a non-Windows target with a server name goes over rexec, with timeout 30; a Windows
		// server name runs locally, with tasklist /S or wmic /NODE reaching the remote host.
		if (!windows && !StringUtility.isEmpty(serverName)) {
	    	StringBuilder sb = new StringBuilder();
	    	for (int i = 0; i < execCmd.size(); i ++) {
	    		if (i > 0) {
	    			sb.append(" ");
	    		}
	    		sb.append(execCmd.get(i));
	    	}
	    	String command = sb.toString();
	    	int timeout = 30;
	    	
	    	String ret = rexec(serverName, user, password, command, timeout);
	    	BufferedReader br = new BufferedReader(new StringReader(ret));
	    	String line;
	    	ArrayList<String> l = new ArrayList<String>();
	    	while ((line = br.readLine()) != null) {
	    		l.add(line);
	    		if (debug) {
	    			System.err.println("<-- [" + line + "]");
	    		}
	    	}
	    	lines = l.toArray(new String[l.size()]);
		} else {
	    	SimpleExecutor se = new SimpleExecutor();
	    	se.setDebug(debug);
	    	se.setOutputCharset(outputCharset);
	    	se.setOutputInArray(true);
	    	int exitValue = se.execute(execCmd.toArray(new String[execCmd.size()]), null);
	    	lines = se.getOutputArray();
	    	
	    	if (debug) {
		    	System.err.println("exitValue=" + exitValue);
	    	}
		}
    	
		// pid -1 means no pid filter.
		return getBeanProcess(lines, windows, wmic, cmd, -1);
	    
	}

	// Always runs the listing over SSH; true drops the local shell prefix because the remote shell
	// interprets the joined string.
	@MethodParameterNames("cmd serverName port user password osname sshHost sshPort sshUser sshPassword")
	public BeanProcess[] processStatus(String cmd, String serverName, String user, String password, String osName, String sshHost, int sshPort, String sshUser, String sshPassword) throws Exception {
		boolean windows;
	    boolean wmic = false;
		if (StringUtility.isEmpty(osName)) {
	    	windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	    } else {
	    	windows = osName.toLowerCase().indexOf("windows") != -1;
	    }
		if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
	    	wmic = true;
	    }
	    		
		ArrayList<String> execCmd = getExecCmd(cmd, serverName, user, password, osName, true);
		
		StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < execCmd.size(); i ++) {
    		if (i > 0) {
    			sb.append(" ");
    		}
    		sb.append(execCmd.get(i));
    	}
    	String command = sb.toString();
		if (debug) {
			System.err.println("processStatus command=[" + command + "]");
		}

		SshExec sshExec = new SshExec();
		sshExec.setHost(sshHost);
		sshExec.setPort(sshPort);
		sshExec.setUser(sshUser);
		sshExec.setPassword(sshPassword);
		sshExec.setCommand(command);
		sshExec.setDebug(debug);
		// Empty lines are skipped in wmic mode.
		if (wmic) {
			sshExec.setSkipEmptyLines(true);
		}
		
		String[] lines = sshExec.execute();
		
		return getBeanProcess(lines, windows, wmic, cmd, -1);
	    
	}

	// Returns the argument list for a process listing; the last element is always a complete
	// command string, often a pipeline, meant for a shell.
	private ArrayList<String> getExecCmd(String cmd, String serverName, String user, String password, String osName, boolean useRexec) {
		ArrayList<String> execCmd = new ArrayList<String>();
	    boolean windows;
	    if (StringUtility.isEmpty(osName)) {
	    	windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	    } else {
	    	windows = osName.toLowerCase().indexOf("windows") != -1;
	    }
	    if (windows) {
	    	if (!useRexec) {
	    		execCmd.add("cmd.exe");
	    		execCmd.add("/c");
	    	}
		    // Builds a single wmic call with optional /NODE, /USER and /PASSWORD switches, listing
		    // fields in "Name=value" form.
		    if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
		    	StringBuilder sb = new StringBuilder("wmic ");
		    	if (!StringUtility.isEmpty(serverName)) {
		    		sb.append("/NODE:").append(serverName).append(" ");
		    	}
		    	if (!StringUtility.isEmpty(user)) {
		    		sb.append("/USER:").append(user).append(" ");
		    	}
		    	if (!StringUtility.isEmpty(password)) {
		    		sb.append("/PASSWORD:").append(password).append(" ");
		    	}
		    	sb.append("process get Name,ExecutablePath,ProcessId,ParentProcessId,CommandLine /format:list");
		    	execCmd.add(sb.toString());
		    } else {
		    	StringBuilder sb = new StringBuilder("tasklist ");
		    	if (!StringUtility.isEmpty(serverName)) {
		    		sb.append("/S ").append(serverName).append(" ");
		    	}
		    	if (!StringUtility.isEmpty(user)) {
		    		sb.append("/U ").append(user).append(" ");
		    	}
		    	if (!StringUtility.isEmpty(password)) {
		    		sb.append("/P ").append(password).append(" ");
		    	}
		    	// Example: cmd "java" gives tasklist /NH /V /FO csv | find "java", so only
		    	// matching CSV rows remain.
		    	sb.append("/NH /V /FO csv");
		    	if (!StringUtility.isEmpty(cmd)) {
		    		sb.append(" | find ").append(findQuote(cmd));
		    	}
		    	execCmd.add(sb.toString());
		    }
	    } else {
	    	if (StringUtility.isEmpty(serverName)) {
	    		if (!useRexec) {
		    		execCmd.add("sh");
		    		execCmd.add("-c");
	    		}
	    	} else {
	    		// For a remote non-Windows target with the flag set, the list begins "rexec [-l
	    		// user] [-p password] server" and the ps pipeline is quoted below, so the whole
	    		// pipeline runs on the remote side.
	    		if (useRexec) {
	        		execCmd.add("rexec");
	        		if (!StringUtility.isEmpty(user)) {
	        			execCmd.add("-l");
	        			execCmd.add(user);
	        		}
	        		if (!StringUtility.isEmpty(password)) {
	        			execCmd.add("-p");
	        			execCmd.add(password);
	        		}
	        		execCmd.add(serverName);
	    		}
	    	}
	    	// ps prints eight quoted, comma-separated columns per process, matching the eight
	    	// column slots that getBeanProcess reads by position.
	    	String ps = "ps --no-headers -eo \"\\\"%c\\\",\\\"%p\\\",\\\"%y\\\",\\\"%C\\\",\\\"%u\\\",\\\"%x\\\",\\\"\" -o stime -o \"\\\",\\\"%a\""; 
	    	if (!StringUtility.isEmpty(cmd)) {
	    		// grep -v grep drops the grep process's own row before filtering by cmd.
	    		ps += " | grep -v grep | grep " + shellQuote(cmd);
	    	}
	    	if (useRexec && !StringUtility.isEmpty(serverName)) {
	    		ps = shellQuote(ps);
	    	}
	    	execCmd.add(ps);
	    }
		return execCmd;
	}

	// Single-quotes for a POSIX shell; an embedded quote becomes '\'', so it's becomes 'it'\''s'.
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// Double-quotes for find; an embedded quote is doubled, so a"b becomes "a""b".
	private static String findQuote(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	// Parses listing output into BeanProcess objects, reading either wmic "Name=value" blocks or
	// one CSV row per line, and keeps rows matching pid when pid is zero or more.
	private BeanProcess[] getBeanProcess(String[] lines, boolean windows, boolean wmic, String cmd, long pid) throws Exception {
		ArrayList<BeanProcess> list; 
    	String[] cname;
		list = new ArrayList<BeanProcess>();
    	if (windows) {
    		// Nine placeholder column names for tasklist CSV and eight for the ps format; they
    		// only fix the column count, as values are read by position.
    		cname = new String[9];
    	} else {
    		cname = new String[8];
    	}
    	for (int i = 0; i < cname.length; i++) {
    		cname[i] = " ";
    	}
    	// The character with code 255 is removed from every line before parsing.
    	String dcc = new String(new char[]{255});
	    if (lines != null) {
	    	if (wmic) {
				BeanProcess bp = null;
		    	for (int i = 0; i < lines.length; i++) {
					String line = lines[i].replaceAll(dcc, "").trim();
					if (line.length() != 0) {
						// A CommandLine= line starts a new record, so the previous record is
						// stored first, subject to the pid filter.
						if (line.startsWith("CommandLine=")) {
							if (bp != null) {
								if (pid < 0 || bp.getPid() == pid) {
									list.add(bp);
								}
							}
							String cmdl = line.substring(12).trim();
							// An empty command line or the wmic query's own line discards the
							// record; later fields are ignored until the next CommandLine= line.
							if (cmdl.length() != 0 && !cmdl.startsWith("wmic process get")) {
								bp = new BeanProcess();
								bp.setArguments(line.substring(12));
							} else {
								bp = null;
							}
						} else if (bp != null && line.startsWith("ExecutablePath=")) {
							bp.setWindowTitle(line.substring(15));
						} else if (bp != null && line.startsWith("Name=")) {
							// With cmd set, the record is kept only if its name contains cmd,
							// ignoring case; otherwise it is discarded.
							String cmdl = line.substring(5).trim();
							if (!StringUtility.isEmpty(cmd)) {
								if (cmdl.toLowerCase().indexOf(cmd.toLowerCase()) != -1) {
									bp.setImageName(cmdl);
								} else {
									bp = null;
								}
							} else {
								bp.setImageName(cmdl);
							}
						} else if (bp != null && line.startsWith("ParentProcessId=")) {
							try {
								bp.setPpid(Long.parseLong(line.substring(16)));
							} catch (Exception e) {
							}
						} else if (bp != null && line.startsWith("ProcessId=")) {
							try {
								bp.setPid(Long.parseLong(line.substring(10)));
							} catch (Exception e) {
							}
						}
					}
				}
				// The last record has no following CommandLine= line, so it is stored here.
				if (bp != null) {
					if (pid < 0 || bp.getPid() == pid) {
						list.add(bp);
					}
				}
	    	} else {
		    	for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					line = line.replaceAll(dcc, "");
					if (line.trim().length() != 0) {
						BeanProcess bp = new BeanProcess();
						// Each non-blank line is parsed on its own as one CSV row; lines yielding
						// no row are skipped.
						ResultSet rs = Csv.getInstance().read(new StringReader(line), cname);
						if (rs.next()) {
		                    int idx = 1;
		                    // tasklist columns read: 1 image name, 2 pid, 3 session name, 4
		                    // session number, 6 status, 7 user, 9 window title; unparsable numbers
		                    // leave the field unset.
		                    if (windows) {
			                    String s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
		                    	bp.setImageName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    try {
			                    	bp.setPid(Long.parseLong(s));
			                    } catch (Exception e) {
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setSessionName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    try {
			                    	bp.setSessionNumber(Integer.parseInt(s));
			                    } catch (Exception e) {
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    	int sp = s.lastIndexOf(' ');
			                    	if (sp != -1) {
				                    	s = s.substring(0, sp);
			                    	}
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setStatus(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setUserName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setWindowTitle(s);
		                    } else {
			                    String s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
		                    	bp.setImageName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    try {
			                    	bp.setPid(Integer.parseInt(s));
			                    } catch (Exception e) {
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setSessionName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setUserName(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setStartTime(s);
			                    s = rs.getString(idx++);
			                    if (s != null) {
			                    	s = s.trim();
			                    }
			                    bp.setArguments(s);
		                    }
		                    // Drops the listing tool's own row: tasklist.exe on Windows, ps
		                    // elsewhere.
		                    if ((!windows || !"tasklist.exe".equals(bp.getImageName())) && (windows || !"ps".equals(bp.getImageName()))) {
		                    	if (pid < 0 || bp.getPid() == pid) {
		                    		list.add(bp);
		                    	}
		                    }
						}
					}
		    	}
	    	}
	    }
		// Returns null, not an empty array, when nothing matched.
		return list.size() == 0 ? null : list.toArray(new BeanProcess[list.size()]);
	}

    // Older listing path: the local shell prefix is added only when host is empty, and the wmic
    // form never names a node or user.
    private BeanProcess[] processStatus(String cmd, long pid, String host, int port, String user, String password, String protocol,
	    String osName) throws Exception {
		if (debug) {
		    System.err.println("cmd=" + cmd + " pid=" + pid + " host=" + host + " port=" + port + " user=" + user + " pass=" + (password == null ? null : "****") + " proto=" + protocol + " os=" + osName);
		}
		ArrayList<String> execCmd = new ArrayList<String>();
	    
		boolean windows;
	    boolean wmic = false;
	    if (StringUtility.isEmpty(osName)) {
	    	windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	    } else {
	    	windows = osName.toLowerCase().indexOf("windows") != -1;
	    }
	    if (windows) {
	    	if (StringUtility.isEmpty(host)) {
		    	execCmd.add("cmd.exe");
		    	execCmd.add("/c");
	    	}
		    if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
		    	execCmd.add("wmic process get Name,ExecutablePath,ProcessId,ParentProcessId,CommandLine /format:list");
		    	wmic = true;
		    } else {
		    	if (StringUtility.isEmpty(cmd)) {
			    	execCmd.add("tasklist /NH /V /FO csv");
		    	} else {
			    	execCmd.add("tasklist /NH /V /FO csv | find " + findQuote(cmd));
		    	}
		    }
	    } else {
	    	if (StringUtility.isEmpty(host)) {
		    	execCmd.add("sh");
		    	execCmd.add("-c");
	    	}
	    	String ps = "ps --no-headers -eo \"\\\"%c\\\",\\\"%p\\\",\\\"%y\\\",\\\"%C\\\",\\\"%u\\\",\\\"%x\\\",\\\"\" -o stime -o \"\\\",\\\"%a\"";
		    if (StringUtility.isEmpty(cmd)) {
		    	execCmd.add(ps);
		    } else {
		    	execCmd.add(ps + " | grep -v grep | grep " + shellQuote(cmd));
		    }
	    }

	    String[] lines = null;
	    // An empty host runs locally; otherwise "ssh" (any case) uses SshExec and any other
	    // protocol uses rexec with timeout 10.
	    if (StringUtility.isEmpty(host)) {
	    	SimpleExecutor se = new SimpleExecutor();
	    	se.setDebug(debug);
	    	se.setOutputCharset(outputCharset);
	    	se.setOutputInArray(true);
	    	int exitValue = se.execute(execCmd.toArray(new String[execCmd.size()]), null);
	    	lines = se.getOutputArray();
	    	
	    	if (debug) {
		    	System.err.println("exitValue=" + exitValue);
	    	}
		} else {
		    if ("ssh".equalsIgnoreCase(protocol)) {
		    	StringBuilder sb = new StringBuilder();
		    	for (int i = 0; i < execCmd.size(); i ++) {
		    		if (i > 0) {
		    			sb.append(" ");
		    		}
		    		sb.append(execCmd.get(i));
		    	}
		    	String command = sb.toString();
				if (debug) {
					System.err.println("command=" + command);
				}

				SshExec sshExec = new SshExec();
				sshExec.setHost(host);
				sshExec.setUser(user);
				sshExec.setPassword(password);
				sshExec.setPort(port);
				sshExec.setCommand(command);
				sshExec.setDebug(debug);
				if (wmic) {
					sshExec.setSkipEmptyLines(true);
				}
				lines = sshExec.execute();
		    } else {
			    	StringBuilder sb = new StringBuilder();
			    	for (int i = 0; i < execCmd.size(); i ++) {
			    		if (i > 0) {
			    			sb.append(" ");
			    		}
			    		sb.append(execCmd.get(i));
			    	}
			    	String command = sb.toString();
			    	int timeout = 10;
			    	
			    	String ret = rexec(host, user, password, command, timeout);
			    	BufferedReader br = new BufferedReader(new StringReader(ret));
			    	String line;
			    	ArrayList<String> l = new ArrayList<String>();
					while ((line = br.readLine()) != null) {
						l.add(line);
						if (debug) {
							System.err.println("<-- [" + line + "]");
						}
					}
					lines = l.toArray(new String[l.size()]);
		    }
		}

		return getBeanProcess(lines, windows, wmic, cmd, pid);
    }

	// Uses taskkill /PID pid [/F] when the JVM runs on Windows, otherwise kill [-9] pid; returns
	// true only when the exit value is 0.
	@MethodParameterNames("pid force")
    public boolean killProcess(String pid, boolean force) throws Exception {
		ArrayList<String> execCmd = new ArrayList<String>();
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			execCmd.add("taskkill");
			execCmd.add("/PID");
			execCmd.add(pid);
			if (force) {
				execCmd.add("/F");
			}
		} else {
			execCmd.add("kill");
			if (force) {
				execCmd.add("-9");
			}
			execCmd.add(pid);
		}
    	SimpleExecutor se = new SimpleExecutor();
    	se.setDebug(debug);
    	int exitValue = se.execute(execCmd.toArray(new String[execCmd.size()]), null);
    	if (debug) {
    		System.err.println("exitValue=" + exitValue + " [" + se.getOutput() + "]");
    	}
    	return exitValue == 0;
    }

	// Reads the RMI port from the server configuration under the base-directory system property
	// and looks up proc on localhost. It narrows the result to an EJB home, then by reflection
	// calls create() and startWork(username, "non-human", null).
	@MethodParameterNames("process user")
	public void startWorkflow(String proc, String username) throws Exception {
		if (StringUtility.isEmpty(proc)) {
			throw new IllegalArgumentException("emtpy uprocess not allowed");
		}
		if (StringUtility.isEmpty(username)) {
			throw new IllegalArgumentException("emtpy username not allowed");
		}
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("conf");
		sb.append(File.separatorChar).append("server.xml");
		ZenvizoServer srv = ZenvizoServer.create(sb.toString());
		String port = (String) ConfigProperty.getValue("portNumber", srv.getJrmpServerConfig().getConfigProperty());
		sb = new StringBuilder("rmi://localhost:");
		sb.append(port).append("/");
		sb.append(proc);
		Object obj = Naming.lookup(sb.toString());
		EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj, EJBHome.class);
		Class homeClass = home.getClass();
		Method met = homeClass.getMethod("create", (Class[])null);
		Object remote = met.invoke(home, (Object[])null);
		Class[] argTypes = { String.class, String.class, List.class };
		met = remote.getClass().getMethod("startWork", argTypes);
		Object[] argValues = { username, "non-human", null };
		met.invoke(remote, argValues);
	}

    @MethodInvisible("true")
    public String getFullExecPath() {
        return fullExecPath;
    }
    @MethodInvisible("true")
    public void setFullExecPath(String fullExecPath) {
        this.fullExecPath = fullExecPath;
    }
    // Same as setFullExecPath, but not marked invisible.
    public void setExec(String fullExecPath) {
        setFullExecPath(fullExecPath);
    }
    @MethodInvisible("true")
    public String getWorkingDirectory() {
        return workingDirectory;
    }
    @MethodInvisible("true")
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }
    @MethodInvisible("true")
    public long getJobTimeout() {
        return jobTimeout;
    }
    @MethodInvisible("true")
    public void setJobTimeout(long jobTimeout) {
        this.jobTimeout = jobTimeout;
    }
    @MethodInvisible("true")
    public int getExpectedSuccessExitValue() {
        return expectedSuccessExitValue;
    }
    @MethodInvisible("true")
    public void setExpectedSuccessExitValue(int expectedSuccessExitValue) {
        this.expectedSuccessExitValue = expectedSuccessExitValue;
    }

    @MethodInvisible("true")
    public boolean isStderrInOutput() {
        return stderrInOutput;
    }

    @MethodInvisible("true")
    public void setStderrInOutput(boolean stderrInOutput) {
        this.stderrInOutput = stderrInOutput;
    }

    @MethodInvisible("true")
    public boolean isKeepTempFileAfterExec() {
        return keepTempFileAfterExec;
    }

    @MethodInvisible("true")
    public void setKeepTempFileAfterExec(boolean keepTempFileAfterExec) {
        this.keepTempFileAfterExec = keepTempFileAfterExec;
    }

    @MethodInvisible("true")
    public String getOutputCharset() {
        return outputCharset;
    }

    @MethodInvisible("true")
    public void setOutputCharset(String outputCharset) {
        this.outputCharset = outputCharset;
    }

    @MethodInvisible("true")
    public boolean isHandleQuote() {
        return handleQuote;
    }

    @MethodInvisible("true")
    public void setHandleQuote(boolean handleQuote) {
        this.handleQuote = handleQuote;
    }

    // Null until the first execute call.
    public ResultBean getLastExecResult() {
    	return lastExecResult;
    }

	@Override
	protected String getPortSignature() {
		return "EXEC";
	}

	// Ignores the file name; this port reads no properties file.
	@Override
	protected void setProperties(String filename) {
	}

    // Command-line entry: -kill wins over -proc, and otherwise the configured program is executed
    // and its results printed.
    @MethodInvisible("true")
    public static void main(String[] args) throws Exception {
        SystemExecute exec = new SystemExecute();
        exec.standalone = true;
        // The main prints the output files after execute, so they must outlive it.
        exec.keepTempFileAfterExec = true;
        String[] params = null;
        String killProcess = null;
        boolean minus9 = false;
        String user = null;
        String work = null;
        // Options that take a value are read only when a value follows; unknown arguments are
        // ignored.
        for (int i = 0; i < args.length; i++) {
            if ("-exe".equals(args[i]) && i < args.length - 1) {
                exec.setFullExecPath(args[++i]);
            } else if ("-dir".equals(args[i]) && i < args.length - 1) {
                exec.setWorkingDirectory(args[++i]);
            } else if ("-to".equals(args[i]) && i < args.length - 1) {
                exec.setJobTimeout(Long.parseLong(args[++i]));
            } else if ("-exit".equals(args[i]) && i < args.length - 1) {
                exec.setExpectedSuccessExitValue(Integer.parseInt(args[++i]));
            } else if ("-bg".equals(args[i])) {
                exec.executeInBackground = true;
            } else if ("-err".equals(args[i])) {
                exec.setStderrInOutput(true);
            } else if ("-par".equals(args[i]) && i < args.length - 1) {
                // The -par value is split on commas into separate arguments.
                params = StringUtility.toArray(args[++i], ",");
            } else if ("-in".equals(args[i]) && i < args.length - 1) {
                exec.inputFile = StringUtility.parseSystemProperty(args[++i]);
            } else if ("-proc".equals(args[i]) && i < args.length - 1) {
            	work = args[++i];
            } else if ("-usr".equals(args[i]) && i < args.length - 1) {
            	user = args[++i];
            } else if ("-kill".equals(args[i]) && i < args.length - 1) {
            	killProcess = args[++i];
            } else if ("-9".equals(args[i])) {
            	minus9 = true;
            } else if ("-debug".equals(args[i])) {
            	exec.setDebug(true);
            }
        }
        if (killProcess != null) {
        	boolean ret = exec.killProcess(killProcess, minus9);
            System.out.println("ret=" + ret);
        } else if (work != null) {
        	exec.startWorkflow(work, user);
        } else {
            // With standalone set, failures come back in the status and error slots instead of as
            // exceptions.
            Object[] ret = exec.execute(params);
            System.out.println("Exit value=" + ret[0]);
            String out = new String(FileContent.getContent((File) ret[1]));
            System.out.println("Stdout=[" + out + "]");
            if (ret[2] != null) {
                String err = new String(FileContent.getContent((File) ret[2]));
                System.out.println("Stderr=[" + err + "]");
            }
            System.out.println("Status=" + ret[3]);
            if (ret[4] != null) {
                System.out.println("Error=" + ret[4]);
            }
        }
    }

}
