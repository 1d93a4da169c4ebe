package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.bsup.rest.LifeCycleManager;
import zenvizo.port.admin.ZenvizoAdmin;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.log.UserLogRecord;
import zenvizo.server.security.ZenvizoSecurityAccess;
import zenvizo.util.ServerAuthenticator;

/** The services the Manager hands out after reading the example base's conf/. */
public class ManagerServicesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("zenvizo.base", ExampleBase.copy().getAbsolutePath());
		Manager.getInstance();
	}

	@Test
	public void loginWithPrincipalsOfTheBase()
	{
		ZenvizoSecurityAccess sa = Manager.getInstance().getZenvizoSecurityAccess();
		assertTrue(sa.login("operator", "operator-pass"));
		assertFalse(sa.login("operator", "admin-pass"));
		assertFalse(sa.login("nobody", "operator-pass"));
		assertEquals("[system, operators]", java.util.Arrays.toString(sa.getGroups("admin")));
	}

	/** util.ServerAuthenticator logs in through the server's security, and through the JIM_PRINCIPAL table of jdbc/jimRepository. */
	@Test
	public void serverAuthenticatorChecksThePassword() throws Exception
	{
		assertEquals("[operators]", java.util.Arrays.toString(ServerAuthenticator.zenvizoAuthenticate("operator", "operator-pass")));
		refused(() -> ServerAuthenticator.zenvizoAuthenticate("jim", "CHANGE_ME"));
		org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
		ds.setURL("jdbc:h2:mem:jim;DB_CLOSE_DELAY=-1");
		Connection c = ds.getConnection();
		c.createStatement().execute("create table JIM_PRINCIPAL(LOGIN varchar(32), PASSWORD varchar(128), AUTH_MANAGEMENT varchar(8), SURNAME varchar(64), STATUS char(1))");
		c.createStatement().execute("insert into JIM_PRINCIPAL values('bob', 'bobpw', 'S', 'agents;jim', 'V')");
		c.close();
		InitialServerContext.bindGlobal("jdbc/jimRepository", ds);
		assertEquals("[agents, jim]", java.util.Arrays.toString(ServerAuthenticator.jimAuthenticate("bob", "bobpw")));
		refused(() -> ServerAuthenticator.jimAuthenticate("bob", "wrong"));
		refused(() -> ServerAuthenticator.jimAuthenticate("jim", "CHANGE_ME"));
	}

	static void refused(java.util.concurrent.Callable<String[]> login) throws Exception
	{
		try
		{
			fail(java.util.Arrays.toString(login.call()));
		}
		catch (SecurityException e)
		{
		}
	}

	@Test
	public void jndiLookupOfTheJdbcResourceGivesAWorkingConnection() throws Exception
	{
		DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/work");
		Connection c = ds.getConnection();
		try
		{
			c.createStatement().execute("create table if not exists T_JNDI(ID int)");
			c.createStatement().execute("insert into T_JNDI values(7)");
			ResultSet rs = c.createStatement().executeQuery("select max(ID) from T_JNDI");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
		finally
		{
			c.close();
		}
	}

	/** What a sub context of the server's name space binds is found under the sub context's name. */
	@Test
	public void aSubContextBindsUnderItsOwnName() throws Exception
	{
		javax.naming.Context sub = new InitialContext().createSubcontext("java:comp/env/queues");
		sub.bind("orders", "bound");
		assertEquals("bound", new InitialContext().lookup("java:comp/env/queues/orders"));
		assertEquals("bound", sub.lookup("orders"));
	}

	/** A jeebox client's definition set by its bare name (no domain, as SshServer's "jbxupd:" may) is saved in the domain that holds it. */
	@Test
	public void proxyDefinitionSetWithoutDomainIsSavedInItsDomain() throws Exception
	{
		zenvizo.server.deploy.runtime.DomainManager dm = Manager.getInstance().getDomainManager();
		zenvizo.server.deploy.runtime.CustomerDomain cd = new zenvizo.server.deploy.runtime.CustomerDomain();
		cd.setName("clinic");
		dm.addCustomerDomain(cd);
		zenvizo.server.deploy.runtime.SshDomainProxy p = new zenvizo.server.deploy.runtime.SshDomainProxy();
		p.setName("box1");
		dm.addSshDomainProxy("clinic", p);
		assertEquals("OK", dm.setSshDomainProxyDefinition(null, "box1", "<ssh-domain-proxy><host>10.0.0.2</host></ssh-domain-proxy>"));
		zenvizo.server.deploy.runtime.DomainManager saved = new zenvizo.server.deploy.runtime.DomainManager();
		saved.setDirectory(dm.getDirectory());
		saved.load();
		assertEquals("10.0.0.2", saved.getSshDomainProxyByName("clinic", "box1").getHost());
	}

	/** The admin port, run inside the server (no host), stops and starts a gateway of jeefs.xml. */
	@Test
	public void adminPortStopsAndStartsAGateway() throws Exception
	{
		ZenvizoAdmin admin = new ZenvizoAdmin();
		admin.setHost("");
		admin.stopGateway("DROP");
		assertFalse(admin.isGatewayEnabled("DROP"));
		admin.startGateway("DROP");
		assertTrue(admin.isGatewayEnabled("DROP"));
		try
		{
			admin.isGatewayEnabled("DORP");
			fail("no gateway DORP");
		}
		catch (IllegalAccessException expected)
		{
		}
	}

	/**
	 * The server's UserTransaction begins and commits; one marked for rollback stays on the thread,
	 * refuses its commit and is rolled back.
	 */
	@Test
	public void userTransactionOfTheServer() throws Exception
	{
		UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		ut.begin();
		ut.commit();
		ut.begin();
		ut.setRollbackOnly();
		assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
		try
		{
			ut.commit();
			fail("marked for rollback");
		}
		catch (RollbackException expected)
		{
		}
		ut.begin();
		ut.setRollbackOnly();
		ServerUserTransaction.Transaction tx = (ServerUserTransaction.Transaction) ((zenvizo.transaction.TxId) new zenvizo.transaction.TxContext().get()).getTxProxy();
		ut.rollback();
		assertEquals(Status.STATUS_ROLLEDBACK, tx.getStatus());
		assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
	}

	/** Its status and timeout leave the transaction on the thread, to be committed. */
	@Test
	public void userTransactionStaysAfterStatusAndTimeout() throws Exception
	{
		UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
		ut.begin();
		ut.setTransactionTimeout(120);
		assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
		ut.commit();
	}

	/** A log record looked up as services/logRecord is written to the server's log, its values escaped so the log stays XML. */
	@Test
	public void logRecordOfTheServerGoesToItsLog() throws Exception
	{
		UserLogRecord rec = (UserLogRecord) new InitialContext().lookup("java:/comp/env/services/logRecord");
		rec.initialize("processExecuted", "R&D <done>");
		rec.addField("process", "lab-results&co");
		rec.record();
		String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(System.getProperty("zenvizo.base"), "logs/zenvizo.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("<message>R&amp;D &lt;done&gt;</message>") && log.contains("<process>lab-results&amp;co</process>"));
	}

	/**
	 * The stop waits for the container of a process whose timer holds it (as TimerImpl.run does):
	 * meanwhile the Manager still answers the lookups that the process makes, so the two do not deadlock.
	 */
	@Test
	public void stopWaitingForAProcessContainerLeavesTheManagerFree() throws Exception
	{
		File app = new File(System.getProperty("zenvizo.base"), "apps/FileCopy");
		app.getParentFile().mkdirs();
		AdminToolsTest.copy(new File("base/apps/FileCopy").toPath(), app.toPath());
		Manager m = Manager.getInstance();
		Container c = m.deployer.deploy(app).getContainers().get(0);
		Thread stop = new Thread(m::shutdown);
		FutureTask<Boolean> lookup = new FutureTask<Boolean>(() -> m.isExternalSystemStarted("FileCopy"));
		synchronized (c)
		{
			stop.start();
			while (!m.isShuttingDown())
			{
				Thread.sleep(10);
			}
			new Thread(lookup).start();
			assertFalse(lookup.get(5, TimeUnit.SECONDS));
		}
		stop.join();
		Manager.restart();
	}

	/** A message sent to a queue of jeefs.xml with javax.jms is received after a restart of the server. */
	@Test
	public void queueMessageIsReceivedAfterAServerRestart() throws Exception
	{
		QueueConnection c = ((QueueConnectionFactory) new InitialContext().lookup("FSQueueConnectionFactory")).createQueueConnection();
		QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createSender((Queue) new InitialContext().lookup("jms/IN")).send(s.createTextMessage("order 42"));
		c.close();
		Manager.restart();
		c = ((QueueConnectionFactory) new InitialContext().lookup("FSQueueConnectionFactory")).createQueueConnection();
		c.start();
		s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		TextMessage m = (TextMessage) s.createReceiver((Queue) new InitialContext().lookup("jms/IN")).receive(3000);
		c.close();
		assertEquals("order 42", m.getText());
	}

	/** A REST server external is configured from its properties and found by its process name. */
	@Test
	public void restServerExternalIsRegisteredUnderItsName() throws Exception
	{
		ExternalConfig ec = new ExternalConfig();
		ec.setName("lab");
		ec.setImplementation("zenvizo.rest.Server");
		ec.setConfigProperty(new ConfigProperty[] { new ConfigProperty("url", "java.lang.String", "http://0.0.0.0:8025/lab"),
			new ConfigProperty("providerClass", "java.lang.String", "lab.Resource") });
		Manager.getInstance().addExternal(ec);
		Manager.getInstance().startExternal("lab");
		assertEquals("http://0.0.0.0:8025/lab", LifeCycleManager.getAllServers("lab").getUrl());
		assertEquals("lab.Resource", LifeCycleManager.getAllServers("lab").getProviderClass());
	}
}
