package zenvizo.tools;

import java.util.Properties;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.SshDomainProxy;

/**
 * The admin command of the SSH server's exec channel: answers the clients' "ping" with "OK", runs
 * the server commands that getServerSupportedCommand() lists, records the operations that jeebox
 * clients report ("keep-alive:", "mail", "add-fwd:" ...) and closes a client's ssh-domain-proxy.
 */
public class SshAdminCommand extends SshAbstractCommand {

	/** Packages where a thread class given without package ("class=SmtpServer") is looked up. */
	static final String[] aliasPackages = { "zenvizo.tools", "zenvizo.hub", "zenvizo.mssante", "zenvizo.mssante.smtp" };

	public SshAdminCommand() {
		super(null, false);
	}

	public SshAdminCommand(String command, Sshd sshServer) {
		super(command, sshServer);
	}

	/** Replaces a "class" value given without package by the class of that name in aliasPackages. */
	public void processAliases(Properties p) {
		String c = p.getProperty("class");
		if (c == null || c.indexOf('.') >= 0) return;
		for (String pkg : aliasPackages) {
			try {
				Class.forName(pkg + "." + c);
				p.setProperty("class", pkg + "." + c);
				return;
			} catch (ClassNotFoundException e) {
			}
		}
	}

	private String username() {
		return serverSession == null ? null : serverSession.getUsername();
	}

	@Override
	public String executeCommand(String cmd) {
		if (cmd == null) return "ERR no command";
		String op = cmd, param = null;
		int sep = cmd.indexOf(':');
		if (sep > 0) {
			op = cmd.substring(0, sep);
			param = cmd.substring(sep + 1);
		}
		if ("ping".equals(op)) return "OK";
		if ("stop-ssh-domain-proxy".equals(op)) {
			SshDomainProxy sdp = Manager.getInstance().getDomainManager().getSshDomainProxyByJeeboxClient(clientIpAddress, username());
			if (sdp == null) return "ERR no ssh-domain-proxy for " + username() + "@" + clientIpAddress;
			sdp.setConnected(false);
			sdp.setSshTunnel(null);
			return "OK";
		}
		if ("keep-alive".equals(op) || "mail".equals(op) || op.startsWith("add-fwd") || op.startsWith("del-fwd")) {
			sshServer.notifyOperation(clientIpAddress, username(), op, param);
			return "OK";
		}
		if ("getServerStatus".equals(op)) return sshServer.getServerStatus();
		if ("getServerSupportedCommand".equals(op)) return sshServer.getServerSupportedCommand();
		if ("getServerLogList".equals(op)) return sshServer.getServerLogList();
		if ("getServerParameters".equals(op)) return sshServer.getServerParameters();
		if ("getConnectedUsers".equals(op)) return String.valueOf(sshServer.getConnectedUsers().keySet());
		if ("getBannedIpAddress".equals(op)) return sshServer.getBannedIpAddress();
		if ("reloadUsers".equals(op)) {
			sshServer.reloadUsers();
			return "OK";
		}
		if ("reloadWhiteList".equals(op)) {
			sshServer.reloadWhiteList();
			return "OK";
		}
		if ("enableLog4jDebug".equals(op)) {
			sshServer.enableLog4jDebug();
			return "OK";
		}
		if ("disableLog4jDebug".equals(op)) {
			sshServer.disableLog4jDebug();
			return "OK";
		}
		if ("enableSftp".equals(op)) {
			sshServer.enableSftp();
			return "OK";
		}
		if ("disableSftp".equals(op)) {
			sshServer.disableSftp();
			return "OK";
		}
		if ("enableForwarding".equals(op)) {
			sshServer.enableForwarding();
			return "OK";
		}
		if ("disableForwarding".equals(op)) {
			sshServer.disableForwarding();
			return "OK";
		}
		return "ERR unknown command '" + op + "'";
	}
}
