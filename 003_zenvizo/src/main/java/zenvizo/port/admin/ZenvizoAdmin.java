/*
 * Remote and in-process administration of a process server: enabling, disabling, starting,
 * aborting and killing process applications and their instances, starting and stopping gateways,
 * reading their state, and producing thread dumps. Every public operation except getThreadDump
 * first calls init(), then picks a path. A non-empty host opens a remote Admin session through
 * connectAdmin, using host, port, protocol, user and password, sends one command, and removes the
 * session in a finally block. Otherwise the work runs in-process through the Manager singleton,
 * the management EJB, JDBC and RMI lookups, with system credentials read by getServerParam. main
 * drives the same operations from the command line.
 */
package zenvizo.port.admin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.jms.JMSException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.client.AcpEJBObject;
import zenvizo.convert.XMLJava;
import zenvizo.port.AbstractPort;
import zenvizo.process.Storage;
import zenvizo.process.bpel.Port;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.management.ZenvizoManagement;
import zenvizo.server.system.management.ZenvizoManagementHome;
import zenvizo.server.system.superviser.Admin;
import zenvizo.tools.CommandAdmin;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/**
 * Port that exposes the administration operations; the fields below are plain connection settings
 * and are read on every call, so changing them between calls switches the target server or mode.
 */
public class ZenvizoAdmin extends AbstractPort implements Serializable{
	private static final long serialVersionUID = 566950969776946285L;
	/**
	 * Any non-empty value sends every operation to the remote path; null or empty keeps the work
	 * in-process.
	 */
	String host;
	/**
	 * Used only to build the remote URL in connectAdmin; the in-process path takes its RMI port
	 * from the server configuration instead.
	 */
	int port = 4000;
	String protocol = "acp";
	String zenvizoName;
	/**
	 * Credentials for remote sessions only; in-process calls use the system group's first member
	 * from getServerParam instead of these two fields.
	 */
	String user;
	String password;
	
	@MethodInvisible("true")
	public String getHost() {
		return host;
	}

	@MethodInvisible("true")
	public void setHost(String host) {
		this.host = host;
	}

	@MethodInvisible("true")
	public int getPort() {
		return port;
	}

	@MethodInvisible("true")
	public void setPort(int port) {
		this.port = port;
	}

	@MethodInvisible("true")
	public String getProtocol() {
		return protocol;
	}

	@MethodInvisible("true")
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	@MethodInvisible("true")
	public String getUser() {
		return user;
	}

	@MethodInvisible("true")
	public void setUser(String user) {
		this.user = user;
	}

	@MethodInvisible("true")
	public String getPassword() {
		return password;
	}

	@MethodInvisible("true")
	public void setPassword(String password) {
		this.password = password;
	}

	@MethodInvisible("true")
	public String getZenvizoName() {
		return zenvizoName;
	}

	@MethodInvisible("true")
	public void setZenvizoName(String zenvizoName) {
		this.zenvizoName = zenvizoName;
	}

	@Override
	protected String getPortSignature() {
		return "JBADMIN";
	}

	/**
	 * Ignores the file name, so settings reach this port only through the setters.
	 */
	@Override
	protected void setProperties(String filename) {
	}
	
	/**
	 * Remotely this becomes Admin.start("application", name); locally toggleProcess receives
	 * "start", which it turns into "startRecursive" for the management call.
	 */
	@MethodParameterNames("processName")
	public void enableProcess(String processName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: enableProcess(" + processName + ")");
		if (! StringUtility.isEmpty(host)) {
			toggleRemoteProcess(processName,"start");
		}
		else {
			toggleProcess(processName,"start");
		}
	}

	/**
	 * Remotely Admin.stop("application", name); locally toggleProcess with "stop", which also
	 * stops the process's gateways and then its destinations after the application.
	 */
	@MethodParameterNames("processName")
	public void disableProcess(String processName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: disableProcess(" + processName + ")");
		if (! StringUtility.isEmpty(host)) {
			toggleRemoteProcess(processName,"stop");
		}
		else {
			toggleProcess(processName,"stop");
		}
	}

	/**
	 * Same lookup and dispatch as killProcess; the only difference is forceKill=false, so an
	 * executing instance gets a single stop request.
	 */
	@MethodParameterNames("sessId")
	public void abortProcess(String sessId) throws Exception {
		this.realAbortProcess(sessId,false);
	}
	@MethodParameterNames("sessId")
	public void killProcess(String sessId) throws Exception {
		this.realAbortProcess(sessId,true);
	}

