/*
 * Reads a line-based configuration file and turns each "module.key=value" group into an agent, a
 * timer task or a plain thread, then loops forever calling an optional manager's survey. Before
 * the agents start, it may download a truststore, generate an SSH key pair and write its path back
 * into the configuration, print the client keystore certificates and log the public IP. General
 * properties are shared: they are copied into each module's settings, used to resolve
 * placeholders, and some are pushed into system properties. Agents report errors and warnings into
 * two keyed maps, which a one-minute timer drains into postmaster mails. An optional JDBC logger
 * records events in a table it creates when missing.
 */
package zenvizo.hub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import zenvizo.jms.MailMessage;
import zenvizo.tools.Http;
import zenvizo.tools.SmtpClient;
import zenvizo.tools.SshKeyGen;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.DiskSN;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * Jeebox Hub : software able to read Http/Ftp/File repositories and post files to Http/Ftp/File services
 * <PRE>
 * Lines "module.key=value" configure one agent per module (the module name is the agent type),
 * lines "system.key=value" set system properties,
 * lines without a dot (or starting with "manager") are general properties.
 * </PRE>
 */
@ClassVersion(
		date={"24/09/2021","30/09/2021","01/10/2021","19/10/2021"},
		reason={"system.xxx entries","download igc-sante-truststore.jks from saas.hubvendor.example","timers","disable public ip check by -DJEEBOX_IGNORE_CHECK_IP=true"}
	)
public class JeeboxHub extends Thread {
	// Read once at class load. When true, run() exits the JVM on "-stop", and also on a missing
	// config file if started from main; otherwise it only returns.
	static final boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
	// The ${...} placeholders are resolved by StringUtility.parseSystemProperty each time the path
	// is used. The "-prop" argument replaces this value before run().
	String						propertyFile="${zenvizo.base}${/}conf${/}jeebox-hub.properties";
	// Static and set by "-stop" in main. run() checks it before anything else and returns without
	// reading the configuration.
	static boolean stop = false;
	// Holds only the AbstractAgent modules built by startModule. getModule searches this list by
	// name, and run() starts the entries that are not disabled.
	ArrayList<AbstractAgent>	agents=new ArrayList<AbstractAgent>();
	// Plain Thread modules that startModule has already started. Disabled ones are never added
	// here.
	ArrayList<Thread> 			threads=new ArrayList<Thread>();
	// One Timer per scheduled TimerTask module. The postmaster notification timer is not kept in
	// this list.
	ArrayList<Timer> 			timers=new ArrayList<Timer>();
	private Properties general = new Properties();
	private SmtpClient mta; // pour notifs via postmaster
	
	private Connection jdbcConnection;
	private PreparedStatement insertLog;
	private Object mutex = new Object();

	// Copied from the general properties each time startPostmasterMta runs. sendPostmaster reads
	// postmaster and postmasterFrom from here.
	private String smtpServer,postmasterFrom,postmaster,smtpHomeDirectory;
	private long startTime = System.currentTimeMillis();
	private HubManager hubManager; // null if not
	// Value is in seconds. It comes from manager.surveyDelay and run() raises anything below 15 to
	// 15 before the loop starts.
	private int surveyDelay = 300; // default every 5 minutes, min 15 seconds
	private String jeeboxHubName;
	
	// pour warnings postmaster
	private LinkedHashMap<String,AgentError> hubErrors = new LinkedHashMap<String,AgentError>(); // import : LinkedHashMap keeps order
	// Same rule as hubErrors: keyed by AgentError key, the first report for a key is kept, and the
	// ErrorSender timer clears the map after mailing.
	private LinkedHashMap<String,AgentError> hubWarning = new LinkedHashMap<String,AgentError>();
	
	private boolean launchedByMain; // true only if launched from the main method
	
