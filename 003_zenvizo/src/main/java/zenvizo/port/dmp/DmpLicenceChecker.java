/*
 * Gates DMP port features behind a licence. check(type) reuses a grant younger than two hours;
 * otherwise it asks the licence client for the named licence type and frees it at once. On any
 * LicenseException it falls back to a per-establishment licence stored in DMP_LICENCES in the
 * jdbc/work database. The constructor finds the manager by reflection, picks a licence server URL
 * and builds the client, whose startup probe pre-grants type 1. When the stored licence is missing
 * or expired, checkDmpLicense imports it once from a properties file and checks again;
 * getConnection creates the table on first use.
 */
package zenvizo.port.dmp;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SqlLess;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;

/**
 * Licences management for the DMP port.
 *
 */
@ClassVersion(date="06/03/2020", reason="licenses can be read from DMP_LICENCES table in work database")
public class DmpLicenceChecker {
	
	
	// Delai possible entre 2 acces a la base de licences
	static final long period = 2 * 60 * 60 * 1000; // 2 heures
	/**
	 * Indexed by the type passed to check, so only types 0 to 4 fit; grantTime holds the
	 * millisecond clock of the last successful client grant for that type.
	 */
	long[] grantTime = new long[5];
	/**
	 * True once the client has granted that type; together with grantTime it lets check skip the
	 * licence client for the two-hour period.
	 */
	boolean[] granted = new boolean[5];
	
	
	
	/**
	 * url is resolved in the constructor; when it stays null or empty, createLicenseClient uses
	 * the client constructor that takes 5000 instead of a URL.
	 */
	String category, url;
	/**
	 * Stays null in standalone mode or when the manager lookup fails, and check then goes straight
	 * to the table licence.
	 */
	LicenseClientImpl licenseClient;
	DmpPort port;
	
	
	/**
	 * Parses the eight-digit yyyyMMdd expiry field of a decoded licence; sdf only formats that
	 * date for log lines and exception messages.
	 */
	static SimpleDateFormat licensesdf=new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");

