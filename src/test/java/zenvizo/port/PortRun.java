package zenvizo.port;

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

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessContext;
import zenvizo.server.Manager;

/** Runs a main of part 003 from its start, zenvizo.util.ToolLauncher, in a JVM of its own. */
public final class PortRun {
	static File base;

	public static synchronized File base() throws Exception {
		if (base == null) {
			base = Files.createTempDirectory("portbase").toFile();
			new File(base, "conf").mkdirs();
		}
		return base;
	}

	/** The tool's standard output and error, merged. */
	public static String run(String... args) throws Exception {
		return runCp(System.getProperty("java.class.path"), args);
	}

	/**
	 * Runs without the jars whose name holds the given text: cxf-tools-wsdlto-frontend-jaxws ships a
	 * META-INF/jax-ws-catalog.xml (rewritePrefix "classpath:") that the JAX-WS RI client refuses.
	 */
	public static String runWithout(String jar, String... args) throws Exception {
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!e.contains(jar))
				cp.append(e).append(File.pathSeparator);
		return runCp(cp.toString(), args);
	}

	static ProcessBuilder builder(String cp, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dzenvizo.home=" + base(), "-Dzenvizo.base=" + base(), "-cp", cp, "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base()).redirectErrorStream(true);
	}

	/** A server tool (the peer of a port) started in the background; ready once its port answers. */
	public static Process start(int port, String... args) throws Exception {
		ProcessBuilder pb = builder(System.getProperty("java.class.path"), args);
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process p = pb.redirectOutput(new File(base(), "server-" + port + ".log")).start();
		for (int i = 0; i < 100 && port > 0; i++) {
			try {
				new Socket("localhost", port).close();
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		if (port == 0)
			return p;
		p.destroyForcibly();
		throw new IllegalStateException(args[0] + " not listening on " + port);
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Runs a main that reads its commands from the standard input. */
	public static String runWithInput(String input, String... args) throws Exception {
		return runCp(System.getProperty("java.class.path"), input, args);
	}

	static String runCp(String cp, String... args) throws Exception {
		return runCp(cp, "", args);
	}

	static String runCp(String cp, String input, String... args) throws Exception {
		Process p = builder(cp, args).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;)
			out.write(buf, 0, n);
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * The server's services that the ports use in a process (its lock factory, zenvizo.base), from the
	 * Manager started on a copy of base/conf, as the server tests do.
	 */
	public static void server() throws Exception {
		if (System.getProperty("zenvizo.base") == null) {
			File b = Files.createTempDirectory("portsbase").toFile();
			new File(b, "conf").mkdirs();
			for (File f : new File("base/conf").listFiles())
				if (f.isFile())
					Files.copy(f.toPath(), new File(b, "conf/" + f.getName()).toPath());
			System.setProperty("zenvizo.base", b.getPath());
		}
		Manager.getInstance();
	}

	/**
	 * A java port as a process's generated invoke reaches it: the provider of "java:" + class from
	 * ProcessContext.getProvider, then GenUtility.configure with the port's properties (name=value).
	 */
	public static Object provider(String cls, String... props) throws Exception {
		ProcessContext context = new ProcessContext();
		context.setClassLoader(PortRun.class.getClassLoader());
		Object target = context.getProvider("p", "java:" + cls);
		String[] names = new String[props.length + 2], values = new String[props.length + 2];
		names[0] = "portName";
		values[0] = "p";
		names[1] = "activityName";
		values[1] = "invoke";
		for (int i = 0; i < props.length; i++) {
			names[i + 2] = props[i].substring(0, props[i].indexOf('='));
			values[i + 2] = props[i].substring(props[i].indexOf('=') + 1);
		}
		GenUtility.configure(target, names, values);
		return target;
	}

	public static File write(String name, String content) throws Exception {
		File f = new File(base(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
