package zenvizo.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.mail.Session;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import tyrex.concurrency.LockSet;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.license.server.LicenseServer;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.system.deploy.Deployer;
import zenvizo.server.system.deploy.DeploymentHomeImpl;
import zenvizo.server.system.management.ManagedObject;
import zenvizo.server.system.management.ZenvizoManagementHomeImpl;
import zenvizo.server.deploy.runtime.DomainManager;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.Hibernate;
import zenvizo.server.deploy.runtime.HibernateResource;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.log.DelegateLog;
import zenvizo.server.management.J2EEServer;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzScheduler;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.server.resource.JdbcDataSource;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.util.ClassVersion;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.superviser.SuperviserLog;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;
import zenvizo.util.ZenvizoInitialContextFactoryBuilder;

/**
 * The server: created and started once by {@link #getInstance()} from the base folder
 * ({@code -Dzenvizo.base}: {@code conf/server.xml}, {@code conf/principals.xml},
 * {@code conf/resources.xml}), it holds the server's services and hands them out to the
 * components that run inside it.
 */
@ClassVersion(date = "12/12/2026", reason = "server start from ${zenvizo.base}/conf and its services")
public class Manager
{
	private static Manager instance;

	final long startTime = System.currentTimeMillis();
	final String base;
	final String node;
	volatile boolean shuttingDown;
	PrintWriter logWriter;
	ZenvizoServer zenvizoServer;
	Principals principals;
	Resources resources;
	ZenvizoSecurityAccess securityAccess;
	ResourceBundle textResource;
	Scheduler scheduler;
	FSBroker fsBroker;
	DeployedResources deployedResources;
	DBClassLoaderManager dbClassLoaderManager;
	final DomainManager domainManager = new DomainManager();
	Object tempTableManager;
	Object dataEngine;
	boolean creatingDataEngine;
	Deployer deployer;
	DeploymentHomeImpl deploymentHome;
	ZenvizoManagementHomeImpl managementHome;
	java.rmi.registry.Registry rmiRegistry;
	AcpServer acpServer;
	final SuperviserLog superviserLog = new SuperviserLog();
	final zenvizo.manager.PoolManager poolManager = new zenvizo.manager.PoolManager();
	final Map<String, Hibernate> hibernates = new HashMap<String, Hibernate>();
	MObjectRegistration mObjectRegistration;
	final LockFactory lockFactory = new LockFactory();
	final Map<String, LockSet> lockSets = new HashMap<String, LockSet>();
	final ZenvizoAccess access = new ZenvizoAccess();
	final Map<String, JdbcDataSource> dataSources = new LinkedHashMap<String, JdbcDataSource>();
	final Map<String, ExternalConfig> externalConfigs = new LinkedHashMap<String, ExternalConfig>();
	final Map<String, Object> externals = new LinkedHashMap<String, Object>();

