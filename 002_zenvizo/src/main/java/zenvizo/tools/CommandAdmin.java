/*
 * Parses command-line flags into fields, connects to a remote J2EE Management bean over RMI or
 * IIOP, runs one operation against the managed objects that an ObjectName pattern query finds, and
 * prints the result as padded columns. main calls getopts, then invoke, then display. invoke first
 * calls connect to set the management field, then sends list operations to processList and
 * listNext, "view" to processView, "invoke", "reload", "start" and "stop" to processInvoke, and
 * "get" and "set" to processAttribute. The operation, target and name fields are shared by all
 * steps and are rewritten along the way: name becomes a query pattern, and target can become
 * "reconfigure" or "startRecursive". Because of this, getopts must run before invoke, and connect
 * must run before any process method.
 */
package zenvizo.tools;

import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.server.system.management.BeanInstance;
import zenvizo.server.system.management.RAConnection;
import zenvizo.transaction.TxContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
Remote administration JMX command line client.
*/
@ClassVersion(date="17/02/2010", reason="ip-addr")
public class CommandAdmin implements Serializable {

	static final int OP_DELETE = 1;
	static final int OP_ENABLE = 2;
	static final int OP_DISABLE = 4;
	static final int OP_START = 8;
	static final int OP_LIST = 16;
	static final int OP_SET = 32;
	static final int OP_INVOKE = 32;

	/**
	 * States of the getopts parser. Each one says how the next command-line token will be read,
	 * and ARG_OPTION means a flag such as -o is expected.
	 */
	static final int ARG_OPER = 0;
	static final int ARG_USR = 1;
	static final int ARG_HOST = 2;
	static final int ARG_TARGET = 3;
	static final int ARG_NAME = 4;
	static final int ARG_OPTION = 5;
	static final int ARG_ARG = 6;
	static final int ARG_SEP = 7;
	static final int ARG_URL = 8;

	// key used in place of "name" so that it sorts first in the view
	public static final String FIRST_ITEM = "aaaaa";

	/**
	 * Targets getopts accepts for "deployed". invoke maps each one to one or more j2eeType key
	 * values to query.
	 */
	static final String[] deployed = new String[] {"ea", "ejb-jar",
												   "srv-jar", "rar",
												   "ejb", "stateful", "stateless", "entity", "mdb",
												   "srv", "ra", "bean",
												   "war" };

	/**
	 * Targets getopts accepts for "active". displayActive has a column label for each of them.
	 */
	static final String[] active = new String[] {"ejb", "stateful", "stateless",
												 "entity", "mdb", "srv", "jca", "bean" };

	/**
	 * Targets for "resource". getopts sets "all" as the default target when -o resource comes
	 * before any -t.
	 */
	static final String[] resource = new String[] { "jdbc", "jdbc-res", "jms", "all", "jca" };

	/**
	 * Targets for "cron". getopts sets "server" as the default target when -o cron comes before
	 * any -t.
	 */
	static final String[] cron = new String[] { "server", "job", "job-grp",
											  "trigger", "trigger-grp", "calendar" };


	/**
	 * Indexed by a managed object's integer "state" attribute, so states must be 0 to 4. Each
	 * entry is eight characters wide: printing one plus a space gives 9 characters, which matches
	 * the "State" plus four spaces that start the headers.
	 */
	static final String[] states = { "STARTING", "RUNNING ", "STOPPING", "STOPPED ", "FAILED  " };

	// sort of attributes to display when listing components (non verbose mode)
	static final String[] LA = new String[] { "name", "state", "instances", "connections" };
	// attributes to ignore in non verbose mode
	static final String[] VNV = new String[] { "statisticsProvider", "stateManageable", "eventProvider" };

	/**
	 * Used as a set of attribute names, since only whether a key is present is tested. listNext
	 * keeps only the attributes named here.
	 */
	static HashMap<String, Object> listAttributes = new HashMap<String, Object>();
	/**
	 * Attribute names that displayView hides unless verbose is set.
	 */
	static HashMap<String, Object> viewNoVerbose;

	static {
		// The stored empty-string values are never read. Lookups only compare the result of get
		// with null.
		for (int i = 0; i < LA.length; i++)
			listAttributes.put(LA[i], "");

		viewNoVerbose = new HashMap<String, Object>();
		for (int i = 0; i < VNV.length; i++)
			viewNoVerbose.put(VNV[i], "");
	}


	/**
	 * The remote management session created by connect. It is null until connect runs, and every
	 * query and invoke call goes through it. Being transient, it is not serialized with the
	 * command settings.
	 */
	transient Management management;

	String operation;
	String target;
	/**
	 * Default endpoint. -h rebuilds it from a host and an optional port, and -U replaces it whole.
	 */
	String url = "rmi://localhost/mgmt/MEJB";
	String name;
	String user = "admin";
	String password = "admin";
	/**
	 * Copied into a TxContext by connect. It is set only through setIpAddress, because getopts has
	 * no flag for it.
	 */
	String ipAddress;
	/**
	 * Raw argument text. processInvoke splits it on argumentSeparator, while "set" passes it whole
	 * to convertValue. The default empty string gives zero tokens, so zero-parameter operations
	 * can match.
	 */
	String arguments = "";
	/**
	 * StringTokenizer treats every character of the separator as a delimiter and skips empty
	 * tokens. With ":", the input "1::x" gives the two tokens "1" and "x".
	 */
	String argumentSeparator = ":";

	boolean verbose = false;
	boolean quiet = false;
	boolean debug = false;

