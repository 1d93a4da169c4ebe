package zenvizo.jms.server;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSMessage;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.FSTextMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpClient;
import zenvizo.jms.gw.FtpClientIntf;
import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.MailClient;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.jms.server.conf.WriteCompleteDefinition;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.SmbClient;
import zenvizo.jms.gw.SmbjClient;
import zenvizo.jms.gw.TxFile;
import zenvizo.util.StringUtility;

/**
 * Runs a gateway of jeefs.xml: every pollInterval seconds, each item of readFrom (a file of a
 * folder "file:/dir", of an FTP/FTPS/SFTP server, of an SMB share (smbj; jcifs for SMB1 when
 * the options hold "smb1"), a mail of a POP3/IMAP account, a message of a queue) is written to
 * writeTo
 * (a queue, as a bytes message whose property FileName is the file's name; a folder; a server)
 * and then removed from readFrom. An item whose writing fails stays where it was.
 */
public class FSGateway extends Thread
{
	final FSBroker broker;
	final GatewayDefinition gw;
	volatile boolean running;
	File work;

	FSGateway(FSBroker broker, GatewayDefinition gw) {
		super("JeeFS-gateway-" + gw.getName());
		setDaemon(true);
		this.broker = broker;
		this.gw = gw;
		check(gw.getReadFrom());
		check(gw.getWriteTo());
		work = new File(new File(broker.getHome(), ".gateways"), gw.getName());
	}

	/** a server side of the gateway: FTP or SMB */
	interface Remote
	{
		void connect() throws Exception;
		void disconnect();
		TxFile [] list() throws Exception;
		File get(TxFile t, File dir) throws Exception;
		void delete(TxFile t) throws Exception;
		void put(File f, String name) throws Exception;
		/** the FTP client (null for SMB) */
		FtpClientIntf client();
	}

	boolean isRemote(EndpointDefinition e) {
		return e instanceof FtpEndpointDefinition || e instanceof SmbEndpointDefinition || e instanceof MailEndpointDefinition;
	}

	Remote remote(final int mode) {
		EndpointDefinition e = mode == FtpClient.READ ? gw.getReadFrom() : gw.getWriteTo();
		if (e instanceof FtpEndpointDefinition) {
			final FtpClient c = new FtpClient(gw, mode);
			return new Remote() {
				public void connect() throws Exception { c.connect(); }
				public void disconnect() { c.disconnect(); }
				public TxFile [] list() throws Exception { return c.list(); }
				public File get(TxFile t, File dir) throws Exception { return c.get(t, dir); }
				public void delete(TxFile t) throws Exception { c.delete(t); }
				public void put(File f, String name) throws Exception { c.put(f, name); }
				public FtpClientIntf client() { return c.getClient(); }
			};
		}
		if (e instanceof MailEndpointDefinition) {
			final MailClient c = new MailClient(gw, mode);
			return new Remote() {
				public void connect() throws Exception { c.connect(); }
				public void disconnect() { c.disconnect(); }
				public TxFile [] list() throws Exception { return c.list(); }
				public File get(TxFile t, File dir) throws Exception { return c.get(t, dir); }
				public void delete(TxFile t) throws Exception { c.delete(t); }
				public void put(File f, String name) throws Exception { c.put(f, name); }
				public FtpClientIntf client() { return null; }
			};
		}
		String options = ((SmbEndpointDefinition) e).getOptions();
		if (options != null && options.toLowerCase().contains("smb1")) {
			final SmbClient c = new SmbClient(gw, mode);
			return new Remote() {
				public void connect() throws Exception { c.connect(); }
				public void disconnect() { c.disconnect(); }
				public TxFile [] list() throws Exception { return c.list(); }
				public File get(TxFile t, File dir) throws Exception { return c.get(t, dir); }
				public void delete(TxFile t) throws Exception { c.delete(t); }
				public void put(File f, String name) throws Exception { c.put(f, name); }
				public FtpClientIntf client() { return null; }
			};
		}
		final SmbjClient c = new SmbjClient(gw, mode);
		return new Remote() {
			public void connect() throws Exception { c.connect(); }
			public void disconnect() { c.disconnect(); }
			public TxFile [] list() throws Exception { return c.list(); }
			public File get(TxFile t, File dir) throws Exception { return c.get(t, dir); }
			public void delete(TxFile t) throws Exception { c.delete(t); }
			public void put(File f, String name) throws Exception { c.put(f, name); }
			public FtpClientIntf client() { return null; }
		};
	}

	static void check(EndpointDefinition e) {
		if (e == null)
			throw new IllegalArgumentException("gateway endpoint missing");
		if (!(e instanceof QueueEndpointDefinition || e instanceof FtpEndpointDefinition || e instanceof SmbEndpointDefinition
			|| e instanceof MailEndpointDefinition || e.getClass() == EndpointDefinition.class))
			throw new IllegalArgumentException("gateway endpoint " + e.getClass().getSimpleName() + " is not handled");
		if (e.getClass() == EndpointDefinition.class && folder(e) == null)
			throw new IllegalArgumentException("gateway endpoint url is not a file: url: " + e.getUrl());
	}

