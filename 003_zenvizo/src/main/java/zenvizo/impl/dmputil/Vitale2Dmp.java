/*
 * Reads card-holder entries from a card-reader client, or from an XML test file, then asks a
 * remote service about each entry and matches the results to patient rows in a SQL database. A
 * caller configures the instance through setters, sets operation and runs it on a thread. run
 * dispatches to one of five operation methods; these publish progress through state, info and
 * compteur and store any failure in throwable rather than throwing it. A polling caller watches
 * isRunning and isStarting and then reads the result fields, with reset clearing per-request data
 * between requests and closeAll releasing the work connection and the reader client. Patient
 * lookup is delegated by reflection to the class named in readPatientInfoClass when one is set;
 * otherwise built-in queries are used.
 */
package zenvizo.impl.dmputil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
import zenvizo.port.dmp.dmputil.DmpInfo;
import zenvizo.port.dmp.dmputil.DmpInfoContainer;
import zenvizo.port.dmp.dmputil.PatientInfo;
import zenvizo.port.dmp.dmputil.VitaleData;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.tools.SCReaderClient;
import zenvizo.tools.SqlLess;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Holds one request at a time: run returns at once while a previous run is still marked running or
 * active, and results stay in fields until reset clears them.
 */
public class Vitale2Dmp implements Runnable {
	/**
	 * Used only by init, to look up the reader settings for wwwIp, and closed by closeAll; the
	 * patient database is the separate connection field, which closeAll does not close.
	 */
	Connection workConn;
	Connection connection;
	/**
	 * Created with default settings in the constructor and set to null by closeAll, so the
	 * card-reading methods cannot be used after closeAll.
	 */
	SCReaderClient client;
	String wwwIp;
	boolean debug;
	String error;
	String errorType;
	String warning;
	Submitter submitter;
	/**
	 * RMI name looked up by every remote operation and by getDmpInfoContainer before the home
	 * object is narrowed.
	 */
	String zenvizoUrl = "rmi://localhost:1099/creationDmp";
	/**
	 * Must be set before any remote operation or plugin lookup, because each of them calls
	 * loadClass on it.
	 */
	ClassLoader classLoader;
	/**
	 * When true, readVitale returns after converting the first card entry.
	 */
	boolean porteurSeulement;
	boolean test;
	/**
	 * Path of an XML file read instead of the live card; checkDmp resolves system-property
	 * references in it, while main uses it unchanged.
	 */
	String vitaleTest;
	String operation;
	String state;
	String info;
	boolean starting;
	boolean running;
	boolean canceled;
	/**
	 * Set and cleared only by run, unlike running, which setCanceled can clear early; while active
	 * is true a second run is refused even if running is already false.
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
	 * Poll counter: checkDmp sets it to 0 at the start of each phase, and the poller advances it
	 * through incCompteur.
	 */
	int compteur;
	/**
	 * Fully qualified name of a class with a public no-arg constructor whose populate and checkIpp
	 * methods replace the built-in SQL lookups.
	 */
	String readPatientInfoClass;

	/**
	 * Default reader target and credentials; initClient or init may override them later.
	 */
	public Vitale2Dmp() {
		client = new SCReaderClient();
		client.setHost("localhost");
		client.setPort(8888);
		client.setUser("administrateur");
		client.setPassword("secret");
	}

