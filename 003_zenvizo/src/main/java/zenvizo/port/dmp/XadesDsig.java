/*
 * Builds an enveloping XML signature with XAdES qualifying properties whose signed content is a
 * manifest of precomputed SHA-1 digests. The constructor seeds the manifest with a reference to
 * the submission set. Each addDocument call canonicalises one file and appends its digest
 * reference. getXadesSignature then wraps the manifest, a signature-properties block and a XAdES
 * block in Object elements. It fills SigningCertificate from a PKIX chain built over keystores,
 * signs with the key from setCredentials and returns the serialised signature. setCredentials and
 * every addDocument call must come before getXadesSignature.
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
import zenvizo.util.StringUtility;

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

/**
 * Library for building XADES signatures and embedding IHE meta data
 */
@ClassVersion( 
    date={"27/11/2013","14/02/2017","26/09/2018","28/02/2019"},
    reason={
        "Addapted to the security enforcements starting with Java 7v25",
        "Addapted to the new certificats (trust stores : see below). Old trust stores are also supported based on the URL.",
        "trace if -DDEBUG_XADES_DSIG=true",
        "loadFromKeyStore() : set pwd to 'changeit' if empty and path endsWith .jks :-/"
    }
)
public class XadesDsig {
  // Prefix for the XPath expressions passed to Utilities, e.g.
  // descendant-or-self::xades:SigningTime, which matches the context node itself or any
  // xades-prefixed descendant.
  private static final String DESCENDANT_OR_SELF = "descendant-or-self::xades:";
  // Id given to the Manifest; SignedInfo points at it as "#IHEManifest".
  private static final String IHE_MANIFEST_ID = "IHEManifest";
  // Used three ways: in XPath lookups, in the "#S0-SignedProperties" reference URI and in that
  // reference's XAdES type URI.
  private static final String SIGNED_PROPERTIES = "SignedProperties";
    // Written as the text content of the purposeOfSignature SignatureProperty.
    private static final String OID_SIGN_PURPOSE = "1.2.840.10065.1.12.1.14";


  // Set by setCredentials and handed to DOMSignContext as the signing key.
  private PrivateKey signatureKey;

  // Signer certificate, placed alone in KeyInfo and used as the target of the certificate path in
  // build.
  private X509Certificate certificate = null;

  private XMLSignatureFactory xmlSigFactory;

  // Entry 0 is always the submission-set reference from the constructor, followed by one reference
  // per addDocument call in call order; getXadesSignature turns the list into the Manifest.
  private List<Reference> manifestContent = new ArrayList<Reference>();

  // Becomes the Signature element Id and, prefixed with "#", the Target of both the
  // SignatureProperty and QualifyingProperties.
  private String signatureId;

  // Passed as the password to all eight keystore loads in build.
  private String cpsStorePwd = "changeit";

  // Gates most of the tracing in setIds only; the other traces use the DEBUG_XADES_DSIG system
  // property.
  boolean debug;

    DmpPort port;

    public XadesDsig(String sigId, String setId, DmpPort port) {
	this(sigId, setId);
	this.port = port;
    }

  // setId becomes the URI of the first manifest reference, so it must be set before any document
  // is added.
  public XadesDsig(String sigId, String setId) {
    signatureId = sigId;
    xmlSigFactory = XMLSignatureFactory.getInstance("DOM");
    manifestContent.add(createZeroReference(setId));
  }

  public void setDebug(boolean how) {
    this.debug = how;
  }

  // Must be called before getXadesSignature; cert should belong to key, since the signature is
  // verified with the certificate in KeyInfo.
  public void setCredentials(X509Certificate cert, PrivateKey key) {
    this.certificate = cert;
    this.signatureKey = key;
  }

    /**
     * @param val the cpsStorePwd to set
     */
    public void setCpsStorePwd(String val) {
	// An empty value is replaced by a default in loadFromKeyStore for .jks paths.
	this.cpsStorePwd = val;
    }

