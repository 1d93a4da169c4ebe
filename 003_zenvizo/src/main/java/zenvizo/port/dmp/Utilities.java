/*
 * Shared static helpers for the DMP port. They read and write configuration values on any bean
 * through JavaBeans introspection, and buildVIHF uses those reads, together with a VIHFHandler's
 * certificate and key store, to fill a VIHF header. Other groups of methods turn SAML, JAXB,
 * XmlBeans and DOM objects into text or files, load PKCS#12 or PEM credentials, and evaluate
 * namespaced XPath on elements. The rest download the patient access form over HTTP, convert
 * compact timestamps, check a patient against the subject of its SE relationship, and expand
 * placeholders in CDA output paths. The string-based date helpers share static SimpleDateFormat
 * instances and all parse through parseIso, which picks a pattern by input length.
 */
package zenvizo.port.dmp;

import com.dmp.common.vihf.ModeAcces;
import com.dmp.common.vihf.PurposeOfUse;
import com.dmp.common.vihf.Role;
import com.dmp.common.vihf.VIHF;
import com.dmp.kit_editeur.pkcs12.Pkcs12;
import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.security.vihf.VIHFImpl;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import zenvizo.im.pojo.NamePart;
import zenvizo.im.pojo.PersonName;
import zenvizo.im.pojo.PersonalRelationship;
import zenvizo.im.pojo.Subject;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.tools.Certificats;
import zenvizo.util.FileUtility;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlTokenSource;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.util.XMLHelper;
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
 * Utilities for the DMP product.
 * 
 */
public class Utilities {

	/**
	 * Xpath NamespaceContext
	 */
	static NamespaceContext NC = new NamespaceContext() {

		// Resolves only the xades and xmldsig prefixes used by get and set. The reverse lookups
		// are not implemented and return null, because XPath resolves prefixed names through
		// getNamespaceURI.
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}

		public String getPrefix(String namespaceURI) {
			return null;
		}