	/**
	 * Reads args as a small state machine. A flag token sets next, and the token after it is
	 * stored as that flag's value. The checks after the loop then reject bad operation, target and
	 * name combinations by throwing IllegalArgumentException, whose message main shows with the
	 * usage text. Example: "-t ejb -o deployed" keeps target "ejb", but "-o deployed" alone
	 * defaults target to "bean".
	 */
	void getopts(String[] args) {

		// This throws with no message, so main prints the usage text without an "Invalid argument"
		// line.
		if (args.length == 0)
			throw new IllegalArgumentException();

		// Start by expecting a flag. If the last token is a flag with no value, such as a trailing
		// "-n", the loop ends with that value unset, and the checks below catch it wherever the
		// value is required.
		int next = ARG_OPTION;
		for (int i = 0; i < args.length; i++) {
			switch (next) {
			case ARG_OPER:
				// Defaults apply only when no -t came earlier. A later -t still replaces them
				// through setTarget.
				if (target == null) {
					if (args[i].equals("deployed") || args[i].equals("active"))
						target = "bean";
					else if (args[i].equals("resource"))
						target = "all";
					else if (args[i].equals("cron"))
						target = "server";
				}
				// "reload" without -n targets the server object. processInvoke recognizes this
				// exact string and renames the operation to reconfigure.
				if (args[i].equals("reload") && name == null)
					name = "j2eeType=J2EEServer";
				setOperation(args[i]);
				next = ARG_OPTION;
				break;
			case ARG_USR:
				// Splits "user:pass" on colons. A user given with no colon gets an empty password,
				// which replaces the default. An empty token makes nextToken throw, and main
				// reports that as a syntax error.
				StringTokenizer st = new StringTokenizer(args[i], ":");
				setUser(st.nextToken());
				if (st.hasMoreTokens())
					setPassword(st.nextToken());
				else
					setPassword("");
				next = ARG_OPTION;
				break;
			case ARG_HOST:
				st = new StringTokenizer(args[i], ":");
				String host = st.nextToken();
				int port = 0;
				if (st.hasMoreTokens()) {
					String ps = st.nextToken();
					try {
						port = Integer.parseInt(ps);
					} catch(Exception x) {
					}
					if (port < 0)
						port = 0;
				} else
					port = 0;

				StringBuffer sb = new StringBuffer("rmi://");
				sb.append(host);
				if (port > 0)
					sb.append(':').append(Integer.toString(port));
				sb.append("/mgmt/MEJB");
				setURL(sb.toString());
				next = ARG_OPTION;
				break;
			case ARG_TARGET:
				setTarget(args[i]);
				next = ARG_OPTION;
				break;
			case ARG_NAME:
				setName(args[i]);
				next = ARG_OPTION;
				break;
			case ARG_OPTION:
				// Only the second character is tested, so "-verbose" acts like -v. A lone "-" or
				// an empty token throws from charAt, and main also reports that through syntax.
				if (args[i].charAt(0) == '-') {
					switch (args[i].charAt(1)) {
					case 'v' :
						verbose = true;
						next = ARG_OPTION;
						break;
					case 'o' :
						next = ARG_OPER;
						break;
					case 'u' :
						next = ARG_USR;
						break;
					case 'U' :
						next = ARG_URL;
						break;
					case 'h' :
						next = ARG_HOST;
						break;
					case 't' :
						next = ARG_TARGET;
						break;
					case 's' :
						next = ARG_SEP;
						break;
					case 'n' :
						next = ARG_NAME;
						break;
					case 'a' :
						next = ARG_ARG;
						break;
					case 'q' :
						quiet = true;
						next = ARG_OPTION;
						break;
					default :
						throw new IllegalArgumentException(args[i]);
					}
				} else
					throw new IllegalArgumentException(args[i]);
				break;
			case ARG_ARG:
				setArguments(args[i]);
				next = ARG_OPTION;
				break;
			case ARG_SEP:
				setArgumentSeparator(args[i]);
				next = ARG_OPTION;
				break;
			case ARG_URL:
				setURL(args[i]);
				next = ARG_OPTION;
				break;
			}
		}
		// The checks below either return once the target is found in the allowed list, or throw
		// with the offending value as the message.
		if (operation == null)
			throw new IllegalArgumentException();

		if (operation.equals("deployed")) {
			if (target == null)
				throw new IllegalArgumentException("target ?");
			for (int i = 0; i < deployed.length; i++) {
				if (deployed[i].equals(target))
					return;
			}
			throw new IllegalArgumentException(target);
		} else if (operation.equals("active")) {
			if (target == null)
				throw new IllegalArgumentException("target ?");
			for (int i = 0; i < active.length; i++) {
				if (active[i].equals(target))
					return;
			}
			throw new IllegalArgumentException(target);
		} else if (operation.equals("reload")) {
			// Makes the target equal the word "reload", so processInvoke looks for a management
			// operation with that name.
			target = operation;
		} else if (operation.equals("invoke")) {
			if (target == null)
				throw new IllegalArgumentException("target ?");
			if (name == null)
				throw new IllegalArgumentException("name ?");
		} else if (operation.equals("view")) {
			// "view" and "stop" default to the server object when no -n is given.
			if (name == null)
				name = new StringBuffer("j2eeType=J2EEServer").toString();
		} else if (operation.equals("start")) {
			if (name == null)
				throw new IllegalArgumentException("name ?");
		} else if (operation.equals("stop")) {
			if (name == null)
				name = new StringBuffer("j2eeType=J2EEServer").toString();
		} else if (operation.equals("get")) {
			if (name == null)
				throw new IllegalArgumentException("name ?");
			if (target == null)
				throw new IllegalArgumentException("target ?");
		} else if (operation.equals("set")) {
			if (name == null)
				throw new IllegalArgumentException("name ?");
			if (target == null)
				throw new IllegalArgumentException("target ?");
			if (arguments == null)
				throw new IllegalArgumentException("arguments ?");
		} else if (operation.equals("resource")) {
			// A missing -t still passes here, because the default target set at -o ("all" or
			// "server") is in the list.
			for (int i = 0; i < resource.length; i++) {
				if (resource[i].equals(target))
					return;
			}
			throw new IllegalArgumentException(target);
		} else if (operation.equals("cron")) {
			for (int i = 0; i < cron.length; i++) {
				if (cron[i].equals(target))
					return;
			}
			throw new IllegalArgumentException(target);
		} else
			throw new IllegalArgumentException(operation);
	}

	/**
	 * getopts stores values through these accessors. They store what they are given with no
	 * checks, so the validation at the end of getopts applies only to command-line input.
	 */
	public void setURL(String arg) {
		url = arg;
	}

	public String getURL() {
		return url;
	}

	public void setUser(String arg) {
		user = arg;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String arg) {
		password = arg;
	}

	public String getPassword() {
		return password;
	}

	public void setOperation(String arg) {
		operation = arg;
	}

	public String getOperation() {
		return operation;
	}

	public void setTarget(String arg) {
		target = arg;
	}

	public String getTarget() {
		return target;
	}

	public void setName(String arg) {
		name = arg;
	}

	public String getName() {
		return name;
	}