	// Parses arguments: "-prop" consumes the next argument as the config path and is ignored if it
	// is the last one; "-stop" sets the static flag. run() is then called in the calling thread,
	// so main only returns when run() returns.
	public static void main (String[] args) throws Exception {
		JeeboxHub jeeboxHub = new JeeboxHub();
		for (int i=0;i<args.length;i++) {
			if ("-prop".equals(args[i]) && i<args.length-1)
				jeeboxHub.setPropertyFile(args[++i]);
			else if ("-stop".equals(args[i]))
				stop=true;
		}
		try {
			// Creates the temporary directory up front because File.createTempFile is used later
			// by sendPostmaster and addConfKeystore.
			File tmpdir = new File(System.getProperty("java.io.tmpdir"));
			if (!tmpdir.exists())
				tmpdir.mkdirs();
		} catch (Exception e) {}
		jeeboxHub.launchedByMain=true;
		jeeboxHub.run(); // not as separate thread
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public Properties getGeneral() {
		return general;
	}
	
	// Returns the raw file text with a "uniqueId:" line appended, or "NOP" if the file cannot be
	// read.
	public String getConfigContent() {
		try {
			String content = FileContent.getContentAsString(StringUtility.parseSystemProperty(propertyFile));
			content+="\nuniqueId: "+DiskSN.getUniqueId()+"\n";
			return content;
		} catch (IOException e) {
			return "NOP";
		}
	}

	public ArrayList<Thread> getThreads() {
		return threads;
	}


	public ArrayList<AbstractAgent> getAgents() {
		return agents;
	}

	// Linear search by agent name; the first match wins if names repeat, and null is returned when
	// none matches.
	public AbstractAgent getModule(String name) {
		for (int i=0;i<agents.size();i++) {
			if (name.equals(agents.get(i).getName()))
				return agents.get(i); 
		}
		return null;
	}

	public String getPropertyFile() {
		return propertyFile;
	}
	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public String getJeeboxHubName() {
		return jeeboxHubName;
	}

	public void setJeeboxHubName(String jeeboxHubName) {
		this.jeeboxHubName = jeeboxHubName;
	}

	// The JEEBOX-HUB-ID system property, when set, replaces the disk-derived identifier.
	public static String getUniqueId() {
		if (System.getProperty("JEEBOX-HUB-ID")!=null)
			return System.getProperty("JEEBOX-HUB-ID");
		return DiskSN.getUniqueId();
	}
	
	public void run() {
		
		if (stop) {
			if (external) {
				System.err.println("JeeboxHub stopped");
				System.exit(0);
			}
			return;
		}
		
		// The config file must exist before any other startup step runs; without it the hub does
		// nothing.
		File conf=new File(StringUtility.parseSystemProperty(propertyFile));
		if (!conf.exists()) {
			System.err.println("config file '"+conf.getAbsolutePath()+"' not found - exiting");
			if (external && launchedByMain)
				System.exit(0);
			return;
		}
		
		// The truststore is fetched only when it is absent from the conf directory, and the
		// download can be turned off with a system property. Any failure is printed, and startup
		// goes on.
		if (!"true".equals(System.getProperty("JEEBOX_IGNORE_DL_IGC_TS"))) {
			try {
				File jks = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}igc-sante-truststore.jks"));
				if (!jks.exists()) {
					// The anonymous subclass overrides printDebug with an empty body so the HTTP
					// client prints no debug output.
					Http http = new Http() {
						protected void printDebug(String msg, Throwable t) {}
					};
					http.setUrl("https://saas.hubvendor.example/igc-sante-truststore.jks");
					http.setQuiet(true);
					http.setIgnoreBadCertificate(false);
					http.setTimeout(10000);
					http.setOutputFile(jks.getAbsolutePath());
					http.get();
					System.err.println("Download 'igc-sante-truststore.jks' file from saas.hubvendor.example : code="+http.getCode());
				}
			} catch (Exception e) {
				System.err.println("Error downloading igc-sante-truststore.jks from saas.hubvendor.example : "+e.toString());
			}			
		}
		
		try	{
			// Must come first: it fills general and the system properties used below, builds the
			// agents without starting them, and already starts timer and thread modules.
			readProperties(conf);
			// generation de cle SSH DSA si demandé, et absent
			if ("true".equals(getGeneral().getProperty("manager.generateKey"))) {
				try {
					File confdir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
					File f = new File(confdir, "id_dsa");
					if (!f.exists()) {
						String comment = System.getProperty("user.name");
						try {
							comment+="@"+InetAddress.getLocalHost().getHostName();
						} catch (Exception e1) {}
						String passphrase = StringUtility.generatePassword(14, 3, 2, 0);
						SshKeyGen.generate(f.getAbsolutePath(), passphrase, comment, 1);
						System.err.println();
						System.err.println("La paire de clés DSA a été générée - veuillez envoyer le fichier "+f.getAbsolutePath()+".pub à votre fournisseur.");
						System.err.println();
						getGeneral().put("keystoreFile",f.getAbsolutePath());
						getGeneral().put("keystorePass",passphrase);
						addConfKeystore(conf, f.getAbsolutePath(),passphrase);
					}
				} catch (Throwable t) {
					System.err.println("SSH keypair can't be generated :");
					t.printStackTrace();
				}
			}
			// clientKeystore / clientKeypass
			if (!StringUtility.isEmpty(getGeneral().getProperty("clientKeystore")) && !StringUtility.isEmpty(getGeneral().getProperty("clientKeypass"))) {
				try {
					File f = new File(StringUtility.parseSystemProperty(getGeneral().getProperty("clientKeystore")));
					if (!f.exists() && !f.isAbsolute()) {
						f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"), getGeneral().getProperty("clientKeystore"));
					}
					if (f.exists()) {
						KeyStore ks = null;
						if (f.getName().toLowerCase().endsWith(".jks"))
							ks = KeyStore.getInstance("JKS");
						else
							ks = KeyStore.getInstance("PKCS12","SunJSSE");
						ks.load(new FileInputStream(f), getGeneral().getProperty("clientKeypass").toCharArray());
						String alias=null;
						Enumeration<String> en = ks.aliases();
						// Every alias is visited but only the last one is kept, so with several
						// entries only the last alias's certificate chain is printed.
						while (en.hasMoreElements()) {
							alias=en.nextElement();
						}
						System.err.println("clientKeystore "+f+" : alias=[ "+alias+" ]");
						if (!StringUtility.isEmpty(alias)) {
							Certificate[] chain = ks.getCertificateChain(alias);
							if (chain!=null) {
								for (int i=0;i<chain.length;i++) {
									System.err.println(CertificateUtility.viewCertificate((X509Certificate) chain[i], false, true));
								}
							}
						}
					}
				} catch (Exception e) {
					System.err.println("Error reading clientKeystore :");
					e.printStackTrace();
				}
			}
			displayStartMessage();
			System.err.println("JVM charset: "+Charset.defaultCharset().toString());
			// Skipped when JEEBOX_IGNORE_CHECK_IP is "true". The trimmed response body is printed
			// as the public address, and any failure is only logged.
			if (!"true".equals(System.getProperty("JEEBOX_IGNORE_CHECK_IP"))) {
				try {
					Http http = new Http() {
						protected void printDebug(String msg, Throwable t) {}
					};
					http.setUrl("https://saas.hubvendor.example/myip.php");
					http.setQuiet(true);
					http.setIgnoreBadCertificate(false);
					http.setTimeout(10000);
					http.setOutputFile("+");
					http.get();
					if (http.getResponse()!=null) {
						String publicIp = http.getResponse().trim();
						if (!StringUtility.isEmpty(publicIp)) {
							System.err.println("Public IP address: "+publicIp);
						}
					} else {
						System.err.println("Error checking public IP address on saas.hubvendor.example : no response");
					}
				} catch (Exception e) {
					System.err.println("Error checking public IP address on saas.hubvendor.example : "+e.toString());
				}
			}
			System.err.println("Jeebox-Hub (ID "+getUniqueId()+") started");
			// A non-numeric value leaves the default of 300 in place. Example:
			// manager.surveyDelay=5 is parsed as 5 and then raised to 15.
			if (!StringUtility.isEmpty(getGeneral().getProperty("manager.surveyDelay"))) {
				try { surveyDelay=Integer.parseInt(getGeneral().getProperty("manager.surveyDelay")); } catch (Exception e) {}
			}
			if (surveyDelay<15)
				surveyDelay=15;
            // Priority order: the general "manager" property, then the "manager" system property,
            // then the SFTP manager class. The value "none" disables the manager.
            String managerName = "zenvizo.hub.SftpJeeboxManager";
            if (!StringUtility.isEmpty(general.getProperty("manager")))
            	managerName = general.getProperty("manager");
            else if (!StringUtility.isEmpty(System.getProperty("manager")))
            	managerName = System.getProperty("manager");
            if (!StringUtility.isEmpty(managerName) && !"none".equals(managerName))
			try {
				// The manager runs in its own thread and also has survey() called from the loop
				// below, every surveyDelay seconds.
				hubManager = (HubManager)Class.forName(managerName).newInstance();
				hubManager.setParent(this);
				Thread t = new Thread(hubManager);
				t.start();
				System.err.println("Jeebox-Hub manager thread '"+hubManager.getClass().getName()+"' started");
			} catch (Exception e) {
				System.err.println("error launching Manager thread "+managerName);
				e.printStackTrace();
			}        
			// The mail agent and the JDBC logger are set up before any agent starts, so agents can
			// report and log from their first cycle.
			if (!StringUtility.isEmpty(general.getProperty("smtpServer")))
				startPostmasterMta();
			if (!StringUtility.isEmpty(general.getProperty("logJdbcUrl")))
				startJdbcLogger();
			System.err.println("Starting Jeebox-Hub agents...");
			for (int i=0;i<agents.size();i++) {
				if (!agents.get(i).isDisabled()) {
					System.err.println("starting agent "+agents.get(i).getName());
					agents.get(i).start();
				} else {
					System.err.println("agent "+agents.get(i).getName()+" is disabled - skipped...");
				}
			}
			// Never exits: exceptions from survey() and interrupts of the sleep are swallowed, so
			// the outer catch only sees failures from the steps before the loop.
			while (true) {
				try {
					try {
						if (hubManager!=null)
							hubManager.survey();
					} catch (Exception e) {}
					Thread.sleep(surveyDelay*1000);
				} catch (Exception e) { }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Line rules: "#" lines, blank lines and lines whose '=' is missing or first are skipped. A
	// key with no dot, or one starting with "manager", is general. "system.x=v" sets system
	// property x. Any other "a.b=v" puts b=v into module a's settings. Example: "ftp-rcv.host=h"
	// gives module ftp-rcv the key host. Returns the number of AbstractAgent modules configured.
	private int readProperties(File conf) {
		int nb = 0;
		HashMap<String,Properties> map = new HashMap<String,Properties>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(conf));
			String line = br.readLine();
			while (line!=null) {
				line = line.trim();
				if (line.length()!=0 && !line.startsWith("#")) {
					int eq  = line.indexOf('=');
					if (eq>0) {
						String key = line.substring(0,eq).trim();
						String value = line.substring(eq+1).trim();
						int dot = key.indexOf('.');
						if (dot>0 && !key.startsWith("manager")) {
							if (key.startsWith("system.")) {
								key = key.substring(7);
								System.setProperty(key, value);
								// Values are masked in the log when the key contains "pass" in any
								// case.
								System.err.println("System property "+key+" = "+(key.toLowerCase().contains("pass")?StringUtility.hidePassword(value):value));
							} else {
								String module = key.substring(0,dot);
								key = key.substring(dot+1);
								Properties p = map.get(module);
								if (p==null) {
									p=new Properties();
									map.put(module,p);
								}
								p.put(key, value);
							}
						} else {
							// A repeated general key overwrites the earlier value. processGeneral
							// then mirrors known keys into system properties.
							general.put(key,value);
							processGeneral(key,value);
							if (key.toLowerCase().contains("pass"))
								value = StringUtility.hidePassword(value);
							System.err.println("General property "+key+" = "+value);
						}
					}
				}
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			System.err.println("error reading properties lines from file "+conf);
			e.printStackTrace();
		}
		// Runs after the whole file has been read, so general properties written below a module's
		// lines are still inherited. Keys the module sets itself win, and "manager" keys are never
		// inherited. HashMap order means modules are not built in file order.
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String module = it.next();
			Properties p = map.get(module);
			Enumeration en = general.propertyNames();
			while (en.hasMoreElements()) {
				String key = (String)en.nextElement();
				if (key.startsWith("manager"))
					continue;
				if (p.getProperty(key)==null)
					p.put(key,general.getProperty(key));
			}
			Enumeration en1 = p.propertyNames();
			while (en1.hasMoreElements()) {
				String key = (String)en1.nextElement();
				String value = p.getProperty(key);
				// Placeholders in module values are resolved against the general properties, and
				// only values that changed are written back.
				String v = StringUtility.parseProperty(value, general);
				if (!value.equals(v))
					p.put(key,v);
			}
			// The module's "name" setting names the agent; without it the module prefix is used,
			// e.g. "http-snd".
			String name = p.getProperty("name");
			if (StringUtility.isEmpty(name))
				name = module;
			if (startModule(name,module,p))
				nb++;
		}
		return nb;
	}
	// Maps a fixed set of general keys to system properties, e.g. proxyHost to jeebox.proxy.host
	// and keystoreFile to jeebox.private.key. Other keys are left alone.
	private void processGeneral(String key, String value) {
		if ("host".equals(key))
			System.setProperty("zenvizo.server.host", value);
		else if ("port".equals(key))
			System.setProperty("zenvizo.server.port", value);
		else if ("keystore".equals(key))
			System.setProperty("jeebox.keystore.file", value);
		else if ("keyPass".equals(key))
			System.setProperty("jeebox.keystore.pass", value);
		else if ("keystoreMapping".equals(key))
			System.setProperty("jeebox.keystore.mapping", value);
		else if ("proxyHost".equals(key))
			System.setProperty("jeebox.proxy.host", value);
		else if ("proxyPort".equals(key))
			System.setProperty("jeebox.proxy.port", value);
		else if ("proxyType".equals(key))
			System.setProperty("jeebox.proxy.type", value);
		else if ("proxyUser".equals(key))
			System.setProperty("jeebox.proxy.user", value);
		else if ("proxyPass".equals(key))
			System.setProperty("jeebox.proxy.pass", value);
		else if ("keystoreFile".equals(key))
			System.setProperty("jeebox.private.key", value);
		else if ("keystorePass".equals(key))
			System.setProperty("jeebox.pass.phrase", value);
	}

	// Built-in types are matched by the module prefix, ignoring case. Any other prefix needs a
	// "class" setting. Returns true only when an AbstractAgent is configured and added; timers,
	// threads and failures return false.
	private boolean startModule(String name, String type, Properties p) {
		System.err.println("Configuring agent '"+name+"'");
		AbstractAgent agent = null;
		if ("http-snd".equalsIgnoreCase(type))
			agent = new HttpSender();
		else if ("http-rcv".equalsIgnoreCase(type))
			agent = new HttpReceiver();
		else if ("ftp-snd".equalsIgnoreCase(type))
			agent = new FtpSender();
		else if ("ftp-rcv".equalsIgnoreCase(type))
			agent = new FtpReceiver();
		else if ("smb-snd".equalsIgnoreCase(type))
			agent = new SmbSender();
		else if ("smb-rcv".equalsIgnoreCase(type))
			agent = new SmbReceiver();
		else if ("mllp".equalsIgnoreCase(type))
			agent = new Mllp2Http();
		else if ("tcp-snd".equalsIgnoreCase(type))
			agent = new TcpSender();
		else {
			String clazz=null;
			Object object = null;
			try {
				clazz = (String)p.remove("class");
				if (!StringUtility.isEmpty(clazz)) {
					// A class name with no dot is resolved in the zenvizo.hub package.
					if (clazz.indexOf('.')==-1)
						clazz="zenvizo.hub."+clazz;
					object = Class.forName(clazz).newInstance();
					// An AbstractAgent instance falls through to the common setup after this
					// block.
					if (object instanceof AbstractAgent) {
						agent = (AbstractAgent)object;
					} else if (object instanceof TimerTask){
						// The timer.* and disabled settings are removed before BeanProperties
						// runs, so only bean settings are applied to the task.
						TimerTask task = (TimerTask) object;
						if (!"true".equals(p.remove("disabled"))) {
							String tdate = (String) p.remove("timer.date");
							String tperiod = (String) p.remove("timer.period");
							String tdelay = (String) p.remove("timer.delay");
							if (StringUtility.isEmpty(tdate) && StringUtility.isEmpty(tperiod) && StringUtility.isEmpty(tdelay)) {
								System.err.println("WARN: Timer "+name+" should define at least one of timer.date / timer.period / timer.delay - skipped...");
								return false;
							}
							BeanProperties.setProperties(p, task, false);
							try {
								Timer timer = new Timer();
								// Three date formats are accepted: "HH:mm" (5 chars), "HH:mm:ss"
								// (8 chars), and otherwise "yyyy/MM/dd HH:mm:ss". Example: "02:30"
								// read at 10:00 gives today 02:30, which has passed, so the run
								// moves one day forward to tomorrow 02:30.
								if (!StringUtility.isEmpty(tdate)) { // absolute date
									Date date = null;
									if (tdate.length()==5 && tdate.contains(":")) {
										Calendar cal=Calendar.getInstance();
										cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tdate.substring(0,2)));
										cal.set(Calendar.MINUTE, Integer.parseInt(tdate.substring(3,5)));
										cal.set(Calendar.SECOND, 0);
										cal.set(Calendar.MILLISECOND, 0);
										Date now = new Date();
										if (now.after(cal.getTime())) // time elapsed, try tomorrow
											cal.add(Calendar.DAY_OF_WEEK, 1);
										date = cal.getTime();
									} else if (tdate.length()==8 && tdate.contains(":")) {
										Calendar cal=Calendar.getInstance();
										cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tdate.substring(0,2)));
										cal.set(Calendar.MINUTE, Integer.parseInt(tdate.substring(3,5)));
										cal.set(Calendar.SECOND, Integer.parseInt(tdate.substring(6,8)));
										cal.set(Calendar.MILLISECOND, 0);
										Date now = new Date();
										if (now.after(cal.getTime())) // time elapsed, try tomorrow
											cal.add(Calendar.DAY_OF_WEEK, 1);
										date = cal.getTime();										
									} else {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
										date = sdf.parse(tdate);
									}
									if (!StringUtility.isEmpty(tperiod)) {
										// DateUtil.getDuration turns the period text into
										// milliseconds, and the task then repeats from the first
										// date at that fixed interval.
										long period = DateUtil.getDuration(tperiod);
										timer.schedule(task, date, period);
										System.err.println("Timer "+name+" will be scheduled at "+date+" and every "+tperiod);
									} else {
										timer.schedule(task, date);
										System.err.println("Timer "+name+" will be scheduled at "+date+" once");
									} 
								} else { // delay + optional period
									// When neither a date nor a delay is set but a period is, the
									// first run comes 60 seconds after startup.
									if (StringUtility.isEmpty(tdelay))
										tdelay="60s";
									long delay = DateUtil.getDuration(tdelay);
									if (!StringUtility.isEmpty(tperiod)) {
										long period = DateUtil.getDuration(tperiod);
										timer.schedule(task, delay, period);
										System.err.println("Timer "+name+" will be scheduled in "+tdelay+" and every "+tperiod);
									} else {
										timer.schedule(task, delay);
										System.err.println("Timer "+name+" will be scheduled in "+tdelay+" once");
									} 
								}
								timers.add(timer);
							} catch (Exception e) {
								System.err.println("ERROR: launching timer "+name+" - skipped");
								e.printStackTrace();
							}
						} else {
							System.err.println("WARN: Timer "+name+" is disabled - skipped...");
						}
						// Returns false for scheduled and disabled timers alike, so timer modules
						// are never counted or added to the agent list.
						return false;
					} else if (object instanceof Thread) {
						Thread thread = (Thread) object;
						// The thread is named from its "name" setting, or the module prefix when
						// that is missing. It is configured even when disabled, but only started
						// and tracked when not disabled.
						String tname = (String)p.remove("name");
						if (StringUtility.isEmpty(tname))
							tname=type;
						BeanProperties.setProperties(p, thread, false);
						thread.setName(tname);
						if (!"true".equals(p.remove("disabled"))) {
							thread.start();
							threads.add(thread);
						} else {
							System.err.println("WARN: Thread "+thread.getName()+" is disabled - skipped...");
						}
						return false; 
					} else {
						// An object of any other type is dropped, and the null check below reports
						// it as unsupported.
						object = null;
						System.err.println("ERROR: agent class does not extends Thread : ["+clazz+"] - skipped");
					}
				}
			} catch (Throwable t) {
				System.err.println("ERROR: can't instantiate agent ["+clazz+"] - skipped");
				t.printStackTrace();
			}
			// Reached with a null agent when "class" is empty, instantiation threw, or the class
			// had the wrong type.
			if (agent==null) {
				System.err.println("ERROR: unsupported agent class : ["+clazz+"] - skipped");
				return false;
			}
		}
		try {
			// The "name" setting is removed so the agent's properties no longer carry it; when it
			// is non-empty it also overrides the name passed in.
			String n = (String)p.remove("name");
			if (!StringUtility.isEmpty(n))
				name=n;
		} catch (Exception e) {}
		// Setup runs in this order: parent, name, daemon flag, properties, configure, initialize.
		// The agent is only started later by run(), and the daemon flag means agent threads alone
		// do not keep the JVM running.
		agent.setParent(this);
		agent.setName(name);		
		agent.setDaemon(true);
		agent.setProperties(p);
		agent.configure();
		agent.initialize();
		agents.add(agent);
		return true;
	}

	public void displayStartMessage() {
		System.err.println("     _           _               _   _       _     ");
		System.err.println("    | | ___  ___| |__   _____  _| | | |_   _| |__  ");
		System.err.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\ \\/ / |_| | | | | '_ \\ ");
		System.err.println("| |_| |  __/  __/ |_) | (_) >  <|  _  | |_| | |_) |");
		System.err.println(" \\___/ \\___|\\___|_.__/ \\___/_/\\_\\_| |_|\\__,_|_.__/ ");
		System.err.println("                                                   ");
	}

	/**
	 * start SMTP Mail Transfer Agent
	 */
	private void startPostmasterMta() {
		smtpServer=general.getProperty("smtpServer");
		postmaster=general.getProperty("postmaster");
		postmasterFrom=general.getProperty("postmasterFrom");
		smtpHomeDirectory=general.getProperty("smtpHomeDirectory");
		System.err.println("startMta");
		if (mta != null) {
			System.err.println("stopping mta "+mta.hashCode()+"...");
			mta.stopServer();
            synchronized (mta) {
                mta.notifyAll(); // wake up waiting thread
            }
			try { Thread.sleep(500); } catch (InterruptedException e) {}
		}
		mta = new SmtpClient("MTA");
		mta.setMtaAgentMode(true);
		mta.setSilentScan(true);
		mta.setIgnoreQuitResponseError(true);
		mta.setSendMailerDaemonOnError(true);
		mta.setPostmasterMtaServer(smtpServer);
		mta.setPostmaster(postmaster);
		mta.setPostmasterFrom(postmasterFrom);
		mta.setMaxDeliveryDelay("30m");
		mta.setJamWarningPoint(10);
		mta.setJamWarningPointAlertInterval("1h");
		mta.setJamWarningPointScanPeriod("4h");
		// smtpServer is first read as a URL: port 25 when none or zero is given, an optional user
		// and password, and "tls" or "ssl" protocols select the security mode; anything else means
		// no security.
		String mtaServer = smtpServer;
		try {
			URLParser parser = new URLParser(mtaServer);
			mta.setSmtpHost(parser.getHost());
			mta.setSmtpPort((parser.getPort()<=0)?25:parser.getPort());
			if (!StringUtility.isEmpty(parser.getUser()))
				mta.setSmtpUser(parser.getUser());
			if (!StringUtility.isEmpty(parser.getPassword())) {
				String pass = parser.getPassword();
				// The decrypted text is used only when it starts with the same marker prefix,
				// which is then stripped; otherwise the configured password is used as written.
				try { // decrypt if possible
					String x = Cipher.decrypt("WL", pass);
					if (x.startsWith("WL"))
						pass=x.substring(2);
				} catch (Exception e) {}
				mta.setSmtpPassword(pass);
			}
			if ("tls".equals(parser.getProtocol()))
				mta.setSecurity(SmtpClient.SECURITY_TLS);
			else if ("ssl".equals(parser.getProtocol()))
				mta.setSecurity(SmtpClient.SECURITY_SSL);
			else
				mta.setSecurity(SmtpClient.SECURITY_NONE);
			mta.setSslSocketFactory("-");
		} catch (Exception e) {
			// Used when the URL parser throws: a plain "host:port" or a bare host with port 25.
			try {
				int sep = mtaServer.indexOf(':');
				if (sep==-1) {
					mta.setSmtpHost(mtaServer);
					mta.setSmtpPort(25);
				} else {
					mta.setSmtpHost(mtaServer.substring(0, sep));
					mta.setSmtpPort(Integer.parseInt(mtaServer.substring(sep+1)));
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// Mail is spooled in a send_dir folder under smtpHomeDirectory, which defaults to SMTP
		// under zenvizo.home. Both directories are created if missing.
		if (StringUtility.isEmpty(smtpHomeDirectory))
			smtpHomeDirectory="${zenvizo.home}${/}SMTP";
		File homedir = new File(StringUtility.parseSystemProperty(smtpHomeDirectory));
		if (!homedir.exists())
			homedir.mkdirs();
		File dir = new File(homedir,"send_dir");
		dir.mkdirs();
		mta.setDirectory(dir);
		System.err.println("starting MTA "+mta.hashCode());
		mta.start();
		// error / warning notifications checked every minute
		Timer timer = new Timer();
		ErrorSender task = new ErrorSender();
		// The first run is aligned to the next whole minute: started at 10:15:42.300, it first
		// runs at 10:16:00.000 and then every 60000 ms.
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		timer.schedule(task, cal.getTime(), 60000);
	}
	
	/**
	 * send message to postmaster mail
	 * @param text
	 */
	public void sendPostmaster(String subject, String text) {
		// Does nothing until startPostmasterMta has created the MTA, so notifications are silently
		// dropped when no smtpServer is configured.
		if (mta==null)
			return;
		File tmp = null;
		try {
			tmp = File.createTempFile("postmaster_", ".eml");
			MailMessage mm = new MailMessage();
			mm.setMessageId("<"+UUID.randomUUID().toString()+">");
			if (!StringUtility.isEmpty(postmasterFrom))
				mm.setFromAddress(postmasterFrom);
			mm.setToAddress(postmaster);
			mm.setDate(new Date());
			if (StringUtility.isEmpty(subject))
				subject="Notification Jeebox-Hub";
			mm.setSubject(subject);
			StringBuilder sb = new StringBuilder("Bonjour,\n\n");
			sb.append(text);
			sb.append("\n\nCordialement,\nLe Jeebox-Hub "+InetAddress.getLocalHost().getHostName());
			mm.setText(sb.toString());
			mm.setTextCharset("ISO-8859-1");
			mm.writeTo(tmp);
			// The message is written to a temporary .eml file, converted to Unix line endings, and
			// queued; notifyAll then wakes the MTA thread. The temporary file is deleted in
			// finally.
			FileUtility.ToUnix(tmp, null, true);
			mta.queueMail(tmp, !StringUtility.isEmpty(postmasterFrom)?postmasterFrom:"",postmaster);
        	synchronized (mta) {
        		mta.notifyAll();
        	}
		} catch (Exception e) {
			System.err.println("error queuing postmaster mail to rcpt '"+postmaster+"'");
			e.printStackTrace();
		} finally {
			if (tmp!=null)
				tmp.delete();
		}
	}

	public void reportError(AgentError ae) {
		// Only the first report for a key is kept until ErrorSender clears the map, so repeated
		// reports of the same problem do not reset its time.
		synchronized (hubErrors) {
			if (hubErrors.get(ae.getKey())==null)
				hubErrors.put(ae.getKey(),ae);
		}
	}
	public void reportWarning(AgentError ae) {
		synchronized (hubWarning) {
			if (hubWarning.get(ae.getKey())==null)
				hubWarning.put(ae.getKey(),ae);
		}
	}

	
	public void startJdbcLogger() {
		try {
			// The driver is chosen by URL prefix: H2 or MySQL. Credentials are sent only when
			// logJdbcUser is set, with an empty password if none is given.
			String jdbcUrl = StringUtility.parseSystemProperty(general.getProperty("logJdbcUrl"));
			String driver = null;
			if (jdbcUrl.startsWith("jdbc:h2"))
				driver = "org.h2.Driver";
			else if (jdbcUrl.startsWith("jdbc:mysql"))
				driver = "org.gjt.mm.mysql.Driver";
			Class.forName(driver).newInstance();
			Properties p = new Properties();
			if (!StringUtility.isEmpty(general.getProperty("logJdbcUser"))) {
				p.put("user", general.getProperty("logJdbcUser"));
				if (!StringUtility.isEmpty(general.getProperty("logJdbcPassword")))
					p.put("password", general.getProperty("logJdbcPassword"));
				else
					p.put("password", "");
			}
			jdbcConnection = DriverManager.getConnection(jdbcUrl,p);
			DatabaseMetaData dbmd = jdbcConnection.getMetaData();
			boolean h2 = driver.indexOf("hsql")>=0 || driver.indexOf("h2")>=0;
			// The table is looked up first in upper case and then in lower case, because databases
			// store unquoted names in different cases. It is created only when neither lookup
			// finds it.
			ResultSet rs = dbmd.getTables(null, null, "JEEBOX_LOG", null);
			if (!rs.next()) {
				rs.close();
				rs = dbmd.getTables(null, null, "JEEBOX_LOG".toLowerCase(), null);
				if (!rs.next()) {
					Statement stmt = jdbcConnection.createStatement();
					StringBuilder sb = new StringBuilder("create ");
					if (h2)
						sb.append(" cached ");
					sb.append(" table JEEBOX_LOG");
					sb.append(" (CDATE TIMESTAMP, NAME varchar(64), MODULE varchar(64), FILENAME varchar(256))");
					stmt.executeUpdate(sb.toString());
					stmt.close();
					System.err.println("JDBC-logger : table JEEBOX_LOG created");
				}
			}
			rs.close();
			insertLog = jdbcConnection.prepareStatement("insert into JEEBOX_LOG (CDATE,NAME,MODULE,FILENAME) values (?,?,?,?)");
		} catch (Throwable t) {
			// On any failure both fields are closed and reset to null, which turns logJdbc into a
			// no-op.
			t.printStackTrace();
			try { if (insertLog!=null) insertLog.close(); } catch (Exception e1) {}
			try { if (jdbcConnection!=null) jdbcConnection.close(); } catch (Exception e1) {}
			jdbcConnection=null;
			insertLog=null;
		}
	}

	
	public void logJdbc(String name, String module, String f) {
		logJdbc(name, module, f, true);
	}
	// On an SQLException with retry true, it closes the connection, reruns startJdbcLogger and
	// calls itself once with retry false, so each call reconnects at most once. The whole step
	// runs under mutex, which also guards the field reassignment made during the restart.
	public void logJdbc(String name, String module, String f, boolean retry) {
		if (insertLog==null)
			return;
		synchronized (mutex) { // semaphore
			try {
				insertLog.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
				insertLog.setString(2, name);
				insertLog.setString(3, module);
				insertLog.setString(4, f);
				insertLog.executeUpdate();
			} catch (SQLException e) {
				if (retry) {
					try { if (insertLog!=null) insertLog.close(); } catch (Exception e1) {}
					try { if (jdbcConnection!=null) jdbcConnection.close(); } catch (Exception e1) {}
					startJdbcLogger(); // restart		
					logJdbc(name, module, f, false);
				}
			}
		}
	}
	public Connection getJdbcConnection() { return jdbcConnection; }
	

	// Copies the config line by line into a temporary file, trimming every line. It replaces the
	// keystoreFile and keystorePass values, appends either key if absent, and then copies the
	// result over the original file.
	private void addConfKeystore(File conf, String keystoreFile, String keystorePass) {
		BufferedReader br = null;
		PrintWriter out = null;
		File tmp = null;
		try {
			tmp = File.createTempFile("conf_", ".tmp");
			out = new PrintWriter(tmp);
			br = new BufferedReader(new FileReader(conf));
			boolean fk = false,fp=false;
			String line = br.readLine();
			while (line!=null) {
				line = line.trim();
				if (line.length()!=0 && !line.startsWith("#")) {
					int eq  = line.indexOf('=');
					if (eq<=0) { // write as passed
						out.println(line);
					} else {
						String key = line.substring(0,eq).trim();
						String value = line.substring(eq+1).trim();
						if ("keystoreFile".equals(key)) {
							fk=true;
							value=keystoreFile;
						} else if ("keystorePass".equals(key)) {
							fp=true;
							value=keystorePass;
						}
						out.println(key+"="+value);
					}
				} else {
					out.println(line);
				}
				line = br.readLine();
			}
			br.close();
			br=null;
			if (!fk) out.println("keystoreFile="+keystoreFile);
			if (!fp) out.println("keystorePass="+keystorePass);
			out.flush();out.close();out=null;
			FileUtility.CopyFile(tmp, conf);
		} catch (Exception e) {
			System.err.println("error reading properties lines from file "+conf);
			e.printStackTrace();
		} finally {
			try { if (br!=null) br.close(); } catch (Exception e) {}
			try { if (out!=null) out.close(); } catch (Exception e) {}
			if (tmp!=null) tmp.delete();
		}
	}

	
	
	
	// Runs every minute. It holds each map's lock while processing, so reportError and
	// reportWarning wait until it finishes.
	class ErrorSender extends TimerTask {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		public void run() {
			synchronized (hubErrors) {
				sendErrors();
			}
			synchronized (hubWarning) {
				sendWarnings();
			}
		}
		/**
		 * First drops entries whose agent is no longer in error. Once any remaining entry is past
		 * its time plus interval, a single mail lists all remaining entries, including ones not
		 * yet due, and the map is cleared.
		 */
		public void sendErrors() {
			if (hubErrors.size()>0) {
				System.err.println("ErrorSender check for "+hubErrors.size()+" entr"+((hubErrors.size()>1)?"ies":"y"));
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			long now = System.currentTimeMillis();
			boolean doSend=false;
			Iterator<String> it = hubErrors.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				AgentError ae = hubErrors.get(key);
				try {
					AbstractAgent agent = getModule(ae.getModule());
					if (!agent.isInError()) {
						System.err.println("-> l'agent "+agent.getName()+" n'est plus en erreur, inutile d'envoyer la notification");
						toRemove.add(key);
						continue; // dont report, solved
					}
					// Example: an error recorded at 10:00 with a 30-minute interval is mailed on
					// the first run after 10:30, if the agent is still in error then.
					if (now>ae.getTime()+ae.getInterval()) {
						doSend=true;
						System.err.println("-> la notification concernant l'agent "+agent.getName()+" va être envoyée car le délais est dépassé : "+sdf.format(new Date(ae.getTime()+ae.getInterval())));						
					} else {
						System.err.println("-> la notification concernant l'agent "+agent.getName()+" ne sera pas envoyée avant le "+sdf.format(new Date(ae.getTime()+ae.getInterval()))+" (si le problème n'est pas résolu d'ici là)");
					}
				} catch (Exception e) {
					System.err.println("error processing HubError "+key);
					e.printStackTrace();
				}
			}
			for (int i=0;i<toRemove.size();i++)
				hubErrors.remove(toRemove.get(i));
			if (!doSend)
				return;
			
			// report errors by email
			StringBuilder sb = new StringBuilder();
			sb.append(hubErrors.size()).append(" erreur");
			if (hubErrors.size()>1)
				sb.append("s sont intervenues");
			else
				sb.append(" est intervenue");
			sb.append(" dans les agents de Jeebox-Hub :\n\n\n");
			int nb = 0;
			Iterator<String> it1 = hubErrors.keySet().iterator();
			while (it1.hasNext()) {
				if (nb>0)
					sb.append("\n==========================================\n\n");
				String key = it1.next();
				AgentError he = hubErrors.get(key);
				AbstractAgent agent = getModule(he.getModule());
				// The reported time comes from the agent's own error time when the agent is found,
				// and from the report's time otherwise.
				sb.append("Erreur intervenue à ").append(sdf.format(new Date(agent!=null?agent.getTimeError():he.getTime())));
				sb.append(" dans le module ").append(he.getType()).append(":").append(he.getModule()).append(" :\n\n");
				sb.append(StringUtility.capitalize(he.getMessage()));
				if (he.getError()!=null) {
					String err = he.getError().toString();
					// For an IOException only the message is shown; other errors are shown with
					// their full toString.
					if (he.getError() instanceof IOException)
						err=he.getError().getMessage();
					sb.append("\n\nCause : ").append(err).append("\n\n");
				}
				nb++;
			}
			sendPostmaster("Erreur Jeebox-Hub", sb.toString());
			System.err.println("-> mail de notification envoyée");
			hubErrors.clear();
		}
		/**
		 * Same flow as sendErrors, applied to the warning map: it also tests isInError to drop
		 * warnings that are resolved, and the mail has no cause section.
		 */
		public void sendWarnings() {
			if (hubWarning.size()>0) {
				System.err.println("WarningSender check for "+hubWarning.size()+" entr"+((hubWarning.size()>1)?"ies":"y"));
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			long now = System.currentTimeMillis();
			boolean doSend=false;
			Iterator<String> it = hubWarning.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				AgentError ae = hubWarning.get(key);
				try {
					AbstractAgent agent = getModule(ae.getModule());
					if (!agent.isInError()) {
						System.err.println("-> l'agent "+agent.getName()+" n'est plus en avertissement, inutile d'envoyer la notification");
						toRemove.add(key);
						continue; // dont report, solved
					}
					if (now>ae.getTime()+ae.getInterval()) {
						doSend=true;
						System.err.println("-> la notification concernant l'agent "+agent.getName()+" va être envoyée car le délais est dépassé : "+sdf.format(new Date(ae.getTime()+ae.getInterval())));						
					} else {
						System.err.println("-> la notification concernant l'agent "+agent.getName()+" ne sera pas envoyée avant le "+sdf.format(new Date(ae.getTime()+ae.getInterval()))+" (si le problème n'est pas résolu d'ici là)");
					}
				} catch (Exception e) {
					System.err.println("error processing HubWarning "+key);
					e.printStackTrace();
				}
			}
			for (int i=0;i<toRemove.size();i++)
				hubWarning.remove(toRemove.get(i));
			if (!doSend)
				return;
			
			// report warnings by email
			StringBuilder sb = new StringBuilder();
			sb.append(hubWarning.size()).append(" avertissement");
			if (hubWarning.size()>1)
				sb.append("s sont intervenus");
			else
				sb.append(" est intervenu");
			sb.append(" dans les agents de Jeebox-Hub :\n\n\n");
			int nb = 0;
			Iterator<String> it1 = hubWarning.keySet().iterator();
			while (it1.hasNext()) {
				if (nb>0)
					sb.append("\n==========================================\n\n");
				String key = it1.next();
				AgentError he = hubWarning.get(key);
				AbstractAgent agent = getModule(he.getModule());
				sb.append("Alerte intervenue à ").append(sdf.format(new Date(agent!=null?agent.getTimeError():he.getTime())));
				sb.append(" dans le module ").append(he.getType()).append(":").append(he.getModule()).append(" :\n\n");
				sb.append(StringUtility.capitalize(he.getMessage()));
				nb++;
			}
			sendPostmaster("Avertissement Jeebox-Hub", sb.toString());
			System.err.println("-> mail de notification envoyé");
			hubWarning.clear();
		}
	}
}
