package zenvizo.jms.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.StringUtility;

/**
 * JeeFS, the file-system JMS broker of the server: each queue is a folder (the path of its
 * QueueDefinition, or ${jeefs.home}/NAME), each topic a folder ${jeefs.home}/topics/NAME with
 * one sub-folder per subscription, each message a pair of files (see FSStore). The gateways of
 * the configuration move files between folders, servers and queues (see FSGateway).
 * ${jeefs.home} defaults to ${zenvizo.base}/jeefs.
 */
public class FSBroker
{
	static volatile FSBroker instance;

	final File home;
	final JmsServer config;
	final Map<String, FSStore> stores = new HashMap<String, FSStore>();
	final Map<String, Map<String, FSStore>> subscriptions = new HashMap<String, Map<String, FSStore>>();
	final List<FSConnection> connections = new CopyOnWriteArrayList<FSConnection>();
	final Map<String, FSGateway> gateways = new LinkedHashMap<String, FSGateway>();
	final FSConnectionFactory connectionFactory = new FSConnectionFactory();
	final FSBrokerAdmin admin = new FSBrokerAdmin(this);

	public FSBroker(JmsServer config) {
		this.config = config == null ? new JmsServer() : config;
		if (System.getProperty("jeefs.home") == null) {
			String base = System.getProperty("zenvizo.base", System.getProperty("user.dir"));
			System.setProperty("jeefs.home", new File(base, "jeefs").getAbsolutePath());
		}
		home = new File(System.getProperty("jeefs.home"));
	}

	/**
	 * a broker configured by the file conf (conf/jeefs.xml of the base folder), read by the
	 * server's loader zenvizo.util.FastObjectLoader; without the file, a broker with no queue
	 */
	public static FSBroker load(File conf) throws Exception {
		if (!conf.exists())
			return new FSBroker(new JmsServer());
		Object o = FastObjectLoader.load(conf.getAbsolutePath());
		if (!(o instanceof JmsServer))
			throw new JMSException(conf + " is not a JmsServer configuration");
		return new FSBroker((JmsServer) o);
	}

	/** the broker started in this JVM, or null */
	public static FSBroker getInstance() {
		return instance;
	}

	public JmsServer getConfig() {
		return config;
	}

	public File getHome() {
		return home;
	}

	/** creates the folders of the configured queues and makes this the broker of the JVM */
	public synchronized void start() throws JMSException {
		home.mkdirs();
		QueueDefinition [] q = config.getQueueDefinition();
		for (int i = 0; q != null && i < q.length; i++)
			getStore(new FSQueue(q[i].getName()));
		instance = this;
	}

	/** starts the gateways of the configuration */
	public void startGateways() {
		GatewayDefinition [] g = config.getGatewayDefinition();
		for (int i = 0; g != null && i < g.length; i++) {
			try {
				startGateway(g[i].getName());
			}
			catch (Exception e) {
				System.err.println("JeeFS: gateway " + g[i].getName() + " not started: " + e);
			}
		}
	}

	/** stops the gateways and closes the connections; the messages stay in their folders */
	public void stop() {
		synchronized (this) {
			for (FSGateway g : gateways.values())
				g.shutdown();
			gateways.clear();
		}
		for (FSConnection c : connections) {
			try {
				c.close();
			}
			catch (JMSException e) {
				// closing anyway
			}
		}
		synchronized (this) {
			if (instance == this)
				instance = null;
		}
	}

	public FSConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	FSConnection connect() {
		FSConnection c = new FSConnection(this);
		connections.add(c);
		return c;
	}

	public FSQueue createQueue(String name) {
		return new FSQueue(name);
	}

	public FSTopic createTopic(String name) {
		return new FSTopic(name);
	}

	File folder(FSDestination d) {
		if (d instanceof FSTopic)
			return new File(new File(home, "topics"), d.getName());
		QueueDefinition qd = config.getQueueDefinition(d.getName());
		if (qd != null && qd.getPath() != null && qd.getPath().length() > 0)
			return new File(StringUtility.parseSystemProperty(qd.getPath()));
		return new File(home, d.getName());
	}

