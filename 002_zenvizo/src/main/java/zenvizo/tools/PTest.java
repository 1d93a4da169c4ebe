/*
 * A collection of standalone test routines sharing one class, with main running only testMQ.
 * testMQ loads an HPRIM message from a file into a database-backed mapped record, rewrites its
 * header and OBR segments, and prints the reassembled text. The other methods exercise DNS
 * lookups, X.509 certificate and CRL parsing from files and LDAP, and external process execution.
 * lineReader reads a file in fixed-size chunks through the inner FixedLengthBufferedReader.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.HasControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import zenvizo.process.FaultException;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;

public class PTest
{
  public static void main(String[] args) throws Exception
  {
    testMQ(args);
  }
  public static void testMQ(String[] args)
    throws Exception
  {
    
        // The repository connection must be open before DataEngineImpl is built, because the
        // engine takes the live Connection to resolve the named record mapping.
        SqlLess sql = new SqlLess();
        sql.setDriver("hsqlnosrv");
        sql.setDataBase("ZenvizoRepository");
        sql.connect();
        Connection con = sql.getConnection();


        DataEngineImpl mgr = new DataEngineImpl(con,false);
        String hprim = new String(FileContent.getContent(args[0]));
        DomMappedRecord rec = (DomMappedRecord)mgr.getMappedRecord("ORU",
                "ExtractionPJ.HPRIM_22_MSG");
        // The raw file content from args[0] is parsed into the record. All the path lookups below
        // assume this message structure is present; if a header path is absent, the getFirst casts
        // fail.
        rec.parse(hprim);
        
        /**
     * Échange code et nom d'émetteur et de récepteur
     */
    String codeEmetteur = (String) ((DomData) rec.getFirst("H/IdentificationEmetteur/Code")).getValue();
    String nomEmetteur = (String) ((DomData) rec.getFirst("H/IdentificationEmetteur/Nom")).getValue();
    
    String codeRecepteur =  (String) ((DomData) rec.getFirst("H/IdentificationDuRecepteur/Code")).getValue();
    // All four values are read before any setValue. Writing the emitter fields first would
    // otherwise leave the receiver with the already overwritten values instead of a swap.
    String nomRecepteur = (String) ((DomData) rec.getFirst("H/IdentificationDuRecepteur/Nom")).getValue();
    
    ((DomData) rec.getFirst("H/IdentificationEmetteur/Code")).setValue(codeRecepteur);
    ((DomData) rec.getFirst("H/IdentificationEmetteur/Nom")).setValue(nomRecepteur);
    
    ((DomData) rec.getFirst("H/IdentificationDuRecepteur/Code")).setValue(codeEmetteur);
    ((DomData) rec.getFirst("H/IdentificationDuRecepteur/Nom")).setValue(nomEmetteur);
        
        
        /**
     * Pour chaque OBR de fin de résultat
     * 1) Vide les analyses ou actes
     * 2) Renseigne le fichier lié trouvé dans l'OBX de type FIC
     */
    DomElement[] obrs = (DomElement[]) rec.get("PAT01/OBR01");
      // Each element is one OBR01 group holding an OBR segment and optionally an OBX01 group.
      for (int i=0;i<obrs.length;i++)
      {
        DomMappedRecordImpl obr01 = (DomMappedRecordImpl)obrs[i];
        DomMappedRecordImpl obr = (DomMappedRecordImpl)obr01.getFirst("OBR");
        if (obr.get("AnalysesOuActes") != null)
        {
          // AnalysesOuActes is blanked only when the field already exists, so segments without it
          // are left unchanged.
          obr.put("AnalysesOuActes","");
        }
        
        // The whole OBX step sits in a catch-all, so a group with no OBX01 or no readable file
        // name is skipped silently. The OBR keeps its cleared analyses but has no ResultatsLies
        // set.
        try {
        DomMappedRecord obx01 = (DomMappedRecord)obr01.getFirst("OBX01");
        DomElement[] obxfic = (DomElement[])obx01.get("OBX[TypeDuResultat/Code1=\"FIC\"]");
        // ResultatsLies is set only when exactly one OBX has result type FIC. Zero or several
        // matches leave it unset.
        if (obxfic != null && obxfic.length == 1)
        {
          String nomPdf = (String) ((DomData) ((DomMappedRecord)obxfic[0]).getFirst("Resultat/NomFichier")).getValue();
          obr.put("ResultatsLies",nomPdf);
        }
        } catch (Exception e) {}
      }
      System.out.println(rec.assemble());
      
  }
  /**
   * Resolves DNS records of the given type for the domain part of an address, returning one string
   * per record. MX records give the target host, A records give the host name of the address, and
   * others give the record's text form.
   */
  public static String[] lookup(String emailAddress, short type) throws Exception
  {
        String domain = emailAddress;
        if (domain.indexOf('@') != -1)
        {
            domain = domain.substring(domain.indexOf('@') + 1);
        }

        String[] mxEntries = null;

        Lookup lookup = new Lookup(domain, type);

        Record[] records = lookup.run();
        int nb = 0;
        if (records != null) {
            nb = records.length;
        }

        // A failed lookup returns null records and counts as zero, so both a failed lookup and an
        // empty answer raise IllegalStateException instead of returning an empty array.
        if (nb == 0)
        {
            throw new IllegalStateException(domain + ": no entries found for type " + type);
        }

        mxEntries = new String[nb];

        for (int i = 0; (records != null) && (i < records.length); i++)
        {
          if (records[i] instanceof MXRecord)
          {
            MXRecord mx = (MXRecord)records[i];    
            mxEntries[i] = mx.getTarget().toString();
          }else if (records[i] instanceof ARecord)
          {
           ARecord mx = (ARecord)records[i];
           // getHostName on the resolved address may trigger a reverse lookup, so this slot holds
           // a name rather than the dotted address.
           mxEntries[i] = mx.getAddress().getHostName();
           System.err.println("--> name "+mx.getName().toString()); 
           if (mx.getAdditionalName() != null) System.err.println("--> ad-name "+mx.getAdditionalName().toString()); 
           System.err.println("--> chn "+mx.getAddress().getCanonicalHostName());
          }else
          {
           mxEntries[i] = records[i].toString();
           System.err.println("entry is "+records[i].getClass().getName());
          }
        }
        return mxEntries;

  }
  /**
   * Parses a single X.509 certificate from the whole file content and prints its description,
   * subject DN and serial number to standard error.
   */
  public static void fileCER(String fileName)
    throws Exception
  {
    byte[] buff = FileContent.getContent(fileName);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    InputStream inStream = new ByteArrayInputStream(buff);
    X509Certificate cer = (X509Certificate)cf.generateCertificate(inStream);
    inStream.close();
    System.err.println("got CER : "+cer.toString());
    System.err.println("SubjectDN     = "+cer.getSubjectDN().getName());
    System.err.println("Serial Number = "+cer.getSerialNumber());
  }
  /**
   * Reads the cn, mail, binary userCertificate and ou attributes of one LDAP entry by its name and
   * prints every value. Byte-valued attributes other than userPassword are parsed as certificates
   * and written to disk.
   */
  public static void ldapCER(String url, String name, String filter)
    throws Exception
  {
    System.err.println(">>>>> ldapCER <<<<<");
    LdapContext ctx = null;
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL,url);
    ctx = new InitialLdapContext(env,null);
    
    int nb = 0;
    String[] attrIDs = {"cn","mail","userCertificate;binary","ou"};
    Attributes answer = ctx.getAttributes(name,attrIDs);  
    NamingEnumeration results = answer.getAll();
    if (!results.hasMore())
    {
      System.err.println("no results...");
    }
    while(results.hasMore()) 
    {
      // nb is the 1-based position of the attribute within the answer. It names the fallback dump
      // files, for example 3_userCertificate;binary for the third attribute.
      nb++;
      Attribute attr = (Attribute)results.next();
      System.out.println("attribute: " + attr.getID());
      NamingEnumeration en = attr.getAll();
      while (en.hasMore())
      {
        Object o2 = en.next(); 
        if (o2 instanceof byte[])
        {
          if ("userPassword".equals(attr.getID()))
          {
            byte[] buff = (byte[])o2;
            // userPassword bytes are decoded with the platform default charset only for printing.
            o2 = new String(buff);
          }else
          {
            byte[] buff = (byte[])o2;
            try 
            {
              CertificateFactory cf = CertificateFactory.getInstance("X.509");
              InputStream inStream = new ByteArrayInputStream(buff);
              X509Certificate cer = (X509Certificate)cf.generateCertificate(inStream);
              inStream.close();
              System.err.println("got CER : "+cer.toString());
              System.err.println("SubjectDN     = "+cer.getSubjectDN().getName());
              System.err.println("Serial Number = "+cer.getSerialNumber());
              // Every parsed certificate goes to the same certificate.cer, so with several
              // certificate values only the last one remains on disk.
              File file = new File("certificate.cer");
              FileOutputStream fos = new FileOutputStream(file); 
              fos.write(buff);
              fos.flush();
              fos.close();
              System.err.println("\tCER stored in file  "+ file.getName());
            }catch (Exception e) 
            {
              System.err.println("error in serialization : "+e.toString());
              FileOutputStream fos = new FileOutputStream(nb+"_"+attr.getID()); 
              fos.write(buff);
              fos.flush();
              fos.close();
              System.err.println("\tstored in file  "+ nb+"_"+attr.getID());
            }
          }
        }
        System.err.println("\tvalue: " + o2);
      }
    }
    System.err.println("bye...");
  }
  /**
   * Same attribute walk as ldapCER, but byte values are parsed as a CRL and summarised. The
   * revocation entry for serialNumber, if given, is looked up and printed.
   */
  public static void ldapCRLnew(String url, String name, String filter, String serialNumber)
    throws Exception
  {
    System.err.println(">>>>> ldapCRL <<<<<");
    LdapContext ctx = null;
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL,url);
    ctx = new InitialLdapContext(env,null);
    
    int nb = 0;
    String[] attrIDs = {"cn","mail","certificateRevocationList;binary","ou"};
    Attributes answer = ctx.getAttributes(name,attrIDs);  
    NamingEnumeration results = answer.getAll();
    if (!results.hasMore())
    {
      System.err.println("no results...");
    }
    while(results.hasMore()) 
    {
      nb++;
      Attribute attr = (Attribute)results.next();
      System.out.println("attribute: " + attr.getID());
      NamingEnumeration en = attr.getAll();
      while (en.hasMore())
      {
        Object o2 = en.next(); 
        if (o2 instanceof byte[])
        {
          if ("userPassword".equals(attr.getID()))
          {
            byte[] buff = (byte[])o2;
            o2 = new String(buff);
          }else
          {
            byte[] buff = (byte[])o2;
            try 
            {
              CertificateFactory cf = CertificateFactory.getInstance("X.509");
              InputStream inStream = new ByteArrayInputStream(buff);
              X509CRL crl = (X509CRL)cf.generateCRL(inStream);
              inStream.close();
              if (crl.getRevokedCertificates() == null)
              {
                  System.err.println("no revokated certificate for this entry - skipped...");
                  // This continue skips the trailing value print as well, so a CRL with no revoked
                  // entries produces only the skip message.
                  continue; 
              }
              System.err.println("DN="+crl.getIssuerDN().getName());
              System.err.println("\tnb of revokated certificate="+crl.getRevokedCertificates().size());
              System.err.println("\tThis update="+crl.getThisUpdate());
              System.err.println("\tNext update="+crl.getNextUpdate());
              if (serialNumber != null)
              {
                try 
                {  
                  // The serial is parsed as a decimal integer. getRevokedCertificate prints null
                  // when the serial is not on the list, and a non-numeric serial only prints a
                  // stack trace.
                  BigInteger serialNumberbi = new BigInteger(serialNumber);
                  X509CRLEntry entry = crl.getRevokedCertificate(serialNumberbi);
                  System.err.println("\tX509CRLEntry for SN "+serialNumber + " = "+ entry);
                }catch(Exception e)
                {
                  e.printStackTrace();
                }
              }
            }catch (Exception e) 
            {
              System.err.println("error in serialization : "+e.toString());
              FileOutputStream fos = new FileOutputStream(nb+"_"+attr.getID()); 
              fos.write(buff);
              fos.flush();
              fos.close();
              System.err.println("\tstored in file  "+ nb+"_"+attr.getID()); 
            }
          }
        }
        System.err.println("\tvalue: " + o2);
      }
    }
    System.err.println("bye...");
  }
  /**
   * Runs a paged subtree search under name with filter and reads the first binary CRL value of
   * each hit. Each CRL is summarised, with an optional serial lookup, and written to CRL_n.ser.
   * Without a serial it stops after the first file is written; with one it walks every page.
   */
  public static void ldapCRL(String url, String name, String filter, String serialNumber)
    throws Exception
  {
    System.err.println(">>>>> ldapCRL <<<<<");
    LdapContext ctx = null;
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL,url);
    ctx = new InitialLdapContext(env,null);
    // Five entries per page. The true flag marks the paging control as critical, so a server that
    // does not support paging rejects the search instead of ignoring the control.
    int pageSize          = 5;
    byte[] cookie         = null;
    int total = 0;
    ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, true)});
  
    int nb = 0;
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    while (true)
    {
      NamingEnumeration results = ctx.search(name,filter,searchControls);  
      if (!results.hasMore())
      {
        System.err.println("no results...");
      }
      while(results.hasMore()) 
      {
        // nb counts every result, including the ones skipped below, so file numbers can have gaps,
        // for example CRL_1.ser then CRL_3.ser.
        nb++;
        SearchResult searchResult = (SearchResult)results.next();
        if (searchResult instanceof HasControls)
        {
          continue;
        }
        Attributes attributes = searchResult.getAttributes();
        Attribute attr = attributes.get("certificateRevocationList;binary");
        if (attr == null) continue;
        // Only the first value of the attribute is read; any further CRL values on the same entry
        // are ignored.
        byte[] buff = (byte[])attr.get();
        try 
        {
          InputStream inStream = new ByteArrayInputStream(buff);
          X509CRL crl = (X509CRL)cf.generateCRL(inStream);
          inStream.close();
          if (crl.getRevokedCertificates() == null)
          {
            System.err.println("no revokated certificate for this entry - skipped...");
            // An entry whose CRL lists no revoked certificates is not written to disk. One whose
            // bytes fail to parse is still written below, because that catch falls through.
            continue;
          }
          System.err.println("DN="+crl.getIssuerDN().getName());
          System.err.println("\tnb of revokated certificate="+crl.getRevokedCertificates().size());
          System.err.println("\tThis update="+crl.getThisUpdate());
          System.err.println("\tNext update="+crl.getNextUpdate());
          if (serialNumber != null)
          {
            try 
            {  
              BigInteger serialNumberbi = new BigInteger(serialNumber);
              X509CRLEntry entry = crl.getRevokedCertificate(serialNumberbi);
              System.err.println("\tX509CRLEntry for SN "+serialNumber + " = "+ entry);
            }catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        }catch (Exception e)
        {
          System.err.println("error in serialization : "+e.toString());
        }
        try 
        {
          File file = new File("CRL_"+nb+".ser");
          FileOutputStream fos = new FileOutputStream(file);
          fos.write(buff);
          fos.flush();
          fos.close();
          System.err.println("\tfile "+file.getName()+" created");
          // With a serial number the loop goes on to the next entry; the early return below is
          // reached only when no serial was given.
          if (serialNumber != null) continue;
        }catch (Exception e) {e.printStackTrace();continue;}
        // sans numéro de série, on s'arrête après le premier fichier écrit
        System.err.println("bye...");
        return;
      }
      Control[] controls = ctx.getResponseControls();
      if (controls != null)
      {
        for (int i = 0; i < controls.length; i++)
        {
          if (controls[i] instanceof PagedResultsResponseControl)
          {
            PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
            total = prrc.getResultSize();
            // The cookie from the server's response control marks the position for the next page;
            // the server returns an empty or null cookie once the last page has been sent.
            cookie = prrc.getCookie();
          }
        }
      }
      ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, true)});
      // The request control is reset with the latest cookie before the null check. The loop ends
      // only when the server stops returning a cookie, while each new search call fetches the next
      // page.
      if (cookie == null) break;
    }
    System.err.println("bye...");
  }
  /**
   * Runs cmd with an optional single argument and returns its non-blank output lines joined by
   * "|". For example, output "a\n\n b\t\n" gives "a|b". Any failure, including a launch error, is
   * rethrown as a FaultException with code -1 and the original cause attached.
   */
  public static String execute(String cmd,String param)
    throws FaultException
  {
    try
    {
    	int nbargs = 1;
      // A null or empty param adds no second argument, so the command runs alone.
      if (param != null && param.length() > 0) nbargs++;
      String[] args = new String[nbargs];
      args[0] = cmd;
      if (param != null && param.length() > 0) args[1] = param;
      StringBuffer sb = new StringBuffer();
      // Standard output is read, the error stream is drained and dropped, and the process is not
      // waited on.
      Process process = Runtime.getRuntime().exec(args);
      final InputStream err = process.getErrorStream();
      Thread drain = new Thread()
      {
        public void run()
        {
          try
          {
            byte[] b = new byte[1024];
            while (err.read(b) != -1) {}
            err.close();
          }catch (IOException e) {}
        }
      };
      // Draining the error stream on its own thread keeps the child from stalling once the pipe
      // buffer fills. Making the thread a daemon stops it from keeping the JVM alive.
      drain.setDaemon(true);
      drain.start();
      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = br.readLine()) != null)
      {
        line = line.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();
        if (line.length() > 0)
        {
          if (sb.length() > 0) sb.append("|");
          sb.append(line);
        }
      }
      br.close();
      return sb.toString();
    }catch(Throwable t)
    {
      FaultException fx = new FaultException("System.execute",-1,t.toString());
      fx.initCause(t);
      throw fx;
    }
  }
  /**
   * Runs the given command line from the current working directory, merging stderr into stdout.
   * Output lines are flattened and joined with "|" as in the two-argument execute, and any failure
   * is wrapped in a FaultException.
   */
  public static String execute(String[] args)
    throws FaultException
  {
    try
    {
      ProcessBuilder launcher = new ProcessBuilder();
      launcher.command(args);
      launcher.redirectErrorStream(true);
      launcher.directory(new File(System.getProperty("user.dir")));
      Process p = launcher.start();
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = br.readLine()) != null)
      {
        line = line.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();
        if (line.length() > 0)
        {
          if (sb.length() > 0) sb.append("|");
          sb.append(line);
        }
      }
      // waitFor is called only after the output reaches end of stream, so the child cannot block
      // on a full pipe while this thread waits.
      p.waitFor();
      return sb.toString();
    }catch(Throwable t)
    {
      FaultException fx = new FaultException("System.execute",-1,t.toString());
      fx.initCause(t);
      throw fx;
    }
  }
  /**
   * Prints a file as numbered chunks of at most 128 characters. It is an instance method because
   * the inner reader class needs an enclosing PTest.
   */
  public void lineReader(String args) throws Exception
  {
    BufferedReader br = new FixedLengthBufferedReader(new FileReader(new File(args)),128);
    String line = null;
    int count = 0;
    while ((line = br.readLine()) != null)
    {
      count++;
      System.err.println("line "+count+" ["+line+"]");
    }
  }
  /**
   * A BufferedReader whose readLine returns each underlying line in pieces of at most size
   * characters. Any unreturned remainder is held in line between calls.
   */
  class FixedLengthBufferedReader extends BufferedReader
  {
    String line;
    int size;
    public FixedLengthBufferedReader(Reader in,int size)
    {
      super(in);
      this.size = size;  
    }
    @Override
    public String readLine() throws IOException
    {
      // A new line is read only after the previous remainder has been fully returned.
      if (line == null) line = super.readLine();
      if (line == null) return line;
      // With size 128, a 300-character line comes back as 128, 128 and then 44 characters. A line
      // of exactly 128 is returned whole in one call.
      if (line.length() > size)
      {
        String part = line.substring(0,size);
        line = line.substring(size);
        return part;
      }else if (line.length() == 0)
      {
        line = null;
        // Empty underlying lines are never returned; the reader recurses to the next line, so
        // blank lines disappear from the output.
        return this.readLine();
      }else
      {
        String part = line;
        line = null;
        return part;
      }
    }
  }
}
