/*
 * Signs a sample CDA file with XAdES twice, each pass with fresh lot, document and signature
 * identifiers, using the certificate and key from a PKCS#12 file. Each signature is printed,
 * written to a temp file, checked by ValidateXmlDsign.validate, and deleted.
 */
package zenvizo.port.dmp;

import com.dmp.kit_editeur.pkcs12.Pkcs12;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import zenvizo.convert.ISOTime;
import zenvizo.util.FileContent;

/**
Manual test for DMP Xades signature.
*/
public class TestXades
{
   public static void main(String args[]) throws Exception
   {
      String pkFile = "DMP/WRAPTOR-asip-p12-EL-TEST-ORG-SIGN-20200318-140500.p12";
      String pkPin = "CHANGE_ME_PIN";
      String lotIdBase = "1.2.250.1.999.1.1.7898.1.";
      String docIdBase = "1.2.250.1.999.1.1.7898.3.";
      String sigIdBase = "1.2.250.1.999.1.1.7898.9.";

      String cda = "/zenvizo/distrib/share/DMP/testContenuCDA/cda1.xml";
      String submissionTime = "201109080247";

      Pkcs12 pkcs12 = Utilities.loadPkcs12(pkFile,pkPin);

      int loops = 2;
      for(int i=0; i<loops; i++) {
         // The suffix is the current millisecond time followed by the loop index, so the two
         // passes get distinct ids even within one millisecond. A time ending in 123 gives
         // suffixes ending in 1230 and 1231.
         String numericUid = new Long(System.currentTimeMillis()).toString();
         numericUid = numericUid + Integer.toString(i);
         String lotId = lotIdBase + numericUid;
         String docId = docIdBase + numericUid;
         String sigId = sigIdBase + numericUid;

         // Create Xades Signature
         XadesDsig dsig = new XadesDsig(sigId,"urn:oid:"+lotId);

         X509Certificate signCert = pkcs12.getCertificate();
         PrivateKey privKey = pkcs12.getKey();
         dsig.setCredentials(signCert,privKey);

         File file = new File(cda);
         dsig.addDocument(file,"urn:oid:"+docId);

         // ISOTime parses the fixed submission time string into the Date that getXadesSignature
         // expects.
         Date time = (Date)(new ISOTime()).convert(submissionTime);
         // The submission time is passed as a Date object
         String xadesResult = dsig.getXadesSignature(false,time);

         System.err.println("XADES Signature ----------------");
         System.err.println(xadesResult);

         // Both passes reuse the same temp file name, which is deleted after each validation.
         File sigFile = new File(System.getProperty("java.io.tmpdir"),"testSig.xml");
         FileContent.setContent(sigFile,xadesResult,null);
         ValidateXmlDsign.validate(sigFile.getAbsolutePath());
         sigFile.delete();
      }
   }
}
