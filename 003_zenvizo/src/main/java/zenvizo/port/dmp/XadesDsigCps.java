/*
 * Builds an enveloping XML signature in XAdES form over a manifest of document digests, signed
 * with RSA and SHA-1. A caller constructs the object with a signature id and a submission set id,
 * sets the certificate and key, adds each document with addDocument, and then calls
 * getXadesSignature. That call assembles the Manifest, a SignatureProperties object and a XAdES
 * QualifyingProperties object, and signs one reference to the manifest plus one to
 * SignedProperties. The signing certificate's chain is built by PKIX from JKS stores found under a
 * base directory or on the classpath, and each chain certificate is fingerprinted into
 * SigningCertificate.
 */
package zenvizo.port.dmp;

import com.dmp.kit_editeur.pkcs12.Pkcs12;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import zenvizo.convert.Base64Encoder;
import zenvizo.convert.ISOTime;
import zenvizo.util.ClassVersion;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@ClassVersion(date = "27/11/2013", reason = "Addapted to the security enforcements starting with Java 7v25")
public class XadesDsigCps {

	private final static String DESCENDANT_OR_SELF = "descendant-or-self::xades:";

	/**
	 * Id of the Manifest element; the SignedInfo reference points at "#" plus this value.
	 */
	private final static String IHE_MANIFEST_ID = "IHEManifest";

	private final static String SIGNED_PROPERTIES = "SignedProperties";

	/**
	 * Text placed as the content of the purposeOfSignature SignatureProperty, carried as-is.
	 */
	private final static String OID_SIGN_PURPOSE = "1.2.840.10065.1.12.1.14";

	private PrivateKey signatureKey;

	/**
	 * Put in KeyInfo and used as the target when building the chain for SigningCertificate, so
	 * setCredentials must be called before getXadesSignature.
	 */
	private X509Certificate certificate = null;

	private XMLSignatureFactory xmlSigFactory;

	/**
	 * Manifest entries in insertion order: index 0 is the submission set reference added by the
	 * constructor, then one entry per addDocument call.
	 */
	private List<Reference> manifestContent = new ArrayList<Reference>();

	/**
	 * Id of the Signature element; also the Target of purposeOfSignature and of
	 * QualifyingProperties, each written as "#" plus this value.
	 */
	private String signatureId;
	
	/**
	 * Password used to open all three JKS stores read by build; change it with setCpsStorePwd
	 * before signing.
	 */
	private String cpsStorePwd = "changeit";

	boolean debug;

	public XadesDsigCps(String sigId, String setId) {
		this.signatureId = sigId;
		// The factory must exist before the next line, because createZeroReference uses it.
		this.xmlSigFactory = XMLSignatureFactory.getInstance("DOM");
		manifestContent.add(createZeroReference(setId));
	}

	public void setDebug(boolean how) {
		this.debug = how;
	}
	
	public void setCredentials(X509Certificate cert, PrivateKey key) {
		this.certificate = cert;
		this.signatureKey = key;
		if (debug) {
			System.err.println("X509Certificate : " + certificate);
		}
	}

	public void setCpsStorePwd(String val) {
		this.cpsStorePwd = val;
	}

	/**
	 * Adds a document into the manifest
	 * 
	 * @param document
	 *            the document file
	 */
	public void addDocument(File document, String documentUri) throws NoSuchAlgorithmException, IOException,
			InvalidCanonicalizerException, CanonicalizationException, ParserConfigurationException, SAXException {
		manifestContent.add(getReferenceForFile(document, documentUri));
	}