		// Any other prefix yields null, so an expression using it cannot be resolved to a
		// namespace.
		public String getNamespaceURI(String prefix) {
			if ("xades".equals(prefix))
				return "http://uri.etsi.org/01903/v1.1.1#";
			if ("xmldsig".equals(prefix))
				return "http://www.w3.org/2000/09/xmldsig#";
			return null;
		}
	};

	/**
	 * Patterns shared by the format and parse helpers. formatDate and formatIsoDay use the same
	 * pattern, and formatTimeZone appends the local offset in Z form, such as +0100, which
	 * formatUTC reads back.
	 */
	static SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");
	static SimpleDateFormat formatIsoMin = new SimpleDateFormat("yyyyMMddHHmm");
	static SimpleDateFormat formatIsoHour = new SimpleDateFormat("yyyyMMddHH");
	static SimpleDateFormat formatIsoDay = new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat formatTimeZone = new SimpleDateFormat("yyyyMMddHHmmssZ");

	/**
	 * Line break that printNode writes before each element's indent.
	 */
	private static String nl = System.getProperty("line.separator");

	/**
	 * Build a VIHF with what is available in the config
	 * @param handler
	 * @param beanConfig
	 * @return VIHF
	 * @throws Exception
	 */
	public static VIHF buildVIHF(VIHFHandler handler, Object beanConfig) throws Exception {
		// Builds the header from handler data and from configuration read through
		// getStringProperty. Any exception in the body is printed and turns the result into null,
		// so callers must test for null rather than catch.
		VIHF vihf = new VIHFImpl();
		try {
			// The handler's signing certificate supplies the issuer. Without it, the issuer comes
			// from the config's authCertificate property, and the certificate stored in the header
			// stays null.
			X509Certificate certificate = handler.getSigningCertificate();
			String issuer = null;
			if (certificate != null) {
				issuer = certificate.getSubjectDN().toString();
			}
			else {
				issuer = ((X509Certificate)getProperty("authCertificate", beanConfig)).getSubjectDN().toString();
			}
			Role roleProfession=null;
			String cp=getStringProperty("codeProfession", beanConfig);
			// Values starting with MISSING are treated as unset, the same as null.
			if (cp!=null && !cp.startsWith("MISSING")) {
				roleProfession = new Role();
				roleProfession.setCode(getStringProperty("codeProfession", beanConfig));
				roleProfession.setCodeSystem(Constants.getProfessionCodeSystem(roleProfession.getCode()));
				roleProfession.setDisplayName(Constants.getProfession(roleProfession.getCode()));
			}
			Role roleSpecialite=null;
			String codeSpecialite=getStringProperty("codeSpecialite", beanConfig);
			if (codeSpecialite!=null && !codeSpecialite.startsWith("MISSING")) {
				// The speciality role is added only when there is no profession role or the
				// profession code is 10 or 21. With any other profession code the speciality is
				// dropped even when configured.
				if (roleProfession==null || "10".equals(roleProfession.getCode()) || "21".equals(roleProfession.getCode())) {
					roleSpecialite = new Role();
					roleSpecialite.setCode(getStringProperty("codeSpecialite", beanConfig));
					roleSpecialite.setCodeSystem(Constants.getSpecialityCodeSystem(roleSpecialite.getCode()));
					roleSpecialite.setDisplayName(Constants.getSpeciality(roleSpecialite.getCode()));
				}
			}
			// Purpose of use is always the normal access mode, whatever the configuration holds.
			PurposeOfUse purposeOfUse = new PurposeOfUse();
			purposeOfUse.setCode(ModeAcces.normal.toString());
			purposeOfUse.setCodeSystem(Constants.purposeOfUseOid);
			purposeOfUse.setCodeSystemName("modes acces VIHF 1.0");
			purposeOfUse.setDisplayName("Accès normal");
			if (roleProfession!=null) {
			vihf.getRoles().add(roleProfession);
			}
				if (roleSpecialite!=null) {
					vihf.getRoles().add(roleSpecialite);
			}
			vihf.setIssuer(issuer);
			vihf.setCertificate(certificate);
			vihf.setNameId(getStringProperty("idNatUtilisateur",beanConfig));
			// The user's display identity is the first name and the last name joined by one space.
			vihf.setIdentiteUtilisateurSubjectId(getStringProperty("prenomUtilisateur",beanConfig)
				+" "+getStringProperty("nomUtilisateur",beanConfig));
			String val=getStringProperty("codeSecteurActivite",beanConfig);
			String codeSystem=Constants.getFacilityCodeSystem(val);
			// A sector code with no known code system falls back to the fixed system, so the value
			// always has the form code^codeSystem.
			if (codeSystem==null)
				codeSystem="1.2.250.1.71.4.2.4";
			vihf.setSecteurActivite(val+"^"+codeSystem);
			// The patient identifier is the patientINS value followed by ^^^&, then
			// Constants.inscOid, then &ISO^INS-C.
			vihf.setPatientId(getStringProperty("patientINS",beanConfig)+"^^^&"+Constants.inscOid+"&ISO^INS-C");
			vihf.setRessourceURN("urn:dmp");
			vihf.setPurposeOfuse(purposeOfUse);
			vihf.setIdentifiantStructure(getStringProperty("idNatStructure",beanConfig));
			KeyStore keyStore=handler.getKeyStore();
			// Password is the default authentication context and is kept when there is no key
			// store. Only a key store of type PKCS11 switches it to SmartcardPKI.
			String authContext="urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
			if (keyStore!=null) {
				if (keyStore.getType().equals("PKCS11")) {
					authContext="urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI";
				}
				else {
					authContext="urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
				}
			}
			vihf.setAuthnContextClassRef(authContext);
			vihf.setLPS_ID_HOMOLOGATION_DMP(getStringProperty("lpsIdHomologationDmp",beanConfig));
			vihf.setLPSID(getStringProperty("lpsId",beanConfig));
			vihf.setLPS_Nom(getStringProperty("lpsNom",beanConfig));
			vihf.setLPS_Version(getStringProperty("lpsVersion",beanConfig));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return vihf;
	}

	/**
	 * Returns a configuration value only when the bean property holds a String. Any other type, or
	 * an absent property, gives null.
	 */
	public static String getStringProperty(String name, Object conf) {
		Object val=getProperty(name,conf);
		if (!(val instanceof String)) {
			return null;
		}
		String ret = (String)val;
		// Debug logging is on only when the bean's own debug property is the String true.
		boolean dbg = "true".equals(getProperty("debug",conf));
		if (conf instanceof PropertiesSetter) {
			// A PropertiesSetter can veto a name, which hides the value as null even though the
			// bean holds it.
			if (((PropertiesSetter)conf).isFixedPropertyForbiden(name)) {
				if (dbg) {
					if (conf instanceof DmpPort)
						((DmpPort)conf).logDebug("getStringProperty "+name+" forbidenFixed "+ret);
					else
						System.err.println("getProperty "+name+" forbidenFixed "+ret);
				}
				return null;
			}
		}
		// Debug output goes through the bean's logDebug when it is a DmpPort, and to standard
		// error otherwise.
		if (dbg) {
			if (conf instanceof DmpPort)
				((DmpPort)conf).logDebug("getStringProperty "+name+" returns "+ret);
			else
				System.err.println("getStringProperty "+name+" returns "+ret);
		}
		return ret;
	}
	/**
	 * Return a config property
	 * @return Object
	 * @param name
	 * @param conf
	 */
	public static Object getProperty(String name, Object conf) {
		// Scans the bean's introspected properties for an exact name match and calls its getter. A
		// missing property, or one without a getter, gives null.
		Object ret=null;
		try {
			// A null conf throws NullPointerException here, which the RuntimeException handler
			// passes on to the caller.
			BeanInfo bi = Introspector.getBeanInfo(conf.getClass());
			PropertyDescriptor [] pd = bi.getPropertyDescriptors();
			for (int i = 0; i < pd.length ; i++) {
				if (pd[i].getName().equals(name)) {
					Method met = pd[i].getReadMethod();
					if (met==null)
						return ret;
					try {
						return met.invoke(conf, (Object[])null);
					}
					catch (Throwable x) {
						// Runtime exceptions thrown by the getter reach the caller unchanged.
						// Checked ones and other invocation failures are swallowed, and since no
						// other property has the same name the method ends with null.
						if (x instanceof InvocationTargetException) {
							Throwable x1 = ((InvocationTargetException)x).getTargetException();
							if (x1 instanceof RuntimeException) {
								throw (RuntimeException)x1;
							}
						}
					}
				}
			}
		}
		catch (RuntimeException xx) {
			throw xx;
		}
		catch (Exception xx) {
			// Introspection failures are logged, through the bean itself when it is a DmpPort, and
			// the method returns null.
			if (conf instanceof DmpPort)
				((DmpPort)conf).logDebug("getProperty "+name+" error",xx);
			else
				System.err.println(xx+" : "+conf);
		}
		return ret;
	}

	/**
	 * Set an  config property
	 * @param name
	 * @param val
	 * @param conf
	 * @throws Exception
	 */
	public static void setProperty(String name, Object val, Object conf) throws Exception {
		// Mirrors getProperty. An unknown name or a read-only property is ignored silently, and a
		// failing setter is logged rather than thrown, so a normal return does not prove the value
		// was stored.
		BeanInfo bi = Introspector.getBeanInfo(conf.getClass());
		PropertyDescriptor [] pd = bi.getPropertyDescriptors();
		for (int i = 0; i < pd.length ; i++) {
			if (pd[i].getName().equals(name)) {
				Method met = pd[i].getWriteMethod();
				if (met==null) {
					return;
				}
				try {
					// Wrapping val in an array keeps a null value as a single null argument
					// instead of a null argument list.
					Object[]args = new Object[1];
					args[0]=val;
					met.invoke(conf, args);
					return;
				}
				catch (Exception x) {
					if (conf instanceof DmpPort)
						((DmpPort)conf).logDebug("setProperty "+name+" error",x);
					else
						System.err.println(x+" : "+name);
				}
			}
		}
	}

	/**
	 * Just for display or checking purposes.
	 * @return String
	 * @param conf
	 * @throws Exception
	 */
	public static String propertiesToString(Object conf) throws Exception {
		// Lists only properties that have both a setter and a getter, as name=value lines. Values
		// go through getStringProperty, so non-String values and vetoed fixed properties print as
		// null.
		BeanInfo bi = Introspector.getBeanInfo(conf.getClass());
		PropertyDescriptor [] pd = bi.getPropertyDescriptors();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pd.length ; i++) {
			Method met= pd[i].getWriteMethod();
			if (met!=null) {
				met = pd[i].getReadMethod();
				if (met!=null) {
					sb.append(pd[i].getName()).append('=');
					sb.append(getStringProperty(pd[i].getName(), conf)).append('\n');
				}
			}
		}
		return sb.toString();
	}


	public static String assertion2String(VIHF vihf) throws Exception {
		// Bootstraps OpenSAML on every call before building the assertion. The cast means only the
		// VIHFImpl implementation is accepted.
		try {
			// Direct XML representation
			DefaultBootstrap.bootstrap();
			Assertion assertion = ((VIHFImpl) vihf).createVIHFAssertions();
			return xmlObject2String(assertion);
		} catch (InvalidParameterException x) {
			return x.toString();
		} catch (NullPointerException x) {
			return x.toString();
		}
	}

	public static String xmlObject2String(XMLObject object) throws Exception {
		Element element = null;
		// An object that already holds a DOM is printed from it. Otherwise it is first marshalled
		// with the marshaller that the OpenSAML configuration registers for its type.
		if (object.getDOM() == null) {
			Marshaller m = Configuration.getMarshallerFactory().getMarshaller(object);
			if (m == null) {
				throw new IllegalArgumentException("No unmarshaller for " + object);
			}
			element = m.marshall(object);
		} else {
			element = object.getDOM();
		}
		return XMLHelper.prettyPrintXML(element);
	}

	/**
	 * Wrapper for dumps and logging
	 * ONLY callable for JAXB classes that have been marked with correct annotations.
	 * @param obj : the bean to externalise
	 * @return obj as string.
	 */
	public static String jaxb2String(Object obj) throws Exception {
		// A null bean gives the literal text null. Otherwise a new context is created for the
		// bean's own class on each call, and the output is indented.
		if (obj==null) {
			return "null";
		}
		JAXBContext jaxbContext = JAXBContext.newInstance(obj.getClass());
		StringWriter writer=new StringWriter();
		javax.xml.bind.Marshaller mrs = jaxbContext.createMarshaller(); 
		mrs.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,Boolean.TRUE); 		    
		mrs.marshal(obj, writer);
		return writer.toString();
	}  

	public static String jaxbNoRoot2String(Object obj) throws Exception {
		if (obj==null) {
			return "null";
		}
		// Wrapping the bean in a JAXBElement with the fixed name local in namespace uri lets
		// classes without a root element annotation be marshalled. That name becomes the root tag
		// of the output.
		JAXBElement jaxb = new JAXBElement( new QName("uri","local"), obj.getClass(), obj);
		JAXBContext jaxbContext = JAXBContext.newInstance(obj.getClass());
		ByteArrayOutputStream writer=new ByteArrayOutputStream();
		javax.xml.bind.Marshaller mrs = jaxbContext.createMarshaller(); 
		mrs.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT,Boolean.TRUE); 		    
		mrs.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING,"UTF-8");
		mrs.marshal(jaxb, writer);
		// The bytes were written as UTF-8, so they are decoded with the same charset.
		return writer.toString("UTF-8");
	}  


	/**
	 * Short description of a certificate: subject, issuer and serial number.
	 */
	public static String cert2String(String label, X509Certificate c) {
		// The label and subject form the first line, then the issuer and the serial number each
		// follow on a new tab-indented line. The serial prints in decimal.
		String nl = System.getProperty("line.separator");
		StringBuilder sb= new StringBuilder(label);
		sb.append(" Subject ").append(c.getSubjectX500Principal().getName());
		sb.append(nl).append('\t');
		sb.append("Issuer ").append(c.getIssuerX500Principal().getName());
		sb.append(nl).append('\t');
		sb.append("Serial ").append(c.getSerialNumber().toString());
		return sb.toString();

	}

	/**
	 * Utility to load the pkcs12
	 * @param file to load
	 * @param pin
	 * @return Pkcs12
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Pkcs12 loadPkcs12(String file, String pin) throws KeyStoreException,
	NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, FileNotFoundException, IOException {
		// Tries the file as a PKCS#12 store opened with pin. If that fails for any reason, the
		// error is logged, the same file is read as a PEM certificate, and only the pin and that
		// certificate are stored.
		Pkcs12Impl pkcs = new Pkcs12Impl();
		File f = new File(file);
		// Relative names are resolved under ${zenvizo.base}/certificates.
		if (!f.isAbsolute()) {
			// For example, cert.p12 with zenvizo.base set to /opt/z becomes
			// /opt/z/certificates/cert.p12 when the separator is /.
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("certificates");
			sb.append(File.separatorChar).append(file);
			file = sb.toString();
		}
		try {
			pkcs.login(file,pin);
		}
		catch (Exception x) {
			System.err.println(x+" File "+file);
			X509Certificate cert=Certificats.loadPEMCertificate(file);
			pkcs.setPin(pin);
			pkcs.setCertificate(cert);
		}
		return pkcs;
	}

	public static void setMixedType(XmlTokenSource xts, String value) {
		// Replaces the whole text content under the token source through a new cursor.
		XmlCursor xc = xts.newCursor();
		xc.setTextValue(value);
	}
	
	public static String getMixedType(XmlTokenSource xts) {
		XmlCursor xc = xts.newCursor();
		return xc.getTextValue();
	}
	
	/**
	 * Missing or whitespace-only text counts as not set.
	 */
	public static boolean isSetMixedType(XmlTokenSource xts) {
		XmlCursor xc = xts.newCursor();
		String val = xc.getTextValue();
		if (val==null || val.trim().length()==0)
			return false;
		return true;
	}
	
	
	static String toXml(DomRecord rec) {
		// The cast limits this to DomRecordImpl records. The output options are written into the
		// record's own metadata before toXml is called.
		DomRecordImpl dr = (DomRecordImpl)rec;
		DomMetaData md = dr.getMetaData();
		md.put("indent","true");
		md.put("noxml","false");
		md.put("xmlns", "false");
		md.put("header", "false");
		md.put("identity-attr", "true");
		return (String)dr.toXml();
	}
	public static String toXml(Node node) {
		// Starts with an empty but non-null indent, so the output begins with a line break and
		// each nested element sits one space deeper than its parent.
		StringBuilder sb = new StringBuilder();
		printNode(node, sb, "");
		return sb.toString();
	}

	/**
	 * Writes one node into sb and returns true only when it wrote an element. Comments are
	 * dropped, and text or CDATA is copied as is, without markup.
	 */
	private static boolean printNode(Node node, StringBuilder sb, String indent) {
		int type = node.getNodeType();
		if (type == Node.COMMENT_NODE) {
			return false;
		}
		if (type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE) {
			String val = node.getNodeValue();
			sb.append(val);
			return false;
		}

		NamedNodeMap attrs = node.getAttributes();
		// Non-element nodes have no attribute map, which counts as zero attributes.
		int alen = attrs != null ? attrs.getLength() : 0;
		NodeList chl = node.getChildNodes();
		int nlen = (chl != null) ? chl.getLength() : 0;
		// A null indent would put everything on one line; the only caller passes a string.
		if (indent!=null) {
			sb.append(nl);
			sb.append(indent);
		}
		sb.append('<');
		sb.append(node.getNodeName());

		for (int i = 0; i < alen; i++) {
			final Attr at = (Attr) attrs.item(i);
			final String an = at.getName();
			final String val = at.getValue();
			sb.append(" ");
			sb.append(an).append("=\"");
			sb.append(val).append("\"");
		}
		// The start tag is closed here only when children follow. A childless element is closed
		// with /> below.
		if (nlen > 0) {
			sb.append(">");
		}
		String childIndent=indent;
		if (indent != null) {
			childIndent+=" ";
		}
		boolean addNl = false;
		for (int i = 0; i < nlen; i++) {
			final Node ch = chl.item(i);
			type = ch.getNodeType();
			if (type == Node.COMMENT_NODE) {
				continue;
			}
			// Text is kept only when it is the single child. For example, <a>x</a> prints inline,
			// while in <a><b/>x</a> the text x is dropped.
			if (nlen > 1 && (type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE)) {
				// text between child elements is skipped
				continue;
			}
			// Remembers that at least one child element was written, which decides where the
			// closing tag goes.
			if (printNode(ch, sb, childIndent)) {
				addNl=true;
			}
		}

		if (nlen == 0) {
			sb.append("/>");
		} else {
			// The closing tag moves to its own line only after a child element, so text-only
			// content stays on the start tag's line. An element whose only child is a comment
			// prints as <a></a>.
			if (indent != null && addNl) {
				sb.append(nl);
				sb.append(indent);
			}
			sb.append("</");
			sb.append(node.getNodeName()).append(">");
		}
		return true;
	}


	/**
	 * Helper method to create valid xml result.
	 * @return String
	 * @param bean
	 * @throws IOException
	 */
	public static String toXml(XmlTokenSource bean) throws IOException {
		return XmlUtility.toXml(bean);
	}

	public static void save(File file, XmlTokenSource bean) throws IOException {
		// Writes an explicit UTF-8 standalone declaration and a newline first. XmlBeans then
		// writes the bean pretty-printed with a two-space indent and a default namespace,
		// overwriting the file.
		XmlOptions opts = new XmlOptions();
		opts.setSavePrettyPrint();
		opts.setSavePrettyPrintIndent(2);
		opts.setCharacterEncoding("UTF-8");
		opts.setUseDefaultNamespace();
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		out.write("\n");
		bean.save(out, opts);
		out.flush();
		out.close();
		fos.close();
	}


	/**
	 * Load an xml file and create a document element than can be imported into the signed document
	 * @param builder
	 * @param document
	 * @param xmlFile
	 * @return element
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Element loadXmlDocFragment(DocumentBuilder builder,Document document, String xmlFile) throws SAXException, IOException {
		// Names starting with / are used as classpath resources as they are. Other names are
		// looked up under /zenvizo/port/dmp/resources/ and then under /dmp/.
		String path=xmlFile;
		if (!xmlFile.startsWith("/")) {
			path = "/zenvizo/port/dmp/resources/"+xmlFile;
		}
		InputStream is=null;
		try {
			is=Utilities.class.getResourceAsStream(path);
			if (is==null && !xmlFile.startsWith("/")) {
				path = "/dmp/"+xmlFile;
				is=Utilities.class.getResourceAsStream(path);
			}
			// If neither lookup finds the resource, is stays null and parse rejects it with
			// IllegalArgumentException.
			Document d=builder.parse(is);
			Element e=d.getDocumentElement();
			// Importing a deep copy into document lets the caller append the element there. With a
			// null document, the element stays owned by its own parsed document.
			if (document!=null) {
				e=(Element)document.importNode(e, true);
			}
			return e;
		}
		finally {
			try {
				if (is!=null) is.close();
			}
			catch (IOException e) {
				System.err.println("SimpleXades.loadDocFragment : Minor Exception while closing stream "+e);
			}
		}
	}


	public static Node get(Element e,String path) throws XPathExpressionException {
		// Creates a new XPath on each call with the NC prefixes. Only the first matching node in
		// document order is returned, or null when nothing matches.
		XPathFactory	xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(NC);
		return (Node)xp.evaluate(path,e,XPathConstants.NODE);
	}

	public static void set(Element e,String path,String value) throws XPathExpressionException, DOMException {
		Node n=get(e,path);
		// An attribute gets its value replaced, while any other node has its whole text content
		// replaced, which removes its children. The path must select a node, because a null result
		// fails on setTextContent.
		if (n instanceof Attr) {
			Attr attr=(Attr)n;;
			attr.setValue(value);
		}
		else {
			n.setTextContent(value);
		}
	}


	/**
	 * Download the patient access form described by the given parameter xml.
	 * @param formUrl url of the parameter xml
	 * @param saveDir directory to save the form
	 * @return path to downloaded form file
	 */
	public static String downloadPatientForm(String formUrl, String saveDir) throws Exception {
		// Without saveDir, files go under zenvizo.home/classes/dmp, which is created if needed.
		if (saveDir==null) {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
			sb.append(File.separatorChar).append("classes");
			sb.append(File.separatorChar).append("dmp");
			saveDir=sb.toString();
		}
		File dir = new File(saveDir);
		dir.mkdirs();
		StringBuilder sb = new StringBuilder(saveDir);
		sb.append(File.separatorChar).append("param-formulaire-patient.xml");
		BufferedInputStream in=null;
		URL url=new URL(formUrl);
		// Redirects are turned off for this connection only.
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		http.setInstanceFollowRedirects(false);
		in = new BufferedInputStream(http.getInputStream());
		http.connect();
		// Any status other than 200 is printed and raised as IllegalArgumentException carrying the
		// code and message.
		if (http.getResponseCode()!= 200) {
			System.out.println("xml : "+http.getResponseMessage());
			throw new IllegalArgumentException(http.getResponseCode()+" : "+http.getResponseMessage());
		}
		int cl = http.getContentLength();
		byte[]buff=new byte[4096];
		// An unknown or zero length means reading until the end of the stream. Otherwise, fewer
		// bytes than announced is an error.
		if (cl<=0) {
			cl=Integer.MAX_VALUE;
		}
		int rd=0;
		int len=0;
		sb=new StringBuilder();
		while (len<cl) {
			rd=in.read(buff,0,4096);
			if (rd==-1)
				break;
			len+=rd;
			// Each chunk is decoded with the platform default charset.
			sb.append(new String(buff,0,rd));
		}
		in.close();
		if (len<cl) {
			throw new IllegalArgumentException("Incomplete xml "+len+"/"+cl);
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		// the downloaded xml must not pull in external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		String xml=sb.toString();
		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		InputSource src = new InputSource(new StringReader(xml));
		Document doc = documentBuilder.parse(src);
		Element root=doc.getDocumentElement();
		XPath xpath = XPathFactory.newInstance().newXPath();
		sb=new StringBuilder("parameter-list/parameter[@code=\"");
		// The remote XML must contain a parameter with code date_maj. Its value attribute is
		// compared with the copy saved by an earlier call.
		NodeList nl = (NodeList)xpath.evaluate(sb.toString()+"date_maj\"]",root,XPathConstants.NODESET);
		Element found = (Element)nl.item(0);
		String val=found.getAttribute("value");
		InputStream is=null;
		// A missing saved copy is logged and forces a download.
		try {
			is = new FileInputStream(saveDir+File.separatorChar+"param-formulaire-patient.xml");
		}
		catch (Exception x) {
			System.err.println(x);
		}
		boolean download=false;
		if (is!=null) {
			InputStreamReader isr = new InputStreamReader(is);
			LineNumberReader lin = new LineNumberReader(isr);
			String line=null;
			String date=null;
			while ((line=lin.readLine())!=null) {
				// Takes the text between the last two quotes of the first line that mentions
				// date_maj after its first character. For example, value="X"/> gives X, so the
				// value attribute must be the last quoted item on that line.
				if (line.indexOf("date_maj")>0) {
					int end=line.lastIndexOf('"');
					int start=line.lastIndexOf('"', end-1);
					date=line.substring(start+1, end);
					break;
				}
			}
			lin.close();
			isr.close();
			is.close();
			// Values are compared as strings. A download happens when no saved value was found or
			// the saved one sorts before the remote one, while equal or later values reuse the
			// saved PDF.
			if (date==null || date.compareTo(val)<0)
				download=true;
		}
		else {
			download=true;
		}
		if (download) {
			// The parameter xml is saved only after the PDF is written, so a failed PDF
			// download is tried again on the next call.
			nl = (NodeList)xpath.evaluate(sb.toString()+"url\"]",root,XPathConstants.NODESET);
			found = (Element)nl.item(0);
			val=found.getAttribute("value");
			// The url parameter gives the PDF location, and the whole PDF is read into memory
			// before either file is written.
			byte[] pdf = download(val);
			FileUtility.WriteFile(new File(saveDir+File.separatorChar+"formulaire-acces-patient.pdf"), pdf);
			FileUtility.WriteFile(saveDir+File.separatorChar+"param-formulaire-patient.xml",xml);
		}
		// The PDF path is returned whether or not a download took place.
		return saveDir+File.separatorChar+"formulaire-acces-patient.pdf";
	}

	public static byte[] download(String val) throws IOException {
		// Fetches the URL and returns the whole body. A non-200 status, or a body shorter than a
		// known Content-Length, raises IllegalArgumentException.
		URL url=new URL(val);
		HttpURLConnection http = (HttpURLConnection)url.openConnection();
		http.connect();
		BufferedInputStream in = new BufferedInputStream(http.getInputStream());
		if (http.getResponseCode()!=200) {
			in.close();
			System.out.println("url : "+http.getResponseMessage());
			throw new IllegalArgumentException(http.getResponseCode()+" : "+http.getResponseMessage());
		}
		int cl=http.getContentLength();
		if (cl<=0) {
			cl=Integer.MAX_VALUE;
		}
		int rd=0;
		int len=0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[]buff=new byte[4096];
		while (len<cl) {
			rd=in.read(buff,0,4096);
			if (rd==-1)
				break;
			len+=rd;
			bos.write(buff,0,rd);
		}
		in.close();
		if (len<cl) {
			throw new IllegalArgumentException("Incomplete file "+len+"/"+cl);
		}
		byte[]content=bos.toByteArray();
		bos.close();
		return content;
	}

	public static String formatUTC(String val) {
		// Cuts the value at the first + or, failing that, the first - found after the first
		// character, so any offset is discarded and the digits are read as local time.
		if (val.indexOf("+")>0 || val.indexOf("-")>0) {
			int idx = val.indexOf("+");
			if (idx==-1)
				idx=val.indexOf("-");
			val=val.substring(0,idx);
		}
		Date date = parseIso(val);
		return formatUTC(date);
	}
	public static String formatUTC(Date date) {
		// Reads the local offset through the Z pattern and shifts the time the opposite way. For
		// example, +0100 gives 100/100 = 1 and is applied as -1 hour, while -0500 gives +5 hours;
		// integer division drops offset minutes, so +0530 shifts only 5 hours.
		String tz=formatTimeZone.format(date);
		boolean substract = true;
		int idx = tz.indexOf("+");
		if (idx==-1) {
			idx = tz.indexOf("-");
			substract = false;
		}
		String delta = tz.substring(idx+1);
		int diff = Integer.parseInt(delta)/100;
		if (substract)
			diff = 0 - diff;
		if (diff!=0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.HOUR_OF_DAY, diff);
			date = cal.getTime();
		}
		// The UTC result is printed in the 14-digit form, with no offset.
		return formatIso.format(date);
	}

	public static String formatTimeZone(String val) {
		if (val.indexOf("+")>0 || val.indexOf("-")>0) {
			int idx = val.indexOf("+");
			if (idx==-1)
				idx=val.indexOf("-");
			val=val.substring(0,idx);
		}
		Date date = parseIso(val);
		// Only this string overload rejects an unparsable value explicitly. Lengths other than 14,
		// 12, 10 or 8 give null from parseIso.
		if (date==null) {
			throw new IllegalArgumentException("date format not supported : ["+val+"]");
		}
		return formatTimeZone(date);
	}
	public static String formatTimeZone(Date date) {
		return formatTimeZone.format(date);
	}

	public static String formatIso(String val) {
		if (val.indexOf("+")>0 || val.indexOf("-")>0) {
			int idx = val.indexOf("+");
			if (idx==-1)
				idx=val.indexOf("-");
			val=val.substring(0,idx);
		}
		Date date = parseIso(val);
		return formatIso(date);
	}
	public static String formatIso(Date date) {
		return formatIso.format(date);
	}

	private static Date parseIso(String val) {
		// Chooses the pattern by length: 14 characters to the second, 12 to the minute, 10 to the
		// hour and 8 to the day, with missing fields left at zero. This parse form returns null on
		// failure instead of throwing.
		ParsePosition zero= new ParsePosition(0);
		int sz = val.length();
		switch (sz) {
		case 14:
			return formatIso.parse(val,zero);
		case 12:
			return formatIsoMin.parse(val,zero);
		case 10:
			return formatIsoHour.parse(val,zero);
		case 8:
			return formatIsoDay.parse(val,zero);
		}
		return null;
	}

	public static String formatDate(String val) {
		// After the same offset cut, only the day part is kept, so a 14-digit input loses its
		// time.
		if (val.indexOf("+")>0 || val.indexOf("-")>0) {
			int idx = val.indexOf("+");
			if (idx==-1)
				idx=val.indexOf("-");
			val=val.substring(0,idx);
		}
		Date date = parseIso(val);
		return formatDate(date);
	}

	public static String formatDate(Date date) {
		return formatDate.format(date);
	}

	public static void checkVitaleMatch(Subject pat) {
		// The subject of the first relationship coded SE is compared against the patient; without
		// such a relationship the check fails.
		List relList = pat.getPersonalRelationship();
		int sz = relList.size();
		PersonalRelationship rel;
		Subject vit=null;
		for (int i=0; i<sz; i++) {
			rel = (PersonalRelationship)relList.get(i);
			if ("SE".equals(rel.getCode())) {
				vit=rel.getSubject();
				break;
			}
		}
		if (vit==null) {
			throw new IllegalArgumentException("No vitale data");
		}
		// Birth times are compared only when the patient has one.
		if (pat.getVitaleBirthTime()!=null) {
			if (!pat.getVitaleBirthTime().equals(vit.getVitaleBirthTime())) {
				throw new IllegalArgumentException("birth dates don't match");
			}
		}
		// The patient must have a sex, and it must equal the related subject's sex exactly.
		if (!pat.getSex().equals(vit.getSex())) {
			throw new IllegalArgumentException("sexes don't match");
		}
		// Name parts come from the first name of each subject. Type F with origin M gives the
		// family name, F with origin B the birth name, and G the given name; a later part of the
		// same kind overwrites an earlier one.
		List parts = ((PersonName)pat.getPersonName().get(0)).getNamePart();
		sz = parts.size();
		NamePart np;
		String pfamily=null;
		String pgiven=null;
		String pbirth=null;
		for (int i=0; i<sz; i++) {
			np=(NamePart)parts.get(i);
			if ("F".equals(np.getPartType())) {
				if ("M".equals(np.getOrigin())) {
					pfamily = np.getPartValue();
				}
				else if ("B".equals(np.getOrigin())) {
					pbirth = np.getPartValue();
				}
			}
			if ("G".equals(np.getPartType())) {
				pgiven = np.getPartValue();
			}
		}
		parts = ((PersonName)vit.getPersonName().get(0)).getNamePart();
		sz = parts.size();
		String vfamily=null;
		String vgiven=null;
		String vbirth=null;
		for (int i=0; i<sz; i++) {
			np=(NamePart)parts.get(i);
			if ("F".equals(np.getPartType())) {
				if ("M".equals(np.getOrigin())) {
					vfamily = np.getPartValue();
				}
				else if ("B".equals(np.getOrigin())) {
					vbirth = np.getPartValue();
				}
			}
			if ("G".equals(np.getPartType())) {
				vgiven = np.getPartValue();
			}
		}
		// Family and given names are required on the patient and compared ignoring case. A missing
		// value on the related subject counts as a mismatch.
		if (pfamily==null) {
			throw new IllegalArgumentException("No family name");
		}
		if (!pfamily.equalsIgnoreCase(vfamily)) {
			throw new IllegalArgumentException("Family names don't match");
		}
		if (pgiven==null) {
			throw new IllegalArgumentException("No given name");
		}
		if (!pgiven.equalsIgnoreCase(vgiven)) {
			throw new IllegalArgumentException("Given names don't match");
		}
		// A birth name is checked only when the related subject has one. A patient birth name with
		// none on the other side is accepted.
		if (pbirth==null && vbirth==null) {
			return;
		}
		if (vbirth!=null) {
			if (!vbirth.equalsIgnoreCase(pbirth)) {
				throw new IllegalArgumentException("Birth names don't match");
			}
		}
	}

	public static void main(String[]args) throws Exception {
		// Loads the store given as file and pin, or built-in defaults unless exactly two arguments
		// are passed. It then prints the CA key store aliases and each chain certificate's type
		// and subject to standard error.
		String fn="Demande_SSL_1.p12";
		String pin = "1234";
		if (args.length==2) {
			fn=args[0];
			pin=args[1];
		}
		Pkcs12Impl pkcs = (Pkcs12Impl)loadPkcs12(fn,pin);
		KeyStore ks = pkcs.getCaKs();
		Enumeration e=ks.aliases();
		while (e.hasMoreElements()) {
			System.err.println("Alias ["+e.nextElement()+"]");
		}
		for (Certificate c :  pkcs.getCertificateChain()) {
			X509Certificate xc=(X509Certificate)c;
			System.err.println(xc.getType()+" "+xc.getSubjectX500Principal());
		}
	}


	public static String computeCdaPath(String path,String uid, int count) throws Exception {
		// Without a path, the default is zenvizo.base/tmp/dmp_cda_<uid>_<count+1>.xml; for
		// example, uid A and count 0 give dmp_cda_A_1.xml. That default contains no placeholder,
		// so it takes the literal branch below.
		if (path==null) {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("tmp");
			sb.append(File.separatorChar).append("dmp_cda_");
			sb.append(uid).append("_").append(count+1).append(".xml");
			path=sb.toString();
		}
		// A path without ${ is returned as it is, unless it names an existing directory, in which
		// case the default file name is added inside it.
		if (path.indexOf("${")==-1) {
			if (new File(path).isDirectory()) {
				StringBuilder sb = new StringBuilder(path);
				sb.append(File.separatorChar);
				sb.append(File.separatorChar).append("dmp_cda_");
				sb.append(uid).append("_").append(count+1).append(".xml");
				path=sb.toString();
			}
			return path;
		}

		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		int idx=0;
		int curIdx=0;
		// Each ${...} is replaced in order, and the text around the placeholders is copied
		// unchanged.
		while ((idx=path.indexOf("${",idx))!=-1) {
			sb.append(path.substring(curIdx,idx));
			int end=path.indexOf("}",idx);
			// An opening ${ without a matching } anywhere after it is rejected.
			if (end==-1) {
				throw new IllegalArgumentException("Missing closing brace "+path.substring(curIdx));
			}
			String param=path.substring(idx+2,end);
			idx=end+1;
			curIdx=idx;
			// The names t, c, i and u match in either case, and d: or D: introduces a
			// SimpleDateFormat pattern.
			if (param.equalsIgnoreCase("t")) {
				// time in ms
				sb.append(Long.toString(now.getTime()));
			}
			else if (param.startsWith("d:") || param.startsWith("D:")) {
				// time with a date format
				param=param.substring(2);
				if (param.length()==0) {
					// Default date format
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
					sb.append(sdf.format(now));
				}
				try {
					// An invalid pattern is rethrown as Bad date format, with the original
					// exception kept as the cause.
					SimpleDateFormat sdf = new SimpleDateFormat(param);
					sb.append(sdf.format(now));
				}
				catch (IllegalArgumentException ix) {
					IllegalArgumentException iax = new IllegalArgumentException("Bad date format "+param);
					iax.initCause(ix);
					throw iax;
				}
			}
			else if (param.equalsIgnoreCase("c")) {
				// Ordered counter
				int resultCounter=0;
				// The counter looks only at the text expanded so far. Everything before its last
				// separator is the directory, which is created when missing, and the rest is the
				// file name prefix.
				String pf = sb.toString();
				int sep=pf.lastIndexOf(File.separator);
				File dir=null;
				if (sep==-1) {
					dir = new File(System.getProperty("user.dir"));
				}
				else {
					dir=new File(pf.substring(0,sep));
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				else if (!dir.isDirectory()) {
					throw new IOException("The path "+dir.getAbsolutePath()+" is not a directory!");
				}
				String [] files  = dir.list();
				String fn=pf.substring(sep+1);
				// For each file name starting with the prefix, the digits right after the prefix
				// are read and the largest number wins; the result is that number plus one. For
				// example, prefix cda_ with cda_3.xml and cda_12.xml gives 13, and no match gives
				// 1.
				for (String f : files) {
					if (f.startsWith(fn)) {
						StringBuilder numsb = new StringBuilder();
						for (int i=fn.length(); i<f.length(); i++) {
							if (Character.isDigit(f.charAt(i))) {
								numsb.append(f.charAt(i));
							}
							else {
								break;
							}
						}
						if (numsb.length()==0)
							continue;
						int ec = Integer.parseInt(numsb.toString());
						if (ec>resultCounter) {
							resultCounter=ec;
						}
					}
				}
				resultCounter++;
				sb.append(Integer.toString(resultCounter));
			}
			else if (param.equalsIgnoreCase("i")) {
				// index given by the caller
				if (count>=0) {
					sb.append(Integer.toString(count));
				}
			}
			else if (param.equalsIgnoreCase("u")) {
				// uid
				sb.append(uid);
			}
			else {
				// Any other placeholder name, including an empty one, is rejected.
				throw new IllegalArgumentException("Bad path pattern!");
			}
		}
		// Appends the text after the last placeholder. For example, /out/cda_${u}_${c}.xml with
		// uid A and an existing cda_A_4.xml gives /out/cda_A_5.xml.
		sb.append(path.substring(curIdx));
		return sb.toString();
	}
}