	/**
	 * Each resource is closed in its own try block, so a failure on the work connection does not
	 * stop the reader client from being disconnected. A field is set to null only when its close
	 * call returns normally.
	 */
	public void closeAll() {
		if (debug)
			System.err.println("Vitale2Dmp closeAll ;-)");
		try {
			if (this.workConn != null)
				this.workConn.close();
			this.workConn = null;
		} catch (Exception exception) {
		}
		try {
			if (client != null) {
				client.disconnect();
			}
			client = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Relies on garbage collection as a last resort for releasing the connection and the reader;
	 * explicit callers use closeAll.
	 */
	@Override
	public void finalize() throws Throwable {
		if (debug)
			System.err.println("Vitale2Dmp finalizer ;-)");
		closeAll();
		super.finalize();
	}

	public String getWwwIp() {
		return wwwIp;
	}

	public void setWwwIp(String wwwIp) {
		this.wwwIp = wwwIp;
	}

	public Connection getWorkConnection() {
		return workConn;
	}

	public void setWorkConnection(Connection connection) {
		workConn = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection arg) {
		this.connection = arg;
	}

	public boolean isPorteurSeulement() {
		return porteurSeulement;
	}

	public void setPorteurSeulement(boolean porteurSeulement) {
		this.porteurSeulement = porteurSeulement;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Submitter getSubmitter() {
		return submitter;
	}

	public void setSubmitter(Submitter submitter) {
		this.submitter = submitter;
	}

	public String getZenvizoUrl() {
		return zenvizoUrl;
	}

	public void setZenvizoUrl(String zenvizoUrl) {
		this.zenvizoUrl = zenvizoUrl;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader arg) {
		this.classLoader = arg;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean arg) {
		this.test = arg;
	}

	public String getVitaleTest() {
		return vitaleTest;
	}

	public void setVitaleTest(String arg) {
		this.vitaleTest = arg;
	}

	public boolean isStarting() {
		return this.starting;
	}

	/**
	 * The state message is replaced whatever the value. main sets starting before it starts the
	 * thread, so its poll loop does not end before run has set running; run then clears starting.
	 */
	public void setStarting(boolean starting) {
		this.starting = starting;
		this.state = "Initialisation en cours";
	}

	public boolean isRunning() {
		return this.running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isCanceled() {
		return this.canceled;
	}

	/**
	 * Cancelling clears running immediately, so a poller stops waiting while the worker thread is
	 * still busy. checkDmp then sees canceled and discards its results through reset.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
		if (canceled) {
			this.running = false;
		}
	}

	public String getOperation() {
		return this.operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getIpp() {
		return this.ipp;
	}

	public void setIpp(String ipp) {
		this.ipp = ipp;
	}

	public boolean isCreateWebAccess() {
		return this.createWebAccess;
	}

	public void setCreateWebAccess(boolean createWebAccess) {
		this.createWebAccess = createWebAccess;
	}

	public VitaleContainer getVitaleContainer() {
		return this.vitaleContainer;
	}

	public DmpInfoContainer getDmpInfoContainer() {
		return this.dmpInfoContainer;
	}

	public PatientAccessBean getPatientAccessBean() {
		return this.patientAccessBean;
	}

	public DmpInfo getDmpInfo() {
		return this.dmpInfo;
	}

	public void setDmpInfo(DmpInfo dmpInfo) {
		this.dmpInfo = dmpInfo;
	}

	public Throwable getThrowable() {
		return this.throwable;
	}

	public String getState() {
		return this.state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Clears per-request inputs and results, including throwable and compteur. It leaves the
	 * configuration (connections, client, submitter, class loader, flags) untouched, and it does
	 * not touch canceled, running, active or state.
	 */
	public void reset() {
		this.vitaleContainer = null;
		this.dmpInfoContainer = null;
		this.patientAccessBean = null;
		this.dmpInfo = null;
		this.mobile = null;
		this.email = null;
		this.ipp = null;
		this.createWebAccess = false;
		this.operation = null;
		this.error = null;
		this.errorType = null;
		this.warning = null;
		this.info = null;
		this.throwable = null;
		this.compteur = 0;
		this.starting = false;
	}

	/**
	 * Pre-increment: the first call after reset or a phase change returns 1.
	 */
	public int incCompteur() {
		return ++this.compteur;
	}

	public String getReadPatientInfoClass() {
		return this.readPatientInfoClass;
	}

	public void setReadPatientInfoClass(String readPatientInfoClass) {
		this.readPatientInfoClass = readPatientInfoClass;
	}

	/**
	 * Only non-empty strings and positive ports override the current values. For example,
	 * initClient(null, 0, "u", null, null) changes only the user.
	 */
	public void initClient(String host, int port, String user, String pass, String cipher) {
		if (!StringUtility.isEmpty(host)) {
			client.setHost(host);
		}

		if (port > 0) {
			client.setPort(port);
		}

		if (!StringUtility.isEmpty(user)) {
			client.setUser(user);
		}

		if (!StringUtility.isEmpty(pass)) {
			client.setPassword(pass);
		}

		if (!StringUtility.isEmpty(cipher)) {
			client.setCipherKey(cipher);
		}
	}

	/**
	 * When wwwIp is set, the host is first set to it and then overwritten from the LECTEURS_VITALE
	 * row whose ipp column equals wwwIp. workConn must be non-null in that case. The final connect
	 * and disconnect check that the reader is reachable, and any failure propagates to the caller.
	 */
	public void init() throws SQLException, IOException {
		if (!StringUtility.isEmpty(wwwIp)) {
			client.setHost(wwwIp);

			PreparedStatement ps = workConn.prepareStatement("select vhost,vport,vuser,vpass from LECTEURS_VITALE where ipp=?");
			ps.setString(1, wwwIp);

			ResultSet rs = ps.executeQuery();
			boolean found = false;
			// Only the first matching row is used; any further rows are ignored.
			if (rs.next()) {
				client.setHost(rs.getString(1));
				client.setPort(rs.getInt(2));
				client.setUser(rs.getString(3));
				client.setPassword(rs.getString(4));

				found = true;
			}
			rs.close();
			ps.close();

			// An unknown workstation is rejected after the statement is closed, so no reader is
			// contacted with the provisional host.
			if (!found)
				throw new IllegalArgumentException(wwwIp + " : poste de travail inconnu de la base");
		}
		client.connect();
		client.disconnect();
	}

	@Override
	public void run() {
		// Refuses to run twice on the same instance; the check and the set below are separate
		// steps on shared fields.
		if (running || active) {
			if (debug)
				System.err.println("==> run: already running - exiting...");
			return;
		}

		// Flags are reset before dispatch, so an earlier cancel or error does not leak into this
		// request.
		active = true;
		canceled = false;
		running = true;
		starting = false;
		throwable = null;

		if (debug)
			System.err.println("==> run: [" + operation + "] starting...");

		// A null or unrecognised operation does nothing, and run ends with throwable null.
		try {
			if ("check".equals(operation)) {
				checkDmp();
			} else if ("create".equals(operation)) {
				createDmp();
			} else if ("createWebAccess".equals(operation)) {
				createWebAccess();
			} else if ("resetWebAccess".equals(operation)) {
				resetWebAccess();
			} else if ("authorize".equals(operation)) {
				addAuthorization();
			}
		} finally {
			// Clears the flags even if an operation throws past its own catch, so pollers never
			// wait forever.
			running = false;
			active = false;
		}

		if (debug)
			System.err.println("==> run: [" + operation + "] finished...");
	}

	/**
	 * Runs three phases in order: read the card, query the remote check, then match patients. Each
	 * phase runs only if throwable is still null, and a cancel between phases discards everything
	 * through reset, including any error already recorded.
	 */
	private void checkDmp() {
		VitaleContainer vc;
		state = "Lecture de la carte VITALE en cours";
		try {
			if (getVitaleTest() == null) {
				vc = readVitaleContainer();
			} else {
				// The test file still goes through the reader client; see
				// readVitaleContainer(String).
				vc = readVitaleContainer(new String(FileContent.getContent(StringUtility.parseSystemProperty(getVitaleTest()))));
			}

			// Results are published only if no cancel arrived while the card was being read.
			if (!canceled)
				vitaleContainer = vc;
		} catch (Throwable t) {
			throwable = t;
		}

		if (canceled) {
			reset();
			return;
		}

		if (debug)
			System.err.println("vitaleContainer=" + vitaleContainer);

		if (throwable == null) {
			// Builds an HTML progress message. For example, getValidInscNumber() == 3 gives "les 3
			// ayants-droit", while 0 or 1 gives the singular form.
			StringBuilder sb = new StringBuilder("Interrogation du DMP en cours pour<br>");
			if (vitaleContainer.getValidInscNumber() > 1)
				sb.append("les ").append(vitaleContainer.getValidInscNumber()).append(" ayants-droit");
			else
				sb.append("l'ayant-droit");
			sb.append(" de la carte VITALE");
			// If the first entry cannot be read (for example, an empty array), the card serial
			// number is shown instead; when that is null too, nothing more is appended.
			try {
				String s = vitaleContainer.getVitaleData()[0].getPrenomUsuel() + " " + vitaleContainer.getVitaleData()[0].getNomUsuel();
				sb.append(" de <i>").append(s).append("</i>");
			} catch (Exception e) {
				if (vitaleContainer.getNumSerie() != null)
					sb.append(" <i>").append(vitaleContainer.getNumSerie()).append("</i>");
			}
			compteur = 0;
			state = sb.toString();
			try {
				DmpInfoContainer dic = getDmpInfoContainer(vitaleContainer);
				if (!canceled)
					dmpInfoContainer = dic;
			} catch (Throwable t) {
				// Reflection wraps remote failures in InvocationTargetException, so the cause is
				// stored to show the real error to the caller.
				if ((t.getCause() != null) && (t instanceof InvocationTargetException))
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
				// Fills the patient info of every DmpInfo in the container that the remote check
				// returned.
				readPatientInfo(dmpInfoContainer);
			} catch (Throwable t) {
				throwable = t;
			}
		}
	}

	/**
	 * Needs submitter and dmpInfo to be set. It creates a remote bean through its home, calls
	 * create(Submitter, DmpInfo) and, when createWebAccess is set, calls createWebAccess with the
	 * card's insc, email and mobile. The bean is removed afterwards in every case.
	 */
	private void createDmp() {
		state = "Creation du DMP en cours";
		try {
			Method method;
			Class[] classArray;
			Object[] param;
			Class homeClass = classLoader.loadClass("creationDmp.CreationDmpHome");
			Class ejbClass = classLoader.loadClass("creationDmp.CreationDmpEjb");

			Object home = Naming.lookup(zenvizoUrl);
			Object creationDmpHome = PortableRemoteObject.narrow(home, homeClass);

			Object creationDmp = null;
			try {
				info = "Creation";
				method = homeClass.getMethod("create", (Class[])null);
				creationDmp = method.invoke(creationDmpHome, (Object[])null);

				classArray = new Class[] { Submitter.class, DmpInfo.class };
				method = ejbClass.getMethod("create", classArray);
				param = new Object[] { submitter, dmpInfo };
				method.invoke(creationDmp, param);

				// The web-access result is kept in patientAccessBean; createAccessPdf can turn it
				// into a document.
				if (createWebAccess) {
					info = "Acces WEB";
					state = "Creation de l'acces WEB au DMP en cours";
					classArray = new Class[] { Submitter.class, String.class, String.class, String.class };
					method = ejbClass.getMethod("createWebAccess", classArray);
					param = new Object[] { submitter, dmpInfo.getVitaleData().getInsc(), email, mobile };

					patientAccessBean = (PatientAccessBean)method.invoke(creationDmp, param);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// The bean is removed whether or not the calls succeeded; any failure of remove is
				// ignored, so it cannot hide the primary error.
				try {
					method = ejbClass.getMethod("remove", (Class[])null);
					method.invoke(creationDmp, (Object[])null);
				} catch (Exception exception) {
				}
			}
		} catch (Throwable t) {
			// Errors end in throwable instead of propagating, because run has no caller to report
			// to; reflection wrappers are unwrapped as in checkDmp.
			if ((t.getCause() != null) && (t instanceof InvocationTargetException)) {
				throwable = t.getCause();
			} else
				throwable = t;
		}
	}

	/**
	 * Same create, call and remove sequence as createDmp, but only the web-access call. It needs
	 * dmpInfo with VitaleData and stores the returned access data in patientAccessBean.
	 */
	private void createWebAccess() {
		try {
			Method method;
			Class[] classArray;
			Object[] param;
			Class homeClass = classLoader.loadClass("creationDmp.CreationDmpHome");
			Class ejbClass = classLoader.loadClass("creationDmp.CreationDmpEjb");

			Object home = Naming.lookup(zenvizoUrl);
			Object creationDmpHome = PortableRemoteObject.narrow(home, homeClass);

			Object creationDmp = null;
			try {
				info = "Acces WEB";
				state = "Creation de l'acces WEB au DMP en cours";

				method = homeClass.getMethod("create", (Class[])null);
				creationDmp = method.invoke(creationDmpHome, (Object[])null);

				classArray = new Class[] { Submitter.class, String.class, String.class, String.class };
				method = ejbClass.getMethod("createWebAccess", classArray);
				param = new Object[] { submitter, dmpInfo.getVitaleData().getInsc(), email, mobile };

				patientAccessBean = (PatientAccessBean)method.invoke(creationDmp, param);
				System.err.println("createWebAccess OK...");
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					method = ejbClass.getMethod("remove", (Class[])null);
					method.invoke(creationDmp, (Object[])null);
				} catch (Exception exception) {
				}
			}
		} catch (Throwable t) {
			if ((t.getCause() != null) && (t instanceof InvocationTargetException)) {
				throwable = t.getCause();
			} else
				throwable = t;
		}
	}

	/**
	 * Re-initialises web access for the card's insc with a two-argument remote call; the returned
	 * access data replaces patientAccessBean.
	 */
	private void resetWebAccess() {
		try {
			Method method;
			Class[] classArray;
			Object[] param;
			Class homeClass = classLoader.loadClass("creationDmp.CreationDmpHome");
			Class ejbClass = classLoader.loadClass("creationDmp.CreationDmpEjb");

			Object home = Naming.lookup(zenvizoUrl);
			Object creationDmpHome = PortableRemoteObject.narrow(home, homeClass);

			Object creationDmp = null;
			try {
				info = "Acces WEB";
				state = "Re-initialisation de l'acces WEB au DMP en cours";
				method = homeClass.getMethod("create", (Class[])null);
				creationDmp = method.invoke(creationDmpHome, (Object[])null);

				classArray = new Class[] { Submitter.class, String.class };
				method = ejbClass.getMethod("resetWebAccess", classArray);
				param = new Object[] { submitter, dmpInfo.getVitaleData().getInsc() };

				patientAccessBean = (PatientAccessBean)method.invoke(creationDmp, param);
				System.err.println("resetWebAccess OK...");
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				try {
					method = ejbClass.getMethod("remove", (Class[])null);
					method.invoke(creationDmp, (Object[])null);
				} catch (Exception exception) {
				}
			}
		} catch (Throwable t) {
			if ((t.getCause() != null) && (t instanceof InvocationTargetException)) {
				throwable = t.getCause();
			} else
				throwable = t;
		}
	}

	/**
	 * Calls addAutorisation with the card's insc and the ipp field, which must be set beforehand;
	 * nothing is returned or stored on success.
	 */
	private void addAuthorization() {
		state = "Ajout d'autorisation au DMP en cours";
		try {
			Method method;
			Class[] classArray;
			Object[] param;
			Class homeClass = classLoader.loadClass("creationDmp.CreationDmpHome");
			Class ejbClass = classLoader.loadClass("creationDmp.CreationDmpEjb");

			Object home = Naming.lookup(zenvizoUrl);
			Object creationDmpHome = PortableRemoteObject.narrow(home, homeClass);

			Object creationDmp = null;
			try {
				method = homeClass.getMethod("create", (Class[])null);
				creationDmp = method.invoke(creationDmpHome, (Object[])null);

				classArray = new Class[] { Submitter.class, String.class, String.class };
				method = ejbClass.getMethod("addAutorisation", classArray);
				param = new Object[] { submitter, dmpInfo.getVitaleData().getInsc(), this.ipp };

				method.invoke(creationDmp, param);
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					method = ejbClass.getMethod("remove", (Class[])null);
					method.invoke(creationDmp, (Object[])null);
				} catch (Exception exception) {
				}
			}
		} catch (Throwable t) {
			if ((t.getCause() != null) && (t instanceof InvocationTargetException)) {
				throwable = t.getCause();
			} else
				throwable = t;
		}
	}

	/**
	 * Each read disconnects the client in the finally block, so every read opens its own session
	 * with the reader; disconnect errors are ignored.
	 */
	public VitaleContainer readVitaleContainer() throws IOException {
		try {
			String xml = client.readInsc();
			return readVitale(xml);
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				client.disconnect();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * The test XML is parsed into a record, and that record is handed to client.readInsc, whose
	 * XML reply is then converted like a live read. A parse failure becomes an IOException that
	 * carries only the message.
	 */
	public VitaleContainer readVitaleContainer(String xml) throws IOException {
		DomMappedRecord record = DelegateRec.createMappedRecord();
		XmlParser parser = new XmlParser();
		try {
			parser.parse(xml, record, new Properties());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		xml = client.readInsc(record);
		return readVitale(xml);
	}

	/**
	 * Converts reply XML into a VitaleContainer: numSerie comes from the top level and each
	 * "element" record becomes a VitaleData. With no elements, the container holds only the serial
	 * number.
	 */
	private VitaleContainer readVitale(String xml) throws IOException {
		DomMappedRecord record = DelegateRec.createMappedRecord();
		XmlParser parser = new XmlParser();
		try {
			parser.parse(xml, record, new Properties());
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		// set XML indentation output (2)
		record.setMetaData(new DomMetaDataImpl());
		record.getMetaData().putProperty("indent", "true");
		record.getMetaData().putProperty("tab", "2");

		DomElement[] element = (DomElement[])record.get("element");

		VitaleContainer data = new VitaleContainer();
		data.setNumSerie((String)record.getFirstValue("numSerie"));

		if (element != null) {
			for (int i = 0; i < element.length; i++) {
				DomMappedRecord r = (DomMappedRecord)element[i];
				VitaleData v = new VitaleData();
				v.setNomUsuel((String)r.getFirstValue("nomUsuel"));
				v.setNomPatronymique((String)r.getFirstValue("nomPatronymique"));
				v.setPrenomUsuel((String)r.getFirstValue("prenomUsuel"));
				v.setInsc((String)r.getFirstValue("insc"));
				v.setNir((String)r.getFirstValue("nir"));
				// A fresh Date is made for each entry, so entries never share one mutable date
				// object.
				Date d = new Date();
				JimTransformer.parseDate((String)r.getFirstValue("dateNaissance"), d);
				v.setDateNaissance(d);
				data.addVitaleData(v);
				if (porteurSeulement)
					return data;
			}
		}
		return data;
	}

	/**
	 * Performs a remote check(Submitter, VitaleContainer) through a freshly created bean.
	 * Exceptions come back still wrapped by reflection, and checkDmp unwraps them. The finally
	 * block removes the bean after the return value has been computed.
	 */
	public DmpInfoContainer getDmpInfoContainer(VitaleContainer vc) throws Exception {
		Class[] classArray;
		Object[] param;
		Class homeClass = classLoader.loadClass("creationDmp.CreationDmpHome");
		Class ejbClass = classLoader.loadClass("creationDmp.CreationDmpEjb");

		Object home = Naming.lookup(zenvizoUrl);
		Object creationDmpHome = PortableRemoteObject.narrow(home, homeClass);

		Object creationDmp = null;
		try {
			Method method = homeClass.getMethod("create", (Class[])null);
			creationDmp = method.invoke(creationDmpHome, (Object[])null);

			classArray = new Class[] { Submitter.class, VitaleContainer.class };
			Method method1 = ejbClass.getMethod("check", classArray);
			param = new Object[] { submitter, vc };
			return (DmpInfoContainer)method1.invoke(creationDmp, param);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				Method method = ejbClass.getMethod("remove", (Class[])null);
				method.invoke(creationDmp, (Object[])null);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * A null array leaves the container unchanged. A SQLException stops the loop, and entries
	 * processed before it keep their patient info.
	 */
	public void readPatientInfo(DmpInfoContainer dmpInfoContainer) throws SQLException {
		if (dmpInfoContainer.getDmpInfo() == null)
			return;
		for (int i = 0; i < dmpInfoContainer.getDmpInfo().length; i++) {
			readPatientInfo(dmpInfoContainer.getDmpInfo()[i]);
		}
	}

	/**
	 * With a plugin class configured, its populate(Connection, DmpInfo) does the whole lookup, and
	 * any reflection or plugin error is rethrown as a SQLException holding the exception text.
	 */
	public void readPatientInfo(DmpInfo dmpInfo) throws SQLException {
		if (!StringUtility.isEmpty(readPatientInfoClass)) {
			try {
				Class rpicClass = classLoader.loadClass(readPatientInfoClass);
				Object rpic = rpicClass.newInstance();
				Class[] classArray = new Class[] { Connection.class, DmpInfo.class };
				Method method = rpicClass.getMethod("populate", classArray);
				if (method != null) {
					Object[] param = new Object[] { connection, dmpInfo };
					method.invoke(rpic, param);
					return;
				}
				System.err.println("WARNING : method void populate(Connection conn, DmpInfo di) not defined in class " + readPatientInfoClass);
			} catch (Exception e) {
				throw new SQLException(e.toString());
			}
		}

		// Built-in lookup by usual name plus birth date from the card. For example, 7 March 1975
		// gives jn=7, mn=3 (Calendar months start at 0, hence +1), sn="19" and an="75".
		String patientName = dmpInfo.getVitaleData().getNomUsuel();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dmpInfo.getVitaleData().getDateNaissance());
		int jn = cal.get(Calendar.DATE);
		int mn = cal.get(Calendar.MONTH) + 1;
		String yn = "" + cal.get(Calendar.YEAR);
		String sn = yn.substring(0, 2);
		String an = yn.substring(2);
		if (debug)
			System.err.println("==> jn=" + jn + " mn=" + mn + " an=" + an + " sn=" + sn);

		// The name is bound as a parameter, while the date parts are appended as numeric literals;
		// only rows whose ipcann column is empty qualify.
		String sql = "select a.IpIuPa, a.IpNomU, a.IpNomN, a.IpPren, a.IpCsex, a.IpSNai, a.IpANai, a.IpMNai, a.IpJNai, a.IpNTel, a.IpNIns, a.IpCIns, a.IpCivi, a.IpAdl1, a.IpAdl2, a.IpConf, e.VlCPos, e.VlNomV from pihopi761.Ipp01 a left outer join pihopi761.Vlp01 e on a.IpIuVi = e.VlIuVi where a.IpNomU=?"
				+ " and a.ipcann='' and a.IpSNai=" + sn + " and a.IpANai=" + an + " and a.IpMNai=" + mn + " and a.IpJNai=" + jn;
		// Per matched patient, rows are ordered newest first by the four entry-date columns, and
		// only the first row's value is used as nss.
		String sqlNss = "Select b.hdNimM from pihopi761.mhp01 a, pihopi761.hdp01 b where a.mhiupa=? and a.mhiuho=b.hdiuho order by"
				+ "  a.MhSEnt desc, a.MhAEnt desc, a.MhMEnt desc, a.MhJEnt desc";

		// Earlier matches are cleared first, so calling this again does not accumulate duplicates.
		dmpInfo.setPatientInfo((PatientInfo[])null);
		PreparedStatement pspatinfo = null;
		PreparedStatement pspatinfo2 = null;
		ResultSet rs = null;
		// Without a patient connection, the patient info is simply left empty and no error is
		// raised.
		if (connection != null) {
			try {
				pspatinfo = connection.prepareStatement(sql);
				pspatinfo.setString(1, patientName);
				pspatinfo2 = connection.prepareStatement(sqlNss);
				rs = pspatinfo.executeQuery();
				while (rs.next()) {
					PatientInfo myPatient = new PatientInfo();
					myPatient.setIppAlpha(getRsValue(rs.getString("IpIuPa")));
					try {
						// A non-numeric identifier leaves the numeric ipp unset, while the text
						// form is kept.
						myPatient.setIpp(Integer.parseInt(myPatient.getIppAlpha()));
					} catch (Exception e) {
					}
					myPatient.setCivilite(getRsValue(rs.getString("IpCivi")));

					// The database code maps as 1 to M and 2 to F; empty or any other value gives
					// U.
					String sexe = getRsValue(rs.getString("IpCSex"));
					if ("1".equals(sexe))
						sexe = "M";
					else if ("2".equals(sexe))
						sexe = "F";
					else
						sexe = "U";
					myPatient.setSexe(sexe);
					myPatient.setAddr1(getRsValue(rs.getString("IpAdl1")));
					myPatient.setAddr2(getRsValue(rs.getString("IpAdl2")));
					myPatient.setVille(getRsValue(rs.getString("VlNomV")));
					myPatient.setCodePostal(getRsValue(rs.getString("VlCPos")));
					myPatient.setNomUsuel(getRsValue(rs.getString("IpNomU")));
					myPatient.setPrenom(getRsValue(rs.getString("IpPren")));
					String birthName = getRsValue(rs.getString("IpNomn"));
					try {
						String siecle;
						String annee;
						String mois;
						String jour;
						siecle = annee = mois = jour = "";
						int i = 0;
						// A database birth date is built only when the century column is non-zero,
						// with each part padded to two digits. For example, 19, 5, 3, 7 gives
						// "07/03/1905". If reading fails, the card's birth date is used, formatted
						// dd/MM/yyyy.
						if (rs.getInt("IpSNai") != 0) {
							i = rs.getInt("IpSNai");
							if (i < 10)
								siecle = "0" + String.valueOf(i).trim();
							else
								siecle = String.valueOf(i).trim();
							i = rs.getInt("IpANai");
							if (i < 10)
								annee = "0" + String.valueOf(i).trim();
							else
								annee = String.valueOf(i).trim();
							i = rs.getInt("IpMNai");
							if (i < 10)
								mois = "0" + String.valueOf(i).trim();
							else
								mois = String.valueOf(i).trim();
							i = rs.getInt("IpJNai");
							if (i < 10)
								jour = "0" + String.valueOf(i).trim();
							else
								jour = String.valueOf(i).trim();
							myPatient.setDateNaissance(jour + "/" + mois + "/" + siecle + annee);
						}
					} catch (Exception e) {
						System.err.println("Erreur date de naissance : " + e.toString());
						System.err.println("La date de naissance du patient est celle de la carte vitale");
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						myPatient.setDateNaissance(sdf.format(dmpInfo.getVitaleData().getDateNaissance()));
					}

					// The birth name is recorded only when it is non-empty and differs from the
					// usual name.
					if (!"".equals(birthName)) {
						if (!birthName.equals(myPatient.getNomUsuel())) {
							myPatient.setNomPatronymique(birthName);
						}
					}
					// One prepared statement is reused for every matched row; each inner result
					// set is closed before the next row.
					pspatinfo2.setString(1, myPatient.getIppAlpha());
					ResultSet rs2 = pspatinfo2.executeQuery();
					if (rs2.next()) {
						myPatient.setNss(getRsValue(rs2.getString("hdNimM")));
					}
					rs2.close();
					dmpInfo.addPatientInfo(myPatient);
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				// Each close is wrapped separately, so a null or failing resource, for example
				// after prepareStatement threw, does not replace the SQLException being rethrown.
				try {
					rs.close();
				} catch (Exception e) {
				}
				try {
					pspatinfo2.close();
				} catch (Exception e) {
				}
				try {
					pspatinfo.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Looks up a single patient by identifier. A configured plugin's checkIpp(Connection, String)
	 * takes precedence, and its errors are printed and yield null. Otherwise one joined query is
	 * run and the newest stay's row is used. Null is returned when no row matches or any error
	 * occurs, including a null connection; errors are printed only in debug mode.
	 */
	public PatientInfo checkIpp(String ipp) {
		PatientInfo myPatient = null;

		if (!StringUtility.isEmpty(readPatientInfoClass)) {
			try {
				Class rpicClass = classLoader.loadClass(readPatientInfoClass);
				Object rpic = rpicClass.newInstance();
				Class[] classArray = new Class[] { Connection.class, String.class };
				Method method = rpicClass.getMethod("checkIpp", classArray);
				if (method != null) {
					Object[] param = new Object[] { connection, ipp };
					myPatient = (PatientInfo)method.invoke(rpic, param);
					return myPatient;
				}
				System.err.println("WARNING : method PatientInfo checkIpp(Connection conn, String ipp) not defined in class " + readPatientInfoClass);
			} catch (Exception e) {
				System.err.println("Erreur checkIpp : ");
				e.printStackTrace();
				return null;
			}
		}

		String sql = "Select b.hdNimM, c.IpNomU, c.IpPren, c.IpSNai, c.IpANai, c.IpMNai, c.IpJNai, c.IpCsex from pihopi761.mhp01 a, pihopi761.hdp01 b, pihopi761.ipp01 c "
				+ "where a.mhiupa=?"
				+ " and a.mhiuho=b.hdiuho and a.mhiupa=c.ipiupa "
				+ "order by  a.MhSEnt desc, a.MhAEnt desc, a.MhMEnt desc, a.MhJEnt desc";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, ipp);
			rs = stmt.executeQuery();
			if (rs.next()) {
				myPatient = new PatientInfo();

				myPatient.setIppAlpha(ipp);
				try {
					myPatient.setIpp(Integer.parseInt(myPatient.getIppAlpha()));
				} catch (Exception e) {
				}
				myPatient.setNss(getRsValue(rs.getString("hdNimM")));
				String sexe = getRsValue(rs.getString("IpCSex"));
				if ("1".equals(sexe))
					sexe = "M";
				else if ("2".equals(sexe))
					sexe = "F";
				else
					sexe = "U";
				myPatient.setSexe(sexe);
				myPatient.setNomUsuel(getRsValue(rs.getString("IpNomU")));
				myPatient.setPrenom(getRsValue(rs.getString("IpPren")));
				String siecle;
				String an;
				String mois;
				String jour;
				siecle = an = mois = jour = "";
				int i = 0;
				// Same zero-padded birth-date formatting as readPatientInfo; with a zero century
				// column the date is left unset.
				if (rs.getInt("IpSNai") != 0) {
					i = rs.getInt("IpSNai");
					if (i < 10)
						siecle = "0" + String.valueOf(i).trim();
					else
						siecle = String.valueOf(i).trim();
					i = rs.getInt("IpANai");
					if (i < 10)
						an = "0" + String.valueOf(i).trim();
					else
						an = String.valueOf(i).trim();
					i = rs.getInt("IpMNai");
					if (i < 10)
						mois = "0" + String.valueOf(i).trim();
					else
						mois = String.valueOf(i).trim();
					i = rs.getInt("IpJNai");
					if (i < 10)
						jour = "0" + String.valueOf(i).trim();
					else
						jour = String.valueOf(i).trim();
					myPatient.setDateNaissance(jour + "/" + mois + "/" + siecle + an);
				}
			}
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
		return myPatient;
	}

	/**
	 * Turns SQL nulls into "" and trims padding, so callers can compare the result with equals
	 * without null checks.
	 */
	private String getRsValue(String rsValue) {
		if (rsValue != null) {
			return rsValue.trim();
		}
		return "";
	}

	/**
	 * The bean must be non-null; its four access fields are passed on to the String overload.
	 */
	public byte[] createAccessPdf(PatientAccessBean bean) throws Exception {
		return createAccessPdf(bean.getIns(), bean.getIdentity(), bean.getLogin(), bean.getPassword());
	}

	/**
	 * Delegates to a new DmpPort for each call; no state of this instance is used.
	 */
	public byte[] createAccessPdf(String ins, String identity, String login, String password) throws Exception {
		DmpPort dp = new DmpPort();
		return dp.createAccessPdf(ins, identity, login, password);
	}

	/**
	 * Command-line harness. It parses reader options, lets SqlLess read the patient-database
	 * options from the same arguments, and then runs the command given by -c. A missing -c returns
	 * before closeAll.
	 */
	public static void main(String[] args) throws Exception {
		Vitale2Dmp v2d = new Vitale2Dmp();
		v2d.setClassLoader(v2d.getClass().getClassLoader());
		String cmd = null;
		String ipp = null;
		String uname = "Durand";
		String ufname = "Jean";
		String umatricule = "0000000A";
		for (int i = 0; i < args.length; i++) {
			// Options that take a value are matched only when a next argument exists, and ++i
			// consumes that value so it is not read as an option.
			if ("-c".equals(args[i]) && (i < args.length - 1)) {
				cmd = args[(++i)];
			} else if ("-vhost".equals(args[i]) && (i < args.length - 1)) {
				v2d.client.setHost(args[(++i)]);
			} else if ("-vcipher".equals(args[i]) && (i < args.length - 1)) {
				v2d.client.setCipherKey(args[(++i)]);
			} else if ("-vfile".equals(args[i]) && (i < args.length - 1)) {
				v2d.setVitaleTest(args[(++i)]);
			} else if ("-ipp".equals(args[i]) && (i < args.length - 1)) {
				ipp = args[(++i)];
			} else if ("-test".equals(args[i])) {
				v2d.setTest(true);
			} else if ("-debug".equals(args[i])) {
				v2d.setDebug(true);
			} else if ("-umat".equals(args[i]) && (i < args.length - 1)) {
				umatricule = args[(++i)];
				// "-" explicitly clears the identifier that is passed to the submitter.
				if ("-".equals(umatricule))
					umatricule = null;
			}
		}

		SqlLess sql = new SqlLess();
		sql.getOpts(args);
		v2d.setConnection(sql.getConnection());

		VitaleContainer vc;
		if (cmd == null)
			return;
		if ("vitale".equals(cmd)) {
			if (v2d.getVitaleTest() != null)
				vc = v2d.readVitaleContainer(new String(FileContent.getContent(v2d.getVitaleTest())));
			else
				vc = v2d.readVitaleContainer();
			System.out.println("VitaleContainer : =====================");
			System.out.println(vc);
			System.out.println("=======================================");

			DmpInfo di = new DmpInfo();
			// Needs at least one card entry; only the first is matched against the database.
			di.setVitaleData(vc.getVitaleData()[0]);
			DmpInfoContainer dic = new DmpInfoContainer();
			dic.addDmpInfo(di);
			v2d.readPatientInfo(dic);

			System.out.println();
			System.out.println("DmpInfoContainer : ====================");
			System.out.println(dic);
			System.out.println("=======================================");
		} else if ("ipp".equals(cmd)) {
			PatientInfo pi = v2d.checkIpp(ipp);
			System.out.println("PatientInfo : =========================");
			System.out.println(pi);
			System.out.println("=======================================");
		} else if ("all".equals(cmd)) {
			v2d.setSubmitter(new Submitter());
			v2d.getSubmitter().setNomUtilisateur(uname);
			v2d.getSubmitter().setPrenomUtilisateur(ufname);
			v2d.getSubmitter().setIdNatUtilisateur(umatricule);
			System.out.println("Requete lancee...");
			// starting is set before the thread starts so that the poll loop below does not exit
			// before run has marked itself running.
			v2d.setStarting(true);
			v2d.setOperation("check");
			new Thread(v2d).start();

			// Polls every two seconds, printing the progress message and the advancing counter
			// until the worker ends.
			while (v2d.isRunning() || v2d.isStarting()) {
				System.out.println("==> " + v2d.getState() + " (" + v2d.incCompteur() + ")");
				try {
					Thread.currentThread();
					Thread.sleep(2000L);
				} catch (Exception e) {
				}
			}

			System.out.println("Requete terminee :");
			if (v2d.getThrowable() != null) {
				System.out.println("Une erreur est intervenue : ");
				v2d.getThrowable().printStackTrace();
			} else {
				System.out.println("VitaleContainer : =====================");
				System.out.println(v2d.getVitaleContainer());
				System.out.println("=======================================");

				System.out.println();
				System.out.println("DmpInfoContainer : =====================");
				System.out.println(v2d.getDmpInfoContainer());
				System.out.println("=======================================");
			}
		} else {
			System.err.println(cmd + " : command not supported");
		}
		v2d.closeAll();
	}
}
