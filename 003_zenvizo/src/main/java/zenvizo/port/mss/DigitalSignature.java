package zenvizo.port.mss;

import java.io.File;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the XML signature of a signed file (the MSS domains' white list): the signature must be
 * valid for the certificate it carries (X509Data), which is kept for the caller to check
 * (issuer, revocation).
 */
public class DigitalSignature {
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	X509Certificate signatureCertificate;

	/** Throws when the file has no signature, no certificate, or a signature that does not verify. */
	public void validate(String file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new File(file));
		NodeList nl = doc.getElementsByTagNameNS(DSIG, "Signature");
		if (nl.getLength() == 0)
			throw new Exception("no XML signature in " + file);
		markIds(doc.getDocumentElement());
		DOMValidateContext ctx = new DOMValidateContext(new CertificateSelector(), nl.item(0));
		XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		if (!sig.validate(ctx))
			throw new Exception("invalid XML signature in " + file);
	}

	/** Lets references by Id (URI="#...") find their elements. */
	static void markIds(Element e) {
		for (String name : new String[] { "Id", "ID", "id" })
			if (e.hasAttribute(name))
				e.setIdAttribute(name, true);
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				markIds((Element) n);
	}

	public X509Certificate getSignatureCertificate() {
		return signatureCertificate;
	}

	/** Takes the signer's certificate from the KeyInfo and keeps it. */
	class CertificateSelector extends KeySelector {
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
				throws KeySelectorException {
			if (keyInfo != null)
				for (Object o : keyInfo.getContent())
					if (o instanceof X509Data)
						for (Object c : (List<?>) ((X509Data) o).getContent())
							if (c instanceof X509Certificate) {
								signatureCertificate = (X509Certificate) c;
								final PublicKey pk = signatureCertificate.getPublicKey();
								return new KeySelectorResult() {
									public Key getKey() {
										return pk;
									}
								};
							}
			throw new KeySelectorException("no X509 certificate in the signature's KeyInfo");
		}
	}
}
