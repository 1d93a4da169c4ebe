package zenvizo.transform;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** BaseTransformer's main runs a mapping that TransformerGenerator wrote and compiled, on a bean read from a file. */
public class BaseTransformerTest
{
	static String run(File dir, String cp, String... args) throws Exception
	{
		String[] cmd = new String[args.length + 7];
		System.arraycopy(new String[] {System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dzenvizo.home=" + dir,
				"-Dzenvizo.base=" + dir, "zenvizo.util.ToolLauncher"}, 0, cmd, 0, 6);
		System.arraycopy(args, 0, cmd, 6, args.length);
		cmd[cmd.length - 1] = "--nodemon";
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		byte[] out = org.apache.commons.io.IOUtils.toByteArray(p.getInputStream());
		p.waitFor(60, TimeUnit.SECONDS);
		return new String(out, "UTF-8");
	}

	@Test
	public void runsAGeneratedMappingOnABeanFile() throws Exception
	{
		File dir = Files.createTempDirectory("basetransformer").toFile();
		new File(dir, "conf").mkdirs();
		Files.write(new File(dir, "tdef.xml").toPath(), ("<transformer-definition><key>demo</key><name>envcopy</name>"
				+ "<source>bean@in.xml</source><source-type>bean@zenvizo.server.deploy.EnvEntry</source-type>"
				+ "<destination>out</destination><destination-type>bean@zenvizo.server.deploy.EnvEntry</destination-type>"
				+ "<mapping><name>m1</name><data-mapping>true</data-mapping><src-name>bean@in.xml</src-name><src-xpath>envEntryName</src-xpath>"
				+ "<dst-name>out</dst-name><dst-xpath>envEntryValue</dst-xpath></mapping></transformer-definition>").getBytes());
		Files.write(new File(dir, "in.xml").toPath(), "<env-entry><env-entry-name>maxItems</env-entry-name></env-entry>".getBytes());
		String cp = System.getProperty("java.class.path");
		run(dir, cp, "zenvizo.transform.TransformerGenerator", "tdef.xml");
		String out = run(dir, cp + File.pathSeparator + new File(dir, "mapper"), "zenvizo.transform.BaseTransformer", "tdef.xml");
		assertTrue(out, out.contains("<envEntryValue>maxItems</envEntryValue>"));
		out = run(dir, cp, "zenvizo.transform.BaseTransformer", "missing.xml");
		assertTrue(out, out.contains("NoSuchFileException: missing.xml"));
	}
}
