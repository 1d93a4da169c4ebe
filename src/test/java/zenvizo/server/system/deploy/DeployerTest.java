package zenvizo.server.system.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.connector.cci.RequestReply;
import zenvizo.server.Container;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.Activationspec;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.InboundResourceadapter;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Messageadapter;
import zenvizo.server.deploy.Messagelistener;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoEjbJar;
import zenvizo.server.deploy.runtime.ZenvizoRa;

/**
 * An application of apps/ (descriptors as DeploymentGenerator writes them) is deployed: its
 * message-driven bean answers on the TCP port of its inbound adapter, in the application's
 * customer domain; undeployed, the port is closed.
 */
public class DeployerTest
{
	/** The bean of the application. */
	public static class Echo implements RequestReply
	{
		public Object onRequest(Object request)
		{
			return Container.getThreadDomain() + ":" + request;
		}
	}

	@Test
	public void deployedBeanAnswersUntilUndeployed() throws Exception
	{
		File base = Files.createTempDirectory("base").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		writeApplication(new File(base, "apps/acme echo"), "acme", port);
		Deployer d = new Deployer(base);
		assertEquals("acme echo", d.deployAll()[0]);
		assertEquals("acme:ping", exchange(port, "ping"));
		assertTrue(d.undeploy("acme echo"));
		assertFalse("the port is closed", answers(port));
	}

