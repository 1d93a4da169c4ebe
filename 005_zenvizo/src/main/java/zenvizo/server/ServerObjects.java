package zenvizo.server;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.quartz.Calendar;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

import zenvizo.connector.manager.ConnectionPool;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.resource.JdbcDataSource;
import zenvizo.server.system.deploy.Deployer;
import zenvizo.server.system.management.BeanInstance;
import zenvizo.server.system.management.ManagedObject;
import zenvizo.server.system.management.RAConnection;

/**
 * The managed objects of what the running server holds, besides its domain, server and
 * applications: the EJB modules and beans of the deployed applications, their resource adapters
 * with the connection factories they bound, their web modules, the JDBC resources of
 * resources.xml with their data sources, the JeeFS queues, the server's Quartz scheduler with its
 * groups, jobs, triggers and calendars. Registered again at each
 * management session, so that they follow deployments and undeployments.
 */
class ServerObjects
{
	static final String[] TYPES = { "EJBModule", "StatelessSessionBean", "StatefulSessionBean", "MessageDrivenBean", "ResourceAdapterModule",
			"ResourceAdapter", "JCAConnectionFactory", "WarModule", "JDBCResource",
			"JDBCDataSource", "JMSResource", "QuartzScheduler", "QuartzJobGroup", "QuartzJob", "QuartzTriggerGroup", "QuartzTrigger",
			"QuartzCalendar" };

	final Manager manager;
	final MBeanServer mbs;
	final String domain;
	final String server;

	ServerObjects(Manager manager, MBeanServer mbs)
	{
		this.manager = manager;
		this.mbs = mbs;
		this.domain = mbs.getDefaultDomain();
		this.server = manager.getServerName();
	}

	void register() throws JMException
	{
		for (String t : TYPES)
		{
			for (ObjectName on : mbs.queryNames(new ObjectName(domain + ":j2eeType=" + t + ",*"), null))
			{
				mbs.unregisterMBean(on);
			}
		}
		for (String n : manager.deployer.list())
		{
			Deployer.Application app = manager.deployer.getApplication(n);
			if (app != null) registerModules(app);
			if (app != null) registerConnectors(app);
			if (app != null && new File(app.getDirectory(), "webapps/WEB-INF/web.xml").exists())
			{
				final ObjectName on = name("WarModule", "webapps", "J2EEApplication=" + quote(app.getName()));
				mbs.registerMBean(new ManagedObject("web module of " + app.getName()).attribute("name", () -> on).attribute("state", () -> 1), on);
			}
		}
		registerJdbc();
		registerJms();
		if (manager.scheduler != null) registerQuartz(manager.scheduler);
	}

	/** The Quartz scheduler of the server, its job and trigger groups, jobs, triggers and calendars. */
	void registerQuartz(final Scheduler scheduler) throws JMException
	{
		try
		{
			final ObjectName on = name("QuartzScheduler", scheduler.getSchedulerName(), null);
			final List<ObjectName> jobGroups = new ArrayList<ObjectName>(), triggerGroups = new ArrayList<ObjectName>();
			for (final String group : scheduler.getJobGroupNames())
			{
				final ObjectName gn = name("QuartzJobGroup", group, null);
				final List<ObjectName> jobs = new ArrayList<ObjectName>();
				for (final String job : scheduler.getJobNames(group))
				{
					final ObjectName jn = name("QuartzJob", job, "QuartzJobGroup=" + quote(group));
					JobDetail jd = scheduler.getJobDetail(job, group);
					mbs.registerMBean(new ManagedObject(jd == null || jd.getDescription() == null ? "job " + job : jd.getDescription())
							.attribute("name", () -> jn)
							.attribute("state", () -> scheduler.isShutdown() || scheduler.isInStandbyMode() ? 3 : 1), jn);
					jobs.add(jn);
				}
				mbs.registerMBean(new ManagedObject("job group " + group).attribute("name", () -> gn)
						.attribute("state", () -> scheduler.isShutdown() || scheduler.isInStandbyMode() ? 3 : 1)
						.attribute("jobs", () -> jobs.toArray(new ObjectName[jobs.size()])), gn);
				jobGroups.add(gn);
			}
			for (final String group : scheduler.getTriggerGroupNames())
			{
				final ObjectName gn = name("QuartzTriggerGroup", group, null);
				final List<ObjectName> triggers = new ArrayList<ObjectName>();
				for (final String trigger : scheduler.getTriggerNames(group))
				{
					final ObjectName tn = name("QuartzTrigger", trigger, "QuartzTriggerGroup=" + quote(group));
					Trigger t = scheduler.getTrigger(trigger, group);
					mbs.registerMBean(new ManagedObject(t == null || t.getDescription() == null ? "trigger " + trigger : t.getDescription())
							.attribute("name", () -> tn)
							.attribute("job", () -> scheduler.getTrigger(trigger, group).getFullJobName())
							.attribute("nextFireTime", () -> scheduler.getTrigger(trigger, group).getNextFireTime())
							.attribute("state", () -> {
								int st = scheduler.getTriggerState(trigger, group);
								return st == Trigger.STATE_NORMAL || st == Trigger.STATE_BLOCKED ? 1 : st == Trigger.STATE_ERROR ? 4 : 3;
							}), tn);
					triggers.add(tn);
				}
				mbs.registerMBean(new ManagedObject("trigger group " + group).attribute("name", () -> gn)
						.attribute("state", () -> scheduler.getPausedTriggerGroups().contains(group) ? 3 : 1)
						.attribute("triggers", () -> triggers.toArray(new ObjectName[triggers.size()])), gn);
				triggerGroups.add(gn);
			}
			for (final String calendar : scheduler.getCalendarNames())
			{
				final ObjectName cn = name("QuartzCalendar", calendar, null);
				Calendar c = scheduler.getCalendar(calendar);
				mbs.registerMBean(new ManagedObject(c == null || c.getDescription() == null ? "calendar " + calendar : c.getDescription())
						.attribute("name", () -> cn), cn);
			}
			mbs.registerMBean(new ManagedObject("Quartz scheduler of the server").attribute("name", () -> on)
					.attribute("state", () -> scheduler.isShutdown() || scheduler.isInStandbyMode() ? 3 : 1)
					.attribute("jobGroups", () -> jobGroups.toArray(new ObjectName[jobGroups.size()]))
					.attribute("triggerGroups", () -> triggerGroups.toArray(new ObjectName[triggerGroups.size()])), on);
		}
		catch (SchedulerException x)
		{
			System.err.println("ServerObjects: scheduler not shown : " + x);
		}
	}

