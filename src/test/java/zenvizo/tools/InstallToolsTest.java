package zenvizo.tools;

import static org.junit.Assert.assertTrue;
import static zenvizo.tools.SqlToolsTest.has;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import zenvizo.server.deploy.DeployDescriptor;

/** Install, update and licence tools through ToolLauncher, on files made here, once with a mistake. */
public class InstallToolsTest {

	static File zip(String name, Object... entries) throws Exception {
		File f = new File(Launch.dir(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes("UTF-8"));
		}
		out.close();
		return f;
	}

	@Test
	public void explodeEarUnpacksTheWebModule() throws Exception {
		File war = zip("app.war", "index.html", "<html>hi</html>", "WEB-INF/web.xml", "<web-app/>");
		zip("app.ear", "META-INF/application.xml", "<application><display-name>app</display-name><module><web><web-uri>app.war</web-uri>"
				+ "<context-root>app</context-root></web></module></application>", "app.war", java.nio.file.Files.readAllBytes(war.toPath()));
		Launch.run("zenvizo.tools.ExplodeEar", "app.ear", "ear");
		has(Launch.read(new File(Launch.dir(), "ear/app/index.html")), "hi");
		assertTrue(!new File(Launch.dir(), "ear/app.war").exists());
		has(Launch.read(new File(Launch.dir(), "ear/META-INF/application.xml")), "<web-uri>app</web-uri>"); // names the folder, not the deleted war
		has(Launch.run("zenvizo.tools.ExplodeEar", "nothere.ear", "ear2"), "nothere.ear does not exists");
	}

	@Test
	public void checkJnlpCacheKeepsAnHttpJarLocally() throws Exception {
		int port = Launch.freePort();
		Launch.write("jnlp/lib.jar", "jar content");
		Process http = Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", "jnlp");
		try {
			has(Launch.run("zenvizo.tools.CheckJnlpCache", "local.jar:http://localhost:" + port + "/lib.jar"), "<local.jar:" + Launch.dir()
					+ "/cached-libs/lib.jar>");
			has(Launch.read(new File(Launch.dir(), "cached-libs/lib.jar")), "jar content");
			has(Launch.run("zenvizo.tools.CheckJnlpCache", "http://localhost:" + port + "/nothere.jar"), "FileNotFoundException");
		} finally {
			http.destroy();
		}
	}

