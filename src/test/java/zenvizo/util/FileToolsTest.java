package zenvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static zenvizo.util.TextToolsTest.has;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.sun.net.httpserver.HttpServer;

/** The file, PDF, archive and crypto tools of zenvizo.util, each run through ToolLauncher. */
public class FileToolsTest {
	static File file(String name) throws Exception {
		return new File(ToolRun.base(), name);
	}

	static String pdfText(File f) throws Exception {
		PDDocument d = PDDocument.load(f);
		try {
			return new PDFTextStripper().getText(d);
		} finally {
			d.close();
		}
	}

	@Test
	public void pdfGeneratorWatermarkMergeMetadata() throws Exception {
		File gen = file("gen.pdf"), wm = file("wm.pdf"), meta = file("meta.pdf");
		ToolRun.run("zenvizo.util.PDFGenerator", "-o", gen.getPath());
		has(pdfText(gen), "Generation de PDF de test");
		ToolRun.run("zenvizo.util.PDFWatermark", gen.getPath(), wm.getPath(), "COPIE");
		has(pdfText(wm), "COPIE");
		ToolRun.run("zenvizo.util.PdfMerge", gen.getPath(), wm.getPath());
		PDDocument merged = PDDocument.load(file("MergeFile.pdf"));
		assertEquals(2, merged.getNumberOfPages());
		merged.close();
		ToolRun.run("zenvizo.util.PdfMetadata", gen.getPath(), meta.getPath());
		PDDocument m = PDDocument.load(meta);
		has(m.getDocumentInformation().getKeywords(), "__PATIENT_ID__");
		m.close();
	}

	@Test
	public void pdfMergeKeepsThePageSizeAndMergesAgain() throws Exception {
		File a3 = file("a3.pdf");
		Document d = new Document(com.lowagie.text.PageSize.A3);
		PdfWriter.getInstance(d, new FileOutputStream(a3));
		d.open();
		d.add(new Paragraph("A3"));
		d.close();
		PdfMerge merge = new PdfMerge();
		for (String out : new String[] {"m1.pdf", "m2.pdf"}) { // the same instance, twice
			merge.addPdfFile(a3);
			merge.addPdfFile(a3);
			PDDocument m = PDDocument.load(merge.process(file(out).getPath()));
			assertEquals(out, 2, m.getNumberOfPages());
			assertEquals(com.lowagie.text.PageSize.A3.getHeight(), m.getPage(1).getMediaBox().getHeight(), 0.5f);
			m.close();
		}
	}