	/** Each JDBC resource of resources.xml and its data sources, with their connections in use. */
	void registerJdbc() throws JMException
	{
		Map<JdbcResource, List<ObjectName>> resources = new LinkedHashMap<JdbcResource, List<ObjectName>>();
		for (final JdbcDataSource ds : manager.dataSources.values())
		{
			final String resource = ds.getResource().getName() == null ? ds.getJndiName() : ds.getResource().getName();
			final ObjectName on = name("JDBCDataSource", ds.getJndiName(), "JDBCResource=" + quote(resource));
			mbs.registerMBean(new ManagedObject("data source " + ds.getJndiName() + " of " + resource)
					.attribute("name", () -> on)
					.attribute("jndiName", () -> ds.getJndiName())
					.attribute("state", () -> 1)
					.attribute("connections", () -> {
						Long[] times = ds.getOpenTimes();
						RAConnection[] c = new RAConnection[times.length];
						for (int i = 0; i < c.length; i++)
							c[i] = new RAConnection(ds.getJndiName() + "#" + (i + 1), "-", "in use", times[i]);
						return c;
					}), on);
			if (!resources.containsKey(ds.getResource())) resources.put(ds.getResource(), new ArrayList<ObjectName>());
			resources.get(ds.getResource()).add(on);
		}
		for (final Map.Entry<JdbcResource, List<ObjectName>> e : resources.entrySet())
		{
			String resource = e.getKey().getName() == null ? e.getValue().get(0).getKeyProperty("name") : e.getKey().getName();
			final ObjectName on = name("JDBCResource", resource, null);
			mbs.registerMBean(new ManagedObject(e.getKey().getDescription() == null ? "JDBC resource " + resource : e.getKey().getDescription().trim())
					.attribute("name", () -> on)
					.attribute("state", () -> 1)
					.attribute("jdbcDataSources", () -> e.getValue().toArray(new ObjectName[e.getValue().size()])), on);
		}
	}

	/** Each queue of jeefs.xml, bound as jms/&lt;name&gt;, with the messages it holds. */
	void registerJms() throws JMException
	{
		final FSBroker broker = manager.fsBroker;
		QueueDefinition[] q = broker.getConfig().getQueueDefinition();
		for (int i = 0; q != null && i < q.length; i++)
		{
			final String queue = q[i].getName();
			final ObjectName on = name("JMSResource", queue, null);
			mbs.registerMBean(new ManagedObject("JeeFS queue " + queue)
					.attribute("name", () -> on)
					.attribute("jndiName", () -> "jms/" + queue)
					.attribute("state", () -> broker.isDestinationRunning(queue) ? 1 : 3)
					.attribute("messages", () -> broker.getQueueStore(queue).size()), on);
		}
	}

