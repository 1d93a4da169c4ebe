package zenvizo.server.system.data;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.sql.DataSource;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.FSManagerRepository;
import zenvizo.connector.data.ManagerRepository;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.Extractor;
import zenvizo.convert.Formatter;

/**
 * The data engine: the message qualifiers of a repository (a folder or the repository database),
 * the recognition of a message among them, and its extraction into, or formatting from, the
 * record of its qualifier through the extractor and formatter the record's metadata names. It
 * also keeps the messages already seen, to tell duplicates.
 */
public class RecognizerEJB implements SessionBean
{
	private static final long serialVersionUID = 1L;

	static final String XML_EXTRACTOR = "zenvizo.convert.XMLExtractor";
	static final String XML_FORMATTER = "zenvizo.convert.XMLFormatter";
	static final String FIXED_EXTRACTOR = "zenvizo.convert.FixedLengthExtractor";
	static final String DUPLICATE_TABLE = "ZENVIZO_DUPLICATE";

	protected Connection connection;
	private Connection repositoryConnection;
	protected MessageManager mm;
	protected SessionContext sessionContext;
	final Map<String, Long> seen = new HashMap<String, Long>();

	public void setSessionContext(SessionContext ctx)
	{
		sessionContext = ctx;
	}

	/**
	 * Reads the qualifiers of the repository: the folder of getRepositoryDir, or else the
	 * database of getConnection.
	 */
	public void ejbCreate() throws CreateException
	{
		try
		{
			mm = createMessageManager();
			String dir = null;
			try
			{
				dir = getRepositoryDir();
			}
			catch (Exception e)
			{
				// no folder: the database is the repository
			}
			ManagerRepository r = dir != null ? createManagerRepository(dir) : createManagerRepository(repositoryConnection = getConnection());
			mm.setManagerRepository(r);
			mm.setMap(r.readMessageQualifier());
		}
		catch (Exception e)
		{
			CreateException cx = new CreateException(e.toString());
			cx.initCause(e);
			throw cx;
		}
	}