  /**
   * Locally, the instance row is read by session id and its STATE picks the path: an "executing"
   * instance is stopped through the management bean over RMI, and any other state is treated as
   * waiting and removed through Storage.
   */
  private void realAbortProcess(String sessId, boolean forceKill) throws Exception {
		init();
		printDebug("ZenvizoAdmin: abortProcess(" + sessId + "," + forceKill +")");
		if (! StringUtility.isEmpty(host)) {
			abortRemoteProcess(sessId,forceKill);
		}
		else {
			Connection conn = null;
			try {
				conn = Manager.getInstance().getBpmConnection();
				// The process name and instance id read here feed both the JNDI lookup and the
				// stopInstance argument, so the row must exist before anything else happens.
				String sql = "select PROC_NAME,INSTANCE_ID,STATE from ZENVIZO_BPM_PROCESS where SESSID=?";
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, sessId);
				ResultSet rs = stmt.executeQuery();
				// An unknown session id only logs and returns normally; callers get no exception
				// for it.
				if (! rs.next()) {
					printDebug("=> killProcess: sessId '" + sessId + "' not found in BPM :-(");
					rs.close();
					stmt.close();
					return;
				}
				String processName = rs.getString(1);
				String instanceId = rs.getString(2);
				String state = rs.getString(3);
				rs.close();
				stmt.close();
				String processJndiName = Manager.getInstance().getSuperviserLog().getJndiName(processName);
				printDebug("=> killProcess: name="+processName + " jndi=" + processJndiName + 
								" sessId="+sessId+" instanceId="+instanceId+" state="+state);
				if ("executing".equals(state)) {
					try {
						CommandAdmin ca = new CommandAdmin();
						String url = "rmi://localhost:"+getServerParam("rmiPort")+"/mgmt/MEJB";
						ca.setURL(url); 
						ca.setUser(this.getServerParam("adminUser"));
						ca.setPassword(this.getServerParam("adminPass"));
						ca.setOperation("invoke");
						ca.setTarget("stopInstance");
						ca.setArguments(instanceId);
						// Builds the target name from the JNDI name, e.g. "MessageDrivenOrders"
						// gives "j2eeType=MessageDrivenBean,name=MessageDrivenOrders", while
						// "ejb/Orders" gives "j2eeType=StatelessSessionBean,name=ejb/Orders".
						StringBuilder sb = new StringBuilder("j2eeType=");
						if (processJndiName.startsWith("MessageDriven")) {
							sb.append("MessageDrivenBean");
						}
						else {
							sb.append("StatelessSessionBean");
						}
						sb.append(",name=").append(processJndiName);
						ca.setName(sb.toString());
						ca.invoke();
						// a second stop request forces the kill
						if (forceKill) {
							ca.invoke();
						}
						printDebug("=> executing instance '" + sessId + "' of process '" + processName + "' "+(forceKill?"killed":"aborted"));
					}
					catch(Exception e) {
						if (debug) e.printStackTrace();
						throw new IllegalAccessException((forceKill?"kill":"abort")+" instance '" + sessId + "' of process '" + processName + "' failed : " + e.toString());
					}
				}
				else {
					// Every state other than "executing" takes this path, whether forceKill is set
					// or not.
					try {
						Storage s = new Storage();
						s.abortWaitingProcess(processName,sessId);
						printDebug("=> waiting instance '" + sessId + "' of process '" + processName + "' killed");
					}
					catch(Exception e) {
						if (debug) e.printStackTrace();
						throw new IllegalAccessException("kill instance '" + sessId + "' of process '" + processName + "' failed : " + e.toString());
					}
				}
			}
			finally {
				try {
					if (conn != null) conn.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Remotely the "start-timer" info command is sent; locally the process bean is reached over
	 * RMI and startWork is invoked on a freshly created instance.
	 */
	@MethodParameterNames("processName")
	public void startProcess(String processName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: startProcess(" + processName + ")");
		if (! StringUtility.isEmpty(host)) {
			startRemoteProcess(processName);
		}
		else {
			EJBObject remote = null;
			try {
				String processJndiName = Manager.getInstance().getSuperviserLog().getJndiName(processName);
				TxContext ctx = new TxContext();
				ctx.setUser(this.getServerParam("adminUser"));
				ctx.setPassword(this.getServerParam("adminPass"));
				StringBuilder sb = new StringBuilder("rmi://localhost:");
				sb.append(this.getServerParam("rmiPort")).append("/");
				if (processJndiName.startsWith("ejb/")) {
					sb.append(processJndiName.substring(4));
				}
				else {
					sb.append(processJndiName);
				}
				printDebug("Admin.startProcess: processJndiName=" + processJndiName + " - rmi="+sb.toString());
				Object obj = Naming.lookup(sb.toString());
				// Only EJBHome is known statically, so create and later startWork are found by
				// reflection on the runtime classes and fail with NoSuchMethodException if absent.
				EJBHome home = (EJBHome) PortableRemoteObject.narrow(obj,EJBHome.class);  
				Class cc = home.getClass();
				Method met = cc.getMethod("create",(Class[]) null);
				remote = (EJBObject) met.invoke(home,(Object[]) null);

				// startWork(String, String, List) is called with "anonymous" as the first argument
				// and null for the other two; its String result is only logged.
				Class[] pars = new Class[3];
				pars[0] = String.class;
				pars[1] = String.class;
				pars[2] = List.class;
				Object[] args = new Object[3];
				args[0] = "anonymous";
				met = remote.getClass().getMethod("startWork",pars);
				String ret = (String) met.invoke(remote,args);
				printDebug("Admin.startProcess: " + processName + " returns ["+ret+"]");
			}
			finally {
				try {
					if (remote != null) remote.remove();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Locally only JMSException is turned into IllegalAccessException; any other exception from
	 * the broker propagates unchanged.
	 */
	@MethodParameterNames("gatewayName")
	public void startGateway(String gatewayName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: startGateway(" + gatewayName + ")");
		if (! StringUtility.isEmpty(host)) {
			startRemoteGateway(gatewayName);
		}
		else {
			try {
				Manager.getInstance().getFsBroker().startGateway(gatewayName);
				printDebug("=> gateway'" + gatewayName + "' started");
			}
			catch(JMSException jms) {
				printDebug("=> can't start gateway '" + gatewayName + "' : " + jms.toString());
				throw new IllegalAccessException("start gateway '" + gatewayName + "' failed : " + jms.getMessage());
			}
		}
	}

	@MethodParameterNames("gatewayName")
	public void stopGateway(String gatewayName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: stopGateway(" + gatewayName + ")");
		if (! StringUtility.isEmpty(host)) {
			stopRemoteGateway(gatewayName);
		}
		else {
			try {
				Manager.getInstance().getFsBroker().stopGateway(gatewayName);
				printDebug("=> gateway'" + gatewayName + "' stopped");
			}
			catch(JMSException jms) {
				printDebug("=> can't stop gateway '" + gatewayName + "' : " + jms.toString());
				throw new IllegalAccessException("stop gateway '" + gatewayName + "' failed : " + jms.getMessage());
			}
		}
	}

	/**
	 * Remotely the "is-gw-enabled" answer is parsed as a boolean; locally the broker's running
	 * flag is returned.
	 */
	@MethodParameterNames("gatewayName")
	@MethodReturnName("enabled")
	public boolean isGatewayEnabled(String gatewayName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: isGatewayEnabled(" + gatewayName + ")");
		if (! StringUtility.isEmpty(host)) {
			return isRemoteGatewayEnabled(gatewayName);
		}
		else {
			try {
				boolean b = Manager.getInstance().getFsBroker().isGatewayRunning(gatewayName);
				printDebug("=> gateway '" + gatewayName + "' is " + (b?"running":"stopped"));
				return b;
			}
			catch(JMSException jms) {
				printDebug("=> can't get gateway state '" + gatewayName + "' : " + jms.toString());
				throw new IllegalAccessException("can't get gateway state '" + gatewayName + "' : " + jms.getMessage());
			}
		}
	}

	/**
	 * Locally the answer is the superviser log's started flag for the name; remotely it comes from
	 * the "is-process-enabled" info command.
	 */
	@MethodParameterNames("processName")
	@MethodReturnName("enabled")
	public boolean isProcessEnabled(String processName) throws Exception {
		init();
		printDebug("ZenvizoAdmin: isProcessEnabled(" + processName + ")");
		if (! StringUtility.isEmpty(host)) {
			return isRemoteProcessEnabled(processName);
		}
		else {
			boolean b = Manager.getInstance().getSuperviserLog().isStarted(processName);
			printDebug("=> process '" + processName + "' is " + (b?"running":"stopped"));
			return b;
		}
	}
	
	/**
	 * Unlike the other operations this does not call init(); with an empty id list all threads are
	 * dumped, including locked monitors and synchronizers.
	 */
	@MethodParameterNames("threadIds")
	@MethodReturnName("threadDump")
	public String getThreadDump(String threadIds) throws Exception{
		if (! StringUtility.isEmpty(host)) {
			return getRemoteThreadDump(threadIds);
		}
		else {
			StringBuilder sb = new StringBuilder();
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			ThreadInfo[] tis = mx.dumpAllThreads(true, true);
			if (StringUtility.isEmpty(threadIds)) {
				for(int ii=0;ii<tis.length;ii++) {
					sb.append(tis[ii].toString());
				}
				return sb.toString();
			}
			// thread ids are separated by form feeds
			String[] ids = StringUtility.toArray(threadIds,"\f");
			for(int i=0;i<ids.length;i++) {
				ThreadInfo ti = null;
				long id = Long.parseLong(ids[i]);
				for(int ii=0;ii<tis.length;ii++) {
					if (tis[ii].getThreadId() == id) {
						ti = tis[ii];
						break;
					}
				}
				if (ti != null) {
					sb.append(ti.toString());
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Finds the deployed application by name, invokes cmd on it through the management bean, and
	 * wraps that call with starting or stopping the process's destinations and gateways read from
	 * its process.xml.
	 */
	private void toggleProcess(String processName, String cmd) throws Exception {
		String appName = processName;
		// Names are normalised to the deployment prefix, e.g. "orders" becomes "apps/orders".
		if (! appName.startsWith("apps/")) appName = "apps/" + appName;
		TxContext ctx = new TxContext();
		ctx.setUser(this.getServerParam("adminUser"));
		ctx.setPassword(this.getServerParam("adminPass"));
		
		String mejbHome = "java:/comp/env/ejb/mgmt/MEJB";
		InitialContext context = new InitialContext();
		ZenvizoManagementHome home = (ZenvizoManagementHome) context.lookup(mejbHome);
		ZenvizoManagement management = (ZenvizoManagement) home.create();
		if ("start".equals(cmd)) cmd = "startRecursive";
		ObjectName on = null;

		// A J2EEApplication matches when the part of its name before the last slash equals
		// appName, e.g. "apps/orders/x" matches "apps/orders"; names without a slash are skipped
		// and the first match wins.
		Set names = management.queryNames(new ObjectName("*:j2eeType=J2EEApplication,*"),null);
		Iterator it = names.iterator();
		while (it.hasNext()) {
			ObjectName tmp = (ObjectName) it.next();
			String s = tmp.getKeyProperty("name");
			int slash = s.lastIndexOf('/');
			if (slash == -1) continue;
			String x = s.substring(0,slash);
			if (x.equals(appName)) {
				on = tmp;
				break;
			}
		}

		if (on != null) {
			try {
				zenvizo.process.bpel.Process process = null;
				try {
					// Reads <zenvizo.base>/apps/<name>/META-INF/process.xml; a missing or
					// unreadable file leaves process null, which skips the destination and gateway
					// steps but still runs the management call.
					StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
					sb.append(File.separator).append("apps");
					sb.append(File.separator).append(appName.substring(5));
					sb.append(File.separator).append("META-INF");
					sb.append(File.separator).append("process.xml");
					File pf = new File(sb.toString());
					if (pf.exists()) {
						String xml = new String(FileContent.getContent(pf));
						process = new zenvizo.process.bpel.Process();
						process.load(xml);
					}
					else {
						printDebug("process file " + pf.getAbsolutePath() + " not found...");
					}
				}
				catch(Exception e) {
					if (debug) e.printStackTrace();
				}
				// Starting brings up destinations, then gateways, then the application; stopping
				// reverses this order after the application stops, so messages have somewhere to
				// go while the application runs.
				if (("start".equals(cmd) || "startRecursive".equals(cmd)) && process != null) {
					toggleProcessDestinations(cmd,process);
					toggleProcessGateways(cmd,process);
				}
				management.invoke(on, cmd, null, null);
				printDebug("process "+processName+" "+cmd);
				if ("stop".equals(cmd) && process != null) {
					toggleProcessGateways(cmd,process);
					toggleProcessDestinations(cmd,process);
				}
			}
			catch (MBeanException mbe) {
				printDebug("\texecute throws " + mbe.toString());
				throw new IllegalArgumentException(mbe.getCause().getMessage());
			}
			catch (IllegalStateException ignore) {
				printDebug("\texecute throws " + ignore.toString());
			}
		}
		else {
			throw new IllegalArgumentException(processName + ": process not found");
		}
	}

	/**
	 * Only JMS ports whose gateway value starts with one of the listed schemes are handled; the
	 * gateway name is the text after the first colon, e.g. "ftp:inbound" gives "inbound".
	 */
	private void toggleProcessGateways(String cmd, zenvizo.process.bpel.Process process) {
		printDebug("--> Admin.toggleProcessGateways(" + cmd + "," + process.getName() + ")");
		try {
			Port[] ports = process.getDefinitions().getPort();
			for (int i = 0; i < ports.length; i++) {
				String s = null;
				if (ports[i].getType().equals("jms") && 
					(s = ports[i].getGateway()) != null && (
						s.startsWith("ftp:") || 
						s.startsWith("smb:") || 
						s.startsWith("http:") || 
						s.startsWith("dq:") || 
						s.startsWith("hprim:") || 
						s.startsWith("mail:") )) {
					int col = ports[i].getGateway().indexOf(':');
					String gwName = ports[i].getGateway().substring(col+1);
					try {
						// Any cmd other than "stop", including "startRecursive", starts the
						// gateway; a JMSException for one gateway is dropped so the remaining
						// ports are still processed.
						if ("stop".equals(cmd)) {
							Manager.getInstance().getFsBroker().stopGateway(gwName);
						}
						else {
							Manager.getInstance().getFsBroker().startGateway(gwName);
						}
					}
					catch(JMSException jms) {
						if (debug) jms.printStackTrace();
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads <zenvizo.base>/apps/<process name>/META-INF/resources.xml and starts or stops the
	 * broker destinations that the process's JMS ports refer to; any failure, such as a missing
	 * file, is swallowed and printed only in debug mode.
	 */
	private void toggleProcessDestinations(String cmd, zenvizo.process.bpel.Process process) {
		printDebug("--> Admin.toggleProcessDestinations(" + cmd + "," + process.getName() + ")");
		try {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("apps");
			sb.append(File.separator).append(process.getName());
			sb.append(File.separator).append("META-INF");
			sb.append(File.separator).append("resources.xml");
			File rf = new File(sb.toString());
			String xmlRes = new String(FileContent.getContent(rf));
			XMLJava xs = new XMLJava();
			Resources rsc = (Resources) xs.convert(xmlRes, new Resources());
			JmsDestination[] queue = rsc.getJms("JeeFS").getJmsDestination();
			Port[] ports = process.getDefinitions().getPort();
			for(int i=0;i<ports.length;i++) {
				if (ports[i].getType().equals("jms")) {
					// The queue key is the URI text after the last '#', or the whole URI when
					// there is none (lastIndexOf gives -1, so substring starts at 0); e.g.
					// "x#OrderQueue" gives "OrderQueue".
					int sep = ports[i].getUri().lastIndexOf('#');
					String name = ports[i].getUri().substring(sep+1);
					for(int j=0;j<queue.length;j++) {
						if (name.equals(queue[j].getName())) {
							// A matching destination is addressed at the broker by its "name"
							// config property, not by the port's queue key; the inner loop stops
							// at the first match.
							name = (String) ConfigProperty.getValue("name", queue[j].getConfigProperty());
							try {
								if ("stop".equals(cmd)) {
									Manager.getInstance().getFsBroker().stopDestination(name);
								}
								else {
									Manager.getInstance().getFsBroker().startDestination(name);
								}
							}
							catch(JMSException jms) {
								if (debug) jms.printStackTrace();
							}
							break;
						}
					}
				}
			}
		}
		catch(Exception e) {
			if (debug) e.printStackTrace();
		}
	}
	
	/**
	 * Each call reads the current server configuration again; "rmiPort" comes from the JRMP
	 * portNumber property, the admin user is the first member of the "system" group, and any other
	 * key returns null.
	 */
	private String getServerParam(String what) {
		if ("rmiPort".equals(what)) {
			ZenvizoServer srv = Manager.getInstance().getZenvizoServer();
			JrmpServerConfig jrmp = srv.getJrmpServerConfig();
			return ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
		}
		else if ("adminUser".equals(what)) {
			Principals p = Manager.getInstance().getPrincipals();
			return p.getGroup("system").getMember()[0];
		}
		else if ("adminPass".equals(what)) {
			Principals p = Manager.getInstance().getPrincipals();
			String adm = p.getGroup("system").getMember()[0];
			User u = p.getUser(adm);
			// The stored encrypted password is decrypted when present; otherwise the plain
			// password field is returned.
			String pass = u.getEncryptedPassword();
			if (pass != null) {
				pass = u.decrypt(pass);
			}
			else {
				pass = u.getPassword();
			}
			return pass;
		}
		return null;
	}

	/**
	 * Every remote helper follows the same pattern: open a session, send one command, log and
	 * rethrow any failure, and remove the session in finally. Here "stop" in any case stops the
	 * application and any other value starts it.
	 */
	private void toggleRemoteProcess(String processName, String what) throws Exception { 	
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			if ("stop".equalsIgnoreCase(what)) {
				admin.stop("application", processName);
			}
			else {
				admin.start("application",processName);
			}
			printDebug("=> process '" + processName + "' is " + what + "ed");
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error toggleRemoteProcess("+processName+","+what+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}				
	}

	private void startRemoteProcess(String processName) throws Exception {
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			// The process is started remotely through the "start-timer" info command; the returned
			// text is only logged.
			String ret = admin.getServerInfo("start-timer", processName);
			printDebug("startRemoteProcess returns=["+ret+"]");
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error startRemoteProcess("+processName+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
	}

	private void abortRemoteProcess(String sessId,boolean forceKill) throws Exception {
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			// forceKill selects "real-kill-process" instead of "kill-process"; the reply is only
			// logged.
			String ret = admin.getServerInfo(forceKill?"real-kill-process":"kill-process",sessId);
			printDebug("=> ret=[" + ret + "]");
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error abortRemoteProcess("+sessId+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
	}
	
	private void startRemoteGateway(String gatewayName) throws Exception {
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			admin.start("gw",gatewayName);
			printDebug("=> gw '" + gatewayName + "' is started");
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error startRemoteGateway("+gatewayName+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}				
	}
	
	private void stopRemoteGateway(String gatewayName) throws Exception {
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			admin.stop("gw",gatewayName);
			printDebug("=> gw '" + gatewayName + "' is stopped");
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error stopRemoteGateway("+gatewayName+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
	}
	
	private boolean isRemoteGatewayEnabled(String gatewayName) throws Exception {
		boolean b = false;
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			String ret = admin.getServerInfo("is-gw-enabled",gatewayName);
			// Boolean.parseBoolean yields true only for "true" in any case, so any other reply,
			// including null, reads as disabled.
			b = Boolean.parseBoolean(ret);
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error isRemoteGatewayEnabled("+gatewayName+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
		return b;
	}

	private boolean isRemoteProcessEnabled(String processName) throws Exception {
		boolean b = false;
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			String ret = admin.getServerInfo("is-process-enabled",processName);
			b = Boolean.parseBoolean(ret);
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error isRemoteProcessEnabled("+processName+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
		return b;
	}

	private String getRemoteThreadDump(String threadIds) throws Exception {
		String ret = null;
		Admin admin = null;
		try {
			admin = this.connectAdmin();
			// The dump arrives in chunks: after startTransfert, each read() buffer contributes its
			// first n bytes until available() returns zero or less, and commitTransfert ends the
			// transfer. The count returned by startTransfert is overwritten by the loop.
			int n = admin.startTransfert("getThreadDump",1,threadIds); 
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while ( (n = admin.available()) > 0) {
				byte[] buff = admin.read();
				os.write(buff,0,n);
			}
			// Bytes are decoded with the platform default charset.
			ret = new String(os.toByteArray());
			admin.commitTransfert();
		}
		catch(Exception e) {
			printDebug("ZenvizoAdmin: error getRemoteThreadDump("+threadIds+")",e);
			throw e;
		}
		finally {
			try { if (admin!=null) admin.remove(); } catch(Exception e) {}
		}
		return ret;
	}
	
	private Admin connectAdmin() throws Exception {
		String ipAddr = InetAddress.getLocalHost().getHostAddress();
		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		ctx.setIpAddress(ipAddr);
		String url = "acp://" + host + ":" + port + "/mgmt/Superviser";
		if ("http".equalsIgnoreCase(this.protocol)) {
			url = "http://" + host + ":" + port + "/acp/servlet/AcpConverter/local#mgmt/Superviser";
		}
		else if ("https".equalsIgnoreCase(this.protocol)) {
			url = "https://" + host + ":" + port + "/acp/servlet/AcpConverter/local#mgmt/Superviser";
		}
		// The home stub is loaded by name, built with its String URL constructor, and create is
		// called reflectively, so a missing stub class surfaces as ClassNotFoundException.
		Class homeClass = Class.forName("zenvizo.server.system.superviser.AdminHomeAcpStub");
		Class[] ct = new Class[1];
		ct[0] = String.class;
		Constructor constructor = homeClass.getDeclaredConstructor(ct);
		Object[] param = new Object[1];
		param[0] = url;
		Object home = constructor.newInstance(param);
		if (home == null) return null;
		Method mt = homeClass.getDeclaredMethod("create",(Class[]) null);
		Admin admin = (Admin) mt.invoke(home,(Object[]) null);
		// Only ACP-backed objects get the 10000 timeout; the session then receives the debug flag,
		// a login of user and local IP address, and an isAdmin call before it is returned.
		if (admin instanceof AcpEJBObject) {
			((AcpEJBObject) admin).setTimeout(10000);
		}
		admin.setDebug(debug);
		admin.setLogin(user,ipAddr);
		admin.isAdmin(user);
		return admin;
	}
	
	/**
	 * Builds a remote client that defaults to localhost, so every command goes through
	 * connectAdmin unless -h is given an empty value. Each option takes its value only when
	 * another argument follows; unknown arguments are ignored, later options override earlier
	 * ones, and an unknown or missing -c does nothing. For example, "-c get-gw -n inbound" prints
	 * "gw 'inbound'=true" or "=false". "dump" always asks for every thread.
	 */
	@MethodInvisible("true")
	public static void main(String[] args) throws Exception {
		ZenvizoAdmin admin = new ZenvizoAdmin();
		admin.inProcess = false;
		admin.setHost("localhost");
		String cmd = null;
		String param = null;
		for(int i=0;i<args.length;i++) {
			if ("-h".equals(args[i]) && i < args.length-1) {
				admin.setHost(args[++i]);
			}
			else if ("-port".equals(args[i]) && i < args.length-1) {
				admin.setPort(Integer.parseInt(args[++i]));
			}
			else if ("-u".equals(args[i]) && i < args.length-1) {
				admin.setUser(args[++i]);
			}
			else if ("-p".equals(args[i]) && i < args.length-1) {
				admin.setPassword(args[++i]);
			}
			else if ("-protocol".equals(args[i]) && i < args.length-1) {
				admin.setProtocol(args[++i]);
			}
			else if ("-d".equals(args[i])) {
				admin.setDebug(true);
			}
			else if ("-c".equals(args[i]) && i < args.length-1) {
				cmd = args[++i];
			}
			else if ("-n".equals(args[i]) && i < args.length-1) {
				param = args[++i];
			}
		}
		if ("enable-process".equals(cmd)) {
			admin.enableProcess(param);
		}
		else if ("disable-process".equals(cmd)) {
			admin.disableProcess(param);
		}
		else if ("abort-process".equals(cmd)) {
			admin.abortProcess(param);
		}
		else if ("start-process".equals(cmd)) {
			admin.startProcess(param);
		}
		else if ("start-gw".equals(cmd)) {
			admin.startGateway(param);
		}
		else if ("stop-gw".equals(cmd)) {
			admin.stopGateway(param);
		}
		else if ("get-gw".equals(cmd)) {
			System.out.println("gw '"+param+"'="+admin.isGatewayEnabled(param));
		}
		else if ("get-process".equals(cmd)) {
			System.out.println("process '"+param+"'="+admin.isProcessEnabled(param));
		}
		else if ("dump".equals(cmd)) {
			String str = admin.getThreadDump(null);
			System.out.println("ThreadDump=[" + str + "]");
		}
	}
}
