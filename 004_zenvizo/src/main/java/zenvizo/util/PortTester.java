/*
 * Tests one communication port by building the matching client from a text description, trying to
 * connect and list, and returning a string that starts with "OK " or "ERR " followed by a trace.
 * testPort(String) reads two header lines (test type and test class) and a body. XML bodies become
 * a GatewayDefinition, MailAccount, SmtpClient or JdbcResource kept in fields; any other body is
 * loaded as properties. It then sets the routing keys type, isReceive and class in a Properties
 * object and calls testPort(GatewayDefinition, Properties), which dispatches on type. The mail,
 * smtp and jdbc branches read those fields, so the two-argument form relies on state left by the
 * first.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpClient;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailClient;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbClient;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.SmbjClient;
import zenvizo.port.ldap.LdapClient;
import zenvizo.port.smb.SyncSmbClient;
import zenvizo.port.vfs.VfsClient;
import zenvizo.process.bi.DBConnector;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.tools.Ftp;
import zenvizo.tools.Mail;
import zenvizo.tools.Sftp;
import zenvizo.tools.SmtpClient;
import zenvizo.tools.SshLogger;

/**
 * Cette classe permet de tester un port de communication à partir de son xml ou
 * de son 'properties' réprésentation.
 */
@ClassVersion(
  date = { "08/07/2020",	      "30/03/2021",			"29/04/2021",									"05/08/2021", 				"09/12/2021", 									"10/12/2021" },
reason = { "test jdbc via le serveur", "bugfixed for type 'mail' : 'isReceive' 'true' added in properties",	"smb-sync uses SyncSmbClient",  "traces truncated to 10000 bytes (error in ACP protocol)", "use SmbjClient if type=smbj option is set", "bugfixed for type 'smtp' + mssante" })
public class PortTester {

  // Set only by the "gateway" test type and never cleared by the others, so it keeps the last
  // parsed gateway between calls. The ftp, smb and mail branches read it.
  private GatewayDefinition gw;
  // Set by the "mail" test type; the mail branch uses it only when no gateway is present.
  private MailAccount mailAccount;
  // Built either from XML (the "smtp" test type) or from properties when the type is "properties"
  // and the class is SyncMailSender. The smtp branch calls it directly.
  private SmtpClient smtpClient;
  // Set by the "jdbc" test type; the jdbc branch connects through its first JdbcSource.
  private JdbcResource rsrc;
  // When true, the input, parsed values and the final result are echoed to standard error.
  boolean debug;
  