	public void setArguments(String arg) {
		arguments = arg;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArgumentSeparator(String arg) {
		argumentSeparator = arg;
	}

	public String getArgumentSeparator() {
		return argumentSeparator;
	}

	/**
	 * Turns on extra tracing to stderr, which only processInvoke uses.
	 */
	public void setDebug(boolean how) {
		debug = how;
	}

	/**
	 * Connects, then either turns operation and target into up to five j2eeType patterns for
	 * processList, or passes control to processInvoke, processAttribute or processView. It returns
	 * an NDList for list operations and for view, an attribute value for get and set, an operation
	 * result for invoke, and null for reload, start and stop.
	 */
	public Object invoke() throws Exception {

		connect();

		// Five slots is the most any target fills ("bean" uses all five). Unfilled slots stay
		// null, and processList skips them.
		String on[] = new String[5];

		if (operation.equals("deployed") || operation.equals("active")) {

			if (target.equals("ea"))
				on[0] = "j2eeType=J2EEApplication";
			else if (target.equals("ejb-jar"))
				on[0] = "j2eeType=EJBModule";
			else if (target.equals("srv-jar"))
				on[0] = "j2eeType=ServiceModule";
			else if (target.equals("rar"))
				on[0] = "j2eeType=ResourceAdapterModule";
			else if (target.equals("ra"))
				on[0] = "j2eeType=ResourceAdapter";
			else if (target.equals("jca"))
				on[0] = "j2eeType=JCAConnectionFactory";
			else if (target.equals("stateless"))
				on[0] = "j2eeType=StatelessSessionBean";
			else if (target.equals("stateful"))
				on[0] = "j2eeType=StatefulSessionBean";
			else if (target.equals("entity"))
				on[0] = "j2eeType=EntityBean";
			else if (target.equals("mdb"))
				on[0] = "j2eeType=MessageDrivenBean";
			else if (target.equals("srv"))
				on[0] = "j2eeType=ServiceBean";
			else if (target.equals("war"))
				on[0] = "j2eeType=WarModule";
			else if (target.equals("ejb")) {
				// "ejb" covers the four EJB kinds, and "bean" adds ServiceBean as a fifth.
				on[0] = "j2eeType=StatelessSessionBean";
				on[1] = "j2eeType=StatefulSessionBean";
				on[2] = "j2eeType=EntityBean";
				on[3] = "j2eeType=MessageDrivenBean";
			} else if (target.equals("bean")) {
				on[0] = "j2eeType=StatelessSessionBean";
				on[1] = "j2eeType=StatefulSessionBean";
				on[2] = "j2eeType=EntityBean";
				on[3] = "j2eeType=MessageDrivenBean";
				on[4] = "j2eeType=ServiceBean";
			}

			// "deployed" and "active" run the same queries. They differ only in how display prints
			// the result.
			return processList(on);

		} else if (operation.equals("resource")) {
			if (target.equals("jdbc"))
				on[0] = "j2eeType=JDBCDataSource";
			else if (target.equals("jdbc-res"))
				on[0] = "j2eeType=JDBCResource";
			else if (target.equals("jms"))
				on[0] = "j2eeType=JMSResource";
			else if (target.equals("jca"))
				on[0] = "j2eeType=JCAConnectionFactory";
			else if (target.equals("all")) {
				on[0] = "j2eeType=JDBCDataSource";
				on[1] = "j2eeType=JMSResource";
				on[2] = "j2eeType=JCAConnectionFactory";
			}
			return processList(on);
		} else if (operation.equals("reload") || operation.equals("start") ||
				   operation.equals("stop")) {
			// The operation word becomes the name of the management operation to call.
			// processInvoke then renames start to startRecursive, and reload to reconfigure on the
			// server or scheduler. The result is dropped, so display receives null and prints
			// nothing.
			target = operation;
			processInvoke();
			return null;
		} else if (operation.equals("invoke")) {
			return processInvoke();
		} else if (operation.equals("get") || operation.equals("set")) {
			// "get" returns the attribute value. "set" returns the old value as a string, which
			// display prints beside the new argument.
			Object ret = processAttribute();
			if (operation.equals("set")) {
			}
			return ret;
		} else if (operation.equals("view")) {
			return processView();
		} else if (operation.equals("cron")) {
			// Maps cron targets to the scheduler's j2eeType values, one type per target.
			if (target.equals("server"))
				on[0] = "j2eeType=QuartzScheduler";
			else if (target.equals("job-grp"))
				on[0] = "j2eeType=QuartzJobGroup";
			else if (target.equals("trigger-grp"))
				on[0] = "j2eeType=QuartzTriggerGroup";
			else if (target.equals("job"))
				on[0] = "j2eeType=QuartzJob";
			else if (target.equals("trigger"))
				on[0] = "j2eeType=QuartzTrigger";
			else if (target.equals("calendar"))
				on[0] = "j2eeType=QuartzCalendar";
			return processList(on);
		}
		// Reached only for an operation that getopts would have rejected.
		return null;
	}

	/**
	 * Prints the result in the form its operation implies. List results must be NDLists, and a
	 * null or empty one prints "No such object!". Column headers go to stderr and rows to stdout,
	 * so redirecting stdout captures only the data lines.
	 */
	void display(Object o) {
		if (operation.equals("deployed")) {
			NDList res = (NDList)o;
			if (res == null || res.size() == 0) {
				System.err.println("No such object!");
				return;
			}
			if (target.equals("ea"))
				displayDeployed("J2EEApplication", res, false);
			else if (target.equals("ejb-jar"))
				displayDeployed("EJBModule", res, false);
			else if (target.equals("srv-jar"))
				displayDeployed("ServiceModule", res, false);
			else if (target.equals("rar"))
				displayDeployed("ResourceAdapterModule", res, false);
			else if (target.equals("stateless"))
				displayDeployed("StatelessSessionBean", res, true);
			else if (target.equals("stateful"))
				displayDeployed("StatefulSessionBean", res, true);
			else if (target.equals("entity"))
				displayDeployed("EntityBean", res, true);
			else if (target.equals("mdb"))
				displayDeployed("MessageDrivenBean", res, true);
			else if (target.equals("srv"))
				displayDeployed("ServiceBean", res, true);
			else if (target.equals("ejb"))
				displayDeployed("EnterpriseJavaBean", res, true);
			else if (target.equals("bean"))
				displayDeployed("Bean", res, true);
			else if (target.equals("ra"))
				displayDeployed("ResourceAdapter", res, true);
			else if (target.equals("war"))
				displayDeployed("WarModule", res, true);
		} else if (operation.equals("resource")) {
			NDList res = (NDList)o;
			if (res == null || res.size() == 0) {
				System.err.println("No such object!");
				return;
			}
			if (target.equals("jdbc"))
				displayDeployed("JDBCDataSource", res, false);
			else if (target.equals("jdbc-res"))
				displayDeployed("JDBCResource", res, false);
			else if (target.equals("jms"))
				displayDeployed("JMSResource", res, false);
			else if (target.equals("jca"))
				displayDeployed("JCAConnectionFactory", res, false);
			else if (target.equals("all"))
				displayDeployed("Resource", res, false);
		} else if (operation.equals("active")) {
			NDList res = (NDList)o;
			if (res == null || res.size() == 0) {
				System.err.println("No such object!");
				return;
			}
			displayActive(res);
		} else if (operation.equals("view")) {
			NDList res = (NDList)o;
			if (res == null || res.size() == 0) {
				System.err.println("No such object!");
				return;
			}

			displayView(res);
		} else if (operation.equals("set")) {
			// The "new" column is the raw argument text, not a value read back from the server.
			System.out.println(target + "\told=" + o + "\tnew=" + arguments);
		} else if (operation.equals("get")) {
			// An ObjectName array attribute prints as the attribute name followed by one object
			// name per line.
			if (o instanceof ObjectName[]) {
				ObjectName onl[] = (ObjectName[])o;
				System.out.println(target);
				for (int i = 0; i < onl.length; i++)
					System.out.println(onl[i].toString());
			} else
				System.out.println(target + "\t" + o);
		} else if (operation.equals("cron")) {
			NDList res = (NDList)o;
			if (res == null || res.size() == 0) {
				System.err.println("No such object!");
				return;
			}
			if (target.equals("server"))
				displayDeployed("QuartzScheduler", res, false);
			else if (target.equals("job-grp"))
				displayDeployed("QuartzJobGroup", res, false);
			else if (target.equals("job"))
				displayDeployed("QuartzJob", res, false);
			else if (target.equals("trigger-grp"))
				displayDeployed("QuartzTriggerGroup", res, false);
			else if (target.equals("trigger"))
				displayDeployed("QuartzTrigger", res, false);
			else if (target.equals("calendar"))
				displayDeployed("QuartzCalendar", res, false);
		} else if (o != null) {
			// Invoke results: an array prints one element per line. Null from reload, start or
			// stop prints nothing.
			if (o.getClass().isArray()) {
				int len = Array.getLength(o);
				for (int i = 0; i < len; i++) {
					System.out.println(Array.get(o, i));
				}
			} else
				System.out.println(o);
		}

	}


	/**
	 * The first pass fills parallel arrays with name, state, description and instance count, where
	 * j counts the rows kept and lm tracks the widest name or label. It keeps a child when its
	 * list name equals label, or for any child when label is one of the aggregate labels Bean,
	 * Resource or EnterpriseJavaBean. rt adds the Sess. column.
	 */
	void displayDeployed(String label, NDList res, boolean rt) {

		int sz = res.size();
		if (sz == 0)
			return;
		String[] names = new String[sz];
		String[] stNames = new String[sz];
		String[] descr = new String[sz];
		int[] sessions = new int[sz];
		int j = 0;
		int lm = 0;
		NDList targ;

		lm = label.length();

		for (int i = ((sz == 0) ? 1 : 0); i < sz; i++) {
			Object o = ((NDEntry)res.get(i)).getValue();
			if (o instanceof NDList) {
				targ = (NDList)o;
				// listNext names each child list after its j2eeType, so the label "EJBModule"
				// matches children from the "j2eeType=EJBModule" query.
				if (label.equals("Bean") || label.equals("Resource") ||
					label.equals("EnterpriseJavaBean") || label.equals(targ.getName())) {
					if (verbose)
						names[j] = targ.getValue(0, "name").toString();
					else
						names[j] = extract(targ.getValue(0, "name").toString(), "j2eeType name");
					if (names[j].length() > lm)
						lm = names[j].length();
					// An object with no state attribute is shown as running.
					Integer st = (Integer)targ.getValue(0, "state");
					if (st == null)
						stNames[j] = "RUNNING ";
					else
						stNames[j] = states[(st.intValue())];
					descr[j] = (String)targ.getValue(0, "description");
					if (descr[j] == null)
						descr[j] = "";
					if (rt) {
						sessions[j] = 0;
						// Counts bean instances when that attribute exists, otherwise connections,
						// otherwise 0.
						BeanInstance ses[] = (BeanInstance[])targ.getValue(0, "instances");
						if (ses == null) {
							RAConnection con[] = (RAConnection[])targ.getValue(0, "connections");
							if (con != null)
								sessions[j] = con.length;
						} else {
							sessions[j] = ses.length;
						}
					}
					j++;
				}
			}
		}
		// Adding one keeps at least one space after the widest name. For example, label
		// "EJBModule" (9) and a longest name of 20 give a column width of 21.
		lm++;

		// quiet drops the header and the state and description columns, leaving only the names.
		if (!quiet) {
			printPad(label, lm, System.err);
			if (!rt)
				System.err.println("State    Description");
			else
				System.err.println("State    Sess. Description");
		}

		for (int i = 0; i < j; i++) {
			printPad(names[i], lm, System.out);
			if (!rt) {
				if (!quiet) {
					System.out.print(stNames[i]);
					System.out.println(" " + descr[i]);
				} else
					System.out.println();
			} else {
				if (!quiet) {
					System.out.print(stNames[i] + " ");
					// The count is padded to 5, the width of "Sess.". The 8-character state, a
					// space, 5 characters and a space make 15 characters, the same width as "State
					// Sess. " in the header.
					printPad(Integer.toString(sessions[i]), "Sess.".length(), System.out);
					System.out.println(" " + descr[i] + " ");
				} else {
					System.out.println();
				}
			}
		}

	}

	/**
	 * Prints one row per live instance or connection, not one per bean, repeating the owning
	 * bean's name and description on each row. Aggregate labels (Bean, EJBs, JCA) accept every
	 * child, while the others must match the child list's j2eeType name.
	 */
	void displayActive(NDList res) {

		NDList targ;
		int sz = res.size();
		if (sz == 0)
			return;

		String label = null;
		// This chain covers every target getopts accepts for "active", so label is set before
		// label.length() below.
		if (target.equals("stateless"))
			label = "StatelessSessionBean";
		else if (target.equals("stateful"))
			label = "StatefulSessionBean";
		else if (target.equals("entity"))
			label = "EntityBean";
		else if (target.equals("mdb"))
			label = "MessageDrivenBean";
		else if (target.equals("srv"))
			label = "ServiceBean";
		else if (target.equals("bean"))
			label = "Bean";
		else if (target.equals("jca"))
			label = "JCA";
		else if (target.equals("ejb"))
			label = "EJBs";

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> descr = new ArrayList<String>();
		ArrayList<String> sessions = new ArrayList<String>();

		// linst starts at 8, the width of "Instance". After the increment below it is at least 9,
		// which fits the "Instances" header exactly.
		int j = 0;
		int lm = label.length();
		int linst = "Instance".length();


		String oname = null;
		String odescr = null;

		for (int i = 0; i < sz; i++) {
			Object o = ((NDEntry)res.get(i)).getValue();
			if (o instanceof NDList) {
				targ = (NDList)o;
				if (label.equals("Bean") || label.equals("EJBs") || label.equals("JCA") || label.equals(targ.getName())) {
					if (verbose)
						oname = targ.getValue(0, "name").toString();
					else
						oname = extract(targ.getValue(0, "name").toString(), "name");
					odescr = (String)targ.getValue(0, "description");
					if (odescr == null)
						odescr = "";
					BeanInstance ses[] = (BeanInstance[])targ.getValue(0, "instances");
					if (ses == null) {
						RAConnection con[] = (RAConnection[])targ.getValue(0, "connections");
						if (con != null) {
							for (int k = 0; k < con.length; k++) {
								names.add(oname);
								descr.add(odescr);
								if (oname.length() > lm)
									lm = oname.length();
								String osess = null;
								if (verbose)
									osess = con[k].toString();
								else
									osess = con[k].toSimpleString();
								if (osess.length() > linst)
									linst = osess.length();
								sessions.add(osess);
								j++;
							}
						}
					} else {
						for (int k = 0; k < ses.length; k++) {
							names.add(oname);
							descr.add(odescr);
							if (oname.length() > lm)
								lm = oname.length();
							String osess = null;
							if (verbose)
								osess = ses[k].toString();
							else
								osess = ses[k].toSimpleString();
							if (osess.length() > linst)
								linst = osess.length();
							sessions.add(osess);
							j++;
						}
					}
				}
			}
		}
		lm++;
		linst++;
		// Unlike displayDeployed, this header does not check quiet.
		printPad(label, lm, System.err);
		printPad("Instances", linst, System.err);
		System.err.println(" Description");

		for (int i = 0; i < j; i++) {
			printPad(names.get(i), lm, System.out);
			printPad(sessions.get(i), linst, System.out);
			System.out.println(" " + descr.get(i));
		}
	}

	/**
	 * Puts the entries in a TreeMap so they print in key order, and a later entry with the same
	 * name replaces an earlier one. It builds parallel lists of attribute, value and, in verbose
	 * mode, description, which must stay the same length so the final loop can index them
	 * together. An array value takes one row per element, with a blank attribute cell after the
	 * first row.
	 */
	void displayView(NDList res) {

		TreeMap<String, NDEntry> tree = new TreeMap<String, NDEntry>();
		NDEntry ent;
		int sz = res.size();
		for (int i = 0; i < sz; i++) {
			ent = (NDEntry)res.get(i);
			tree.put(ent.getName(), ent);
		}


		ArrayList<String> atts = new ArrayList<String>();
		ArrayList<String> vals = new ArrayList<String>();
		ArrayList<String> descr = null;
		if (verbose)
			descr = new ArrayList<String>();

		int lat = "Attribute".length();
		int lv = "Value".length();
		String attrib = null;
		Object v;
		String value = null;
		String d;
		Iterator<Map.Entry<String, NDEntry>> it = tree.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, NDEntry> me = it.next();
			attrib = me.getKey();
			ent = me.getValue();

			// Attributes listed in viewNoVerbose are skipped unless verbose is set.
			if (verbose || viewNoVerbose.get(attrib) == null) {
				v = ent.getValue();
				if (FIRST_ITEM.equals(attrib))
					attrib = "name";
				// An empty array adds no row at all. A non-empty one adds its attribute name once,
				// and for ordinary arrays adds the entry's description once before the element
				// rows.
				if (v.getClass().isArray()) {

					boolean oper = attrib.equals("operation");
					sz = Array.getLength(v);
					if (sz > 0) {
						atts.add(attrib);
						if (attrib.length() > lat)
							lat = attrib.length();
						if (!oper && verbose) {
							d = ent.getProperty("description");
							if (d == null)
								d = "";
							descr.add(d);
						}
					}

					for (int i = 0; i < sz; i++) {
						if (i != 0)
							atts.add("");
						// Entries named "instances" and "connections" are known to hold
						// BeanInstance and RAConnection arrays, which have a short form for
						// non-verbose mode.
						if ("instances".equals(attrib)) {
							if (verbose)
								value = Array.get(v, i).toString();
							else
								value = ((BeanInstance)Array.get(v, i)).toSimpleString();
						} else if ("connections".equals(attrib)) {
							if (verbose)
								value = Array.get(v, i).toString();
							else
								value = ((RAConnection)Array.get(v, i)).toSimpleString();
						} else if (v.getClass().getComponentType().equals(ObjectName.class)) {
							ObjectName on = (ObjectName)Array.get(v, i);
							if (verbose)
								value = on.toString();
							else {
								String ons = on.toString();
								value = extract(ons, "j2eeType name");
							}
						} else
							value = Array.get(v, i).toString();
						vals.add(value);
						if (value.length() > lv)
							lv = value.length();
						// Padding the descriptions keeps descr in step with vals. Ordinary arrays
						// add "" for every row after the first, while "operation" rows each look
						// up their own description keyed by the signature string that processView
						// stored.
						if (!oper && verbose && i > 0)
							descr.add("");
						if (oper && verbose) {
							d = ent.getProperty(value);
							if (d == null)
								d = "";
							descr.add(d);
						}
					}
				} else {
					// A blank string value adds no row.
					if (v instanceof String && ((String)v).trim().length() == 0)
						continue;
					atts.add(attrib);
					if (attrib.length() > lat)
						lat = attrib.length();
					// startTime holds epoch milliseconds and is shown as a Date. state is shown as
					// its label from states. The integer -1 is shown as "default".
					if ("startTime".equals(attrib))
						v = new Date(((Long)v).longValue());
					else if ("state".equals(attrib))
						v = states[((Integer)v).intValue()];
					else if (v instanceof Integer && ((Integer)v).intValue() == -1)
						v = "default";
					else if (v instanceof ObjectName && !verbose) {
						v = extract(v.toString(), "j2eeType name");
					}
					value = v.toString();
					if (verbose) {
						d = ent.getProperty("description");
						if (d == null)
							d = "";
						descr.add(d);
					}
					if (value.length() > lv)
						lv = value.length();
					vals.add(value);
				}
			}
		}
		lat++;
		lv++;
		printPad("Attribute", lat, System.err);
		// Without verbose there are two columns. With verbose the value is padded and a
		// description column follows.
		if (descr == null)
			System.err.println(" Value");
		else {
			printPad("Value", lv, System.err);
			System.err.println(" Description");
		}

		sz = vals.size();
		for (int i = 0; i < sz; i++) {
			// Rows whose value is blank are skipped as a whole. Because atts, vals and descr are
			// read at the same index, they stay aligned.
			if (vals.get(i).trim().length() != 0) {
				printPad(atts.get(i), lat, System.out);
				if (descr == null) {
					System.out.println(" " + vals.get(i));
				} else {
					printPad(vals.get(i), lv, System.out);
					System.out.println(" " + descr.get(i));
				}
			}
		}
	}