	public static String licenseTableName="DMP_LICENCES";
	/**
	 * Appended inside "create table DMP_LICENCES ( ... )" by getConnection; the primary key allows
	 * one licence row per establishment.
	 */
	static String licenseTableDef="ETABLISSEMENT varchar(128),LICENSE varchar(256),DESCRIPTION varchar(128),NOTIFICATIONS varchar(128),PRIMARY KEY(ETABLISSEMENT)";
	
	
	/**
	 * Per instance, and set only after the table was found or created, so later connections skip
	 * the metadata lookups.
	 */
	private boolean tableChecked;
	
	
	DmpLicenceChecker(DmpPort port) {
		
		this.port = port;
		
		// A client is built only when neither standalone property equals "true"; otherwise
		// licenseClient stays null.
		if (
			!"true".equals(System.getProperty("zenvizo.connector.standalone"))
	   	&&
			!"true".equals(System.getProperty("zenvizo.standalone"))
	   )
		{
			String licUrl = null, uid = null;
			ZenvizoServer js = null;
			
			// Manager is reached through runtime reflection
			try {
				// If the class or any of these methods is missing or throws, the catch returns
				// early, leaving category, url and licenseClient null.
				Class mgrClass = Class.forName("zenvizo.server.Manager");
				Method mt = mgrClass.getMethod("getInstance", (Class[]) null);
				Object manager = mt.invoke(null, (Object[]) null);
				mt = mgrClass.getMethod("getZenvizoServer", (Class[]) null);
				js = (ZenvizoServer) mt.invoke(manager, (Object[]) null);
				mt = mgrClass.getMethod("getLicenseServerUrl", (Class[]) null);
				licUrl = (String) mt.invoke(manager, (Object[]) null);
				mt = mgrClass.getMethod("getUid", new Class[]{String.class});
				Object[] args = {"rmi"};
				uid = (String) mt.invoke(manager, args);
			} catch (Exception x) {
				// Manager not found, so standalone
				return;
			}
				
			// A null category becomes "" so it can be passed to the client and logged.
			category = js.getLicenseCategory();
			if (category == null)
				category = "";
			LicenseConfig lc = js.getLicenseConfig();
			// With no LicenseConfig, url stays null and the client is created without a URL.
			if (lc != null) {
				// With forceLocal, the manager's licence server URL wins; the JNDI name, then uid
				// + "zenvizo/LicenseServer", are tried only when that URL is null.
				if (lc.getForceLocal()) { // force local if present
					url = licUrl;
					if (url == null) { // otherwise fall back to jndi
						url = lc.getJndiName();
						if ((url == null || url.length() == 0) && lc.getLicenseServer() != null)
							url = uid + "zenvizo/LicenseServer";
					}
				} else { // use jndi by default, if present
					// Without forceLocal the manager's URL is ignored: the JNDI name is used, or
					// uid plus "zenvizo/LicenseServer" when that name is empty and a licence
					// server is configured.
					url = lc.getJndiName();
					if ((url == null || url.length() == 0) && lc.getLicenseServer() != null)
						url = uid + "zenvizo/LicenseServer";
				}
			}
			// Client failures are logged inside createLicenseClient, so construction itself never
			// fails because of the licence server.
			createLicenseClient();
	   }
	}
	
	
	/**
	* Throws a LicenseException when no valid license can be granted for the given type.
	*/
	public synchronized void check(int type) throws LicenseException {
		port.printDebug("DmpLicenceChecker.check("+type+")");
		
		// accès permis si dernier check < period
		if (granted[type] && System.currentTimeMillis() - grantTime[type] < period)
			return;

		// A null client raises LicenseException here, which the catch turns into the table check,
		// so standalone mode relies only on DMP_LICENCES.
		try {
			if (licenseClient == null)
				throw new LicenseException(LogRecord.getServerString("security.dev-license"));
			// The client is switched to the licence name for this type before each request,
			// because it was created for type index 1.
			licenseClient.setNewType(DmpPort.licenseName[type]);
			String lic = licenseClient.request(5000);
			// The grant is recorded before the licence is freed, so the two-hour window starts
			// even though nothing is kept.
			granted[type] = true;
			grantTime[type] = System.currentTimeMillis();
			// la licence est liberee aussitot apres avoir ete obtenue
			licenseClient.free(lic);
		} catch (LicenseException e) {
			// The port's structure id is the establishment key, and retry=true allows one import
			// from the licence file. A table licence that passes does not set granted[type], so
			// the next call checks the table again.
			port.printDebug("check new dmp licence for "+port.getIdNatStructure());
			checkDmpLicense(port.getIdNatStructure(),true);
		}
	}
	
	
	
	/**
	 * Builds the client for licence type index 1, connects, and probes it with request(1000) then
	 * free; only a successful probe pre-grants type 1. Any Throwable is caught and logged.
	 */
	private void createLicenseClient(){
		try {
			port.printDebug("DMP License URL=["+url+"]");
			String licType=DmpPort.licenseName[1];
	  		// A non-empty url selects the URL constructor; otherwise the constructor taking 5000
	  		// is used.
	  		if (url != null && url.length() != 0) {
				licenseClient = new LicenseClientImpl(category, licType, url, false);	
			} else {
				licenseClient = new LicenseClientImpl(category, licType, 5000, false);
			}
		
				licenseClient.connect();
			String fake = licenseClient.request(1000); // Verifie que la licence est valide
			licenseClient.free(fake);
			port.printDebug("DMP reads license from "+licenseClient.getJndiName()+" - '"+category+"'");
			granted[1] = true;
			grantTime[1] = System.currentTimeMillis();
		}catch (Throwable t) {
			port.printDebug("DMP can't reads license from "+licenseClient.getJndiName()+" - '"+category+"' : "+t.getMessage());
	  }
	}
	
	
	
  // ---------------------- Gestion de la licence associee a l'etablissement ----------------------
  
  
  
  /** 
   * we try to read a proprietary license specification in conf/licences and
   * record its content inside the DMP_LICENCES table with the following structure:
   * DMP_LICENCES( ETABLISSEMENT varchar(128), LICENSE varchar(256), DESCRIPTION varchar(128), NOTIFICATIONS varchar(128) )
   */     
		