	/** the folder of a "file:" endpoint */
	static File folder(EndpointDefinition e) {
		String url = e.getUrl() == null ? null : StringUtility.parseSystemProperty(e.getUrl());
		if (url == null || !url.startsWith("file:"))
			return null;
		try {
			return new File(new URI(url.replace('\\', '/').replace(" ", "%20")));
		}
		catch (Exception x) {
			return new File(url.substring(5));
		}
	}

	public boolean isRunning() {
		return running && isAlive();
	}

	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}

	void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		work.mkdirs();
		while (running) {
			try {
				poll();
			}
			catch (Exception e) {
				System.err.println("JeeFS: gateway " + gw.getName() + ": " + e);
			}
			try {
				Thread.sleep(Math.max(1, gw.getPollInterval()) * 1000L);
			}
			catch (InterruptedException e) {
				break;
			}
		}
	}

	/** one pass: everything found in readFrom is moved to writeTo; returns the number moved */
	public int poll() throws Exception {
		EndpointDefinition from = gw.getReadFrom();
		Remote writer = null;
		int n = 0;
		try {
			if (isRemote(gw.getWriteTo())) {
				if (!hasInput(from))
					return 0;
				writer = remote(FtpClient.WRITE);
				writer.connect();
			}
			if (from instanceof QueueEndpointDefinition) {
				FSStore store = queue((QueueEndpointDefinition) from);
				for (FSMessage m = store.claim(); m != null && running; m = store.claim()) {
					File tmp = null;
					try {
						File f;
						if (m instanceof StreamMessageBase)
							f = (File) Delegate.getContent(m);
						else {
							tmp = f = File.createTempFile("gw_", ".tmp", work);
							if (m instanceof FSTextMessage)
								Files.write(f.toPath(), ((FSTextMessage) m).getText().getBytes("UTF-8"));
							else if (m instanceof FSObjectMessage)
								Files.write(f.toPath(), ((FSObjectMessage) m).getBodyBytes());
						}
						String name = m.getStringProperty("FileName");
						if (name == null)
							name = m.getStoreName();
						write(f, name, writer, false);
						writeCompleted(store, f, name, writer);
						store.acknowledge(m.getStoreName());
						n++;
					}
					catch (Exception e) {
						store.release(m.getStoreName());
						throw e;
					}
					finally {
						if (tmp != null)
							tmp.delete();
					}
				}
			}
			else if (isRemote(from)) {
				Remote reader = remote(FtpClient.READ);
				reader.connect();
				try {
					for (TxFile t : reader.list()) {
						if (!running)
							break;
						File f = reader.get(t, work);
						write(f, t.getName(), writer, true);
						reader.delete(t);
						n++;
					}
				}
				finally {
					reader.disconnect();
				}
			}
			else {
				File [] files = folder(from).listFiles();
				if (files != null) {
					Arrays.sort(files);
					for (File f : files) {
						if (!running)
							break;
						if (!f.isFile() || f.getName().startsWith(".") || f.getName().endsWith(".tmp"))
							continue;
						write(f, f.getName(), writer, true);
						n++;
					}
				}
			}
		}
		finally {
			if (writer != null)
				writer.disconnect();
		}
		return n;
	}

	/** the writeComplete of the queue that the message came from */
	void writeCompleted(FSStore store, File f, String name, Remote writer) throws Exception {
		WriteCompleteDefinition wc = store.getDefinition() == null ? null : store.getDefinition().getWriteComplete();
		if (wc == null || wc.getClassName() == null)
			return;
		Object o = Class.forName(wc.getClassName()).newInstance();
		if (wc.getConfigProperty() != null)
			ConfigProperty.configure(o, wc.getConfigProperty(), true);
		if (o instanceof GatewayWriteComplete && writer != null && writer.client() != null)
			((GatewayWriteComplete) o).writeCompleted(writer.client(), name);
		else if (o instanceof MessageProcessed)
			((MessageProcessed) o).messageProcessed(f);
	}

	boolean hasInput(EndpointDefinition from) {
		if (from instanceof QueueEndpointDefinition)
			return queue((QueueEndpointDefinition) from).size() > 0;
		if (from.getClass() == EndpointDefinition.class) {
			File [] files = folder(from).listFiles();
			return files != null && files.length > 0;
		}
		return true;
	}

	FSStore queue(QueueEndpointDefinition q) {
		return broker.getStore(new FSQueue(q.getQueueName()));
	}

	/** writes f as name; owned=true: f is the gateway's (moved or deleted once written) */
	void write(File f, String name, Remote writer, boolean owned) throws Exception {
		EndpointDefinition to = gw.getWriteTo();
		if (to instanceof QueueEndpointDefinition) {
			FSBytesMessage m = new FSBytesMessage(owned);
			m.setContent(f);
			m.setStringProperty("FileName", name);
			m.setStringProperty("Gateway", gw.getName());
			m.setJMSTimestamp(System.currentTimeMillis());
			queue((QueueEndpointDefinition) to).put(m, false);
		}
		else if (isRemote(to)) {
			writer.put(f, name);
			if (owned)
				f.delete();
		}
		else {
			File dir = folder(to);
			dir.mkdirs();
			File dest = new File(dir, name);
			File tmp = new File(dir, "." + name + ".tmp");
			if (owned)
				move(f, tmp);
			else
				Files.copy(f.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			move(tmp, dest);
		}
	}

	static void move(File from, File to) throws IOException {
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
