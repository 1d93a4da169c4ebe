package zenvizo.port.dmp;

import java.io.FileInputStream;
import java.util.Iterator;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.convert.Base64Encoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates an XML signature, with KeyValueKeySelector supplying the validation key.
 */
public class ValidateXmlDsign {
   public static void main(String[] args) throws Exception {
      // args[0] is the path of the XML file to check.
      validate(args[0]);
   }

   public static void validate(String xml) throws Exception {

      System.err.println("ValidateXmlDsign file [" + xml + "]");
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setIgnoringElementContentWhitespace(true);
      dbf.setNamespaceAware(true);
      // Do not resolve external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = dbf.newDocumentBuilder();

      FileInputStream in = new FileInputStream(xml);

      try {
         Document doc = builder.parse(in);
         validate(doc);
      } finally {
         in.close();
      }
   }

   public static void validate(Document doc) throws Exception {
      // Find Signature element
      NodeList nl = doc.getChildNodes();
      if (nl.getLength() == 0) {
         throw new Exception("Cannot find Signature element");
      }
      System.err.println("ValidateXmlDsign [" + nl.item(0) + "]");
      // Create a DOM XMLSignatureFactory that will be used to unmarshal the
      // document containing the XMLSignature
      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      // If root is not signature, search deeper
      if (!nl.item(0).getNodeName().equals("Signature")) {
         String expression = "//*[local-name()='Signature']";
         XPath xpath = XPathFactory.newInstance().newXPath();
         // Only the first Signature found is validated; any others in the document are ignored.
         nl = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
         int len = nl.getLength();
         if (len == 0) {
            throw new Exception("Cannot find Signature element for " + expression);
         }
      }

      // A parsed file declares no ID attributes: the Id attributes are registered, as XadesDsig does when signing,
      // so that a reference such as the XAdES #S0-SignedProperties resolves
      NodeList ids = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//*[@Id]", doc, XPathConstants.NODESET);
      for (int i = 0; i < ids.getLength(); i++) {
         ((Element) ids.item(i)).setIdAttribute("Id", true);
      }

      System.err.println("ValidateXmlDsign <" + nl.item(0) + "> Start");
      // Create a DOMValidateContext and specify a KeyValue KeySelector and document context
      DOMValidateContext valContext = new DOMValidateContext(new KeyValueKeySelector(), nl.item(0));
      // unmarshal the XMLSignature
      XMLSignature signature = factory.unmarshalXMLSignature(valContext);

      // Validate the XMLSignature
      boolean coreValidity = signature.validate(valContext);
      // On success this returns silently. On failure it prints the signature value status and, for
      // each reference, the digest stored in the document (Digest 1) and the digest recomputed
      // (Digest 2), then throws.
      if (coreValidity) {
         System.err.println("ValidateXmlDsign <" + nl.item(0) + "> End OK!");
         return;
      }

      // Check the validation status of the signature value
      boolean sv = signature.getSignatureValue().validate(valContext);
      System.out.println("signature validation status: " + sv);
      // Check the validation status of each Reference
      Iterator it = signature.getSignedInfo().getReferences().iterator();
      for (int j = 0; it.hasNext(); j++) {
         Reference ref = (Reference) it.next();
         boolean refValid = ref.validate(valContext);
         System.out.println("ref[" + j + "] validity status: " + refValid + " " + ref.getURI());
         Base64Encoder enc = new Base64Encoder(ref.getDigestValue());
         System.out.println("\tDigest 1 " + enc.processString());
         enc = new Base64Encoder(ref.getCalculatedDigestValue());
         System.out.println("\tDigest 2 " + enc.processString());
      }
      // Reached only when core validation failed, so a failure always ends in an exception.
      throw new Exception("Signature validation failed for " + nl.item(0));
   }
}
