package zenvizo.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A copy of the example base folder's conf/ in a temporary folder, for one test run. */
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
		return base;
	}
}