	/**
	 * Prints the optional error message and the usage text, all to stderr.
	 */
	void syntax(String msg) {
		if (msg != null)
			System.err.println("Invalid argument : " + msg);
		System.err.println("Syntax :");
		System.err.println("admin [-h host[:port]] [-u user[:pass]] -o operation");
		System.err.println("      [-t target] [-n name] [-a arg] [-v] [-q]");
		System.err.println("where :");
		System.err.println("  host[:port] represents the Zenvizo server host and RMI port number");
		System.err.println("  user[:pass] represents the Zenvizo admin user and password");
		System.err.println("  v: verbose q: quiet");
		System.err.println("  operation is :");

		System.err.println("  deployed -t ea          : deployed enterprise application(s)");
		System.err.println("           -t ejb-jar     : deployed ejb-jar(s)");
		System.err.println("           -t srv-jar     : deployed service-jar(s)");
		System.err.println("           -t rar         : deployed rar(s)");
		System.err.println("           -t mdb         : message driven beans");
		System.err.println("           -t stateful    : session stateful ejb(s)");
		System.err.println("           -t stateless   : session stateless ejb(s)");
		System.err.println("           -t entity      : entity ejb(s)");
		System.err.println("           -t ejb         : ejb(s) (mdb+stateless+stateful+entity)");
		System.err.println("           -t srv         : service(s)");
		System.err.println("           -t bean        : all beans (ejb+srv)");
		System.err.println("           -t ra          : resource adapter(s)");
		System.err.println("  active   -t ejb         : active ejb(s)");
		System.err.println("           -t stateful    : session stateful ejb(s)");
		System.err.println("           -t stateless   : session stateless ejb(s)");
		System.err.println("           -t entity      : entity ejb(s)");
		System.err.println("           -t srv         : service(s)");
		System.err.println("           -t jca         : jca connections");
		System.err.println("           -t bean        : all beans");
		System.err.println("  resource -t jdbc        : jdbc data sources");
		System.err.println("           -t jdbc-res    : jdbc resources");
		System.err.println("           -t jms         : jms resources");
		System.err.println("           -t jca         : jca connection factories");
		System.err.println("           -t all         : all resources");
		System.err.println("  cron     -t job-grp     : quartz job group");
		System.err.println("           -t job         : quartz jobs");
		System.err.println("           -t trigger-grp : quartz trigger groups");
		System.err.println("           -t trigger     : quartz triggers");
		System.err.println("           -t calendar    : quartz calendars");
		System.err.println("  reload   [-t server]    : reconfigure the server");
		System.err.println("           -n name        : reload an enterprise application,");
		System.err.println("                            an ejb-jar, service-jar or rar");
		System.err.println("  view     [-n name]      : display the object (default J2EEServer)");
		System.err.println("  start    -n name        : starts an object");
		System.err.println("  stop     -n name        : stops an object");
		System.err.println();
		System.err.println("  get -t attribute -n name: get the value of an attribute");
		System.err.println("  set -t attribute -n name -a value : set the value of an attribute");
		System.err.println();
		System.err.println("  invoke -t operation -n name [-a argument(s)] [-s argument-separator] : invoke an operation");
		System.err.println("         with the given arguments");
		System.err.println("  -v                      : verbose");
		System.err.println("  -q                      : quiet");
	}

