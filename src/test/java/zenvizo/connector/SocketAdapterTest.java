package zenvizo.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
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
}