	/** the folder of a queue */
	public synchronized FSStore getStore(FSDestination d) {
		String key = d.toURI();
		FSStore s = stores.get(key);
		if (s == null) {
			s = new FSStore(folder(d), d, d instanceof FSQueue ? config.getQueueDefinition(d.getName()) : null);
			stores.put(key, s);
		}
		return s;
	}

	/** the queue store named name, or null if the queue is not known */
	public synchronized FSStore getQueueStore(String name) {
		FSStore s = stores.get("queue:" + name);
		if (s == null && (config.getQueueDefinition(name) != null || new File(home, name).isDirectory()))
			s = getStore(new FSQueue(name));
		return s;
	}

	/** the folder of the subscription sub of topic t (null: a new subscription of one consumer) */
	synchronized FSStore subscribe(FSTopic t, String sub) {
		Map<String, FSStore> subs = subs(t);
		if (sub == null)
			sub = "tmp-" + UUID.randomUUID();
		FSStore s = subs.get(sub);
		if (s == null) {
			s = new FSStore(new File(folder(t), sub), t, null);
			subs.put(sub, s);
		}
		return s;
	}

	Map<String, FSStore> subs(FSTopic t) {
		Map<String, FSStore> subs = subscriptions.get(t.getName());
		if (subs == null) {
			subs = new HashMap<String, FSStore>();
			subscriptions.put(t.getName(), subs);
			// the durable subscriptions of previous runs
			File [] dirs = folder(t).listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (!dirs[i].isDirectory())
					continue;
				if (dirs[i].getName().startsWith("tmp-"))
					delete(dirs[i]);
				else
					subs.put(dirs[i].getName(), new FSStore(dirs[i], t, null));
			}
		}
		return subs;
	}

	/** the subscription folders that a message published on t goes to */
	synchronized List<FSStore> getSubscriptions(FSTopic t) {
		return new ArrayList<FSStore>(subs(t).values());
	}

	synchronized void unsubscribe(FSTopic t, FSStore s) {
		subs(t).values().remove(s);
		delete(s.getDirectory());
	}

	/** removes the durable subscription sub of every topic */
	synchronized void unsubscribe(String sub) {
		File [] topics = new File(home, "topics").listFiles();
		for (int i = 0; topics != null && i < topics.length; i++) {
			FSTopic t = new FSTopic(topics[i].getName());
			FSStore s = subs(t).remove(sub);
			if (s != null)
				delete(s.getDirectory());
		}
	}

	static void delete(File f) {
		File [] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			delete(l[i]);
		f.delete();
	}

	// ------------------------------------------------------------------ administration

	public FSBrokerAdmin getAdminRem() {
		return admin;
	}

	FSStore knownQueue(String name) throws JMSException {
		FSStore s = getQueueStore(name);
		if (s == null)
			throw new InvalidDestinationException("no queue " + name);
		return s;
	}

	/** delivery of the queue resumes */
	public void startDestination(String name) throws JMSException {
		knownQueue(name).setRunning(true);
	}

	/** the queue keeps its messages without delivering them until startDestination */
	public void stopDestination(String name) throws JMSException {
		knownQueue(name).setRunning(false);
	}

	public boolean isDestinationRunning(String name) {
		FSStore s = getQueueStore(name);
		return s != null && s.isRunning();
	}

	public synchronized void startGateway(String name) throws JMSException {
		FSGateway g = gateways.get(name);
		if (g != null && g.isRunning())
			return;
		GatewayDefinition gd = config.getGatewayDefinition(name);
		if (gd == null)
			throw new JMSException("no gateway " + name);
		g = new FSGateway(this, gd);
		gateways.put(name, g);
		g.start();
	}

	public synchronized void stopGateway(String name) throws JMSException {
		if (config.getGatewayDefinition(name) == null)
			throw new JMSException("no gateway " + name);
		FSGateway g = gateways.remove(name);
		if (g != null)
			g.shutdown();
	}

	public synchronized boolean isGatewayRunning(String name) throws JMSException {
		if (config.getGatewayDefinition(name) == null)
			throw new JMSException("no gateway " + name);
		FSGateway g = gateways.get(name);
		return g != null && g.isRunning();
	}
}
