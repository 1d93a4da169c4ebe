package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The LDAP tools through ToolLauncher against a Debian slapd of their own on a free port (tree dc=hub,dc=local, rootdn cn=admin / secret). */
public class LdapToolsTest {
	static Process slapd;
	static String url;

	@BeforeClass
	public static void startSlapd() throws Exception {
		File d = new File(Launch.dir(), "ldap");
		new File(d, "db").mkdirs();
		File conf = Launch.write("ldap/slapd.conf", "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
				+ "include /etc/ldap/schema/inetorgperson.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nmaxsize 10485760\n"
				+ "suffix \"dc=hub,dc=local\"\nrootdn \"cn=admin,dc=hub,dc=local\"\nrootpw secret\ndirectory " + d + "/db\n");
		File ldif = Launch.write("ldap/init.ldif", "dn: dc=hub,dc=local\nobjectClass: dcObject\nobjectClass: organization\no: hub\ndc: hub\n\n"
				+ "dn: ou=Users,dc=hub,dc=local\nobjectClass: organizationalUnit\nou: Users\n\n"
				+ "dn: cn=john sample,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: john sample\nsn: sample\nmail: john@hub.local\n");
		new ProcessBuilder("slapadd", "-f", conf.getPath(), "-l", ldif.getPath()).start().waitFor();
		int port = Launch.freePort();
		url = "ldap://localhost:" + port;
		slapd = new ProcessBuilder("slapd", "-d", "0", "-f", conf.getPath(), "-h", "ldap://127.0.0.1:" + port + "/").redirectErrorStream(true)
				.redirectOutput(new File(d, "slapd.log")).start();
		Launch.listening(port);
	}

	@AfterClass
	public static void stopSlapd() {
		slapd.destroy();
	}

