package zenvizo.jms.gw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import apicrypt.Apicrypt;
import zenvizo.jms.MailMessage;
import zenvizo.util.ApicryptProxyMail;
import zenvizo.util.StringUtility;

/**
 * Encrypts and decrypts mails with Apicrypt: the text and each attachment of the mail are
 * encrypted for the destination's key (a key name, the part before '@' of an address), or
 * decrypted with the reader's key, the keys being found under keypath (or apicryptDir, where
 * Apicrypt is installed). Parts that are not encrypted are kept when ignorePartialError is set,
 * else they fail the decryption. FromProxyMail reads a mail relayed by the Apicrypt proxy.
 */
public class ApicryptClient extends AbstractClient
{
	final GatewayDefinition gw;
	String apicryptDir;
	String keypath;
	boolean ignorePartialError = true;
	String lastErrorMessage;

	public ApicryptClient(GatewayDefinition gw) {
		this.gw = gw;
	}

	public void setApicryptDir(String dir) { apicryptDir = dir; }
	public void setKeypath(String path) { keypath = path; }
	public void setDbg(boolean b) { setDebug(b); }
	public void setIgnorePartialError(boolean b) { ignorePartialError = b; }
	public String getLastErrorMessage() { return lastErrorMessage; }

	Apicrypt engine() throws Exception {
		String dir = !StringUtility.isEmpty(keypath) ? keypath : apicryptDir;
		if (StringUtility.isEmpty(dir))
			throw fail("no Apicrypt key path");
		File f = new File(StringUtility.parseSystemProperty(dir));
		if (!f.isDirectory())
			throw fail("Apicrypt key path " + f + " not found");
		return new Apicrypt(f);
	}

	Exception fail(String msg) {
		lastErrorMessage = msg;
		printDebug("ERROR " + msg);
		return new Exception(msg);
	}

	/** mm encrypted by the sender key for the destination key (the html text is left out) */
	public MailMessage cryptMail(MailMessage mm, String key, String destination) throws Exception {
		Apicrypt engine = engine();
		if (!StringUtility.isEmpty(key) && !engine.hasKey(key))
			throw fail("no Apicrypt key for sender '" + key + "'");
		if (!engine.hasKey(destination))
			throw fail("no Apicrypt key for destination '" + destination + "'");
		MailMessage out = MailMessage.CloneHeaders(mm);
		String text = mm.getText() == null ? "" : mm.getText();
		out.setText(engine.crypt(text.getBytes(StandardCharsets.UTF_8), key, destination));
		out.setTextCharset("US-ASCII");
		printDebug("text crypted for " + destination);
		for (int i = 0; i < mm.getAttachmentCount(); i++) {
			out.addAttachment(mm.getAttachmentName(i), engine.crypt(mm.getAttachment(i), key, destination).getBytes(StandardCharsets.US_ASCII));
			printDebug("attachment " + mm.getAttachmentName(i) + " crypted for " + destination);
		}
		return out;
	}

	/** mm decrypted with the key named by each encrypted part */
	public MailMessage uncryptMail(MailMessage mm) throws Exception {
		return uncryptMail(mm, null);
	}

	/** mm decrypted with the key keyname (or the one each encrypted part names when empty) */
	public MailMessage uncryptMail(MailMessage mm, String keyname) throws Exception {
		Apicrypt engine = engine();
		MailMessage out = MailMessage.CloneHeaders(mm);
		int crypted = 0;
		String text = mm.getText();
		if (Apicrypt.isCrypted(text)) {
			out.setText(new String(uncrypt(engine, text, keyname, "text"), StandardCharsets.UTF_8));
			out.setTextCharset("UTF-8");
			crypted++;
		}
		else
			out.setText(partial(text, "text"));
		out.setHtmlText(mm.getHtmlText());
		for (int i = 0; i < mm.getAttachmentCount(); i++) {
			String name = mm.getAttachmentName(i);
			String content = new String(mm.getAttachment(i), StandardCharsets.ISO_8859_1);
			if (Apicrypt.isCrypted(content)) {
				out.addAttachment(name, uncrypt(engine, content, keyname, name));
				crypted++;
			}
			else
				out.addAttachment(name, partial(mm.getAttachment(i), name));
		}
		if (crypted == 0)
			throw fail("mail " + mm.getMessageId() + " is not apicrypted");
		return out;
	}

	byte[] uncrypt(Apicrypt engine, String block, String keyname, String part) throws Exception {
		try {
			byte[] b = engine.uncrypt(block, keyname);
			printDebug(part + " uncrypted (from " + Apicrypt.getNames(block)[0] + ")");
			return b;
		}
		catch (Exception e) {
			throw fail(part + ": " + e.getMessage());
		}
	}

	<T> T partial(T part, String name) throws Exception {
		if (part != null && !ignorePartialError)
			throw fail(name + " is not apicrypted");
		return part;
	}

	/**
	 * The mail relayed by the Apicrypt proxy: its XML structure (StructureXMLApicrypt, in the text
	 * or an attachment) gives the ident, sender, recipients, local time and follow-up id; the
	 * relayed mail is the attached mail, else mm itself.
	 */
	public static ApicryptProxyMail FromProxyMail(MailMessage mm) throws Exception {
		String xml = null;
		MailMessage inner = null;
		if (mm.getText() != null && mm.getText().indexOf("<StructureXMLApicrypt") != -1)
			xml = mm.getText();
		for (int i = 0; i < mm.getAttachmentCount(); i++) {
			byte[] b = mm.getAttachment(i);
			String s = new String(b, StandardCharsets.UTF_8);
			if (xml == null && s.indexOf("<StructureXMLApicrypt") != -1)
				xml = s;
			else if (inner == null && ("message/rfc822".equalsIgnoreCase(mm.getAttachmentType(i)) || MailMessage.IsMail(b)))
				inner = new MailMessage(new ByteArrayInputStream(b), true, false);
		}
		if (xml == null)
			throw new Exception("mail " + mm.getMessageId() + " holds no StructureXMLApicrypt");
		xml = xml.substring(xml.indexOf('<'), xml.lastIndexOf('>') + 1);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		Element root = dbf.newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		ApicryptProxyMail app = new ApicryptProxyMail();
		app.setIdent(text(root, "IDENT"));
		app.setFrom(text(root, "from"));
		app.setLocalTime(text(root, "LOCALTIME"));
		app.setSuivi(text(root, "suivi"));
		app.setTo(emails(root, "to"));
		app.setCc(emails(root, "cc"));
		app.setBcc(emails(root, "bcc"));
		app.setMail(inner != null ? inner : mm);
		return app;
	}

	static String text(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	/** the email elements of the tag, joined by ',' */
	static String emails(Element root, String tag) {
		NodeList l = root.getElementsByTagName(tag);
		if (l.getLength() == 0)
			return null;
		NodeList e = ((Element) l.item(0)).getElementsByTagName("email");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < e.getLength(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(e.item(i).getTextContent().trim());
		return sb.toString();
	}
}
