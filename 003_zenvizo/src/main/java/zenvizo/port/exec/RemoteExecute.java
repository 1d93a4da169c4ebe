/*
 * Lists, checks and kills processes and Windows services, either on the local machine or on
 * another host. Other hosts are reached through the Java rexec client, an SSH session, or the
 * remote options of the Windows tools themselves. The processStatus overloads use osName, or the
 * local os.name, to choose a tasklist, wmic or ps command line. They run it with SimpleExecutor,
 * SshExec or rexec and hand the output lines to getBeanProcess. getBeanProcess parses either wmic
 * key=value records or one CSV record per line and, when the shared SigarProxy is present, adds
 * parent pid, threads, state, memory and CPU figures. getWindowsServiceStatus reads the STATE line
 * of sc query, killProcess runs taskkill or kill, and main drives all of these from command-line
 * options.
 */
package zenvizo.port.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.port.AbstractPort;
import zenvizo.tools.SimpleExecutor;
import zenvizo.tools.SshExec;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.StringUtility;

import org.apache.commons.net.bsd.RExecClient;
import org.h2.tools.Csv;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;

/**
 * Some methods are based on three system commands on Windows : tasklist, taskkill and sc
 *
 **/
@ClassVersion(date = { "29/04/2011", "28/09/2011", "26/09/2012", "12/02/2013", "25/07/2013","18/12/2013" }, 
reason = { "creation", "stdin", "processStatus + killProcess", "bug fixed : process was not always killed on timeout", 
		"ssh-exec for processStatus() + getWindowsServiceStatus()", "only remote operations from SystemExecute port in 4.6" })
public class RemoteExecute extends AbstractPort implements Serializable {

	private static final long serialVersionUID = 3660014267957282436L;
	// Set only by main in the code shown here.
	boolean standalone;
	// Charset name used to decode rexec output and passed to every SimpleExecutor; when it is
	// empty, rexec decodes with the platform default charset.
	String outputCharset;
	// Source of per-process details and CPU counts in getBeanProcess. It may be null, in which
	// case that enrichment is skipped and the CPU divisor stays 1.
	SigarProxy proxy;

	public RemoteExecute() {
		try {
			// Throwable is caught so that a failure to start Sigar, such as a missing native
			// library, leaves proxy null instead of failing construction.
			proxy = SigarProxyCache.newInstance();
		} catch (Throwable e) {
			// try : no blocking error system
		}
	}

	public RemoteExecute(SigarProxy proxy) {
		this.proxy = proxy;
	}

	@MethodInvisible("true")
	public SigarProxy getProxy() {
		return proxy;
	}

	@MethodInvisible("true")
	public void setProxy(SigarProxy proxy) {
		this.proxy = proxy;
	}


	// Runs command on host through the BSD rexec protocol and returns all of its standard output
	// as one string. host may carry a port as "name:port": for example "srv:5120" connects to srv
	// on port 5120, while a host without a colon uses the client's default port. timeout is in
	// seconds and applies both to connecting and to socket reads. An empty username or password is
	// rejected before any connection is made.
	@MethodParameterNames("host username password command timeout")
	public String rexec(String host, String username, String password,
			String command, int timeout) throws Exception {
		if (StringUtility.isEmpty(username)) {
			throw new IllegalArgumentException("emtpy username not allowed");
		}
		if ( StringUtility.isEmpty(password)) {
			throw new IllegalArgumentException("emtpy password not allowed");
		}


		RExecClient client = new RExecClient();
		// Output is first copied to a temporary file and then read back whole, so decoding with
		// outputCharset happens once over the complete byte stream rather than per 4096-byte
		// chunk, where a multibyte character could be split.
		File out = File.createTempFile("rexec_", ".tmp");
		out.deleteOnExit();
		String content;
		try {
			try {
				int c = host.indexOf(':');
				client.setConnectTimeout(timeout * 1000);
				client.setDefaultTimeout(timeout * 1000);
				if (c == -1) {
					client.connect(host);
				} else {
					int port = Integer.parseInt(host.substring(c + 1));
					host = host.substring(0, c);
					client.connect(host, port);
				}
				client.rexec(username, password, command);
				FileOutputStream fos = new FileOutputStream(out);
				byte buff[] = new byte[4096];
				int len;
				// Reads until the stream reports end of data; a read timeout from
				// setDefaultTimeout surfaces as an exception and aborts the call.
				while ((len = client.getInputStream().read(buff)) > 0) {
					fos.write(buff, 0, len);
				}
				fos.flush();
				fos.close();
				if (StringUtility.isEmpty(outputCharset)) {
					content = new String(FileContent.getContent(out));
				}else {
					content = new String(FileContent.getContent(out),outputCharset);
				}
			} catch (Exception e) {
				throw e;
			}
		} finally {
			// Runs on success and on failure: the temp file is removed, and disconnect errors are
			// swallowed so they cannot replace the original exception or the result.
			out.delete();
			try {
				client.disconnect();
			} catch (Exception e2) {
			}
		}
		return content;
	}

