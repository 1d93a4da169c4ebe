package zenvizo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/** The rules of zenvizo.util that the configuration of every part rests on. */
public class UtilRulesTest {
	@Test
	public void cipherRoundTripsAndRefusesOtherValues() {
		String c = Cipher.crypt("WL", "WLsecret");
		assertEquals("WLsecret", Cipher.decrypt("WL", c));
		for (String[] bad : new String[][] {{"WL", "plain password"}, {"JBX", c}, {"WL", c.substring(0, c.length() - 2) + "00"}}) {
			try {
				Cipher.decrypt(bad[0], bad[1]);
				fail("decrypted " + bad[1]);
			} catch (UnsupportedOperationException expected) { // what the callers catch to keep a plain password
			}
		}
	}

	@Test
	public void placeholdersSplittingAndDurations() {
		assertEquals(System.getProperty("user.home") + File.separator + "x ${none}", StringUtility.parseSystemProperty("${user.home}${/}x ${none}"));
		java.util.Properties general = new java.util.Properties();
		general.setProperty("aes-key", "k1");
		assertEquals("key=k1 $[none] " + File.separator, StringUtility.parseProperty("key=$[aes-key] $[none] ${/}", general));
		assertArrayEquals(new String[] {"a", "", "b"}, StringUtility.toArray("a,,b", ",", true));
		assertArrayEquals(new String[] {"a", "b"}, StringUtility.toArray("a,,b", ","));
		assertEquals(93600000L, DateUtil.parsePeriod("1d 2h"));
		assertEquals(0L, DateUtil.getDuration("soon"));
		try {
			DateUtil.parsePeriod("10x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void javaNamesGoToTheServerUnlessTheThreadBoundAContext() throws Exception {
		javax.naming.Context c = new ZenvizoSelectorContext(null, true);
		c.bind("java:comp/env/jdbc/rulesTest", "server");
		assertEquals("server", c.lookup("jdbc/rulesTest"));
		javax.naming.Context root = new org.apache.naming.NamingContext(new java.util.Hashtable<String, Object>(), "t");
		root.createSubcontext("comp").createSubcontext("env").bind("x", "bound");
		org.apache.naming.ContextBindings.bindContext(Thread.currentThread(), root);
		org.apache.naming.ContextBindings.bindThread(Thread.currentThread(), Thread.currentThread());
		try {
			assertEquals("bound", c.lookup("java:comp/env/x"));
		} finally {
			org.apache.naming.ContextBindings.unbindThread(Thread.currentThread(), Thread.currentThread());
		}
	}

	@Test
	public void hl7AckOkChecksLinkedFiles() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("ack").toFile();
		new File(dir, "doc.pdf").createNewFile();
		Hl7AckOk ack = new Hl7AckOk();
		ack.setCheckFile(true);
		String msg = "MSH|^~\\&|SND|FAC|RCV|FAC|20240101||ORU^R01|MSG0001|P|2.5\rOBX|1|RP|x||";
		String file = new File(dir, "m.hl7").getPath();
		assertEquals(true, new String(ack.buildResponse(msg + "doc.pdf\r", file, false)).contains("MSA|AA|MSG0001"));
		try {
			ack.buildResponse(msg + "missing.pdf\r", file, false);
			fail("missing linked file accepted");
		} catch (IllegalArgumentException expected) {
			assertEquals("file 'missing.pdf' not found", expected.getMessage());
		}
	}

	@Test
	public void propertiesBundleSavesAReaddedLocaleAndKeepsAFailedOneModified() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("bundle").toFile();
		PropertiesBundle b = new PropertiesBundle(dir, "msgs");
		java.util.Properties p = new java.util.Properties();
		p.setProperty("k", "v");
		b.addProperties(java.util.Locale.FRENCH, p);
		b.save();
		b.removeProperties(java.util.Locale.FRENCH);
		b.addProperties(java.util.Locale.FRENCH, p);
		b.save();
		assertEquals(true, new File(dir, "msgs_fr.properties").isFile());
		new File(dir, "msgs_de.properties").mkdir(); // cannot be written
		b.addProperties(java.util.Locale.GERMAN, p);
		b.save();
		assertEquals(true, b.isModified(java.util.Locale.GERMAN));
	}

	@Test
	public void propertiesBundleKeepsAnUnderscoreOfItsBaseName() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("bundle").toFile();
		java.nio.file.Files.write(new File(dir, "my_msgs_fr.properties").toPath(), "k=v\n".getBytes());
		PropertiesBundle b = new PropertiesBundle(dir, "my_msgs_fr.properties");
		assertEquals("my_msgs", b.getBaseName());
		assertEquals("v", b.getProperties(java.util.Locale.FRENCH).getProperty("k"));
		assertEquals("my_msgs", new PropertiesBundle(dir, "my_msgs").getBaseName());
	}

	@Test
	public void ldapProviderUrlsGoToTheJdkLdapContext() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		java.util.Hashtable<String, String> env = new java.util.Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory"); // not exported by java.naming on JDK 9+
		env.put("java.naming.provider.url", "ldap://127.0.0.1:" + closed.getLocalPort());
		try {
			new ZenvizoContextFactory().getInitialContext(env);
			fail("no LDAP connection tried");
		} catch (javax.naming.CommunicationException expected) {
		}
	}
}
