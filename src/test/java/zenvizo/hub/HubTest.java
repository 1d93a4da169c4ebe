package zenvizo.hub;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import zenvizo.tools.Launch;

/** The hub's jobs that are in the build, run through ToolLauncher. */
public class HubTest {

	@Test
	public void installerWritesTheServiceFilesAndASampleConfiguration() throws Exception {
		File home = new File(Launch.dir(), "hub-home");
		Path templates = Paths.get("002_zenvizo/home");
		try (Stream<Path> s = Files.walk(templates)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path d = home.toPath().resolve(templates.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(d);
				else Files.copy(p, d);
			}
		}
		Launch.run("zenvizo.hub.JeeboxHubInstaller", "-h", home.getPath(), "-u", "hubuser", "-j", "/opt/java", "-nomss");
		String wrapper = Launch.read(new File(home, "conf/wrapper.conf"));
		assertTrue(wrapper, wrapper.contains("wrapper.java.command=/opt/java/bin/java") && wrapper.contains("@MAIN_CLASS@") == false
				&& wrapper.contains("wrapper.app.parameter.1=zenvizo.hub.JeeboxHub"));
		assertTrue(Launch.read(new File(home, "bin/jbxd.sh")).contains("home=\"" + home.getPath() + "\""));
		assertTrue(Launch.read(new File(home, "conf/jeebox-hub.properties")).contains("manager=zenvizo.hub.SftpJeeboxManager"));
		File empty = new File(Launch.dir(), "hub-empty");
		new File(empty, "conf").mkdirs();
		String out = Launch.run("zenvizo.hub.JeeboxHubInstaller", "-h", empty.getPath(), "-nomss");
		assertTrue(out, out.contains("wrapper-orig.conf (No such file or directory)"));
	}

	/** JeeboxHub started through ToolLauncher on the given agents' lines (no manager, no public-IP check), its output in NAME.log. */
	static Process hub(String name, String agents) throws Exception {
		File prop = Launch.write(name + ".properties", "manager=none\nsystem.JEEBOX_IGNORE_CHECK_IP=true\npollingDelay=1s\n" + agents);
		ProcessBuilder pb = Launch.builder("zenvizo.hub.JeeboxHub", "-prop", prop.getPath()).redirectOutput(new File(Launch.dir(), name + ".log"));
		pb.command().add(1, "-DJEEBOX_IGNORE_DL_IGC_TS=true"); // no trust store download from the vendor's site
		return pb.start();
	}

	/** waits up to 15 s for the condition, then stops the processes */
	static void until(java.util.function.BooleanSupplier done, Process... stop) throws Exception {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
		for (Process p : stop) p.destroyForcibly();
	}

	@Test
	public void ftpReceiverFetchesFilesButNotRemoteSubFolders() throws Exception {
		File d = Launch.dir(), root = new File(d, "rcv-ftp-root"), in = new File(d, "rcv-in");
		new File(root, "upload").mkdirs();
		Launch.write("rcv-ftp-root/r.txt", "fetch me");
		int port = Launch.freePort();
		File conf = Launch.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process ftpd = Launch.start(port, "zenvizo.tools.ftpd.Server", "-p", "" + port, "-f", conf.getPath(), "-d", root.getPath(), "-anonymous");
		Process hub = hub("hub-rcv", "ftp-rcv.dirname=" + in + "\nftp-rcv.host=localhost\nftp-rcv.port=" + port + "\nftp-rcv.user=anonymous\nftp-rcv.password=hub@localhost\n");
		until(() -> new File(in, "r.txt").exists() && !new File(root, "r.txt").exists());
		Thread.sleep(500); // the rest of that poll
		hub.destroyForcibly();
		ftpd.destroyForcibly();
		assertTrue(Launch.read(new File(d, "hub-rcv.log")), Launch.read(new File(in, "r.txt")).equals("fetch me") && Arrays.equals(new String[] { "r.txt" }, in.list()));
	}

	@Test
	public void hubCopiesAFileAndSendsOneToTheFtpServer() throws Exception {
		File d = Launch.dir(), ftpRoot = new File(d, "hub-ftp-root");
		ftpRoot.mkdirs();
		int ftpPort = Launch.freePort();
		File conf = Launch.write("jftpd.properties", "log.priority=info\nlog.output=stderr\n");
		Process ftpd = Launch.start(ftpPort, "zenvizo.tools.ftpd.Server", "-p", "" + ftpPort, "-f", conf.getPath(), "-d", ftpRoot.getPath(), "-anonymous");
		Launch.write("hub/out/a.txt", "copy me");
		Launch.write("hub/ftp-out/f.txt", "send me");
		File prop = Launch.write("hub.properties", "manager=none\nsystem.JEEBOX_IGNORE_CHECK_IP=true\npollingDelay=1s\n"
				+ "copy.class=FileSender\ncopy.dirname=" + d + "/hub/out\ncopy.output=" + d + "/hub/copy\n"
				+ "ftp-snd.dirname=" + d + "/hub/ftp-out\nftp-snd.host=localhost\nftp-snd.port=" + ftpPort
				+ "\nftp-snd.user=anonymous\nftp-snd.password=hub@localhost\nftp-snd.remoteDir=in\nftp-snd.createDirectory=true\n");
		ProcessBuilder pb = Launch.builder("zenvizo.hub.JeeboxHub", "-prop", prop.getPath()).redirectOutput(new File(d, "hub.log"));
		pb.command().add(1, "-DJEEBOX_IGNORE_DL_IGC_TS=true"); // no trust store download from the vendor's site
		Process hub = pb.start();
		File copied = new File(d, "hub/copy/a.txt"), sent = new File(ftpRoot, "in/f.txt"), toSend = new File(d, "hub/ftp-out/f.txt");
		for (int i = 0; i < 150 && !(copied.exists() && !toSend.exists()); i++) Thread.sleep(100);
		hub.destroyForcibly();
		ftpd.destroyForcibly();
		assertTrue(Launch.read(new File(d, "hub.log")), copied.exists() && !toSend.exists() && Launch.read(sent).equals("send me"));
		String out = Launch.run("zenvizo.hub.JeeboxHub", "-prop", new File(d, "nothere.properties").getPath());
		assertTrue(out, out.contains("nothere.properties' not found - exiting"));
	}
}