	// Local query of the named service, with the Windows-only check of the two-argument form.
	@MethodParameterNames("service")
	public String getWindowsServiceStatus(String service) throws Exception {
		return getWindowsServiceStatus(service, null);
	}

	// Allowed only when the JVM itself runs on Windows, because this path launches sc.exe locally
	// even when serverName names another machine.
	@MethodParameterNames("service serverName")
	public String getWindowsServiceStatus(String service, String serverName)
			throws Exception {
		boolean windows = System.getProperty("os.name").toLowerCase()
				.indexOf("windows") != -1;
		if (!windows) {
			throw new RuntimeException("not supported on "
					+ System.getProperty("os.name") + " platform");
		}
		return getWindowsServiceStatus(service, serverName,null,0,null,null);
	}

	/**
	 * sample state : SERVICE_NAME: navsrv DISPLAY_NAME = Serveur de Navnet TYPE
	 * : 821 WIN32_SHARE_PROCESS STATE : 4 RUNNING (STOPPABLE, NOT_PAUSABLE,
	 * ACCEPTS_SHUTDOWN) WIN32_EXIT_CODE : 0 (0x0) SERVICE_EXIT_CODE : 0 (0x0)
	 * CHECKPOINT : 0x0 WAIT_HINT : 0x0
	 */
	@MethodParameterNames("service serverName sshHost sshPort sshUser sshPassword")
	public String getWindowsServiceStatus(String service, String serverName,String sshHost, int sshPort,String sshUser,String sshPassword)
			throws Exception {
		// Without sshHost, sc.exe runs locally from a separate argument array; with sshHost, the
		// same command is joined into one string and run over SSH. In both cases a serverName
		// without two leading backslashes gets them, so "db01" becomes the UNC form sc.exe
		// expects.
		String[] lines = null;
		if (StringUtility.isEmpty(sshHost)){
			SimpleExecutor se = new SimpleExecutor();
			se.setDebug(debug);
			se.setOutputCharset(outputCharset);
			se.setOutputInArray(true);
			// Sized for sc.exe, query and the service name, plus one slot when a server name is
			// given.
			String[] exec = new String[StringUtility.isEmpty(serverName) ? 3: 4];
			int idx = 0;
			exec[idx++] = "sc.exe";
			if (!StringUtility.isEmpty(serverName)) {
				if (!serverName.startsWith("\\\\")) {
					serverName = "\\\\" + serverName;
				}
				exec[idx++] = serverName;
			}
			exec[idx++] =  "query";
			exec[idx++] = service;
			se.execute(exec, null);
			lines = se.getOutputArray();
		}else {
			StringBuilder sb=new StringBuilder();
			sb.append("sc.exe");
			if (!StringUtility.isEmpty(serverName)){
				if (!serverName.startsWith("\\\\")) {
					serverName = "\\\\" + serverName;
				}
				sb.append(" ").append(serverName);
			}
			sb.append(" query ").append(service);
			String command=sb.toString();
			if (debug) System.err.println("command="+command);
			SshExec sshExec=new SshExec();
			sshExec.setHost(sshHost);
			sshExec.setPort(sshPort);
			sshExec.setUser(sshUser);
			sshExec.setPassword(sshPassword);
			sshExec.setCommand(command);
			sshExec.setDebug(debug);
			lines=sshExec.execute();
		}
		// Returns the second token after the colon of the first usable STATE line. For "STATE : 4
		// RUNNING" the tokens are "4" and "RUNNING", so "RUNNING" is returned. A STATE line with
		// too few tokens is skipped, and output with no usable STATE line yields NOT_INSTALLED.
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("STATE")) {
				try {
					int c = line.indexOf(':');
					line = line.substring(c + 1).trim();
					StringTokenizer st = new StringTokenizer(line);
					String code=st.nextToken();
					String state = st.nextToken();
					if (debug)
						System.err.println("found service '" + service + "' : code="+code+" state=" + state);
					return state;
				} catch (Exception e) {
					if (debug)
						e.printStackTrace();
				}
			}
		}
		return "NOT_INSTALLED";
	}

	/**
	 * local process status for one pid, completed with the Sigar API
	 * @deprecated use processStatus(String cmd,String serverName,String user,String password,String osName, String sshHost, int sshPort,String sshUser,String sshPassword) instead
	 */
	@Deprecated
	@MethodParameterNames("pid")
	public BeanProcess[] processStatus(long pid) throws Exception {
		// Lists every local process and keeps only the one with this pid; a negative pid keeps all
		// of them.
		return processStatus(null,pid,null, 0, null, null, null,null);
	}	
	
	/**
	 * process status, local or remote (ssh or rexec), completed with the Sigar API
	 * @deprecated use processStatus(String cmd,String serverName,String user,String password,String osName, String sshHost, int sshPort,String sshUser,String sshPassword) instead
	 */
	@Deprecated
	@MethodParameterNames("cmd host port user password protocol osname")
	public BeanProcess[] processStatus(String cmd, String host, int port,
			String user, String password, String protocol,String osName) throws Exception {
		// A pid of -1 disables the pid filter in getBeanProcess.
		return processStatus(cmd,-1,host, port, user, password, protocol,osName);
	}

	/**
	 * local process status, completed with the Sigar API
	 */
	@MethodParameterNames("cmd")
	public BeanProcess[] processStatus(String cmd) throws Exception {
		// Local listing filtered by cmd; the local operating system decides which tool is used.
		return processStatus(cmd,null,null,null,null);
	}
	
	
	@MethodParameterNames("cmd serverName port user password osname")
	public BeanProcess[] processStatus(String cmd,String serverName,String user,String password,String osName) throws Exception {
		// osName, when given, overrides the local os.name when choosing Windows tools over ps, and
		// an osName containing "wmic" selects the wmic listing instead of tasklist. The wmic check
		// is case-sensitive, while the Windows check is not.
		boolean wmic = false;
		boolean windows = false;
		if (StringUtility.isEmpty(osName)) {
			windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
		}else{
			windows = osName.toLowerCase().indexOf("windows") != -1;
		}
		if (!StringUtility.isEmpty(osName)) {
			if(osName.indexOf("wmic") != -1) {
				wmic=true;
			}
		}
		String[] lines;
		// useRexec is false here, so local runs get a cmd.exe /c or sh -c prefix and no rexec
		// client is placed in the command.
		ArrayList<String> execCmd=getExecCmd(cmd,serverName,user,password,osName,false);
		// Windows commands always run locally, since tasklist and wmic reach serverName through
		// their own /S or /NODE options. On other systems a server name switches to the Java rexec
		// client with a 30 second timeout, which is sent the space-joined ps pipeline.
		if (windows || StringUtility.isEmpty(serverName)){
			SimpleExecutor se = new SimpleExecutor();
			se.setDebug(debug);
			se.setOutputCharset(outputCharset);
			se.setOutputInArray(true);
			int exitValue= se.execute(execCmd.toArray(new String[execCmd.size()]), null);
			lines = se.getOutputArray();
			if (debug) System.err.println("exitValue="+exitValue);
		}else{
			StringBuilder sb=new StringBuilder();
			for (int i = 0; i < execCmd.size(); i++) {
				if (i>0) sb.append(" ");
				sb.append(execCmd.get(i));
			}
			String command=sb.toString();
			int timeout=30;
			String ret=rexec(serverName,user,password, command,timeout);
			// Splits the rexec output into lines so both branches give getBeanProcess the same
			// kind of array.
			BufferedReader br=new BufferedReader(new StringReader(ret));
			ArrayList<String> l=new ArrayList<String>();
			String line;
			while((line=br.readLine())!=null){
				l.add(line);
				if (debug) System.err.println("<-- ["+line+"]");
			}
			lines = l.toArray(new String[l.size()]);
		}
		// -1 keeps every parsed process; filtering by cmd already happened inside the command and,
		// for wmic, happens again on the Name field.
		return getBeanProcess(lines,windows,wmic,cmd,-1);
	}
	
	/**
	 * process status run through ssh, completed with the Sigar API
	 */
	@MethodParameterNames("cmd serverName port user password osname sshHost sshPort sshUser sshPassword")
	public BeanProcess[] processStatus(String cmd,String serverName,String user,String password,String osName, 
				String sshHost, int sshPort,String sshUser,String sshPassword
				) throws Exception {
		// Uses the same OS and wmic detection as the rexec overload, but the whole command always
		// runs on sshHost. useRexec true drops the cmd.exe and sh prefixes, since the SSH server's
		// shell runs the joined string. For a non-Windows serverName it also wraps ps in a call to
		// the rexec command-line tool on the SSH host.
		boolean wmic = false;
		boolean windows = false;
		if (StringUtility.isEmpty(osName)) {
			windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
		}else{
			windows = osName.toLowerCase().indexOf("windows") != -1;
		}
		if (!StringUtility.isEmpty(osName)) {
			if(osName.indexOf("wmic") != -1) {
				wmic=true;
			}
		}
		String[] lines;
		ArrayList<String> execCmd=getExecCmd(cmd,serverName,user,password,osName,true);
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < execCmd.size(); i++) {
			if (i>0) sb.append(" ");
			sb.append(execCmd.get(i));
		}
		String command=sb.toString();
		// Debug output masks every occurrence of the password in the command, because getExecCmd
		// may embed it in /P, /PASSWORD: or -p options.
		if (debug) System.err.println("processStatus command=["+(StringUtility.isEmpty(password) ? command : command.replace(password, "****"))+"]");
		SshExec sshExec=new SshExec();
		sshExec.setHost(sshHost);
		sshExec.setPort(sshPort);
		sshExec.setUser(sshUser);
		sshExec.setPassword(sshPassword);
		sshExec.setCommand(command);
		sshExec.setDebug(debug);
		// For wmic output, SshExec drops empty lines itself; getBeanProcess would also skip them.
		if (wmic) sshExec.setSkipEmptyLines(true);
		lines=sshExec.execute();
		return getBeanProcess(lines,windows,wmic,cmd,-1);
	}
	
	// Builds the process-listing command as an argument list for a local executor or for joining
	// with spaces. After any prefix, the list holds one shell command string. On Windows this is a
	// wmic line with optional /NODE, /USER and /PASSWORD, or a tasklist line with /S, /U and /P,
	// optionally piped into find. Elsewhere it is a ps pipeline, preceded by sh -c for local runs,
	// or by rexec -l user -p password host when useRexec is set and serverName is given.
	private ArrayList<String> getExecCmd(String cmd, String serverName, String user, String password, String osName, boolean useRexec) {
		ArrayList<String> execCmd = new ArrayList<String>();
		boolean windows = false;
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
			if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
				/*
				 * 		wmic PROCESS where handle=27284 get parentprocessid,creationdate,
				 * 				commandline,ExecutablePath,Description,executionstate,RunspaceID,SessionId,ProcessId,
				 * 				terminationdate,WorkingSetSize
				 *      cmd /c wmic process get ProcessId,Name,ParentProcessId,processid,SessionID /format:list
				 *      runas /user:localdomain\myuser "wmic process get Caption,CommandLine,ProcessId /format:list"
				 *	wmic /NODE:"<NODE_NAME>" ^
				 *	/USER:<DOMAIN_NAME>\<USER_NAME> ^
				 *	/PASSWORD:<PASSWORD> ^
				 *	process get caption,parentprocessid,commandline
				 */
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
				// Requests exactly the five properties that getBeanProcess reads from the
				// key=value list format.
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
				// /NH drops the header, /V adds status, user, CPU time and window title, and /FO
				// csv yields the nine quoted columns that getBeanProcess expects.
				sb.append("/NH /V /FO csv");
				if (!StringUtility.isEmpty(cmd)) {
					// find.exe filters the raw CSV line, so cmd may match text in any column, not
					// only the image name.
					sb.append(" | find " + findQuote(cmd));
				}
				execCmd.add(sb.toString());
			}
		} else {
			// With no server name the ps pipeline runs locally. With a server name but useRexec
			// false, nothing is prefixed, and the caller sends the pipeline through the Java rexec
			// client.
			if (StringUtility.isEmpty(serverName)) {
				if (!useRexec) {
					execCmd.add("sh");
					execCmd.add("-c");
				}
			} else if (useRexec) {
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
			
			// The quotes and commas written into the ps format make every output line one CSV
			// record of eight quoted fields. The fields are command, pid, tty, CPU percent, user,
			// cumulative CPU time, start time and full arguments, matching the eight-column layout
			// parsed in getBeanProcess.
			String ps="ps --no-headers -eo \"\\\"%c\\\",\\\"%p\\\",\\\"%y\\\",\\\"%C\\\",\\\"%u\\\",\\\"%x\\\",\\\"\" -o stime -o \"\\\",\\\"%a\"";
			if (!StringUtility.isEmpty(cmd)) {
				// grep -v grep removes the grep processes of this same pipeline, whose arguments
				// contain cmd.
				ps+=(" | grep -v grep | grep " + shellQuote(cmd));
			}
			 // Quoted as a whole so that the rexec tool receives the full pipeline as a single
			 // argument.
			 if (useRexec && !StringUtility.isEmpty(serverName)) {
				 ps=shellQuote(ps);
			 }
			 execCmd.add(ps);
		}
		return execCmd;
	}

	// Single-quotes s for a POSIX shell; each embedded quote becomes close-quote, escaped quote,
	// reopen, so it's turns into 'it'\''s'.
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// Wraps s in double quotes for find.exe and doubles any inner double quote, so a"b becomes
	// "a""b".
	private static String findQuote(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	// Converts listing output into BeanProcess objects. When pid is zero or more, only entries
	// with that pid are kept, and null is returned rather than an empty array when nothing is
	// kept. The wmic flag selects the layout: key=value records, or one CSV record per line with
	// nine columns on Windows and eight elsewhere.
	private BeanProcess[] getBeanProcess(String[] lines, boolean windows,boolean wmic, String cmd, long pid) throws Exception {
		ArrayList<BeanProcess> list = new ArrayList<BeanProcess>();
		String[] cname;
		if (windows) {
			cname = new String[9];
		} else {
			cname = new String[8];
		}
		// Column names are supplied so the H2 reader treats each line as data instead of a header;
		// their text does not matter because values are read by index.
		for (int i = 0; i < cname.length; i++) {
			cname[i] = " ";
		}
		// Divisor for Sigar CPU percentages. If total cores equal total sockets and cores per
		// socket do not exceed that count, cores are used, so 4 single-core sockets give 4.
		// Otherwise sockets are used, so 1 socket reporting 4 cores gives 1. Only the first
		// CpuInfo entry is examined, and any Sigar error leaves the value at 1.
		int nbcpu=1;
		if (proxy != null) {
			try {
				CpuInfo infos[] = proxy.getCpuInfoList();
				CpuInfo info = infos[0];
				if (info.getTotalCores() == info.getTotalSockets()
						&& info.getCoresPerSocket() <= info.getTotalCores()) {
					nbcpu = info.getTotalCores();
				} else {
					nbcpu = info.getTotalSockets();
				}
			} catch (Throwable t) {
				if (debug) {
					System.err.println("Error using SIGAR : ");
					t.printStackTrace();
				}
			}
		}

		// hidden \u00ff characters are removed from each line
		String dcc = new String(new char[] { (char) 0x00FF });
		if (lines != null) {
			// A CommandLine= line starts a new record and adds the previous one, so parsing relies
			// on that line coming before the other properties of the same process. Records with an
			// empty command line, or belonging to the wmic query itself, set bp to null, which
			// makes the rest of that record's lines ignored.
			if (wmic){
				BeanProcess bp=null;
				for (int i = 0; i < lines.length; i++) {
						// /format:list  : CommandLine=svchost.exe -k DcomLaunch
						String line = lines[i].replaceAll(dcc, "").trim();	
						if (line.length()==0) continue;

						if (line.startsWith("CommandLine=")) {
							if (bp!=null && (pid <0 || bp.getPid() == pid)) list.add(bp);
							String cmdl = line.substring(12).trim();
							if (cmdl.length()==0 || cmdl.startsWith("wmic process get")) bp=null;
							else{
								bp = new BeanProcess();	
								bp.setArguments(line.substring(12));
							}
						}
						if (bp!=null && line.startsWith("ExecutablePath=")) {
							// ExecutablePath is stored in the bean's window-title field.
							bp.setWindowTitle(line.substring(15));
						}
						if (bp!=null && line.startsWith("Name=")) {
							String cmdl = line.substring(5).trim();	
							// With a cmd filter, a case-insensitive substring miss on Name
							// discards the current record: for cmd "java", Name=javaw.exe is kept
							// and Name=cmd.exe is dropped.
							if (!StringUtility.isEmpty(cmd)){
								if (cmdl.toLowerCase().indexOf(cmd.toLowerCase())!=-1){
									bp.setImageName(cmdl);
								}else{
									bp=null;
								}
							}else{
								bp.setImageName(cmdl);
							}
						}
						if (bp!=null && line.startsWith("ParentProcessId=")) {
							// An unparseable id leaves the bean's existing pid or ppid unchanged.
							try{
								bp.setPpid(Long.parseLong(line.substring(16)));
							}catch(Exception e){}
						}
						if (bp!=null && line.startsWith("ProcessId=")) {
							try{
								bp.setPid(Long.parseLong(line.substring(10)));
							}catch(Exception e){}
						}
				}
				// Adds the last record, which has no following CommandLine= line to trigger it.
				if (bp!=null && (pid <0 || bp.getPid() == pid)) list.add(bp);
			}else{
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					line = line.replaceAll(dcc, "");
					if (line.trim().length() == 0) {
						continue;
					}
					BeanProcess bp = new BeanProcess();
					// Each line is parsed on its own as a one-row CSV document, so a malformed
					// line affects only its own entry.
					ResultSet rs = Csv.getInstance().read(
							new StringReader(line), cname);
					if (rs.next()) {
						int idx = 1;
						// Windows columns follow tasklist /V order: image name, pid, session name,
						// session number, memory usage, status, user, CPU time and window title.
						if (windows) {
							String s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setImageName(s);

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							try {
								bp.setPid(Long.parseLong(s));
							} catch (Exception e) {
							}

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setSessionName(s);

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							try {
								bp.setSessionNumber(Integer.parseInt(s));
							} catch (Exception e) {
							}

							s = rs.getString(idx++);
							if (s != null){
								s = s.trim();
								int sp=s.lastIndexOf(' ');
								if (sp!=-1){
									s=s.substring(0,sp);
								}
							}

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setStatus(s);

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setUserName(s);

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setWindowTitle(s);

						} else {
							String s = rs.getString(idx++);
							if (s != null) {
								s = s.trim();
							}
							bp.setImageName(s);

							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							try {
								bp.setPid(Integer.parseInt(s));
							} catch (Exception e) {
							}

							// session = tty
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setSessionName(s);

							// cpu = "C"
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();

							// user="u"
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setUserName(s);

							// size="x"
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();

							// daterun = "stime"
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setStartTime(s);

							// "args"
							s = rs.getString(idx++);
							if (s != null)
								s = s.trim();
							bp.setArguments(s);
						}

						// Drops the row of the listing command itself, matched by exact image
						// name.
						if ((windows && "tasklist.exe".equals(bp
								.getImageName()))
								|| (!windows && "ps".equals(bp.getImageName()))) {
							// ignore the listing command itself
							continue;
						}
						// Sigar figures overwrite parsed values and are looked up by pid on the
						// machine running this code. On Windows the executable name replaces the
						// arguments, and the status becomes Sigar's state character as a string.
						if (proxy != null) {
							try {
								if (windows) {
									try {
										ProcExe exe = proxy.getProcExe(bp.getPid());
										bp.setArguments(exe.getName());
									}catch(Throwable t){}
								}
								
								ProcState ps = proxy.getProcState(bp.getPid());
								bp.setPpid(ps.getPpid());
								bp.setThreads(ps.getThreads());
								bp.setStatus("" + ps.getState());

								ProcMem mem = proxy.getProcMem(bp.getPid());
								bp.setMemSize(mem.getSize());

								ProcCpu cpu = proxy.getProcCpu(bp.getPid());
								// Example: a Sigar percent of 1.5 with nbcpu 4 is stored as 0.375.
								double percent = cpu.getPercent() / nbcpu;
								bp.setCpuPercent(percent);
								bp.setCpuTotalTime(cpu.getTotal());

							} catch (SigarException sex) {
								// A process that ended between listing and lookup is left out of
								// the result; other Sigar failures keep the entry with only its
								// parsed values.
								if ("No such process".equalsIgnoreCase(sex.getMessage())){
									// process is finished
									continue;
								}
							} catch (Throwable t) {
								if (debug) {
									System.err.println("error retrieving sigar info for '" + bp.getImageName() + "' pid=" + bp.getPid() + " : " + t.toString());
								}
							}
						}
						if (pid <0 || bp.getPid() == pid) {
							list.add(bp);
						}
					}
				}
				
			}
		}
		return (list.size() == 0) ? null : list
				.toArray(new BeanProcess[list.size()]);
	}

	// Shared path behind the deprecated overloads, building the command inline. It runs the
	// command locally when host is empty, over SSH on host and port when protocol is "ssh", and
	// otherwise through the Java rexec client with a 10 second timeout. On the rexec path a port
	// can only be given as "host:port".
	private BeanProcess[] processStatus(String cmd, long pid, String host, int port,
			String user, String password, String protocol,String osName)
			throws Exception {
		if (debug)
			System.err.println("cmd=" + cmd + " pid=" + pid + " host=" + host
					+ " port=" + port + " user=" + user + " pass=" + (password == null ? null : "****")
					+ " proto=" + protocol + " os=" + osName);
		ArrayList<String> execCmd = new ArrayList<String>();
		boolean wmic = false;
		boolean windows = false;
		if (StringUtility.isEmpty(osName)) {
			windows = System.getProperty("os.name").toLowerCase().indexOf(
					"windows") != -1;
		}else{
			windows = osName.toLowerCase().indexOf("windows") != -1;
		}
		// Local runs get cmd.exe /c or sh -c, while for a remote host the bare command is sent so
		// the remote shell runs the pipes.
		if (windows) {
			if (StringUtility.isEmpty(host)) {
				execCmd.add("cmd.exe");
				execCmd.add("/c");
			}
			if (!StringUtility.isEmpty(osName) && osName.indexOf("wmic") != -1) {
				// This wmic listing carries no /NODE or credentials and is not narrowed by cmd in
				// the command; getBeanProcess applies cmd to the Name field instead.
				execCmd.add("wmic process get Name,ExecutablePath,ProcessId,ParentProcessId,CommandLine /format:list");
				wmic=true;
			}else{
				if (StringUtility.isEmpty(cmd)){
					execCmd.add("tasklist /NH /V /FO csv");
				}else{
					execCmd.add("tasklist /NH /V /FO csv | find "+findQuote(cmd));
				}
			}
		} else {
			if (StringUtility.isEmpty(host)) {
				execCmd.add("sh");
				execCmd.add("-c");
			}
			String ps="ps --no-headers -eo \"\\\"%c\\\",\\\"%p\\\",\\\"%y\\\",\\\"%C\\\",\\\"%u\\\",\\\"%x\\\",\\\"\" -o stime -o \"\\\",\\\"%a\"";
			if (StringUtility.isEmpty(cmd)){
				execCmd.add(ps);
			}else{
				execCmd.add(ps+" | grep -v grep | grep "+shellQuote(cmd));
			}
		}

		String[] lines = null;
		if (StringUtility.isEmpty(host)) {
			SimpleExecutor se = new SimpleExecutor();
			se.setDebug(debug);
			se.setOutputCharset(outputCharset);
			se.setOutputInArray(true);
			int exitValue = se.execute(execCmd
					.toArray(new String[execCmd.size()]), null);
			lines = se.getOutputArray();
			if (debug)
				System.err.println("exitValue=" + exitValue);
		} else {
			if ("ssh".equalsIgnoreCase(protocol)) {
				StringBuilder sb=new StringBuilder();
				for (int i = 0; i < execCmd.size(); i++) {
					if (i>0) sb.append(" ");
					sb.append(execCmd.get(i));
				}
				String command=sb.toString();
				if (debug) System.err.println("command="+command);
				SshExec sshExec=new SshExec();
				sshExec.setHost(host);
				sshExec.setUser(user);
				sshExec.setPassword(password);
				sshExec.setPort(port);
				sshExec.setCommand(command);
				sshExec.setDebug(debug);
				if (wmic) sshExec.setSkipEmptyLines(true);
				lines=sshExec.execute();
			} else {
				StringBuilder sb=new StringBuilder();
				for (int i = 0; i < execCmd.size(); i++) {
					if (i>0) sb.append(" ");
					sb.append(execCmd.get(i));
				}
				String command=sb.toString();
				int timeout=10;
				String ret=rexec(host,user,password, command,timeout);
				BufferedReader br=new BufferedReader(new StringReader(ret));
				ArrayList<String> l=new ArrayList<String>();
				String line;
				while((line=br.readLine())!=null){
					l.add(line);
					if (debug) System.err.println("<-- ["+line+"]");
				}
				lines = l.toArray(new String[l.size()]);
			}
		}
		return getBeanProcess(lines,windows,wmic,cmd,pid);
	}

	/**
	 * kill a local process
	 */
	@MethodParameterNames("pid force")
	public boolean killProcess(String pid, boolean force) throws Exception {
		// Runs taskkill /PID pid, adding /F when force, or kill with -9 when force, on the local
		// machine, chosen by the local os.name. Returns true only when the tool exits with 0, so
		// an unknown pid gives false.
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
		int exitValue = se.execute(execCmd
				.toArray(new String[execCmd.size()]), null);
		if (debug)
			System.err.println("exitValue=" + exitValue + " ["
					+ se.getOutput() + "]");
		return exitValue == 0;
	}

	@MethodInvisible("true")
	public String getOutputCharset() {
		return outputCharset;
	}

	@MethodInvisible("true")
	public void setOutputCharset(String outputCharset) {
		this.outputCharset = outputCharset;
	}

	@Override
	protected void setProperties(String filename) {
	}

	@Override
	protected String getPortSignature() {
		// Signature string this port reports through AbstractPort.
		return "REXEC";
	}

	@MethodInvisible("true")
	public static void main(String[] args) throws Exception {
		// Command-line driver. An option that takes a value is ignored when it is the last
		// argument, and non-integer -port or -TO values make parsing throw.
		RemoteExecute exec = new RemoteExecute();
		exec.standalone = true;

		String processStatus = null;
		String killProcess = null;
		boolean minus9 = false;
		String host = null;
		String user = null;
		String pass = null;
		String hostType = null;
		String command = null;
		String windowsService = null;
		int timeout = 0;
		int port = 0;
		String protocol = null;

		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < args.length - 1) {
				host = args[++i];
			} else if ("-u".equals(args[i]) && i < args.length - 1) {
				user = args[++i];
			} else if ("-p".equals(args[i]) && i < args.length - 1) {
				pass = args[++i];
			} else if ("-port".equals(args[i]) && i < args.length - 1) {
				port = Integer.parseInt(args[++i]);
			} else if ("-c".equals(args[i]) && i < args.length - 1) {
				command = args[++i];
			} else if ("-TO".equals(args[i]) && i < args.length - 1) {
				timeout = Integer.parseInt(args[++i]);
			} else if ("-ps".equals(args[i]) && i < args.length - 1) {
				processStatus = args[++i];
			} else if ("-sc".equals(args[i]) && i < args.length - 1) {
				windowsService = args[++i];
			} else if ("-t".equals(args[i]) && i < args.length - 1) {
				hostType = args[++i];
			} else if ("-proto".equals(args[i]) && i < args.length - 1) {
				protocol = args[++i];
			} else if ("-kill".equals(args[i]) && i < args.length - 1) {
				killProcess = args[++i];
			} else if ("-9".equals(args[i])) {
				minus9 = true;
			} else if ("-debug".equals(args[i])) {
				exec.setDebug(true);
			}
		}

		// Only one action runs, chosen in the order -sc, -ps, -kill, then a plain rexec of -c. For
		// -sc and -ps a positive -TO first sleeps that many seconds, while for the rexec fallback
		// the same value is the rexec timeout.
		if (windowsService != null) {
			if (timeout > 0) {
				System.err.println("Sleeping for " + timeout + " seconds...");
				try {
					Thread.currentThread();
					Thread.sleep(timeout * 1000);
				} catch (Exception e) {
				}
				System.err.println("Done.");
			}
			// -h serves as the sc server name here.
			String ret = exec.getWindowsServiceStatus(windowsService, host);
			System.out.println("Windows service state for '" + windowsService
					+ "'  = " + ret);
		} else if (processStatus != null) {
			if (timeout > 0) {
				System.err.println("Sleeping for " + timeout + " seconds...");
				try {
					Thread.currentThread();
					Thread.sleep(timeout * 1000);
				} catch (Exception e) {
				}
				System.err.println("Done.");
			}
			// Goes through the string-protocol overload: with -h given, -proto ssh selects SshExec
			// and any other value selects rexec, and -t supplies osName.
			BeanProcess[] output = exec.processStatus(processStatus, host,
					port, user, pass, protocol, hostType);
			// null means no process matched, since getBeanProcess never returns an empty array.
			if (output == null) {
				System.out.println("output null");
			} else {
				System.out.println("<processes>");
				for (int i = 0; i < output.length; i++) {
					System.out.println(output[i].toXml());
				}
				System.out.println("</processes>");
			}
		} else if (killProcess != null) {
			boolean ret = exec.killProcess(killProcess, minus9);
			System.out.println("ret=" + ret);
		} else {
			String ret = exec.rexec(host, user, pass, command, timeout);
			System.out.println(ret);
		}
	}

}