	public void checkDmpLicense(String etab, boolean retry) throws LicenseException {
		
		Connection conn=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		
		// Reads the row for etab, decodes its licence and throws when the date is missing or past;
		// one import-and-retry round is made before giving up.
		try {
    		conn = getConnection();
	    	
	    	// check limit imposed by license
    		ps=conn.prepareStatement("select LICENSE,DESCRIPTION,NOTIFICATIONS from "+licenseTableName+" where ETABLISSEMENT=?");
			// These keep their defaults (0, null) unless the row decodes correctly, and a null
			// date counts as no licence.
			int maxuser=0;
			Date date=null;
			String sentNotification=null, description=null;
			try {
				ps.setString(1,etab);
				rs = ps.executeQuery();
				if(rs.next()) {
					try {
						String s = rs.getString(1);
						// The decrypted text must start with the prefix "WL". The rest is split on
						// ":": field 0 must equal the MD5 of etab, field 1 is maxuser and field 3
						// the yyyyMMdd expiry; field 2 is not read.
						s = Cipher.decrypt("WL",s);
						if (s.startsWith("WL")) {
							s = s.substring(2);
							String[] tab = StringUtility.toArray(s,":",true); // Chaque "rubrique" est separee par ":"
							String md5sum = MD5Sum.md5Sum(etab);
							if (md5sum.equals(tab[0])) {
								maxuser = Integer.parseInt(tab[1]);
								date = licensesdf.parse(tab[3]);
							}
						}
						description=rs.getString(2);
						sentNotification=rs.getString(3);
					} catch (Exception e) {
						port.printDebug("DmpLicenceChecker: got Exception checking license for etab "+etab+" : "+e.toString());
					}
				}
				rs.close(); rs = null;
			} catch(SQLException e) {
				port.printDebug("DmpLicenceChecker: got SQLException for etab "+etab+" : "+e.getMessage());
			}
			
			String datestr=null;
			// Formatting a null date throws, and the empty catch leaves datestr null.
			try {
				datestr=sdf.format(date);
			} catch (Exception e) {}
			
      		port.printDebug("DmpLicenceChecker: etab="+etab+" description="+description+" maxuser="+maxuser+" date="+datestr+" sentNotification="+sentNotification);
      		
      		Date now=new Date();
      		// The parsed date is midnight at the start of its day, so a licence counts as expired
      		// from that moment, not at the end of that day.
      		if ( date==null || date.before(now) ) {
      			// retry false marks the second pass, which ends with a message distinguishing a
      			// missing licence from an expired one.
      			if (retry == false) {
	      			String msg = date == null ? "no DMP license found" : "DMP license expired ("+datestr+")";
	      			throw new LicenseException(msg+" for etab "+etab);
			    }
    			// The recursive call opens its own connection while this one stays open until the
    			// finally block; it recurses at most once because it passes retry=false.
    			readLicenceFile(etab,date,conn);
		    	checkDmpLicense(etab,false);
			    return;
			}
		} catch (LicenseException e) {
			// Only LicenseException reaches the caller; any other exception, such as a failed
			// connection, is logged and the method returns normally, so check does not throw.
			throw e;
		} catch (Exception e) {
			port.printDebug("DmpLicenceChecker: general error",e);
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception x) {}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception x) {}
		}
	}
	
	
			
	/**
	 * Reads conf/licences/<etab>.properties under zenvizo.base, creating the directory if needed.
	 * A missing file or an empty "licence" property leaves the table untouched. The properties
	 * licence, nom and email fill LICENSE, DESCRIPTION and NOTIFICATIONS. Errors are only logged,
	 * and the following checkDmpLicense pass decides the outcome.
	 */
	private void readLicenceFile(String etab, Date date, Connection conn) {
		
		PreparedStatement ps = null;
		
		try {
			File dir=new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}licences"));
			if (dir.exists() == false)
				dir.mkdirs();
			File f = new File(dir,etab+".properties");
			if (f.exists() == false)
				return;
				
			Properties p = new Properties();
			p.load(new FileInputStream(f));
			if (StringUtility.isEmpty(p.getProperty("licence")))
				return;
			
			// A null date means no decodable licence was read, so a row is inserted; an expired
			// row is updated in place.
			if (date == null) {
				ps=conn.prepareStatement("insert into "+licenseTableName+" values(?,?,?,?)");
				ps.setString(1,etab);
				ps.setString(2,p.getProperty("licence"));
				ps.setString(3,p.getProperty("nom"));
				ps.setString(4,p.getProperty("email"));
			}
			else {
				ps=conn.prepareStatement("update "+licenseTableName+" set LICENSE=?,DESCRIPTION=?,NOTIFICATIONS=? where ETABLISSEMENT=?");
				ps.setString(1,p.getProperty("licence"));
				ps.setString(2,p.getProperty("nom"));
				ps.setString(3,p.getProperty("email"));
				ps.setString(4,etab);
			}
			ps.executeUpdate();
		}
		catch(Exception e) { 
			port.printDebug("DmpLicenceChecker: readLicenceFile error for etab "+etab,e);
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception x) {}
		}
	}
 
	
	
	/**
	 * Returns a jdbc/work connection that the caller must close; on the first call per instance it
	 * makes sure DMP_LICENCES exists.
	 */
	private Connection getConnection() throws Exception {
		
		Connection conn=null;
		
		if("true".equals(System.getProperty("zenvizo.conncetor.standalone"))){
			SqlLess sql=new SqlLess();
			sql.setJdbcSource("jdbc/work");
			sql.loadDataSource();
			conn=sql.getConnection();
		}
		
		conn = Manager.getInstance().getConnection("jdbc/work");
		
		if (tableChecked == false) {
			
			DatabaseMetaData dbmd = conn.getMetaData();
			// Lower-cased so the hsql and h2 tests below match any case.
			String driver = dbmd.getDriverName().toLowerCase();
			ResultSet rs = dbmd.getTables(null, null, licenseTableName, null);
			if (rs.next() == false) {
				rs.close();
				// Databases that store unquoted names in lower case need the second lookup before
				// the table is judged missing.
				rs = dbmd.getTables(null, null, licenseTableName.toLowerCase(), null);
				if (rs.next() == false) {
					Statement stmt = conn.createStatement();
					StringBuilder sb = new StringBuilder("create ");
					// HSQL and H2 need a cached table
					if (driver.indexOf("hsql") > 0 || driver.indexOf(".h2.") > 0)
						sb.append(" cached ");
					sb.append(" table ").append(licenseTableName);
					sb.append(" (").append(licenseTableDef).append(")");
					stmt.executeUpdate(sb.toString());
					stmt.close();
					System.err.println("license table "+licenseTableName+" created in jdbc/work");
				}
			}
			rs.close();
			// An exception before this line leaves tableChecked false, so the next call repeats
			// the lookup.
			tableChecked = true;
		}
			
		return conn;
	}
	
			
	
	/**
	 * Command-line check: args[0] is the establishment id and args[1] an encrypted licence. It
	 * applies the same decoding as checkDmpLicense, prints both hashes when they differ, then
	 * prints maxuser and date.
	 */
	public static void main(String[] args) throws Exception {
		
		String etab = args[0];
		String s = args[1];
		
		int maxuser = 0;
		Date date = null;
	
		s = Cipher.decrypt("WL",s);
		if (s.startsWith("WL")) {
			s = s.substring(2);
			System.out.println("s="+s);
			String[] tab = StringUtility.toArray(s,":",true);
			String md5sum = MD5Sum.md5Sum(etab);
			if (md5sum.equals(tab[0])) {
				maxuser = Integer.parseInt(tab[1]);
				date = licensesdf.parse(tab[3]);
			} else {
				System.out.println("md5sum "+md5sum);
				System.out.println("tab[0] "+tab[0]);
			}
		} else {
			System.out.println("ERROR : s="+s);
		}
		System.out.println("etab "+etab+" maxuser="+maxuser+" date="+date);
	}
}
