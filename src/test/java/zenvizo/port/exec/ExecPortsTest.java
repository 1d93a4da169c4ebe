package zenvizo.port.exec;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import zenvizo.port.PortRun;

/** The exec ports from their mains: a local command, and a command run over SSH on tools.sshd.SshServer. */
public class ExecPortsTest {

	@Test
	public void systemExecute() throws Exception {
		String out = PortRun.runStandalone("zenvizo.port.exec.SystemExecute", "-exe", "/bin/echo", "-par", "hello,world");
		assertTrue(out, out.contains("Exit value=0") && out.contains("Stdout=[hello world") && out.contains("Status=OK"));
		out = PortRun.runStandalone("zenvizo.port.exec.SystemExecute", "-exe", "/bin/ls", "-par", "/nonexistent");
		assertTrue(out, out.contains("Exit value=2") && out.contains("Status=FAILED-EXIT-VALUE"));
	}

	@Test
	public void systemExecuteFeedsInputFile() throws Exception {
		PortRun.write("fruits.txt", "pear\napple\nfig\n");
		String out = PortRun.runStandalone("zenvizo.port.exec.SystemExecute", "-exe", "/usr/bin/sort", "-in", "fruits.txt");
		assertTrue(out, out.contains("Stdout=[apple\nfig\npear") && out.contains("Status=OK"));
	}

	/** In background mode the output is still read once the command has ended. */
	@Test
	public void systemExecuteInBackgroundKeepsTheOutput() throws Exception {
		String out = PortRun.runStandalone("zenvizo.port.exec.SystemExecute", "-exe", "/bin/echo", "-par", "hello,world", "-bg");
		assertTrue(out, out.contains("Stdout=[hello world") && out.contains("Status=OK"));
	}

	@Test
	public void remoteExecuteOverSsh() throws Exception {
		File base = PortRun.base();
		Files.copy(new File("base/conf/principals.xml").toPath(), new File(base, "conf/principals.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		int port = PortRun.freePort();
		PortRun.write("sshd.properties", "port=" + port + "\nhostKeyPath=" + base + "/hostkey.ser\ndefaultHomeDirectory=" + base
				+ "\nenablePasswordAuth=true\nexecEnabled=true\nuseSimpleExecutor=true\n");
		Process sshd = PortRun.start(port, "zenvizo.tools.sshd.SshServer", "-prop", "sshd.properties", "--nodemon");
		try {
			String ps = "-ps SshServer -h localhost -port " + port + " -proto ssh -u admin -p ";
			String out = PortRun.run(("zenvizo.port.exec.RemoteExecute " + ps + "admin-pass").split(" "));
			assertTrue(out, out.contains("<processes>") && out.contains("<bean-process>"));
			out = PortRun.runStandalone(("zenvizo.port.exec.RemoteExecute " + ps + "admin-pass").split(" "));
			assertTrue(out, out.contains("<processes>") && out.contains("<bean-process>"));
			out = PortRun.run(("zenvizo.port.exec.RemoteExecute " + ps + "wrong").split(" "));
			assertTrue(out, out.contains("JSchException") && !out.contains("<processes>"));
		} finally {
			sshd.destroyForcibly();
		}
	}
}