  // Expects line one as "test-type=<type>", line two as "test-class=<class>", then the body. Any
  // exception raised while parsing is returned as "ERR " plus the exception's toString instead of
  // being thrown.
  public String testPort(String xml) {
    if (debug) {
      System.err.println("====================================================");
      System.err.println("PortTester.testPort: \n" + xml);
      System.err.println("====================================================");
    }
    try {
      Properties p = new Properties();

      BufferedReader br = new BufferedReader(new StringReader(xml)) ;
      // The prefix is optional: "test-type=mail" becomes "mail", while a bare "mail" line is used
      // unchanged.
      String testType = br.readLine() ;
      if (testType.startsWith("test-type=")) testType = testType.substring("test-type=".length()) ;
      String testClass = br.readLine() ;
      if (testClass.startsWith("test-class=")) testClass = testClass.substring("test-class=".length()) ;
      if (debug) {
        System.err.println("testType="+testType);
        System.err.println("testClass="+testClass);
      }
      StringBuilder sb = new StringBuilder();
      // Body lines are rejoined with "\n". The trimmed copy feeds the XML converters, while the
      // properties branch loads the untrimmed builder.
      for (String l = br.readLine(); l != null; l = br.readLine()) sb.append(l).append("\n");
      String content = sb.toString().trim();
      if (testType.equals("gateway")) {
        // GatewayDefinition
        XMLJava x2j = new XMLJava();
        x2j.setFormat("ignore-comments=false");
        gw = (GatewayDefinition)x2j.convert(content, new GatewayDefinition());
        EndpointDefinition epd = null;
        // When the gateway reads from a queue, the outward side is its write endpoint, so that
        // side is tested as a send (isReceive false). Otherwise the read endpoint is tested as a
        // receive.
        if (gw.getReadFrom() instanceof QueueEndpointDefinition ) {
          p.put("isReceive", "false");
          epd = gw.getWriteTo();
        }
        else {
          p.put("isReceive", "true");
          epd = gw.getReadFrom();
        }
        // Only these three endpoint classes set a type. Any other endpoint leaves type unset, so
        // the second method matches no branch and returns "ERR unsupported port type".
        if (epd instanceof FtpEndpointDefinition) p.put("type", "ftp") ;
        else if (epd instanceof SmbEndpointDefinition) p.put("type", "smb") ;
        else if (epd instanceof MailEndpointDefinition) p.put("type", "mail") ;
      }
      else if (testType.equals("mail")) {
        // MailAccount
        XMLJava x2j = new XMLJava();
        x2j.setFormat("ignore-comments=false");
        // The excluded names match bean properties of java.lang.Thread, and main applies the same
        // list when writing XML.
        x2j.setFormat("exclude=contextClassLoader");
        x2j.setFormat("exclude=uncaughtExceptionHandler");
        x2j.setFormat("exclude=threadGroup");
        x2j.setFormat("exclude=parent");
        x2j.setFormat("exclude=state");
        x2j.setFormat("exclude=daemon");
        x2j.setFormat("exclude=interrupted");
        
        mailAccount = (MailAccount)x2j.convert(content, new MailAccount());
        // Mail is always tested as a receive, because the mail branch runs only when isReceive is
        // "true".
        p.put("type", "mail") ;
        p.put("isReceive", "true") ;
      }
      else if (testType.equals("smtp")) {
        // SmtpClient
        XMLJava x2j = new XMLJava();
        x2j.setFormat("ignore-comments=false");
        x2j.setFormat("exclude=contextClassLoader");
        x2j.setFormat("exclude=uncaughtExceptionHandler");
        x2j.setFormat("exclude=threadGroup");
        x2j.setFormat("exclude=parent");
        x2j.setFormat("exclude=state");
        x2j.setFormat("exclude=daemon");
        x2j.setFormat("exclude=interrupted");
        x2j.setFormat("exclude=contextClassLoader");
        x2j.setFormat("exclude=context-class-loader");
        smtpClient = (SmtpClient)x2j.convert(content, new SmtpClient());
        p.put("type", "smtp") ;
      }
      else if (testType.equals("jdbc")) {
        // JdbcResource
        XMLJava x2j = new XMLJava();
        x2j.setFormat("ignore-comments=false");
        rsrc = (JdbcResource)x2j.convert(content, new JdbcResource());
        p.put("type", "jdbc") ;
      }
      else {
        // The class key is put first and p.load runs afterwards. A "class=" line in the body
        // therefore overrides the header value, because load replaces existing keys.
        if ("zenvizo.tools.Smb".equals(testClass)) testClass = "zenvizo.port.smb.SyncSmbClient"  ;
        p.put("class", testClass) ;
        p.load(new StringReader(sb.toString()));
      }
      if (debug) System.err.println("FINALLY Properties=\n" + StringUtility.printProperties(p));
      
      // Replaces any SmtpClient left in the field with a new one in debug, verbose and client
      // mode. It is filled from properties only when the class is SyncMailSender; otherwise it
      // keeps its defaults.
      if ("properties".equals(testType) && "smtp".equals(p.getProperty("type"))) {
        smtpClient = new SmtpClient();
        smtpClient.setDebug(true);
        smtpClient.setVerbose(true);
        smtpClient.setInternalTrace();
        smtpClient.setClientMode(true);
        if ("zenvizo.port.smtp.SyncMailSender".equals(testClass)) {
          smtpClient.setSmtpHost(p.getProperty("host"));
          // A missing port falls back to "0" and is parsed as 0.
          smtpClient.setSmtpPort(Integer.parseInt(p.getProperty("port", "0"))) ;
          smtpClient.setSmtpUser(p.getProperty("user"));
          String s = p.getProperty("password");
          // Tries to decrypt the value with Cipher. If the result starts with "WL", the rest is
          // used. Any exception, including a missing value, leaves the raw value as it was. The
          // same pattern repeats for every secret in this class.
          try {
            String t = zenvizo.util.Cipher.decrypt("WL", s);
            if (t.startsWith("WL")) {
              s = t.substring(2);
            }
          }
          catch (Exception e) {}
          smtpClient.setSmtpPassword(s);
          
          smtpClient.setKeystore(p.getProperty("keystore"));
          s = p.getProperty("keypass");
          try {
            String t = zenvizo.util.Cipher.decrypt("WL", s);
            if (t.startsWith("WL")) {
              s = t.substring(2);
            }
          }
          catch (Exception e) {}
          smtpClient.setKeystorePassword(s);
          
          smtpClient.setTruststore(p.getProperty("truststore"));
          s = p.getProperty("trustpass");
          try {
            String t = zenvizo.util.Cipher.decrypt("WL", s);
            if (t.startsWith("WL")) {
              s = t.substring(2);
            }
          }
          catch (Exception e) {}
          smtpClient.setTruststorePassword(s);
          
          smtpClient.setOptions(p.getProperty("options")) ;
          smtpClient.setSecurityMode(p.getProperty("security"));
          // force MSSANTE mode
          if (p.getProperty("options") != null && p.getProperty("options").contains("mssante=true")) {
            smtpClient.setTlsProtocol("TLSv1.2");
            smtpClient.setEnabledCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256") ;
            smtpClient.setCheckCertDate(true) ;
            smtpClient.setOcspUrl("http://ocsp.esante.gouv.fr") ;
            smtpClient.setNeedClientAuth(true) ;
            if (StringUtility.isEmpty(smtpClient.getTruststore())) {
              // If no truststore is configured, a truststore file under the path expanded from the
              // zenvizo.base placeholder is used, but only if it exists. Its password is filled in
              // only when none is already set.
              File ts = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}igc-sante-truststore.jks")) ;
              if (ts.exists()) {
                smtpClient.setTruststore(ts.getAbsolutePath()) ;
                if (StringUtility.isEmpty(smtpClient.getTruststorePassword())) {
                  smtpClient.setTruststorePassword("secret") ;
                }
              }
            }
          }
          if (debug) System.err.println("smtpClient OK...");
        }
      }
      // Passes the gw field, which may be null or left over from an earlier gateway call, together
      // with the assembled properties.
      return testPort(gw, p);
    }
    catch (Exception t) {
      t.printStackTrace();
      return "ERR " + t.toString();
    }
  }

  // Removes the routing keys so that only bean settings remain. If a class is named, it
  // instantiates that class and applies the remaining properties to it. It then runs the branch
  // for the type. Any Throwable becomes "ERR " plus a stack trace, and the result is capped at
  // 10000 characters.
  public String testPort(GatewayDefinition gw, Properties p) {
    String msg = null;
    try {
      // Removing these keys keeps setProperties on the target from seeing them.
      String type = (String)p.remove("type");
      // Only the exact string "true" selects receive; a missing key means send.
      boolean isReceive= "true".equals(p.remove("isReceive"));
      String clazz = (String)p.remove("class") ;
      Object target = null ;
      if (clazz != null) {
        // The named class must have an accessible no-argument constructor.
        target = Class.forName(clazz).newInstance() ;
        BeanProperties.setProperties(p, target, false) ;
      }

      if (debug) {
        System.err.println("PortTester : type=["+type+"] ==========================");
        System.err.println("PortTester : clazz=["+clazz+"] ==========================");
        System.err.println("PortTester : target=["+target+"] ==========================");
      }
  
      if ("ftp".equals(type)) {
        // Direction code 1 means receive and 2 means send; the SMB and mail clients use the same
        // mapping. The client writes its trace into baos through an auto-flushing writer. A
        // negative listing count counts as failure, and disconnect is called even when connect
        // failed.
        FtpClient client = new FtpClient(gw,  isReceive ? 1 : 2);
        client.setDebug(true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        client.setDebugWriter(new PrintWriter(baos, true));
        boolean b = client.connect();
        int nbfiles=0;
        if (b) {
          nbfiles = client.simpleList();
          b = nbfiles >= 0;
        }
        client.disconnect();
        baos.flush();
        String trace = baos.toString();
        if (!b) msg = "ERR " + trace;
        else msg = "OK " + trace;
      }
      else if ("smb".equals(type)) {
        // check if use SMBJ
        SmbEndpointDefinition ep = (SmbEndpointDefinition)(isReceive ? gw.getReadFrom() : gw.getWriteTo());
        String options = ep.getOptions();
        boolean smbj = false;
        if (options != null) {
          String [] tab = StringUtility.toArray(options, ";", true);
          for (int i=0; i<tab.length; i++) {
            int eq = tab[i].indexOf('=');
            if (eq >= 1) {
              String k = tab[i].substring(0, eq).trim();
              String v = tab[i].substring(eq+1).trim();
              if ("type".equalsIgnoreCase(k) && "smbj".equalsIgnoreCase(v)) {
                smbj = true;
                break;
              }
            }
          }
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int nbfiles=0;
        boolean b = false;
        
        if (!smbj) {
          // A header line is written before the client trace so the result shows which library was
          // used. getBytes uses the platform default charset.
          baos.write("Testing connection using JCIFS library\r\n".getBytes());
          baos.flush();
          // use JCIFS library
          SmbClient client = new SmbClient(gw,  isReceive ? 1 : 2);
          client.setDebug(true);
          client.setDebugWriter(new PrintWriter(baos, true));
          b = client.connect();
          if (b) {
            nbfiles = client.simpleList();
            b = nbfiles >= 0;
          }
          client.disconnect();
        }
        else {
          baos.write("Testing connection using SMBJ library\r\n".getBytes());
          baos.flush();
          // use SMBJ library
          SmbjClient client = new SmbjClient(gw,  isReceive ? 1 : 2);
          client.setDebug(true);
          client.setDebugWriter(new PrintWriter(baos, true));
          b = client.connect();
          if (b) {
            nbfiles = client.simpleList();
            b = nbfiles >= 0;
          }
          client.disconnect();
        }
        
        baos.flush();
        String trace = baos.toString();
        if (!b) msg = "ERR " + trace;
        else msg = "OK " + trace;
      }
      else if ("mail".equals(type) && isReceive) {
        // Gw Class = zenvizo.jms.gw.MailClient
        MailAccount account = null;
        if (gw != null) {
          MailClient client = new MailClient(gw, isReceive ? 1 : 2);
          account = client.getMailAccount();
        }
        else if (mailAccount != null) {
          account = mailAccount;
        }
        Mail tool = new Mail();
        tool.setDebug(true);
        try {
          tool.checkMailbox(account, 30000, true);
          msg = "OK " + tool.getTrace();
        }
        catch (Exception e) {
          msg = "ERR " + tool.getTrace();
        }
      }
      else if ("smtp".equals(type)) {
        String trace = null;
        smtpClient.getSmtpHost();
        int port = smtpClient.getSmtpPort();
        if (port == 0) port = 25;
        try {
          smtpClient.setSmtpTimeout(10000);
          smtpClient.setFake(true);
          if ("http://ocsp.esante.gouv.fr".equals(smtpClient.getOcspUrl())) {
            if (!StringUtility.isEmpty(smtpClient.getSmtpUser())) {
              smtpClient.setFrom(smtpClient.getSmtpUser());
            }
            else {
              smtpClient.setFrom("");
            }
            smtpClient.setRcptTo("auto-reply@mssante.example");
          }
          else {
            smtpClient.setFrom("test@sender.example");
            smtpClient.setRcptTo("noreply@sender.example") ;
          }
          boolean b = smtpClient.sendRemote((File)null);
          trace = smtpClient.getTraces();
          // A trace of 12000 characters keeps its first 10000 plus "\n...". The message "OK " plus
          // that trace is 10007 characters, so the final cap cuts it again to 10000.
          if (trace != null && trace.length() > 10000) trace = trace.substring(0,10000) + "\n...";
          if (b) msg = "OK " + trace;
          else msg = "ERR " + trace;
        }
        catch (Exception e) {
          if (debug) e.printStackTrace();
          trace = smtpClient.getTraces();
          msg = "ERR " + trace;
        }
      }
      else if ("jdbc".equals(type)) {
        Connection con = null;
        try {
          // An empty source array throws here, and the catch returns "ERR " with the message. A
          // connection that was opened is always closed in finally.
          JdbcSource ds = rsrc.getJdbcSource()[0];
          con = DBConnector.getConnection(rsrc, ds, null, null);
          if (con != null) {
            msg = "OK ";            
          }
          else {
            msg = "ERR ";
          }
        }
        catch (Exception e) {
          if (debug) e.printStackTrace();
          msg = "ERR " + e.getMessage();
        }
        finally {
          if (con != null) DBConnector.closeConnection(con);
        }
      }
      else if ("ftp-sync".equals(type) || "ftpsync".equals(type)) {
        boolean b = false;
        String trace = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos, true);

        pw.println("TRACE de connexion :");
        String error = "";
        int nbfiles=0;
        String pass = p.getProperty("password");
        // The decrypted password is set explicitly, replacing whatever setProperties already
        // passed to the bean from the same key.
        if (! StringUtility.isEmpty(pass)) {
          try {
            String s = zenvizo.util.Cipher.decrypt("WL", pass);
            if (s.startsWith("WL")) {
              pass = s.substring(2);
            }
          }
          catch (Exception e) {}
        }
        if ("sftp".equalsIgnoreCase(p.getProperty("security"))) {
          Sftp sftp = (Sftp)target;
          SshLogger logger = new SshLogger();
          logger.setLevel(SshLogger.DEBUG);
          logger.setDebugWriter(pw);
  
          sftp.setLogger(logger);
  
          sftp.setDebug(true);
          sftp.setPassword(pass);   
          
          pw.println("Trying to connect to "+sftp.toString() + "\n\n");
          try {
            sftp.connect();
            b = true;
          }
          catch (Exception e) {
            b = false;
            error = e.getMessage();
          }
          if (b) {
            nbfiles = sftp.simpleList();
            b = nbfiles >= 0;
            sftp.disconnect();
          }
        }
        else {
          Ftp ftp = (Ftp)target;
          ftp.setLaconicLog(true);
          ftp.setDebugWriter(pw);
          ftp.setDebug(true);
          ftp.setPassword(pass);
          // Keystore and truststore passwords are decrypted and set only when present and
          // non-empty.
          if (! StringUtility.isEmpty(p.getProperty("keystorePass"))) {
            pass = p.getProperty("keystorePass");
            try {
              String s = zenvizo.util.Cipher.decrypt("WL", pass);
              if (s.startsWith("WL")) {
                pass = s.substring(2);
              }
            }
            catch (Exception e) {}
            ftp.setKeystorePass(pass);
          }
          if (! StringUtility.isEmpty(p.getProperty("truststorePass"))) {
            pass = p.getProperty("truststorePass");
            try {
              String s = zenvizo.util.Cipher.decrypt("WL", pass);
              if (s.startsWith("WL")) {
                pass = s.substring(2);
              }
            }
            catch (Exception e) {}
            ftp.setTruststorePass(pass);
          }
  
          pw.println("Trying to connect to "+ftp.getUrl() + "\n\n");
          try {
            ftp.connect();
            b = true;
          }
          catch (Exception e) {
            b = false;
            error = e.getMessage();
            e.printStackTrace();
          }
          if (b) {
            nbfiles = ftp.simpleList();
            b = nbfiles >= 0;
            ftp.disconnect();
          }
        }
        
        // The writer is closed before baos is read so all trace text is included.
        pw.flush() ;
        pw.close() ;
        baos.flush() ;
        trace = baos.toString();

        if (! b) msg = "ERR " + trace;
        else msg = "OK " + trace;
      }
      else if ("vfs-sync".equals(type) || "vfssync".equals(type)) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        String error = "";
        int nbfiles=0;
        VfsClient vfs = (VfsClient)target ;
        vfs.setDebug(true);
        vfs.setVerbose(true);
        String pass = p.getProperty("password");
        if (! StringUtility.isEmpty(pass)) {
          try {
            String s = zenvizo.util.Cipher.decrypt("WL", pass);
            if (s.startsWith("WL")) {
              pass = s.substring(2);
            }
          }
          catch (Exception e) {}
        }
        vfs.setPassword(pass) ;
        
        boolean b = false;

        try {
          vfs.connect() ;          
          b = true;
        }
        catch (Exception e) {
          b = false;
          error = e.getMessage();
        }
        if (b) {
          nbfiles = vfs.simpleList();
          b = nbfiles >= 0;
          vfs.disconnect() ;
        }
        
        baos.flush();
        if (!b) msg = "ERR " + error;
        else msg = "OK " + nbfiles;
      }
      else if ("smb-sync".equals(type) || "smbsync".equals(type)) {
        boolean b = false;
        String trace = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintWriter pw = new PrintWriter(baos, true);
        // The Kerberos KDC and realm system properties are captured here and restored after the
        // test. A missing or empty value is restored by removing the property.
        String kdc = System.getProperty("java.security.krb5.kdc");
        String realm = System.getProperty("java.security.krb5.realm");
        
        // Routes the client's debug output, including stack traces, into the same trace writer.
        SyncSmbClient smb = new SyncSmbClient() {
          public void printDebug(String msg, Throwable t) {
            pw.println(msg);
            if (t != null) t.printStackTrace(pw);
          }
        };
        BeanProperties.setProperties(p, smb, false);
        
        smb.setInProcess(false);
        smb.setDebug(true);
        smb.setDebugWriter(pw);
   
        if (smb.wantUseSmbj()) {
          pw.println("Testing connection using SMBJ library");
        }
        else pw.println("Testing connection using JCIFS library");

        String pass = p.getProperty("password");
        // The decrypted password overrides the value set by setProperties, but only when the
        // property is non-empty.
        if (! StringUtility.isEmpty(pass)) {
          try {
            String s = zenvizo.util.Cipher.decrypt("WL", pass);
            if (s.startsWith("WL")) {
              pass = s.substring(2);
            }
          }
          catch (Exception e) {}
          smb.setPassword(pass);
        }
        pw.println("");
        pw.println("KDC="+System.getProperty("java.security.krb5.kdc"));
        pw.println("REALM="+System.getProperty("java.security.krb5.realm"));
        pw.println("");
        
        pw.println("Trying to connect to "+smb.getUrl() + "\n\n");
        
        String error = "";
        int nbfiles=0;
        try {
          try {
            String[] l = smb.list() ;
            nbfiles = l.length ;
            // The count is printed up front when the directory is empty or holds more than 30
            // entries, and again after the names whenever there are any. For example, 40 files
            // print count, 40 names, count; 5 files print 5 names, then the count.
            if (nbfiles == 0 || nbfiles > 30) pw.println(nbfiles + " file(s) in directory");
            if (nbfiles > 0) {
              for (int i=0; i<nbfiles; i++) {
                pw.println(l[i]);
              }
              pw.println(nbfiles + " file(s) in directory");
            }
            b = true;
          }
          catch (Exception e) {
            error = e.getMessage();
            b = false;
          }
        }
        finally {
          // Disconnects whether listing succeeded or not, before the system properties are
          // restored.
          smb.disconnect();
        }
        try {
          if (StringUtility.isEmpty(kdc)) System.getProperties().remove("java.security.krb5.kdc");
          else System.setProperty("java.security.krb5.kdc", kdc);
          if (StringUtility.isEmpty(realm)) System.getProperties().remove("java.security.krb5.realm");
          else System.setProperty("java.security.krb5.realm", realm);
        }
        catch (Throwable t) {
          pw.println("Error trying ti restore java.security.krb5.kdc and java.security.krb5.realm system properties :");
          t.printStackTrace(pw);
        }
        
        pw.println("");
        pw.println("FINALLY KDC="+System.getProperty("java.security.krb5.kdc"));
        pw.println("FINALLY REALM="+System.getProperty("java.security.krb5.realm"));
        pw.println("");
        pw.flush() ;
        baos.flush() ;
        trace = baos.toString();
        if (!b) msg = "ERR " + trace;
        else msg = "OK " + trace;
      }
      else if ("ldap".equals(type)) {
      	// "OK " is reached only if connect does not throw. An exception still disconnects, then
      	// propagates to the outer catch, which returns it as "ERR " with its stack trace.
      	LdapClient ldap = (LdapClient)target;
      	ldap.setDebug(true);
      	ldap.setInProcess(false);
      	try {
      		ldap.connect();
      	} finally {
          ldap.disconnect();
        }
      	msg = "OK ";
      }
    }
    catch (Throwable t) {
      if (debug) t.printStackTrace();
      String trace = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(baos, true);
      try {
        t.printStackTrace(pw);
        baos.flush();
        trace = baos.toString();
      }
      catch (IOException e) {}
      finally {
        try {
          baos.close();
        }
        catch (Exception e) {}
        try {
          pw.close();
        }
        catch (Exception e) {}
      }
      msg = "ERR " + trace;
    }
    // msg stays null when no branch matched, for example an unknown type or a missing type.
    if (msg == null) msg = "ERR unsupported port type";
    // The result is capped at 10000 characters plus an appended note, so it can be slightly longer
    // than 10000.
    if (msg.length() > 10000) msg = msg.substring(0,10000) + "\n(traces truncated to 10000 bytes)...";
    if (debug) System.err.println("PortTester returns : " + msg) ;
    return msg;
  }
  
  /**
   * @return the debug
   */
  public boolean isDebug() {
    return debug;
  }

  /**
   * @param debug the debug to set
   */
  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  // Prints a default SmtpClient as XML using JavaXML, with java encodings disallowed and the same
  // property exclusions that testPort applies when reading an "smtp" body.
  public static void main(String[] args) throws Exception {
    SmtpClient smtpClient = new SmtpClient();
    JavaXML j2x = new JavaXML();
    j2x.setFormat("allow-java-encodings=false");
    j2x.setFormat("exclude=contextClassLoader");
    j2x.setFormat("exclude=uncaughtExceptionHandler");
    j2x.setFormat("exclude=threadGroup");
    j2x.setFormat("exclude=parent");
    j2x.setFormat("exclude=state");
    j2x.setFormat("exclude=daemon");
    j2x.setFormat("exclude=interrupted");
    System.out.println(j2x.convert(smtpClient));
    
  }
  
}
