package zenvizo.hub;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
}
