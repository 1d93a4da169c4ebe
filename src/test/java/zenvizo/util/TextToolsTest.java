package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The text, encoding and digest tools of zenvizo.util, each run through ToolLauncher. */
public class TextToolsTest {
	static void has(String out, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + out, out.contains(expected));
	}

	@Test
	public void binaryTrace() throws Exception {
		has(ToolRun.run("zenvizo.util.BinaryTrace", "ab\tc", "true"), " 61  62  09  63 ");
	}

	@Test
	public void charsetConverter() throws Exception {
		File in = ToolRun.write("latin.txt", new byte[] {'c', 'a', 'f', (byte) 0xe9, '\n'});
		File out = new File(in.getParentFile(), "utf8.txt");
		ToolRun.run("zenvizo.util.CharsetConverter", in.getPath(), "ISO-8859-1", out.getPath(), "UTF-8");
		assertEquals("café\r\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void charsetConverterKeepsWhatThePlatformCharsetLacks() throws Exception {
		File in = ToolRun.write("euro.txt", "5 €\n");
		File out = new File(in.getParentFile(), "euro16.txt");
		ToolRun.run("-Dfile.encoding=ISO-8859-1", "zenvizo.util.CharsetConverter", in.getPath(), "UTF-8", out.getPath(), "UTF-16BE");
		assertEquals("5 €\r\n", new String(Files.readAllBytes(out.toPath()), "UTF-16BE"));
	}

	@Test
	public void duree() throws Exception {
		has(ToolRun.run("zenvizo.util.Duree", "01/01/2000"), " ans, ");
		// Borrowed days are counted in the month before this one (in January and August both have 31 days).
		java.time.LocalDate birth = java.time.LocalDate.now().minusMonths(1).plusDays(1);
		java.time.Period p = java.time.Period.between(birth, java.time.LocalDate.now());
		has(ToolRun.run("zenvizo.util.Duree", birth.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), "%y/%m/%d"),
				p.getYears() + "/" + p.getMonths() + "/" + p.getDays());
	}

	@Test
	public void encrypter() throws Exception {
		String enc = ToolRun.run("zenvizo.util.Encrypter", "-p", "secret", "-d", "hello world").trim();
		has(ToolRun.run("zenvizo.util.Encrypter", "-D", "-p", "secret", "-d", enc), "hello world");
	}

	@Test
	public void encrypterReportsAKeyItCannotMake() throws Exception {
		// The first 16 characters of the password make 34 bytes of UTF-16, no Triple DES key
		has(ToolRun.run("zenvizo.util.Encrypter", "-cs", "UTF-16", "-p", "a long password here", "-d", "hello"),
				"Last error = A TripleDES key should be 24 bytes long");
	}

	@Test
	public void formatter() throws Exception {
		has(ToolRun.run("zenvizo.util.Formatter", "42", "%05d"), "<00042>");
		has(ToolRun.run("zenvizo.util.Formatter", "-5", "%04d"), "<-005>");
	}

	@Test
	public void hmac() throws Exception {
		has(ToolRun.run("zenvizo.util.HMAC", "-m", "hello", "-k", "k", "-a", "HmacSHA256"),
				"HEXA  : 406e4b43f87095aa86ca6299d25e875921fefa180f02043bb29bec5681c0c2d0");
	}

	@Test
	public void hexaBytesAndString() throws Exception {
		has(ToolRun.run("zenvizo.util.HexaBytes", "-d", "-v", "61622063"), "ab c");
		has(ToolRun.run("zenvizo.util.HexaString", "-e", "-v", "AB"), "4142");
	}

	@Test
	public void long2Date() throws Exception {
		String out = ToolRun.runIn("0\nabc\nq\n", "zenvizo.util.Long2Date");
		has(out, "1970");
		has(out, "NumberFormatException");
	}

	@Test
	public void mimeCodec() throws Exception {
		has(ToolRun.run("zenvizo.util.MimeCodec", "-d", "=?UTF-8?Q?caf=C3=A9?="), "[café]");
		has(ToolRun.run("zenvizo.util.MimeCodecNew", "-e", "café", "-cs", "UTF-8"), "=?UTF-8?");
	}

	@Test
	public void mimeCodecKeepsPlainTextAndDecodesEveryWord() throws Exception {
		has(ToolRun.run("zenvizo.util.MimeCodec", "-d", "Re: =?utf-8?q?caf=C3=A9?= ok"), "[Re: café ok]");
		assertEquals("cafécrème", MimeCodec.decodeOld("=?UTF-8?Q?caf=C3=A9?= =?UTF-8?Q?cr=C3=A8me?="));
	}

	@Test
	public void mimeCodecNewKeepsPlainTextAndAWordStartingWithAnEscape() throws Exception {
		assertEquals("Re: été ok", MimeCodecNew.decode("Re: =?UTF-8?Q?=C3=A9t=C3=A9?= ok"));
	}

	@Test
	public void paste() throws Exception {
		File a = ToolRun.write("p1.txt", "a\nb\n");
		File b = ToolRun.write("p2.txt", "1\n2\n3\n");
		has(ToolRun.run("zenvizo.util.Paste", a.getPath(), b.getPath(), ";"), "a;1\nb;2\n3\n");
	}
}
