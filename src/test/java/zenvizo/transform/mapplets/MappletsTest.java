package zenvizo.transform.mapplets;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The system mapplets run from their start: SystemMappletManager -key K -name method with typed
 * parameters (-s1 string, -d1 double, ...), the mapplets' own mains, all through ToolLauncher.
 */
public class MappletsTest
{
	static File dir;

	static synchronized String run(String... args) throws Exception
	{
		if (dir == null)
		{
			dir = Files.createTempDirectory("mapplets").toFile();
			new File(dir, "conf").mkdirs();
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dzenvizo.home=" + dir, "-Dzenvizo.base=" + dir, "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		byte[] out = org.apache.commons.io.IOUtils.toByteArray(p.getInputStream());
		p.waitFor(60, TimeUnit.SECONDS);
		return new String(out, "UTF-8");
	}

	static String mapplet(String key, String name, String... params) throws Exception
	{
		List<String> a = new ArrayList<String>(Arrays.asList("zenvizo.transform.mapplets.SystemMappletManager", "-key", key, "-name", name));
		a.addAll(Arrays.asList(params));
		return run(a.toArray(new String[0]));
	}

	@Test
	public void convertToAscii() throws Exception
	{
		String out = mapplet("Convert", "toAscii", "-s1", "\u00c9lodie na\u00efve");
		assertTrue(out, out.contains("RES=Elodie naive"));
	}

	@Test
	public void logicalGreater() throws Exception
	{
		String out = mapplet("Logical", "greater", "-d1", "3", "-d2", "2.5");
		assertTrue(out, out.contains("RES=true"));
	}

	@Test
	public void mathAddAndAWrongArgumentType() throws Exception
	{
		String out = mapplet("Math", "add", "-d1", "1.5", "-d2", "2");
		assertTrue(out, out.contains("RES=3.5"));
		out = mapplet("Math", "add", "-s1", "x", "-s2", "y");
		assertTrue(out, out.contains("IllegalArgumentException: argument type mismatch"));
	}

	@Test
	public void mathMaxOfNegativeValues() throws Exception
	{
		String out = mapplet("Math", "max", "-d1", "-5");
		assertTrue(out, out.contains("RES=-5.0"));
	}

	@Test
	public void stringToUpperCaseAndItsMain() throws Exception
	{
		String out = mapplet("String", "toUpperCase", "-s1", "abc");
		assertTrue(out, out.contains("RES=ABC"));
		out = run("zenvizo.transform.mapplets.StringMapplet", "-c", "intToRoman", "-p1", "1994");
		assertTrue(out, out.contains("=MCMXCIV"));
	}

	@Test
	public void unitCelsiusToFahrenheit() throws Exception
	{
		String out = mapplet("Unit", "tempC2F", "-d1", "100");
		assertTrue(out, out.contains("RES=212.0"));
	}

	@Test
	public void hpnetMdnStatus() throws Exception
	{
		String out = mapplet("Hpnet", "getMDNStatus", "-s1", "automatic-action/MDN-sent-automatically; displayed");
		assertTrue(out, out.contains("RES=displayed"));
	}

	@Test
	public void validatorMainChecksAnEmail() throws Exception
	{
		String out = run("zenvizo.transform.mapplets.ValidatorMapplet", "email", "lab@example.org");
		assertTrue(out, out.contains("lab@example.org"));
		out = run("zenvizo.transform.mapplets.ValidatorMapplet", "email", "not-an-address");
		assertTrue(out, out.contains("IllegalArgumentException"));
	}

	@Test
	public void mapMainReadsAMappingTable() throws Exception
	{
		File db = new File(Files.createTempDirectory("mapdb").toFile(), "map");
		Connection c = DriverManager.getConnection("jdbc:h2:" + db, "sa", "");
		c.createStatement().execute("create table COUNTRY (CODE varchar(8), LABEL varchar(32))");
		c.createStatement().execute("insert into COUNTRY values ('FR', 'France')");
		c.close();
		String out = run("zenvizo.transform.mapplets.MapMapplet", "-d", "h2nosrv", "-b", db.getPath(), "-u", "sa", "-p", "",
				"-mapk", "FR", "-maptb", "COUNTRY", "-mapvcn", "LABEL", "-mapkcn", "CODE", "-mapbe", "error");
		assertTrue(out, out.contains("ret=[France]"));
	}
}
