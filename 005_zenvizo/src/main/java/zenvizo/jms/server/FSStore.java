package zenvizo.jms.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;

import zenvizo.jms.FSMessage;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

/**
 * The folder of a queue (or of a topic subscription): a message NAME is the body file NAME and
 * the header file NAME.jms, where NAME sorts in sending order. A consumer claims a message by
 * renaming its header to NAME.jms.lck; acknowledging deletes it (after the queue's
 * onAcknowledge), releasing renames it back. A transacted send writes NAME.jms.tx, renamed at
 * commit. At start, claims left by a stop are released and unfinished sends removed, so every
 * sent message survives a restart.
 */
public class FSStore
{
	static final String LOCK = ".lck";
	static final String TX = ".tx";

	final File dir;
	final FSDestination destination;
	final QueueDefinition definition;
	volatile boolean running = true;
	/** names claimed by a consumer of this broker */
	final Set<String> claimed = new HashSet<String>();
	/** names released after a claim: delivered again with JMSRedelivered */
	final Set<String> redelivered = new HashSet<String>();
	static long lastTime;
	static int seq;

	public FSStore(File dir, FSDestination destination, QueueDefinition definition) {
		this.dir = dir;
		this.destination = destination;
		this.definition = definition;
		dir.mkdirs();
		recover();
	}

	public File getDirectory() {
		return dir;
	}

	public FSDestination getDestination() {
		return destination;
	}

	public QueueDefinition getDefinition() {
		return definition;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean b) {
		running = b;
		signal();
	}