	public void ejbRemove()
	{
		closeConnection(repositoryConnection);
		repositoryConnection = null;
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	protected MessageManager createMessageManager()
	{
		return new MessageManager();
	}

	protected ManagerRepository createManagerRepository(Connection c)
	{
		return new DBManagerRepository(c);
	}

	protected ManagerRepository createManagerRepository(String repository)
	{
		return new FSManagerRepository(repository);
	}

	/**
	 * The connection to the repository database: the shared one, or one of the data source
	 * java:comp/env/jdbc/repository (closed by closeConnection).
	 */
	protected Connection getConnection() throws Exception
	{
		if (connection != null) return connection;
		return ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/repository")).getConnection();
	}

	/**
	 * Closes a connection given by getConnection, unless it is the shared one.
	 */
	protected void closeConnection(Connection c)
	{
		if (c == null || c == connection) return;
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * The repository folder (java:comp/env/repositoryDir), or null for the database.
	 */
	protected String getRepositoryDir() throws Exception
	{
		return (String) new InitialContext().lookup("java:comp/env/repositoryDir");
	}

	protected boolean getDebug() throws Exception
	{
		return "true".equals(System.getProperty("zenvizo.debug.dataengine"));
	}

	protected void lock()
	{
	}

	protected void unlock()
	{
	}

	/**
	 * The record of the qualifier name of key.
	 */
	public IndexedRecord getIndexedRecord(String name, String key) throws MissingResourceException, RemoteException
	{
		IndexedRecord r = mm.getRecord(name, key);
		if (r == null) throw new MissingResourceException(key + "/" + name + " not found", IndexedRecord.class.getName(), key + "/" + name);
		return r;
	}

	public MappedRecord getMappedRecord(String name, String key) throws MissingResourceException, RemoteException
	{
		return getMappedRecord(cloneIndexedRecord(getIndexedRecord(name, key)));
	}

	/**
	 * The record seen by field name.
	 */
	public MappedRecord getMappedRecord(IndexedRecord ir)
	{
		if (ir instanceof XmlIndexedRecord)
		{
			XmlMappedRecord m = new XmlMappedRecord();
			m.setRecordName(ir.getRecordName());
			m.setIndexedRecord((XmlIndexedRecord) ir);
			return m;
		}
		if (ir instanceof MsgIndexedRecord) return new MessageMapped((MsgIndexedRecord) ir);
		throw new IllegalArgumentException(ir.getClass().getName() + " has no mapped form");
	}

	/**
	 * A copy of a message, object or property record, to fill without changing the qualifier's.
	 */
	public IndexedRecord cloneIndexedRecord(IndexedRecord ir)
	{
		if (ir instanceof MessageIndexedRecord) return (IndexedRecord) ((MessageIndexedRecord) ir).clone();
		if (ir instanceof ObjectIndexedRecordImpl) return (IndexedRecord) ((ObjectIndexedRecordImpl) ir).clone();
		if (ir instanceof PropertyIndexedRecord) return (IndexedRecord) ((PropertyIndexedRecord) ir).clone();
		if (ir instanceof XmlIndexedRecord) return (IndexedRecord) ((XmlIndexedRecord) ir).clone();
		return ir;
	}

	static MsgMetaData metaData(Record rec)
	{
		if (rec instanceof MsgMappedRecord) return ((MsgMappedRecord) rec).getIndexedRecord().getMetaData();
		if (rec instanceof MsgIndexedRecord) return ((MsgIndexedRecord) rec).getMetaData();
		return null;
	}

	static Object create(String className) throws MissingResourceException
	{
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return Class.forName(className, true, cl != null ? cl : RecognizerEJB.class.getClassLoader()).newInstance();
		}
		catch (Exception e)
		{
			throw new MissingResourceException(className + " : " + e, className, "");
		}
	}

	/**
	 * Fills rec from data with the extractor of its metadata (XML records: the XML extractor).
	 */
	public Record extract(Object data, Record rec, Properties p) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
	{
		if (data == null) return rec;
		MsgMetaData md = metaData(rec);
		String cls = md != null ? (md.getExtractor() != null ? md.getExtractor() : FIXED_EXTRACTOR) : rec instanceof XmlIndexedRecord || rec instanceof XmlMappedRecord ? XML_EXTRACTOR : null;
		if (cls == null) throw new UnsupportedEncodingException(rec.getClass().getName() + " has no extractor");
		((Extractor) create(cls)).extract(data, rec, p);
		return rec;
	}

	Object format(Record rec, Properties p)
	{
		MsgMetaData md = metaData(rec);
		String cls = md != null ? md.getFormatter() : rec instanceof XmlIndexedRecord || rec instanceof XmlMappedRecord ? XML_FORMATTER : null;
		if (cls == null) throw new IllegalArgumentException(rec.getClass().getName() + " has no formatter");
		return ((Formatter) create(cls)).format(rec, p, null);
	}

	public String formatString(Record rec, Properties p) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
	{
		Object o = format(rec, p);
		return o instanceof byte[] ? new String((byte[]) o, "ISO-8859-1") : String.valueOf(o);
	}

	public byte[] formatBytes(Record rec, Properties p) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException, RemoteException
	{
		Object o = format(rec, p);
		return o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes("ISO-8859-1");
	}

	/**
	 * "key/name" of the qualifier of where ("key" or "key/name") that recognizes message, or null.
	 */
	public String recognize(Object message, String where) throws MissingResourceException, RemoteException
	{
		try
		{
			lock();
			MessageQualifier mq = mm.verify(message, where, (String[]) null);
			if (mq == null) return null;
			return where.indexOf('/') == -1 ? where + "/" + mq.getName() : where;
		}
		finally
		{
			unlock();
		}
	}

	public String recognize(Object message, String[] where) throws MissingResourceException, RemoteException
	{
		for (int i = 0; i < where.length; i++)
		{
			if (where[i] == null) continue;
			String r = recognize(message, where[i]);
			if (r != null) return r;
		}
		return null;
	}

	/**
	 * The record of the qualifier of where that recognizes message, filled from it; null when
	 * none does.
	 */
	public MappedRecord recognizeAndExtract(Object message, String where) throws MissingResourceException, ParseException, UnsupportedEncodingException, RemoteException
	{
		String path = recognize(message, where);
		if (path == null) return null;
		int slash = path.indexOf('/');
		MappedRecord mp = getMappedRecord(path.substring(slash + 1), path.substring(0, slash));
		extract(message, mp, null);
		return mp;
	}

	static String digest(Object message)
	{
		try
		{
			byte[] b = message instanceof byte[] ? (byte[]) message : String.valueOf(message).getBytes("UTF-8");
			byte[] d = MessageDigest.getInstance("SHA-1").digest(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Whether message of type was already seen less than timeout ms ago (its time is then renewed
	 * when update); a new message is remembered.
	 */
	public boolean isDuplicate(Object message, String type, long timeout, boolean update) throws RemoteException
	{
		String k = type + "/" + digest(message);
		long now = System.currentTimeMillis();
		synchronized (seen)
		{
			for (Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Long> e = it.next();
				if (e.getKey().substring(0, e.getKey().lastIndexOf('/')).equals(String.valueOf(type)) && e.getValue() < now - timeout) it.remove();
			}
			Long t = seen.get(k);
			if (t == null || update) seen.put(k, now);
			return t != null;
		}
	}

	/**
	 * The same, the messages being kept in table (ZENVIZO_DUPLICATE when null) of the repository
	 * database with the user, address and key given.
	 */
	public boolean isDuplicate(Object message, String table, long timeout, String user, String addr, String key, boolean doCommit) throws RemoteException
	{
		String t = table == null ? DUPLICATE_TABLE : table;
		String d = digest(message);
		long now = System.currentTimeMillis();
		Connection c = null;
		try
		{
			c = getConnection();
			checkTable(c, t);
			PreparedStatement ps = c.prepareStatement("SELECT MSG_TIME FROM " + t + " WHERE MSG_DIGEST=?");
			boolean dup;
			try
			{
				ps.setString(1, d);
				ResultSet rs = ps.executeQuery();
				dup = rs.next() && rs.getLong(1) >= now - timeout;
				rs.close();
			}
			finally
			{
				ps.close();
			}
			if (!dup)
			{
				ps = c.prepareStatement("DELETE FROM " + t + " WHERE MSG_DIGEST=?");
				ps.setString(1, d);
				ps.executeUpdate();
				ps.close();
				ps = c.prepareStatement("INSERT INTO " + t + " (MSG_DIGEST, MSG_TIME, MSG_USER, MSG_ADDR, MSG_KEY) VALUES (?,?,?,?,?)");
				ps.setString(1, d);
				ps.setLong(2, now);
				ps.setString(3, user);
				ps.setString(4, addr);
				ps.setString(5, key);
				ps.executeUpdate();
				ps.close();
			}
			if (doCommit && !c.getAutoCommit()) c.commit();
			return dup;
		}
		catch (Exception e)
		{
			throw new RemoteException(t + " : " + e, e);
		}
		finally
		{
			closeConnection(c);
		}
	}

	/**
	 * Forgets message (in table, or in memory when table is null).
	 */
	public void resetDuplicate(Object message, String table) throws RemoteException
	{
		String d = digest(message);
		if (table == null)
		{
			synchronized (seen)
			{
				for (Iterator<String> it = seen.keySet().iterator(); it.hasNext();)
					if (it.next().endsWith("/" + d)) it.remove();
			}
			return;
		}
		Connection c = null;
		try
		{
			c = getConnection();
			PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE MSG_DIGEST=?");
			ps.setString(1, d);
			ps.executeUpdate();
			ps.close();
			if (!c.getAutoCommit()) c.commit();
		}
		catch (Exception e)
		{
			throw new RemoteException(table + " : " + e, e);
		}
		finally
		{
			closeConnection(c);
		}
	}

	static void checkTable(Connection c, String t) throws SQLException
	{
		Statement st = c.createStatement();
		try
		{
			st.executeQuery("SELECT MSG_DIGEST FROM " + t + " WHERE 1=0").close();
		}
		catch (SQLException missing)
		{
			st.executeUpdate("CREATE TABLE " + t + " (MSG_DIGEST VARCHAR(64) NOT NULL PRIMARY KEY, MSG_TIME BIGINT, MSG_USER VARCHAR(255), MSG_ADDR VARCHAR(255), MSG_KEY VARCHAR(255))");
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * The messages of message (its lines), each recognized in prefix and extracted; a line no
	 * qualifier recognizes ends the iteration with a ParseException as cause.
	 */
	public MessageIterator getMessageIterator(Object message, final String prefix) throws MissingResourceException, RemoteException
	{
		final String[] lines = (message instanceof byte[] ? new String((byte[]) message, Charset.forName("ISO-8859-1")) : String.valueOf(message)).split("\r?\n");
		return new MessageIterator()
		{
			int next;

			public void setMessage(Object m)
			{
				throw new UnsupportedOperationException("the message is given at creation");
			}

			public boolean hasNext()
			{
				while (next < lines.length && lines[next].length() == 0) next++;
				return next < lines.length;
			}

			public Record next()
			{
				if (!hasNext()) throw new NoSuchElementException();
				String line = lines[next++];
				try
				{
					Record r = recognizeAndExtract(line, prefix);
					if (r == null) throw new IllegalStateException(new ParseException("not recognized in " + prefix + ": " + line, next));
					return r;
				}
				catch (Exception e)
				{
					throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * Writes records one a line, each formatted by its formatter.
	 */
	public MessageWriter getMessageWriter(String prefix) throws MissingResourceException, RemoteException
	{
		return new MessageWriter()
		{
			Writer out;

			public void setStreamWriter(Writer w)
			{
				out = w;
			}

			public void writeMessage(Record rec) throws IOException
			{
				out.write(formatString(rec, null));
				out.write(System.getProperty("line.separator"));
			}

			public void close() throws IOException
			{
				if (out != null) out.close();
			}
		};
	}

	/**
	 * A message record seen by field name: the values are those of the indexed record.
	 */
	static class MessageMapped extends AbstractMap implements MsgMappedRecord
	{
		private static final long serialVersionUID = 1L;

		final MsgIndexedRecord ir;
		String recordName;
		String recordShortDescription;

		MessageMapped(MsgIndexedRecord ir)
		{
			this.ir = ir;
			recordName = ir.getRecordName();
		}

		public MsgIndexedRecord getIndexedRecord()
		{
			return ir;
		}

		int index(Object name)
		{
			MsgMetaData md = ir.getMetaData();
			for (int i = 0; i < md.size(); i++)
				if (md.get(i) instanceof MsgField && ((MsgField) md.get(i)).getName().equals(name)) return i;
			return -1;
		}

		@Override
		public Object get(Object name)
		{
			int i = index(name);
			return i >= 0 && i < ir.size() ? ir.get(i) : null;
		}

		@Override
		public Object put(Object name, Object value)
		{
			int i = index(name);
			if (i < 0) throw new IllegalArgumentException(name + ": no such field in " + recordName);
			while (ir.size() <= i) ir.add(null);
			return ir.set(i, value);
		}

		@Override
		public Set entrySet()
		{
			return new AbstractSet()
			{
				public Iterator iterator()
				{
					final MsgMetaData md = ir.getMetaData();
					return new Iterator()
					{
						int i;

						public boolean hasNext()
						{
							return i < md.size();
						}

						public Object next()
						{
							String n = ((MsgField) md.get(i)).getName();
							Object v = i < ir.size() ? ir.get(i) : null;
							i++;
							return new SimpleEntry(n, v);
						}
					};
				}

				public int size()
				{
					return ir.getMetaData().size();
				}
			};
		}

		public String getRecordName()
		{
			return recordName;
		}

		public void setRecordName(String name)
		{
			recordName = name;
		}

		public String getRecordShortDescription()
		{
			return recordShortDescription;
		}

		public void setRecordShortDescription(String description)
		{
			recordShortDescription = description;
		}

		@Override
		public Object clone()
		{
			return new MessageMapped((MsgIndexedRecord) ir.clone());
		}
	}
}
