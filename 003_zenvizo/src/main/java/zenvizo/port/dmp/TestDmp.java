/*
 * Drives a DmpPort from the command line for one transaction named in an XML properties file. main
 * reads -r/-t/-p options (or takes a single argument as the resource file), loads the test
 * properties, and may redirect both standard streams to a trace file. It then configures the port
 * and an optional Submitter built by createSubmitter. The prefix of the "transaction" property
 * picks one branch: publishing documents through a data engine and transformer, creating or
 * updating a patient record from an HL7 message, authorization, query, unpublish, web access and
 * OTP calls, or small diagnostic prints. The port is closed at the end of main.
 */
package zenvizo.port.dmp;

import com.dmp.iheprofiles.hl7v3.NE2009.PRPAIN201308UV02;

import hl7OrgV3.CE;
import hl7OrgV3.ClinicalDocumentDocument1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;

import zenvizo.im.pojo.Subject;
import zenvizo.im.transform.A28Subject;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.transform.Transformer;
import zenvizo.util.FileContent;

/**
Manual test of DmpPort.
*/
public class TestDmp
{
   /**
    * Default port configuration path. The -p option replaces it, and the test file's
    * "configuration" property then replaces that, so the property wins when it is present.
    */
   static String propFiles = "/zenvizo/sources/0440/zenvizo/port/dmp/dmpPort.properties";
   /**
    * Default XML properties file that names the transaction and its inputs; the -t option
    * overrides it.
    */
   static String testPropFile = "/zenvizo/sources/0440/zenvizo/port/dmp/test.xml";
   /**
   Create and initialize the DMP port.
   @param - String[]
   @exception - Exception : in case of error
   */
   public static void main(String args[]) throws Exception
   {
      // Resource file used only to open the database connection for the data engine.
      String rscfile = null;
      // A lone argument is always taken as the resource file, even if it looks like a flag;
      // otherwise options are read as flag/value pairs.
      if(args.length == 1) {
         rscfile = args[0];
      } else {
         for(int i=0; i<args.length; i++) {
            // The bounds check stops a flag in last position from reading past the array, so such
            // a flag is ignored. For example "-t a.xml -r" sets testPropFile to a.xml and leaves
            // rscfile null.
            if("-r".equals(args[i]) && i<(args.length-1)) {
               rscfile = args[++i];
            } else if("-t".equals(args[i]) && i<(args.length-1)) {
               testPropFile = args[++i];
            } else if("-p".equals(args[i]) && i<(args.length-1)) {
               propFiles = args[++i];
            }
         }
      }

         // Printed before any redirection, so it always reaches the original error stream.
         System.err.println("Config file "+testPropFile);

      Properties testProps = new Properties();
      FileInputStream tin = new FileInputStream(testPropFile);
      // loadFromXML expects the java.util.Properties XML format, not key=value text.
      testProps.loadFromXML(tin);
      tin.close();

      String pf = testProps.getProperty("configuration");
      if(pf != null) {
         propFiles = pf;
      }

      String insc = testProps.getProperty("ins");
      String service = testProps.getProperty("transaction");

      StringBuilder sb = new StringBuilder();
      // With out=file, both System.out and System.err go to traceDir plus "<transaction>.trace".
      // With no traceDir the path starts with the separator, so "2.1-170" gives "/2.1-170.trace".
      if("file".equals(testProps.getProperty("out"))) {
         if(testProps.getProperty("traceDir") != null) {
            sb.append(testProps.getProperty("traceDir"));
         }
	 sb.append(File.separatorChar);
	 sb.append(service).append(".trace");
            System.err.println("Output file : "+sb.toString());
         // Autoflush is on, so each trace line reaches the file as soon as it is printed.
         PrintStream err = new PrintStream(new FileOutputStream(sb.toString()),true);
         System.setOut(err);
         System.setErr(err);
      }

      DmpPort port = new DmpPort();
      port.setInProcess(false);
      port.setPropertiesFile(propFiles);
      port.setProperties();

      System.err.println("Dmp url : "+port.getServerUrl());
      System.err.println("propFiles : "+port.getPropertiesFile());

      port.setUseDmp(testProps.getProperty("useDmp"));

      // Warning not all service need a Submitter object
      Submitter submitter = null;
      // "submitter" holds either ';'-separated name:value pairs or the path of a submitter file
      // (see createSubmitter). When it is absent, null is passed to every port call.
      String user = testProps.getProperty("submitter");
      if(user != null) {
         submitter = createSubmitter(user);
      }

      // The data engine is opened only for transactions that parse input messages. This includes
      // 1.3a- ones, because they also start with "1.3". If opening fails, the stack trace is
      // printed and engine stays null.
      DataEngineImpl engine = null;
      if(service.startsWith("2.1-") ||
         service.startsWith("1.1-") || service.startsWith("1.3") || service.startsWith("1.4-")) {

         try {
            Connection con = DataEngineImpl.createConnection(rscfile);
            engine = new DataEngineImpl(con,false);
         } catch(Exception e) {
            e.printStackTrace();
         }

      }

      // Each ';'-separated path in "hprim" is parsed as an ORU record, prepared by
      // DmpPort.prepareClinicalDocument, and transformed into a CDA document. The transformer
      // defaults to DMP/HprimOru2Cda.
      if(service.startsWith("2.1-")) {

         String name = "ORU";
         String key = "HPRIM_22_DMP_MSG";

         String files = testProps.getProperty("hprim");
         String transName = testProps.getProperty("transformer");
         if(transName == null) {
            transName = "DMP/HprimOru2Cda";
         }

         // StringTokenizer skips empty tokens, so "a;;b" yields two files.
         StringTokenizer st = new StringTokenizer(files,";");
         Transformer trans = engine.getTransformer(transName);

         String cc = testProps.getProperty("docConfidentialityCode");

         // 2.1-170 submits every document in one call. Other 2.1- transactions submit each
         // document as soon as it is built.
         if(service.equals("2.1-170")) {
            // The array is sized from the token count before any token is consumed, so slot i
            // receives the i-th file.
            ClinicalDocumentDocument1 cdaArray[] = new ClinicalDocumentDocument1[st.countTokens()];
            for(int i=0; i<cdaArray.length; i++) {
               cdaArray[i] = ClinicalDocumentDocument1.Factory.newInstance();

               // Execute the transformation
               DomMappedRecord recm = (DomMappedRecord)engine.getMappedRecord(name,key);
               String content = new String(FileContent.getContent(st.nextToken()));
               recm.parse(content);

               if("true".equals(port.getDebug())) {
                  System.err.println(Utilities.toXml(recm));
               }

               DmpPort.prepareClinicalDocument(recm);
               trans.transform(recm,cdaArray[i]);

               // Check the ClinicalDocument
               ClinicalDocumentDocument1 cda = cdaArray[i];
               cda.getClinicalDocument().getComponent();

               // Add confidentialityCode if needed
               if(cc != null && cda.getClinicalDocument().getConfidentialityCode() == null) {
                  // The docConfidentialityCode value is added only when the transformer left no
                  // confidentiality code. Its display name and code system are looked up in
                  // Constants by the same code.
                  CE code = cda.getClinicalDocument().addNewConfidentialityCode();
                  code.setCode(cc);
                  code.setDisplayName(Constants.getConfidentiality(cc));
                  code.setCodeSystem(Constants.getConfidentialityCodeSystem(cc));
               }
            }

            String mask = testProps.getProperty("docMask");
            String[] maskArray = null;
            if(mask != null) {
               // The single docMask is repeated once per document so the mask array lines up with
               // cdaArray. Without docMask, a null array is passed.
               maskArray = new String[cdaArray.length];
               for(int i=0; i<maskArray.length; i++) {
                   maskArray[i] = mask;
               }
            }

            // Returned ids are printed with their index, in the order of cdaArray.
            String ids[] = port.cdaProvideAndRegisterDocumentSet(submitter,cdaArray,maskArray);
            for(int i=0; i<ids.length; i++) {
               System.err.println("Id "+i+"\t"+ids[i]);
            }

         } else {
         // Loop on CDA
         while(st.hasMoreTokens()) {
            ClinicalDocumentDocument1 cda = ClinicalDocumentDocument1.Factory.newInstance();

            // Execute the transformation
            DomMappedRecord recm = (DomMappedRecord)engine.getMappedRecord(name,key);
            String content = new String(FileContent.getContent(st.nextToken()));
            recm.parse(content);

            if("true".equals(port.getDebug())) {
               System.err.println(Utilities.toXml(recm));
            }

            DmpPort.prepareClinicalDocument(recm);
            trans.transform(recm,cda);

            // Check the ClinicalDocument
            cda.getClinicalDocument().getComponent();

            // Add confidentialityCode if needed
            if(cc != null && cda.getClinicalDocument().getConfidentialityCode() == null) {
               CE code = cda.getClinicalDocument().addNewConfidentialityCode();
               code.setCode(cc);
               code.setDisplayName(Constants.getConfidentiality(cc));
               code.setCodeSystem(Constants.getConfidentialityCodeSystem(cc));
            }

            String id = null;
            // 2.1-205 replaces the document named by docId, and also passes docUuid when it is
            // given. Every other 2.1- transaction registers a new document.
            if(service.equals("2.1-205")) {
               String docId = testProps.getProperty("docId");
               String uuid = testProps.getProperty("docUuid");
               String mask = testProps.getProperty("docMask");
               if(uuid != null) {
                  id = port.cdaProvideAndReplaceDocument(submitter,docId,uuid,cda,mask);
               } else {
                  id = port.cdaProvideAndReplaceDocument(submitter,docId,cda,mask);
               }

            } else {
               String mask = testProps.getProperty("docMask");
               id = port.cdaProvideAndRegisterDocument(submitter, cda, mask);
            }
            System.err.println("Id "+id);
         }
         }

      } else if(service.startsWith("1.3a-") || "view".equals(service)) {

         // This branch is tested before the "1.3" branch, so 1.3a- transactions view the record
         // instead of updating it.
         PRPAIN201308UV02 result = port.dmpView(submitter,insc);
         System.err.println("Identity "+port.getIdentity(result));

      } else if(service.startsWith("0.2-") || service.startsWith("0.1-05")) {

        try {
           // An IllegalAccessException is printed and the run continues to port.close instead of
           // ending.
           boolean ok = port.dmpTestAutorisation(submitter,insc);
           System.err.println("dmpTestAutorisation "+ok);
        } catch(IllegalAccessException x) {
           System.err.println(x);
        }

      } else if(service.startsWith("0.3-")) {

         // Three listed 0.3- transactions add the authorization; every other 0.3- transaction
         // removes it.
         if("0.3-140".equals(service) || "0.3-190".equals(service) || "0.3-200".equals(service)) {
            port.dmpAddAuthorization(submitter,insc);
         } else {
            port.dmpRemoveAuthorization(submitter,insc);
         }

      } else if(service.startsWith("3.3-")) {

         String docId = null;
         docId = testProps.getProperty("docUuid");
         port.cdaUnpublishDocument(submitter,insc,docId);

      } else if(service.startsWith("3.1-")) {
         String docId = testProps.getProperty("docId");
         // Looks up the registry entry for docId under the ins value and prints the UUID it
         // returns.
         String uuid = port.cdaQueryRegistry(submitter,insc,docId);
         System.err.println("UUID "+uuid);

      } else if(service.startsWith("1.1-") || service.startsWith("1.3") || service.startsWith("1.4-")) {

         // Defaults are record ADT-A28 and key HL7_MSG. The HL7_MSG system property overrides the
         // key, the mq-key property overrides both, and mq-name replaces the record name.
         String name = "ADT-A28";
         String key = "HL7_MSG";
         if(System.getProperty("HL7_MSG") != null) {
            key = System.getProperty("HL7_MSG");
         }
         if(testProps.getProperty("mq-key") != null) {
            key = testProps.getProperty("mq-key");
         }
         if(testProps.getProperty("mq-name") != null) {
            name = testProps.getProperty("mq-name");
         }

         DomMappedRecord recm = (DomMappedRecord)engine.getMappedRecord(name,key);
         String content = new String(FileContent.getContent(testProps.getProperty("hl7")));
         recm.parse(content);

         if("true".equals(port.getDebug())) {
            System.err.println(Utilities.toXml(recm));
         }

         // A28Subject fills a Subject from the parsed HL7 record, and that Subject becomes the Dmp
         // patient.
         A28Subject transfo = new A28Subject();
         Dmp dmp = new Dmp();
         Subject pat = new Subject();
         transfo.transform(recm,pat);
         dmp.setPatient(pat);

         String cd = testProps.getProperty("consentementDmp");
         if(cd == null) {
            // Fixed consent value used when consentementDmp is missing.
            cd = "20161209";
         }
         dmp.setDateDmpOk(cd);

         String sok = testProps.getProperty("brisOk");
         int ok = -11;
         if(sok != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric brisOk or urgenceOk
            // text.
            ok = Integer.parseInt(sok);
         }
         dmp.setBriseGlaceOk(ok);

         ok = -1;
         sok = testProps.getProperty("urgenceOk");
         if(sok != null) {
            ok = Integer.parseInt(sok);
         }
         dmp.setUrgenceOk(ok);

         // 1.1- creates the record and 1.3 updates it.
         if(service.startsWith("1.1-") || service.startsWith("0.1-")) {

            port.dmpCreate(submitter,dmp);

         } else if(service.startsWith("1.3")) {

            port.dmpUpdate(submitter,dmp);
         }

      } else if(service.startsWith("1.5a-")) {

         String email = testProps.getProperty("otpEmail");
         String sms = testProps.getProperty("otpSms");
         // Opens web access with the OTP email and SMS values, then writes the returned identity,
         // login and password into a PDF.
         PatientAccessBean pab = port.webAccessCreate(submitter,insc,email,sms);

         String pdf = "DMP/"+insc+".pdf";
         byte[] buff = port.createAccessPdf(insc,pab.getIdentity(),pab.getLogin(),pab.getPassword());
         // The path is relative to the working directory. If no DMP directory exists there,
         // FileOutputStream throws FileNotFoundException.
         FileOutputStream fos = new FileOutputStream(pdf);
         fos.write(buff);
         fos.flush();
         fos.close();

         System.err.println("PDF "+pdf);

      } else if(service.startsWith("1.5d-")) {

         // Resets web access and rewrites the same DMP/<insc>.pdf with the new credentials.
         PatientAccessBean pab = port.webAccessReset(submitter,insc);

         String pdf = "DMP/"+insc+".pdf";
         byte[] buff = port.createAccessPdf(insc,pab.getIdentity(),pab.getLogin(),pab.getPassword());
         FileOutputStream fos = new FileOutputStream(pdf);
         fos.write(buff);
         fos.flush();
         fos.close();

         System.err.println("PDF "+pdf);

      } else if(service.startsWith("1.5b-")) {

         // ajout lists the 1.5b- transactions that add an OTP, and suppr lists those that delete
         // one.
         String ajout[] = { "1.5b-145", "1.5b-165", "1.5b-180", "1.5b-185", "1.5b-187", "1.5b-190", "1.5b-210" };
         String suppr[] = { "1.5b-155", "1.5b-200", "1.5b-220" };

         String email = testProps.getProperty("otpEmail");
         String sms = testProps.getProperty("otpSms");
         String val = null;

         boolean isEmail = false;
         if(email != null && email.length() > 0) {
            val = email;
            isEmail = true;
         }

         boolean isSms = false;
         // When both are set, val ends up as the SMS value because it is assigned last, while both
         // flags stay true.
         if(sms != null && sms.length() > 0) {
            val = sms;
            isSms = true;
         }

         boolean didit = false;
         for(int i=0; i<ajout.length && !didit; i++) {
            if(ajout[i].equals(service)) {
               // Addition passes val without saying whether it is an email or an SMS value.
               port.webAccessAddOTP(submitter,insc,val);
               didit = true;
            }
         }

         for(int i=0; i<suppr.length && !didit; i++) {
            if(suppr[i].equals(service)) {
               // Deletion prefers email when both are set. If neither is set, didit stays false
               // and the unknown message below is printed.
               if(isEmail) {
                  port.webAccessDeleteEmailOTP(submitter,insc);
                  didit = true;
               } else if(isSms) {
                  port.webAccessDeleteSmsOTP(submitter,insc);
                  didit = true;
               }
            }
         }

         // Also printed for 1.5b- transactions that are in neither list.
         if(! didit) {
            System.err.println("Transaction "+service+" unknown !");
         }

      } else if("sub".equals(service)) {

         System.err.println(submitter);
         // Prints the specialty label that Constants gives for the submitter's author specialty.
         System.err.println(Constants.getSpeciality(submitter.getAuthorSpeciality()));

      } else if("uuid".equals(service)) {

         System.err.println("UUID-01 "+UUID.randomUUID());
         System.err.println("UUID-02 "+UUID.randomUUID());
         System.err.println("UUID-03 "+UUID.randomUUID());

      } else if("hexa".equals(service)) {

         // Reads the ins value as a base-16 number and prints it in decimal, so "ff" prints 255.
         System.err.println(new BigInteger(insc,16));

      } else {
         System.err.println("Unknown transaction : "+service);
         System.err.println("Configured properties\n");
         // For an unrecognised transaction, dumps the port's configured properties to help check
         // the setup.
         System.err.println(Utilities.propertiesToString(port));
      }

      port.close();
   }