  // Each call appends one reference, so calls after getXadesSignature do not affect a signature
  // already produced.
  public void addDocument(File document, String documentUri) throws NoSuchAlgorithmException, IOException, InvalidCanonicalizerException, CanonicalizationException, ParserConfigurationException, SAXException {
    manifestContent.add(getReferenceForFile(document, documentUri));
  }

  public String getXadesSignature(boolean useCPS, Date signatureTime) throws Exception {
    DocumentBuilderFactory dbf;
    DocumentBuilder documentBuilder;
    Document doc;
    DigestMethod dm;
    Reference ref;
    XMLSignature signature;
    KeyInfoFactory keyInfoFactory;
    X509Data x509Data;
    KeyInfo keyInfo;
    // Snapshot of manifestContent at this moment.
    Manifest manifest = xmlSigFactory.newManifest(manifestContent,
            IHE_MANIFEST_ID);
    dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
    // SignedInfo digests the Manifest element, which carries the document digests, so the
    // documents are covered through the manifest.
    ref = xmlSigFactory.newReference("#" + manifest.getId(), dm, null, Manifest.TYPE, null);
    // Holds only the manifest reference for now; addXadesToContent replaces it with a copy that
    // also references SignedProperties.
    SignedInfo signedInfo = xmlSigFactory.newSignedInfo(xmlSigFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null), xmlSigFactory.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
            Collections.singletonList(ref));
    //Create a DOMSignContext and specify the RSA PrivateKey and location of the resulting XMLSignature's parent element.
    dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed so the parsed SignatureProperties and the XAdES elements keep
    // their namespaces inside the signature.
    dbf.setNamespaceAware(true);
    documentBuilder = dbf.newDocumentBuilder();
    doc = documentBuilder.newDocument();
    // The empty document is the parent, so the marshalled Signature becomes its root element.
    DOMSignContext dsc = new DOMSignContext(signatureKey, doc);
    //Create the KeyInfo containing the X509Data.
    keyInfoFactory = xmlSigFactory.getKeyInfoFactory();
    // x509Data is also passed on to addXadesToContent, which reads the signer certificate back
    // from it.
    x509Data = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
    keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
    List<XMLObject> objects = new LinkedList<XMLObject>();

    // Objects end up in this order: manifest, signature properties, then the XAdES block appended
    // by addXadesToContent.
    XMLObject domManifest = xmlSigFactory.newXMLObject(Collections.singletonList(manifest), null, null, null);
    objects.add(domManifest);

    List<XMLStructure> contentSignProps = new ArrayList<XMLStructure>();
    addSignaturePropertiesToContent(documentBuilder, contentSignProps);
    XMLObject domSignProps = xmlSigFactory.newXMLObject(contentSignProps, null, null, null);
    objects.add(domSignProps);

    setIds(doc.getDocumentElement());