	/**
	 * Reads signatureKey and certificate, so setCredentials must come first; each call builds the
	 * manifest from the current manifestContent and returns the whole Signature document as a
	 * string.
	 */
	public String getXadesSignature(boolean useCPS, Date signatureTime) throws Exception {
		Manifest manifest = xmlSigFactory.newManifest(manifestContent, IHE_MANIFEST_ID);
		// get digestMethod
		DigestMethod dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
		// The only reference created here targets the Manifest element by its Id; the documents
		// are covered through the manifest's digest, since core XML signature validation does not
		// check references inside a Manifest.
		Reference ref = xmlSigFactory.newReference("#" + manifest.getId(), dm, null, "http://www.w3.org/2000/09/xmldsig#Manifest", null);
		SignedInfo signedInfo = xmlSigFactory.newSignedInfo(xmlSigFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
				(C14NMethodParameterSpec) null), xmlSigFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();
		// The signature is placed as a child of the empty document, so the Signature element
		// becomes its root.
		DOMSignContext dsc = new DOMSignContext(signatureKey, doc);
		KeyInfoFactory keyInfoFactory = xmlSigFactory.getKeyInfoFactory();
		X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));

		List<XMLObject> objects = new LinkedList<XMLObject>();
		// Objects are emitted in list order: the manifest, then SignatureProperties, then the
		// XAdES object added by addXadesToContent.
		XMLObject domManifest = xmlSigFactory.newXMLObject(Collections.singletonList(manifest), null, null, null);
		objects.add(domManifest);

		List<XMLStructure> contentSignProps = new ArrayList<XMLStructure>();
		addSignaturePropertiesToContent(documentBuilder, contentSignProps);
		XMLObject domSignProps = xmlSigFactory.newXMLObject(contentSignProps, null, null, null);
		objects.add(domSignProps);
		
		setIds(doc.getDocumentElement());

		// SignedInfo cannot be changed in place, so the rebuilt instance carrying the extra
		// SignedProperties reference is taken from the return value.
		signedInfo = addXadesToContent(documentBuilder, doc, objects, x509Data, signedInfo, signatureTime);
		XMLSignature signature = xmlSigFactory.newXMLSignature(signedInfo, keyInfo, objects, signatureId, null);
		signature.sign(dsc);

		OutputStream os = new java.io.ByteArrayOutputStream();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));
		// The identity transform writes UTF-8 by default, so decoding the bytes as UTF-8 gives
		// back the same text.
		return ((java.io.ByteArrayOutputStream) os).toString("UTF-8");
	}

	/**
	 * Walks the tree depth first and, on each element, registers the first attribute named "id" in
	 * any letter case as a DOM ID attribute, so same-document "#" references can find it; a null
	 * node ends the recursion.
	 */
	private void setIds(Node node) throws XPathExpressionException {
		if (node != null) {
			if (node.getAttributes() != null && debug) {
				System.err.println("XadesDsig.setIds:node.getAttributes().length=" + node.getAttributes().getLength());
			}
			if (node.getChildNodes() != null && debug) {
				System.err.println("XadesDsig.setIds:node.getChildNodes().length=" + node.getChildNodes().getLength());
			}
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attr = (Attr) attributes.item(i);
					if (debug) {
						System.err.println("XadesDsig.setIds:attr.getName()=" + attr.getName());
					}
					if ("id".equalsIgnoreCase(attr.getName())) {
						System.err.println("XadesDsig.setIds:id is found");
						attr.getOwnerElement().setIdAttributeNode(attr, true);
						break;
					}
				}
			}
			NodeList nodeList = node.getChildNodes();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					setIds(nodeList.item(i));
				}
			}
		}
	}

	/**
	 * Builds the SignatureProperties markup as text, parses it with the caller's namespace-aware
	 * builder and appends a deep copy of its root to content as one DOMStructure.
	 */
	private void addSignaturePropertiesToContent(DocumentBuilder documentBuilder, List<XMLStructure> content) throws SAXException, IOException {
		// The signature id is escaped because it goes inside a double-quoted attribute value; an
		// id containing a quote would otherwise break the markup.
		String strSignProps = new StringBuilder().append("<SignatureProperties>")
				.append("<SignatureProperty Id=\"purposeOfSignature\" Target=\"#").append(escapeXmlAttr(signatureId)).append("\">").append(OID_SIGN_PURPOSE)
				.append("</SignatureProperty>").append("</SignatureProperties>").toString();

		StringReader sr = new StringReader(strSignProps);
		InputSource is = new InputSource(sr);
		Document doc = documentBuilder.parse(is);
		Node node = doc.getDocumentElement().cloneNode(true);

		DOMStructure obj = new DOMStructure(node);
		content.add(obj);
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttr(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand goes first so the entities added afterwards are not escaped again: 'a"b&'
		// becomes 'a&quot;b&amp;', whereas the reverse order would give 'a&amp;quot;b&amp;'.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Adds the XAdES template as a third object, fills in its target, signing time and certificate
	 * fingerprints, and returns a SignedInfo extended by a SignedProperties reference. The xades
	 * element stays live inside the object, so edits made after newXMLObject still appear in the
	 * signed output.
	 */
	private SignedInfo addXadesToContent(DocumentBuilder documentBuilder, Document doc, List<XMLObject> objects, X509Data x509Data, SignedInfo si, Date time)
			throws XPathExpressionException, CertPathBuilderException, InvalidAlgorithmParameterException, SAXException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException {
		Element xades = Utilities.loadXmlDocFragment(documentBuilder, doc, "XadesBase.xml");
		// Registering the SignedProperties Id attribute as an ID lets the "#S0-SignedProperties"
		// reference below resolve to this element during signing.
		Attr id = (Attr) Utilities.get(xades, DESCENDANT_OR_SELF + SIGNED_PROPERTIES + "/@Id");
		id.getOwnerElement().setIdAttributeNode(id, true);
		Utilities.set(xades, DESCENDANT_OR_SELF + "QualifyingProperties/@Target", "#" + signatureId);

		XMLObject obj = xmlSigFactory.newXMLObject(Collections.singletonList((XMLStructure) new DOMStructure(xades)), null, null, null);
		objects.add(obj);
		// and finally add in
		// the list of
		// references
		DigestMethod dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
		String type = "http://uri.etsi.org/01903/v1.1.1#" + SIGNED_PROPERTIES;
		Reference ref = xmlSigFactory.newReference("#S0-" + SIGNED_PROPERTIES, dm, null, type, null);
		List<Reference> refList = si.getReferences();
		// The list is copied with room for one more, so the manifest reference stays first and the
		// SignedProperties reference comes second.
		List<Reference> refList2 = new ArrayList<Reference>(refList.size() + 1);
		refList2.addAll(refList);
		refList2.add(ref);

		si = xmlSigFactory.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(), refList2, si.getId());
		// Printed in ISO 8601 with milliseconds and a zone offset in the default time zone; a null
		// time fails here with NullPointerException.
		Utilities.set(xades, DESCENDANT_OR_SELF + "SigningTime", ISODateTimeFormat.dateTime().print(time.getTime()));
		Node sc = Utilities.get(xades, DESCENDANT_OR_SELF + "SigningCertificate");
		X509Certificate target = (X509Certificate) x509Data.getContent().get(0);
		System.err.println("cpsStorePwd=" + (cpsStorePwd != null ? "****" : null));
		// One fingerprint element per certificate, in chain order from the signing certificate to
		// the trust anchor; for a target issued by one intermediate under a root anchor, three
		// elements are appended in that order.
		for (X509Certificate c : build(target, cpsStorePwd)) {
			Element certFp = generateCertFingerprint(documentBuilder, doc, c);
			// Adopting into the owner document of SigningCertificate keeps appendChild from
			// failing when the fragment belongs to another document.
			sc.getOwnerDocument().adoptNode(certFp);
			sc.appendChild(certFp);
		}
		return si;
	}

	/**
	 * Fills a CertBase.xml template with the certificate's SHA-1 digest, its issuer name in RFC
	 * 2253 form and its serial number in decimal.
	 */
	private Element generateCertFingerprint(DocumentBuilder builder, Document doc, X509Certificate c) throws XPathExpressionException, DOMException,
			SAXException, IOException, CertificateEncodingException, NoSuchAlgorithmException {
		Element e = Utilities.loadXmlDocFragment(builder, doc, "CertBase.xml");
		Utilities.set(e, DESCENDANT_OR_SELF + "DigestValue", digestSha1(c));
		Utilities.set(e, "//xmldsig:X509IssuerName", c.getIssuerX500Principal().getName());
		Utilities.set(e, "//xmldsig:X509SerialNumber", c.getSerialNumber().toString());
		return e;
	}

	private String digestSha1(X509Certificate c) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// The digest covers the DER encoding of the whole certificate; the processBytes output is
		// turned into text with the platform default charset.
		byte[] digest = md.digest(c.getEncoded());
		Base64Encoder b64enc = new Base64Encoder(digest);
		byte[] b64 = b64enc.processBytes();
		return new String(b64);
	}

	/**
	 * Builds the submission set entry of the manifest: its URI is the given id, it has no
	 * transforms, and its digest value is set to a single zero byte instead of being computed from
	 * content.
	 */
	private Reference createZeroReference(String submissionSetId) {
		byte[] sign = { 0 };
		DigestMethod sha1Dm;
		try {
			sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
		} catch (NoSuchAlgorithmException e) {
			// Both checked failures are rethrown unchecked, so the constructor that calls this
			// need not declare them.
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
		return xmlSigFactory.newReference(submissionSetId, sha1Dm, null, null, null, sign);
	}

	/**
	 * Digests a document as a validator will see it: the bytes are canonicalized with inclusive
	 * C14N keeping comments and hashed with SHA-1. The reference declares the same
	 * canonicalization as its only transform, so recomputing over the dereferenced document gives
	 * the same value.
	 */
	public Reference getReferenceForFile(File file, String documentUri) throws NoSuchAlgorithmException, IOException, InvalidCanonicalizerException,
			CanonicalizationException, ParserConfigurationException, SAXException {
		FileInputStream fin = new FileInputStream(file);
		// Initialisation du tableau de bytes
		byte[] fileContent = new byte[(int) file.length()];
		// Chargement dans le tableau
		fin.read(fileContent);
		fin.close();
		// The library must be initialized before Canonicalizer.getInstance can find the algorithm.
		Init.init();
		Canonicalizer canonicalizer = Canonicalizer.getInstance(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS);
		ByteArrayOutputStream c14n = new ByteArrayOutputStream();
		try { canonicalizer.canonicalize(fileContent, c14n, false); }
		catch (org.apache.xml.security.parser.XMLParserException x) { throw new SAXException(x); }
		fileContent = c14n.toByteArray();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] hash = md.digest(fileContent);

		Transform trans;
		DigestMethod sha1Dm;
		try {
			sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
			trans = xmlSigFactory.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
		// The hash is passed in as a precomputed digest value, and the URI is stored exactly as
		// given.
		return xmlSigFactory.newReference(documentUri, sha1Dm, Collections.singletonList(trans), null, null, hash);

	}

	/**
	 * @param target
	 *            Certificat cible.
	 * @return La liste des certificats, du plus spécifique (target) au plus
	 *         général (ancre), y compris ce dernier.
	 * @throws CertPathBuilderException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private static List<X509Certificate> build(X509Certificate target, String pwd) throws CertPathBuilderException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		// Finds a PKIX path from target to a certificate of either trust store, with the
		// certificates of keystoreCps.jks as candidate intermediates; the returned list is
		// read-only.
		CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
		X509CertStoreSelector selector = new X509CertStoreSelector();
		selector.setCertificate(target);
		Set<TrustAnchor> taSet = new HashSet<TrustAnchor>();
		taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreCps.jks", pwd)));
		// Anchors from both trust store files are pooled, so a chain ending at a certificate of
		// either store is accepted.
		taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreCpsTest.jks", pwd)));
		
		PKIXBuilderParameters params = new PKIXBuilderParameters(taSet, selector);
		CollectionCertStoreParameters csParams = new CollectionCertStoreParameters(loadFromKeyStore("keystoreCps.jks", pwd));
		CertStore cs = CertStore.getInstance("Collection", csParams);
		params.addCertStore(cs);
		// Revocation checking is off, so no CRL or OCSP data is needed for the path to build.
		params.setRevocationEnabled(false);
		// Throws CertPathBuilderException when no path to an anchor exists.
		PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult) cpb.build(params);
		List<? extends Certificate> l = cpbr.getCertPath().getCertificates();
		ArrayList<X509Certificate> res = new ArrayList<X509Certificate>(l.size() + 1);
		res.addAll((Collection<? extends X509Certificate>) l);
		// The PKIX path excludes the trust anchor, so it is appended here to end the list.
		res.add(cpbr.getTrustAnchor().getTrustedCert());
		return Collections.unmodifiableList(res);
	}

	/**
	 * Reads every certificate entry of a JKS store, looking first for the file in the certificates
	 * folder of the zenvizo.base directory and otherwise on the classpath.
	 */
	private static Set<X509Certificate> loadFromKeyStore(String path, String pwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		System.err.println("loadFromKeyStore: path="+path);
		InputStream is = null;
		try {
			String base = System.getProperty("zenvizo.base");
			// With base "/opt/app" and path "truststoreCps.jks" this gives
			// "/opt/app/certificates/truststoreCps.jks" where the separator is "/"; an absolute
			// path skips this lookup.
			if (!path.startsWith("/") && base != null) {
				StringBuilder sb = new StringBuilder(base);
				sb.append(File.separatorChar).append("certificates");
				sb.append(File.separatorChar).append(path);
				File f = new File(sb.toString());
				if (f.isFile()) {
					is = new FileInputStream(f);
				}
			}
			if (is == null) {
				if (!path.startsWith("/")) {
					// The leading slash makes the resource name absolute on the classpath instead
					// of relative to this class's package.
					path = "/" + path;
				}
				is = XadesDsigCps.class.getResourceAsStream(path);
			}
			KeyStore ks = KeyStore.getInstance("JKS");
			// If no resource is found, is stays null and load creates an empty store, so the
			// method returns an empty set; a null pwd throws NullPointerException here.
			ks.load(is, pwd.toCharArray());
			Enumeration<String> en = ks.aliases();
			Set<X509Certificate> res = new HashSet<X509Certificate>();
			while (en.hasMoreElements()) {
				// For a key entry, getCertificate returns the first certificate of its chain.
				X509Certificate c = (X509Certificate) ks.getCertificate(en.nextElement());
				res.add(c);
			}
			return res;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// A close failure is only logged, so it cannot replace the result or an exception
				// already thrown.
				System.err.println("Minor Exception while closing stream " + e);
			}
		}

	}

	private static Set<TrustAnchor> toTrustAnchor(Set<X509Certificate> trusted) {
		HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>(trusted.size());
		for (X509Certificate c : trusted) {
			// No name constraints are attached to the anchors.
			trustAnchors.add(new TrustAnchor(c, null));
		}
		return trustAnchors;
	}

	/**
	 * Signs the same sample document twice with fresh ids from one PKCS#12 credential, prints each
	 * signature and checks it with ValidateXmlDsign.validate.
	 */
	public static void main(String[] args) throws Exception {

		String pkFile = "Demande_SMIME_1.p12";
		String pkPin = "1234";
		String lotIdBase = "1.2.250.1.999.1.1.7898.1.";
		String docIdBase = "1.2.250.1.999.1.1.7898.3.";
		String sigIdBase = "1.2.250.1.999.1.1.7898.9.";
		String cda = "/zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml";
		String submissionTime = "201109080247";

		Pkcs12 pkcs12 = Utilities.loadPkcs12(pkFile, pkPin);

		for (int i = 0, loops = 2; i < loops; i++) {
			String numericUid = new Long(System.currentTimeMillis()).toString();
			// Appending the loop index keeps the ids distinct when both iterations read the same
			// millisecond.
			numericUid = numericUid + Integer.toString(i);
			String lotId = lotIdBase + numericUid;
			String docId = docIdBase + numericUid;
			String sigId = sigIdBase + numericUid;

			XadesDsigCps dsig = new XadesDsigCps(sigId, "urn:oid:" + lotId);

			X509Certificate signCert = pkcs12.getCertificate();
			PrivateKey privKey = pkcs12.getKey();

			dsig.setCredentials(signCert, privKey);
			File file = new File(cda);
			dsig.addDocument(file, "urn:oid:" + docId);
			// generate XADES signature

			Date time = (Date) new ISOTime().convert(submissionTime);
			String xadesResult = dsig.getXadesSignature(false, time);

			System.err.println("XADES Signature ----------------");
			System.err.println(xadesResult);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			ValidateXmlDsign.validate(dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xadesResult))));
		}
	}
}
