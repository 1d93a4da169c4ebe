package zenvizo.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.CommException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import zenvizo.connector.convert.EscapeBytes;
import zenvizo.connector.manager.ConnectionPool;

/**
 * The outbound TCP adapter: a connection is a socket to connectionURL ("tcp://host:port" or
 * "host:port"); a message is written between header and footer, and the reply is read up to the
 * footer (or until readSpacing ms pass without data when there is no footer).
 */
public class SocketManagedConnectionFactory implements ManagedConnectionFactory, Serializable
{
	private static final long serialVersionUID = 1L;

	String connectionURL;
	String userName;
	String password;
	String header;
	String footer;
	String characterSet = "ISO-8859-1";
	Integer waitConnection = Integer.valueOf(5000);
	Integer readSpacing = Integer.valueOf(500);
	String debug;
	transient PrintWriter logWriter;
	transient ConnectionManager defaultManager;

	public String getConnectionURL()
	{
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL)
	{
		this.connectionURL = connectionURL;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getFooter()
	{
		return footer;
	}

	public void setFooter(String footer)
	{
		this.footer = footer;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	public Integer getWaitConnection()
	{
		return waitConnection;
	}

	public void setWaitConnection(Integer waitConnection)
	{
		this.waitConnection = waitConnection;
	}

	public Integer getReadSpacing()
	{
		return readSpacing;
	}

	public void setReadSpacing(Integer readSpacing)
	{
		this.readSpacing = readSpacing;
	}

	public String getDebug()
	{
		return debug;
	}

	public void setDebug(String debug)
	{
		this.debug = debug;
	}

	String host()
	{
		String u = connectionURL;
		int p = u.indexOf("://");
		if (p != -1) u = u.substring(p + 3);
		int c = u.lastIndexOf(':');
		return c == -1 ? u : u.substring(0, c);
	}

	int port()
	{
		String u = connectionURL;
		int c = u.lastIndexOf(':');
		String p = u.substring(c + 1);
		int slash = p.indexOf('/');
		return Integer.parseInt(slash == -1 ? p : p.substring(0, slash));
	}

	public Object createConnectionFactory(ConnectionManager cm) throws ResourceException
	{
		return new SocketConnectionFactory(this, cm);
	}

	/**
	 * A factory whose connections are pooled by the adapter itself.
	 */
	public synchronized Object createConnectionFactory() throws ResourceException
	{
		if (defaultManager == null) defaultManager = new ConnectionPool();
		return new SocketConnectionFactory(this, defaultManager);
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException
	{
		if (connectionURL == null) throw new ResourceException("no connectionURL");
		return new ManagedSocket(this);
	}

	public ManagedConnection matchManagedConnections(Set set, Subject subject, ConnectionRequestInfo cri) throws ResourceException
	{
		for (Iterator it = set.iterator(); it.hasNext();)
		{
			Object o = it.next();
			if (o instanceof ManagedSocket && ((ManagedSocket) o).mcf == this) return (ManagedConnection) o;
		}
		return null;
	}

	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setLogWriter(PrintWriter out)
	{
		logWriter = out;
	}

	/**
	 * The socket behind SocketConnection handles.
	 */
	static class ManagedSocket extends AbstractManagedConnection
	{
		final SocketManagedConnectionFactory mcf;
		Socket socket;

		ManagedSocket(SocketManagedConnectionFactory mcf)
		{
			this.mcf = mcf;
			userName = mcf.userName;
			deviceName = mcf.connectionURL;
			logWriter = mcf.logWriter;
		}

		public Object getConnection(Subject subject, ConnectionRequestInfo cri)
		{
			return new SocketConnection(this);
		}

		synchronized Socket socket() throws IOException
		{
			if (socket == null || socket.isClosed())
			{
				socket = new Socket();
				socket.connect(new java.net.InetSocketAddress(mcf.host(), mcf.port()), mcf.waitConnection == null ? 0 : mcf.waitConnection.intValue());
				log("connected");
			}
			return socket;
		}

		/**
		 * Writes data framed by header and footer (nothing when data is null); with receive, reads and
		 * returns the reply.
		 */
		synchronized byte[] exchange(byte[] data, boolean receive, int timeout) throws ResourceException
		{
			try
			{
				Socket s = socket();
				OutputStream out = s.getOutputStream();
				byte[] h = EscapeBytes.convert(mcf.header);
				byte[] f = EscapeBytes.convert(mcf.footer);
				if (data != null)
				{
					if (h != null) out.write(h);
					out.write(data);
					if (f != null) out.write(f);
					out.flush();
				}
				if (!receive) return null;
				return read(s, h, f, timeout);
			}
			catch (IOException e)
			{
				close();
				CommException cx = new CommException(mcf.connectionURL + " : " + e);
				cx.initCause(e);
				fireConnectionError(cx);
				throw cx;
			}
		}

		byte[] read(Socket s, byte[] h, byte[] f, int timeout) throws IOException
		{
			InputStream in = s.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			s.setSoTimeout(timeout > 0 ? timeout : 0);
			int c;
			boolean got = false;
			while (true)
			{
				try
				{
					c = in.read();
				}
				catch (SocketTimeoutException e)
				{
					if (got && (f == null || f.length == 0)) break;
					throw e;
				}
				if (c == -1) break;
				buf.write(c);
				if (!got)
				{
					got = true;
					if (f == null || f.length == 0) s.setSoTimeout(mcf.readSpacing == null ? 500 : mcf.readSpacing.intValue());
				}
				if (f != null && f.length > 0 && endsWith(buf, f)) break;
			}
			byte[] b = buf.toByteArray();
			int from = h != null && startsWith(b, h) ? h.length : 0;
			int to = f != null && f.length > 0 && b.length - from >= f.length && endsWith(buf, f) ? b.length - f.length : b.length;
			byte[] r = new byte[to - from];
			System.arraycopy(b, from, r, 0, r.length);
			return r;
		}

		static boolean startsWith(byte[] b, byte[] h)
		{
			if (h.length == 0 || b.length < h.length) return false;
			for (int i = 0; i < h.length; i++)
				if (b[i] != h[i]) return false;
			return true;
		}

		static boolean endsWith(ByteArrayOutputStream buf, byte[] f)
		{
			byte[] b = buf.toByteArray();
			if (b.length < f.length) return false;
			for (int i = 0; i < f.length; i++)
				if (b[b.length - f.length + i] != f[i]) return false;
			return true;
		}

		synchronized void close()
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException ignored)
				{
				}
				socket = null;
			}
		}

		public void associateConnection(Object handle) throws ResourceException
		{
			((SocketConnection) handle).mc = this;
		}

		public void cleanup()
		{
		}

		public void destroy()
		{
			close();
		}

		public XAResource getXAResource() throws ResourceException
		{
			return super.getXAResource();
		}
	}
}
