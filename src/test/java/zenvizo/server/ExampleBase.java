package zenvizo.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A copy of the example base folder's conf/ in a temporary folder, for one test run; its server.xml
 * names a free port for the RMI registry of the administration services.
 */
final class ExampleBase
{
	static File copy() throws IOException
	{
		File base = Files.createTempDirectory("zenvizo-base").toFile();
		File conf = new File(base, "conf");
		conf.mkdirs();
		for (File f : new File("base/conf").listFiles())
		{
			Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File xml = new File(conf, "server.xml");
		String s = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		Files.write(xml.toPath(), s.replace("21099", Integer.toString(freePort())).replace(">4000<", ">" + freePort() + "<").getBytes(StandardCharsets.UTF_8));
		return base;
	}

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static ProcessBuilder java(File base, String... args)
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(base).redirectErrorStream(true);
	}

	/** The server started by its start class (BootStrap, BootWrapped) on base, once it has printed its logo. */
	static Process start(File base, String main) throws IOException
	{
		Process p = java(base, main).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder text = new StringBuilder();
		for (String line; (line = out.readLine()) != null;)
		{
			text.append(line).append('\n');
			if (line.contains("Zenvizo integration server"))
			{
				Thread drain = new Thread(() -> {
					try
					{
						while (out.readLine() != null);
					}
					catch (IOException e)
					{
						// the server ended
					}
				});
				drain.setDaemon(true);
				drain.start();
				return p;
			}
		}
		throw new IllegalStateException("server not started: " + text);
	}

	/** A tool run through ToolLauncher on base (-D options first): its output, once it has ended. */
	static String tool(File base, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		int i = 0;
		while (args[i].startsWith("-D")) cmd.add(args[i++]);
		cmd.add("zenvizo.util.ToolLauncher");
		cmd.addAll(Arrays.asList(args).subList(i, args.length));
		Process p = java(base, cmd.toArray(new String[0])).start();
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
		if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
