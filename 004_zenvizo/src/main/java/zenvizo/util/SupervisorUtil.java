package zenvizo.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import zenvizo.client.AcpEJBObject;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.superviser.Admin;
import zenvizo.superviser.LogCell;
import zenvizo.superviser.ProcessCell;
import zenvizo.transaction.TxContext;

import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class SupervisorUtil {

	HttpServletRequest httpRequest;
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Keys are supervisor cell class names or protocol names; getIcon returns null for any key not
	 * listed here.
	 */
	static HashMap<String, String> icons = new HashMap<String, String>();

	static {
		icons.put("zenvizo.superviser.TimerCell", "date.png");
		icons.put("zenvizo.superviser.DestinationCell", "folder_documents.png");
		icons.put("zenvizo.superviser.WebCell", "internet_48x48.png");
		icons.put("zenvizo.superviser.JavaCell", "java_cup.png");
		icons.put("zenvizo.superviser.EjbCell", "blockdevice.png");
		icons.put("zenvizo.superviser.SocketCell", "network-wired.png");
		icons.put("ldap", "ldap.png");
		icons.put("plugin", "plugin.png");
		icons.put("mail", "folder_email.png");
		icons.put("ftp", "folder_ftp.png");
		icons.put("http", "folder_html.png");
		icons.put("smb", "folder_windows.png");
		icons.put("hpnet", "nurse.png");
		icons.put("http-plugin", "network-workgroup.png");
		icons.put("ejb-jdbc", "hd.png");
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public String getIcon(String s) throws Exception {
		return icons.get(s);
	}

	public Map<String, Integer> getJmsEntries() throws Exception {
		return Manager.getInstance().getFsBroker().getAdminRem().getEntriesNumber();
	}

	public Map<String, ProcessCell> getProcesses() throws Exception {
		// A TreeMap copy gives a key-sorted snapshot holding the same ProcessCell references as
		// the live map.
		TreeMap<String, ProcessCell> map = new TreeMap<String, ProcessCell>();
		Iterator<String> it = Manager.getInstance().getSuperviserLog().getMap().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ProcessCell pc = Manager.getInstance().getSuperviserLog().getMap().get(key);
			map.put(key, pc);
		}
		return map;
	}

	public String getAlert(LogCell alert) {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	public String execute(String cmd, String target, String name) {
		String ret = null;
		Admin admin = null;
		try {
			admin = connectSupervisorAdmin();

			admin.execute(cmd, target, name);
			StringBuilder sb = new StringBuilder();
			// The subject word depends on target; an unrecognised target leaves no subject and
			// starts the message at the bold name.
			if ("application".equals(target)) {
				sb.append("Le processus ");
			} else if ("jms".equals(target)) {
				sb.append("La destination ");
			} else if ("gw".equals(target)) {
				sb.append("La passerelle ");
			}
			sb.append("<strong>").append(name).append("</strong> a &eacute;t&eacute; ");
			if ("stop".equals(cmd)) {
				sb.append("arr&ecirc;t&eacute;");
			} else if ("start".equals(cmd)) {
				sb.append("d&eacute;marr&eacute;");
			}
			// The trailing e is added only for jms and gw, whose subject nouns are feminine, so
			// stop on jms ends with arr&ecirc;t&eacute;e.
			if ("jms".equals(target) || "gw".equals(target))
				sb.append("e");
			ret = sb.toString();
		} catch (Throwable t) {
			ret = "Erreur lors de l'ex&eacute;cution de la commande <strong>" + cmd + "</strong> sur " + target
					+ " <strong>" + name + "</strong> : " + t.toString();
		} finally {
			// The admin is removed in finally whether or not the command succeeded; exceptions
			// from remove are ignored so they cannot replace ret.
			try {
				if (admin != null) {
					admin.remove();
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public String executeTrigger(String name, String group) {
		String ret = null;
		try {
			// Groups starting with ejb/ go to the supervisor bean as a startProcess transfer
			// instead of Quartz; for example, group ejb/orders is displayed as Orders (character 4
			// upper-cased plus the rest).
			if (group.startsWith("ejb/")) {
				Admin admin = null;
				try {
					admin = connectSupervisorAdmin();
					admin.startTransfert("startProcess", 2, group + "\fnull");
					admin.commitTransfert();
					ret = "Le processus timer <strong>" + Character.toUpperCase(group.charAt(4)) + group.substring(5)
							+ "</strong> a &eacute;t&eacute; ex&eacute;cut&eacute;";
				} finally {
					try {
						if (admin != null) {
							admin.remove();
						}
					} catch (Exception e) {
					}
				}
			} else {
				Scheduler rtScheduler = Manager.getInstance().getScheduler();
				// For other groups, the existing trigger supplies the job name, group and data
				// map, and a one-shot trigger named execNow_ plus the name, with a repeat count of
				// 0, fires that job once.
				Trigger trigger = rtScheduler.getTrigger(name, group);
				SimpleTrigger tnow = new SimpleTrigger("execNow_" + name, group, 0, 1);
				tnow.setJobName(trigger.getJobName());
				tnow.setJobGroup(trigger.getJobGroup());
				tnow.setJobDataMap(trigger.getJobDataMap());

				// scheduleJob returns the first fire time, which is formatted with sdf for the
				// message.
				Date date = rtScheduler.scheduleJob(tnow);
				ret = "Le trigger <strong>" + group + "." + name + "</strong> a &eacute;t&eacute; ex&eacute;cut&eacute; &agrave; "
						+ sdf.format(date);
			}
		} catch (Throwable t) {
			ret = "Erreur lors de l'ex&eacute;cution du trigger <strong>" + group + "." + name + "</strong> : " + t.toString();
		}
		return ret;
	}

	// connects to the local supervisor admin bean as the first member of the "system" group
	private Admin connectSupervisorAdmin() throws Exception {

		// An empty system group makes system[0] throw, and both callers report that through their
		// Throwable handlers.
		String[] system = Manager.getInstance().getPrincipals().getGroup("system").getMember();
		User usr = Manager.getInstance().getPrincipals().getUser(system[0]);

		String user = usr.getName();
		// A stored encrypted password takes precedence and is decrypted; otherwise the plain
		// password is used.
		String password = usr.getEncryptedPassword();
		if (password != null)
			password = usr.decrypt(password);
		else
			password = usr.getPassword();

		String acpPort = ConfigProperty.getStringValue("portNumber",
				Manager.getInstance().getZenvizoServer().getAcpServerConfig().getConfigProperty());
		String ipAddr = "127.0.0.1";

		if (httpRequest != null) {
			ipAddr = httpRequest.getRemoteAddr();
		}

		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		ctx.setIpAddress(ipAddr);

		// The connection always targets the loopback address on the configured port; the request's
		// remote address only goes into the login context.
		String url = "acp://127.0.0.1" + ":" + acpPort + "/mgmt/Superviser";

		// The home stub is loaded and constructed reflectively with the URL, then its no-argument
		// create method yields the Admin.
		Class homeClass = Class.forName("zenvizo.server.system.superviser.AdminHomeAcpStub");

		Class[] ct = { String.class };
		Constructor constructor = homeClass.getDeclaredConstructor(ct);

		Object[] param = { url };
		Object home = constructor.newInstance(param);
		if (home == null)
			return null;

		Method mt = homeClass.getDeclaredMethod("create", (Class[]) null);
		Admin admin = (Admin) mt.invoke(home, (Object[]) null);
		if (admin instanceof AcpEJBObject) {
			((AcpEJBObject) admin).setTimeout(5000);
		}

		// The session is prepared (debug on, login, admin check, role query) before the Admin is
		// handed to the caller.
		admin.setDebug(true);
		admin.setLogin(user, ipAddr);
		admin.isAdmin(user);

		admin.setServerCommand("get-roles:" + user);
		return admin;
	}
}