	Manager()
	{
		base = System.getProperty("zenvizo.base");
		if (base == null)
		{
			throw new IllegalStateException("zenvizo.base is not set");
		}
		String host;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception x)
		{
			host = "localhost";
		}
		node = host;
	}

	/**
	 * The one Manager of this JVM; the first call creates it and starts the server.
	 */
	public static synchronized Manager getInstance()
	{
		if (instance == null)
		{
			Manager mgr = new Manager();
			instance = mgr;
			try
			{
				mgr.start();
			}
			catch (RuntimeException x)
			{
				instance = null;
				throw x;
			}
			catch (Exception x)
			{
				instance = null;
				throw new IllegalStateException("server start failed: " + x, x);
			}
		}
		return instance;
	}

	/**
	 * Stops the running server and starts a new one on the same base folder.
	 */
	public static synchronized Manager restart()
	{
		if (instance != null)
		{
			instance.shutdown();
			instance = null;
		}
		return getInstance();
	}

	void start() throws Exception
	{
		File logDir = new File(base, "logs");
		logDir.mkdirs();
		logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(logDir, "zenvizo.log"), true), "UTF-8"), true);
		DelegateLog.setWriter(logWriter);

		zenvizoServer = (ZenvizoServer) readConfig("server.xml", new ZenvizoServer());
		principals = readPrincipals();
		securityAccess = new ZenvizoSecurityAccess(principals);
		File res = confFile("resources.xml");
		resources = new Resources();
		if (res.exists())
		{
			resources.load(res.getAbsolutePath());
		}
		deployedResources = new DeployedResources(resources);
		domainManager.load();
		textResource = readTextResource();
		fsBroker = FSBroker.load(confFile("jeefs.xml"));
		fsBroker.start();

		startNaming();
		deployer = new Deployer(new File(base));
		if ("ZenvizoServer".equals(Thread.currentThread().getName()))
		{
			// remote administration for the server's own start only: its exported RMI objects would
			// keep a tool's JVM up after its main
			startAdministration();
			startAcpServer();
		}
		deployer.deployAll();

		access.register("manager", this);
		BootStrap.zenvizoAccess = access;

		ExternalConfig[] ec = zenvizoServer.getExternalConfig();
		for (int i = 0; ec != null && i < ec.length; i++)
		{
			addExternal(ec[i]);
			if (ec[i].isAutoEnable() && !ec[i].isAfterStart())
			{
				startExternal(ec[i].getName());
			}
		}

		Runtime.getRuntime().addShutdownHook(new Thread("ZenvizoShutdown")
		{
			@Override
			public void run()
			{
				shutdown();
			}
		});
		// the boot threads are daemons: this one keeps the JVM up until the server is stopped
		Thread alive = new Thread("ZenvizoServer-alive")
		{
			@Override
			public void run()
			{
				synchronized (Manager.this)
				{
					while (!shuttingDown)
					{
						try
						{
							Manager.this.wait();
						}
						catch (InterruptedException x)
						{
							return;
						}
					}
				}
			}
		};
		alive.setDaemon(false);
		// only the server's own start (ZenvizoThread) keeps the JVM up: a tool whose port reaches the
		// server's services ends with its main
		if ("ZenvizoServer".equals(Thread.currentThread().getName()))
		{
			alive.start();
		}
		log("info", "manager.started", "server", getServerName());
	}

	File confFile(String name)
	{
		return new File(new File(base, "conf"), name);
	}

	/**
	 * Reads a configuration file of ${zenvizo.base}/conf into the given bean (through
	 * zenvizo.convert.XMLJava).
	 */
	Object readConfig(String name, Object bean) throws Exception
	{
		byte[] content = zenvizo.util.FileContent.getContent(confFile(name));
		return DeployDescriptor.fromXml(new String(content, "UTF-8"), bean);
	}

	Principals readPrincipals() throws Exception
	{
		File f = confFile("principals.xml");
		Principals p = new Principals();
		if (f.exists())
		{
			p.load(f.getAbsolutePath());
		}
		else
		{
			p.setPath(f.getAbsolutePath());
		}
		return p;
	}

	/** The texts of conf/text.properties (the %key% values of the processes), if present. */
	ResourceBundle readTextResource() throws Exception
	{
		File f = confFile("text.properties");
		if (!f.exists())
		{
			return new ListResourceBundle()
			{
				@Override
				protected Object[][] getContents()
				{
					return new Object[0][];
				}
			};
		}
		InputStream in = new FileInputStream(f);
		try
		{
			return new PropertyResourceBundle(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Installs the server's naming (every InitialContext of the JVM goes through
	 * zenvizo.util.ZenvizoContextFactory, which answers the server context by default) and binds
	 * the server's services and the resources of resources.xml.
	 */
	void startNaming() throws NamingException
	{
		if (System.getProperty("java.naming.factory.initial") == null)
		{
			System.setProperty("java.naming.factory.initial", InitialServerContextFactory.class.getName());
		}
		if (!NamingManager.hasInitialContextFactoryBuilder())
		{
			NamingManager.setInitialContextFactoryBuilder(new ZenvizoInitialContextFactoryBuilder());
		}
		InitialServerContext.bindGlobal("services/lockFactory", lockFactory);
		InitialServerContext.bindGlobal("services/logRecord", DelegateLog.createUserLogRecord("user", null));
		InitialServerContext.bindGlobal("UserTransaction", new ServerUserTransaction());
		JdbcResource[] jr = resources.getJdbcResource();
		for (int i = 0; jr != null && i < jr.length; i++)
		{
			JdbcSource[] js = jr[i].getJdbcSource();
			for (int j = 0; js != null && j < js.length; j++)
			{
				JdbcDataSource ds = new JdbcDataSource(jr[i], js[j]);
				dataSources.put(js[j].getJndiName(), ds);
				InitialServerContext.bindGlobal(js[j].getJndiName(), ds);
			}
		}
		for (JdbcDataSource ds : dataSources.values())
		{
			if (ds.isRepository())
			{
				// services/dataEngine is bound before the applications' beans look it up
				getDataEngine();
				break;
			}
		}
		Smtp[] smtp = resources.getSmtp();
		for (int i = 0; smtp != null && i < smtp.length; i++)
		{
			if (smtp[i].getJndiName() != null)
			{
				InitialServerContext.bindGlobal(smtp[i].getJndiName(), createMailSession(smtp[i]));
			}
		}
		InitialServerContext.bindGlobal("FSQueueConnectionFactory", fsBroker.getConnectionFactory());
		InitialServerContext.bindGlobal("FSTopicConnectionFactory", fsBroker.getConnectionFactory());
		QueueDefinition[] q = fsBroker.getConfig().getQueueDefinition();
		for (int i = 0; q != null && i < q.length; i++)
		{
			InitialServerContext.bindGlobal("jms/" + q[i].getName(), fsBroker.createQueue(q[i].getName()));
		}
		if (zenvizoServer.getLicenseConfig() != null && zenvizoServer.getLicenseConfig().getLicenseServer() != null)
		{
			InitialServerContext.bindGlobal("zenvizo/LicenseServer", LicenseServer.getLocal());
		}
	}

	/**
	 * Stops the server's services; components polling {@link #isShuttingDown()} end their work.
	 */
	public void shutdown()
	{
		// the monitor only guards the flag: the stop below waits for containers whose timers may be
		// calling this Manager's synchronized lookups
		synchronized (this)
		{
			if (shuttingDown)
			{
				return;
			}
			shuttingDown = true;
			notifyAll();
		}
		for (Object ext : externals.values())
		{
			if (ext instanceof Thread)
			{
				((Thread) ext).interrupt();
			}
		}
		if (scheduler != null)
		{
			try
			{
				scheduler.shutdown();
			}
			catch (SchedulerException x)
			{
				System.err.println("Manager.shutdown: scheduler " + x);
			}
		}
		if (deploymentHome != null)
		{
			deploymentHome.unbind();
			managementHome.unbind();
			try
			{
				java.rmi.server.UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (java.rmi.NoSuchObjectException x)
			{
				// already unexported
			}
		}
		if (acpServer != null)
		{
			try
			{
				acpServer.close();
			}
			catch (java.io.IOException x)
			{
				// already closed
			}
		}
		if (deployer != null)
		{
			deployer.undeployAll();
		}
		fsBroker.stop();
		for (JdbcDataSource ds : dataSources.values())
		{
			ds.close();
		}
		InitialServerContext.clearGlobal();
		log("info", "manager.stopped", "server", getServerName());
		if (logWriter != null)
		{
			logWriter.flush();
		}
	}

	/**
	 * Binds the administration services in the RMI registry of server.xml's rmi-object-registry
	 * (its portNumber, or the port of its url): mgmt/Deploy, the deployment service of DeployTool,
	 * and mgmt/MEJB, the management EJB of Shutdown, Ping, Admin and CommandAdmin, whose J2EEServer
	 * stops the server. Without a registry the server has no remote administration.
	 */
	void startAdministration()
	{
		if (zenvizoServer.getRmiObjectRegistry() == null)
		{
			return;
		}
		ConfigProperty[] cp = zenvizoServer.getRmiObjectRegistry().getConfigProperty();
		String port = ConfigProperty.getStringValue("portNumber", cp);
		String domain = zenvizoServer.getDomainName() != null ? zenvizoServer.getDomainName() : "zenvizo";
		try
		{
			if (port == null && ConfigProperty.getStringValue("url", cp) != null)
			{
				port = Integer.toString(new zenvizo.util.URLParser(ConfigProperty.getStringValue("url", cp)).getPort());
			}
			managementHome = new ZenvizoManagementHomeImpl(domain, this::registerApplications);
			final javax.management.ObjectName server = new javax.management.ObjectName(domain + ":j2eeType=J2EEServer,name=" + getServerName());
			final javax.management.ObjectName dom = new javax.management.ObjectName(domain + ":j2eeType=J2EEDomain,name=" + domain);
			final String[] product = zenvizo.util.Utility.getProductInfo();
			managementHome.getMBeanServer().registerMBean(new ManagedObject("Zenvizo server domain").attribute("name", () -> dom)
					.attribute("servers", () -> new javax.management.ObjectName[] { server }), dom);
			managementHome.getMBeanServer().registerMBean(new ManagedObject("Zenvizo integration server").attribute("name", () -> server)
					.attribute("serverVersion", () -> product == null ? null : product[1])
					.attribute("zenvizoBase", () -> new File(base).getAbsolutePath())
					.attribute("state", () -> shuttingDown ? 2 : 1)
					.operation("stop", () ->
					{
						new Thread("ZenvizoStop")
						{
							@Override
							public void run()
							{
								System.exit(0);
							}
						}.start();
						return null;
					}), server);
			int p = Integer.parseInt(port == null ? "1099" : port);
			rmiRegistry = java.rmi.registry.LocateRegistry.createRegistry(p);
			deployer.registry = rmiRegistry;
			deploymentHome = new DeploymentHomeImpl(deployer);
			deploymentHome.bind(p);
			managementHome.bind(p);
			InitialServerContext.bindGlobal(ZenvizoManagementHomeImpl.NAME, managementHome);
		}
		catch (Exception x)
		{
			System.err.println("Manager: no remote administration on RMI port " + port + " : " + x);
			log("error", "manager.administration-failed", "port", port);
		}
	}

	/**
	 * Starts the ACP server of server.xml's acp-server-config on its portNumber: it serves
	 * mgmt/Superviser, the supervisor's administration of ZenvizoAdmin, and mgmt/devl, the
	 * development service of DevelopmentTool. Without that config the server has no ACP server.
	 */
	void startAcpServer()
	{
		if (zenvizoServer.getAcpServerConfig() == null)
		{
			return;
		}
		String port = ConfigProperty.getStringValue("portNumber", zenvizoServer.getAcpServerConfig().getConfigProperty());
		Map<String, java.util.concurrent.Callable<Object>> services = new HashMap<String, java.util.concurrent.Callable<Object>>();
		services.put("mgmt/Superviser", zenvizo.server.system.superviser.AdminBean::new);
		services.put("mgmt/devl", zenvizo.server.system.devl.DevelopmentBean::new);
		try
		{
			Map<String, Object> env = new HashMap<String, Object>();
			if (managementHome != null) env.put("ejb/" + ZenvizoManagementHomeImpl.NAME, managementHome);
			acpServer = new AcpServer(Integer.parseInt(port == null ? "4000" : port), services, env);
			acpServer.start();
		}
		catch (Exception x)
		{
			System.err.println("Manager: no ACP server on port " + port + " : " + x);
			log("error", "manager.acp-failed", "port", port);
		}
	}

	/**
	 * Shows each application folder of apps/ as a J2EEApplication managed object named
	 * apps/&lt;folder&gt;/&lt;application&gt;, with its state (1 running, 3 stopped) and the operations
	 * stop (undeploy), start and startRecursive (deploy), and the ServerObjects; called at each
	 * management session.
	 */
	void registerApplications()
	{
		javax.management.MBeanServer mbs = managementHome.getMBeanServer();
		String domain = mbs.getDefaultDomain();
		try
		{
			for (javax.management.ObjectName on : mbs.queryNames(new javax.management.ObjectName(domain + ":j2eeType=J2EEApplication,*"), null))
			{
				mbs.unregisterMBean(on);
			}
			File[] dirs = deployer.getAppsDirectory().listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++)
			{
				final File dir = dirs[i];
				if (!new File(dir, "META-INF/zenvizo-ea.xml").exists())
				{
					continue;
				}
				String app = dir.getName();
				for (String n : deployer.list())
				{
					if (deployer.getApplication(n).getDirectory().getAbsoluteFile().equals(dir.getAbsoluteFile()))
					{
						app = n;
					}
				}
				final String name = app;
				final javax.management.ObjectName on = new javax.management.ObjectName(domain + ":j2eeType=J2EEApplication,name="
						+ "apps/" + dir.getName() + "/" + name + ",J2EEServer=" + getServerName());
				java.util.concurrent.Callable<Object> start = () -> deployer.deploy(dir).getName();
				mbs.registerMBean(new ManagedObject("application " + name).attribute("name", () -> on)
						.attribute("state", () -> deployer.getApplication(name) != null ? 1 : 3)
						.operation("start", start).operation("startRecursive", start)
						.operation("stop", () -> deployer.undeploy(name)), on);
			}
			new ServerObjects(this, mbs).register();
		}
		catch (javax.management.JMException x)
		{
			System.err.println("Manager: applications not shown : " + x);
		}
	}

	void log(String level, String code, String field, String value)
	{
		LogRecord rec = new LogRecord();
		rec.fill(level, code);
		if (field != null && value != null)
		{
			rec.addField(field, value);
		}
		logWriter.print(rec);
		logWriter.flush();
	}

	public void displayStartupLogo()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		String line = "=================================================================";
		sb.append(line).append('\n');
		sb.append("  Zenvizo integration server ").append(getServerName()).append(" started").append('\n');
		sb.append("  node        : ").append(node).append('\n');
		sb.append("  base        : ").append(new File(base).getAbsolutePath()).append('\n');
		sb.append("  java        : ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vm.name")).append(")\n");
		sb.append("  resources   : ").append(dataSources.keySet()).append('\n');
		sb.append("  externals   : ").append(externals.keySet()).append('\n');
		sb.append("  apps        : ").append(java.util.Arrays.toString(deployer.list())).append('\n');
		sb.append("  jeefs       : ").append(fsBroker.getHome()).append('\n');
		sb.append("  started at  : ").append(sdf.format(new Date(startTime))).append('\n');
		sb.append(line).append('\n');
		System.out.print(sb);
		System.out.flush();
		logWriter.print(sb);
		logWriter.flush();
	}

	/** Nothing of the build runs message-driven beans yet; records that the step was reached. */
	public void postEnableJmsMDB()
	{
		log("info", "manager.jms-mdb-enabled", "jms", String.valueOf(resources.getJms() == null ? 0 : resources.getJms().length));
	}

	/** Starts the Quartz scheduler of the server. */
	public void postEnableScheduler() throws SchedulerException
	{
		getScheduler().start();
		getMObjectRegistration().getJ2EEServer().setQuartzScheduler(new QuartzScheduler(scheduler));
	}

	/** Starts the external systems of server.xml that start after the server. */
	public void postEnableExternal() throws Exception
	{
		for (ExternalConfig ec : externalConfigs.values())
		{
			if (ec.isAutoEnable() && ec.isAfterStart() && !externals.containsKey(ec.getName()))
			{
				startExternal(ec.getName());
			}
		}
	}

	/** Starts the JeeFS gateways of conf/jeefs.xml. */
	public void postEnableGW()
	{
		fsBroker.startGateways();
		log("info", "manager.gateways-enabled", "server", getServerName());
	}

	/** The JeeFS broker of the server (conf/jeefs.xml). */
	public FSBroker getFsBroker()
	{
		return fsBroker;
	}

	/**
	 * Starts the supervisor's view of the processes' log ("user" log of services/logRecord, where
	 * the processes write their processExecuted records).
	 */
	public void postEnableSupervisor()
	{
		superviserLog.setName("superviser");
		DelegateLog.getLog("user").register(superviserLog);
		superviserLog.start();
		log("info", "manager.supervisor-enabled", "server", getServerName());
	}

	public SuperviserLog getSuperviserLog()
	{
		return superviserLog;
	}

	public ZenvizoServer getZenvizoServer()
	{
		return zenvizoServer;
	}

	public String getServerName()
	{
		return zenvizoServer == null || zenvizoServer.getName() == null ? node : zenvizoServer.getName();
	}

	public long getStartTime()
	{
		return startTime;
	}

	/** The host name of the machine the server runs on. */
	public String getNode()
	{
		return node;
	}

	/**
	 * The URL prefix of the server for a protocol ("rmi", "jrmp", "acp"), e.g.
	 * {@code rmi://host:1099/}: the port is the portNumber property of the protocol's config in
	 * server.xml.
	 */
	public String getUid(String protocol)
	{
		ConfigProperty[] cp = null;
		if ("rmi".equals(protocol) && zenvizoServer.getRmiObjectRegistry() != null)
		{
			cp = zenvizoServer.getRmiObjectRegistry().getConfigProperty();
		}
		else if ("jrmp".equals(protocol) && zenvizoServer.getJrmpServerConfig() != null)
		{
			cp = zenvizoServer.getJrmpServerConfig().getConfigProperty();
		}
		else if ("acp".equals(protocol) && zenvizoServer.getAcpServerConfig() != null)
		{
			cp = zenvizoServer.getAcpServerConfig().getConfigProperty();
		}
		String port = ConfigProperty.getStringValue("portNumber", cp);
		StringBuilder sb = new StringBuilder(protocol).append("://").append(node);
		if (port != null)
		{
			sb.append(':').append(port);
		}
		return sb.append('/').toString();
	}

	/** The JNDI name of the licence server this server runs, or null if it runs none. */
	public String getLicenseServerUrl()
	{
		if (zenvizoServer.getLicenseConfig() == null || zenvizoServer.getLicenseConfig().getLicenseServer() == null)
		{
			return null;
		}
		return "zenvizo/LicenseServer";
	}

	public ResourceBundle getTextResource()
	{
		return textResource;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	/** The server's log file ({@code ${zenvizo.base}/logs/zenvizo.log}). */
	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	/** A new record for the server's log, to be printed on {@link #getLogWriter()}. */
	public LogRecord getLogRecord()
	{
		return new LogRecord();
	}

	public Principals getPrincipals()
	{
		return principals;
	}

	/** Reads conf/principals.xml again. */
	public synchronized void reloadPrincipals()
	{
		try
		{
			principals = readPrincipals();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("principals.xml: " + e, e);
		}
		securityAccess.setPrincipals(principals);
	}

	public ZenvizoSecurityAccess getZenvizoSecurityAccess()
	{
		return securityAccess;
	}

	public Resources getResources()
	{
		return resources;
	}

	/** The resources of resources.xml, found by type and name for the running components. */
	public DeployedResources getDeployedResources()
	{
		return deployedResources;
	}

	/**
	 * The loader of the classes kept in the repository database (transformers, mapplets of the
	 * data engine); without repository database, it loads from the server's class path only.
	 */
	public synchronized DBClassLoaderManager getDBClassLoaderManager()
	{
		if (dbClassLoaderManager == null)
		{
			Connection c = null;
			try
			{
				c = getConnection();
			}
			catch (SQLException x)
			{
				log("warning", "manager.no-repository", "error", x.getMessage());
			}
			dbClassLoaderManager = new DBClassLoaderManager(c);
		}
		return dbClassLoaderManager;
	}

	/**
	 * The local home bound under the name in the server naming, for a client of this JVM
	 * (zenvizo.client.ClientContext, protocol "local", through {@link ZenvizoAccess}) whose user
	 * and password pass the server's login.
	 */
	public Object lookupLocalEjb(String name, String user, String password) throws NamingException
	{
		if (!securityAccess.login(user, password))
		{
			throw new javax.naming.NoPermissionException("login refused for user " + user);
		}
		return new InitialServerContext().lookup(name);
	}

	/**
	 * The manager of the server's in-memory tables (a zenvizo.process.NotificationChecker: when
	 * each notification last fired, the settings of the destinations).
	 */
	public synchronized Object getTempTableManager()
	{
		if (tempTableManager == null)
		{
			tempTableManager = new zenvizo.process.NotificationChecker();
		}
		return tempTableManager;
	}

	/**
	 * The server's data engine (a zenvizo.record.DataEngineImpl on the repository database),
	 * created on first use and bound as services/dataEngine.
	 */
	public synchronized Object getDataEngine()
	{
		if (dataEngine == null)
		{
			DataSource repository = null;
			for (JdbcDataSource ds : dataSources.values())
			{
				if (ds.isRepository())
				{
					repository = ds;
					break;
				}
			}
			if (repository == null)
			{
				throw new IllegalStateException("no repository JDBC resource in resources.xml");
			}
			if (creatingDataEngine)
			{
				// the engine's own start asks for it (DomMessageManager.setMap): not there yet
				return null;
			}
			creatingDataEngine = true;
			try
			{
				dataEngine = new zenvizo.record.DataEngineImpl(repository, false);
			}
			finally
			{
				creatingDataEngine = false;
			}
			InitialServerContext.bindGlobal("services/dataEngine", dataEngine);
		}
		return dataEngine;
	}

	/** The resources managed for the execution running in the current thread, or null. */
	public zenvizo.manager.ExecutionThreadContext getExecutionThreadContext()
	{
		return poolManager.getExecutionThreadContext();
	}

	/** The customer domains of conf/domains and their SSH domain proxies. */
	public DomainManager getDomainManager()
	{
		return domainManager;
	}

	/** True if conf/domains holds a customer domain named "default". */
	public boolean hasDefaultCustomerDomain()
	{
		return domainManager.getCustomerDomain("default") != null;
	}

	/**
	 * The Hibernate configuration of the hibernate-resource of resources.xml whose key is id (a
	 * process, or application/port), else of a deployed bean's resource reference: its mapping
	 * folder and the driver of its JDBC resource; null if there is none.
	 */
	public synchronized Hibernate getHibernate(String id)
	{
		Hibernate h = hibernates.get(id);
		if (h == null)
		{
			HibernateResource hr = hibernateResource(id);
			if (hr == null)
			{
				return null;
			}
			h = new Hibernate();
			h.addPath(StringUtility.parseSystemProperty(hr.getConfigPath()));
			h.addId(id);
			JdbcDataSource ds = dataSources.get(hr.getJndiName());
			if (ds != null)
			{
				h.setDriver(ds.getDriver());
			}
			hibernates.put(id, h);
		}
		return h;
	}

	/** A Hibernate session of the process on a connection of its hibernate-resource's database. */
	public HibernateSessionProxy getHibernateSession(String processName) throws Exception
	{
		Hibernate h = getHibernate(processName);
		if (h == null)
		{
			throw new IllegalArgumentException("no hibernate-resource " + processName + " in resources.xml");
		}
		return h.getSession(getConnection(hibernateResource(processName).getJndiName()));
	}

	HibernateResource hibernateResource(String id)
	{
		HibernateResource hr = resources.getHibernateResource(id);
		return hr != null || deployer == null ? hr : deployer.hibernateResources.get(id);
	}

	/** A connection of the JDBC resource bound under the JNDI name. */
	public Connection getConnection(String jndiName) throws SQLException
	{
		Object ds;
		try
		{
			ds = new InitialServerContext().lookup(jndiName);
		}
		catch (NamingException x)
		{
			throw new SQLException("no JDBC resource " + jndiName + ": " + x.getMessage());
		}
		return ((DataSource) ds).getConnection();
	}

	/** A connection of the server's repository database (the jdbc-source marked repository). */
	public Connection getConnection() throws SQLException
	{
		for (JdbcDataSource ds : dataSources.values())
		{
			if (ds.isRepository())
			{
				return ds.getConnection();
			}
		}
		throw new SQLException("no repository JDBC resource in resources.xml");
	}

	/** A connection of the process (BPM) repository (the jdbc-source marked bpm-repository). */
	public Connection getBpmConnection() throws SQLException
	{
		for (JdbcDataSource ds : dataSources.values())
		{
			if (ds.isBpmRepository())
			{
				return ds.getConnection();
			}
		}
		return getConnection();
	}

	/** The mail session of the first SMTP resource. */
	public Session getMailSession()
	{
		Smtp[] smtp = resources.getSmtp();
		if (smtp == null || smtp.length == 0)
		{
			throw new IllegalStateException("no smtp resource in resources.xml");
		}
		return createMailSession(smtp[0]);
	}

	/** The mail session of the SMTP resource of that name, or of the first one if none has it. */
	public Session getMailSession(String name)
	{
		Smtp[] smtp = resources.getSmtp();
		for (int i = 0; smtp != null && i < smtp.length; i++)
		{
			if (name.equals(smtp[i].getName()))
			{
				return createMailSession(smtp[i]);
			}
		}
		return getMailSession();
	}

	Session createMailSession(Smtp smtp)
	{
		Properties p = new Properties();
		p.setProperty("mail.transport.protocol", "smtp");
		p.setProperty("mail.smtp.host", smtp.getHost());
		if (smtp.getPort() > 0)
		{
			p.setProperty("mail.smtp.port", Integer.toString(smtp.getPort()));
		}
		if (smtp.getTimeout() > 0)
		{
			p.setProperty("mail.smtp.timeout", Integer.toString(smtp.getTimeout()));
		}
		if (smtp.getDefaultSender() != null)
		{
			p.setProperty("mail.from", smtp.getDefaultSender());
		}
		ContainerAuthenticator auth = null;
		if (smtp.getUser() != null)
		{
			p.setProperty("mail.smtp.auth", "true");
			p.setProperty("mail.smtp.user", smtp.getUser());
			auth = new ContainerAuthenticator(smtp.getUser(), smtp.getPassword());
		}
		return Session.getInstance(p, auth);
	}

	/** The server's Quartz scheduler, from conf/quartz.properties if present. */
	public synchronized Scheduler getScheduler() throws SchedulerException
	{
		if (scheduler == null)
		{
			File f = confFile("quartz.properties");
			StdSchedulerFactory factory = f.exists() ? new StdSchedulerFactory(f.getAbsolutePath()) : new StdSchedulerFactory();
			scheduler = factory.getScheduler();
		}
		return scheduler;
	}

	public synchronized MObjectRegistration getMObjectRegistration()
	{
		if (mObjectRegistration == null)
		{
			mObjectRegistration = new MObjectRegistration(new J2EEServer(getServerName()));
		}
		return mObjectRegistration;
	}

	/** Registers an external system (server.xml's external-config) without starting it. */
	public synchronized void addExternal(ExternalConfig ec)
	{
		externalConfigs.put(ec.getName(), ec);
	}

	/**
	 * Starts the external system of that name: its implementation is created, its properties set
	 * through its setters, and it is started if it is a thread.
	 */
	public synchronized void startExternal(String name) throws Exception
	{
		ExternalConfig ec = externalConfigs.get(name);
		if (ec == null)
		{
			throw new IllegalArgumentException("no external system " + name);
		}
		Object ext = Class.forName(ec.getImplementation(), true, Thread.currentThread().getContextClassLoader()).newInstance();
		ConfigProperty.configure(ext, ec.getConfigProperty(), true);
		if (ext instanceof Thread)
		{
			((Thread) ext).start();
		}
		if (ext instanceof zenvizo.rest.Server)
		{
			zenvizo.bsup.rest.LifeCycleManager.register(name, (zenvizo.rest.Server) ext);
		}
		externals.put(name, ext);
		log("info", "manager.external-started", "name", name);
	}

	public synchronized boolean isExternalSystemStarted(String name)
	{
		Object ext = externals.get(name);
		return ext != null && (!(ext instanceof Thread) || ((Thread) ext).isAlive());
	}

	/** The started external systems that are threads. */
	public synchronized ArrayList<Thread> getExternalSystemThread()
	{
		ArrayList<Thread> list = new ArrayList<Thread>();
		for (Object ext : externals.values())
		{
			if (ext instanceof Thread)
			{
				list.add((Thread) ext);
			}
		}
		return list;
	}

	/** The first started external system of that type, or null. */
	public synchronized Object getExternalSystemThread(Class<?> type)
	{
		for (Object ext : externals.values())
		{
			if (type.isInstance(ext))
			{
				return ext;
			}
		}
		return null;
	}

	/** The lock of the given name, shared by all its callers. */
	public LockSet getLock(String name)
	{
		synchronized (lockSets)
		{
			LockSet lock = lockSets.get(name);
			if (lock == null)
			{
				lock = new LockSet();
				lockSets.put(name, lock);
			}
			return lock;
		}
	}
}
