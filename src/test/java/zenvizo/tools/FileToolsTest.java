package zenvizo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;

/** The file, text and digest tools of zenvizo.tools, each run through ToolLauncher, once with a mistake. */
public class FileToolsTest {
	static void has(String out, String expected) {
		assertTrue("expected [" + expected + "] in:\n" + out, out.contains(expected));
	}

	@Test
	public void catl() throws Exception {
		File f = Launch.write("catl/lines.txt", "l1\nl2\nl3\nl4\n");
		String out = Launch.run("zenvizo.tools.Catl", "-f", f.getPath(), "-s", "2", "-e", "3");
		assertTrue(out, out.contains("l2\nl3\n") && !out.contains("l1") && !out.contains("l4"));
		has(Launch.run("zenvizo.tools.Catl", "-f", "nothere.txt"), "FileNotFoundException");
	}

	@Test
	public void dateInfo() throws Exception {
		has(Launch.run("zenvizo.tools.DateInfo", "-d", "86400000", "-f", "yyyy-MM-dd"), "1970-01-0");
		String ms = "" + new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02").getTime();
		has(Launch.run("zenvizo.tools.DateInfo", "-d", "2020-01-02", "-f", "yyyy-MM-dd", "-w", "2"), ms);
		has(Launch.run("zenvizo.tools.DateInfo", "-d", "notadate", "-w", "2"), "Unparseable date");
	}

	@Test
	public void digestSums() throws Exception {
		File f = Launch.write("sums/abc.txt", "abc");
		has(Launch.run("zenvizo.tools.DigestSum", f.getPath(), "SHA-256"), "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad  abc.txt");
		has(Launch.run("zenvizo.tools.SHA1Sum", f.getPath()), "a9993e364706816aba3e25717850c26c9cd0d89d  abc.txt");
		has(Launch.run("zenvizo.tools.SHA256Sum", "text", "abc"), "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
		has(Launch.run("zenvizo.tools.SHA384Sum", "text", "abc"), "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7");
		has(Launch.run("zenvizo.tools.SHA512Sum", "base64", "abc"), "3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw==");
		has(Launch.run("zenvizo.tools.MD5Sum", "text", "abc"), "900150983cd24fb0d6963f7d28e17f72");
		has(Launch.run("zenvizo.tools.DigestSum", f.getPath(), "NOPE"), "NOPE MessageDigest not available");
	}

	@Test
	public void touch() throws Exception {
		File f = Launch.write("touch/t.txt", "x");
		Launch.run("zenvizo.tools.Touch", "-t", "202001021030", f.getPath());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202001021030").getTime(), f.lastModified());
		// MMJJhhmm.ss keeps the file's year, AAMMJJhhmm.ss gives its own
		Launch.run("zenvizo.tools.Touch", "-t", "07041230.45", f.getPath());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm.ss").parse("202007041230.45").getTime(), f.lastModified());
		Launch.run("zenvizo.tools.Touch", "-t", "1807011200.45", f.getPath());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmm.ss").parse("201807011200.45").getTime(), f.lastModified());
		has(Launch.run("zenvizo.tools.Touch", "-t", "202001021030", "missing.txt"), "missing.txt : file not found");
	}

	@Test
	public void find() throws Exception {
		File old = Launch.write("find/tree/old.txt", "o");
		Launch.write("find/tree/sub/new.log", "n");
		Launch.write("find/tree/sub/skip.tmp", "s");
		old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		String out = Launch.run("zenvizo.tools.Find", "-d", new File(Launch.dir(), "find/tree").getPath(), "-t", "2", "-s", ".log");
		assertTrue(out, out.contains("tree/sub/new.log") && !out.contains("old.txt") && !out.contains("skip.tmp"));
		has(Launch.run("zenvizo.tools.Find", "-t", "x"), "NumberFormatException");
	}

	@Test
	public void lock() throws Exception {
		File f = Launch.write("lock/data.lck", "x");
		has(Launch.run("zenvizo.tools.Lock", "-f", f.getPath(), "-t", "1"), "locked released");
		has(Launch.run("zenvizo.tools.Lock", "-f", "nothere.lck", "-t", "1"), "file nothere.lck not found");
	}

	@Test
	public void genTemoinNamesAFileWhoseNameHoldsTheFileToken() throws Exception {
		Launch.write("temoin/lot%f1.dat", "x");
		Launch.run("zenvizo.tools.GenTemoin", "-d", new File(Launch.dir(), "temoin").getPath(), "-f", "*.dat", "-s", "ok", "-c", "file=%f");
		assertEquals("file=lot%f1.dat", Launch.read(new File(Launch.dir(), "temoin/lot%f1.ok")));
	}

	@Test
	public void fileTailerStoppedBeforeItStartsEnds() throws Exception {
		FileTailer tailer = new FileTailer(Launch.write("tailed.log", "line\n"), 50, true);
		tailer.stopTailing();
		tailer.start();
		tailer.join(5000);
		assertFalse(tailer.isAlive());
	}

	@Test
	public void formatter() throws Exception {
		has(Launch.run("zenvizo.tools.Formatter", "42", "%05d"), "<00042>");
		has(Launch.run("zenvizo.tools.Formatter", "-5", "%04d"), "<-005>");
		has(Launch.run("zenvizo.tools.Formatter", "abc", "%5s"), "<  abc>");
	}

	@Test
	public void textToolAndTextTest() throws Exception {
		File f = new File(Launch.dir(), "latin.txt");
		java.nio.file.Files.write(f.toPath(), new byte[] { 'c', 'a', 'f', (byte) 0xe9, '\n' });
		has(Launch.run("zenvizo.tools.TextTool", f.getPath()), "read 5 bytes");
		String out = Launch.run("zenvizo.tools.TextTest", "Jean <jean@example.org>");
		has(out, "name=[Jean]");
		has(out, "addr=[jean@example.org]");
		has(Launch.run("zenvizo.tools.TextTest", "bad@@x"), "AddressException");
	}

	@Test
	public void zipCreatesAddsAndExtracts() throws Exception {
		Launch.write("ztree/sub/b.txt", "b");
		Launch.write("zc.txt", "c");
		Launch.run("zenvizo.tools.Zip", "-c", "-d", "ztree", "-f", "zt.zip");
		Launch.run("zenvizo.tools.Zip", "-a", "-f", "zt.zip", "-z", "zc.txt", "-n", "extra/c.txt");
		String list = Launch.run("zenvizo.tools.Zip", "-l", "-f", "zt.zip");
		assertTrue(list, list.contains("ztree/sub/b.txt") && list.contains("extra/c.txt"));
		new File(Launch.dir(), "zx").mkdirs();
		Launch.run("zenvizo.tools.Zip", "-x", "-f", "zt.zip", "-d", "zx");
		assertTrue(new File(Launch.dir(), "zx/extra/c.txt").isFile());
		assertTrue(Launch.run("zenvizo.tools.Zip", "-level", "12", "-c").contains("bad level [0-9]"));
	}
}
