package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.tools.FTPServer;

/** FTP gateways both ways against the project's FTP server (zenvizo.tools.FTPServer) on localhost. */
public class FtpGatewayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	GatewayDefinition gateway(String name, Object from, Object to) {
		GatewayDefinition g = new GatewayDefinition();
		g.setName(name);
		g.setReadFrom((zenvizo.jms.gw.EndpointDefinition) from);
		g.setWriteTo((zenvizo.jms.gw.EndpointDefinition) to);
		g.setPollInterval(1);
		return g;
	}

	QueueEndpointDefinition queue(String name) {
		QueueEndpointDefinition q = new QueueEndpointDefinition();
		q.setQueueName(name);
		return q;
	}

	FtpEndpointDefinition ftp(int port, String dir, String pass) {
		FtpEndpointDefinition f = new FtpEndpointDefinition();
		f.setUrl("ftp://jeefs@127.0.0.1:" + port + "/" + dir);
		f.setPassword(pass);
		f.setFilter(new String [] { ".*\\.txt" });
		return f;
	}

	@Test
	public void filesGoBothWaysAndStayOnBadPassword() throws Exception {
		File home = tmp.newFolder("ftp");
		new File(home, "out").mkdir();
		new File(home, "in").mkdir();
		Files.write(new File(home, "in/remote.txt").toPath(), "from ftp".getBytes());
		Files.write(new File(home, "in/skip.dat").toPath(), "not matched".getBytes());
		int port;
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		File users = tmp.newFile("users.properties");
		String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest("secret".getBytes())));
		Files.write(users.toPath(), ("ftpserver.user.jeefs.userpassword=" + md5 + "\nftpserver.user.jeefs.homedirectory="
			+ home.getAbsolutePath().replace("\\", "/") + "\nftpserver.user.jeefs.enableflag=true\nftpserver.user.jeefs.writepermission=true\n").getBytes());
		FTPServer server = new FTPServer();
		server.setPort(port);
		server.setBindAddress("127.0.0.1");
		server.setServicePort(0);
		server.setUsersFile(users.getAbsolutePath());
		server.run();
		try {
			System.setProperty("jeefs.home", tmp.newFolder("jeefs").getAbsolutePath());
			JmsServer conf = new JmsServer();
			QueueDefinition in = new QueueDefinition();
			in.setName("IN");
			QueueDefinition out = new QueueDefinition();
			out.setName("OUT");
			QueueDefinition err = new QueueDefinition();
			err.setName("ERR");
			conf.setQueueDefinition(new QueueDefinition [] { in, out, err });
			conf.setGatewayDefinition(new GatewayDefinition [] {
				gateway("PUT", queue("OUT"), ftp(port, "out", "secret")),
				gateway("GET", ftp(port, "in", "secret"), queue("IN")),
				gateway("BAD", queue("ERR"), ftp(port, "out", "wrong")) });
			FSBroker broker = new FSBroker(conf);
			broker.start();
			QueueConnection c = broker.getConnectionFactory().createQueueConnection();
			c.start();
			QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage m = s.createTextMessage("to ftp");
			m.setStringProperty("FileName", "order.txt");
			s.createSender(s.createQueue("OUT")).send(m);
			broker.startGateway("PUT");
			broker.startGateway("GET");
			Message r = s.createReceiver(s.createQueue("IN")).receive(10000);
			assertEquals("remote.txt", r.getStringProperty("FileName"));
			assertEquals("from ftp", new String(Files.readAllBytes(((File) Delegate.getContent(r)).toPath())));
			// the IN message is GET's work: PUT, in a thread of its own, may not have stored order.txt yet
			for (int i = 0; i < 100 && new File(home, "out/order.txt").length() < "to ftp".length(); i++)
				Thread.sleep(50);
			assertEquals("to ftp", new String(Files.readAllBytes(new File(home, "out/order.txt").toPath())));
			for (int i = 0; i < 50 && new File(home, "in/remote.txt").exists(); i++)
				Thread.sleep(100);
			assertFalse(new File(home, "in/remote.txt").exists());
			assertTrue(new File(home, "in/skip.dat").exists());

			TextMessage bad = s.createTextMessage("stays");
			bad.setStringProperty("FileName", "bad.txt");
			s.createSender(s.createQueue("ERR")).send(bad);
			broker.startGateway("BAD");
			Thread.sleep(2500);
			assertEquals(Integer.valueOf(1), broker.getAdminRem().getEntriesNumber().get("ERR"));
			assertFalse(new File(home, "out/bad.txt").exists());
			FtpEndpointDefinition byUrl = new FtpEndpointDefinition();
			byUrl.setUrl("ftp://jeefs:secret@127.0.0.1:" + port + "/in");
			zenvizo.jms.gw.FtpClient fc = new zenvizo.jms.gw.FtpClient(gateway("URL", byUrl, queue("IN")), zenvizo.jms.gw.FtpClient.READ);
			assertTrue("the password of the url logs in", fc.connect());
			fc.disconnect();
			broker.stop();
		}
		finally {
			server.stopServer();
		}
	}
}
