package zenvizo.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.xa.XAResource;

import org.junit.Test;

import zenvizo.connector.cci.RequestReply;
import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.connector.in.SocketActivationSpec;
import zenvizo.connector.in.SocketResourceAdapter;
import zenvizo.server.Container;

/**
 * A message-driven bean on the TCP inbound adapter, called through its Container, answers a
 * request sent by the TCP outbound adapter; the framing (header, footer) is removed on both sides.
 */
public class SocketAdapterTest
{
	@Test
	public void requestReplyThroughTheTcpAdapters() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		final Container container = new Container("app", "ejb/Echo", "ejb/Echo", "acme", null, new HashMap<String, Object>());
		container.setBean((RequestReply) request -> Container.getThreadDomain() + ":" + request);
		SocketResourceAdapter ra = new SocketResourceAdapter();
		ra.start(null);
		SocketActivationSpec spec = new SocketActivationSpec();
		spec.setPortNumber(Integer.toString(port));
		spec.setHeader("\\x0b");
		spec.setFooter("\\x1c\\r");
		spec.setProcessName("Echo");
		spec.setResourceAdapter(ra);
		MessageEndpointFactory mef = new MessageEndpointFactory()
		{
			public MessageEndpoint createEndpoint(XAResource xa)
			{
				return (MessageEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MessageEndpoint.class, RequestReply.class },
					(p, m, a) -> m.getDeclaringClass() == RequestReply.class ? container.call(() -> ((RequestReply) container.getBean()).onRequest(a[0])) : null);
			}

			public boolean isDeliveryTransacted(java.lang.reflect.Method m)
			{
				return false;
			}
		};
		ra.endpointActivation(mef, spec);
		try
		{
			SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
			mcf.setConnectionURL("tcp://localhost:" + port);
			mcf.setHeader("\\x0b");
			mcf.setFooter("\\x1c\\r");
			ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
			Connection cnx = cf.getConnection();
			Interaction in = cnx.createInteraction();
			IndexedRecord req = cf.getRecordFactory().createIndexedRecord("req");
			req.add("MSH|hello");
			SynchroInteractionSpec is = new SynchroInteractionSpec();
			is.setExecutionTimeout(5000);
			IndexedRecord reply = (IndexedRecord) in.execute(is, req);
			assertEquals("acme:MSH|hello", reply.get(0));
			req.set(0, "second");
			assertEquals("acme:second", ((IndexedRecord) in.execute(is, req)).get(0));
			cnx.close();
			assertNull("the domain is the container's only during its calls", Container.getThreadDomain());
		}
		finally
		{
			ra.endpointDeactivation(mef, spec);
			ra.stop();
		}
	}

	@Test
	public void receiveOnlyWritesNothingToThePeer() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			AtomicInteger sent = new AtomicInteger(-2);
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept())
				{
					s.getOutputStream().write("\013hi\034\r".getBytes());
					s.setSoTimeout(1000);
					sent.set(s.getInputStream().read());
				}
				catch (IOException e)
				{
				}
			});
			peer.start();
			SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
			mcf.setConnectionURL("tcp://localhost:" + server.getLocalPort());
			mcf.setHeader("\\x0b");
			mcf.setFooter("\\x1c\\r");
			ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
			Connection cnx = cf.getConnection();
			SynchroInteractionSpec is = new SynchroInteractionSpec();
			is.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
			is.setExecutionTimeout(5000);
			assertEquals("hi", ((IndexedRecord) cnx.createInteraction().execute(is, null)).get(0));
			peer.join(5000);
			assertEquals("the peer got nothing", -2, sent.get());
			cnx.close();
		}
	}

	/** A bootstrap whose work manager refuses the first call of method refused, then runs each work in a thread. */
	static BootstrapContext refusingFirst(String refused)
	{
		AtomicBoolean done = new AtomicBoolean();
		WorkManager wm = (WorkManager) Proxy.newProxyInstance(SocketAdapterTest.class.getClassLoader(), new Class<?>[] { WorkManager.class }, (p, m, a) -> {
			if (m.getName().equals(refused) && !done.getAndSet(true)) throw new WorkRejectedException("busy");
			Thread t = new Thread((Work) a[0]);
			t.setDaemon(true);
			t.start();
			return m.getReturnType() == long.class ? 0L : null;
		});
		return (BootstrapContext) Proxy.newProxyInstance(SocketAdapterTest.class.getClassLoader(), new Class<?>[] { BootstrapContext.class }, (p, m, a) -> wm);
	}

	@Test
	public void refusedWorkFreesItsSocketAndThePortServesOn() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		SocketActivationSpec spec = new SocketActivationSpec();
		spec.setPortNumber(Integer.toString(port));
		spec.setProcessName("Echo");
		MessageEndpointFactory mef = new MessageEndpointFactory()
		{
			public MessageEndpoint createEndpoint(XAResource xa)
			{
				return (MessageEndpoint) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MessageEndpoint.class, RequestReply.class },
					(p, m, a) -> m.getDeclaringClass() == RequestReply.class ? "echo:" + a[0] : null);
			}

			public boolean isDeliveryTransacted(java.lang.reflect.Method m)
			{
				return false;
			}
		};
		SocketResourceAdapter ra = new SocketResourceAdapter();
		ra.start(refusingFirst("startWork"));
		try
		{
			ra.endpointActivation(mef, spec);
			fail("the listener's work was refused");
		}
		catch (WorkException e)
		{
		}
		new ServerSocket(port).close(); // the refused listener no longer holds the port
		ra = new SocketResourceAdapter();
		ra.start(refusingFirst("scheduleWork"));
		ra.endpointActivation(mef, spec);
		try
		{
			try (Socket s = new Socket("localhost", port))
			{
				s.setSoTimeout(5000);
				assertEquals("the connection whose work was refused is closed", -1, s.getInputStream().read());
			}
			try (Socket s = new Socket("localhost", port))
			{
				s.setSoTimeout(5000);
				s.getOutputStream().write("hi".getBytes());
				byte[] reply = new byte[7];
				new DataInputStream(s.getInputStream()).readFully(reply);
				assertEquals("echo:hi", new String(reply));
			}
		}
		finally
		{
			ra.endpointDeactivation(mef, spec);
			ra.stop();
		}
	}
}
