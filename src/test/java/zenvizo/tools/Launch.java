package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the tools from their start, zenvizo.util.ToolLauncher, in JVMs of their own, in a work folder with conf/. */
public final class Launch {
	static File dir;

	public static synchronized File dir() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("tools").toFile();
			new File(dir, "conf").mkdirs();
		}
		return dir;
	}

	public static ProcessBuilder builder(String... args) throws Exception {
		return builder(System.getProperty("java.class.path"), dir(), args);
	}

	static ProcessBuilder builder(String cp, File home, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dzenvizo.home=" + home,
				"-Dzenvizo.base=" + dir(), "-cp", cp, "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		// a -D first argument goes to the JVM, after (so over) the settings above
		if (args[0].startsWith("-D")) cmd.add(cmd.indexOf("zenvizo.util.ToolLauncher"), cmd.remove(cmd.lastIndexOf(args[0])));
		return new ProcessBuilder(cmd).directory(dir()).redirectErrorStream(true);
	}

	/** The tool's output and errors, once it has ended (a minute at most). */
	public static String run(String... args) throws Exception {
		return runIn("", args);
	}

	/** The same, with that text on the tool's standard input. */
	public static String runIn(String stdin, String... args) throws Exception {
		return output(builder(args).start(), stdin);
	}

	static String output(final Process p, String stdin) throws Exception {
		p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread() {
			public void run() {
				try {
					InputStream is = p.getInputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = is.read(buf)) > 0;) synchronized (out) { out.write(buf, 0, n); }
				} catch (java.io.IOException e) {
					// the process was ended
				}
			}
		};
		reader.start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		reader.join(5000);
		synchronized (out) { return new String(out.toByteArray(), StandardCharsets.UTF_8); }
	}

	/**
	 * As installed: only the launcher's classes on the class path, the tools and their libraries in
	 * ${zenvizo.home}/classes and lib, loaded by the client class loader (a URLClassLoader).
	 */
	public static String runInstalled(String... args) throws Exception {
		File home = new File(dir(), "home"), boot = new File(dir(), "boot");
		if (!home.exists()) {
			new File(home, "lib").mkdirs();
			for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
				File f = new File(e).getAbsoluteFile();
				if (f.isFile() && !new File(home, "lib/" + f.getName()).exists()) Files.createSymbolicLink(new File(home, "lib/" + f.getName()).toPath(), f.toPath());
				if (!new File(f, "zenvizo/util/ToolLauncher.class").isFile()) continue;
				Files.createSymbolicLink(new File(home, "classes").toPath(), f.toPath());
				for (String c : new String[] { "util/ToolLauncher", "util/ToolThread", "util/FileComparator", "server/ClassLoaderFactory" }) {
					new File(boot, "zenvizo/" + c).getParentFile().mkdirs();
					for (File k : new File(f, "zenvizo/" + c).getParentFile().listFiles())
						if (k.getName().startsWith(new File(c).getName())) Files.copy(k.toPath(), new File(boot, "zenvizo/" + c).toPath().resolveSibling(k.getName()));
				}
			}
		}
		return output(builder(boot.getPath(), home, args).start(), "");
	}

	/** A server tool started in the background, its output in a log file; ready once the port answers. */
	public static Process start(int port, String... args) throws Exception {
		Process p = builder(args).redirectOutput(new File(dir(), "server-" + port + ".log")).start();
		if (listening(port)) return p;
		p.destroyForcibly();
		throw new IllegalStateException(args[0] + " not listening on " + port + " : " + log(port));
	}

	/** whether something listens on the port within 10 s */
	public static boolean listening(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", port).close();
				return true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		return false;
	}

	public static String log(int port) throws Exception {
		return new String(Files.readAllBytes(new File(dir(), "server-" + port + ".log").toPath()), StandardCharsets.UTF_8);
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static File write(String name, String content) throws Exception {
		File f = new File(dir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A Debian smbd of its own on the port of 127.0.0.1 (SMB2/3), sharing NAME/share as "docs" to root with the password. */
	public static Process smbd(String name, int port, String pass) throws Exception {
		File d = new File(dir(), name);
		new File(d, "share").mkdirs();
		File conf = write(name + "/smb.conf", "[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n"
				+ "load printers = no\ndisable spoolss = yes\nprivate dir = " + d + "\nlock directory = " + d + "\nstate directory = " + d
				+ "\ncache directory = " + d + "\npid directory = " + d + "\n[docs]\npath = " + d + "/share\nread only = no\n");
		Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").start();
		pw.getOutputStream().write((pass + "\n" + pass + "\n").getBytes());
		pw.getOutputStream().close();
		pw.waitFor();
		Process smbd = new ProcessBuilder("smbd", "-F", "-s", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(d, "smbd.log")).start();
		if (listening(port)) return smbd;
		smbd.destroy();
		throw new IllegalStateException("smbd not listening on " + port + " : " + read(new File(d, "smbd.log")));
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** a JKS key store (password "secret", key "srv" for CN=localhost) made once by keytool */
	public static synchronized File keystore() throws Exception {
		File ks = new File(dir(), "test.jks");
		if (!ks.exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore",
					ks.getPath(), "-storepass", "secret", "-keypass", "secret", "-storetype", "JKS").start().waitFor();
		return ks;
	}
}