	/**
	 * An archive newer than the folder exploded from it is deployed, not the folder's old content.
	 */
	@Test
	public void updatedArchiveIsDeployed() throws Exception
	{
		File base = Files.createTempDirectory("base").toFile();
		int old, port;
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0))
		{
			old = s.getLocalPort();
			port = t.getLocalPort();
		}
		File dir = new File(base, "apps/echo");
		writeApplication(dir, "default", old);
		File src = new File(Files.createTempDirectory("src").toFile(), "echo");
		writeApplication(src, "default", port);
		Files.write(new File(base, "apps/echo.ear").toPath(), DeploymentImpl.zip(src));
		dir.setLastModified(System.currentTimeMillis() - 60000);
		Deployer d = new Deployer(base);
		assertEquals("echo", d.deployAll()[0]);
		assertEquals("default:hi", exchange(port, "hi"));
		d.undeployAll();
	}

	/**
	 * The deployment service (mgmt/Deploy over RMI) installs and deploys a second application sent
	 * as an archive, keeps it when a transaction updating it is rolled back, reports a broken one,
	 * and removes it.
	 */
	@Test
	public void deploymentServiceDeploysAnArchive() throws Exception
	{
		File base = Files.createTempDirectory("base").toFile();
		int port, rmi;
		try (ServerSocket s = new ServerSocket(0); ServerSocket r = new ServerSocket(0))
		{
			port = s.getLocalPort();
			rmi = r.getLocalPort();
		}
		File src = Files.createTempDirectory("echo2").toFile();
		writeApplication(src, "default", port);
		File ear = File.createTempFile("echo2", ".ear");
		Files.write(ear.toPath(), DeploymentImpl.zip(src));
		DeploymentHomeImpl home = new DeploymentHomeImpl(new Deployer(base));
		home.bind(rmi);
		try
		{
			Deployment dep = ((DeploymentHome) java.rmi.Naming.lookup("rmi://localhost:" + rmi + "/mgmt/Deploy")).create();
			zenvizo.server.deploy.runtime.DeployedObject o = new zenvizo.server.deploy.runtime.DeployedObject();
			o.setType("application");
			o.setName("echo2");
			o.setPath("apps/echo2");
			dep.startCommand(o, "put");
			byte[] b = Files.readAllBytes(ear.toPath());
			dep.write(b, 0, b.length);
			assertEquals(null, dep.checkApplication());
			dep.endCommand("commit");
			assertEquals("echo2 answers", "default:hi", exchange(port, "hi"));
			String id = dep.beginTransaction();
			dep.startCommand(o, "update");
			dep.write(b, 0, b.length);
			dep.endCommand("commit");
			assertEquals("rolled back", dep.endTransaction(id, "rollback").get("echo2"));
			assertTrue("the deployed echo2 is kept", new File(base, "apps/echo2/META-INF/zenvizo-ea.xml").exists());
			dep.startCommand(o, "put");
			dep.write(new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, 22);
			assertTrue("an empty archive is refused", dep.checkApplication().length > 0);
			dep.endCommand("rollback");
			dep.startCommand(o, "remove");
			dep.endCommand("commit");
			assertFalse(new File(base, "apps/echo2").exists());
			assertFalse("the port is closed", answers(port));
		}
		finally
		{
			home.unbind();
		}
	}

	/**
	 * Writes in app the descriptors of an application whose bean answers on TCP port.
	 */
	public static void writeApplication(File app, String domain, int port) throws Exception
	{
		ZenvizoEa zea = new ZenvizoEa();
		EnterpriseApplication ea = new EnterpriseApplication();
		ea.setApplicationName("echo");
		ea.setCustomerDomain(domain);
		RtEjbJar jar = new RtEjbJar();
		jar.setName("file:apps/" + app.getName() + "/ejb");
		ea.setRtEjbJar(new RtEjbJar[] { jar });
		zea.setEnterpriseApplication(new EnterpriseApplication[] { ea });
		DeployDescriptor.saveInMetaInf(app.getPath(), "zenvizo-ea.xml", zea);

		MessageDriven md = new MessageDriven();
		md.setEjbName("ejb/Echo");
		md.setEjbClass(Echo.class.getName());
		EnterpriseBeans eb = new EnterpriseBeans();
		eb.setMessageDriven(new MessageDriven[] { md });
		EjbJar ejb = new EjbJar();
		ejb.setEnterpriseBeans(eb);
		DeployDescriptor.saveInMetaInf(app.getPath() + "/ejb", "ejb-jar.xml", ejb);
		RtMessageDriven rmd = new RtMessageDriven();
		rmd.setEjbName("ejb/Echo");
		rmd.setResourceAdapter("eis/echo/tcp");
		rmd.setActivationConfigProperty(new ActivationConfigProperty[] { property("portNumber", Integer.toString(port)), property("footer", "\\n") });
		RtEjbJar rtJar = new RtEjbJar();
		rtJar.setRtMessageDriven(new RtMessageDriven[] { rmd });
		ZenvizoEjbJar zej = new ZenvizoEjbJar();
		zej.setRtEjbJar(new RtEjbJar[] { rtJar });
		DeployDescriptor.saveInMetaInf(app.getPath() + "/ejb", "zenvizo-ejb-jar.xml", zej);

		Connector con = new Connector();
		Resourceadapter ra = new Resourceadapter();
		ra.setResourceadapterClass("zenvizo.connector.in.SocketResourceAdapter");
		Messagelistener ml = new Messagelistener();
		ml.setMessagelistenerType("zenvizo.connector.cci.RequestReply");
		Activationspec as = new Activationspec();
		as.setActivationspecClass("zenvizo.connector.in.SocketActivationSpec");
		ml.setActivationspec(as);
		Messageadapter ma = new Messageadapter();
		ma.setMessagelistener(new Messagelistener[] { ml });
		InboundResourceadapter in = new InboundResourceadapter();
		in.setMessageadapter(ma);
		ra.setInboundResourceadapter(in);
		con.setResourceadapter(ra);
		DeployDescriptor.saveInMetaInf(app.getPath() + "/tcp.rar", "ra.xml", con);
		RtConnector rc = new RtConnector();
		rc.setJndiName("eis/echo/tcp");
		ZenvizoRa zra = new ZenvizoRa();
		zra.setRtConnector(new RtConnector[] { rc });
		DeployDescriptor.saveInMetaInf(app.getPath() + "/tcp.rar", "zenvizo-ra.xml", zra);

	}

	static ActivationConfigProperty property(String n, String v)
	{
		ActivationConfigProperty p = new ActivationConfigProperty();
		p.setActivationConfigPropertyName(n);
		p.setActivationConfigPropertyValue(v);
		return p;
	}

	public static String exchange(int port, String msg) throws Exception
	{
		try (Socket s = new Socket("localhost", port))
		{
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write((msg + "\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = s.getInputStream();
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '\n') sb.append((char) c);
			return sb.toString();
		}
	}

	static boolean answers(int port) throws Exception
	{
		Thread.sleep(1500);
		try (Socket s = new Socket("localhost", port))
		{
			return true;
		}
		catch (java.net.ConnectException e)
		{
			return false;
		}
	}
}
