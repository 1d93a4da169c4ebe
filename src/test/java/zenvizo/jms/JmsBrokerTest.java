package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;

public class JmsBrokerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	JmsServer config(File in) {
		JmsServer conf = new JmsServer();
		QueueDefinition q = new QueueDefinition();
		q.setName("IN");
		conf.setQueueDefinition(new QueueDefinition [] { q });
		GatewayDefinition gw = new GatewayDefinition();
		gw.setName("DROP");
		EndpointDefinition from = new EndpointDefinition();
		from.setUrl(in.toURI().toString());
		QueueEndpointDefinition to = new QueueEndpointDefinition();
		to.setQueueName("IN");
		gw.setReadFrom(from);
		gw.setWriteTo(to);
		gw.setPollInterval(1);
		conf.setGatewayDefinition(new GatewayDefinition [] { gw });
		return conf;
	}

	@Test
	public void messageSurvivesRestartAndRollback() throws Exception {
		System.setProperty("jeefs.home", tmp.newFolder("jeefs").getAbsolutePath());
		File in = tmp.newFolder("in");
		FSBroker broker = new FSBroker(config(in));
		broker.start();
		QueueConnection c = broker.getConnectionFactory().createQueueConnection();
		Session s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q = s.createQueue("IN");
		s.createProducer(q).send(s.createTextMessage("hello"));
		MailMessage mail = new MailMessage();
		mail.setSubject("lab result");
		s.createProducer(q).send(s.createObjectMessage(mail));
		c.close();
		broker.stop();

		broker = new FSBroker(config(in));
		broker.start();
		c = broker.getConnectionFactory().createQueueConnection();
		c.start();
		Session tx = c.createQueueSession(true, Session.SESSION_TRANSACTED);
		MessageConsumer r = tx.createConsumer(q);
		assertEquals("hello", ((TextMessage) r.receive(2000)).getText());
		tx.rollback();
		TextMessage again = (TextMessage) r.receive(2000);
		assertTrue(again.getJMSRedelivered());
		assertEquals("lab result", ((MailMessage) ((ObjectMessage) r.receive(2000)).getObject()).getSubject());
		tx.commit();
		assertNull(r.receiveNoWait());
		assertEquals(Integer.valueOf(0), broker.getAdminRem().getEntriesNumber().get("IN"));
		c.close();
		broker.stop();
	}

	@Test
	public void folderGatewayMakesMessages() throws Exception {
		System.setProperty("jeefs.home", tmp.newFolder("jeefs").getAbsolutePath());
		File in = tmp.newFolder("in");
		FSBroker broker = new FSBroker(config(in));
		broker.start();
		broker.startGateways();
		Files.write(new File(in, "order.hl7").toPath(), "MSH|^~\\&|".getBytes());
		QueueConnection c = broker.getConnectionFactory().createQueueConnection();
		c.start();
		Session s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		assertNull(s.createConsumer(s.createQueue("IN"), "FileName = 'other.hl7'").receive(2500));
		BytesMessage m = (BytesMessage) s.createConsumer(s.createQueue("IN"), "FileName LIKE '%.hl7'").receive(5000);
		assertNotNull(m);
		assertEquals("order.hl7", m.getStringProperty("FileName"));
		byte [] b = new byte[(int) m.getBodyLength()];
		m.readBytes(b);
		assertEquals("MSH|^~\\&|", new String(b));
		assertFalse(new File(in, "order.hl7").exists());
		assertTrue(broker.isGatewayRunning("DROP"));
		broker.stop();
	}

	@Test
	public void bytesMessageStreamEndsWithTheBody() throws Exception {
		FSBytesMessage m = new FSBytesMessage();
		m.writeBytes("MSH|^~\\&|".getBytes());
		java.io.InputStream in = new zenvizo.process.BytesMessageInputStream(m);
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) body.write(b);
		assertEquals("MSH|^~\\&|", body.toString());
	}
}