    // Must run before newXMLSignature because it both appends the XAdES Object to objects and
    // returns the SignedInfo with the extra reference.
    signedInfo = addXadesToContent(documentBuilder, doc, objects, x509Data, signedInfo, signatureTime);
    signature = xmlSigFactory.newXMLSignature(signedInfo, keyInfo, objects,
            signatureId, null);
    //Marshal, generate, and sign the signature.
    signature.sign(dsc);
    //Output the resulting document.
      OutputStream os = new ByteArrayOutputStream();
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer trans = tf.newTransformer();
    // The default transformer serialises with the platform's settings; the bytes are decoded as
    // UTF-8, the transformer's default output encoding.
    trans.transform(new DOMSource(doc), new StreamResult(os));
    // The cast is safe because os was created as a ByteArrayOutputStream just above.
    return ((ByteArrayOutputStream) os).toString("UTF-8");
  }


  // Recursively walks a DOM tree depth-first and, on each node with attributes, registers the
  // first attribute named "id" (any case) as an ID attribute so that "#..." references can find
  // the element; text nodes have null attributes and are skipped by that branch. For example, an
  // element with Id="IHEManifest" is registered and any later id-like attribute on it is ignored
  // because of the break.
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

    private void addSignaturePropertiesToContent(DocumentBuilder documentBuilder, List<XMLStructure> content) throws SAXException, IOException {
        // With signatureId "S1" the property gets Target="#S1"; the id is inserted unescaped, so a
        // quote or '<' in it makes the parse below fail with SAXException.
        String strSignProps = new StringBuilder()
                .append("<SignatureProperties>")
                .append("<SignatureProperty Id=\"purposeOfSignature\" Target=\"#")
                .append(this.signatureId)
                .append("\">")
                .append(OID_SIGN_PURPOSE)
                .append("</SignatureProperty></SignatureProperties>")
                .toString();
        StringReader sr = new StringReader(strSignProps);
        InputSource is = new InputSource(sr);
        Document doc = documentBuilder.parse(is);
        // A deep clone of the root is taken so the DOMStructure holds an element that is
        // independent of the temporary parsed document.
        Node node = doc.getDocumentElement().cloneNode(true);
        DOMStructure obj = new DOMStructure(node);
        content.add(obj);
    }

  // Adds the XAdES QualifyingProperties block as a new Object and returns a rebuilt SignedInfo.
  // That SignedInfo keeps the canonicalisation method, signature method, Id and existing
  // references, and adds a SHA-1 reference to the SignedProperties. It also writes the signing
  // time and one certificate digest entry for each certificate in the signer's chain.
  private SignedInfo addXadesToContent(DocumentBuilder documentBuilder, Document doc, List<XMLObject> objects, X509Data x509Data, SignedInfo si, Date time) throws XPathExpressionException, CertPathBuilderException, InvalidAlgorithmParameterException, SAXException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
    Element xades;
    Attr id;
    XMLObject obj;
    DigestMethod dm;
    String type;
    Reference ref;
    List<Reference> refList;
    List<Reference> refList2;

    xades = Utilities.loadXmlDocFragment(documentBuilder, doc, "XadesBase.xml");

    id = (Attr) Utilities.get(xades, DESCENDANT_OR_SELF + SIGNED_PROPERTIES + "/@Id");
    // Registering the Id is what lets the "#S0-SignedProperties" reference below be dereferenced
    // while signing; it resolves only if the template's Id has that value.
    id.getOwnerElement().setIdAttributeNode(id, true);
    Utilities.set(xades, DESCENDANT_OR_SELF + "QualifyingProperties/@Target", "#" + signatureId);
    obj = xmlSigFactory.newXMLObject(Collections.singletonList(new DOMStructure(xades)),
            null, null, null);
    objects.add(obj);

    dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
    type = "http://uri.etsi.org/01903/v1.1.1#" + SIGNED_PROPERTIES;
    ref = xmlSigFactory.newReference("#S0-" + SIGNED_PROPERTIES, dm, null, type, null);
    refList = si.getReferences();
    // SignedInfo is immutable, so a new reference list one larger than the old one is built.
    refList2 = new ArrayList<Reference>(refList.size() + 1);
    refList2.addAll(refList);
    refList2.add(ref);
    si = xmlSigFactory.newSignedInfo(si.getCanonicalizationMethod(),
            si.getSignatureMethod(),
            refList2,
            si.getId());

    // Joda's dateTime() prints ISO-8601 with milliseconds and a zone offset, in the JVM default
    // zone.
    Utilities.set(xades, DESCENDANT_OR_SELF + "SigningTime",
            ISODateTimeFormat.dateTime().print(time.getTime()));

    Node sc = Utilities.get(xades, DESCENDANT_OR_SELF + "SigningCertificate");


    // The first X509Data entry is the signer certificate set in getXadesSignature.
    X509Certificate target = (X509Certificate) x509Data.getContent().get(0);
    if ("true".equals(System.getProperty("DEBUG_XADES_DSIG"))) {
	System.err.println("cpsStorePwd set=" + (this.cpsStorePwd != null));
    }
    // build returns the path from the signer upward and then the trust anchor, so the signer's
    // digest entry comes first and the root's comes last.
    for (X509Certificate c : build(target, this.cpsStorePwd)) {
      Element certFp = generateCertFingerprint(documentBuilder, doc, c);

      // adoptNode moves the fragment into sc's owner document first, since DOM appendChild rejects
      // a node owned by a different document.
      sc.getOwnerDocument().adoptNode(certFp);
      sc.appendChild(certFp);

    }

    return si;
  }

  // Fills one certificate entry from the CertBase.xml fragment: the base64 SHA-1 of the DER
  // certificate, the issuer name in RFC 2253 form (the default of getName()) and the serial number
  // in decimal.
  private Element generateCertFingerprint(DocumentBuilder builder, Document doc, X509Certificate c) throws XPathExpressionException, DOMException, SAXException, IOException, CertificateEncodingException, NoSuchAlgorithmException {
    Element e = Utilities.loadXmlDocFragment(builder, doc, "CertBase.xml");

    Utilities.set(e, DESCENDANT_OR_SELF + "DigestValue", digestSha1(c));
    Utilities.set(e, "//xmldsig:X509IssuerName", c.getIssuerX500Principal().getName());
    Utilities.set(e, "//xmldsig:X509SerialNumber", c.getSerialNumber().toString());
    return e;
  }

  private String digestSha1(X509Certificate c) throws NoSuchAlgorithmException, CertificateEncodingException {
    MessageDigest md = MessageDigest.getInstance("SHA1");
    byte[] digest;
    Base64Encoder b64enc;
    byte[] b64;
    // The digest is taken over the DER encoding, so it matches a digest a verifier computes over
    // the same certificate bytes.
    digest = md.digest(c.getEncoded());
    b64enc = new Base64Encoder(digest);
    b64 = b64enc.processBytes();
    return new String(b64);
  }

  // Builds the manifest reference for the submission set: its URI is the given id, with no
  // transforms or type, and a single zero byte supplied as its digest value instead of one
  // computed from the URI.
  private Reference createZeroReference(String submissionSetId) {
    DigestMethod sha1Dm;
    byte[] sign = {0};
    try {
      sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
    } catch (NoSuchAlgorithmException e) {
      // Both checked exceptions are rethrown unchecked so the constructor that calls this needs no
      // throws clause.
      throw new IllegalStateException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalStateException(e);
    }
    return xmlSigFactory.newReference(submissionSetId, sha1Dm, null, null, null, sign);
  }

  // Reads the whole file, canonicalises it with inclusive C14N with comments and supplies the
  // SHA-1 of the canonical bytes as the reference's digest, under documentUri as its URI. A file
  // that is not well-formed XML fails in the canonicaliser and is rethrown as SAXException.
  public Reference getReferenceForFile(File file, String documentUri) throws NoSuchAlgorithmException, IOException, InvalidCanonicalizerException, CanonicalizationException, ParserConfigurationException, SAXException {
    DigestMethod sha1Dm;
    Transform trans;
    FileInputStream fin = new FileInputStream(file);
    byte fileContent[] = new byte[(int) file.length()];
    fin.read(fileContent);
    fin.close();
    // The Santuario library must be initialised before Canonicalizer.getInstance can find an
    // algorithm.
    Init.init();
    Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS);
    ByteArrayOutputStream c14n = new ByteArrayOutputStream();
    try { canonicalizer.canonicalize(fileContent, c14n, false); }
    catch (org.apache.xml.security.parser.XMLParserException x) { throw new SAXException(x); }
    fileContent = c14n.toByteArray();
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    byte[] hash = md.digest(fileContent);

    try {
      sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
      // The declared transform is the same canonicalisation used for the hash, so a verifier
      // applying it to the URI's content can reproduce the digest.
      trans = xmlSigFactory.newTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null);

    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalStateException(e);
    }
    return xmlSigFactory.newReference(documentUri,
            sha1Dm,
            Collections.singletonList(trans),
            null,
            null,
            hash);
  }

    // Builds a PKIX path from target to a root taken from four trust stores, drawing intermediates
    // from four other keystores, all opened with the same password. Each call reloads all eight
    // stores. If no path exists, cpb.build throws CertPathBuilderException. For signer,
    // intermediate and root the result is [signer, intermediate, root], since the PKIX path
    // excludes the anchor and the anchor is appended.
    private static List<X509Certificate> build(X509Certificate target, String pwd) throws CertPathBuilderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
	CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
	X509CertStoreSelector selector = new X509CertStoreSelector();
	selector.setCertificate(target);
	Set<TrustAnchor> taSet = new HashSet<TrustAnchor>();
	taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreCps.jks", pwd)));
	taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreCpsTest.jks", pwd)));
	taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreIgcSante.jks", pwd)));
	taSet.addAll(toTrustAnchor(loadFromKeyStore("truststoreIgcSanteTest.jks", pwd)));
	
	PKIXBuilderParameters params = new PKIXBuilderParameters(taSet, selector);
	params.addCertStore(getStore(loadFromKeyStore("keystoreCps.jks", pwd)));
	params.addCertStore(getStore(loadFromKeyStore("keystoreCpsTest.jks", pwd)));
	params.addCertStore(getStore(loadFromKeyStore("keystoreIgcSante.jks", pwd)));
	params.addCertStore(getStore(loadFromKeyStore("keystoreIgcSanteTest.jks", pwd)));
	// Without this the builder would require revocation data for every certificate in the path.
	params.setRevocationEnabled(false);
	
	PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult) cpb.build(params);
	List<? extends Certificate> l = cpbr.getCertPath().getCertificates();
	// Sized for the path plus the appended anchor certificate.
	ArrayList<X509Certificate> res = new ArrayList<X509Certificate>(l.size() + 1);
	res.addAll((Collection<? extends X509Certificate>) l);
	res.add(cpbr.getTrustAnchor().getTrustedCert());
	return Collections.unmodifiableList(res);
    }
    
    // Relative paths are read from the certificates directory under the zenvizo.base system
    // property; an absolute path is read as a classpath resource. All aliases are read, so entries
    // without a certificate add null to the set.
    private static Set<X509Certificate> loadFromKeyStore(String path, String pwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
	if ("true".equals(System.getProperty("DEBUG_XADES_DSIG"))) {
	    System.err.println("loadFromKeyStore: path=" + path);
	}
    	InputStream is = null;
    	String realPath = path;
	try {
	    // Example: an empty pwd with path "keystoreCps.jks" switches to the default password
	    // before the load.
	    if (StringUtility.isEmpty(pwd) && path.contains(".jks")) {
	    	if ("true".equals(System.getProperty("DEBUG_XADES_DSIG"))) {
	    		System.err.println("XadesDsig.loadFromKeyStore: setting default password for " + path + " !!!");
	    	}
		pwd = "changeit";
	    }
	    String base = System.getProperty("zenvizo.base");
	    // Example: base "/opt/z" and path "a.jks" give "/opt/z/certificates/a.jks" on Unix; if
	    // that is not a regular file, is stays null and the classpath is tried.
	    if (! path.startsWith("/") && base != null) {
	    	StringBuilder sb = new StringBuilder(base);
	    	sb.append(File.separatorChar).append("certificates").append(File.separatorChar).append(path);
	    	realPath = sb.toString();
	    	if (new File(realPath).isFile())
	    		is = new FileInputStream(realPath);
	    }
	    // A relative path not found under the base folder is read from the classpath.
	    if (is == null) {
	    	if (! path.startsWith("/")) {
	    		// A leading slash makes getResourceAsStream look from the classpath root rather
	    		// than this class's package.
	    		path = "/" + path;
	    	}
		is = XadesDsig.class.getResourceAsStream(path);
	    }
	    KeyStore ks = KeyStore.getInstance("JKS");
	    // If the resource was not found, is is null, and KeyStore.load(null, ...) initialises an
	    // empty keystore, so a missing store yields an empty set rather than an error.
	    ks.load(is, pwd.toCharArray());
	    Enumeration<String> en = ks.aliases();
	    Set<X509Certificate> res = new HashSet<X509Certificate>();
	    while (en.hasMoreElements()) {
		X509Certificate c = (X509Certificate) ks.getCertificate(en.nextElement());
		res.add(c);
	    }
	    return res;
	} catch (KeyStoreException e) {
	    System.err.println("XadesDsig.loadFromKeyStore error : path=" + path + " (realPath=" + realPath + ")");
	    e.printStackTrace();
	    throw e;
	} catch (NoSuchAlgorithmException e) {
	    System.err.println("XadesDsig.loadFromKeyStore error : path=" + path + " (realPath=" + realPath + ") : "+e.toString());
	    throw e;
	} catch (CertificateException e) {
	    System.err.println("XadesDsig.loadFromKeyStore error : path=" + path + " (realPath=" + realPath + ") : "+e.toString());
	    throw e;
	} catch (IOException e) {
	    System.err.println("XadesDsig.loadFromKeyStore error : path=" + path + " (realPath=" + realPath + ")");
	    e.printStackTrace();
	    throw e;
	} finally {
	    // A failure while closing is only logged, so it never hides the result or the exception
	    // already in flight.
	    try {
		if (is != null) {
		    is.close();
		}
	    } catch (IOException e) {
		System.err.println("Minor Exception while closing stream " + e);
	    }
	}
    }
    
    // Each certificate becomes an anchor with no name constraints; duplicates across stores
    // collapse in the caller's HashSet only if TrustAnchor equality matches.
    private static Set<TrustAnchor> toTrustAnchor(Set<X509Certificate> trusted) {
	HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>(trusted.size());
        for (X509Certificate c : trusted) {
            trustAnchors.add(new TrustAnchor(c, null));
        }
	return trustAnchors;
    }
    
    // Wraps certificates in a "Collection" CertStore for the path builder; that store type is
    // standard in the JDK, so its checked exceptions are rethrown unchecked.
    private static CertStore getStore(Collection<?> collection) {
	CollectionCertStoreParameters csParams = new CollectionCertStoreParameters(collection);
	try {
	    return CertStore.getInstance("Collection", csParams);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new IllegalStateException("Sould not occur : " + e.getMessage(), e);
	} catch (NoSuchAlgorithmException e) {
	    throw new IllegalStateException("Sould not occur : " + e.getMessage(), e);
	}
    }
    
    // Demonstrates the call order twice: load a PKCS#12 credential, create a signer, set
    // credentials, add one CDA file, sign at a fixed submission time, print the result and
    // validate it.
    public static void main(String[] args) throws Exception {
	String pkFile = "Demande_SMIME_1.p12";
	String pkPin = "1234";
	String lotIdBase = "1.2.250.1.999.1.1.7898.1.";
	String docIdBase = "1.2.250.1.999.1.1.7898.3.";
	String sigIdBase = "1.2.250.1.999.1.1.7898.9.";
	String cda = "/zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml";
	String submissionTime = "201109080247";
	
	Pkcs12 pkcs12 = Utilities.loadPkcs12(pkFile, pkPin);
	
	int loops = 2;
	
	for (int i=0; i<loops; i++) {
	    String numericUid = new Long(System.currentTimeMillis()).toString();
	    // Appending the loop index keeps the ids distinct when two iterations read the same
	    // millisecond.
	    numericUid = numericUid + Integer.toString(i);
	    
	    String lotId = lotIdBase+numericUid;
	    String docId = docIdBase+numericUid;
	    String sigId = sigIdBase+numericUid;
	    
	    XadesDsig dsig = new XadesDsig(sigId, "urn:oid:"+lotId);
	    X509Certificate signCert = pkcs12.getCertificate();
	    PrivateKey privKey = pkcs12.getKey();
	    dsig.setCredentials(signCert, privKey);
	
	    File file = new File(cda);
	    dsig.addDocument(file, "urn:oid:"+docId);	    
	    
	    Date time = (Date) new ISOTime().convert(submissionTime);
	    String xadesResult = dsig.getXadesSignature(false, time);
	    System.err.println("XADES Signature ----------------");
	    System.err.println(xadesResult);
	    
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    dbf.setNamespaceAware(true);
	    // Parses the output namespace-aware, as the signer did, before validating it.
	    ValidateXmlDsign.validate(dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xadesResult))));
	}	
    }

}