	/** Each EJB module of the application and the beans of its containers. */
	void registerModules(final Deployer.Application app) throws JMException
	{
		RtEjbJar[] jars = app.getEnterpriseApplication().getRtEjbJar();
		for (int i = 0; jars != null && i < jars.length; i++)
		{
			if (!(jars[i].getJar() instanceof EjbJar)) continue;
			final EjbJar jar = (EjbJar) jars[i].getJar();
			final String module = new File(jars[i].getName()).getName();
			final List<ObjectName> beans = new ArrayList<ObjectName>();
			for (final Container c : app.getContainers())
			{
				Bean b = jar.getEjb(c.getEjbName());
				if (b == null) continue;
				String type = b instanceof MessageDriven ? "MessageDrivenBean" : b instanceof Session && !((Session) b).isStateless() ? "StatefulSessionBean"
						: b instanceof Session ? "StatelessSessionBean" : null;
				if (type == null) continue;
				final ObjectName on = name(type, c.getEjbName(), "EJBModule=" + quote(module) + ",J2EEApplication=" + quote(app.getName()));
				beans.add(on);
				mbs.registerMBean(new ManagedObject((b.getDescription() == null ? c.getEjbName() : b.getDescription()).trim())
						.attribute("name", () -> on)
						.attribute("jndiName", () -> c.getJndiName())
						.attribute("state", () -> app.getContainers().contains(c) ? 1 : 3)
						.attribute("instances", () -> instances(c)), on);
			}
			final ObjectName on = name("EJBModule", module, "J2EEApplication=" + quote(app.getName()));
			mbs.registerMBean(new ManagedObject(jar.getDescription() == null ? module : jar.getDescription().trim())
					.attribute("name", () -> on)
					.attribute("state", () -> app.getContainers().isEmpty() && !beans.isEmpty() ? 3 : 1)
					.attribute("ejbs", () -> beans.toArray(new ObjectName[beans.size()])), on);
		}
	}

	/**
	 * Each resource adapter archive of the application (ResourceAdapterModule), its adapter
	 * (ResourceAdapter) and the connection factories it bound (JCAConnectionFactory), with the
	 * connections of their pools.
	 */
	void registerConnectors(final Deployer.Application app) throws JMException
	{
		for (final Deployer.Rar rar : app.getRars())
		{
			final String parents = "J2EEApplication=" + quote(app.getName());
			final ObjectName mn = name("ResourceAdapterModule", rar.name, parents);
			final ObjectName an = name("ResourceAdapter", rar.name, "ResourceAdapterModule=" + quote(rar.name) + "," + parents);
			final List<ObjectName> factories = new ArrayList<ObjectName>();
			for (final Map.Entry<String, ConnectionPool> f : rar.factories.entrySet())
			{
				final ObjectName fn = name("JCAConnectionFactory", f.getKey(), "JCAResource=" + quote(rar.name));
				mbs.registerMBean(new ManagedObject("connection factory " + f.getKey() + " of " + rar.name)
						.attribute("name", () -> fn)
						.attribute("jndiName", () -> f.getKey())
						.attribute("state", () -> app.getRars().contains(rar) ? 1 : 3)
						.attribute("connections", () -> connections(f.getKey(), f.getValue()).toArray(new RAConnection[0])), fn);
				factories.add(fn);
			}
			String raClass = rar.connector.getResourceadapter().getResourceadapterClass();
			mbs.registerMBean(new ManagedObject(rar.adapter != null ? "resource adapter " + raClass.trim() : "resource adapter of " + rar.name)
					.attribute("name", () -> an)
					.attribute("state", () -> app.getRars().contains(rar) ? 1 : 3)
					.attribute("connectionFactories", () -> factories.toArray(new ObjectName[factories.size()]))
					.attribute("connections", () -> {
						List<RAConnection> l = new ArrayList<RAConnection>();
						for (Map.Entry<String, ConnectionPool> f : rar.factories.entrySet()) l.addAll(connections(f.getKey(), f.getValue()));
						return l.toArray(new RAConnection[l.size()]);
					}), an);
			String d = rar.connector.getDescription() != null ? rar.connector.getDescription() : rar.connector.getDisplayName();
			mbs.registerMBean(new ManagedObject(d == null ? "resource adapter archive " + rar.name : d.trim())
					.attribute("name", () -> mn)
					.attribute("state", () -> app.getRars().contains(rar) ? 1 : 3)
					.attribute("resourceAdapters", () -> new ObjectName[] { an }), mn);
		}
	}

	/** The managed connections of a factory's pool, in use or free. */
	static List<RAConnection> connections(String jndi, ConnectionPool pool)
	{
		List<RAConnection> l = new ArrayList<RAConnection>();
		int i = 0;
		for (Object[] c : pool.getConnections().values())
		{
			l.add(new RAConnection(jndi + "#" + (++i), "-", Boolean.TRUE.equals(c[1]) ? "free" : "in use", c[0] == null ? 0 : (Long) c[0]));
		}
		return l;
	}

	/** The bean of a container, busy while a call runs it. */
	static BeanInstance[] instances(Container c)
	{
		if (c.getBean() == null) return new BeanInstance[0];
		ExecutionContext ec = c.executionContext;
		String user = c.callerPrincipal == null ? "-" : c.callerPrincipal.getName();
		return new BeanInstance[] { new BeanInstance(c.objectHandler, user, ec == null ? "ready" : "busy", 0, ec == null ? 0 : ec.getStartTime()) };
	}

	ObjectName name(String type, String name, String parents) throws JMException
	{
		return new ObjectName(domain + ":j2eeType=" + type + ",name=" + quote(name) + (parents == null ? "" : "," + parents) + ",J2EEServer=" + quote(server));
	}

	/** A value as an object name takes it: quoted when it holds one of its special characters. */
	static String quote(String v)
	{
		for (char ch : ",=:\"*?\n".toCharArray())
		{
			if (v.indexOf(ch) >= 0) return ObjectName.quote(v);
		}
		return v;
	}
}
