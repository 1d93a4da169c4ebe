/*
 * Adds a signed or unsigned SAML 2 assertion to each outgoing SOAP message as a JAX-WS handler,
 * inside a WS-Security header. The assertion comes from the VIHF object, which must be set through
 * setVIHF before a message is sent. When signing is enabled, subclasses must first fill the
 * certificate, chain and private key fields that getSigningCredential turns into an OpenSAML
 * credential. Each outbound message also leaves the assertion's pretty-printed XML in vihfString.
 * Inbound messages pass through untouched.
 */
package zenvizo.port.dmp;

import com.dmp.common.vihf.VIHF;
import com.dmp.security.vihf.VIHFImpl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.validator.AssertionSchemaValidator;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public abstract class VIHFHandler implements SOAPHandler<SOAPMessageContext> {
   /**
    * The initializer is always replaced by the constructor argument, so signing is on only when a
    * subclass passes false.
    */
   protected boolean disableSignature = true;
   protected VIHF vihf;
   /**
    * Both fields are static, so every handler instance shares one lock and one flag, and the
    * OpenSAML bootstrap runs once per class loader.
    */
   private static Object mutex = new Object();
   private static boolean bootstrapped = false;

   // Signing material taken from the keystore
   protected X509Certificate signatureCertificate;
   protected PrivateKey privateKey;
   protected Certificate[] signatureCertificationChain;

   protected boolean debug;

   /**
    * When this is null, debug traces go to standard error instead.
    */
   DmpPort dmpPort;
   /**
    * This is replaced on each outbound message; if pretty printing fails, it keeps the previous
    * message's value.
    */
   String vihfString;

   protected VIHFHandler(boolean disableSignature) {
      this.disableSignature = disableSignature;
   }

   public void setVIHF(VIHF val) {
      vihf = val;
   }
   public VIHF getVIHF() {
      return vihf;
   }
   public void setDebug(boolean val) {
      debug = val;
   }

   void setParent(DmpPort parent) {
      this.dmpPort = parent;
   }

   public String getVihfString() {
      return vihfString;
   }

   public abstract KeyStore getKeyStore();

   @Override
   public Set<QName> getHeaders() {
      // Null declares no header names that this handler claims to process.
      return null;
   }

   @Override
   public void close(MessageContext arg0) {}

   @Override
   public boolean handleFault(SOAPMessageContext smc) {
      System.err.println("VIHF.handleFault : " + smc);
      // Returning true lets fault processing continue along the handler chain.
      return true;
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean handleMessage(SOAPMessageContext smc) {
   	// The property is true for messages this endpoint sends, which are the only ones that get an
   	// assertion.
   	Boolean outboundProperty = (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
      if (!outboundProperty.booleanValue()) {
         return true;
      }
      try {
         // The flag is set only after bootstrap returns, so a bootstrap that throws is tried again
         // on the next message.
         synchronized(mutex) {
            if (!bootstrapped) {
               DefaultBootstrap.bootstrap();
               if ("true".equals(System.getProperty("DEBUG_VIHF"))) {
                  System.err.println("==> VIHFHandler invoked DefaultBootstrap.bootstrap()");
               }
            }
            bootstrapped = true;
         }
         // WS-Security header
         // ==================
         SOAPMessage message = smc.getMessage();
         SOAPPart soapPart = message.getSOAPPart();
         SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
         Name wsseHeaderName = soapEnvelope.createName("Security", "wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
         // The SOAP header is created when absent, because the Security element has to sit inside
         // it.
         if (soapEnvelope.getHeader() == null) {
            soapEnvelope.addHeader();
         }
         SOAPHeaderElement securityElement = soapEnvelope.getHeader().addHeaderElement(wsseHeaderName);

         // Construct VIHF Assertions
         // =========================
         Assertion assertion = createVIHFAssertions();

         // SIGNATURE
         // =========
         if (!disableSignature) {
            // The signature object is attached before marshalling, and OpenSAML signs only after
            // the object is marshalled, which is why signObject comes later.
            Credential signingCredential = getSigningCredential();
            Signature signature = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                  .buildObject(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(signingCredential);
            signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            signature.setKeyInfo(getKeyInfo(signingCredential));
            assertion.setSignature(signature);
         } else {            System.err.println("VIHFHandler signature is disabled, probably a problem with the SMIME certificate.");
         }
         // Validate
         // ========
         AssertionSchemaValidator validator = new AssertionSchemaValidator();
         // A schema violation throws here, and the outer catch turns it into a RuntimeException
         // that stops the send.
         validator.validate(assertion);

         // Marshall
         // ========
         MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
         Marshaller marshaller = marshallerFactory.getMarshaller(assertion);
         Element assertionElement = marshaller.marshall(assertion);
         try { 
            // This inner try keeps a failure in tracing from blocking the send. The text is
            // captured before signObject runs, so it holds the signature element without a
            // computed value.
            vihfString = XMLHelper.prettyPrintXML(assertionElement);
            if (debug) {
            	// Strip diacritical marks so the trace is plain ascii
            	String xml2 = Normalizer.normalize(vihfString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
               String msg = "Assertion Element VIHF (ascii)\n" + xml2;               
               if (dmpPort != null) {
                  dmpPort.logDebug(msg);
               } else {
                  System.err.println(msg);
               }
            }
         } catch (Exception x) {
         } 
         if (!disableSignature) {
            // This computes the signature into the marshalled DOM, so it must follow marshall and
            // precede the import below.
            Signer.signObject(assertion.getSignature());
         }
         // The element belongs to the marshaller's own document, so a deep import copies it into
         // the SOAP part before appending.
         securityElement.appendChild(soapPart.importNode(assertionElement, true));
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure aborts the outbound call as an unchecked exception.
         throw new RuntimeException(e);
      }
      return true;
   }

   X509Certificate getSigningCertificate() {
      return signatureCertificate;
   }

   /**
    * The credential is built from the subclass-set fields, and its public key comes from the
    * entity certificate. Any exception, such as a non-X509 chain entry, surfaces as a
    * RuntimeException.
    */
   Credential getSigningCredential()  {
      try {
         PrivateKey privateKey = this.privateKey;
         BasicX509Credential credential = new BasicX509Credential();
         ArrayList<X509Certificate> certchain = new ArrayList<X509Certificate>();
         for (Certificate c: signatureCertificationChain) {
            certchain.add((X509Certificate)c);
         }
         credential.setEntityCertificateChain(certchain);
         credential.setPrivateKey(privateKey);
         X509Certificate cert = this.signatureCertificate;
         credential.setEntityCertificate(cert);
         credential.setPublicKey(cert.getPublicKey());
         if (signatureCertificate != null) {
         }
         return credential;
      } catch (Exception e) {
         throw new RuntimeException("An exception occured while getting credentials", e);
      }
   }

   KeyInfo getKeyInfo(Credential credential) throws org.opensaml.xml.security.SecurityException {
      X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
      // The KeyInfo then carries the signing certificate itself.
      factory.setEmitEntityCertificate(true);
      return factory.newInstance().generate(credential);
   }

   protected void printKeystoreInfo(KeyStore keystore) throws KeyStoreException {
      Enumeration<String> en = keystore.aliases();
      for (;en.hasMoreElements();) {
         String s = en.nextElement();
      }
   }

   // Create VIHF Assertions
   // ======================

   protected Assertion createVIHFAssertions() {
      // vihf must be a VIHFImpl; otherwise the cast throws, and handleMessage rethrows that as a
      // RuntimeException.
      return ((VIHFImpl)vihf).createVIHFAssertions();
   }
}
