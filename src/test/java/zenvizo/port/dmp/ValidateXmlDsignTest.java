package zenvizo.port.dmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

import zenvizo.port.PortRun;

/** The XML signature check: a signed document passes, one changed after signing shows the broken reference. */
public class ValidateXmlDsignTest {
	@Test
	public void signedPassesTamperedFails() throws Exception {
		File lot = PortRun.write("lot.xml", "<lot xmlns=\"urn:test:dmp\"><document id=\"DOC-1\">CR du 12/12/2026</document></lot>");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(lot);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(kp.getPublic()))))
				.sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		File signed = new File(PortRun.base(), "signed.xml");
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

		String ok = PortRun.run("zenvizo.port.dmp.ValidateXmlDsign", signed.getPath());
		assertTrue(ok, ok.contains("End OK!"));

		File tampered = PortRun.write("tampered.xml", PortRun.read(signed).replace("12/12/2026", "13/12/2026"));
		String ko = PortRun.run("zenvizo.port.dmp.ValidateXmlDsign", tampered.getPath());
		assertFalse(ko, ko.contains("End OK!"));
		assertTrue(ko, ko.contains("ref[0] validity status: false"));
	}

	/**
	 * A CDA signed by XadesDsig (rsa-sha1, sha1 digests, the XAdES SignedProperties referenced by Id) passes under JDK 8's
	 * secure validation policy (base/conf/xmldsig-jdk8.security); its manifest changed after signing fails; a CDA has no signature.
	 */
	@Test
	public void xadesSignatureOfACdaPassesUnderTheJdk8Policy() throws Exception {
		DmpJobsTest.signer();
		XadesDsig dsig = new XadesDsig("1.2.250.1.999.9.1", "urn:oid:1.2.250.1.999.1.1");
		dsig.setCredentials((X509Certificate) DmpJobsTest.signChain[0], DmpJobsTest.signKey);
		File cda = PortRun.write("cda1.xml", DmpJobsTest.CDA);
		dsig.addDocument(cda, "urn:oid:1.2.250.1.999.3.1");
		String xades = dsig.getXadesSignature(false, new Date());
		File signed = PortRun.write("xades.xml", xades);
		String policy = "-Djava.security.properties=" + new File("base/conf/xmldsig-jdk8.security").getAbsolutePath();

		String ok = PortRun.run(policy, "zenvizo.port.dmp.ValidateXmlDsign", signed.getPath());
		assertTrue(ok, ok.contains("End OK!"));

		String digest = xades.replaceFirst("(?s).*</Transforms><DigestMethod [^>]*><DigestValue>([^<]*)<.*", "$1");
		File tampered = PortRun.write("xades-tampered.xml", xades.replace(digest, "AAAAAAAAAAAAAAAAAAAAAAAAAAA="));
		String ko = PortRun.run(policy, "zenvizo.port.dmp.ValidateXmlDsign", tampered.getPath());
		assertTrue(ko, ko.contains("ref[0] validity status: false #IHEManifest") && !ko.contains("End OK!"));

		String none = PortRun.run(policy, "zenvizo.port.dmp.ValidateXmlDsign", cda.getPath());
		assertTrue(none, none.contains("Cannot find Signature element"));
	}
}
