package zenvizo.server;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.util.ToolLauncher;

/** ToolLauncher runs a tool of the build with its arguments. */
public class ToolLauncherTest
{
	@Test(timeout = 60000)
	public void runsToolWithArguments() throws Exception
	{
		File base = ExampleBase.copy();
		System.setProperty("zenvizo.home", base.getAbsolutePath());
		System.setProperty("zenvizo.base", base.getAbsolutePath());
		File dir = Files.createTempDirectory("tool").toFile();
		Files.write(new File(dir, "big").toPath(), new byte[300]);
		Files.write(new File(dir, "small").toPath(), new byte[3]);
		Files.write(new File(dir, "mid").toPath(), new byte[30]);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			// -m 5: by growing size
			ToolLauncher.main(new String[] { "zenvizo.util.FileComparator", "-f", dir.getAbsolutePath(), "-m", "5" });
		}
		finally
		{
			System.setErr(err);
		}
		String text = out.toString();
		assertTrue(text, text.contains("with size+ comparator : ----------------------\n0 : small\n1 : mid\n2 : big"));
	}
}
