package zenvizo.mssante;

import zenvizo.tools.JeeboxChecker;
import zenvizo.tools.SshAbstractCommand;
import zenvizo.tools.sshd.SshServer;
import zenvizo.util.StringUtility;

/**
 * The MSSante admin command of the SSH server: "mss-listall:c1,c2", "mss-update:...",
 * "mss-cleanup:..." and "mss-jbxlog:..." run that action on each named jeebox client through
 * JeeboxChecker and answer one "name : result" line per client.
 */
public class SshAdmin extends SshAbstractCommand {

	public SshAdmin(String command, SshServer sshServer) {
		super(command, sshServer);
	}

	@Override
	public String executeCommand(String cmd) {
		if (cmd == null || !cmd.startsWith("mss-")) return "ERR unknown command '" + cmd + "'";
		int sep = cmd.indexOf(':');
		String what = sep > 0 ? cmd.substring(4, sep) : cmd.substring(4);
		if (sep < 0 || StringUtility.isEmpty(cmd.substring(sep + 1))) return "ERR no jeebox client given";
		String[] lines = new JeeboxChecker().processJeebox(StringUtility.toArray(cmd.substring(sep + 1), ","), what);
		return String.join("\n", lines);
	}
}