	@Test
	public void restartJvmPrintsTheWrapperTrigger() throws Exception {
		// both runs at once (one base with the wrapper's RESTART filter, one without), a few seconds ahead
		String soon = new SimpleDateFormat("HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 4000));
		Launch.write("rj1/conf/wrapper.conf", "wrapper.filter.trigger.1=JVM-RESTART-REQUESTED\nwrapper.filter.action.1=RESTART\n");
		new File(Launch.dir(), "rj2/conf").mkdirs();
		Process with = Launch.builder("-Dzenvizo.base=" + Launch.dir() + "/rj1", "zenvizo.tools.RestartJvm", soon).start();
		Process without = Launch.builder("-Dzenvizo.base=" + Launch.dir() + "/rj2", "zenvizo.tools.RestartJvm", soon).start();
		has(Launch.output(with, ""), "RestartJvm: JVM will be restart ====");
		has(Launch.output(without, ""), "restart capacity disabled");
	}

	@Test
	public void restartJvmDoesNotRestartOnAMistypedTime() throws Exception {
		Launch.write("rj3/conf/wrapper.conf", "wrapper.filter.trigger.1=JVM-RESTART-REQUESTED\nwrapper.filter.action.1=RESTART\n");
		String out = Launch.run("-Dzenvizo.base=" + Launch.dir() + "/rj3", "zenvizo.tools.RestartJvm", "2h30");
		assertTrue(out, out.contains("RestartJvm: invalid restart time 2h30") && !out.contains("JVM will be restart"));
	}

	@Test
	public void jeeboxClientInstallerConfiguresTheHome() throws Exception {
		Launch.write("jci/conf/wrapper-orig.conf", "wrapper.java.command=@JAVA_HOME@/bin/java\nwrapper.app.parameter.1=@MAIN_CLASS@\n");
		Launch.write("jci/conf/jbxcli-orig.properties", "jeeboxHost=@ZENVIZO_HOST@\n");
		Launch.write("jci/bin/jeebox-client", "#!/bin/sh\nexec \"@JAVA_HOME@/bin/java\" -Dzenvizo.home=\"@ZENVIZO_HOME@\" @MAIN_CLASS@\n");
		Launch.write("jci/bin/jbxd.sh", "#!/bin/sh\n# @ZENVIZO_USER@\n");
		Launch.write("jci/bin/old.bat", "rem");
		String home = Launch.dir() + "/jci";
		Launch.run("zenvizo.tools.JeeboxClientInstaller", "-h", home, "-u", "jbx", "-j", "/opt/jdk", "-mss");
		has(Launch.read(new File(home, "conf/wrapper.conf")), "wrapper.app.parameter.1=zenvizo.tools.JeeboxClient");
		has(Launch.read(new File(home, "conf/jbxcli.properties")), "jeeboxHost=mssante.provider.example");
		has(Launch.read(new File(home, "bin/jeebox-client")), "exec \"/opt/jdk/bin/java\" -Dzenvizo.home=\"" + home + "\"");
		assertTrue(new File(home, "conf/id_dsa.pub").isFile() && new File(home, "bin/jeebox-client").canExecute() && !new File(home, "bin/old.bat").exists());
		new File(Launch.dir(), "jci2").mkdirs();
		has(Launch.run("zenvizo.tools.JeeboxClientInstaller", "-h", Launch.dir() + "/jci2"), "Error setting up file");
	}

	@Test
	public void prologueLicenceMakesNoKeyWithoutAValidRegister() throws Exception {
		String home = "-Duser.home=" + Launch.dir() + "/lic";
		has(Launch.run(home, "zenvizo.tools.PrologueLicence", "42", "Clinique"), "FileNotFoundException");
		File register = Launch.write("lic/licences.csv", "0;01/01/2020 10:00:00;X;1;abc;0000\n");
		has(Launch.run(home, "zenvizo.tools.PrologueLicence", "42", "Clinique"), "Line 1 has been tampered with!");
		assertTrue(Launch.read(register).equals("0;01/01/2020 10:00:00;X;1;abc;0000\n"));
	}

	@Test
	public void zenvizoUpdateUnpacksTheUpdateInTheHome() throws Exception {
		new File(Launch.dir(), "logs").mkdirs();
		zip("upd.zip", "lib/zenvizo-new.jar", "new jar");
		has(Launch.runIn("n\n", "zenvizo.tools.ZenvizoUpdate", "-z", "upd.zip"), "update aborted - exiting");
		assertTrue(!new File(Launch.dir(), "lib/zenvizo-new.jar").exists());
		has(Launch.run("zenvizo.tools.ZenvizoUpdate", "-f", "-z", "upd.zip"), "zenvizo-new.jar updated using zip entry lib/zenvizo-new.jar");
		has(Launch.read(new File(Launch.dir(), "lib/zenvizo-new.jar")), "new jar");
	}

	@Test
	public void serverUpgradeDownloadsANewerVersion() throws Exception {
		int port = Launch.freePort();
		String bean = "<ZenvizoVersionBean><zenvizoVersion>5.1</zenvizoVersion><version>%d</version></ZenvizoVersionBean>";
		Launch.write("upg/local.xml", String.format(bean, 3));
		Launch.write("upg/www/zenvizo-version.xml", String.format(bean, 4));
		zip("upg/www/zenvizo-update.zip", "lib/zenvizo-new.jar", "new jar");
		zip("upg/www/jbupdate.jar", "zenvizo/util/Nothing.txt", "x");
		Process http = Launch.start(port, "zenvizo.tools.HttpServer", "-p", "" + port, "-dir", "upg/www");
		try {
			String url = "http://localhost:" + port + "/";
			has(Launch.run("zenvizo.tools.ServerUpgrade", "-f", "upg/local.xml", "-url", url + "zenvizo-version.xml", "-zip", url + "zenvizo-update.zip", "-fc"),
					"upgrade installed - ready to restart");
			has(Launch.read(new File(Launch.dir(), "update/update.properties")), "class=zenvizo.util.JBUpdate");
			assertTrue(new File(Launch.dir(), "update/jbupdate.jar").isFile());
			Launch.write("upg/local.xml", String.format(bean, 3).replace("5.1", "4.0"));
			has(Launch.run("zenvizo.tools.ServerUpgrade", "-f", "upg/local.xml", "-url", url + "zenvizo-version.xml", "-fc"), "can't upgrade local major version 4.0");
			// an https url is taken as given, not appended to the support url (nothing listens on the port)
			has(Launch.run("zenvizo.tools.ServerUpgrade", "-f", "upg/local.xml", "-url", "https://localhost:" + Launch.freePort() + "/zenvizo-version.xml", "-fc"),
					"can't download version from support server : java.net.ConnectException");
		} finally {
			http.destroy();
		}
	}

	@Test
	public void generateLicenseIsRefusedByTheLicenceServer() throws Exception {
		File base = new File(Launch.dir(), "licbase");
		new File(base, "conf").mkdirs();
		for (File f : new File("base/conf").listFiles())
			if (f.isFile()) java.nio.file.Files.copy(f.toPath(), new File(base, "conf/" + f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		int port = Launch.freePort();
		File xml = new File(base, "conf/server.xml");
		java.nio.file.Files.write(xml.toPath(), Launch.read(xml).replace("21099", "" + port).replace(">4000<", ">0<").getBytes("UTF-8"));
		Launch.write("licbase/conf/license.xml", "<license-server-config><!--JavaClass zenvizo.license.LicenseServerConfig--><host-address>127.0.0.1</host-address>"
				+ "</license-server-config>");
		java.util.List<String> cmd = java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.home=" + base, "-Dzenvizo.base=" + base, "zenvizo.server.BootStrap");
		Process server = new ProcessBuilder(cmd).directory(base).redirectErrorStream(true).redirectOutput(new File(base, "server.out")).start();
		try {
			for (int i = 0; i < 300 && !Launch.read(new File(base, "server.out")).contains("started at"); i++) Thread.sleep(100);
			String lic = "-Dzenvizo.base=" + base;
			has(Launch.run(lic, "zenvizo.tools.GenerateLicense", "-f", "lic.xml", "-o", "add", "-n", "APP", "-u", "2", "-d", "01/01/2027"),
					"no licence server: licence /APP can't be made");
			has(Launch.read(new File(base, "conf/license.xml")), "<host-address>127.0.0.1</host-address></license-server-config>");
			has(Launch.run(lic, "zenvizo.tools.GenerateLicense", "-f", "lic.xml"), "usage: MakeLicense");
		} finally {
			server.destroy();
		}
	}

	/** a copy of the example application base/apps/FileCopy under the work folder */
	static File fileCopy(String dir) throws Exception {
		File app = new File(Launch.dir(), dir);
		for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) java.nio.file.Files.walk(new File("base/apps/FileCopy").toPath())::iterator) {
			File to = new File(app, new File("base/apps/FileCopy").toPath().relativize(p).toString());
			if (p.toFile().isDirectory()) to.mkdirs();
			else java.nio.file.Files.copy(p, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return app;
	}

	@Test
	public void websvcsSrvLeavesAnApplicationWithoutWebServices() throws Exception {
		File app = fileCopy("wss/FileCopy");
		String out = Launch.run("zenvizo.tools.WebsvcsSrv", app.getPath());
		has(out, "EnterpriseApplication 'FileCopy' contains 1 jars");
		has(out, "NO WEB-SVC DEPLOYMENT NEEDED for file:apps/FileCopy/fileCopyBpEjb");
	}

	/** FileCopy's session bean with a service-location, published in an AxisServlet hosted here (main names a fixed Axis home and port). */
	@Test
	public void websvcsSrvDeploysTheSessionBeanInAxis() throws Exception {
		File app = fileCopy("wsa/apps/FileCopy"), ea = new File(app, "META-INF/zenvizo-ea.xml");
		Launch.write("wsa/apps/FileCopy/META-INF/zenvizo-ea.xml", Launch.read(ea).replace("<wait-timeout>", "<service-location>http://localhost/axis/services/FileCopy</service-location><wait-timeout>"));
		final File jar = new File(Launch.dir(), "wsa/axis/webapps/axis/WEB-INF/lib/zenvizo-FileCopy-fileCopyBpEjb.jar");
		jar.getParentFile().mkdirs();
		new File(Launch.dir(), "wsa/conf").mkdirs();
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler(jetty, "/axis");
		ctx.setResourceBase(jar.getParentFile().getParentFile().getParent());
		ctx.addServlet(new ServletHolder(new AxisServlet() {
			ClassLoader loader;

			// as Tomcat's reload of /axis would: the client jar that WebsvcsSrv writes joins the class path
			public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
				if (loader == null && jar.exists()) loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
				if (loader != null) Thread.currentThread().setContextClassLoader(loader);
				super.service(req, res);
			}
		}), "/services/*");
		jetty.start();
		String url = "http://127.0.0.1:" + connector.getLocalPort() + "/axis/services/", base = DeployDescriptor.zenvizoBase;
		DeployDescriptor.zenvizoBase = new File(Launch.dir(), "wsa").getPath();
		try {
			WebsvcsSrv srv = new WebsvcsSrv();
			srv.setAxis(new File(Launch.dir(), "wsa/axis").getPath());
			srv.setAxisUrl(url);
			srv.setAxisAdminUrl(url + "AdminService");
			srv.deploy(app.getPath());
			String wsdd = Launch.read(new File(app, "fileCopyBpEjb/META-INF/wsdl/FileCopyEjb.wsdd"));
			has(wsdd, "value=\"fileCopy.FileCopyEjbWebService\"");
			has(wsdd, "<requestFlow>");
			has(new java.util.Scanner(new URL(url + "FileCopy?wsdl").openStream(), "UTF-8").useDelimiter("\\A").next(), "<wsdl:operation name=\"startWork\"");
		} finally {
			DeployDescriptor.zenvizoBase = base;
			jetty.stop();
		}
	}
}
