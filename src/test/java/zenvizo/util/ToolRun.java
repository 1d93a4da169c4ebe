package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a tool from its start, zenvizo.util.ToolLauncher, in a JVM of its own on a base folder with conf/. */
final class ToolRun {
	static File base;

	static synchronized File base() throws Exception {
		if (base == null) {
			base = Files.createTempDirectory("toolbase").toFile();
			new File(base, "conf").mkdirs();
		}
		return base;
	}

	/** The tool's standard output and error, merged; leading -Dname=value arguments are system properties of its JVM. */
	static String runIn(String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dzenvizo.home=" + base(), "-Dzenvizo.base=" + base(), "-cp", System.getProperty("java.class.path"),
				"zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		for (int i = 0; args[i].startsWith("-D"); i++) cmd.add(1 + i, cmd.remove(cmd.size() - args.length + i));
		Process p = new ProcessBuilder(cmd).directory(base()).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static String run(String... args) throws Exception {
		return runIn(null, args);
	}

	static File write(String name, byte[] content) throws Exception {
		File f = new File(base(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	static File write(String name, String content) throws Exception {
		return write(name, content.getBytes(StandardCharsets.UTF_8));
	}
}
