package zenvizo.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

/** The transformers' own mains, through ToolLauncher, on files made here. */
public class TransformerMainsTest
{
	static File dir;

	static synchronized File dir() throws Exception
	{
		if (dir == null)
		{
			dir = Files.createTempDirectory("transformermains").toFile();
			new File(dir, "conf").mkdirs();
		}
		return dir;
	}

	static String run(String... args) throws Exception
	{
		dir();
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dzenvizo.home=" + dir, "-Dzenvizo.base=" + dir, "zenvizo.util.ToolLauncher"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		byte[] out = org.apache.commons.io.IOUtils.toByteArray(p.getInputStream());
		p.waitFor(60, TimeUnit.SECONDS);
		return new String(out, "UTF-8");
	}

	static File pdf(String name, String text) throws Exception
	{
		run("zenvizo.transform.Txt2PdfTransformer", "-content", text, "-pdf", name);
		return new File(dir, name);
	}

	@Test
	public void txt2PdfWritesTheText() throws Exception
	{
		File f = pdf("t.pdf", "Hello main");
		assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void txt2PdfPutsTheHeaderAndFooterOnTheFirstPage() throws Exception
	{
		run("zenvizo.transform.Txt2PdfTransformer", "-content", "Hello main", "-pdf", "hf.pdf", "-header", "Lab head", "-footer", "Page", "-numfooter");
		String text = new org.apache.pdfbox.text.PDFTextStripper().getText(PDDocument.load(new File(dir, "hf.pdf")));
		assertTrue(text, text.contains("Lab head") && text.contains("Page1"));
	}

	@Test
	public void pdfRotatorTurnsThePages() throws Exception
	{
		pdf("r.pdf", "turn me");
		String out = run("zenvizo.transform.PDFRotator", "-i", "r.pdf", "-o", "r90.pdf", "-r", "90");
		assertEquals(out, 90, PDDocument.load(new File(dir, "r90.pdf")).getPage(0).getRotation());
		out = run("zenvizo.transform.PDFRotator", "-i", "none.pdf", "-o", "x.pdf");
		assertTrue(out, out.contains("none.pdf is not a file"));
	}

	@Test
	public void pdf2TxtExtractsTheText() throws Exception
	{
		pdf("x.pdf", "Extract me");
		String out = run("zenvizo.transform.Pdf2TxtTransformer", "-pdf", "x.pdf");
		assertTrue(out, out.contains("converted into"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "x.txt").toPath())).contains("Extract me"));
	}

	@Test
	public void imageAndDocumentTransformersMakeAPdfOfAnImage() throws Exception
	{
		dir();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "scan.png"));
		String out = run("zenvizo.transform.ImageToPdfTransformer", "-i", "scan.png", "-o", "image.pdf");
		assertTrue(out, out.contains("Response is image.pdf") && new File(dir, "image.pdf").length() > 0);
		out = run("zenvizo.transform.DocumentTransformer", "-i", "scan.png", "-o", "document.pdf");
		assertTrue(out, out.contains("Response is document.pdf") && new File(dir, "document.pdf").length() > 0);
		out = run("zenvizo.transform.DocumentTransformer", "-i", "absent.doc");
		assertTrue(out, out.contains("absent.doc is not a file"));
	}

	@Test
	public void xmlDefaultsSetterAddsTheModelsMissingElements() throws Exception
	{
		dir();
		Files.write(new File(dir, "model.xml").toPath(), "<patient><name>?</name><country>FR</country><lang>fr</lang></patient>".getBytes());
		Files.write(new File(dir, "target.xml").toPath(), "<patient><name>Dupont</name></patient>".getBytes());
		String out = run("zenvizo.transform.XmlDefaultsSetter", "model.xml", "target.xml");
		assertTrue(out, out.contains("<name>Dupont</name>") && out.contains("<lang>fr</lang>"));
	}

	@Test
	public void apiuncryptMainReadsTheRelayedMailOfACryptedOne() throws Exception
	{
		File keys = new File(dir(), "3rd/apicrypt/example.org");
		keys.mkdirs();
		Files.write(new File(keys, "alice.key").toPath(), "alice-key".getBytes());
		Files.write(new File(keys, "lab.key").toPath(), "lab-key".getBytes());
		zenvizo.jms.MailMessage mm = new zenvizo.jms.MailMessage();
		mm.setFromAddress("alice@example.org");
		mm.setToAddress("lab@example.org");
		mm.setSubject("results");
		mm.setText("<StructureXMLApicrypt><IDENT>ID-42</IDENT><from>alice@example.org</from><to><email>lab@example.org</email></to></StructureXMLApicrypt>");
		zenvizo.jms.gw.ApicryptClient client = new zenvizo.jms.gw.ApicryptClient(null);
		client.setKeypath(keys.getPath());
		client.cryptMail(mm, "alice", "lab").writeTo(new File(dir, "crypted.eml"));
		String out = run("zenvizo.transform.ApiuncryptTransformer", "-d", "example.org", "-k", "lab", "-f", "crypted.eml", "-o", "clear.eml");
		assertTrue(out, out.contains("ID-42") && new File(dir, "clear.eml").length() > 0);
		out = run("zenvizo.transform.ApiuncryptTransformer", "-d", "nowhere.org", "-k", "lab", "-f", "crypted.eml");
		assertTrue(out, out.contains("nowhere.org not found"));
	}
}
