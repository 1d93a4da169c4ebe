/*
 * Reads the beneficiaries stored on a health insurance card through an SCReaderClient, asks a
 * remote DMP service about them, and matches each one to patient rows in a local database. The
 * remote service is found by RMI lookup of zenvizoUrl and called only by reflection, through
 * classes loaded from classLoader. A caller sets operation and its inputs (submitter, dmpInfo,
 * email, mobile, ipp), starts the object on a thread, and polls isRunning/isStarting, getState and
 * getThrowable. Results land in vitaleContainer, dmpInfoContainer and patientAccessBean. Every
 * remote step creates a bean from the home, calls one method and removes the bean in a finally
 * block. main is a command-line driver for the same steps.
 */
package zenvizo.port.dmp.dmputil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import zenvizo.im.transform.JimTransformer;
import zenvizo.port.dmp.DmpPort;
import zenvizo.port.dmp.PatientAccessBean;
import zenvizo.port.dmp.Submitter;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.tools.SCReaderClient;
import zenvizo.tools.SqlLess;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class Vitale2Dmp implements Runnable {
	/**
	 * Used only by init, to look up reader settings by workstation address, and closed by
	 * closeAll.
	 */
	Connection workConn ;
	/**
	 * Patient database read by readPatientInfo and checkIpp; closeAll does not close it.
	 */
	Connection connection;
	SCReaderClient client;
	String wwwIp;
	boolean debug;
	String error;
	String errorType;
	String warning;
	Submitter submitter;
	/**
	 * RMI name looked up afresh by every remote step.
	 */
	String zenvizoUrl = "rmi://localhost:1099/creationDmp";
	/**
	 * Must be set before any remote step or any use of readPatientInfoClass; while it is null
	 * those steps fail, and run stores the failure in throwable.
	 */
	ClassLoader classLoader;
	/**
	 * When true, readVitale keeps only the first beneficiary found on the card.
	 */
	boolean porteurSeulement;
	boolean test;
	String  vitaleTest;
	String  operation;
	String  state;
	String  info;
	/**
	 * Set by the caller before starting the thread, so a poll loop on isRunning() || isStarting()
	 * does not end before run has set running.
	 */
	boolean starting;
	boolean running;
	/**
	 * Checked by checkDmp between its steps; a canceled run discards its results through reset.
	 */
	boolean canceled;
	/**
	 * Second guard next to running, because setCanceled(true) clears running while the worker
	 * thread is still busy.
	 */
	private volatile boolean active;
	VitaleContainer vitaleContainer;
	DmpInfoContainer dmpInfoContainer;
	DmpInfo dmpInfo;
	PatientAccessBean patientAccessBean;
	boolean createWebAccess;
	String email;
	String mobile;
	String ipp;
	Throwable throwable;
	/**
	 * Poll counter shown with the state text; checkDmp sets it back to zero at each new step.
	 */
	int compteur;
	String readPatientInfoClass;
	
	/**
	 * Reader defaults used until initClient or init replaces them.
	 */
	public Vitale2Dmp () {
		client = new SCReaderClient () ;
		// valeurs par defaut du SCReaderServer
		client.setHost ("localhost") ;
		client.setPort (8888) ;
		client.setUser ("administrateur") ;
		client.setPassword ("secret") ;
	}
	/**
	 * Each close is tried separately so one failure does not skip the other. Afterwards client is
	 * null, so reading the card again fails.
	 */
	public void closeAll () {
		if (debug) System.err.println("Vitale2Dmp closeAll ;-)");
		try {
			if ( workConn != null) workConn.close();
			workConn = null;
		}
		catch (Exception ex) {}
		try {
			if ( client != null) client.disconnect() ;
			client = null;
		}
		catch (Exception ex) {}	
	}
	public void finalize () throws Throwable {
		if (debug) System.err.println("Vitale2Dmp finalizer ;-)");
		closeAll();
		super.finalize();
	}

	public String getWwwIp() {
		return wwwIp;
	}
	public void setWwwIp(String pwwwIp) {
		wwwIp=pwwwIp;
	}

	public Connection getWorkConnection () {
		return workConn;
	}

	public void setWorkConnection (Connection pConn) {
		workConn=pConn;
	}

	public Connection getConnection () {
		return connection;
	}

	public void setConnection (Connection pconn) {
		connection=pconn;
	}
	
	public boolean isPorteurSeulement () {
		return porteurSeulement;
	}

	public void setPorteurSeulement (boolean flag) {
		porteurSeulement = flag;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean flag) {
		debug=flag;
	}
	public String getError() {
		return error;
	}

	public void setError(String perror) {
		error=perror;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String perror) {
		errorType=perror;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String perror) {
		warning=perror;
	}
	
	public String getInfo() {
		return info;
	}
	public void setInfo(String s) {
		info=s;
	}
	public Submitter getSubmitter () {
		return submitter;
	}
	public void setSubmitter (Submitter s) {
		submitter = s;
	}
	
	public String getZenvizoUrl () {
		return zenvizoUrl;
	}
	public void setZenvizoUrl (String s) {
		zenvizoUrl = s;
	}
	public ClassLoader getClassLoader () {
		return classLoader;
	}
	public void setClassLoader (ClassLoader loader) {
		classLoader = loader;
	}
	public boolean isTest() {
		return test;
	}
	public void setTest (boolean b) {
		test=b;
	}
	public String getVitaleTest() {
		return vitaleTest;
	}
	public void setVitaleTest (String s) {
		vitaleTest = s;
	}
	public boolean isStarting() {
		return starting;
	}
	/**
	 * Also sets a state text so a poller has something to show before run begins.
	 */
	public void setStarting(boolean b) {
		starting = b;
		state = "Initialisation en cours";
	}
	
	public boolean isRunning () {
		return running;
	}
	public void setRunning (boolean b) {
		running = b;
	}
	
	public boolean isCanceled () {
		return canceled;
	}
	/**
	 * Clearing running releases a poller at once, while the worker keeps going until checkDmp next
	 * checks canceled.
	 */
	public void setCanceled (boolean b) {
		canceled = b;
		if (canceled)
			running = false;
	}
	public String getOperation () {
		return operation;
	}

	public void setOperation (String s) {
		operation=s;
	}
	
	public String getEmail () {
		return email;
	}
	public void setEmail (String s) {
		email=s;
	}
	
	public String getMobile () {
		return mobile;
	}
	public void setMobile (String s) {
		mobile=s;
	}
	public String getIpp() {
		return ipp;
	}
	public void setIpp(String s) {
		ipp=s;
	}
	public boolean isCreateWebAccess () {
		return createWebAccess;
	}
	public void setCreateWebAccess (boolean b) {
		createWebAccess=b;
	}
	
	public VitaleContainer getVitaleContainer () {
		return vitaleContainer;
	}
	
	public DmpInfoContainer getDmpInfoContainer () {
		return dmpInfoContainer;
	}

	public PatientAccessBean getPatientAccessBean() {
		return patientAccessBean;
	}
	
	public DmpInfo getDmpInfo () {
		return dmpInfo;
	}
	public void setDmpInfo (DmpInfo di) {
		dmpInfo = di;
	}
	
	public Throwable getThrowable (){
		return throwable;
	}
	public String getState() {
		return state;
	}
	public void setState(String s) {
		state=s;
	}
	/**
	 * Clears the per-run inputs and results, throwable included. It leaves connections, client,
	 * submitter, zenvizoUrl, classLoader, canceled and running as they are.
	 */
	public void reset () {
		vitaleContainer=null;
		dmpInfoContainer=null;
		patientAccessBean=null;
		dmpInfo = null;
		mobile=null;
		email=null;
		ipp=null;
		createWebAccess=false;
		operation=null;
		error=null;
		errorType=null;
		warning=null;
		info=null;
		throwable=null;
		compteur = 0;
		starting=false;
	}
	public int incCompteur () {
		return ++compteur;
	}
	
	public String getReadPatientInfoClass () {
		return readPatientInfoClass;
	}
	public void setReadPatientInfoClass(String s) {
		readPatientInfoClass=s;
	}
	
	/**
	 * Only non-empty strings and a positive port replace the current settings. For example, port 0
	 * keeps the port already set.
	 */
	public void initClient (String host, int port,
	                        String user, String pass,
							String cipher) {
		if (!StringUtility.isEmpty(host)) client.setHost (host);
		if ( port > 0 )                   client.setPort (port);
		if (!StringUtility.isEmpty(user)) client.setUser (user);
		if (!StringUtility.isEmpty(pass)) client.setPassword (pass);
		if (!StringUtility.isEmpty(cipher)) client.setCipherKey (cipher);
	}
	
	/**
	 * When wwwIp is set, workConn must be open: the reader host, port, user and password come from
	 * the LECTEURS_VITALE row whose ipp column equals wwwIp. If no row matches, an
	 * IllegalArgumentException is thrown. The connect/disconnect pair then only checks that the
	 * reader can be reached.
	 */
	public void init () throws SQLException, IOException {
		if (!StringUtility.isEmpty(wwwIp) ) {
			client.setHost (wwwIp);
			PreparedStatement ps = workConn.prepareStatement("select vhost,vport,vuser,vpass from LECTEURS_VITALE where ipp=?");
			ps.setString(1,wwwIp);
			ResultSet rs = ps.executeQuery();
			boolean found= false;
			if (rs.next()) {
				client.setHost(rs.getString(1));
				client.setPort(rs.getInt(2));
				client.setUser(rs.getString(3));
				client.setPassword(rs.getString(4));
				found = true;
			}
			rs.close();
			ps.close();
			if (!found)
			   throw new IllegalArgumentException (wwwIp+" : poste de travail inconnu de la base");
		}
		// On se connecte au client de la carte vitale
		client.connect();
		client.disconnect();
	}
	
	/**
	 * Runs the operation named by operation: "check", "create", "createWebAccess",
	 * "resetWebAccess" or "authorize"; any other value, null included, does nothing. A second call
	 * while a run is still active, even a canceled one, returns at once. Errors are never thrown out of run: they are stored
	 * in throwable and read through getThrowable once running and starting are both false.
	 */
	public void run () {
		if (running || active) {
			if (debug) System.err.println("==> run: already running - exiting...");
			return;
		}
		// canceled and throwable are cleared so a new run is not stopped by an earlier cancel or
		// judged by an earlier error. starting can be cleared now because running already holds
		// the poller.
		active=true;
		canceled=false;
		running=true;
		starting=false;
		throwable=null;
		
		if (debug) System.err.println("==> run: ["+operation+"] starting...");
		try {
			if      ("check".equals(operation))    checkDmp();
			else if ("create".equals(operation))   createDmp();
			else if ("createWebAccess".equals(operation))  createWebAccess();
			else if ("resetWebAccess".equals(operation))   resetWebAccess();
			else if ("authorize".equals(operation))addAuthorization();
		}
		finally {
			// Cleared even when a step throws an Error, so a later run is never blocked.
			running=false;
			active=false;
		}
		if (debug) System.err.println("==> run: ["+operation+"] finished...");
	}
	
	/**
	 * Three steps in order: read the card, query the DMP, then look up local patients. Each step
	 * runs only if throwable is still null, and a cancel is checked after the first two.
	 */
	private void checkDmp () {
		state = "Lecture de la carte VITALE en cours";
		try {
			// With vitaleTest set, the value is expanded through parseSystemProperty and the
			// file's content is sent as the request record instead of the default reader call.
			VitaleContainer vc = (getVitaleTest() == null ?
				                  readVitaleContainer() :
					              readVitaleContainer (new String(FileContent.getContent(StringUtility.parseSystemProperty(getVitaleTest())))));
		// A canceled run's result is dropped so it cannot overwrite fields that reset is about to
		// clear.
		if (!canceled) {
		  vitaleContainer = vc;
		}
		}
		catch (Throwable t) {
			throwable = t;
		}
		if (canceled) {
			reset();
			return;
		}
		if (debug) System.err.println("vitaleContainer="+vitaleContainer);
			
		if (throwable == null) {
			// Example: with 3 valid beneficiaries the state reads "…pour<br>les 3 ayants-droit de
			// la carte VITALE de <i>first name last name</i>". If reading the first name fails,
			// for example on an empty beneficiary array, the card serial number is shown instead
			// when there is one.
			StringBuilder sb = new StringBuilder ("Interrogation du DMP en cours pour<br>");
			if (vitaleContainer.getValidInscNumber() > 1)
				sb.append("les ").append(vitaleContainer.getValidInscNumber()).append(" ayants-droit");
			else
				sb.append ("l'ayant-droit");
			sb.append(" de la carte VITALE");
			try {
				String s = vitaleContainer.getVitaleData()[0].getPrenomUsuel()+
				           " "+
				           vitaleContainer.getVitaleData()[0].getNomUsuel();	
				sb.append(" de <i>").append(s).append("</i>");
			} catch (Exception ex) {
				if (vitaleContainer.getNumSerie() != null) {
					sb.append(" <i>").append(vitaleContainer.getNumSerie()).append("</i>");
				}
			}
			
			compteur = 0;
										
			state = new String (sb);
			try {
				DmpInfoContainer dic = getDmpInfoContainer (vitaleContainer);
	            if (!canceled) {
				  dmpInfoContainer = dic;
		        }
			}
			catch (Throwable t) {
				// Reflection wraps the service's own exception in InvocationTargetException, so
				// its cause is stored to let the caller see the real error.
				if ( (t.getCause() != null) && (t instanceof java.lang.reflect.InvocationTargetException) ) 
    				throwable = t.getCause();
   				else
					throwable = t;
			}
		}
		if (canceled) {
			reset();
			return;
		}
		
		if (throwable == null) {
			compteur = 0;
			state = "Recherche de l'IPP dans la base de donnees en cours";
			
			try {
				// Fills the patient matches into each DmpInfo of the container in place.
				readPatientInfo(dmpInfoContainer);
			} catch (Throwable t) {
				throwable = t;
			}
		}
	}
	
	/**
	 * Needs submitter and dmpInfo to be set. info names the step in progress ("Creation" or "Acces
	 * WEB"), so after a failure it tells which of the two remote calls failed. patientAccessBean
	 * is set only when createWebAccess is true.
	 */
	private void createDmp () {
		state = "Creation du DMP en cours";
		try {
			Class homeClass = classLoader.loadClass ("creationDmp.CreationDmpHome");
			Class ejbClass  = classLoader.loadClass ("creationDmp.CreationDmpEjb");
    		Object home     = Naming.lookup(zenvizoUrl);
    		Object creationDmpHome = PortableRemoteObject.narrow(home,homeClass);
			Object creationDmp     = null;
			Method method;
			Class[] classArray;
			Object[] param;
		    try 
			{
				info = "Creation";
				method = homeClass.getMethod ("create",(Class[]) null);
	   			creationDmp= method.invoke (creationDmpHome, (Object[]) null);
				
				classArray = new Class[] {Submitter.class,DmpInfo.class};
				method = ejbClass.getMethod ("create",classArray);
				param    = new Object[] {submitter,dmpInfo};
				method.invoke (creationDmp,param);
				
				if (createWebAccess) {
					info = "Acces WEB";
					state = "Creation de l'acces WEB au DMP en cours";
					
					classArray = new Class[] {Submitter.class,String.class,String.class,String.class};
					method = ejbClass.getMethod ("createWebAccess",classArray);
					param    = new Object[] {submitter,dmpInfo.getVitaleData().getInsc(),email,mobile};
					patientAccessBean = (PatientAccessBean) method.invoke (creationDmp,param);
				}
			}
			catch (Exception ex) {
				// Rethrown so the outer catch can unwrap it, after the finally block has removed
				// the bean.
				throw ex;
			}
			finally {
				// If creating the bean failed, creationDmp is still null, and the failed remove is
				// ignored.
				try {
					method = ejbClass.getMethod ("remove",(Class[]) null);
   					method.invoke (creationDmp,(Object[]) null);
				}
				catch (Exception ex) {}
			}
		}
		catch (Throwable t) {
			if ( (t.getCause() != null) && (t instanceof java.lang.reflect.InvocationTargetException) ) 
    			throwable = t.getCause();
   			else
				throwable = t;
		}
	}
	
	/**
	 * Needs dmpInfo with card data, because its insc value identifies the patient. email and
	 * mobile are passed as given, null included.
	 */
	private void createWebAccess () {
		try {
			Class homeClass = classLoader.loadClass ("creationDmp.CreationDmpHome");
			Class ejbClass  = classLoader.loadClass ("creationDmp.CreationDmpEjb");
    		Object home     = Naming.lookup(zenvizoUrl);
    		Object creationDmpHome = PortableRemoteObject.narrow(home,homeClass);
			Object creationDmp     = null;
			Method method;
			Class[] classArray;
			Object[] param;
		    try 
			{
				info = "Acces WEB";
				state = "Creation de l'acces WEB au DMP en cours";
				method = homeClass.getMethod ("create",(Class[]) null);
	   			creationDmp= method.invoke (creationDmpHome, (Object[]) null);
				
				classArray = new Class[] {Submitter.class,String.class,String.class,String.class};
				method = ejbClass.getMethod ("createWebAccess",classArray);
				param    = new Object[] {submitter,dmpInfo.getVitaleData().getInsc(),email,mobile};
				patientAccessBean = (PatientAccessBean) method.invoke (creationDmp,param);
				System.err.println ("createWebAccess OK...");
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			finally {
				try {
					method = ejbClass.getMethod ("remove",(Class[]) null);
   					method.invoke (creationDmp,(Object[]) null);
				}
				catch (Exception ex) {}
			}
		}
		catch (Throwable t) {
			if ( (t.getCause() != null) && (t instanceof java.lang.reflect.InvocationTargetException) ) 
    			throwable = t.getCause();
   			else
				throwable = t;
		}
	}
	/**
	 * Like createWebAccess but sends only the insc value; the returned bean replaces
	 * patientAccessBean.
	 */
	private void resetWebAccess () {
		try {
			Class homeClass = classLoader.loadClass ("creationDmp.CreationDmpHome");
			Class ejbClass  = classLoader.loadClass ("creationDmp.CreationDmpEjb");
    		Object home     = Naming.lookup(zenvizoUrl);
    		Object creationDmpHome = PortableRemoteObject.narrow(home,homeClass);
			Object creationDmp     = null;
			Method method;
			Class[] classArray;
			Object[] param;
		    try 
			{
				info = "Acces WEB";
				state = "Re-initialisation de l'acces WEB au DMP en cours";
				method = homeClass.getMethod ("create",(Class[]) null);
	   			creationDmp= method.invoke (creationDmpHome, (Object[]) null);
				
				classArray = new Class[] {Submitter.class,String.class};
				method = ejbClass.getMethod ("resetWebAccess",classArray);
				param    = new Object[] {submitter,dmpInfo.getVitaleData().getInsc()};
				patientAccessBean = (PatientAccessBean) method.invoke (creationDmp,param);
				System.err.println ("resetWebAccess OK...");
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			finally {
				try {
					method = ejbClass.getMethod ("remove",(Class[]) null);
   					method.invoke (creationDmp,(Object[]) null);
				}
				catch (Exception ex) {}
			}
		}
		catch (Throwable t) {
			if ( (t.getCause() != null) && (t instanceof java.lang.reflect.InvocationTargetException) ) 
	    		throwable = t.getCause();
	   		else
				throwable = t;
		}
	}
	
	/**
	 * Sends the insc value from dmpInfo together with the ipp field to the service's
	 * addAutorisation method, which returns nothing here.
	 */
	private void addAuthorization () {
		state = "Ajout d'autorisation au DMP en cours";
		try {
			Class homeClass = classLoader.loadClass ("creationDmp.CreationDmpHome");
			Class ejbClass  = classLoader.loadClass ("creationDmp.CreationDmpEjb");
    		Object home     = Naming.lookup(zenvizoUrl);
    		Object creationDmpHome = PortableRemoteObject.narrow(home,homeClass);
			Object creationDmp     = null;
			Method method;
			Class[] classArray;
			Object[] param;
		    try 
			{
				method = homeClass.getMethod ("create",(Class[]) null);
	   			creationDmp= method.invoke (creationDmpHome, (Object[]) null);
				
				classArray = new Class[] {Submitter.class,String.class,String.class};
				method = ejbClass.getMethod ("addAutorisation",classArray);
				param    = new Object[] {submitter,dmpInfo.getVitaleData().getInsc(),ipp};
				method.invoke (creationDmp,param);
			}
			catch (Exception ex) {
				throw ex;
			}
			finally {
				try {
					method = ejbClass.getMethod ("remove",(Class[]) null);
   					method.invoke (creationDmp,(Object[]) null);
				}
				catch (Exception ex) {}
			}
		}
		catch (Throwable t) {
			if ( (t.getCause() != null) && (t instanceof java.lang.reflect.InvocationTargetException) ) 
	    		throwable = t.getCause();
	   		else
				throwable = t;
		}
	}
	
	/**
	 * Reads from the configured reader and always disconnects afterwards, on success or failure,
	 * so each read opens its own session.
	 */
	public VitaleContainer readVitaleContainer () throws IOException {
		try {
	  		String xml = client.readInsc ();
	  		return readVitale (xml);
   		}
   		catch (IOException ex) {
   			throw ex;
   		}
   		finally {
   			try {
   				client.disconnect();
   			}
   			catch (Exception e) {}
	 	}
	}
	
	/**
	 * The given XML is first parsed into a record that is sent to the reader as the request; the
	 * reader's XML reply is then parsed like a normal read. A parse failure becomes an IOException
	 * carrying the parser's message.
	 */
	public VitaleContainer readVitaleContainer (String xml) throws IOException {
		DomMappedRecord record = DelegateRec.createMappedRecord();
  		XmlParser parser       = new XmlParser ();
  		try {
      		parser.parse (xml, record,new Properties());
  		}
  		catch (Exception e) {
			e.printStackTrace();
      		throw new IOException(e.getMessage());
  		}
  		
  		xml = client.readInsc(record);
  		
  		return readVitale (xml);
	}
	
	/**
	 * The reply's top-level numSerie becomes the card serial number, and each entry of its
	 * "element" list becomes one VitaleData. With no elements the container keeps only the serial
	 * number.
	 */
	private VitaleContainer readVitale (String xml) throws IOException {
		DomMappedRecord record = DelegateRec.createMappedRecord();
  		XmlParser       parser = new XmlParser ();
  		try {
      		parser.parse(xml, record,new Properties());
  		}
  		catch (Exception e) {
  			if (debug) e.printStackTrace();
      		throw new IOException(e.getMessage());
  		}

  		record.setMetaData(new DomMetaDataImpl());
  		record.getMetaData().putProperty("indent","true");
  		record.getMetaData().putProperty("tab","2");
  
		DomElement[] element      = (DomElement[]) record.get("element");
		VitaleContainer data = new VitaleContainer ();
		data.setNumSerie((String) record.getFirstValue("numSerie"));
  		if (element != null) {
    		for (int i =0;i<element.length;i++) {
      			DomMappedRecord r = (DomMappedRecord) element[i];
	  			VitaleData v = new VitaleData();
	  
	  			v.setNomUsuel((String) r.getFirstValue("nomUsuel"));
	  			v.setNomPatronymique((String) r.getFirstValue("nomPatronymique"));
	  			v.setPrenomUsuel((String) r.getFirstValue("prenomUsuel"));
				v.setInsc((String) r.getFirstValue("insc"));
				v.setNir((String) r.getFirstValue("nir"));
		
				Date d = new Date();
		
				// parseDate fills the Date created above in place; what it leaves there when
				// dateNaissance is missing depends on JimTransformer.
				JimTransformer.parseDate((String) r.getFirstValue("dateNaissance"),d);
				
				v.setDateNaissance(d);
				data.addVitaleData(v);
				// Returning inside the loop keeps only the first element, taken as the card
				// holder.
				if (porteurSeulement) return data;
			}
		}
		
		return data;
	}
	
	/**
	 * Same create, call, remove pattern as the run steps, but errors are not caught here. A
	 * service failure reaches the caller as InvocationTargetException, which checkDmp unwraps.
	 */
	public DmpInfoContainer getDmpInfoContainer (VitaleContainer vc) throws Exception {
		Class homeClass = classLoader.loadClass ("creationDmp.CreationDmpHome");
		Class ejbClass  = classLoader.loadClass ("creationDmp.CreationDmpEjb");
        Object home = Naming.lookup(zenvizoUrl);
        Object creationDmpHome = PortableRemoteObject.narrow(home,homeClass);
		Object creationDmp     = null;
        Method checkMethod;
		try {
	   		Method method = homeClass.getMethod("create",(Class[]) null);
            creationDmp = method.invoke(creationDmpHome,(Object[])null);
            Class[] classArray    = new Class [] {Submitter.class,VitaleContainer.class};
            checkMethod = ejbClass.getMethod ("check",classArray);
            Object[] param        = new Object[] {submitter,vc};
            return (DmpInfoContainer) checkMethod.invoke (creationDmp, param);
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				Method method = ejbClass.getMethod ("remove",(Class[]) null);
	           	method.invoke(creationDmp,(Object[])null);
			}
			catch (Exception ex) {}
		}
	}
	
	public void readPatientInfo (DmpInfoContainer dmpInfoContainer) throws SQLException {
		// A container with no DmpInfo array is left unchanged.
		if (dmpInfoContainer.getDmpInfo() == null) return;
		for (int i = 0;i < dmpInfoContainer.getDmpInfo().length;i++) {
			readPatientInfo (dmpInfoContainer.getDmpInfo()[i]);
		}
	}
	
	public void readPatientInfo (DmpInfo dmpInfo) throws SQLException {
		// If readPatientInfoClass is set, a new instance of it is created on each call and its
		// populate(Connection, DmpInfo) method replaces the built-in SQL. Any failure is rethrown
		// as an SQLException carrying the original exception's text.
		if (!StringUtility.isEmpty(readPatientInfoClass)) {
			try {
				Class rpicClass = classLoader.loadClass(readPatientInfoClass);
				Object  rpic = rpicClass.newInstance();
				Method method = rpicClass.getMethod("populate",new Class[]{Connection.class,DmpInfo.class});
				if (method != null) {
					method.invoke(rpic,new Object[]{connection,dmpInfo});
					return;
				}
				System.err.println("WARNING : method void populate(Connection conn, DmpInfo di) not defined in class "+readPatientInfoClass );
			}
			catch (Exception ex) {
				throw new SQLException(ex.toString());
			}
		}
		// The card's birth date is split into the parts stored in separate columns. Example: 7
		// March 1975 gives jn=7, mn=3, sn="19", an="75"; 2005 gives an="05", which the SQL reads
		// as the number 5.
		String patientName = dmpInfo.getVitaleData().getNomUsuel();
		Calendar cal = Calendar.getInstance();
		cal.setTime (dmpInfo.getVitaleData().getDateNaissance());
		int jn = cal.get(Calendar.DAY_OF_MONTH);
        int mn = cal.get(Calendar.MONTH)+1;
        String yn = ""+cal.get(Calendar.YEAR);
        String sn = yn.substring(0,2);
        String an = yn.substring(2);
		
		if (debug) System.err.println("==> jn="+jn+" mn="+mn+" an="+an+" sn="+sn);
        
		// Matches rows on the exact usual name and the four birth-date parts, limited to rows
		// whose ipcann is empty. The outer join keeps patients that have no city row, with empty
		// city and postal code.
		String sql =
			"select a.IpIuPa, a.IpNomU, a.IpNomN, a.IpPren, a.IpCsex,"+
			"a.IpSNai, a.IpANai, a.IpMNai, a.IpJNai,"+
			"a.IpNTel, a.IpNIns, a.IpCIns, a.IpCivi,a.IpAdl1, a.IpAdl2, a.IpConf, "+  
			"e.VlCPos, e.VlNomV " +
			"from pihopi761.Ipp01 a left outer join pihopi761.Vlp01 e on a.IpIuVi = e.VlIuVi "+
			"where a.IpNomU=? and a.ipcann='' "+
			"and a.IpSNai="+sn+ " and a.IpANai="+an+" and a.IpMNai="+mn+" and a.IpJNai="+jn;
        
		// Gives the number for one patient ordered by stay date, newest first, so the first row
		// comes from the most recent stay.
		String sqlNss = "Select b.hdNimM from pihopi761.mhp01 a, pihopi761.hdp01 b where a.mhiupa=? and a.mhiuho=b.hdiuho order by "+
                        " a.MhSEnt desc, a.MhAEnt desc, a.MhMEnt desc, a.MhJEnt desc";
       
        // Earlier matches are cleared first, so repeated calls do not pile up. If connection is
        // null, the list simply stays empty.
        dmpInfo.setPatientInfo( null );
        
        PreparedStatement pspatinfo  = null;
        PreparedStatement pspatinfo2 = null;
        ResultSet rs = null;
        
        if (connection != null ) {
        	try {
        		pspatinfo  = connection.prepareStatement(sql);
        		pspatinfo.setString(1,patientName);
				pspatinfo2 = connection.prepareStatement(sqlNss);
				
        		rs = pspatinfo.executeQuery();
				while (rs.next()) {
					PatientInfo myPatient = new PatientInfo();
					// The text id is always kept; the numeric ipp is set only when that text
					// parses as an int.
					myPatient.setIppAlpha (getRsValue(rs.getString("IpIuPa")));
					try {
						myPatient.setIpp(Integer.parseInt(myPatient.getIppAlpha()));
					}
					catch (Exception ex) {}
					myPatient.setCivilite(getRsValue(rs.getString("IpCivi")));
					
					String sexe = getRsValue (rs.getString("IpCSex"));
					// Code "1" becomes "M", "2" becomes "F", and anything else, empty included,
					// becomes "U".
					if ("1".equals(sexe))      sexe = "M"; 
					else if ("2".equals(sexe)) sexe = "F";
					else                       sexe = "U";
					myPatient.setSexe(sexe);
					myPatient.setAddr1 (getRsValue(rs.getString("IpAdl1")));
					
					myPatient.setAddr2 (getRsValue(rs.getString("IpAdl2")));
					myPatient.setVille (getRsValue(rs.getString("VlNomV")));
					myPatient.setCodePostal (getRsValue(rs.getString("VlCPos")));

					myPatient.setNomUsuel (getRsValue(rs.getString("IpNomU")));
					myPatient.setPrenom (getRsValue(rs.getString("IpPren")));
					String birthName = getRsValue(rs.getString("IpNomn"));
					
					try {
						String siecle   = "";
						String annee     = "";
						String mois    = "";
						String jour    = "";
						int i = 0;
						
						
						// The four zero-padded parts are rebuilt as dd/MM/yyyy. Example: century
						// 19, year 5, month 3, day 7 gives "07/03/1905". A zero century leaves the
						// date unset.
						if ( rs.getInt("IpSNai") != 0) {							
							i = rs.getInt("IpSNai");
							if (i < 10) 	siecle = "0" + String.valueOf(i).trim();
							else			siecle = String.valueOf(i).trim();
							
							i = rs.getInt("IpANai");
							if (i < 10)		annee = "0" + String.valueOf(i).trim();
							else			annee = String.valueOf(i).trim();
							
							i = rs.getInt("IpMNai");
							if (i < 10)		mois = "0" + String.valueOf(i).trim();
							else			mois = String.valueOf(i).trim();
							
							i = rs.getInt("IpJNai");
							if (i < 10)		jour = "0" + String.valueOf(i).trim();
							else			jour = String.valueOf(i).trim();
							
							myPatient.setDateNaissance(jour+"/"+mois+"/"+siecle+annee);
						}
					} catch (Exception ex) {
            			System.err.println ("Erreur date de naissance : "+ex.toString());
						// Recuperation de la date de naissance sur la carte vitale
            			System.err.println ("La date de naissance du patient est celle de la carte vitale");
            			SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy");
            			myPatient.setDateNaissance(sdf.format(dmpInfo.getVitaleData().getDateNaissance()));
            			
					}

					
					// The birth name is recorded only when it is non-empty and differs from the
					// usual name.
					if ( !"".equals(birthName) && !birthName.equals(myPatient.getNomUsuel()))
						myPatient.setNomPatronymique(birthName);
						
					
           			// numero de securite sociale
           			pspatinfo2.setString(1,myPatient.getIppAlpha());
					// The second statement is reused for each matched patient; only its first row,
					// the newest stay, is kept.
					ResultSet rs2 = pspatinfo2.executeQuery();
					if (rs2.next()) {
						myPatient.setNss (getRsValue(rs2.getString("hdNimM")));
					}
					rs2.close();
					dmpInfo.addPatientInfo (myPatient);
				}
			}
			catch (SQLException ex) {
				throw ex;
			}
			finally {
				// Each close is guarded separately; a statement that was never opened is null, and
				// the resulting exception is ignored.
				try {
					rs.close();
				}
				catch (Exception ex) {}
				try {
					pspatinfo2.close();
				}
				catch (Exception ex) {}
				try {
					pspatinfo.close();
				}
				catch (Exception ex) {}
			}
        }
	}
	
	/**
	 * Looks up one patient by text id, through the readPatientInfoClass delegate's checkIpp when
	 * that class is set, otherwise with the built-in query. It returns null when no row matches
	 * and also on any error; errors are printed only in debug mode, except delegate failures,
	 * which are always printed.
	 */
	public PatientInfo checkIpp(String ipp) {
		PatientInfo myPatient = null;
		
		if (!StringUtility.isEmpty(readPatientInfoClass)) {
			try {
				Class rpicClass = classLoader.loadClass(readPatientInfoClass);
				Object rpic = rpicClass.newInstance();
				Method method = rpicClass.getMethod("checkIpp",new Class[]{Connection.class,String.class});
				if (method != null) {
					myPatient = (PatientInfo) method.invoke(rpic,new Object[]{connection,ipp});
					return myPatient;
				}
				System.err.println("WARNING : method PatientInfo checkIpp(Connection conn, String ipp) not defined in class "+readPatientInfoClass );
			}
			catch (Exception ex) {
				System.err.println("Erreur checkIpp : ");
				ex.printStackTrace();
				return null;
			}
		}
		
		// Joins the patient's stays, the table holding the number and the patient row; ordering
		// newest stay first makes the first row the current one.
		String sql = "Select b.hdNimM, c.IpNomU, c.IpPren, c.IpSNai, c.IpANai, c.IpMNai, c.IpJNai, c.IpCsex from pihopi761.mhp01 a, pihopi761.hdp01 b, pihopi761.ipp01 c where a.mhiupa=? and a.mhiuho=b.hdiuho and a.mhiupa=c.ipiupa order by  a.MhSEnt desc, a.MhAEnt desc, a.MhMEnt desc, a.MhJEnt desc";
			
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.prepareStatement(sql);
			stmt.setString(1,ipp);
			rs = stmt.executeQuery();
			if (rs.next()) {
				myPatient = new PatientInfo();
				myPatient.setIppAlpha(ipp);
  				try {
  					myPatient.setIpp(Integer.parseInt(myPatient.getIppAlpha()));
  				} catch (Exception ex) {}
  				myPatient.setNss (getRsValue(rs.getString("hdNimM")));
  				String sexe = getRsValue (rs.getString("IpCSex"));
  				if ("1".equals(sexe)) sexe = "M"; else if ("2".equals(sexe)) sexe = "F"; else sexe = "U";
  				myPatient.setSexe(sexe);
  				myPatient.setNomUsuel (getRsValue(rs.getString("IpNomU")));
  				myPatient.setPrenom (getRsValue(rs.getString("IpPren")));
  				String siecle   = "";
				String an     = "";
				String mois    = "";
				String jour    = "";
				int i = 0;
				// Same zero-padded dd/MM/yyyy rebuild as in readPatientInfo, but with no fallback:
				// a zero century leaves the birth date unset.
				if ( rs.getInt("IpSNai") != 0) {
					i = rs.getInt("IpSNai");
					if (i < 10) 	siecle = "0" + String.valueOf(i).trim();
					else			siecle = String.valueOf(i).trim();
					
					i = rs.getInt("IpANai");
					if (i < 10)		an = "0" + String.valueOf(i).trim();
					else			an = String.valueOf(i).trim();
					
					i = rs.getInt("IpMNai");
					if (i < 10)		mois = "0" + String.valueOf(i).trim();
					else			mois = String.valueOf(i).trim();
					
					i = rs.getInt("IpJNai");
					if (i < 10)		jour = "0" + String.valueOf(i).trim();
					else			jour = String.valueOf(i).trim();
					
					myPatient.setDateNaissance(jour+"/"+mois+"/"+siecle+an);
				}
			}
		}
		catch (Exception ex) {
	 		if (debug) ex.printStackTrace();
		}
		finally {
			try {
				rs.close();
			}
			catch (Exception ex) {}
			try {
				stmt.close();
			}
			catch (Exception ex) {}
		}
		return myPatient;
	}

	/**
	 * Turns a null column into "" and trims the rest, so the equals checks above never meet null.
	 */
	private String getRsValue (String rsValue) {
		if (rsValue != null) return rsValue.trim();
		else                 return "";
	}
	
	/**
	 * Passes the access bean's ins, identity, login and password to DmpPort to build the access
	 * document bytes.
	 */
	public byte[] createAccessPdf (PatientAccessBean bean) throws Exception {
		return createAccessPdf (
			bean.getIns(),
			bean.getIdentity(),
			bean.getLogin(),
			bean.getPassword()
			);
		
	}
	public byte[] createAccessPdf (String ins, String identity, String login, String password) throws Exception {
		DmpPort dp = new DmpPort ();
		return dp.createAccessPdf (ins,identity,login,password);
	}
	
	public static void main (String[] args) throws Exception {
		Vitale2Dmp v2d = new Vitale2Dmp();
		
		v2d.setClassLoader(v2d.getClass().getClassLoader());
  		String cmd = null;
		String ipp = null;
		String uname     = "Nomtest";
		String ufname    = "Prenomtest";
		String umatricule = "0000000X";
	
  		// An option that needs a value but comes last is ignored. A "-umat" value of "-" sets the
  		// id to null.
  		for (int i=0;i<args.length; i++ ) {
	 		if ( "-c".equals(args[i]) ) {
	    		if ( i < args.length-1)  cmd = args[++i];
	 		}
			else if ( "-vhost".equals(args[i]) ) {
				if ( i < args.length-1) v2d.client.setHost(args[++i]); 
			}
			else if ( "-vcipher".equals(args[i]) ) {
				if ( i < args.length-1) v2d.client.setCipherKey(args[++i]);
			}
			else if ( "-vfile".equals(args[i]) ) {
				if ( i < args.length-1) v2d.setVitaleTest (args[++i]);
			}
			else if ( "-ipp".equals(args[i]) ) {
				if ( i < args.length-1) ipp = args[++i];
			}
			else if ( "-test".equals(args[i]) ) {
				v2d.setTest(true);
			}
			else if ( "-debug".equals(args[i]) ) {
				v2d.setDebug(true);
			}
			else if ( "-umat".equals(args[i]) ) {
    			if ( i < args.length-1)  umatricule = args[++i];
				if ("-".equals(umatricule)) umatricule = null;
			}
		}
		
  		// get the database option
  		SqlLess sql = new SqlLess ();
  		// All arguments, including the options read above, are passed to SqlLess, which opens the
  		// patient database connection.
  		sql.getOpts(args);
		v2d.setConnection (sql.getConnection());
  
  		// With no -c command, main returns before closeAll.
  		if (cmd == null) {
     		return;
 		}
 		
 		// Reads the card directly, without the checkDmp thread. Unlike checkDmp, the -vfile path
 		// is used as given, without system-property expansion. Patients are then looked up for the
 		// first beneficiary only, with no remote DMP call.
 		if ( "vitale".equals(cmd) ){
			VitaleContainer vc;
			if (v2d.getVitaleTest() != null)
				vc = v2d.readVitaleContainer (new String(FileContent.getContent(v2d.getVitaleTest())));
			else
				vc = v2d.readVitaleContainer();
			System.out.println ("VitaleContainer : =====================");
			System.out.println (vc);
			System.out.println ("=======================================");
			
			DmpInfo di = new DmpInfo ();
			di.setVitaleData(vc.getVitaleData()[0]);
			DmpInfoContainer dic = new DmpInfoContainer ();
			dic.addDmpInfo (di);
			v2d.readPatientInfo(dic);
			
			System.out.println ();
			System.out.println ("DmpInfoContainer : ====================");			
			System.out.println (dic);
			System.out.println ("=======================================");
		}
 		else if ("ipp".equals(cmd)) {
			PatientInfo pi = v2d.checkIpp(ipp);
			System.out.println ("PatientInfo : =========================");
			System.out.println (pi);
			System.out.println ("=======================================");
		}
		
		else if ("all".equals(cmd)) {
   			v2d.setSubmitter (new Submitter());
   			v2d.getSubmitter().setNomUtilisateur (uname);
   			v2d.getSubmitter().setPrenomUtilisateur (ufname);
   			v2d.getSubmitter().setIdNatUtilisateur (umatricule);
   			
   			System.out.println ("Requete lancee...");
			v2d.setStarting(true);
			v2d.setOperation("check");
			new Thread (v2d).start();
			
			// Polls every 2 seconds, printing the state text and an increasing counter until the
			// run ends.
			while (v2d.isRunning() || v2d.isStarting()) {
				System.out.println ("==> "+v2d.getState()+" ("+v2d.incCompteur()+")");
				try {Thread.sleep(2000);}catch(Exception ex) {}
			}
			
			System.out.println ("Requete terminee :");
			if (v2d.getThrowable() != null) {
				System.out.println ("Une erreur est intervenue : ");
				v2d.getThrowable().printStackTrace();
			}
			else {
				System.out.println ("VitaleContainer : =====================");
				System.out.println (v2d.getVitaleContainer());
				System.out.println ("=======================================");
				System.out.println ();
				System.out.println ("DmpInfoContainer : =====================");
				System.out.println (v2d.getDmpInfoContainer());
				System.out.println ("=======================================");
			}
			
		}
		else {
			System.err.println (cmd+" : command not supported");
		}
		
		// Closes workConn and disconnects the reader; the patient database connection is left
		// open.
		v2d.closeAll();
	}			
}