	/** the tool run standalone (no server: its LDAP client connects directly) */
	static String standalone(String... args) throws Exception {
		ProcessBuilder pb = Launch.builder(args);
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void adTestAndLdapReadTheDirectory() throws Exception {
		String port = url.substring(url.lastIndexOf(':') + 1);
		NetToolsTest.has(Launch.run("zenvizo.tools.ADTest", "-h", "localhost", "-P", port, "-dc", "dc=hub,dc=local", "-r", "cn=john sample,ou=Users"), "mail: john@hub.local");
		NetToolsTest.has(Launch.run("zenvizo.tools.ADTest", "-h", "localhost", "-P", port, "-dc", "dc=hub,dc=local", "-r", "cn=nobody,ou=Users"), "error code 32 - No Such Object");
		NetToolsTest.has(Launch.run("zenvizo.tools.Ldap", "-url", url, "-u", "noauth", "-dc", "dc=hub,dc=local", "-o", "list", "-p1", "ou=Users"), "cn = john sample");
	}

	@Test
	public void ldapUpdateAndLdapPoolLoadLdifFiles() throws Exception {
		String anne = "dn: cn=anne hub,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: anne hub\nsn: hub\n";
		File ldif = Launch.write("people.ldif", anne); // LdapUpdate deletes it once loaded
		String[] login = { "-url", url, "-u", "cn=admin,dc=hub,dc=local", "-p", "secret", "-b", "dc=hub,dc=local", "-filter", "(cn=nobody)" };
		NetToolsTest.has(standalone(SshServerTest.cat(new String[] { "zenvizo.tools.LdapUpdate", "-f", ldif.getPath() }, login)), "LdapUpdate: 1/1 records added");
		Launch.write("ldap-pool/add_1.ldif", "dn: cn=zoe pool,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: zoe pool\nsn: pool\n");
		File prop = Launch.write("pool.properties", "url=" + url + "\nuser=cn=admin,dc=hub,dc=local\npassword=secret\nbaseDN=dc=hub,dc=local\ndirectory="
				+ Launch.dir() + "/ldap-pool\n");
		ProcessBuilder pb = Launch.builder("zenvizo.tools.LdapPool", "-prop", prop.getPath());
		pb.command().add(1, "-Dzenvizo.connector.standalone=true");
		Process pool = pb.start();
		File queued = new File(Launch.dir(), "ldap-pool/add_1.ldif");
		for (int i = 0; i < 100 && queued.exists(); i++) Thread.sleep(100);
		pool.destroy();
		String list = Launch.run("zenvizo.tools.Ldap", "-url", url, "-u", "noauth", "-dc", "dc=hub,dc=local", "-o", "list", "-p1", "ou=Users");
		assertTrue(list, list.contains("cn = anne hub") && list.contains("cn = zoe pool") && !new File(Launch.dir(), "ldap-pool/backup/add_1.ldif").exists());
		Launch.write("people.ldif", "dn: cn=bea hub,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: bea hub\nsn hub\n"); // a line without its colon
		login[9] = "(cn=anne hub)";
		NetToolsTest.has(standalone(SshServerTest.cat(new String[] { "zenvizo.tools.LdapUpdate", "-f", ldif.getPath() }, login)), "LdapUpdate: error");
		NetToolsTest.has(Launch.run("zenvizo.tools.Ldap", "-url", url, "-u", "noauth", "-dc", "dc=hub,dc=local", "-o", "list", "-p1", "ou=Users"), "cn = anne hub");
		login[5] = "wrong";
		Launch.write("people.ldif", anne);
		NetToolsTest.has(standalone(SshServerTest.cat(new String[] { "zenvizo.tools.LdapUpdate", "-f", ldif.getPath() }, login)), "error code 49 - Invalid Credentials");
	}

	/** a local gzipped LDIF is loaded from its uncompressed copy and stays where it was */
	@Test
	public void ldapUpdateKeepsALocalGzippedLdif() throws Exception {
		File gz = new File(Launch.dir(), "staff.ldif.gz");
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz))) {
			out.write("dn: cn=bob gz,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: bob gz\nsn: gz\n".getBytes("UTF-8"));
		}
		NetToolsTest.has(standalone("zenvizo.tools.LdapUpdate", "-f", gz.getName(), "-url", url, "-u", "cn=admin,dc=hub,dc=local", "-p", "secret", "-b",
				"dc=hub,dc=local", "-filter", "(cn=nobody)"), "LdapUpdate: 1/1 records added");
		assertTrue(gz.exists());
	}

	/** LdapServer on an instance that the served distribution's setup prepares on free ports (its first start makes the admin certificates) */
	@Test
	public void ldapServerConsoleServesItsInstance() throws Exception {
		File dj = new File(Launch.dir(), "opendj");
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			if (e.endsWith("opendj-server-legacy-5.0.3.jar")) try (ZipFile z = new ZipFile(e.replace(".jar", ".zip"))) { // the pom's zip, beside the jar
				for (ZipEntry en : Collections.list(z.entries())) {
					File f = new File(Launch.dir(), en.getName());
					if (en.isDirectory()) f.mkdirs();
					else Files.copy(z.getInputStream(en), f.toPath());
					f.setExecutable(true);
				}
			}
		int port = Launch.freePort();
		File ldif = Launch.write("opendj.ldif", "dn: dc=hub,dc=local\nobjectClass: domain\ndc: hub\n\ndn: ou=Users,dc=hub,dc=local\nobjectClass: organizationalUnit\nou: Users\n\n"
				+ "dn: cn=john sample,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: john sample\nsn: sample\nmail: john@hub.local\n");
		assertEquals(0, new ProcessBuilder(dj + "/setup", "-i", "-n", "-p", "" + port, "--adminConnectorPort", "" + Launch.freePort(), "-D", "cn=Directory Manager", "-w",
				"secret", "-b", "dc=hub,dc=local", "-l", ldif.getPath(), "--acceptLicense").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(dj + "/bin/stop-ds").inheritIO().start().waitFor());
		Process ldapd = Launch.builder("-Dzenvizo.connector.standalone=true", "zenvizo.tools.LdapServer", dj.getPath()).start();
		for (int i = 0; i < 6 && !Launch.listening(port); i++);
		File anne = Launch.write("anne.ldif", "dn: cn=anne hub,ou=Users,dc=hub,dc=local\nobjectClass: inetOrgPerson\ncn: anne hub\nsn: hub\nmail: anne@hub.local\n");
		NetToolsTest.has(standalone("zenvizo.tools.LdapUpdate", "-f", anne.getPath(), "-url", "ldap://localhost:" + port, "-u", "cn=Directory Manager", "-p", "secret", "-b",
				"dc=hub,dc=local", "-filter", "(cn=nobody)"), "LdapUpdate: 1/1 records added");
		String out = Launch.output(ldapd, "status\nsearch ou=Users (objectClass=*) cn,mail\nsearch dc=nowhere (objectClass=*) cn\nq\n");
		for (String s : new String[] { "server status : LDAP server started on port " + port + " using baseDN : dc=hub,dc=local", "mail: john@hub.local",
				"cn: anne hub", "<pas de résultat>", "The Directory Server is now stopped" })
			assertTrue(out, out.contains(s));
	}
}