	@Test
	public void pdfForm() throws Exception {
		File form = file("form.pdf"), filled = file("filled.pdf");
		Document d = new Document();
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(form));
		d.open();
		d.add(new Paragraph("form"));
		w.addAnnotation(new TextField(w, new Rectangle(100, 700, 300, 720), "Nom").getTextField());
		d.close();
		has(ToolRun.run("zenvizo.util.PdfForm", form.getPath()), "Nom=");
		ToolRun.run("zenvizo.util.PdfForm", form.getPath(), filled.getPath());
		has(ToolRun.run("zenvizo.util.PdfForm", filled.getPath()), "Nom=Dupond");
		ToolRun.run("zenvizo.util.PdfForm", form.getPath(), file("rotated.pdf").getPath(), "x");
		PDDocument r = PDDocument.load(file("rotated.pdf"));
		assertEquals(90, r.getPage(0).getRotation());
		r.close();
	}

	@Test
	public void pgpEncryption() throws Exception {
		String pk = file("pub.bpg").getPath(), sk = file("sec.bpg").getPath();
		File msg = ToolRun.write("msg.txt", "secret message\n");
		ToolRun.run("zenvizo.util.PgpEncryption", "-c", "generate", "-pk", pk, "-sk", sk, "-p", "pass", "-i", "Alice <a@x.org>");
		ToolRun.run("zenvizo.util.PgpEncryption", "-c", "crypt", "-f", msg.getPath(), "-pk", pk, "-o", file("msg.pgp").getPath());
		ToolRun.run("zenvizo.util.PgpEncryption", "-c", "decrypt", "-f", file("msg.pgp").getPath(), "-sk", sk, "-p", "pass", "-o", file("msg.out").getPath());
		assertEquals("secret message\n", new String(Files.readAllBytes(file("msg.out").toPath()), "UTF-8"));
	}

	@Test
	public void pgpDecryptRefusesATamperedMessage() throws Exception {
		File pub = file("tpub.bpg"), sec = file("tsec.bpg");
		PgpEncryption.generateRSAKeyPair("Bob <b@x.org>", "pass", sec, pub, false);
		byte[] enc;
		try (java.io.FileInputStream in = new java.io.FileInputStream(pub)) {
			enc = PgpEncryption.encrypt(new byte[200], PgpEncryption.readPublicKey(in), null, true, null, false);
		}
		enc[enc.length - 60] ^= 1; // a byte of the text, before the integrity packet
		try (java.io.FileInputStream in = new java.io.FileInputStream(sec)) {
			PgpEncryption.decrypt(enc, in, "pass".toCharArray());
			fail("tampered message decrypted");
		} catch (org.bouncycastle.openpgp.PGPException expected) {
		}
	}

	@Test
	public void zip4jUtil() throws Exception {
		File msg = ToolRun.write("z.txt", "zipped");
		ToolRun.run("zenvizo.util.Zip4jUtil", "-z", file("z.zip").getPath(), "-p", "pw123", "-f", msg.getPath());
		net.lingala.zip4j.core.ZipFile z = new net.lingala.zip4j.core.ZipFile(file("z.zip"));
		assertTrue(z.isEncrypted());
		z.setPassword("pw123");
		File out = file("unzipped");
		z.extractAll(out.getPath());
		assertEquals("zipped", new String(Files.readAllBytes(new File(out, "z.txt").toPath()), "UTF-8"));
	}

	@Test
	public void dkimExample() throws Exception {
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		java.security.KeyPair kp = g.generateKeyPair();
		File key = ToolRun.write("dkim.der", kp.getPrivate().getEncoded());
		File eml = ToolRun.write("mail.eml", "From: a@example.org\r\nTo: b@example.org\r\nSubject: hi\r\n\r\nHello.\r\n");
		has(ToolRun.run("zenvizo.util.DkimExample", "example.org", "sel1", key.getPath(), eml.getPath()), "signed mail written");
		String signed = new String(Files.readAllBytes(new File(eml.getPath() + ".dkim").toPath()), "UTF-8");
		assertTrue(signed, signed.startsWith("DKIM-Signature: v=1; a=rsa-sha256;"));
		has(signed, "d=example.org");
		// b= verified as a receiver does: the h= headers and the signature without b, relaxed ("name:value")
		has(signed, "h=From:To:Subject;");
		String sig = "dkim-signature:" + signed.substring(15, signed.indexOf("\r\nFrom:")).replaceAll("\\s+", " ").trim();
		java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
		v.initVerify(kp.getPublic());
		v.update(("from:a@example.org\r\nto:b@example.org\r\nsubject:hi\r\n" + sig.substring(0, sig.indexOf("; b=") + 4)).getBytes("UTF-8"));
		assertTrue(sig, v.verify(java.util.Base64.getDecoder().decode(sig.substring(sig.indexOf("; b=") + 4).replace(" ", ""))));
	}

	@Test
	public void findFilesAndMime() throws Exception {
		File dir = file("tree/a");
		dir.mkdirs();
		new File(dir, "x.xml").createNewFile();
		has(ToolRun.run("zenvizo.util.FindFiles", file("tree").getPath(), "-name", "*.xml"), "x.xml");
		File pdf = ToolRun.write("sig.pdf", "%PDF-1.4\n");
		has(ToolRun.run("zenvizo.util.DetectMimeSignature", pdf.getPath()), ": application/pdf");
		has(ToolRun.run("zenvizo.util.MimeDetector", pdf.getPath()), "Mime application/pdf");
	}

	@Test
	public void detectMimeOfAQuickTimeMovie() throws Exception {
		File mov = ToolRun.write("movie.mov", new byte[] {0, 0, 0, 8, 'm', 'o', 'o', 'v', 0, 0, 0, 8, 'm', 'v', 'h', 'd'});
		has(ToolRun.run("zenvizo.util.DetectMimeSignature", mov.getPath()), ": video/quicktime");
	}

	@Test
	public void fileComparatorSortsArchivesByTheDateInTheirName() throws Exception {
		File dir = file("arch");
		for (String n : new String[] { "log-202109301200-a.zip", "log-202201010900-a.zip", "log-202110011200-a.zip" })
			ToolRun.write("arch/" + n, n);
		// -m 7: newest archive first
		has(ToolRun.run("zenvizo.util.FileComparator", "-f", dir.getPath(), "-m", "7"),
				"with arch- comparator : ----------------------\n0 : log-202201010900-a.zip\n1 : log-202110011200-a.zip\n2 : log-202109301200-a.zip");
	}

	@Test
	public void clusterUtil() throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/state", ex -> {
			byte[] b = "node1 127.0.0.1 8080 UP STOPPED\nnode2 127.0.0.2 8081 UP STARTED\n".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		try {
			File conf = ToolRun.write("cluster.properties", "n1=127.0.0.1:" + srv.getAddress().getPort() + ":admin:pw\n");
			has(ToolRun.run("zenvizo.util.ClusterUtil", conf.getPath()), "127.0.0.2");
		} finally {
			srv.stop(0);
		}
	}
}