   /**
    * With more than one ';' token, each token is split at its first ':' and applied to the
    * Submitter by Utilities.setProperty, so "a:1;b:x:y" sets a to "1" and b to "x:y". A single
    * token is treated as a file path, and a missing file returns null.
    */
   static Submitter createSubmitter(String user) throws Exception {
      Submitter submitter = new Submitter();
      StringTokenizer st = new StringTokenizer(user,";");
      if(st.countTokens() > 1) {
         while(st.hasMoreTokens()) {
            String sp = st.nextToken();
            int sep = sp.indexOf(":");
            Utilities.setProperty(sp.substring(0,sep),sp.substring(sep+1),submitter);
         }
      } else {
         // Pick a random submitter line from the file
         File f = new File(user);
         if(! f.exists()) {
            return null;
         }
         InputStreamReader isr = new InputStreamReader(new FileInputStream(f));
         LineNumberReader in = new LineNumberReader(isr);
         ArrayList lines = new ArrayList();
         String buff = null;
         while((buff = in.readLine()) != null) {
            lines.add(buff);
         }
         in.close();
         int sz = lines.size();
         Random random = new Random();
         // Picks one line of the file at random. Its first five ';' fields fill
         // setIdNatUtilisateur, setPrenomUtilisateur, setNomUtilisateur, setCodeProfession and
         // setCodeSpecialite in that order, and extra fields are ignored.
         int idx = random.nextInt(sz);
         buff = (String)lines.get(idx);
         st = new StringTokenizer(buff,";");
         submitter.setIdNatUtilisateur(st.nextToken());
         submitter.setPrenomUtilisateur(st.nextToken());
         submitter.setNomUtilisateur(st.nextToken());
         submitter.setCodeProfession(st.nextToken());
         submitter.setCodeSpecialite(st.nextToken());
      }
      return submitter;
   }
}