	/** releases the claims and drops the unfinished sends that a stop left */
	void recover() {
		File [] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String n = f.getName();
			if (n.endsWith(FSMessage.HEADER_SUFFIX + LOCK)) {
				String name = n.substring(0, n.length() - FSMessage.HEADER_SUFFIX.length() - LOCK.length());
				f.renameTo(new File(dir, name + FSMessage.HEADER_SUFFIX));
				redelivered.add(name);
			}
			else if (n.endsWith(FSMessage.HEADER_SUFFIX + TX) || n.endsWith(".tmp")) {
				f.delete();
				String name = n.substring(0, n.indexOf(FSMessage.HEADER_SUFFIX));
				if (!new File(dir, name + FSMessage.HEADER_SUFFIX).exists())
					new File(dir, name).delete();
			}
		}
	}

	/** a new message name, later names sorting after earlier ones */
	static synchronized String newName() {
		long now = System.currentTimeMillis();
		if (now <= lastTime)
			now = lastTime;
		else
			seq = 0;
		lastTime = now;
		return String.format("%013d-%06d", now, seq++);
	}

	/** stores m; with transacted, under a header that commit() renames */
	public String put(FSMessage m, boolean transacted) throws JMSException {
		String name = newName();
		m.setJMSMessageID("ID:" + name);
		m.setJMSDestination(destination);
		try {
			m.store(dir, name, transacted ? FSMessage.HEADER_SUFFIX + TX : FSMessage.HEADER_SUFFIX);
		}
		catch (IOException e) {
			throw FSSession.toJMS(e);
		}
		if (!transacted)
			signal();
		return name;
	}

	public void commit(String name) {
		new File(dir, name + FSMessage.HEADER_SUFFIX + TX).renameTo(new File(dir, name + FSMessage.HEADER_SUFFIX));
		signal();
	}

	public void rollback(String name) {
		new File(dir, name + FSMessage.HEADER_SUFFIX + TX).delete();
		new File(dir, name).delete();
	}

	synchronized void signal() {
		notifyAll();
	}

	/** waits at most ms for a new message */
	synchronized void await(long ms) {
		try {
			if (ms > 0)
				wait(ms);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** the names of the messages waiting, in sending order */
	public String [] list() {
		String [] names = dir.list();
		if (names == null)
			return new String[0];
		int n = 0;
		for (String s : names)
			if (s.endsWith(FSMessage.HEADER_SUFFIX))
				names[n++] = s.substring(0, s.length() - FSMessage.HEADER_SUFFIX.length());
		String [] r = Arrays.copyOf(names, n);
		Arrays.sort(r);
		return r;
	}

	/** the number of messages waiting */
	public int size() {
		return list().length;
	}

	/**
	 * claims and loads the first message not claimed yet (expired ones are removed on the way),
	 * or returns null
	 */
	public FSMessage claim() {
		return claim(null);
	}

	/** claim() of the first message that the selector (if any) matches */
	public FSMessage claim(FSSelector selector) {
		if (!running)
			return null;
		for (String name : list()) {
			File header = new File(dir, name + FSMessage.HEADER_SUFFIX);
			File lock = new File(dir, name + FSMessage.HEADER_SUFFIX + LOCK);
			if (selector != null) {
				try {
					if (!selector.matches(FSMessage.load(header)))
						continue;
				}
				catch (Exception e) {
					// claimed or removed meanwhile
					continue;
				}
			}
			synchronized (this) {
				if (claimed.contains(name) || !header.renameTo(lock))
					continue;
				claimed.add(name);
			}
			try {
				FSMessage m = FSMessage.load(lock);
				if (m.getJMSExpiration() > 0 && m.getJMSExpiration() < System.currentTimeMillis()) {
					expire(name);
					continue;
				}
				synchronized (this) {
					if (redelivered.remove(name))
						m.setJMSRedelivered(true);
				}
				m.setStoreName(name);
				return m;
			}
			catch (Exception e) {
				System.err.println("JeeFS: cannot read message " + lock + " : " + e);
				release(name);
				return null;
			}
		}
		return null;
	}

	/** the object of "class=NAME;prop=value;..." with its bean properties set */
	static Object newHandler(String action) throws Exception {
		String [] t = action.substring(6).split(";");
		Object o = Class.forName(t[0].trim()).newInstance();
		Properties p = new Properties();
		for (int i = 1; i < t.length; i++) {
			int eq = t[i].indexOf('=');
			if (eq > 0)
				p.setProperty(t[i].substring(0, eq).trim(), StringUtility.parseSystemProperty(t[i].substring(eq + 1).trim()));
		}
		BeanProperties.setProperties(p, o, false);
		return o;
	}

	/** the message was consumed: the queue's onAcknowledge is applied to its file */
	public void acknowledge(String name) {
		dispose(name, definition == null ? null : definition.getOnAcknowledge());
	}

	void expire(String name) {
		dispose(name, definition == null ? null : definition.getOnExpiration());
	}

	void dispose(String name, String action) {
		File body = new File(dir, name);
		try {
			if (action != null && action.startsWith("class=")) {
				Object o = newHandler(action);
				if (o instanceof MessageProcessed)
					((MessageProcessed) o).messageProcessed(body);
			}
			else if (action != null && action.length() > 0 && !"discard".equals(action)) {
				File to = new File(StringUtility.parseSystemProperty(action));
				to.mkdirs();
				if (body.exists())
					Files.move(body.toPath(), new File(to, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.copy(new File(dir, name + FSMessage.HEADER_SUFFIX + LOCK).toPath(), new File(to, name + FSMessage.HEADER_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (Throwable t) {
			System.err.println("JeeFS: " + action + " of " + body + " : " + t);
		}
		body.delete();
		new File(dir, name + FSMessage.HEADER_SUFFIX + LOCK).delete();
		synchronized (this) {
			claimed.remove(name);
		}
	}

	/** the claim is given up: the message is delivered again */
	public void release(String name) {
		synchronized (this) {
			new File(dir, name + FSMessage.HEADER_SUFFIX + LOCK).renameTo(new File(dir, name + FSMessage.HEADER_SUFFIX));
			claimed.remove(name);
			redelivered.add(name);
		}
		signal();
	}
}