	/**
	 * With a single token, it finds the first place tok occurs anywhere in the string and returns
	 * the text after "tok=" up to the next comma or the end. It returns null when tok is absent or
	 * n is not a String. With several space-separated tokens, it recurses for each one and joins
	 * the results. Example: ("d:j2eeType=EJBModule,name=shop", "j2eeType name") gives
	 * "j2eeType=EJBModule,name=shop", and a missing token shows as "tok=null".
	 */
	String extract(Object n, String tok) {
		if (!(n instanceof String))
			return null;
		String name = (String)n;
		StringTokenizer st = new StringTokenizer(tok);
		if (st.countTokens() == 1) {
			int idx = name.indexOf(tok);
			if (idx < 0)
				return null;
			int com = name.indexOf(",", idx);
			if (com == -1)
				return name.substring(idx + tok.length() + 1);
			return name.substring(idx + tok.length() + 1, com);
		}
		StringBuffer sb = new StringBuffer();
		String nt;
		int i = 0;
		String val;
		while (st.hasMoreTokens()) {
			nt = st.nextToken();
			val = extract(name, nt);
			if (i != 0)
				sb.append(',');
			sb.append(nt).append('=');
			sb.append(val);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Any exception from getopts ends the run with the usage text. During invoke and display,
	 * IllegalStateException is printed in one line, and any other exception, including "No such
	 * object", prints a stack trace.
	 */
	public static void main(String[] args) {

		CommandAdmin adm = new CommandAdmin();


		try {
			adm.getopts(args);
		} catch(Exception x) {
			String msg = x.getMessage();
			if (msg != null && msg.length() > 0)
				adm.syntax(msg);
			else
				adm.syntax(null);

			return;
		}

		try {
			Object res = adm.invoke();
			adm.display(res);
		} catch (IllegalStateException x) {
			System.err.println(x.toString());
		} catch(Exception x) {
			x.printStackTrace();
			return;
		}
	}


	/**
	 * Chooses the lookup by the URL's protocol. rmi passes the whole URL to Naming.lookup. iiop
	 * uses a CosNaming InitialContext whose provider is the access point and looks up the file
	 * part. The home found is narrowed to ManagementHome, and a new Management session is stored
	 * in the field.
	 */
	void connect() throws Exception {

		Object home = null;
		URLParser parsed = new URLParser(url);
		if ("rmi".equals(parsed.getProtocol()))
			home = Naming.lookup(url);

		if ("iiop".equals(parsed.getProtocol())) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
			env.put(Context.PROVIDER_URL, parsed.getAccessPoint());
			Context ic = new InitialContext(env);
			home = ic.lookup(parsed.getFile());
		}
		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		ctx.setIpAddress(ipAddress);
		ManagementHome managementHome = (ManagementHome)PortableRemoteObject.narrow(home, ManagementHome.class);
		management = managementHome.create();
	}

	/**
	 * Runs only connect, so any lookup or create failure reaches the caller as an exception.
	 */
	public void checkAuth() throws Exception {
		connect();
	}

	/**
	 * For each non-null type it builds a pattern such as "*:j2eeType=EJBModule,name=shop,*",
	 * leaving out the name part when name is null. It then queries, and listNext appends one child
	 * per matching object. The result list is named after target.
	 */
	NDList processList(String[] type) throws Exception {
		NDList list = new NDList();
		list.setName(target);
		for (int t = 0; t < type.length; t++) {
			if (type[t] != null) {
				StringBuffer on = new StringBuffer("*:");
				on.append(type[t]);
				if (name != null)
					on.append(",name=").append(name);
				on.append(",*");

				ObjectName root = new ObjectName(on.toString());
				Set<Object> names = management.queryNames(root, null);
				Iterator<Object> it = names.iterator();
				while (it.hasNext()) {
					ObjectName n = (ObjectName)it.next();
					listNext(n, list);
				}
			}
		}
		return list;
	}


	/**
	 * Adds one child list, named by the object's j2eeType key and starting with a "description"
	 * entry, followed by the kept attributes. If any remote call fails, the trace is printed and
	 * no child is added, because list.add is the last step in the try.
	 */
	private void listNext(ObjectName root, NDList list) {
		NDList mylist = new NDList();
		String j2eeType = root.getKeyProperty("j2eeType");
		mylist.setName(j2eeType);
		try {

			MBeanInfo moi = management.getMBeanInfo(root);
			mylist.add(new NDEntry("description", moi.getDescription()));
			MBeanAttributeInfo[] atts = moi.getAttributes();

			String[] attNames = new String[atts.length];
			for (int i = 0; i < atts.length; i++)
				attNames[i] = atts[i].getName();

			AttributeList lst = management.getAttributes(root, attNames);
			int len = lst.size();
			for (int i = 0; i < len; i++) {
				Attribute attribute = (Attribute) lst.get(i);
				String aname = attribute.getName();
				Object val = attribute.getValue();

				// Filters to the keys of listAttributes. Null values are dropped, and each element
				// of an ObjectName array becomes its own string entry under the same attribute
				// name.
				if (listAttributes == null || listAttributes.get(aname) != null) {
					if (val != null) {
						if (val instanceof ObjectName[]) {
							ObjectName[] name =
								(ObjectName[]) val;
							for (int j = 0; j < name.length; j++) {
								if (name[j] != null) {
									mylist.add(new NDEntry(aname,
														   name[j].toString()));
								}
							}
						} else {
							mylist.add(new NDEntry(aname, val));
						}
					}
				}
			}
			list.add(new NDEntry(j2eeType, mylist));

		} catch (Exception x) {
			x.printStackTrace();
		}
	}


	NDList processView() throws Exception {
		// Normalizes name. A bare word like "shop" becomes "*:name=shop,*", "k=v" without a domain
		// becomes "*:k=v,*", and a name that has a colon is used as given. Because name is
		// rewritten in place, this must run only once per command.
		if (name.indexOf("=") == -1) {
			StringBuffer sb = new StringBuffer("*:name=");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.indexOf(":") == -1) {
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		}
		ObjectName root = new ObjectName(name);
		Set<Object> names = management.queryNames(root, null);
		// Zero matches returns null, which display reports as "No such object!". More than one
		// match is an error, because view shows a single object.
		if (names.size() == 0)
			return null;

		if (names.size() != 1)
			throw new IllegalArgumentException("Ambiguous name " + name);
		NDList values = new NDList();
		values.setName(name);
		ObjectName on = (ObjectName)names.iterator().next();
		try {
			MBeanInfo moi = management.getMBeanInfo(on);
			values.add(new NDEntry("description", moi.getDescription()));
			MBeanAttributeInfo[] atts = moi.getAttributes();

			String[] attNames = new String[atts.length];
			for (int i = 0; i < atts.length; i++)
				attNames[i] = atts[i].getName();

			AttributeList lst = management.getAttributes(on, attNames);
			int len = lst.size();
			for (int i = 0; i < len; i++) {
				Attribute attribute = (Attribute) lst.get(i);
				String aname = attribute.getName();
				Object val = attribute.getValue();

				if (val != null) {
					Properties desc = null;
					if (verbose) {
						for (int j = 0; j < attNames.length; j++) {
							if (attNames[j].equals(aname)) {
								desc = new Properties();
								desc.put("description", atts[j].getDescription());
								break;
							}
						}
					}
					// Stores "name" under FIRST_ITEM, and displayView prints it as "name" again.
					if (aname.equals("name"))
						aname = FIRST_ITEM;
					if (desc == null)
						values.add(new NDEntry(aname, val));
					else
						values.add(new NDEntry(aname, val, desc));
				}
			}

			// Each operation is written as "op(type1,type2)". Its description is stored under that
			// same string, which displayView uses to find it.
			if (verbose) {
				MBeanOperationInfo[] ops = moi.getOperations();
				String[] operations = new String[ops.length];
				Properties desc = new Properties();
				for (int i = 0; i < ops.length; i++) {
					StringBuffer sb = new StringBuffer(ops[i].getName());
					sb.append('(');
					MBeanParameterInfo[] pars = ops[i].getSignature();
					if (pars != null) {
						for (int j = 0; j < pars.length; j++) {
							if (j != 0)
								sb.append(',');
							sb.append(pars[j].getType());
						}
					}
					sb.append(')');
					operations[i] = sb.toString();
					desc.put(operations[i], ops[i].getDescription());
				}
				if (operations.length > 0)
					values.add(new NDEntry("operation", operations, desc));
			}

		} catch (Exception x) {
			// A failure partway through is only printed, and the values gathered so far are still
			// returned.
			x.printStackTrace();
		}
		return values;
	}


	/**
	 * Normalizes name as processView does, and also maps the server and scheduler aliases, where
	 * reload becomes reconfigure. It requires exactly one matching object. It then calls the first
	 * operation whose name equals target and whose parameter count equals the number of argument
	 * tokens, converting each token to the declared parameter type. Example: "-t op -a 3:x"
	 * matches op(int,String) with the arguments 3 and "x".
	 */
	Object processInvoke() throws Exception {
		Object ret = null;

		if (name.equals("j2eeType=J2EEServer")) {
			if (this.target.equals("reload"))
				this.target = "reconfigure";
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.equals("j2eeType=QuartzScheduler")) {
			if (this.target.equals("reload"))
				this.target = "reconfigure";
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.indexOf("=") == -1) {
			StringBuffer sb = new StringBuffer("*:name=");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.indexOf(":") == -1) {
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		}

		// "start" always calls startRecursive on the object.
		if (this.target.equals("start"))
			this.target = "startRecursive";

		ObjectName root = new ObjectName(name);
		Set names = management.queryNames(root, null);
		if (names.size() == 0)
			throw new IllegalArgumentException("No such object " + name);
		if (names.size() != 1)
			throw new IllegalArgumentException("Ambiguous name " + name);
		StringTokenizer params = null;
		if (arguments != null)
			params = new StringTokenizer(arguments, argumentSeparator);
		boolean invoked = false;
		String type;
		String[] sign;
		Object[] args;
		Iterator it = names.iterator();
		ObjectName on = (ObjectName)it.next();
		MBeanInfo moi = management.getMBeanInfo(on);
		MBeanOperationInfo[] ops = moi.getOperations();

		if (debug)
			System.err.println("CommandAdminprocessInvoke: OPERATIONS=" + ops.length);
		for (int i = 0; i < ops.length; i++) {
			if (debug)
				System.err.println("\tOPER[" + i + "]=" + ops[i].getName() + " target=[" + target + "]");
			if (ops[i].getName().equals(target)) {
				MBeanParameterInfo[] pi = ops[i].getSignature();
				if (debug)
					System.err.println("\t\tOPOK:" + ops[i].getName() + " params:" + pi.length + " args:" + (params == null ? 0 : params.countTokens()));
				sign = null;
				args = null;
				// A zero-parameter operation matches only when no argument tokens were given. The
				// default empty arguments give zero tokens.
				if (pi.length == 0) {
					if (params != null && params.countTokens() != 0)
						continue;
				} else {
					if (pi.length > 0 && params != null) {

						// If the counts differ, this overload is skipped.
						if (pi.length == params.countTokens()) {
							sign = new String[pi.length];
							args = new Object[pi.length];
							for (int j = 0; j < pi.length; j++) {
								type = pi[j].getType();
								sign[j] = type;
								args[j] = convertValue(params.nextToken(), type);
							}
						} else
							continue;
					} else {
						continue;
					}
				}
				System.err.println("\tREALLY INVOKE: on=" + on + " target=" + target + " args=" + args + " sign=" + sign);
				try {
					ret = management.invoke(on, target, args, sign);
					invoked = true;
					if (debug)
						System.err.println("\tRET:" + ret);
					break;
				} catch(MBeanException x) {
					// Unwraps MBeanException so main reports the cause raised inside the called
					// operation.
					Exception target = x.getTargetException();
					if (target != null)
						throw target;
					throw x;
				}
			}
		}

		// When no operation matches both name and argument count, this throws ReflectionException
		// wrapping NoSuchMethodException.
		if (!invoked)
			throw new ReflectionException(new NoSuchMethodException(target));

		return ret;
	}

	/**
	 * Uses the same name normalization and single-match rule as processInvoke, without the
	 * scheduler alias. "get" returns the value, or the string "null" when it is null. "set" finds
	 * the attribute's declared type, reads the old value, converts arguments to that type, writes
	 * it, and returns the old value's text. If no attribute has that name, nothing is written and
	 * null is returned.
	 */
	Object processAttribute() throws Exception {
		String ret = null;
		if (name.equals("j2eeType=J2EEServer")) {
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.indexOf("=") == -1) {
			StringBuffer sb = new StringBuffer("*:name=");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		} else if (name.indexOf(":") == -1) {
			StringBuffer sb = new StringBuffer("*:");
			sb.append(name);
			sb.append(",*");
			name = sb.toString();
		}

		ObjectName root = new ObjectName(name);
		Set names = management.queryNames(root, null);
		if (names.size() == 0) {
			throw new IllegalArgumentException("No such object " + name);
		}

		if (names.size() != 1) {
			throw new IllegalArgumentException("Ambiguous name " + name);
		}

		String type;
		Iterator it = names.iterator();
		ObjectName on = (ObjectName)it.next();
		if (operation.equals("get")) {
			try {
				Object val = management.getAttribute(on, target);
				if (val == null)
					return "null";
				return val;
			} catch(MBeanException x) {
				Exception target = x.getTargetException();
				if (target != null)
					throw target;
				throw x;
			}
		} else if (operation.equals("set")) {
			MBeanInfo moi = management.getMBeanInfo(on);
			MBeanAttributeInfo[] atts = moi.getAttributes();
			for (int i = 0; i < atts.length; i++) {
				if (atts[i].getName().equals(target)) {
					try {
						Object val = management.getAttribute(on, target);
						if (val != null)
							ret = val.toString();
						else
							ret = null;
						type = atts[i].getType();
						Attribute attr = new Attribute(target, convertValue(arguments, type));
						management.setAttribute(on, attr);
						return ret;
					} catch(MBeanException x) {
						Exception target = x.getTargetException();
						if (target != null)
							throw target;
						throw x;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Prints the text and then spaces up to width lm. Longer text is printed whole, which pushes
	 * the following columns to the right on that row.
	 */
	private void printPad(String what, int lm, PrintStream out) {
		out.print(what);
		for (int k = what.length(); k < lm; k++)
			out.print(' ');
	}
	/**
	 * "-" means null, so "-a -" passes a null argument. Primitive and wrapper type names are
	 * parsed with the wrapper's valueOf, so bad numbers throw NumberFormatException.
	 * Boolean.valueOf gives false for anything other than "true" in any letter case. char takes
	 * the first character, and any other type throws IllegalArgumentException.
	 */
	Object convertValue(String val, String type) throws Exception {

		Object res = null;
		if ("-".equals(val))
			return null;

		if (type.equals("boolean") || type.equals("java.lang.Boolean"))
			res = Boolean.valueOf(val);
		else if (type.equals("byte") || type.equals("java.lang.Byte"))
			res = Byte.valueOf(val);
		else if (type.equals("char") || type.equals("java.lang.Character"))
			res = new Character(val.charAt(0));
		else if (type.equals("short") || type.equals("java.lang.Short"))
			res = Short.valueOf(val);
		else if (type.equals("int") || type.equals("java.lang.Integer"))
			res = Integer.valueOf(val);
		else if (type.equals("long") || type.equals("java.lang.Long"))
			res = Long.valueOf(val);
		else if (type.equals("float") || type.equals("java.lang.Float"))
			res = Float.valueOf(val);
		else if (type.equals("double") || type.equals("java.lang.Double"))
			res = Double.valueOf(val);
		else if (type.equals("java.lang.String"))
			res = val;
		else
			throw new IllegalArgumentException(val + ":" + type);
		return res;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

    /**
     * Leaves the password out and includes arguments only when StringUtility.isEmpty reports them
     * as not empty.
     */
    @Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append("url=");
		sb.append(url);
		sb.append(" operation=").append(operation);
		sb.append(" target=").append(target);
		sb.append(" name=").append(name);
		sb.append(" user=").append(user);
		if(!StringUtility.isEmpty(arguments))
			sb.append(" arguments=").append(arguments);
		return sb.toString();
	}
}
